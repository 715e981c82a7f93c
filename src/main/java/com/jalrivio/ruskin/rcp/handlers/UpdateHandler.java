/*
 * Runs a manual software-update check. execute(ExecutionEvent) first opens a connection to the
 * customer update site held in RBRPreferences, then gets a provisioning agent from P2Util and
 * passes it to execute(IProvisioningAgent). That method posts the check to the UI thread inside a
 * cancellable progress dialog, runs UpdateCheckRunnable.checkForUpdate and posts a follow-up for
 * each known status: an information dialog, the perform-update job, an in-progress notice or an
 * error dialog. Any exception before the check is queued shows UpdateErrorDialog instead. An agent
 * that is not P2Util's shared one is stopped by whichever path ends up owning it.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.P2Util;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class UpdateHandler extends AbstractHandler {

  private static final Logger LOG = Logger.getLogger(UpdateHandler.class);
  /**
   * Command id of this handler, public so other code can refer to it.
   */
  public static final String COMMAND = "com.jalrivio.ruskin.rcp.command.update";
  private static final String UPDATE_CHECK_IN_PROGRESS_TITLE = "Update check already in progress";
  private static final String UPDATE_CHECK_IN_PROGRESS_MESSAGE = "An update check is already in progress.";

  /**
   * Error dialog with the Messages.P2Util_0 title and a single OK button, whose body is a
   * clickable text built by getLinkText rather than the plain message.
   */
  static class UpdateErrorDialog extends MessageDialog {

    public UpdateErrorDialog(final Shell parent) {
      // The message is an empty but non-null string, so createMessageArea still takes its link
      // branch and shows getLinkText() in place of it.
      super(parent, Messages.P2Util_0, null, "",
          MessageDialog.ERROR, 0, new String[] {IDialogConstants.OK_LABEL});
    }

    @Override
    protected Control createMessageArea(final Composite composite) {
      // Lays out the error icon the same way MessageDialog does, filling the inherited imageLabel
      // field.
      final Image image = getImage();
      if (image != null) {
        imageLabel = new Label(composite, SWT.NULL);
        // Gives the image the label's background so its transparent areas blend with the dialog.
        image.setBackground(imageLabel.getBackground());
        imageLabel.setImage(image);
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
      }

      if (message != null) {
        // A Link is used instead of a Label so the anchor markup from getLinkText becomes
        // clickable.
        final Link link = new Link(composite, getMessageLabelStyle());
        link.setText(getLinkText());
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
            .hint(convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH), SWT.DEFAULT)
            .applyTo(link);
        link.addSelectionListener(new SelectionAdapter() {

          @Override
          public void widgetSelected(final SelectionEvent e) {
            // For a Link, e.text is the href of the clicked anchor, so the mailto anchor opens the
            // mail client and the https anchor opens the browser.
            Program.launch(e.text);
          }
        });
      }
      // Returns the composite itself, not the link, as the message area.
      return composite;
    }

    /**
     * Flattens each localized message into one paragraph and joins five of them with blank lines.
     * The double-space replace is a single pass, so four spaces in a row become two, not one. In
     * the email and website paragraphs the plain address is swapped for anchor markup; the website
     * anchor is preceded by a colon, a newline and indentation so it sits on its own line.
     */
    private String getLinkText() {
      final String updateFailedMessage = Messages.P2UtilUpdateFailed.trim();
      final String automaticUpdateMessage = Messages.P2Util_UpdateNotification.replace("\n", " ")
          .replace("  ", " ").trim();
      final String noticeMessage = Messages.P2Util_UpdateNotification1.replace("\n", " ")
          .replace("  ", " ").trim();
      final String emailMessage = Messages.P2Util_UpdateNotification2.replace("\n", " ")
          .replace("  ", " ").trim().replace("support@instrument-vendor.example",
              "<a href=\"mailto:support@instrument-vendor.example?"
                  + "subject=Ruskin%20update%20request"
                  + "&body=I%20would%20like%20assistance%20with%20updating%20Ruskin.\">"
                  + "support@instrument-vendor.example" + "</a>");
      final String websiteMessage = Messages.P2Util_UpdateNotification3.replace("\n", "")
          .replace("  ", " ").trim()
          .replace("http://www.instrument-vendor.example/support/software",
              ":\n     " + "<a href=\"https://www.instrument-vendor.example/support/software\">"
                  + "https://www.instrument-vendor.example/support/software" + "</a>");
      // %n writes the platform line separator, so each paragraph break is one empty line on any
      // OS.
      return String.format("%s%n%n%s%n%n%s%n%n%s%n%n%s", updateFailedMessage,
          automaticUpdateMessage, noticeMessage, emailMessage, websiteMessage);
    }

  }

  @Override
  public Object execute(final ExecutionEvent event) {
    IProvisioningAgent agent = null;
    boolean checkQueued = false;
    try {
      // Checked before an agent is created, so an unreachable update site goes straight to the
      // error dialog with no agent to clean up.
      testConnection();
      agent = P2Util.getProvisioningAgent();
      execute(agent);
      // Set only after execute(agent) returns normally; from then on the queued runnable owns the
      // agent and stops it.
      checkQueued = true;
    } catch (final Exception e) {
      // Only the message is logged, not the stack trace.
      LOG.error(e.getMessage());
      final UpdateErrorDialog updateErrorDialog = new UpdateErrorDialog(
          PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
      updateErrorDialog.open();
      // The finally block still runs after this return, so an agent created for this check is
      // stopped on the error path.
      return null;
    } finally {
      // Only an agent created for this check is stopped; the shared agent belongs to the running
      // application and has to stay alive. Once the check is queued, it stops the agent itself.
      if (agent != null && !checkQueued && !P2Util.isSharedAgent(agent)) {
        agent.stop();
        LOG.info("Stopped provisioning agent");
      }
    }
    return null;
  }

  @Execute
  public void execute(final IProvisioningAgent agent) {
    // The check is queued on the UI thread, so this method returns at once; an agent that is not
    // the shared one is stopped only after the check has finished.
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
      // Created inside the posted runnable because SWT widgets must be built on the UI thread.
      final ProgressMonitorDialog dialog = new ProgressMonitorDialog(
          PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
      dialog.setCancelable(true);
      dialog.setOpenOnRun(true);
      try {
        // With fork set to true the lambda runs off the UI thread, which is why every UI action
        // inside it is posted back with asyncExec.
        dialog.run(true, true, monitor -> {
          final UpdateCheckRunnable updateCheck = new UpdateCheckRunnable();
          final IStatus result = updateCheck.checkForUpdate(agent,
              new P2UpdateMonitorWrapper(Messages.P2Util_3, monitor),
              "Manual Update Check");
          // Hides the progress dialog before any result dialog opens, so the two are not stacked.
          PlatformUI.getWorkbench().getDisplay()
              .asyncExec(() -> dialog.getShell().setVisible(false));
          // Each outcome is matched by equals against UpdateCheckRunnable's status constants; only
          // the matched branch posts a follow-up.
          if (UpdateCheckRunnable.NOTHING_TO_UPDATE.equals(result)) {
            PlatformUI.getWorkbench().getDisplay()
                .asyncExec(() -> MessageDialog.openInformation(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    "No updates", "There are no updates available at this time."));
          } else if (UpdateCheckRunnable.UPDATE_AVAILABLE.equals(result)) {
            // The perform-update job runs on the UI thread once this check runnable has posted it.
            PlatformUI.getWorkbench().getDisplay().asyncExec(updateCheck.getPerformUpdateJob());
          } else if (UpdateCheckRunnable.UPDATE_CHECK_ALREADY_IN_PROGRESS.equals(result)) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(
                () -> MessageDialog.openInformation(
                PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                UPDATE_CHECK_IN_PROGRESS_TITLE,
                UPDATE_CHECK_IN_PROGRESS_MESSAGE));
          } else if (result.getSeverity() != IStatus.CANCEL) {
            PlatformUI.getWorkbench().getDisplay()
                .asyncExec(() -> MessageDialog.openError(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    "Error while checking for updates",
                    "There was an error while checking for updates " + result.getMessage()
                        + "\r\nPlease try again later.  "
                        + "If the problem persists, please "
                        + "contact Example Instruments Inc. for assistance."));
          }
          // Posted last, so it runs after whichever result runnable was queued above and hands
          // focus back to the active editor, if there is one.
          PlatformUI.getWorkbench().getDisplay()
              .asyncExec(() -> {
                final IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                    .getActivePage().getActiveEditor();
                if (editor != null) {
                  editor.setFocus();
                }
              });
        });
      } catch (final InvocationTargetException e) {
        LOG.error(e.getMessage(), e);
      } catch (final InterruptedException e) {
        // Restores the interrupt flag that the caught exception cleared.
        Thread.currentThread().interrupt();
      } finally {
        if (agent != null && !P2Util.isSharedAgent(agent)) {
          // Queued after the result runnables posted during the check, so they run first.
          PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            agent.stop();
            LOG.info("Stopped provisioning agent");
          });
        }
      }

    });
  }

  /**
   * Opens a connection to the customer update site URI to prove it is reachable. A malformed value
   * fails with URISyntaxException, an unreachable host with IOException, and a non-absolute URI
   * makes toURL throw IllegalArgumentException; the caller catches all of them.
   */
  private void testConnection() throws IOException, URISyntaxException {
    final URLConnection connection =
        new URI(RBRPreferences.getUpdateSiteCustomer()).toURL().openConnection();
    connection.connect();
  }

}
