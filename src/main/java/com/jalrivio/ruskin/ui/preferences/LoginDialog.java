package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Log in dialog.
 *
 */
public class LoginDialog extends Dialog {

    /** Localized message. */
    private static final String LOGIN_INVALID_CREDENTIALS = Messages.LoginDialog_LOGIN_INVALID_CREDENTIALS;

    /** Localized message. */
    private static final String LOGIN_UNSUCCESSFUL = Messages.LoginDialog_LOGIN_UNSUCCESSFUL;
    private static final String LOGIN_UNSUCCESSFUL_CONTACT_SUPPORT = Messages.LoginDialog_LOGIN_UNSUCCESSFUL_CONTACT_SUPPORT;
    private static final String LOGIN_UNSUCCESSFUL_SERVER_ERROR = Messages.LoginDialog_LOGIN_UNSUCCESSFUL_SERVER_ERROR;
    private static final String LOGIN_UNSUCCESSFUL_AUTHENTICATION_ERROR = Messages.LoginDialog_LOGIN_UNSUCCESSFUL_AUTHENTICATION_ERROR;
    private Text userNameText;

    private Text passwordText;

    private String userName;

    private String password;

    /** If button clicked ought to be interpreted as 'Logout' operation. */
    private boolean logout = false;

    public LoginDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Adds to dialog window title corresponding user operation (login/logout).
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        setTitle(shell);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button reads Logout when credentials are already valid and Login otherwise, and
        // createDialogArea makes the same check.
        createButton(parent, IDialogConstants.OK_ID, RuntimeOptions.hasValidUserCredentials() ? Messages.LoginDialog_LOGOUT_BUTTON : Messages.LoginDialog_LOGIN_BUTTON, true);

        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        GridLayout layout = new GridLayout(2,/* makeColumnsEqualWidth */false);
        container.setLayout(layout);

        // The logout flag is set here, while the dialog area is built, and it decides what
        // saveInput does when OK is pressed.
        if (RuntimeOptions.hasValidUserCredentials()) {
            logout = true;
            createLogoutLabel(container);
        } else {
            // In logout mode the text fields are never created, so userNameText and passwordText
            // stay null and saveInput must not read them then.
            createUserName(container);
            createPassword(container);
        }
        return area;
    }

    /**
     * Creates field for log out question.
     *
     * @param container
     *            Parent layout object.
     */
    private void createLogoutLabel(Composite container) {
        final Label logoutLabel = new Label(container, SWT.NONE);
        logoutLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 2,
                /* v span */1));
        // The first name is joined to the question with a comma, so a missing name still leaves
        // the comma in place.
        logoutLabel.setText(RuntimeOptions.getOperatorFirstName() + ", " + Messages.LoginDialog_LOGOUT_QUESTION);
        logoutLabel.setVisible(RuntimeOptions.hasValidUserCredentials());
    }

    /**
     * Creates password field.
     *
     * @param container
     *            Parent layout object.
     */
    private void createPassword(Composite container) {
        Label passwordLabel = new Label(container, SWT.NONE);
        passwordLabel.setText(Messages.LoginDialog_LOGIN_PASSWORD);
        GridData passwordGD = new GridData();
        passwordGD.grabExcessHorizontalSpace = true;
        passwordGD.horizontalAlignment = GridData.FILL;
        passwordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(passwordGD);
        // The field starts with the stored password.
        passwordText.setText(RuntimeOptions.getPassword());
        passwordLabel.setVisible(!RuntimeOptions.hasValidUserCredentials());
        passwordText.setVisible(!RuntimeOptions.hasValidUserCredentials());
    }

    /**
     * Creates user name field.
     *
     * @param container
     *            Parent layout object.
     */
    private void createUserName(Composite container) {
        Label userNameLabel = new Label(container, SWT.NONE);
        userNameLabel.setText(Messages.LoginDialog_LOGIN_USERNAME);
        GridData userNameGD = new GridData();
        userNameGD.grabExcessHorizontalSpace = true;
        userNameGD.horizontalAlignment = GridData.FILL;
        userNameText = new Text(container, SWT.BORDER);
        userNameText.setLayoutData(userNameGD);
        // The field starts with the stored operator name.
        userNameText.setText(RuntimeOptions.getOperator());
        userNameLabel.setVisible(!RuntimeOptions.hasValidUserCredentials());
        userNameText.setVisible(!RuntimeOptions.hasValidUserCredentials());
    }

    /**
     * @return the password
     */
    public String getPassword() {
        // This is null until a login attempt, and it stays null after a logout.
        return password;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * Processes the OK button: logs out, or validates the entered credentials, and closes the dialog on success.
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected void okPressed() {
        // The dialog closes only when saveInput returns true. After a failed login it stays open
        // so the user can edit the fields and try again.
        if (saveInput()) {
            okaySuper();
        }
    }

    /**
     * Closes the dialog with the default OK handling, skipping the login/logout processing.
     */
    public void okaySuper() {
        // This calls the base OK handling directly and returns OK without logging in or out.
        super.okPressed();
    }

    private boolean saveInput() {
        // Logging out always succeeds and closes the dialog without reading any input.
        if (logout) {
            RuntimeOptions.logout();
            return true;
        }
        // The entered values are kept in fields so getUserName and getPassword can return them
        // after the dialog has closed.
        userName = userNameText.getText();
        password = passwordText.getText();
        return authorize(userName, password);
    }

    /**
     * Tries to log in with the given credentials and shows an error dialog on failure.
     *
     * @return true if the login succeeded
     */
    private boolean authorize(String userName, String password) {
        boolean authorized = false;
        try {
            // A false result means the credentials were rejected. A SalesforceException means the
            // login could not be checked at all, and each case shows its own error message.
            authorized = RuntimeOptions.login(userName, password);
            if (!authorized) {
                MessageDialog.open(MessageDialog.ERROR, getParentShell(), LOGIN_INVALID_CREDENTIALS, LOGIN_UNSUCCESSFUL + "\r\n\r\n" + LOGIN_UNSUCCESSFUL_CONTACT_SUPPORT,
                        MessageDialog.NONE);
            }
        } catch (SalesforceException e) {
            MessageDialog.open(MessageDialog.ERROR, getParentShell(), LOGIN_UNSUCCESSFUL_AUTHENTICATION_ERROR, LOGIN_UNSUCCESSFUL_SERVER_ERROR, MessageDialog.NONE);
        }
        // After an exception, authorized is still false, so the dialog stays open.
        return authorized;
    }

    /**
     * Sets title as 'Logout' if user is logged in, otherwise as 'Login'.
     *
     * @param shell
     *            Shell which belongs to current dialog.
     */
    private void setTitle(Shell shell) {
        // The title uses the same wording as the OK button.
        if (RuntimeOptions.hasValidUserCredentials()) {
            shell.setText(Messages.LoginDialog_LOGOUT_BUTTON);
        } else {
            shell.setText(Messages.LoginDialog_LOGIN_BUTTON);
        }
    }
}
