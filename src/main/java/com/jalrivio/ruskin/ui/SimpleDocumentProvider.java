/*
 * Loads the text of an IInputStreamEditorInput into an in-memory document. createDocument records
 * the input and encoding in fields, then setDocumentContent reads the whole stream through a
 * buffered reader and sets it as the document text; any other input yields no document.
 * doSaveDocument does nothing, and no annotation model or operation runner is supplied.
 */
package com.jalrivio.ruskin.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

/**
 * <p><b>Description:</b><br>
 * A simple document provider that reads its content from an
 * <code>IInputStreamEditorInput</code>.
 * </p>
 */
public class SimpleDocumentProvider extends AbstractDocumentProvider {
	
	/**
	 * The default initial lengths 15k for buffers.
	 */
	protected final static int DEFAULT_FILE_SIZE= 15 * 1024;

	/**
	 * Hold the most recently created document, its input and encoding; setDocumentContent reads
	 * these instead of taking arguments, so createDocument must set them first.
	 */
	private IDocument document;
	private IEditorInput element;
	private String encoding;

	@Override
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
		return null;
	}

	@Override
	protected IDocument createDocument(Object element) throws CoreException {
		if (element instanceof IEditorInput) {

			// The fields are assigned before setDocumentContent runs, because that method depends
			// on them.
			document= createEmptyDocument();
			this.element= (IEditorInput) element;
			this.encoding = getEncoding(element);
			
			if (setDocumentContent()) {
				return this.document;
			}
			
		}
		
		// Reached for non-editor-input elements and when the content cannot be loaded, such as an
		// input that is not an IInputStreamEditorInput or a stream that fails to open or close.
		return null;
	}

	protected IDocument createEmptyDocument() {
		return new Document();
	}

	@Override
	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {
	}

	/**
	 * Returns the default encoding for this provider. If the underlying storage
	 * provides an encoding this encoding overrides the default encoding.
	 *
	 * @return the default encoding
	 */
	public String getDefaultEncoding() {
		// The JVM's file.encoding property, used when getEncoding supplies none.
		return System.getProperty("file.encoding"); //$NON-NLS-1$
	}

	public String getEncoding(Object element) {
		// Returns null, so the default encoding applies.
		return null;
	}

	@Override
	protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
		return null;
	}
	
	public boolean setDocumentContent() throws CoreException {
		if (element instanceof IInputStreamEditorInput) {
			IInputStreamEditorInput inputElement = (IInputStreamEditorInput) element;
			try (InputStream stream = inputElement.getContent()) {
				if (encoding == null)
					encoding= getDefaultEncoding();
				
				// The reader buffer and StringBuffer start at 15 KB so typical files need few
				// reallocations; text is read 2048 characters at a time.
				try (Reader in= new BufferedReader(new InputStreamReader(stream, encoding), DEFAULT_FILE_SIZE)) {
					final StringBuffer buffer= new StringBuffer(DEFAULT_FILE_SIZE);
					char[] readBuffer= new char[2048];
					int n= in.read(readBuffer);
					// read returns -1 at end of stream, so any non-positive count ends the loop.
					while (n > 0) {
						buffer.append(readBuffer, 0, n);
						n= in.read(readBuffer);
					}
				
					document.set(buffer.toString());
					
					// Loading finishes by passing the document through the provider's save path
					// with overwrite true; doSaveDocument here does nothing.
					saveDocument(getProgressMonitor(), element, document, true);
				} catch (IOException ex) {
					// Read errors become a CoreException with an ERROR status, using an empty
					// message when the exception has none.
					String message = ex.getMessage() != null ? ex.getMessage() : ""; //$NON-NLS-1$
					IStatus s= new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, IStatus.OK, message, ex);
					throw new CoreException(s);
				}
			} catch (IOException e) {
				// failure to open or close the input stream
				e.printStackTrace();
				// Open or close failures are printed and reported as false, which makes
				// createDocument return null.
				return false;
			}
			
			return true;
		} else {
			return false;
		}
	}

}
