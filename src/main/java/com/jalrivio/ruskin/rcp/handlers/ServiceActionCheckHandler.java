package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.serviceactions.JobStatus;
import com.jalrivio.ruskin.serviceactions.ServiceActionRunner;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.serviceaction.ServiceActionListDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * The handler for fetching service actions from salesforce and causing them to be run on the instrument.
 *
 */

public class ServiceActionCheckHandler extends AbstractHandler
{
	private static final Logger LOG = Logger.getLogger(ServiceActionCheckHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		List<ServiceAction> actionableServiceActions = new ArrayList<>();

		// Get the service actions for each instrument selected in the navigator.

		for (IInstrument instrument : HandlerUtils.getInstrumentsSelectedInNavigator())
		{
			try
			{
				// A failure for one instrument is logged and skipped, so the remaining instruments
				// are still checked.
				actionableServiceActions.addAll(getActionableServiceActionsForInstrument(instrument));
			}
			catch (NumberFormatException | SalesforceException e)
			{
				LOG.error(String.format("Failed to query service actions for instrument [%s] : %s", instrument
						.getSerialID(), e.getMessage()));
			}
		}

		// Run the quiet service actions and record whether any of them was displayed to the user.

		boolean wasVisible = actionableServiceActions.stream().filter(a -> a.isQuiet()).map(a -> runActionQuietly(a))
				.collect(Collectors.toList()).stream().anyMatch(JobStatus::wasDisplayedToUser);

		// If there were no service actions, or all of them were quiet and none was displayed to the user, show a
		// message saying so.

		if (actionableServiceActions.isEmpty() || allServiceActionsWereQuietAndInvisible(actionableServiceActions,
				wasVisible))
		{
			UserNotification.info("Service Action Check", "No service actions found.");
		}

		// Now, show a ServiceActionListDialog for each instrument's list of service actions, showing only the
		// non-quiet actions because the quiet actions have already been run.

		for (String instrument : actionableServiceActions.stream().map(a -> a.getInstrumentSerialNumber()).collect(
				Collectors.toSet()))
		{
			List<ServiceAction> instrumentServiceActions = actionableServiceActions.stream().filter(a -> a
					.getInstrumentSerialNumber().equals(instrument)).filter(Predicate.not(ServiceAction::isQuiet))
					.collect(Collectors.toList());

			if (!instrumentServiceActions.isEmpty())
			{
				new ServiceActionListDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
						instrument,
						instrumentServiceActions).open();
			}
		}

		return null;
	}

	private boolean allServiceActionsWereQuietAndInvisible(List<ServiceAction> actionableServiceActions,
			boolean wasVisible)
	{
		// Returns true only if every action is quiet and none was shown; an empty list also passes
		// allMatch.
		if (actionableServiceActions.stream().allMatch(a -> a.isQuiet()) && !wasVisible)
		{
			return true;
		}

		return false;
	}

	private JobStatus runActionQuietly(ServiceAction action)
	{
		return ServiceActionRunner.runQuiet(action);
	}

	private Collection<? extends ServiceAction> getActionableServiceActionsForInstrument(IInstrument instrument)
			throws SalesforceException
	{
		String serialNumber = instrument.getSerialID();

		// The UTC time is read again for each action. Null entries and actions without a config
		// type are dropped, so callers never see them.
		return SalesforceManager.getServiceActions(serialNumber).stream().filter(a -> a != null)
				.filter(a -> a.isActionable(Calendar.getInstance(TimeZone.getTimeZone("UTC")))).map(a -> new ServiceAction(
						a,
						serialNumber)).filter(a -> a.getConfigType() != null).collect(Collectors.toList());
	}

	@Override
	public boolean isEnabled()
	{
		List<IInstrument> instruments = HandlerUtils.getInstrumentsSelectedInNavigator();

		// Requires every selected instrument to be real, a ClientL2Model, and not logging. With
		// nothing selected, allMatch is true, so the command stays enabled.
		return instruments.stream().allMatch(
				i -> !i.isSimulated() && (i instanceof ClientL2Model) && !(((ClientL2Model)i).isLoggingEnabled()));
	}
}
