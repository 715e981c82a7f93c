/*
 * Abstract base form page that keeps an L2 client model's view current. While the page is active,
 * a daemon thread asks the UI thread to run `update()` about once a second. `setActive` drives the
 * life cycle: activation calls `populate` and starts the updater if none is alive, and
 * deactivation interrupts it. Two volatile flags link the UI thread and the updater: `runthreads`,
 * cleared in `dispose`, and `refreshvalues`, which follows the active state. `dispose` clears both
 * flags, stops the updater, releases the model, and ends the event subscription through which form
 * reflow requests arrive.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.ui.swt.FormReflowRequestedEvent;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

public abstract class L2FormPage extends FormPage {
    // **********************************************************************************************************
    // Attributes
    // **********************************************************************************************************

    private static final Logger LOG = Logger.getLogger(L2FormPage.class);

    protected UpdateThread updateThread;

    /**
     * Cleared only in `dispose`; ends the loop of any running updater.
     */
    protected volatile boolean runthreads;

    /**
     * Follows the active state and is checked on the UI thread before each `update`.
     */
    protected volatile boolean refreshvalues;

    /**
     * Set to null in `dispose`; queued update tasks check for null before calling `update`.
     */
    protected volatile ClientL2Model instrument;

    private final EventManager eventManager = new EventManager(this);

    // **********************************************************************************************************
    // Constructors
    // **********************************************************************************************************

    public L2FormPage(final FormEditor editor, final String id, final String title, final ClientL2Model instrument) {
        super(editor, id, title);

        this.instrument = instrument;

        this.runthreads = true;
        this.refreshvalues = false;
    }

    // **********************************************************************************************************
    // Methods
    // **********************************************************************************************************

    @Override
    public void dispose() {
        eventManager.dispose();

        // Flags are cleared before the interrupt, so an updater that wakes from its sleep also
        // sees them and stops.
        this.runthreads = false;
        this.refreshvalues = false;
        if (updateThread != null) {
            try {
                updateThread.interrupt();
                // Waits up to 1000 ms, one updater sleep period, for the thread to finish.
                updateThread.join(1000);
            } catch (final InterruptedException e) {
                LOG.warn(e.getMessage(), e);
            } finally {
                updateThread = null;
            }
        }
        // Any update task still queued on the UI thread sees null and skips `update`.
        instrument = null;
        super.dispose();
    }

    public ClientL2Model getInstrument() {
        return instrument;
    }

    @Subscribe
    public void handle(final FormReflowRequestedEvent event) {
        // Reflows only while this page is active and its form is still accessible.
        if (isActive() && WidgetUtilities.isAccessible(getManagedForm().getForm())) {
            getManagedForm().reflow(true);
        }
    }

    /**
     * Populate form page with current instrument values. This method is only invoked when switching to this page from
     * another form page, prior to the first invocation of <code>update()</code>.
     */
    protected abstract void populate();

    @Override
    public void setActive(final boolean active) {
        super.setActive(active);
        refreshvalues = active;

        // `populate` runs on each activation, before the updater's first `update`.
        if (refreshvalues) {
            populate();
        }

        // A still-alive thread from an earlier activation is reused rather than duplicated.
        if (active && (updateThread == null || !updateThread.isAlive())) {
            updateThread = new UpdateThread();
            updateThread.start();
        } else if (!active && updateThread != null) {
            // Interrupts without joining; the thread stops at its next loop check.
            updateThread.interrupt();
            updateThread = null;
        }
    }

    /**
     * Update the user interface with new data from the instrument.
     */
    protected abstract void update();

    // **********************************************************************************************************
    // Nested Classes, Interfaces and Enums
    // **********************************************************************************************************

    protected class UpdateThread extends Thread {
        /**
         * True while a scheduled `asyncExec` task has not yet run on the UI thread.
         */
        private final AtomicBoolean updatePending = new AtomicBoolean(false);

        public UpdateThread() {
            super("L2FormPageUpdater");
            super.setDaemon(true);
        }

        @Override
        public void run() {
            // Runs until the page is disposed or this thread is interrupted.
            while (runthreads && !isInterrupted()) {
                try {
                    // Update thread must not flood UI thread
                    if (!updatePending.getAndSet(true)) {
                        Display.getDefault().asyncExec(() -> {
                            // Cleared before `update`, so the next cycle can schedule again even
                            // if `update` throws.
                            updatePending.set(false);
                            // Rechecked on the UI thread because the page may have been
                            // deactivated or disposed after this task was queued.
                            if (refreshvalues && instrument != null && isActive()) {
                                update();
                            }
                        });
                    } else {
                        LOG.debug("Skipping update \u2014 previous asyncExec still pending");
                    }

                    // Update no more than once a second
                    Thread.sleep(1000);

                } catch (final InterruptedException e) {
                    // `sleep` clears the interrupt flag when it throws, so it is set again for
                    // `isInterrupted` to end the loop.
                    interrupt();
                } catch (final Exception e) {
                    // Any other failure is logged by message only and the loop carries on.
                    LOG.error(e.getMessage());
                }
            }
        }
    }
}
