/*
 * Handles a selection in the preferences UI by letting the user pick a .credentials file, loading
 * it through CredentialFile and installing its "salesforce" entry as the Salesforce credentials
 * held by SFCredentialProvider.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.credentials.SFCredentials;
import com.jalrivio.ruskin.common.salesforce.SFCredentialProvider;
import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.secure.Credential;
import com.jalrivio.ruskin.secure.CredentialFile;

import java.nio.file.Path;
import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class LoadCredentialsListener extends SelectionAdapter {
    private final LoginDialog dialog;

    public LoadCredentialsListener(final LoginDialog loginDialog) {
       dialog = loginDialog;
    }

    public void widgetSelected(SelectionEvent event) {
        final RSKFileDialog fileDialog = RSKFileDialog.get(new String[]{ "Credential files"}, new String[]{"*.credentials" });
        final String output = fileDialog.open();
        if (Objects.nonNull(output)) {
            // Joins the dialog's filter directory with the selected names, e.g. /home/u and
            // a.credentials give /home/u/a.credentials.
            final Path path = Path.of(fileDialog.getFilterPath(), fileDialog.getFileNames());
            try {
                final CredentialFile credentialFile = CredentialFile.readFile(path.toString());

                // Without a salesforce entry, get returns null and the next line throws; like read
                // or decrypt failures, this is caught below, so setCredentials is never reached.
                Credential credential = credentialFile.get("salesforce");
                final String sfUserName = credential.getUsername();
                final String sfPassword = credential.getPassword();
                final String sfToken = credential.getToken();
                SFCredentialProvider.setCredentials(new SFCredentials(sfUserName, sfPassword, sfToken));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

}
