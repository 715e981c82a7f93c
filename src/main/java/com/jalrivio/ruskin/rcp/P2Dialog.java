package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.net.URI;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Update notice showing the release notes in an embedded browser, with an option to postpone the
 * update by two weeks.
 */
public class P2Dialog extends RBRTitleAreaDialog {

	private static final int INITIAL_WIDTH = 600;
	private static final int INITIAL_HEIGHT = 600;

	private static final String RELEASE_NOTES_URL = URI.create(RBRPreferences.getUpdateSiteCustomer()).resolve("notes.html").toString();
	private static final String NO_UPDATE_DISABLE_CHECK_FOR_TWO_WEEKS = "An update will not be performed. This notice will be disabled for 2 weeks";
	private static final String NO_UPDATE_DISABLE_CHECK_PERMANENTLY = "An update will not be performed. This notice will be disabled permanently";
	private static final String DISABLE_CHECK_FOR_TWO_WEEKS_OPTION = "Remind me again in two weeks";
	private static final String UPDATE_AVAILABLE = "Update available";
	private static final String UPDATE_RUSKIN = "Update Ruskin";
	private static final boolean DISABLE_UPDATE_MESSAGES = false;

	// The user has the option to not perform any update, but in two weeks time
	// the update notice is shown again
	private boolean showIn2Weeks;

	private final String notesURL;
	private Button upgradeButton;
	private Button notNowButton;
	private Button showInTwoWeeksButton;

	public P2Dialog(Shell parent, String notesURL) {
		super(parent, INITIAL_WIDTH, INITIAL_HEIGHT);
		showIn2Weeks = false;
		// A null or empty notes URL falls back to the built-in release notes page.
		this.notesURL = ((notesURL == null) || (notesURL.length() == 0)) ? RELEASE_NOTES_URL : notesURL;
		setShellStyle(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
	}

	@Override
	public void create() {
		super.create();
		getShell().setText(UPDATE_RUSKIN);
		setTitle(UPDATE_AVAILABLE);
		setMessage(Messages.P2UtilNewVersion, IMessageProvider.INFORMATION);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		upgradeButton = createButton(parent, Window.OK, "Upgrade", true);
		notNowButton = createButton(parent, Window.CANCEL, "Not now", false);

		// The Enter key presses whichever of the "Upgrade" and "Not now" buttons is
		// currently the shell's default button, which depends on whether the
		// "Remind me again in two weeks" option is checked.
		getShell().addTraverseListener(e -> {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				if (getShell().getDefaultButton().equals(upgradeButton)) {
					okPressed();
				} else if (getShell().getDefaultButton().equals(notNowButton)) {
					cancelPressed();
				}
			}
		});
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		createNotesSection(container);
		createShowIn2Weeks(container);
		return area;
	}

	private void createNotesSection(Composite container) {
		Browser releaseNotesBrowser = new Browser(container, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
		releaseNotesBrowser.setLayoutData(layoutData);
		releaseNotesBrowser.setUrl(notesURL);
	}

	private void createShowIn2Weeks(Composite container) {
		showInTwoWeeksButton = new Button(container, SWT.CHECK);
		showInTwoWeeksButton.setText(DISABLE_CHECK_FOR_TWO_WEEKS_OPTION);
		showInTwoWeeksButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				P2Dialog.this.showIn2Weeks = showInTwoWeeksButton.getSelection();
				updateMessage();
				// While the reminder option is checked, "Upgrade" stays disabled, so postponing
				// and upgrading can't both be chosen.
				upgradeButton.setEnabled(!showIn2Weeks);
				if (showIn2Weeks)
					setNotNowButtonAsDefault();
				else
					setUpgradeButtonAsDefault();
			}
		});
	}

	@Override
	protected Point getInitialSize() {
		return new Point(INITIAL_WIDTH, INITIAL_HEIGHT);
	}

	/**
	 * True when the user chose to be reminded in two weeks instead of upgrading now.
	 */
	public boolean isUpdateDelayed() {
		return showIn2Weeks;
	}

	/**
	 * Always returns the constant false in this class.
	 */
	public boolean isUpdateMessageDiabled() {
		return DISABLE_UPDATE_MESSAGES;
	}

	@Override
	protected void okPressed() {
		// With the reminder checked, cancel runs first, so the return code is set to cancel before
		// okPressed runs.
		if (showIn2Weeks) {
			super.cancelPressed();
		}

		super.okPressed();

	}

	private void setNotNowButtonAsDefault() {
		// Changed asynchronously so the default button is set after the current selection event
		// has been handled.
		getShell().getDisplay().asyncExec(() -> getShell().setDefaultButton(notNowButton));
	}

	private void setUpgradeButtonAsDefault() {
		getShell().getDisplay().asyncExec(() -> getShell().setDefaultButton(upgradeButton));
	}

	private void updateMessage() {
		if (showIn2Weeks) {
			setMessage(NO_UPDATE_DISABLE_CHECK_FOR_TWO_WEEKS, IMessageProvider.INFORMATION);
		} else {
			setMessage(Messages.P2UtilNewVersion, IMessageProvider.INFORMATION);
		}
	}

}
