/*
 * A status text editor backed by its own SimpleDocumentProvider, which is installed in the
 * constructor. updateEditor asks that same provider to set its document content again.
 */
package com.jalrivio.ruskin.ui.editors;

import com.jalrivio.ruskin.ui.SimpleDocumentProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.texteditor.StatusTextEditor;

public class SimpleTextEditor extends StatusTextEditor
{
    private final SimpleDocumentProvider simpleDocumentProvider;

    public SimpleTextEditor()
    {
        super();

        simpleDocumentProvider = new SimpleDocumentProvider();

        setDocumentProvider( simpleDocumentProvider );
    }

    public void updateEditor()
    {
        try
        {
            simpleDocumentProvider.setDocumentContent();
        }
        catch( CoreException e )
        {
            // A CoreException is only printed to standard error, so callers of updateEditor are
            // not told that the update failed.
            e.printStackTrace();
        }
    }
}
