/*
 * Asks the user to accept or decline the Wi-Fi feature, with a longer message for titanium
 * instruments. It inherits the accept and decline flow from AcceptDeclineDialog, overriding only
 * the right-side buttons and the decline action. Declining needs a second confirmation before the
 * dialog cancels.
 */
package com.jalrivio.ruskin.ui.dialogs.features.wifi;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.dialogs.AcceptDeclineDialog;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

public class AcceptDeclineWifiDialog extends AcceptDeclineDialog {

    public AcceptDeclineWifiDialog(boolean isTitaniumInstrument) {
        super(Messages.NEW_FEATURE_WIFI_TITLE, getDialogMessage(isTitaniumInstrument));
    }

    private static String getDialogMessage(boolean isTitaniumInstrument) {
        // Each %n yields the platform line separator, so three in a row leave two empty lines
        // between the parts.
        String message = String.format("%s%n%n%n%s", Messages.NEW_FEATURE_WIFI_MESSAGE_1, Messages.NEW_FEATURE_WIFI_MESSAGE_2);
        if (isTitaniumInstrument) {
            // The titanium note is appended after part 2 with the same three-separator spacing.
            message = String.format("%s%n%n%n%s", message, Messages.NEW_FEATURE_WIFI_MESSAGE_TITANIUM);
        }
        return message;
    }

    @Override
    protected void createRightAlignedButtons(Composite buttonParent) {
        Composite rightOptionComposite =
                CompositeBuilder.getBuilder(buttonParent).withGrabExcessHorizontalSpace(true)
                        .withHorizontalAlignment(SWT.RIGHT).build();

        // The right side gets a single OK button carrying OK_ID, labelled from JFace's "ok"
        // resource.
        createButton(rightOptionComposite, IDialogConstants.OK_ID, JFaceResources
                .getString("ok"), false);
    }

    @Override
    protected SelectionListener getDeclineListener() {
        return new DeclineWithConfirmationListener();
    }

    /**
     * Declared as an inner class so it can reach the enclosing dialog's cancelPressed.
     */
    private class DeclineWithConfirmationListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            boolean confirmedDecline = UserNotification.confirmationWithCancel(Messages.DECLINED_FEATURE_WIFI_TITLE,
                    Messages.DECLINED_FEATURE_WIFI_MESSAGE);
            // If the user cancels or refuses the confirmation, nothing happens and the dialog
            // stays open.
            if (confirmedDecline) {
                AcceptDeclineWifiDialog.this.cancelPressed();
            }
        }
    }
}
