package com.jalrivio.ruskin.ui.serviceaction;

import com.jalrivio.ruskin.api.instrument.SerialNumber;
import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.serviceactions.ServiceActionRunner;
import com.jalrivio.ruskin.ui.instrument.SerialNumberTextBoxListener;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.GridLayoutFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.TextFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Service Action list and editor.
 */
public class ServiceActionListDialog extends RBRTitleAreaDialog {

	/** If true, the dialog is editing the service actions. */
	private boolean isConfiguring = true;

	/** Store the instrument's serial number. */
	private String serialNumber;

	/** Serial number text entry. */
	private Text serialNumberText;

	/** List of service actions. */
	private List<ServiceAction> serviceActions = new ArrayList<>();

	/** Panel holding service actions. */
	private Composite serviceActionPanel;

	/** Listener for updating the instrument. */
	private TraverseListener updateInstrumentListener = new TraverseListener() {

		@Override
		public void keyTraversed(TraverseEvent e) {
			serialNumber = serialNumberText.getText();
			// The lookup runs only for a valid serial number; invalid input is ignored without any
			// message. Every traversal key, not only Enter, triggers the check.
			if (SerialNumber.isValid(serialNumber)) {
				updateInstrument();
			}
		}
	};

	/**
	 * Listener for instrument search/update.
	 */
	private SelectionAdapter instrumentSearchListener = new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent e) {
			serialNumber = serialNumberText.getText();
			if (SerialNumber.isValid(serialNumber)) {
				updateInstrument();
			}

		}
	};

	/**
	 * One listener serves every action button; the ServiceAction is taken from the button's data,
	 * which addServiceActionPanel sets.
	 */
	private SelectionAdapter serviceActionDeatilListener = new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent event) {
			if (isConfiguring) {
				openFactoryConfigDialog(event);
			} else {
				runServiceActionWithProgressMonitor(event);
			}

		}

		/**
		 * Run the service action in the progress monitor.
		 */
		private void runServiceActionWithProgressMonitor(SelectionEvent event) {

			Button button = (Button) event.getSource();
			ServiceAction action = (ServiceAction) button.getData();

			// The button is disabled before the run starts, so the same action cannot be started
			// twice from this list; it stays disabled afterwards.
			button.setEnabled(false);

			ServiceActionRunner.runWithProgressMonitor(action);
		}

		/**
		 * Open the dialog to edit a factory config.
		 */
		private void openFactoryConfigDialog(SelectionEvent event) {
			new ServiceActionDetailsDialog((ServiceAction) ((Button) event.getSource()).getData()).open();
		}
	};

	/**
	 * Default constructor, listing service actions with the ability to edit them.
	 * @param parentShell Parent dialog.
	 */
	public ServiceActionListDialog(Shell parentShell) {
		super(parentShell, Messages.ServiceAction, Messages.ServiceAction_MANAGE, 250, 400);
	}

	/**
	 * 
	 * Create a runner with a preset instrument and serial number.
	 * @param parentShell Parent dialog.
	 * @param serialNumber Serial number for the instrument.
	 * @param actions Service actions to run.
	 */
	public ServiceActionListDialog(Shell parentShell, String serialNumber, List<ServiceAction> actions) {
		// This constructor switches the dialog into run mode, so no serial number entry is shown
		// and the buttons run actions instead of opening the editor.
		super(parentShell, Messages.ServiceAction, String.format(Messages.ServiceAction_NO_ACTIONS_FOUND, serialNumber), 250, 400);
		this.serialNumber = serialNumber;
		serviceActions.addAll(actions);
		isConfiguring = false;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);

		composite.setLayout( //
				GridLayoutFactory.getBuilder() //
						.withLeftMargin(10) //
						.withRightMargin(5) //
						.build());

		addInstrumentPanel(composite);
		addActionListPanel(composite);

		return composite;
	}

	/**
	 * Create a button bar with necessary actions.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.ServiceActionDialog_DISMISS, false);
	}

	/**
	 * Add the panel allowing for the updating for an instrument.
	 * @param composite Panel to add this panel into.
	 */
	private void addInstrumentPanel(Composite composite) {
		if (isConfiguring) {
			Composite panel = CompositeFactory.getDefaultComposite(composite, 1);
			Group group = GroupFactory.getDefaultGroup(panel, 3, Messages.ServiceActionDialog_INSTRUMENT, true, true);
			LabelFactory.getDefaultLabel(group, Messages.ServiceActionDialog_SERIAL_NUMBER);

			serialNumberText = TextFactory.getBasicText(group, ""); //$NON-NLS-1$
			GridData gridData = new GridData();
			gridData.widthHint = 50;
			serialNumberText.setLayoutData(gridData);
			serialNumberText.addVerifyListener(new SerialNumberTextBoxListener());
			serialNumberText.addTraverseListener(updateInstrumentListener);

			ButtonFactory.getPushButton(group, "Search", instrumentSearchListener); //$NON-NLS-1$
		}
	}

	/**
	 * Add the service action panel where instrument-specific actions can be invoked.
	 * @param composite Panel to add this panel into.
	 */
	private void addActionListPanel(Composite composite) {
		serviceActionPanel = CompositeFactory.getDefaultComposite(composite, 1);
		populateServiceActionsTable();

	}

	/**
	 * Add a panel for an individual service action.
	 * @param composite Composite to insert the panel into.
	 * @param action Service action to add.
	 */
	private void addServiceActionPanel(Composite composite, ServiceAction action) {

		Composite panel = CompositeFactory.getDefaultComposite(composite, 1);

		Group group = GroupFactory.getDefaultGroup(panel, 1, "", true, true); //$NON-NLS-1$

		Composite subPanel = CompositeFactory.getDefaultComposite(group, 2);

		Button detail = ButtonFactory.getPushButton(subPanel, getActionButtonText(), serviceActionDeatilListener);
		detail.setData(action);
		LabelFactory.getDefaultLabel(subPanel, action.getSfServiceAction().getServiceDetail());

		group.layout();
		panel.layout();
		panel.pack();
		// The shell is packed again after every row so the dialog grows to fit the list.
		panel.getShell().pack();
	}

	/**
	 * Get the appropriate action button text based on the mode of operation.
	 * @return Button label.
	 */
	private String getActionButtonText() {
		if (isConfiguring) {
			return "view/edit"; //$NON-NLS-1$
		} else {
			return Messages.ServiceActionDialog_RUN;
		}
	}

	/**
	 * Update the instrument serial number. This will make a call to Salesforce and update the dialog with its service
	 * actions.
	 */
	private void updateInstrument() {
		// The list is cleared before the query, so when Salesforce fails the table shows as empty
		// rather than keeping the earlier results.
		serviceActions.clear();

		try {
			if (isConfiguring) {
				// Edit mode keeps only configurable actions, while run mode keeps actions that are
				// actionable at the current UTC time. Null entries from the query are dropped in
				// both modes.
				serviceActions.addAll(SalesforceManager.getServiceActions(serialNumberText.getText()).stream()
						.filter(a -> a != null)
						.filter(a -> a.isConfigurable())
						.map(a -> new ServiceAction(a, serialNumberText.getText()))
						.collect(Collectors.toList()));
			} else {
				// In run mode serialNumberText is never created because addInstrumentPanel adds it
				// only in edit mode, so this branch reads a field that has not been set.
				serviceActions.addAll(SalesforceManager.getServiceActions(serialNumberText.getText()).stream()
						.filter(a -> a != null)
						.filter(a -> a.isActionable(Calendar.getInstance(TimeZone.getTimeZone("UTC")))) //$NON-NLS-1$
						.map(a -> new ServiceAction(a, serialNumberText.getText()))
						.collect(Collectors.toList()));
			}

		} catch (SalesforceException e) {
			UserNotification.error(Messages.ServiceActionDialog_RETRIEVE_FAIL, e.getMessage());
		}

		populateServiceActionsTable();

	}

	/**
	 * Populate the service actions table with service actions for the identified instrument.
	 */
	private void populateServiceActionsTable() {
		// The old panels are disposed before rebuilding, so repeated searches do not pile up
		// duplicate rows.
		for (Control control : serviceActionPanel.getChildren()) {
			control.dispose();
		}

		// The "no actions" label appears only once a serial number is known; on first opening in
		// edit mode the panel is just left empty.
		if (serviceActions.isEmpty() && serialNumber != null) {
			LabelFactory.getDefaultLabel(serviceActionPanel, //
					String.format(Messages.ServiceActionDialog_NO_ACTIONS_FOR_SN, serialNumber));
		} else {
			serviceActions.forEach(a -> addServiceActionPanel(serviceActionPanel, a));
		}

		serviceActionPanel.requestLayout();
		serviceActionPanel.getShell().layout();

	}
}
