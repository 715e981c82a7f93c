/*
 * Form page for editing an instrument's configuration, laid out as a tab folder with schedules,
 * groups and options tabs followed by a settings button bar. Tab widgets are refreshed lazily: a
 * selection listener on the folder updates only the tab currently showing, identified by its title
 * text. When the bus reports a settings change for this instrument while the page is active, the
 * page re-fires a selection event so the visible tab reloads. Activating the page refreshes the
 * schedules widget and the button bar directly.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.groups.ChannelGroupComposite;
import com.jalrivio.ruskin.ui.gen4.instrument.InstrumentOptionsComposite;
import com.jalrivio.ruskin.ui.gen4.schedule.ScheduleComposite;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4FormPage;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.forms.editor.FormEditor;

public class Gen4ConfigurationPage extends Gen4FormPage {

    /**
     * Tab titles double as the keys TabUpdateListener matches on, so each must be distinct and
     * must be used both when creating the tab item and in the dispatch.
     */
    private static final String OPTIONS = Messages.ConfigurationPage_OPTIONS_GROUP_LABEL;
    private static final String SCHEDULES = Messages.Gen4ConfigurationPage_SCHEDULES;
    private static final String GROUPS = Messages.Gen4ConfigurationPage_GROUPS;

    private InstrumentOptionsComposite optionsComposite;
    private ScheduleComposite scheduleComposite;
    private ChannelGroupComposite channelGroupComposite;
    private SettingsButtonBar settingsButtonBar;
    private TabFolder tabFolder;
    private final Gen4ClientModel instrument;

    public Gen4ConfigurationPage(FormEditor editor, String id, String title, Gen4ClientModel instrument) {
        super(editor, id, title, instrument);
        this.instrument = instrument;
    }

    @Subscribe
    public void handle(final InstrumentSettingsChangedEvent event) {
    	
        if (!isActive()) {
            return;
        }

        if (!instrument.getSerialID().equals(event.getInstrument().getSerialID())) {
            return;
        }

        // A synthetic Selection event re-runs the folder's selection listeners for the current
        // tab, refreshing only that tab rather than all three.
        tabFolder.notifyListeners(SWT.Selection, new Event());
    }

    @Override
    protected void createContent(Composite parent) {
        tabFolder = RBRTabFolder.get(parent, new TabUpdateListener());

        createTabs(tabFolder);
        createSettingsButtonBar(parent);
    }
    
    @Override
    public void dispose() {
		Optional.ofNullable(settingsButtonBar).ifPresent(SettingsButtonBar::dispose);
    	
		super.dispose();
    }
    
    @Override
    public void setActive(boolean active) {
    	super.setActive(active);
    	
    	// Both widgets are created in createContent; the null checks cover activation before
    	// content exists.
    	if(active && Objects.nonNull(scheduleComposite) && Objects.nonNull(settingsButtonBar)) {
    		scheduleComposite.update();
    		settingsButtonBar.update();
    	}
    }

    private void createSettingsButtonBar(final Composite parent) {
        settingsButtonBar = new SettingsButtonBar(parent, instrument);
    }

    private void createGroupsTab(final TabFolder folder) {
        channelGroupComposite = new ChannelGroupComposite(folder, instrument);
        RBRTabItem.get(folder, GROUPS, channelGroupComposite.getControl());
    }

    private void createOptionsTab(final TabFolder folder) {
        optionsComposite = new InstrumentOptionsComposite(folder, instrument);
        RBRTabItem.get(folder, OPTIONS, optionsComposite.getControl());
    }

    private void createSchedulesTab(final TabFolder folder) {
        scheduleComposite = new ScheduleComposite(folder, instrument);
        RBRTabItem.get(folder, SCHEDULES, scheduleComposite.getControl());
    }

    /**
     * Creation order fixes the tab indices: schedules 0, groups 1, options 2.
     */
    private void createTabs(final TabFolder folder) {
        createSchedulesTab(folder);
        createGroupsTab(folder);
        createOptionsTab(folder);
    }

    private class TabUpdateListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            TabFolder folder = (TabFolder)event.widget;
            // Looks the selected item up by index and dispatches on its title. For example,
            // selecting index 2 yields the OPTIONS title, and only optionsComposite.update runs. A
            // title matching none of the constants updates nothing.
            TabItem item = folder.getItems()[folder.getSelectionIndex()];
            String tabTitle = item.getText();

            if (OPTIONS.equals(tabTitle)) {
                optionsComposite.update();
            }
            else if (SCHEDULES.equals(tabTitle)) {
                scheduleComposite.update();
            }
            else if (GROUPS.equals(tabTitle)) {
                channelGroupComposite.update();
            }
        }

    }
}
