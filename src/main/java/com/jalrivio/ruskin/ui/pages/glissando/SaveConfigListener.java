package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.GlissandoConfig;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Updates the Glissando configuration for the specified instrument when the
 * save button is pressed.
 * <p>
 * If the configuration is successfully updated, the settings are re-applied to
 * the UI and the status warnings are hidden; otherwise, an error message
 * detailing the cause of the failure is displayed in the status area.
 * <p>
 * The update request is processed on a background thread; however, display
 * operations are redirected to the UI thread.
 *
 * @see GlissandoConfigPage
 */
public class SaveConfigListener extends SelectionAdapter {

    private static final Logger LOG = Logger.getLogger(SaveConfigListener.class);

    private final GlissandoConfigPage page;
    private final GlissandoV2 glissando;

    public SaveConfigListener(GlissandoV2 glissando,
            GlissandoConfigPage page) {
        this.glissando = glissando;
        this.page = page;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {

        // The request is built on the UI thread, before the worker starts, since it reads widget
        // values.
        GlissandoConfig request = page.buildRequest();

        // send the update off the UI thread; results are posted back to it
        Thread thread = new Thread(() -> {
            try {
                GlissandoConfig response =
                        glissando.updateConfiguration(request);
                // The worker thread must not touch widgets; SWT requires UI updates to run on the
                // display thread.
                Display.getDefault().asyncExec(() -> {
                    page.applyConfig(response);
                    page.setStatusWarningsVisibility(false);
                });
            } catch (ApiException ex) {
                LOG.error("Failed to save Glissando configuration: "
                        + ex.getMessage(), ex);
                String message;
                // HTTP 409 Conflict is reported with its own message instead of the generic
                // failure text.
                if (ex.getStatusCode() == 409) {
                    // a deployment is currently running
                    message = Messages.GlissandoConfigPage_DEPLOYMENT_RUNNING;
                } else {
                    message = String.format(
                        Messages.GlissandoConfigPage_SAVE_FAILED,
                        ex.getMessage());
                }
                Display.getDefault().asyncExec(() -> {
                    page.setStatusWords(message);
                    page.setStatusWarningsVisibility(true);
                });
            }
        });
        // A daemon thread does not keep the application alive if it exits while a save is pending.
        thread.setDaemon(true);
        thread.start();
    }
}
