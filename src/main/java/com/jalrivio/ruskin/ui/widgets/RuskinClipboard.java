/*
 * Static wrapper that reads and writes plain text on the system clipboard. It uses one Clipboard
 * created on the default display when the class loads.
 */
package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public class RuskinClipboard {
	
	private static TextTransfer textTransfer = TextTransfer.getInstance();
	private static Clipboard clipboard = new Clipboard(Display.getDefault());

	private RuskinClipboard() {
		
	}
	
	//Updates the system clipboard
	public static void setContents (String pasteString) {
		clipboard.setContents(new Object[] {pasteString}, new Transfer[] {textTransfer});
	}
	
	//Gets text contents of the system clipboard
	public static String getContents() {
		// The result is null when the clipboard has no text content.
		return (String) clipboard.getContents(textTransfer); 
	}
}
