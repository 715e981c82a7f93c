/*
 * Shows a configured message to the user in an information dialog. With a dependent serial number,
 * the message is shown only while that instrument still has actionable service actions; otherwise
 * the job is marked complete without showing anything. isComplete is set in preConditionCheck and
 * read in postConditionCheck.
 */
package com.jalrivio.ruskin.serviceactions.jobs;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.api.serviceactions.config.MessageDisplayConfiguration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class MessageDisplayJob extends AbstractServiceActionJob {

	protected static final Logger LOG = Logger.getLogger(MessageDisplayJob.class);
	/**
	 * Hides the inherited message field inside this class; holds the text to display.
	 */
	private String message;
	private String dependentSerial;

	public MessageDisplayJob(ServiceAction action) {
		super(action);
		this.message = ((MessageDisplayConfiguration) action.getConfiguration()).getMessage();
		this.dependentSerial = ((MessageDisplayConfiguration) action.getConfiguration()).getDependentSerialNumber();
	}

	@Override
	public void executeServiceAction(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		LOG.info("Display Message to user.");
		reportProgess(monitor, Messages.ServiceAction_WRITING_CONFIG, 50);
		displayMessage(message);
	}

	@Override
	protected void postConditionCheck(IProgressMonitor monitor) {
		if (isComplete) {
			markServiceActionComplete();
		}

	}

	@Override
	protected void preConditionCheck(IProgressMonitor monitor) {
		if (hasDependentSerial()) {
			isRunnable = dependentHasOpenSerivceActions(dependentSerial);
		} else {
			isRunnable = true;
		}
		// When not runnable, postConditionCheck marks the action complete, so a dependency with
		// nothing open ends the job silently.
		isComplete = !isRunnable;
	}

	private boolean dependentHasOpenSerivceActions(String serialNumber) {
		try {
			// Keeps non-null actions that are actionable at the current UTC time and whose wrapped
			// ServiceAction has a config type; one survivor is enough to return true.
			List<ServiceAction> actions = SalesforceManager.getServiceActions(serialNumber).stream()
					.filter(a -> a != null)
					.filter(a -> a.isActionable(Calendar.getInstance(TimeZone.getTimeZone("UTC"))))
					.map(a -> new ServiceAction(a, serialNumber))
					.filter(a -> a.getConfigType() != null)
					.collect(Collectors.toList());

			return !actions.isEmpty();
		}
		catch (Throwable t) {
			// Treat any lookup failure as "no open service actions"
		}
		// Any failure, including errors, yields false, so the message is skipped and the action is
		// marked complete.
		return false;
	}

	private void displayMessage(String message) {
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				MessageDialog.openInformation(
						Display.getDefault().getActiveShell(),
						Messages.ServiceAction,
						message);
			}
		});
		// Set after the dialog closes, because syncExec blocks until the user dismisses it.
		this.displayedToUser = true;
	}

	private boolean hasDependentSerial() {
		// A null or empty serial means there is no dependency.
		return !(Objects.isNull(dependentSerial) || dependentSerial.isEmpty());
	}

}
