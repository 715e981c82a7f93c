/*
 * A JFace information dialog with a single OK button whose message text is rewritten into SWT link
 * markup, so that words that look like email or web addresses become clickable and open through
 * the platform's default program.
 */
package com.jalrivio.ruskin.server.solo3;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Customized version of the {@link MessageDialog} to display requirement to
 * have an active internet connection.
 */
public class InformationDialog extends MessageDialog {
	
	public InformationDialog(Shell parent, String title, String message) {
		// No title image is passed, the information icon comes from the dialog kind, and index 0
		// makes the only button, OK, the default.
		super(parent, title, null, message, MessageDialog.INFORMATION, 0, IDialogConstants.OK_LABEL);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Control createMessageArea(Composite composite) {
		// create image
		Image image = getImage();
		if (image != null) {
			imageLabel = new Label(composite, SWT.NULL);
			// The image takes the label's background so that it blends with the dialog area.
			image.setBackground(imageLabel.getBackground());
			imageLabel.setImage(image);
			GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
		}
		// create message
		if (message != null) {
			Link messageLabel = new Link(composite, getMessageLabelStyle());
			messageLabel.setText(getLinkText());
			GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
			.hint(convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH), SWT.DEFAULT)
			.applyTo(messageLabel);
			// For an SWT Link, the selection event's text is the href of the anchor clicked, so
			// this opens either a mailto target or a web address.
			messageLabel.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					Program.launch(e.text);
				}
			});
		}
		// Returns the parent composite rather than the link, matching what the inherited layout
		// code expects from this hook.
		return composite;
	}
	
	private String getLinkText() {
		// Appending a space after each newline makes a word followed by a newline a separate part
		// that ends in "\n", which is then stripped before being wrapped and added back after it.
		final String[] parts = this.message.replace("\n", "\n ").split(" ");
		final StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			final String word = part.endsWith("\n") ? part.substring(0, part.length() - 1) : part;
			// The "@" test is checked first, so a word holding both "@" and "http:" becomes a
			// mailto link.
			if (part.contains("@")) {
				sb.append("<a href=\"mailto:");
				sb.append(word);
				sb.append("\">");
				sb.append(word);
				sb.append("</a>");
			} else if (part.contains("http:") || part.contains("https:") || part.contains("www.")) {
				sb.append("<a href=\"");
				sb.append(word);
				sb.append("\">");
				sb.append(word);
				sb.append("</a>");
			} else {
				sb.append(word);
			}
			if (part.endsWith("\n")) {
				sb.append("\n");
				continue;
			}
			sb.append(" ");
		}
		// Trimming removes the single space left after the last word.
		return sb.toString().trim();
	}
}
