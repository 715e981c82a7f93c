/*
 * Lets a user choose a BOM configuration that a selected ClientL2Model instrument can act as, then
 * write that configuration to the instrument. The dialog fills its combo from
 * instrument.getCanActAsConfigurations() and preselects the entry whose BOM number appears in the
 * product code. It also records which modules run incompatible firmware, and re-runs that setup on
 * the display thread whenever the instrument fires a property change. Pressing Configure sets
 * isConfiguring, locks the widgets, may open a module firmware update dialog, and then writes the
 * configuration in a background Job whose result is handled back on the display thread. The other
 * buttons start or stop a remote configuration search, or load a configuration file from disk.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.ModuleFirmwareUpdateDialog;
import com.jalrivio.ruskin.data.configuration.json.ModuleFirmwareUpdateInfo;
import com.jalrivio.ruskin.data.configuration.json.model.Part;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class DevelopmentKitConfigurationHandler extends AbstractHandler {

	/**
	 * Modal dialog that listens to the instrument for its whole open lifetime; close() removes the
	 * listener again.
	 */
	static class DevelopmentKitConfigurationDialog extends RBRTitleAreaDialog implements IPropertyChangeListener {

		final ClientL2Model instrument;

		private Combo partCombo;
		private Label currentPart;
		private Button fileSelectionButton;
		private Button internetSearchButton;


		/**
		 * This flag will be set to true after the user has pressed the 'Configure'
		 * button (the boolean-ness of it will announce that the user has pressed the button),
		 * so if the dialog calls an interrogate on the instrument for a property change
		 * then we should ignore it as the instrument will be undergoing configuration at
		 * the time.
		 */
		boolean isConfiguring = false;

		/**
		 * Captured when Configure is pressed, so the job and its completion message use that
		 * choice even if the combo is refreshed meanwhile.
		 */
		BomConfiguration selectedConfiguration;

		/**
		 * Filled by checkCompatibility and read by getSelectedConfigurationMessage and
		 * checkModuleFirmwareVersions; while empty, no firmware update dialog is opened.
		 */
		private List<ModuleFirmwareUpdateInfo> incompatibleModules = new ArrayList<>();

		public DevelopmentKitConfigurationDialog(Shell parentShell, ClientL2Model instrument) {
			super(parentShell);
			this.setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.RESIZE);
			this.instrument = instrument;
		}

		@Override
		public void cancelPressed() {
			// This should really never be the case, but it is safe check nonetheless
			if (isConfiguring) return;

			// Stops any remote search before the dialog goes away.
			instrument.stopConfigurationSearch();
			super.cancelPressed();
		}

		/**
		 * Returns early when there are no configurations. An exception from either instrument call
		 * becomes the error message, which also disables Configure. On success, setMessage clears
		 * any earlier error and shows the part description or the firmware warning.
		 */
		private void checkCompatibility() {

			if (getSelectedConfigurationFile() == null) return;

			try {

				// Only an exception from this call has an effect here; it skips the
				// incompatible-module lookup and goes straight to the catch.
				instrument.isConfigurationFileCompatible(getSelectedConfigurationFile());
				incompatibleModules = instrument.getConfigurationFileIncompatibleModuleInfoList(getSelectedConfigurationFile());

				setMessage(getSelectedConfigurationMessage());

			}
			catch (Exception e) {
				setErrorMessage(e.getMessage());
			}

		}

		@Override
		public boolean close() {
			// The listener is removed only if the close went through, but the search is stopped in
			// either case.
			boolean returnValue = super.close();

			// If the dialog was closed, remove our listener so
			// that we don't get spurious interrogations.
			if (returnValue) { instrument.removePropertyChangeListener(this); }

			// Make sure we're not searching for remote files anymore
			instrument.stopConfigurationSearch();

			return returnValue;
		}

		/**
		 * Runs the two instrument writes in order, off the UI thread. Any RBRInstrumentException
		 * or JsonProcessingException turns into an ERROR status that carries the exception. The
		 * done() callback runs on the job's thread, so all widget work is posted to the display
		 * with asyncExec.
		 */
		private void configureInstrument() {

			 Job job = new Job(Messages.DevelopmentKitConfigurationHandler_CONFIGURING_DEV_KIT) {
			      protected IStatus run(IProgressMonitor monitor) {

			    	  	try {
							instrument.writeConfigurationToInstrument(selectedConfiguration);
							instrument.configureInstrumentDetailsAndFinalize();
						}
			    	  	catch (RBRInstrumentException | JsonProcessingException e) {
			    	  		return new Status(IStatus.ERROR, "com.jalrivio.ruskin.ui", e.getMessage(), e);
						}

			    	  	return Status.OK_STATUS;

			      }

			    };
			    job.addJobChangeListener(new JobChangeAdapter() {
			        public void done(IJobChangeEvent event) {

			        		Display.getDefault().asyncExec(() -> {

			        			// A failed status without an exception sets no error text, but the
			        			// widgets are still re-enabled below.
			        			if (!event.getResult().isOK()) {

			        				if (event.getResult().getException() != null) {
			        					setErrorMessage(event.getResult().getException().getMessage());
			        				}

			        			}
			        			else {
			        				String message = String.format(Messages.DevelopmentKitConfigurationHandler_INSTRUMENT_HAS_BEEN_CONFIGURED_AS, selectedConfiguration.getPart().getDescription() );
			        				setMessage(message);
			        				showMessageDialog(Messages.DevelopmentKitConfigurationHandler_CONFIGURATION_COMPLETE, message);
			        				// After success the instrument is reported lost. The inherited
			        				// okPressed is then called directly, because this class's own
			        				// okPressed would start configuration again.
			        				instrument.instrumentLost();
			        				DevelopmentKitConfigurationDialog.super.okPressed();
			        				isConfiguring = false;
			        				return;
			        			}

			        			// This only runs after a failure, while the dialog is still
			        			// open. isConfiguring is still true at this point, so Configure
			        			// stays disabled.
			        			enableAllWidgets();
			        			isConfiguring = false;

			        		});

			        }
			    });
			    // A system job, so the workbench progress views do not list it; the dialog's
			    // message area is the only progress feedback.
			    job.setSystem(true);
			    job.schedule();
		}

		/**
		 * While a search runs, the button reads as a stop button and an error message is set,
		 * which keeps Configure disabled. The file button is disabled while searching or
		 * configuring. The remote button needs a database connection and no configuration in
		 * progress.
		 */
		private void configureSearchButton() {

			if (instrument.isConfigurationSearchInProgress()) {
				setErrorMessage(Messages.DevelopmentKitConfigurationHandler_LOOKING_FOR_VALID_CONFIGURATIONS);
				internetSearchButton.setText(Messages.DevelopmentKitConfigurationHandler_STOP_SEARCH_BUTTON);
			}
			else {
				internetSearchButton.setText(Messages.DevelopmentKitConfigurationHandler_REMOTE_SEARCH_BUTTON);
			}

			fileSelectionButton.setEnabled(!instrument.isConfigurationSearchInProgress() && !isConfiguring);
			internetSearchButton.setEnabled(SalesforceManager.isConnectedToDatabase() && !isConfiguring);
		}

		@Override
		protected  void createButtonsForButtonBar(Composite parent) {
			// OK is relabelled Configure and made the default button; it stays disabled until
			// setErrorMessage(null) or a non-empty setMessage enables it.
			createButton(parent, IDialogConstants.OK_ID, Messages.DevelopmentKitConfigurationHandler_CONFIGURE_BUTTON_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);

			// Don't let anyone push this button!
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}

		/**
		 * Two-column group: the combo spans both columns, with the remote-search and file buttons
		 * side by side beneath it.
		 */
		private void createConfigurationSelectionSection(Composite parent) {

			Group main = new Group(parent, SWT.NONE);
			GridLayout radCompositeGL = new GridLayout(2, false);
			main.setLayout(radCompositeGL);
			GridData radCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
			main.setLayoutData(radCompositeGD);
			main.setText(Messages.DevelopmentKitConfigurationHandler_AVAILABLE_CONFIGURATIONS_LABEL);

		        partCombo = new Combo(main, SWT.DROP_DOWN | SWT.READ_ONLY);
		        partCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		        // Each new selection re-runs the compatibility check for the chosen entry.
		        partCombo.addSelectionListener(new ComboListener());

			internetSearchButton = new Button(main, SWT.PUSH);
			internetSearchButton.setText(Messages.DevelopmentKitConfigurationHandler_REMOTE_SEARCH_BUTTON);
			internetSearchButton.setToolTipText(Messages.DevelopmentKitConfigurationHandler_REMOTE_SEARCH_BUTTON_TOOLTIP);
			internetSearchButton.setSelection(false);
			internetSearchButton.addSelectionListener(new AutoSearchListener());

			fileSelectionButton = new Button(main, SWT.PUSH);
			fileSelectionButton.setText(Messages.DevelopmentKitConfigurationHandler_LOAD_FILE_BUTTON);
			fileSelectionButton.setToolTipText(Messages.DevelopmentKitConfigurationHandler_LOAD_FILE_TOOLTIP);
			fileSelectionButton.setSelection(false);
			fileSelectionButton.addSelectionListener(new FileBrowseListener());

		}

		@Override
		protected Control createContents(Composite parent) {
			// super.createContents builds both the dialog area and the button bar, so setup can
			// already reach the buttons and the combo.
			Control control = super.createContents(parent);
			getShell().setText(Messages.DevelopmentKitConfigurationHandler_DIALOG_TITLE);

			setup();

			/* Update the list of configuration files when the
		        * instrument state changes so that the dialog itself
		        * can watch for invalid instruments (e.g. discon-
		        * nections), etc.
		        */
			instrument.addPropertyChangeListener(this);

			return control;
		}

		private void createCurrentConfigurationSection(Composite parent) {

			Group main = new Group(parent, SWT.NONE);
			main.setText(Messages.DevelopmentKitConfigurationHandler_CURRENT_CONFIGURATION_LABEL);
			GridLayout radCompositeGL = new GridLayout(3, false);
			main.setLayout(radCompositeGL);
			GridData radCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
			main.setLayoutData(radCompositeGD);

			currentPart = new Label(main, SWT.NONE);
			currentPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// Starts as the raw product code; setupProductOptions replaces it with the matching
			// option text when one exists.
			currentPart.setText(instrument.getProductCode());

		}

		@Override
		protected Control createDialogArea(Composite parent) {

			Composite area = (Composite) super.createDialogArea(parent);
			area.setLayout(new GridLayout(1, false) );
			area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true) );

			createCurrentConfigurationSection(area);
			createConfigurationSelectionSection(area);

			return area;
		}

		/**
		 * Buttons are null-checked because they may not exist yet. configureSearchButton reads
		 * isConfiguring, so callers set that flag first for the search buttons to disable as well.
		 */
		private void disableAllWidgets() {

			if (getButton(IDialogConstants.OK_ID) != null) {
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			}

			if (getButton(IDialogConstants.CANCEL_ID) != null) {
				getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
			}

			// All of these will control themselves if things
			// are searching or not
			configureSearchButton();
			partCombo.setEnabled(false);

		}

		/**
		 * Configure is enabled only when no configuration is running and no error is showing. The
		 * combo is enabled only when it has at least two entries to choose from.
		 */
		final void enableAllWidgets() {

			if (getButton(IDialogConstants.OK_ID) != null) {
				getButton(IDialogConstants.OK_ID).setEnabled(!isConfiguring && getErrorMessage() == null);
			}

			if (getButton(IDialogConstants.CANCEL_ID) != null) {
				getButton(IDialogConstants.CANCEL_ID).setEnabled(true);
			}

			// All of these will control themselves if things
			// are searching or not
			configureSearchButton();
			partCombo.setEnabled(partCombo.getItemCount() > 1);

		}

		/**
		 * Centers on the display's active shell rather than the dialog's parent; for example,
		 * bounds x=100 and width=800 give a center x of 500.
		 */
		public Point getCenterPoint() {

			Shell parentShell = Display.getDefault().getActiveShell();

			Rectangle shellBounds = parentShell.getBounds();

		    return new Point(shellBounds.x + shellBounds.width / 2,
		            shellBounds.y + shellBounds.height / 2);

		}

		private String getConfigurationOptionText(BomConfiguration config) {

			// For example, BOM number X with revision 3 and description D gives "Xrev3: D".
			return config.getPart().getBomNumber() + "rev" + config.getPart().getBomRevision() + ": " + config.getPart().getDescription(); //$NON-NLS-1$

		}

		/**
		 * Returns the index of the first configuration whose BOM number is a substring of the
		 * product code, so a short BOM number inside a longer code also matches. It returns 0 when
		 * nothing matches, which is why hasCurrentOption exists.
		 */
		private int getIndexOfCurrentConfiguration() {

			for (BomConfiguration config : instrument.getCanActAsConfigurations()) {
				if (instrument.getProductCode().contains(config.getPart().getBomNumber())) {
					return instrument.getCanActAsConfigurations().indexOf(config);
				}
			}
			return 0;
		}

		@Override
		protected Point getInitialLocation(Point initialSize) {
			Point shellCenter = getCenterPoint();
			// Offsets by half the size so the dialog sits centered; a center of (500,400) and a
			// size of 300x200 give (350,300).
			return new Point(shellCenter.x - (initialSize.x / 2), shellCenter.y - (initialSize.y / 2));
		}

		/**
		 * Keeps the order of getCanActAsConfigurations, so a combo index maps straight back to a
		 * list index in getSelectedConfigurationFile.
		 */
		private String[] getOptions() {
			List<String> parts = new ArrayList<>();
			for (BomConfiguration config : instrument.getCanActAsConfigurations()) {
				parts.add(getConfigurationOptionText(config));
			}
			return parts.toArray(new String[parts.size()]);
		}

		/**
		 * Uses the combo's selection index directly as a list index, which relies on
		 * setupProductOptions having filled the combo from getOptions.
		 */
		private BomConfiguration getSelectedConfigurationFile() {
			if (instrument.getCanActAsConfigurations().isEmpty() == true) return null;
			return instrument.getCanActAsConfigurations().get(partCombo.getSelectionIndex());
		}

		/**
		 * Falls back to whatever message is already shown when no configuration or part exists. A
		 * non-empty incompatible-module list outranks the part description.
		 */
		private String getSelectedConfigurationMessage() {

			BomConfiguration file = getSelectedConfigurationFile();
			if (file == null) return getMessage();

			Part part = file.getPart();
			if (part == null) return getMessage();

			if (incompatibleModules.isEmpty() == false) {
				return Messages.DevelopmentKitConfigurationHandler_WARN_MODULES_ON_WRONG_FIRMWARE_VERSIONS;
			}

			return part.getDescription();

		}

		/**
		 * Same substring test as getIndexOfCurrentConfiguration; it tells a real match at index 0
		 * apart from the no-match fallback of 0.
		 */
		private boolean hasCurrentOption() {
			for (BomConfiguration config : instrument.getCanActAsConfigurations()) {
				if (instrument.getProductCode().contains(config.getPart().getBomNumber())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * isConfiguring is set before the widgets are disabled so the search buttons see it. The
		 * selection is captured before any nested dialog opens. If the firmware step is declined,
		 * only Close is left enabled and the flag is reset; otherwise the background job starts.
		 */
		@Override
		public void okPressed() {

			this.isConfiguring = true;
			this.selectedConfiguration = getSelectedConfigurationFile();

			setMessage(Messages.DevelopmentKitConfigurationHandler_CONFIGURING_DEV_KIT);
			setTitle(Messages.DevelopmentKitConfigurationHandler_DO_NOT_DISCONNECT_INSTRUMENT);

			disableAllWidgets();

			if (checkModuleFirmwareVersions() == false) {
				// This runs in an SWT thread and will disable all
				// widgets so all we need to do is enable the close
				// button at this point...
				setDialogInErrorState(Messages.DevelopmentKitConfigurationHandler_ERROR_MODULES_NOT_CORRECT_VERSIONS);
				this.isConfiguring = false;
				return;
			}

			configureInstrument();

		}

		/**
		 * Returns true when no module is incompatible; otherwise true only if the update dialog's
		 * open() returns OK_ID.
		 */
		public boolean checkModuleFirmwareVersions() {

			 /* This part of the procedure may involve uploading new module firmware
		             * to various modules throughout the instrument so we need to ensure
		             * that these all comply with the firmware versions expected by the
		             * new configuration before we proceed to attach the product itself.
		             */

			boolean successfullyUpdatedModules = true;

			if (incompatibleModules.isEmpty() == false) {

				// Let the user update the firmware of the incompatible modules.
				ModuleFirmwareUpdateDialog dialog = new ModuleFirmwareUpdateDialog(
						Display.getDefault().getActiveShell(),
						instrument,
						incompatibleModules);

				successfullyUpdatedModules = dialog.open() == IDialogConstants.OK_ID;

			}

			return successfullyUpdatedModules;

		}

		/**
		 * Ignored while configuring. setupInterrogatedModules runs on whichever thread fired the
		 * event, while setup touches widgets and so is posted to the display thread.
		 */
		@Override
		public void propertyChange(final PropertyChangeEvent event) {

			// If the user has pressed the configure button then we should
			// disregard any modifications to the instrument state...
			if (isConfiguring) { return; }

			// The instrument state may have changed, so set up the
			// interrogated modules again before refreshing the dialog.
			instrument.getFactoryModel().setupInterrogatedModules();

			Display.getDefault().asyncExec(this::setup);

		}

		/**
		 * Keeps Configure enabled exactly when no error text is set and no configuration is
		 * running; the null check covers calls made before the button bar exists.
		 */
		@Override
		public void setErrorMessage(String message) {
			super.setErrorMessage(message);
			if (getButton(IDialogConstants.OK_ID) != null) {
				getButton(IDialogConstants.OK_ID).setEnabled(!isConfiguring && message == null);
			}
		}

		/**
		 * Null or empty messages are dropped without clearing an error. Any other message first
		 * clears the error, which can re-enable Configure.
		 */
		@Override
		public void setMessage(String message) {
			if (message == null || message.length() == 0) return;

			setErrorMessage(null);
			super.setMessage(message);
		}

		/**
		 * Disables everything, shows the error, then re-enables only Close so the user can leave.
		 * The Cancel button is assumed to exist here.
		 */
		public void setDialogInErrorState(String errorMessage) {
			disableAllWidgets();
			setErrorMessage(errorMessage);
			getButton(IDialogConstants.CANCEL_ID).setEnabled(true);
		}

		/**
		 * The title's count comes from getCanActAsFile().getConfigurations(), not from the list
		 * shown in the combo. An empty list sets an error, which disables Configure.
		 */
		private void setup() {

			if (instrument.getCanActAsConfigurations().isEmpty()) {

				setTitle(Messages.DevelopmentKitConfigurationHandler_NO_CONFIGURATIONS_AVAILABLE);
				setErrorMessage(Messages.DevelopmentKitConfigurationHandler_ERROR_NO_CONFIGURATIONS_FOUND);

			}

			else {
				int numOfConfigs = instrument.getCanActAsFile().getConfigurations().size();
				setTitle(String.format(Messages.DevelopmentKitConfigurationHandler_NUM_CONFIGURATIONS_AVAILABLE,
						numOfConfigs));
				setErrorMessage(null);

			}

			setupProductOptions();

			configureSearchButton();

		}

		/**
		 * Skips an inaccessible combo, and returns early when the option texts are unchanged, so
		 * repeated property events do not reset the user's selection.
		 */
		private void setupProductOptions() {

			if (!WidgetUtilities.isAccessible(partCombo)) return;

			String[] configurations = getOptions();

			if (partCombo.getItemCount() > 0 && Arrays.equals(configurations, partCombo.getItems())) return;

			partCombo.removeAll();

			partCombo.setItems(configurations);

			partCombo.select(getIndexOfCurrentConfiguration());

			// Never enabled mid-configuration, and not enabled for a single entry.
			partCombo.setEnabled(!isConfiguring && partCombo.getItemCount() > 1);

			partCombo.layout(true);
			partCombo.redraw();

			// checkCompatibility below may replace this message once incompatibleModules is
			// refreshed for the new list.
			setMessage(getSelectedConfigurationMessage());

			if (hasCurrentOption()) {
				// The index is valid here because hasCurrentOption confirmed a match.
				currentPart.setText(partCombo.getItem(getIndexOfCurrentConfiguration()));
			}

			checkCompatibility();

		}

		/**
		 * openInformation blocks until dismissed, so after a success the dialog closes only once
		 * the user acknowledges the message.
		 */
		final void showMessageDialog(String title, String message) {
			MessageDialog.openInformation(
					PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					title,
					message);
		}

		/**
		 * Opens a file dialog on the factory configuration directory, filtered to the SCAA file
		 * type. A chosen path is handed to setCanActAsFile, and any exception from it is shown as
		 * the dialog error.
		 */
		private class FileBrowseListener extends SelectionAdapter {

			@Override
			public void widgetSelected(SelectionEvent event) {

				String path = setupDialog().open();
				if (path != null) {
					try {
						instrument.setCanActAsFile(path);
					}
					catch (Exception e) {
						setErrorMessage(e.getMessage());
					}
				}

			}

			private RSKFileDialog setupDialog() {

				String path = RBRPreferences.getFactoryConfigurationFileDirectory();

				RSKFileDialog dialog = new RSKFileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.OPEN | SWT.MULTI);

				dialog.setText(Messages.DevelopmentKitConfigurationHandler_LOAD_CONFIGURATION_FILE_DIALOG_TITLE);
				dialog.setFilterPath(path);
				dialog.setFilterNames(new String[] { RBRFileTypeID.SCAA.getFilterLabel() });
				dialog.setFilterExtensions(new String[] { RBRFileTypeID.SCAA.getFilterExtension() });

				dialog.setFilterIndex(0);

				return dialog;

			}

		}

		private class ComboListener extends SelectionAdapter {

			@Override
			public void widgetSelected(SelectionEvent e) {
				checkCompatibility();
			}

		}

		/**
		 * Toggles the remote search: it starts one if none is running, otherwise stops it and
		 * shows a warning, which disables Configure until the next message. It then refreshes the
		 * button label and state.
		 */
		private class AutoSearchListener extends SelectionAdapter {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// If an existing search is not in progress, then start
				// a remote search for configuration files.
				if (!instrument.isConfigurationSearchInProgress()) {
					instrument.startConfigurationSearch();
				}

				// Otherwise, if a search is currently running then we want to stop it
				// at this point.
				else {
					setErrorMessage(Messages.DevelopmentKitConfigurationHandler_WARNING_CONFIGURATION_STOPPED);
					instrument.stopConfigurationSearch();
				}

				configureSearchButton();

			}

		}

	}

	/**
	 * Opens one configuration dialog for each selected navigator instrument that is a
	 * ClientL2Model; other instruments are skipped.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		List<IInstrument> instruments = HandlerUtils.getInstrumentsSelectedInNavigator();

		for (IInstrument instrument : instruments) {
			if (instrument instanceof ClientL2Model) {
				new DevelopmentKitConfigurationDialog(
						PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
						(ClientL2Model) instrument)
				.open();
			}
		}

		return null;

	}

}
