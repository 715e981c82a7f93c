/*
 * Form page that shows an instrument's deployment summary and, for generation 3.5 instruments, a
 * deployment button bar beneath it. createContent builds the widgets, and the two bus handlers
 * refresh them when an event concerns this instrument, matched by serial ID. Settings changes are
 * ignored while the page is inactive, whereas stream-status changes reach the summary whether or
 * not the page is active.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentStreamStatusChangedEvent;
import com.jalrivio.ruskin.ui.instrument.deployment.DeploymentButtonBar;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4FormPage;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;

import java.util.Optional;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;

@SuppressWarnings("restriction")
public class DeploymentPage extends Gen4FormPage {

    private SummaryComposite summaryComposite;
    private SettingsButtonBar settingsButtonBar;
    private DeploymentButtonBar deploymentButtonBar;
    private final Gen4ClientModel instrument;
    
    public DeploymentPage( FormEditor editor, String id, String title, Gen4ClientModel instrument ) {
    	super(editor, id, title, instrument);
        this.instrument = instrument;
    }

    @Override
    public void dispose() {
		// Widgets exist only after createContent has run, so each is null-guarded before disposal.
		Optional.ofNullable(summaryComposite).ifPresent(SummaryComposite::dispose);
		Optional.ofNullable(deploymentButtonBar).ifPresent(DeploymentButtonBar::dispose);
    	
		super.dispose();
    }
    
    @Subscribe
    public void handle(InstrumentSettingsChangedEvent event) {
    	if (!isActive()) {
    		return;
    	}
    	
    	if (!instrument.getSerialID().equals(event.getInstrument().getSerialID())) {
    		return;
    	}
    	
    	update();
    }
    
    @Subscribe
    public void handle(InstrumentStreamStatusChangedEvent event) {
    	// Events for other instruments are dropped; unlike the settings handler there is no
    	// isActive check, so schedule listeners stay current while the page is hidden.
    	if (!event.getSerialId().equals(instrument.getSerialID())) {
    		return;
    	}
    	
    	Optional.ofNullable(summaryComposite).ifPresent(SummaryComposite::updateScheduleListeners);
    }
    
    @Override
    public void setActive(boolean active) {
    	super.setActive(active);
    	summaryComposite.setActive(active);
    }
    
	@Override
    protected void createContent(Composite parent) {
        summaryComposite = new SummaryComposite(parent, instrument);

        // Only generation 3.5 instruments get the button bar; otherwise deploymentButtonBar stays
        // null and update and dispose skip it.
        if (instrument.isGeneration3_5()) {
        	Composite buttonBar = RBRComposite.get(parent);
        	deploymentButtonBar = new DeploymentButtonBar(buttonBar, instrument);
        }
	}

	@Override
	protected void update() {
		if (summaryComposite != null) {
			summaryComposite.update();
		}
		if (settingsButtonBar != null) {
			settingsButtonBar.update();
		}
		if (deploymentButtonBar != null) {
			deploymentButtonBar.update();
		}
	}
}
