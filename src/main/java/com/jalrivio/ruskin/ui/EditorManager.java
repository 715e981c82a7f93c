/*
 * Caches one editor per editor type id and reuses it. The first request for a type disposes the
 * navigation history, closes all editors on the active page and opens a fresh editor, while later
 * requests reload the cached editor with the new input. A single shared instance is created
 * lazily, and a flag makes a nested open, made while one is in progress, return null without
 * acting. removeEditor drops a cache entry so the next open for that id creates a new editor.
 */
package com.jalrivio.ruskin.ui;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class EditorManager {
    private static final Logger LOG = Logger.getLogger(EditorManager.class);
    private static EditorManager instance;

    public static EditorManager getManager() {
        if (instance == null) {
            instance = new EditorManager();
        }
        return instance;
    }

    /**
     * Set for the duration of openEditor; a call that arrives while it is set returns null.
     */
    private boolean inProcessing = false;

    private final HashMap<String, IReloadableEditor> editorMap = new HashMap<>();

    private EditorManager() {
    }

    public void active() {

    }

    public IEditorPart getCurrentEditor() {
        IWorkbenchWindow win = getWorkbenchWindow();
        if (win != null && win.getActivePage() != null)
            return win.getActivePage().getActiveEditor();
        return null;
    }

    public IWorkbenchWindow getWorkbenchWindow() {
        IWorkbench wb = PlatformUI.getWorkbench();
        return wb.getActiveWorkbenchWindow();
    }

    public IEditorPart openEditor(IEditorInput input, String typeId) {
        IReloadableEditor editor = null;

        if (!inProcessing) {
            try {
                inProcessing = true;
                editor = editorMap.get(typeId);
                if (editor == null) {
                    IWorkbenchWindow window = getWorkbenchWindow();
                    if (window != null && input != null) {
                        if (window.getActivePage() != null) {
                            // Disposes every non-null navigation history location, then closes all
                            // editors without saving, as the false argument requests.
                            Arrays.asList(window.getActivePage().getNavigationHistory().getLocations()).forEach(l -> {if (l != null) l.dispose();});
                            window.getActivePage().closeAllEditors(false);
                            // The editor registered for typeId must implement IReloadableEditor; a
                            // failed cast is caught below, so null is returned and nothing is
                            // cached.
                            editor = (IReloadableEditor) window.getActivePage().openEditor(input, typeId);
                            editorMap.put(typeId, editor);
                        }
                    }
                } else {
                    editor.reloadPage(input);
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, so the caller gets null or the cached
                // editor.
                LOG.error(e.getMessage(), e);
            } finally {
                // Cleared in finally so a failed open does not block later calls.
                inProcessing = false;
            }
        }
        return editor;
    }

    /**
     * The argument is the type id used as the cache key.
     */
    public void removeEditor(String cs) {
        editorMap.remove(cs);
    }
}
