package com.jalrivio.ruskin.ui.widgets.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * A builder for a dialog which displays a progress bar. Allows buttons to be added
 * to the dialog, and give the dialog a specific width / height. Supports more than one column of data being displayed.
 */
public class ProgressDialogBuilder {

	/**
	 * Inner (non-static) class, so every dialog reads the builder's fields when its area is
	 * created; changing the builder after build() but before open() still affects the dialog.
	 */
	public class ProgressDialog extends Dialog {

		protected ProgressDialog(int style) {
			super(Display.getDefault().getActiveShell());

			setShellStyle(style);
		}

		@Override
		protected void cancelPressed() {
			super.cancelPressed();
			// Listeners run after the base cancel handling, so by then the dialog has already been
			// given the cancel return code and closed.
			cancelListeners.forEach(DialogCancelListener::update);
		}

		@Override
		protected void handleShellCloseEvent() {
			// Routes closing the window through cancelPressed so the cancel listeners also fire
			// when the user closes the shell.
			cancelPressed();
		}

		@Override
		protected void createButtonsForButtonBar(Composite buttonCompositeBar) {

			buttonCompositeBar.setLayoutData(new GridData(SWT.RIGHT, SWT.RIGHT, false, false));

			// With no buttons added the button bar stays empty, so the dialog can only be
			// dismissed by closing the shell.
			if (buttons.isEmpty()) {
				return;
			}

			for(DialogButton button : buttons) {
				createButton(buttonCompositeBar, button.getId(), button.getTitle(), button.getDefaultSelection());
			}
		}

		@Override
		protected Control createDialogArea(Composite parent) {

			Composite container = (Composite) super.createDialogArea(parent);

			// If only one of width or height was set, the other stays -1 and is still passed to
			// setMinimumSize.
			if(width != -1 || height != -1) {
				getShell().setMinimumSize(width, height);
			}

			getShell().setText(title);

			Composite textContainer = new Composite(container, SWT.NONE);
			// Message, progress bar and time label fill the grid cells in that order; with more
			// than one column they sit side by side rather than stacked.
			textContainer.setLayout(new GridLayout(numColumns, false));
			textContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			if (message != null) {
				messageLabel = new Label(textContainer, SWT.NONE);
				messageLabel.setText(message);
				messageLabel.setLayoutData(
						new GridData(SWT.FILL, SWT.CENTER, true, false));
			}

			progressBar = new ProgressBar(textContainer, SWT.SMOOTH);
			// The minimum is always 0 here; only the maximum can be changed, through withSteps.
			progressBar.setMinimum(progressBarMin);
			progressBar.setMaximum(progressBarMax);
			progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			if (showTime) {
				timeLabel = new Label(textContainer, SWT.NONE);
				timeLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
			}

			return container;
		}
		
		public ProgressBar getProgressBar() {
			return progressBar;
		}
		
		public void setMessage(String message) {
			// Does nothing when the dialog was built without a message, because the label then is
			// never created; null text is shown as empty.
			if (messageLabel != null && !messageLabel.isDisposed()) {
				messageLabel.setText(message != null ? message : "");
				// Re-layout so a longer text is not clipped to the label's earlier size.
				messageLabel.getParent().layout();
			}
		}
		
		public void setTime(String time) {
			// Does nothing unless withTimeDisplay was called before the dialog area was created.
			if (timeLabel != null && !timeLabel.isDisposed()) {
				timeLabel.setText(time != null ? time : "");
				timeLabel.getParent().layout();

			}
		}

	}

	private static class DialogButton {

		private int id;
		private String title;
		private boolean defaultSelection;

		protected DialogButton(int id, String title, boolean defaultSelection) {
			this.id = id;
			this.title = title;
			this.defaultSelection = defaultSelection;
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public boolean getDefaultSelection() {
			return defaultSelection;
		}
	}

	List<DialogButton> buttons = new ArrayList<>();
	List<DialogCancelListener> cancelListeners = new ArrayList<>();

	
	// Dialog fields
	String title = "";
	/**
	 * Null means no message label is created at all, unlike an empty string, which creates an
	 * empty label.
	 */
	String message = null;
	boolean showTime = false;	// no time display by default
	
	/**
	 * Widget references live on the builder, so two dialogs built from one builder share and
	 * overwrite them.
	 */
	ProgressBar progressBar;
	Label messageLabel;
	Label timeLabel;
	
	int style = -1;
	private int numColumns = 1;
	/**
	 * -1 marks width and height as unset, so the shell keeps its computed size.
	 */
	private int width = -1;
	private int height = -1;
	private int progressBarMin = 0;
	private int progressBarMax = 100;

	/**
	 * Prepares a builder class for the construction of a new ProgressDialog, using
	 * the specified SWT dialog styles (e.g. SWT.APPLICATION_MODAL).
	 * Specifying SWT.NONE gives the dialog no style (and so it will not be modal).
	 *
	 * @param style		Dialog shell styles (specified by SWT.* constants).
	 */
	public ProgressDialogBuilder(int style) {
		this.style = style;
	}

	public ProgressDialog build() {
		return new ProgressDialog(style);
	}

	/**
	 * Returns a new instance of the ProgressDialogBuilder with the default style applied.
	 * It is preferable to construct a ProgressDialog using this method.
	 */
	public static ProgressDialogBuilder getBuilder() {
		return getBuilder(2101);
	}

	/**
	 * Returns a new instance of the ProgressDialogBuilder with the specified style applied.
	 *
	 * @param style		Style of the dialog shell (specified by SWT.* constants).
	 */
	public static ProgressDialogBuilder getBuilder(int style) {
		return new ProgressDialogBuilder(style);
	}

	/**
	 * Adds a button to the bottom of the ProgressDialog.
	 * 
	 * @param text				the button label
	 * @param id				the button id
	 * @param defaultSelection	whether the button is the default button
	 * 
	 * @return the current instance of the ProgressDialogBuilder class
	 */
	@SuppressWarnings("boxing")
	public ProgressDialogBuilder withButton(String text, int id, boolean defaultSelection) {
		// Buttons are created in the order they were added.
		buttons.add(new DialogButton(id, text, defaultSelection));
		return this;
	}

	/**
	 * Sets the minimum width and height of the ProgressDialog shell.
	 * If the calculated dialog size is larger, the dialog will remain a larger
	 * size (so if this is too small, then the specified width and height
	 * are essentially useless).
	 * 
	 * @return the current instance of the ProgressDialogBuilder class
	 */
	public ProgressDialogBuilder withSize(int width, int height) {
		this.height = height;
		this.width = width;

		return this;
	}

	public ProgressDialogBuilder withCancelListener(DialogCancelListener listener) {
		// Null listeners are ignored rather than stored.
		Optional.ofNullable(listener).ifPresent(cancelListeners::add);
		return this;
	}

	/**
	 * Sets the number of columns to use in the dialog.
	 * By default, this is set to 1.
	 * 
	 * @return the current instance of the ProgressDialogBuilder class
	 */
	public ProgressDialogBuilder withNumColumns(int numColumns) {
		this.numColumns = numColumns;
		return this;
	}
	
	/**
	 * Changes the number of steps in the progress bar.
	 * Will default to 100.
	 * @return the current instance of the ProgressDialogBuilder class
	 */
	public ProgressDialogBuilder withSteps(int numSteps) {
		// Becomes the progress bar maximum; the minimum stays 0, so setting it to 10 makes each
		// selection unit a tenth of the bar.
		this.progressBarMax = numSteps;
		return this;
	}
	
	/**
	 * Set the titlebar of the dialog.
	 * @return the current instance of the ProgressDialogBuilder class
	 */
	public ProgressDialogBuilder withTitle(String title) {
		this.title = title;
		return this;
	}
	
	/**
	 * Include a text body for the dialog.
	 * @return the current instance of the ProgressDialogBuilder class
	 */
	public ProgressDialogBuilder withMessage(String message) {
		this.message = message;
		return this;
	}
	
	/**
	 * Shows a time label below the progress bar, whose text is set with ProgressDialog.setTime().
	 * @return the current instance of the ProgressDialogBuilder class
	 */
	public ProgressDialogBuilder withTimeDisplay() {
		this.showTime = true;
		return this;
	}

}
