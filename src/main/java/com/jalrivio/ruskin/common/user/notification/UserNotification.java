/*
 * Shows modal JFace dialogs from any thread and writes each message to the log. Every dialog runs
 * inside Display.syncExec, so the calling thread blocks until the user closes it. Results leave
 * the UI-thread lambda through an AtomicReference read after syncExec returns. Part-identity
 * exceptions are sent to a dedicated dialog, not a plain message box.
 */
package com.jalrivio.ruskin.common.user.notification;

import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentityException;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.dialogs.SelectionDialog;
import com.jalrivio.ruskin.ui.dialogs.factory.PartIdentityDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class UserNotification {

	private static final Logger LOG = Logger.getLogger(UserNotification.class);
	
	// 1: Proceed
	private static final int PROCEED_BUTTON_INDEX = 1;

	/**
	 * MessageDialog.open with CONFIRM returns true only when OK is pressed, so cancel or closing
	 * the dialog gives false.
	 */
	public static boolean confirmationWithCancel(final String title, final String message) {
		final AtomicReference<Boolean> confirmed = new AtomicReference<>();
		Display.getDefault().syncExec(
				() -> confirmed.set(
					MessageDialog.open(MessageDialog.CONFIRM, 
						Display.getCurrent().getActiveShell(), 
						title, 
						message, 
						SWT.NONE
					)
				)
			);
		return confirmed.get().booleanValue();
	}

	/**
	 * The message is logged before the dialog opens, so it is recorded even while the dialog is
	 * still waiting.
	 */
	public static void error(String title, String message) {
		LOG.error(message);
		Display.getDefault().syncExec(
				() -> MessageDialog.openError(
							Display.getCurrent().getActiveShell(), 
							title, 
							message
						)
					);
	}
	
	public static void error(String title, Throwable ex) {
		// Searches the whole cause chain, so a Gen4PartIdentityException wrapped in other
		// exceptions still gets the part-identity dialog. Only the first one found is shown.
		for(Throwable throwable = ex; throwable != null; throwable = throwable.getCause()) {
			if(throwable instanceof Gen4PartIdentityException) {
				Gen4PartIdentityException partIdentityException = (Gen4PartIdentityException) throwable;
				LOG.error(partIdentityException.getMessage());
				PartIdentityDialog.open(title, partIdentityException, 1);
				return;
			}
		}
		
		// Without a part-identity cause, only the outermost exception's message is shown, and the
		// stack trace is not logged.
		error(title, ex.getMessage());
	}
	
	public static void warn(String title, Throwable ex) {
		// Unlike error, only ex itself is checked, so a wrapped part-identity exception falls
		// through to a plain warning.
		if(ex instanceof Gen4PartIdentityException) {
			Gen4PartIdentityException partIdentityException = (Gen4PartIdentityException) ex;
			LOG.warn(partIdentityException.getMessage());
			PartIdentityDialog.open(title, partIdentityException, 4);
			return;
		}
		
		warn(title, ex.getMessage());
	}

	public static void errorWithConfirmation(String title, String message) {
		LOG.error(message);
		Display.getDefault().syncExec(
				() -> MessageDialog.openError(
							Display.getCurrent().getActiveShell(), 
							title, 
							message
						)
					);
	}

	public static void info(String title, String message) {
		LOG.info(message);
		Display.getDefault().syncExec(
				() -> MessageDialog.openInformation(
							Display.getCurrent().getActiveShell(), 
							title, 
							message
						)
					);
	}

	public static void infoWithConfirmation(String title, String message) {
		LOG.info(message);
		Display.getDefault().syncExec(
				() -> MessageDialog.openInformation(
							Display.getCurrent().getActiveShell(), 
							title, 
							message
						)
					);
	}

	/**
	 * Null or empty options return empty without showing anything. The selection is kept only on
	 * OK, so cancel also leaves the empty Optional set at creation.
	 */
	public static <T> Optional<T> getUserSelection(String title, String message, Map<String, T> options) {
        if (options == null || options.isEmpty()) {
            LOG.warn("No options provided for selection dialog: " + title);
            return Optional.empty();
        }

        final AtomicReference<Optional<T>> selected = new AtomicReference<>(Optional.empty());
        Display.getDefault().syncExec(() -> {
            SelectionDialog<T> selectionDialog = new SelectionDialog<T>(
                    Display.getCurrent().getActiveShell(),
                    title,
                    message,
                    options
            );
            int code = selectionDialog.open();
            if (code == Window.OK) {
                selected.set(selectionDialog.getSelection());
            }
        });

        return selected.get();
    }

    /**
     * Each string is both label and value. A repeated string becomes one entry at its first
     * position, because the map keys collapse.
     */
    public static Optional<String> getUserSelection(String title, String message, List<String> options) {
        Map<String, String> optionsMap = new LinkedHashMap<>();
        for (String option : options) {
            optionsMap.put(option, option);
        }
        return getUserSelection(title, message, optionsMap);
    }

	public static boolean question(final String title, final String message) {
		final AtomicReference<Boolean> yes = new AtomicReference<>();
		Display.getDefault().syncExec(
				() -> {
					MessageDialog dialog = new MessageDialog(
									Display.getCurrent().getActiveShell(), 
									title, 
									null, 
									message,
		                            MessageDialog.QUESTION, 
		                            1, 
		                            new String[]{ 
		                                IDialogConstants.YES_LABEL, 
		                                IDialogConstants.NO_LABEL 
		                            }
								);
					// Default button index 1 is "No", and only index 0 ("Yes") counts as yes, so
					// closing the dialog another way answers no.
					int selected = dialog.open();
					yes.set(selected == 0);
				}
			);
		return yes.get().booleanValue();
	}

	public static boolean proceedOrExit(String title, String message) {
		final AtomicReference<Boolean> result = new AtomicReference<>();

		Display.getDefault().syncExec(() -> {
			// Default button index 0 makes "Exit" the choice when Enter is pressed without picking
			// a button.
			MessageDialog dialog = new MessageDialog(
					Display.getCurrent().getActiveShell(),
					title,
					null,
					message,
					MessageDialog.WARNING,
					0,
					"Exit",
					"Proceed"
			);
			int selectedOption = dialog.open();
			// JFace reports closing the window without a button as SWT.DEFAULT, which is logged
			// separately but still fails the Proceed test below.
			if (selectedOption == SWT.DEFAULT) {
				LOG.warn(String.format("'%s' was dismissed without a button being pressed; treating it as Exit", title));
			} else {
				LOG.info(String.format("'%s': operator chose %s", title, selectedOption == PROCEED_BUTTON_INDEX ? "Proceed" : "Exit"));
			}
			result.set(selectedOption == PROCEED_BUTTON_INDEX);
		});


		return result.get();
	}

	public static void warn(String title, String message) {
		LOG.warn(message);
		Display.getDefault().syncExec(
				() -> MessageDialog.openWarning(
							Display.getCurrent().getActiveShell(), 
							title, 
							message
						)
					);
	}

	public static void warnWithConfirmation(String title, String message) {
		LOG.warn(message);
		Display.getDefault().syncExec(
				() -> MessageDialog.openWarning(
							Display.getCurrent().getActiveShell(), 
							title, 
							message
						)
					);
	}

	public static boolean browseWithCancel(final String title, final String message) {
		final AtomicReference<Boolean> confirmed = new AtomicReference<>();
		Display.getDefault().syncExec(
				() -> {
					MessageDialog dialog = new MessageDialog(
									Display.getCurrent().getActiveShell(), 
									title, 
									null, 
									message,
		                            MessageDialog.WARNING, 
		                            0, 
		                            new String[]{ 
		                                Messages.UserNotification_BROWSE, 
		                                IDialogConstants.CANCEL_LABEL 
		                            }
								);
					int selected = dialog.open();
					// Index 0 is the Browse label and also the default button; Cancel or closing
					// the dialog gives false.
					confirmed.set(selected == 0);
				}
			);
		return confirmed.get().booleanValue();
	}
}
