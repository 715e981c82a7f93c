/*
 * Builds a white bar with Save and Revert buttons, an error-style status label and a warning shown
 * while the instrument is enabled, and keeps them in step with the instrument model. Status is
 * read from the model at creation and later arrives through two subscribed events, both filtered
 * by serial ID. Each status update rewrites the label and decides again whether Save is enabled.
 * update() swaps between the status label and the enabled warning, and dispose() releases the
 * event manager.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.deployment.DeploymentStatusChangedEvent;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.configuration.listener.RevertSettingsSelectionListener;
import com.jalrivio.ruskin.ui.instrument.configuration.listener.SaveSettingsSelectionListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.LabelUtils;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Orchestrates the Save and Revert buttons.
 * 
 */
public class SettingsButtonBar {

    private final Composite parent;
    private Button saveSettingsButton;
    private Label statusLabel;
    private final ClientL2Model instrument;
    private final EventManager eventManager = new EventManager(this);
    private Label instrumentIsEnabledLabel;

    /**
     * @param parent
     * @param model
     */
    public SettingsButtonBar(Composite parent, ClientL2Model model) {
        this.instrument = model;
        this.parent = parent;
        create();
    }

    /**
     * Order matters here. The buttons must exist before createWarnings, whose updateStatus sets
     * the Save button. The status label must exist before createInstrumentEnabledLabel, whose
     * handler hides or shows it.
     */
    private void create() {
        Composite container = RBRComposite.getWithoutMargins(parent);
        createButtonBar(container);
        createWarnings(container);
        createInstrumentEnabledLabel(container);

        // Runs last so the white colour reaches every child created above.
        WidgetUtilities.setCompositeColourRecursively(container, Colours.WHITE);
    }

    private void createButtonBar(Composite parent) {
        Composite buttonContainer = RBRComposite.getColumned(parent, 2);

        saveSettingsButton = RBRButton.getPush(buttonContainer, false, Messages.SettingsButtonBar_SAVE_SETTINGS,
                new SaveSettingsSelectionListener(instrument));

        RBRButton.getPush(buttonContainer, false, Messages.SettingsButtonBar_REVERT_SETTINGS,
                new RevertSettingsSelectionListener(instrument));

        // Save starts disabled; updateStatus turns it on only for a non-critical status on a dirty
        // model.
        saveSettingsButton.setEnabled(false);

        buttonContainer.requestLayout();
    }

    private void createInstrumentEnabledLabel(Composite container) {
        instrumentIsEnabledLabel = RBRLabel.getWarning(container, Messages.SettingsButtonBar_LIMITED_CONFIG_WHILE_ENABLED);
        handleInstrumentEnabledState(instrument.isEnabled());
    }

    private void createWarnings(Composite container) {
        statusLabel = RBRLabel.getError(container);

        updateStatus(instrument.getStatus());
    }

    /**
     * Dispose.
     * 
     */
    public void dispose() {
        eventManager.dispose();
    }

    /**
     * Handle DeploymentStatusChangedEvent.
     * 
     * @param event
     */
    @Subscribe
    public void handle(DeploymentStatusChangedEvent event) {
        // Events for other instruments are ignored, and a disposed label is skipped so a late
        // event cannot touch a closed view. This handler shows the status carried by the event
        // itself.
        if (instrument.getSerialID().equals(event.getSerialId()) && !statusLabel.isDisposed()) {
            updateStatus(event.getStatus());
        }
    }

    /**
     * Handle ConfigurationModifiedEvent.
     * 
     * @param event
     */
    @Subscribe
    public void handle(ConfigurationModifiedEvent event) {
        // Unlike the deployment handler, this one reads the current status again from the model
        // rather than from the event.
        if (instrument.getSerialID().equals(event.getSerialId()) && WidgetUtilities.isAccessible(statusLabel)) {
            updateStatus(instrument.getStatus());
        }
    }

    /**
     * While the instrument is enabled, the limited-configuration warning shows and the status
     * label is hidden and excluded from the grid, so it leaves no empty row; when the instrument
     * is not enabled, the reverse holds. The status label's layout data must be a GridData or the
     * cast fails.
     */
    private void handleInstrumentEnabledState(boolean isEnabled) {
        instrumentIsEnabledLabel.setVisible(isEnabled);
        statusLabel.setVisible(!isEnabled);

        GridData statusLabelLayoutData = ((GridData) statusLabel.getLayoutData());
        statusLabelLayoutData.exclude = isEnabled;
        statusLabel.setLayoutData(statusLabelLayoutData);
        // Lays out the parent again so the exclude flag takes effect.
        statusLabel.getParent().layout(true);
        instrumentIsEnabledLabel.setEnabled(true);
    }

    /**
     * Update the composite.
     * 
     */
    public void update() {
        // Applies the enabled/disabled switch again; the status text itself changes only through
        // the event handlers and creation.
        handleInstrumentEnabledState(instrument.isEnabled());
        parent.requestLayout();
    }

    private void updateSaveButton(Status status) {
        // For example, a non-critical status with unsaved changes enables Save, a critical status
        // disables it even when changes are pending, and a model that is not dirty always disables
        // it.
        saveSettingsButton.setEnabled(!status.isCritical() && instrument.isDirty());
    }

    private void updateStatus(Status status) {
        statusLabel.setText(status.getMessage());
        // The text colour follows the status severity through LabelUtils.
        statusLabel.setForeground(LabelUtils.toColour(status.getSeverity()));
        statusLabel.requestLayout();

        updateSaveButton(status);
    }
}
