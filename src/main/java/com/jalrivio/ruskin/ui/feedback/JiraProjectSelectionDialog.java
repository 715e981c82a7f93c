/*
 * Shows a modal dialog in which the user picks one of two fixed project keys from a read-only
 * drop-down, with OK and Cancel buttons. The dialog is sized to its contents and centred over its
 * parent shell. The chosen key is kept in a field: it is set to the first entry when the dialog
 * area is built, updated on each selection, and read through getProject once open returns.
 */
package com.jalrivio.ruskin.ui.feedback;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class JiraProjectSelectionDialog extends Dialog {
	
	private static final String LABEL_TITLE = "Jira";
	private static final String LABEL_PROJECT_OPTION =  "Select a project type";
	
	private static final String JIRA__RSK_PROJECT = "RSK";
	private static final String JIRA__QA_PROJECT = "QA";
	
	/**
	 * The order here is the order in the drop-down, and index 0 is the preselected default.
	 */
	private static final String[] JIRA_PROJECTS = {JIRA__RSK_PROJECT, JIRA__QA_PROJECT };
	
	private String project;
	
	public JiraProjectSelectionDialog(Shell parent) {
		super(parent);
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// The superclass builds the dialog area and button bar first, so every control exists
		// before the shell is packed and measured.
		Control contents = super.createContents(parent);		

		getShell().setText(LABEL_TITLE);
		
		getShell().layout(true);
		// Packing gives the shell its preferred size, so the bounds read below are the final size
		// used for centring.
		getShell().pack(true);
		
		// center the dialog over its parent shell
		Rectangle parentBounds = getParentShell().getBounds();
		Rectangle bounds = getShell().getBounds();
		// For example, a parent at x 100 with width 800 and a dialog 300 wide gives x = 100 + 400
		// - 150 = 350.
		int x = parentBounds.x + (parentBounds.width / 2) - (bounds.width / 2);
		int y = parentBounds.y + (parentBounds.height / 2) - (bounds.height / 2);
		
		getShell().setLocation(x, y);

		return contents;
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {

		//The top container is created by the Dialog class
		Composite topContainer = (Composite)super.createDialogArea(parent);
		topContainer.setLayout(new GridLayout(1, false));		
		topContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		final Label projectLabel = new Label(topContainer, SWT.NONE);
		projectLabel.setText(LABEL_PROJECT_OPTION);
		
		final Combo projectCombo = new Combo(topContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		projectCombo.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
		projectCombo.setItems(JIRA_PROJECTS);
		
		// The listener fires only on user changes, so the preselected entry is recorded here;
		// otherwise getProject would return null after an untouched OK.
		projectCombo.select(0);
		setProject(projectCombo.getText());
		projectCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				project = projectCombo.getText();
				return;
			}
		});
		
		return topContainer;
	}

	
	/*
	 * getters and setters
	 */
	
	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}
}
