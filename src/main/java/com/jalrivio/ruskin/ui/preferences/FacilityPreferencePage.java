/*
 * Shows the signed-in operator's account and facility details, lets authorized users turn the QA,
 * Factory and Developer modes on or off, and controls which stream update checks use. The three
 * mode flags are read from RuntimeOptions in init, changed by the check boxes and the login
 * button, and written back only in performOk. Every change goes through updateControls, which
 * enables the stream editors only while at least one mode is on and enables the private-release
 * check button only while none is. The login button refreshes the account and facility labels
 * after its dialog closes. The scaled facility logo is kept in a field and disposed when it is
 * replaced or when the page is disposed.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.ByteArrayInputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

public class FacilityPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static final Logger LOG = Logger.getLogger(FacilityPreferencePage.class);

	/**
	 * Command id that the private-release button runs through the workbench handler service.
	 */
	private static final String COMMAND_UPDATE = "com.jalrivio.ruskin.rcp.command.update";

	private static final String COLON = ":";

	private Group accountGroup;

	private Label accountUserName;

	private Label accountFullName;

	private Label accountFacilityName;

	private Group facilityGroup;

	private Label facilityName;

	private Label facilityFooterText;

	private Label facilityLogoLabel;

	/**
	 * Scaled copy of the facility logo shown in the label; no widget owns it, so this page
	 * disposes it when it is replaced and in dispose.
	 */
	private Image logo;

	private RadioGroupFieldEditor updatesLevel;
	private BooleanFieldEditor lockUpdatesLevel;
	/** FLAT pages give each getFieldEditorParent() call a new composite; the editor's own is kept. */
	private Composite lockUpdatesLevelParent;
	/**
	 * Kept for the same reason as the lock editor's parent: setEnabled must be given the composite
	 * the editor was built in.
	 */
	private Composite updatesLevelParent;

	private Button checkForUpdatesButton;

	private Button debugModeButton;
	private Button factoryModeButton;
	private Button developerModeButton;

	/**
	 * Pending mode flags, seeded in init and pushed to RuntimeOptions only in performOk, so
	 * leaving the page without OK does not change the runtime modes.
	 */
	private boolean debug = false;
	private boolean developer = false;
	private boolean factory = false;

	public FacilityPreferencePage() {
		// FLAT style is why every getFieldEditorParent() call below yields a fresh composite,
		// giving each group and button its own parent.
		super(FieldEditorPreferencePage.FLAT);
		this.setPreferenceStore(RBRPreferences.getPreferenceStore());
		this.setDescription(Messages.FacilityPreferencePage_WARNING);
	}

	@Override
	protected void createFieldEditors() {

		final Button loginButton = new Button(this.getFieldEditorParent(), SWT.PUSH);
		loginButton.setText(RuntimeOptions.hasValidUserCredentials() ? Messages.LoginDialog_LOGOUT_BUTTON : Messages.LoginDialog_LOGIN_BUTTON);
		// Logging in or out can change the operator, the facility and which modes are set or
		// authorized, so the labels and flags are re-read from RuntimeOptions afterwards; any
		// unsaved check-box changes are overwritten.
		loginButton.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			FacilityPreferencePage.this.showLoginDialog();
			FacilityPreferencePage.this.updateAccountDetailsDisplay();
			FacilityPreferencePage.this.updateFacilityDetailsDisplay();
			FacilityPreferencePage.this.debug = RuntimeOptions.isDebug();
			FacilityPreferencePage.this.developer = RuntimeOptions.isDeveloper();
			FacilityPreferencePage.this.factory = RuntimeOptions.isFactory();
			FacilityPreferencePage.this.updateControls();
			loginButton
					.setText(RuntimeOptions.hasValidUserCredentials() ? Messages.LoginDialog_LOGOUT_BUTTON : Messages.LoginDialog_LOGIN_BUTTON);
			// The label can switch between login and logout text, so the button is resized and a
			// relayout is requested.
			loginButton.pack();
			loginButton.requestLayout();
		});
		loginButton.pack();

		this.accountGroup = new Group(getFieldEditorParent(), SWT.NULL);
		this.accountGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		this.accountGroup.setLayout(new GridLayout(2, false));
		this.accountGroup.setText(Messages.FacilityPreferencePage_ACCOUNT_DETAILS);
		new Label(this.accountGroup, SWT.NULL).setText(Messages.LoginDialog_LOGIN_USERNAME + COLON);
		this.accountUserName = new Label(this.accountGroup, SWT.NULL);
		this.accountUserName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		new Label(this.accountGroup, SWT.NULL).setText(Messages.FacilityPreferencePage_FULLNAME + COLON);
		this.accountFullName = new Label(this.accountGroup, SWT.NULL);
		this.accountFullName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		new Label(this.accountGroup, SWT.NULL).setText(Messages.FacilityPreferencePage_FACILITY + COLON);
		this.accountFacilityName = new Label(this.accountGroup, SWT.NULL);
		this.accountFacilityName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		updateAccountDetailsDisplay();

		this.facilityGroup = new Group(getFieldEditorParent(), SWT.NULL);
		this.facilityGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		this.facilityGroup.setLayout(new GridLayout(2, false));
		this.facilityGroup.setText(Messages.FacilityPreferencePage_FACILITY_DETAILS);
		new Label(this.facilityGroup, SWT.NULL).setText(Messages.FacilityPreferencePage_NAME + COLON);
		this.facilityName = new Label(this.facilityGroup, SWT.NULL);
		this.facilityName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		new Label(this.facilityGroup, SWT.NULL).setText(Messages.FacilityPreferencePage_FOOTER + COLON);
		this.facilityFooterText = new Label(this.facilityGroup, SWT.WRAP);
		// The two-row span and a 250-pixel width hint make SWT.WRAP break long footer text rather
		// than widen the page.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2);
		gd.widthHint = 250;
		this.facilityFooterText.setLayoutData(gd);
		this.facilityLogoLabel = new Label(this.facilityGroup, SWT.NULL);
		// The logo spans both grid columns, on a row of its own under the name and footer.
		GridData facilityLogoLabelGD = new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1);
		this.facilityLogoLabel.setLayoutData(facilityLogoLabelGD);
		updateFacilityDetailsDisplay();

		Group group = new Group(getFieldEditorParent(), SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		group.setLayout(new GridLayout());
		group.setText("Operational mode");

		// Each mode box only flips its own pending flag and re-runs updateControls; it is enabled
		// only when RuntimeOptions reports that the current user is authorized for that mode.
		this.debugModeButton = new Button(group, SWT.CHECK);
		this.debugModeButton.setText("QA");
		this.debugModeButton.setSelection(this.debug);
		this.debugModeButton.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			FacilityPreferencePage.this.debug = ((Button) event.widget).getSelection();
			FacilityPreferencePage.this.updateControls();
		});
		this.debugModeButton.setEnabled(RuntimeOptions.isDebugAuthorized());

		this.factoryModeButton = new Button(group, SWT.CHECK);
		this.factoryModeButton.setText("Factory");
		this.factoryModeButton.setSelection(this.factory);
		this.factoryModeButton.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			FacilityPreferencePage.this.factory = ((Button) event.widget).getSelection();
			FacilityPreferencePage.this.updateControls();
		});
		this.factoryModeButton.setEnabled(RuntimeOptions.isFactoryAuthorized());

		this.developerModeButton = new Button(group, SWT.CHECK);
		this.developerModeButton.setText("Developer");
		this.developerModeButton.setSelection(this.developer);
		this.developerModeButton.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			FacilityPreferencePage.this.developer = ((Button) event.widget).getSelection();
			FacilityPreferencePage.this.updateControls();
		});
		this.developerModeButton.setEnabled(RuntimeOptions.isDeveloperAuthorized());

		group.setFont(developerModeButton.getFont());
		group.pack();

		// The parent is stored because setEnabled later needs the exact composite the radio editor
		// was created in.
		this.updatesLevelParent = getFieldEditorParent();
		this.updatesLevel = new RadioGroupFieldEditor(
				RBRPreferences.getUpdatesStreamKey(),
				"Select stream for update checks:",
				1,
				RBRPreferences.getUpdatesStreamOptions(),
				this.updatesLevelParent,
				true);
		// The stream choice is editable only while at least one mode is on.
		this.updatesLevel.setEnabled(this.isAllowedHigherLevelUpdates(), this.updatesLevelParent);
		this.addField(this.updatesLevel);

		this.lockUpdatesLevelParent = getFieldEditorParent();
		this.lockUpdatesLevel = new BooleanFieldEditor(
				RBRPreferences.getLockUpdatesStreamKey(),
				"Lock updates to selected stream",
				this.lockUpdatesLevelParent);
		this.lockUpdatesLevel.setEnabled(this.isAllowedHigherLevelUpdates(), this.lockUpdatesLevelParent);
		this.addField(this.lockUpdatesLevel);

		Composite checkForUpdatesParent = getFieldEditorParent();
		checkForUpdatesParent.setLayout(new GridLayout());
		this.checkForUpdatesButton = new Button(checkForUpdatesParent, SWT.PUSH);
		this.checkForUpdatesButton.setText("Check now for a private release");
		// Only after a successful login does this turn on the internal update source, run the
		// update command with no parameters, and show any failure in an error dialog.
		this.checkForUpdatesButton.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			if (FacilityPreferencePage.this.showLoginDialog()) {
				RBRPreferences.setUpdatesUseRBRInternal(true);
				try {
					ICommandService commandService = (ICommandService) PlatformUI.getWorkbench().getService(ICommandService.class);
					IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
					Command command = commandService.getCommand(COMMAND_UPDATE);
					ParameterizedCommand parametrizedCommand = new ParameterizedCommand(command, null);
					handlerService.executeCommand(parametrizedCommand, null);
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
					MessageDialog.openError(Display.getDefault().getActiveShell(), "Update Error", "Failed to perform update: " + e.getMessage());
				}
				// Logout runs whether or not the command succeeded, so the login made for this
				// check lasts only for the check.
				RuntimeOptions.logout();
			}
		});
		// Enabled exactly when the stream editors are disabled, that is, when no mode is on.
		this.checkForUpdatesButton.setEnabled(!this.isAllowedHigherLevelUpdates());

		checkForUpdatesParent.pack();
	}

	@Override
	public void dispose() {
		super.dispose();

		// The logo Image holds system resources that no widget frees, so it is released here.
		if (this.logo != null) {
			this.logo.dispose();
		}
	}

	@Override
	public void init(IWorkbench workbench) {
		// Seeds the pending flags from the current runtime modes before the controls are built, so
		// the check boxes start with matching selections.
		this.debug = RuntimeOptions.isDebug();
		this.developer = RuntimeOptions.isDeveloper();
		this.factory = RuntimeOptions.isFactory();
	}

	private boolean isAllowedHigherLevelUpdates() {
		// True when any one flag is set; for example, developer alone gives true, and all three
		// off gives false.
		if (!(this.developer || this.factory || this.debug)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean performOk() {
		// The modes are applied first, then super.performOk stores the stream and lock field
		// editor values.
		RuntimeOptions.setDebugMode(this.debug);
		RuntimeOptions.setFactoryMode(this.factory);
		RuntimeOptions.setDeveloperMode(this.developer);

		return super.performOk();
	}

	private boolean showLoginDialog() {
		LoginDialog dialog = new LoginDialog(this.getFieldEditorParent().getShell());
		// A cancelled dialog gives false, and so does OK when RuntimeOptions still reports no
		// valid credentials afterwards.
		final boolean loginAttempted = dialog.open() == Window.OK;

		if (loginAttempted && RuntimeOptions.hasValidUserCredentials()) {
			return true;
		}
		return false;
	}

	private void updateAccountDetailsDisplay() {
		this.accountUserName.setText(RuntimeOptions.getOperator());
		this.accountFullName.setText(RuntimeOptions.getOperatorFullName());
		this.accountFacilityName.setText(RuntimeOptions.getFacilityName());
		this.accountGroup.pack();
		// Packing two levels up lets the page grow or shrink to fit the new label text.
		this.accountGroup.getParent().getParent().pack();
	}

	private void updateControls() {
		// Authorization is re-read as well as the selection, because a login can change which
		// modes the user may set.
		this.debugModeButton.setSelection(this.debug);
		this.debugModeButton.setEnabled(RuntimeOptions.isDebugAuthorized());

		this.developerModeButton.setSelection(this.developer);
		this.developerModeButton.setEnabled(RuntimeOptions.isDeveloperAuthorized());

		this.factoryModeButton.setSelection(this.factory);
		this.factoryModeButton.setEnabled(RuntimeOptions.isFactoryAuthorized());

		this.updatesLevel.setEnabled(this.isAllowedHigherLevelUpdates(), this.updatesLevelParent);
		this.lockUpdatesLevel.setEnabled(this.isAllowedHigherLevelUpdates(), this.lockUpdatesLevelParent);

		this.checkForUpdatesButton.setEnabled(!this.isAllowedHigherLevelUpdates());

		// With no mode on and the lock off, the radio group reverts to its default stream; for
		// example, unchecking QA as the only mode with the lock unchecked reloads the default,
		// which is saved on OK.
		if (!this.isAllowedHigherLevelUpdates() && !this.lockUpdatesLevel.getBooleanValue()) {
			this.updatesLevel.loadDefault();
		}

		/*
		 * The layout may have changed, update it.
		 */
		this.checkForUpdatesButton.requestLayout();
	}

	private void updateFacilityDetailsDisplay() {
		this.facilityName.setText(RuntimeOptions.getFacilityName());
		this.facilityFooterText.setText(RuntimeOptions.getFacilityFooterText());
		// A null or zero-length logo array takes the else branch and clears the image.
		if (RuntimeOptions.getFacilityLogo() != null && RuntimeOptions.getFacilityLogo().length != 0) {
			Image orig = new Image(this.facilityLogoLabel.getDisplay(), new ImageData(new ByteArrayInputStream(RuntimeOptions.getFacilityLogo())));
			int w = orig.getImageData().width;
			int h = orig.getImageData().height;
			// The scale brings the longer side to 100 pixels: a 400×200 logo gives 0.25 and a
			// 100×50 image, while a 50×20 logo gives 2.0 and is enlarged to 100×40.
			double scale = 100. / Math.max(w, h);
			ImageData id = orig.getImageData().scaledTo((int)(scale * w), (int)(scale * h));

			// The new image is set on the label before the old one is disposed, so the label never
			// shows a disposed image; the unscaled original is only needed for scaling and is
			// freed.
			Image oldLogo = this.logo;
			this.logo = new Image(this.facilityLogoLabel.getDisplay(), id);
			this.facilityLogoLabel.setImage(this.logo);
			if (oldLogo != null) {
				oldLogo.dispose();
			}
			orig.dispose();
		} else {
			// Clearing the label leaves any earlier logo in the field until it is replaced or the
			// page is disposed.
			this.facilityLogoLabel.setImage(null);
		}
		this.facilityGroup.pack();
		this.facilityGroup.getParent().getParent().pack();
	}
}
