/*
 * Modal, resizable dialog that asks the user to pick one of two fixed project keys from a
 * read-only combo. The project field is set to the first key when the dialog area is built and is
 * updated on each user selection. It keeps its value after the dialog closes, so getProject is
 * read after open returns. Cancel leaves project at the last selection, so only the return code of
 * open tells OK from Cancel.
 */
package com.jalrivio.ruskin.data.feedback;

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

	private static final String LABEL_TITLE            = "Jira";
	private static final String LABEL_PROJECT_OPTION   = "Select a project type";

	private static final String JIRA__RSK_PROJECT      = "RSK";
	private static final String JIRA__QA_PROJECT       = "QA";

	private static final String[] JIRA_PROJECTS = {JIRA__RSK_PROJECT, JIRA__QA_PROJECT};

	private String project;

	public JiraProjectSelectionDialog(final Shell parent) {
		super(parent);
		setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createContents(final Composite parent) {
		final Control control = super.createContents(parent);
		getShell().setText(LABEL_TITLE);
		getShell().layout(true);
		// Packing first makes the bounds read below the dialog's final size, which the centring
		// needs.
		getShell().pack(true);

		// center the dialog over its parent shell
		final Rectangle parentBounds = getParentShell().getBounds();
		final Rectangle bounds = getShell().getBounds();
		final int x = parentBounds.x + parentBounds.width / 2 - bounds.width / 2;
		final int y = parentBounds.y + parentBounds.height / 2 - bounds.height / 2;

		getShell().setLocation(x, y);
		return control;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite area = (Composite)super.createDialogArea(parent);

		area.setLayout(new GridLayout(1, false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		final Label label = new Label(area, SWT.NONE);
		label.setText(LABEL_PROJECT_OPTION);

		final Combo projectCombo = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
		projectCombo.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
		projectCombo.setItems(JIRA_PROJECTS);
		projectCombo.select(0);

		// Calling select does not fire the selection listener, so the default project is stored
		// here directly; without this, project stays null when the user never changes the combo.
		setProject(projectCombo.getText());

		projectCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				JiraProjectSelectionDialog.this.project = projectCombo.getText();
			}
		});

		return area;
	}

	public String getProject() {
		return this.project;
	}

	public void setProject(final String project) {
		this.project = project;
	}

}
