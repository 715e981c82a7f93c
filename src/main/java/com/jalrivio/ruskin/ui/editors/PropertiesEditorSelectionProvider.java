/*
 * Exposes a PropertiesEditor's current input as a single-element structured selection. Adding or
 * removing listeners and setSelection do nothing, so listeners are never notified and callers
 * cannot change the selection. Each getSelection call builds a new selection from the editor's
 * input at that moment.
 */
package com.jalrivio.ruskin.ui.editors;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;

public class PropertiesEditorSelectionProvider implements ISelectionProvider
{
    private final PropertiesEditor editor;

    public PropertiesEditorSelectionProvider( PropertiesEditor propertiesEditor )
    {
        this.editor = propertiesEditor;
    }

    @Override
    public void addSelectionChangedListener( ISelectionChangedListener listener )
    {
    }

    @Override
    public ISelection getSelection()
    {
        IEditorInput input = editor.getEditorInput();
        return new StructuredSelection( input );
    }

    @Override
    public void removeSelectionChangedListener( ISelectionChangedListener listener )
    {
    }

    @Override
    public void setSelection( ISelection selection )
    {
    }
}
