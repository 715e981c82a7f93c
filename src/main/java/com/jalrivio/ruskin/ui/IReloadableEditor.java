package com.jalrivio.ruskin.ui;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

/**
 * <p><b>Description:</b><br>
 * This interface define the methods for an editor that can be reused for the input.
 * </p>
 */
public interface IReloadableEditor extends IEditorPart {

	/**
	 * Reload the editor page.
	 * @param input The new input for reload
	 */
	public void reloadPage(IEditorInput input);
	
	/**
	 * Set the name for a page in the editor.
	 * @param index The index of the page to set the name for.
	 * @param text The name to be set.
	 */
	public void setPageName(Integer index, String text);

}
