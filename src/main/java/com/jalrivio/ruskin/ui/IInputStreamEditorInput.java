/*
 * Editor input that supplies its content as a stream, which a document provider reads into text.
 */
package com.jalrivio.ruskin.ui;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.ui.IEditorInput;

public interface IInputStreamEditorInput extends IEditorInput{
	public InputStream getContent() throws IOException;
}
