package com.jalrivio.ruskin.ui.feedback;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRLink;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * A Dialog used to inform the user that the issue has been submitted successfully.
 */
public class UserFeedbackSubmittedDialog extends MessageDialog {
    /** The link that the user will be directed to. */
    private final String link;

    /** Whether using the given link to go to a restricted JIRA page. */
    private final boolean useLink;

    /**
     * Constructor.
     *
     * @param link The link to be opened.
     * @param useLink Whether using a link to go to a restricted JIRA page.
     */
    public UserFeedbackSubmittedDialog(final String link, final boolean useLink) {
        // The dialog has a single OK button, which is the default because its index is 0.
        super(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                Messages.UserFeedbackAction_SUCCESSFUL, null, "A new issue has been created for you.",
                MessageDialog.INFORMATION, new String[] { Messages.UserFeedbackAction_OK_BUTTON }, 0);
        this.link = link;
        this.useLink = useLink;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createCustomArea(final Composite parent) {
        final Composite customArea = RBRComposite.getColumned(parent, 1);
        // When useLink is true the text is a clickable link to the link value. Otherwise the link
        // value is formatted into the email message, which for clients holds the request
        // identifier.
        if (this.useLink) {
            RBRLink.get(customArea, Messages.UserFeedbackAction_RESPONSES_SENT_VIA_JIRA, this.link);
        } else {
            RBRLabel.getDescription(customArea, String.format(Messages.UserFeedbackAction_RESPONSES_SENT_VIA_EMAIL, this.link));
        }
        return customArea;
    }
}
