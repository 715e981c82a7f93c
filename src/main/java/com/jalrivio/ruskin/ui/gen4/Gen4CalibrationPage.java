/*
 * Form page for instrument calibration. In a factory run it builds a tab folder holding a channel
 * calibration tab and a factory calibration tab. Otherwise it places the channel calibration
 * widget directly on the page, with no tabs. Whichever widgets were built are refreshed each time
 * the page becomes active; absent ones stay null and are skipped.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.calibration.ChannelCalibrationTab;
import com.jalrivio.ruskin.ui.gen4.calibration.FactoryCalibrationTab;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4FormPage;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.Optional;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.editor.FormEditor;

public class Gen4CalibrationPage extends Gen4FormPage {

    private ChannelCalibrationTab channelCalibrationTab;
    private FactoryCalibrationTab factoryTab;

    public Gen4CalibrationPage(FormEditor editor, String id, String title, Gen4ClientModel instrument) {
        super(editor, id, title, instrument);
    }

    @Override
    protected void createContent(Composite parent) {
        if (RuntimeOptions.isFactory()) {
            createTabs(parent);
        }
        else {
            createChannelCalibrationArea(parent);
        }
    }

    @Override
    public void setActive(boolean active) {
        // Refreshing happens only on activation and before delegating to the superclass;
        // deactivation does no widget work.
        if (active) {
            updateWidgets();
        }
        super.setActive(active);
    }

    @Override
    public void dispose() {
        Optional.ofNullable(factoryTab).ifPresent(FactoryCalibrationTab::dispose);
        super.dispose();
    }

    /**
     * Either widget may be null, depending on the runtime mode chosen in createContent, hence the
     * Optional guards.
     */
    public void updateWidgets() {
        Optional.ofNullable(channelCalibrationTab).ifPresent(ChannelCalibrationTab::update);
        Optional.ofNullable(factoryTab).ifPresent(FactoryCalibrationTab::update);
    }

    private void createChannelCalibrationArea(Composite parent) {
        channelCalibrationTab = new ChannelCalibrationTab(parent, instrument);
    }

    private void createTabs(final Composite parent) {
        final TabFolder folder = RBRTabFolder.get(parent);
        createChannelTab(folder);
        createFactoryTab(folder);
    }

    private void createFactoryTab(final TabFolder folder) {
        if (!RuntimeOptions.isFactory() && !RuntimeOptions.isCalibrationFacility()) {
            return;
        }

        factoryTab = new FactoryCalibrationTab(instrument);
        factoryTab.fillTab(folder);
    }

    private void createChannelTab(final TabFolder folder) {
        // The channel widget is parented to a fresh composite that then becomes the tab item's
        // control, so it lives inside the folder rather than directly on the page.
        final Composite channelTabArea = RBRComposite.get(folder);
        createChannelCalibrationArea(channelTabArea);
        RBRTabItem.get(folder, Messages.L2CalibrationPage_CHANNEL_CALIBRATION_TAB_LABEL, channelTabArea);
    }
}
