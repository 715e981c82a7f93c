/*
 * Modal dialog that tells the user that updates for the 32-bit stream have ended. On 64-bit
 * Windows it shows a clickable download link; otherwise it shows a plain label. Two check boxes,
 * which exclude each other, record whether the notice should return in two weeks or never. Each
 * click sets the matching field and refreshes the title-area message. Callers read the choice
 * through isUpdateDelayed and isUpdateMessageDiabled, and the fields still hold it after the
 * dialog closes.
 */
package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class P2EOLDialog extends TitleAreaDialog {
	private static final int INITIAL_WIDTH = 450;
	private static final int INITIAL_HEIGHT = 350;
	private static final String SOFTWARE_URL = "https://software-vendor.example/products/software";

	private static final String NO_UPDATE_DISABLE_CHECK_FOR_TWO_WEEKS = "This notice will be disabled for 2 weeks";
	private static final String NO_UPDATE_DISABLE_CHECK_PERMANENTLY = "This notice will be disabled permanently";

	private static final String DISABLE_CHECK_FOR_TWO_WEEKS_OPTION = "Remind me again in two weeks";
	private static final String DISABLE_CHECK_FOREVER_OPTION = "Never show this notice again";

	private static final String UPDATE_AVAILABLE = "No updates available";
	private static final String UPDATE_RUSKIN = "Updates no longer available";

	private static final String EOL_BLURB = "There will be no further updates to the 32bit stream of Ruskin.\n" +
											"Going forward, future updates and releases of Ruskin will only\n" +
											"be available in the 64bit variant.";

	private static final String EOL_32BIT = "Since you are running a Windows 32bit OS you will no longer\n"
											+ "recieve updates for this version of Ruskin";

	private static final String EOL_64BIT = "Since you are running a Windows 64bit OS you can download\n"
											+ "the 64bit variant at <a href=\"" + SOFTWARE_URL +"\">" + SOFTWARE_URL +"</a>.";

	private boolean disableUpdateMsg = false;
	private boolean showIn2Weeks = false;
	private Button okButton;
	private Button showInTwoWeeksButton;
	private Button neverShowButton;

	public P2EOLDialog(Shell parent) {
		super(parent);

		// The dialog is modal to the application and resizable, and it has a close box, a title
		// and a border.
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER
				| SWT.APPLICATION_MODAL | SWT.RESIZE);
	}

	@Override
	public void create() {
		super.create();
		getShell().setText(UPDATE_RUSKIN);
		setTitle(UPDATE_AVAILABLE);
		setMessage(Messages.P2UtilEOLMessage, IMessageProvider.WARNING);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is made. Its OK_ID lets okPressed close the dialog with the OK return
		// code.
		okButton = createButton(parent, IDialogConstants.OK_ID,
				"OK", true);

		// Pressing Return calls okPressed only while OK is the shell's default button.
		getShell().addTraverseListener((TraverseEvent event) -> {
			if (event.detail == SWT.TRAVERSE_RETURN
					&& getShell().getDefaultButton().equals(okButton)) {
				okPressed();
			}
		});
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		Label eolLabel = new Label(container, SWT.WRAP);
		eolLabel.setText(EOL_BLURB);
		eolLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 3));

		if (is64bitArchitecture()){
			Link link = new Link(container, SWT.NONE);
			link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
			link.setText(EOL_64BIT);
			link.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Opens the link target with the system's default handler, whatever part of
					// the link text was clicked.
					Program.launch(SOFTWARE_URL);
				}
			});

		}else {
			Label eol32bitLabel = new Label(container, SWT.WRAP);
			eol32bitLabel.setText(EOL_32BIT);
			eol32bitLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 3));
		}

		createShowIn2Weeks(container);
		createNeverShow(container);
		return area;
	}

	/**
	 * Tests for the ProgramFiles(x86) environment variable, which 64-bit Windows defines. Where
	 * that variable is absent, the result is false.
	 */
	private boolean is64bitArchitecture() {
		if (System.getenv("ProgramFiles(x86)") != null){
			return true;
		}
		return false;	}

	private void createShowIn2Weeks(Composite container) {
		showInTwoWeeksButton = new Button(container, SWT.CHECK);
		showInTwoWeeksButton.setText(DISABLE_CHECK_FOR_TWO_WEEKS_OPTION);
		showInTwoWeeksButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking this box clears the never-show flag and box, so at most one choice
				// holds. Unchecking it leaves the other box as it is.
				showIn2Weeks = showInTwoWeeksButton.getSelection();
				if(showIn2Weeks) {
					disableUpdateMsg = false;
					neverShowButton.setSelection(disableUpdateMsg);
				}
				updateMessage();
			}
		});

	}

	private void createNeverShow(Composite container) {
		neverShowButton = new Button(container, SWT.CHECK);
		neverShowButton.setText(DISABLE_CHECK_FOREVER_OPTION);
		neverShowButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Mirrors the two-week handler: checking never-show clears the two-week flag and
				// box.
				disableUpdateMsg = neverShowButton.getSelection();
				if(disableUpdateMsg) {
					showIn2Weeks = false;
					showInTwoWeeksButton.setSelection(showIn2Weeks);
				}
				updateMessage();
			}
		});
	}

	@Override
	protected Point getInitialSize() {
		return new Point(INITIAL_WIDTH, INITIAL_HEIGHT);
	}

	/**
	 * Holds the last state of the two-week box, and it is still valid after the dialog has closed.
	 */
	public boolean isUpdateDelayed(){
		return this.showIn2Weeks;
	}

	public boolean isUpdateMessageDiabled(){
		return this.disableUpdateMsg;
	}

	@Override
	protected void okPressed() {
		super.okPressed();
	}

	private void updateMessage() {

		// Because the handlers clear each other's flag, only one branch can apply. With both boxes
		// unchecked, the message goes back to the opening warning.
		if(this.showIn2Weeks) {
			setMessage(NO_UPDATE_DISABLE_CHECK_FOR_TWO_WEEKS, IMessageProvider.INFORMATION);
		}
		else if (this.disableUpdateMsg) {
			setMessage(NO_UPDATE_DISABLE_CHECK_PERMANENTLY, IMessageProvider.INFORMATION);
		}else {
			setMessage(Messages.P2UtilEOLMessage, IMessageProvider.WARNING);
		}
	}

}
