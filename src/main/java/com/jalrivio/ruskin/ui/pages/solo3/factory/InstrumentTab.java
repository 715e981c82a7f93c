/*
 * Factory configuration tab for Solo3-family instruments. It builds a "Features" group that holds
 * a sampling-feature combo and a realtime check button, and it maps the combo's text to feature
 * flags, a user period limit and a fastest storage rate on the factory model. setUpFeatureControls
 * refills the combo from the firmware type and the enabled channels, then calls
 * retreiveLoggerFeatures to select the entry that matches the model's current settings.
 * setFactoryInstrumentSettings writes the user's selection back to the model and ends by calling
 * updateLoggerType, which derives the model and its label text from the enabled modules.
 */
package com.jalrivio.ruskin.ui.pages.solo3.factory;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class InstrumentTab extends com.jalrivio.ruskin.ui.pages.logger3.factory.InstrumentTab {
    private static final String SLOW10_CHECK_LABEL = "slow (10s)";
    private static final String REALTIME_CHECK_LABEL = "Realtime";
    /**
     * Assigned only in createConfigurationDisplay. getSLModelType, retreiveLoggerFeatures and
     * setFactoryInstrumentSettings all read it, so they must not run before the display is built,
     * or this field is still null.
     */
    private Button realTimeFeatureButton;
    public InstrumentTab(SL3InstrumentPage factoryPage, L2FactoryModel instrument, ClientL2Model clientInstrument, Composite parent, int style) {
        super(factoryPage, instrument, clientInstrument, parent, style);
    }
    @Override
    protected void createConfigurationDisplay(Composite parent) {
        // Replaces the parent's feature controls with a one-column group. The combo and the
        // realtime check share the inherited featureListener, so either control triggers the same
        // handling.
        featureGroup = GroupBuilder.getBuilder(parent).withNumColumns(1).withText("Features")
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1)).build();
        samplingFeatureCombo = ComboBuilder.getBuilder(featureGroup).withSelectionListener(featureListener).build();
        // Must come after featureGroup is assigned, because the check button is created inside
        // that group.
        createSolo3Buttons();
    }
    private void createSolo3Buttons() {
        realTimeFeatureButton = CheckButtonBuilder.getBuilder(featureGroup).withText(REALTIME_CHECK_LABEL)
                .withSelectionListener(featureListener).build();
    }
    @Override
    public void finishPopulate() {
        // Each populate resets the features to fast sampling only, before the description and
        // modules are read.
        getFactoryInstrument().allowFastSampling(true);
        getFactoryInstrument().allowFastAveraging(false);
        getFactoryInstrument().allowAveraging(false);
        getFactoryInstrument().allowBursting(false);
        getFactoryInstrument().allowFastBursting(false);

        getFactoryInstrument().allowThresholding(false);
        sfDescription = getFactoryInstrument().getSFDescription();
        AbstractFEModule[] modules = getFactoryInstrument().getConfiguredModules();
        // Defaults are applied only on a virgin page whose model is either not dirty or has no
        // channel enabled, so channel choices already in progress are kept.
        if (getFactoryPage().isVirgin() &&
                (!getFactoryInstrument().isDirty() || !getFactoryInstrument().isAtLeastOneChannelEnabled())) {
            for (int i = 0; i < modules.length; ++i) {
                // Indexes follow module order and start at 1. For example, three modules get
                // indexes 1, 2 and 3, and all of them are enabled.
                modules[i].getChannel().setIndex(i + 1); //use logical synonyms 1, 2, 3, 4!
                modules[i].getChannel().setIsEnabled(true);
            }

            // The edited array is set back first, so that initializeChannelDependencies below
            // works on the renumbered, enabled channels.
            getFactoryInstrument().setConfiguredModules(modules);
            getFactoryInstrument().setMemoryPhysicalSize(4L);
            getFactoryInstrument().setPowerCapacity(L2Power.Capacity.capSolo);

            getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());
            getFactoryInstrument().initializeChannelDependencies();
        }
        // Shows empty text when there is no description or it has no part number.
        partLabel.setText((sfDescription != null && sfDescription.getPartNumber() != null) ?
                        sfDescription.getPartNumber() : "");
        channelTable.updateTable(true); //always force this!
        if (getClientInstrument().isDeveloperVersion()) {
            firmwareTextBox.setForeground(Colours.ORANGE);
        }
        firmwareTextBox.setText(getClientInstrument().getFirmwareVersion().toString());
        if (sfDescription != null) {
            if (sfDescription.getBodyType() != null) {
                bodyDropDown.select(bodyDropDown.indexOf(sfDescription.getBodyType()));
            } else {
                //default to 'OSP' when no body type is set
                bodyDropDown.select(bodyDropDown.indexOf("OSP"));
                // Writes the selected item back so that the description's body type matches what
                // the drop-down shows.
                sfDescription.setBodyType(bodyDropDown.getItem(bodyDropDown.getSelectionIndex()));
            }
        }
        updateModuleProperties();
        updateCorrectionChannelAssignments();
        settingsComp.layout();
        featureGroup.layout();
        pcbaTable.finishPopulate();
    }
    /**
     * Tridente is tested before Quadrante. CodaTu counts as optical in isOpticalModel but falls
     * through here to SL3.
     */
    private Model getOpticalModel() {
        if (isTridente()) {
            return Model.RBRTRIDENTE;
        }
        if (isQuadrante()) {
            return Model.RBRQUADRANTE;
        }
        return Model.SL3;
    }
    private static Model getSLModelType(int numberOfEnabledModules, boolean realtimeFeature, int fwType) {
        return Model.getSLModelType(numberOfEnabledModules, realtimeFeature, fwType);
    }
    /**
     * For optical firmware the model depends only on the firmware type, so the count and the
     * realtime check are ignored. Otherwise the realtime check state is passed on.
     */
    public Model getSLModelType(int numberOfEnabledModules) {
    	if (isOpticalModel()) {
    		return getOpticalModel();
    	} else {
	        int firmwareType = getFactoryInstrument().getFirmwareType().getTypeInteger();
	        return getSLModelType(numberOfEnabledModules, realTimeFeatureButton.getSelection(), firmwareType);
    	}
    }
    /**
     * True only when an enabled turbidity channel exists and the firmware is not Tridente, CodaTu
     * or generation 4. In that case setUpFeatureControls locks the combo to the slow entry.
     */
    private boolean hasSlowTurbidityChannel() { //implies 'slow(10s)' instrument!
    	if (hasTurbidityChannel() && !isTridente() && !isCodaTu() && !isGen4()) {
    		return true;
    	}
        return false;
    }
    private boolean hasTurbidityChannel() {
        // Disabled modules are skipped; each enabled channel's key is looked up in the shared
        // L2ChannelMap.
        for (AbstractFEModule module : getFactoryInstrument().getConfiguredModules()) {
            if (module.getChannel().isEnabled() && L2ChannelMap.getInstance().get(module.getChannel().getChannel().getKey()).isTurbidityChannel()) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected boolean isLogger() {
    	return false;
    }
    private boolean isOpticalModel() {
    	if (isTridente() || isQuadrante() || isCodaTu()) {
    		return true;
    	}
    	return false;
    }
    private boolean isQuadrante() {
    	return getFactoryInstrument().getFirmwareType().isQuadrante();
    }
    private boolean isSolo() {
    	// Firmware type integers below 10 count as Solo. Solo2 is a separate equality test, and
    	// setUpFeatureControls uses both tests to decide which fast rates are offered.
    	if (getFactoryInstrument().getFirmwareType().getTypeInteger() < 10) {
    		return true;
    	}
    	return false;
    }
    private boolean isSolo2() {
    	return getFactoryInstrument().getFirmwareType().equals(FirmwareType.SOLO_2);
    }
    private boolean isGen4() {
    	return getFactoryInstrument().getFirmwareType().isGeneration4();
    }
    private boolean isTridente() {
    	return getFactoryInstrument().getFirmwareType().isTridente();
    }
    private boolean isCodaTu() {
    	return getFactoryInstrument().getFirmwareType().isCodaTu();
    }
    private boolean isCodaOph() {
    	return getFactoryInstrument().getFirmwareType().isCodaOpH();
    }
    @Override
    protected void retreiveLoggerFeatures() {
        getFactoryInstrument().allowFastSampling(true);
        getFactoryInstrument().allowAveraging(false);
        getFactoryInstrument().allowFastAveraging(false);
        getFactoryInstrument().allowBursting(false);
        getFactoryInstrument().allowFastBursting(false);
        if (samplingFeatureCombo.getText().equals(SLOW10_CHECK_LABEL)) {
            // A period limit of 10000 is paired with a fastest storage rate of 0.1, matching the
            // label's 10 s. All sub-second modes are also disabled.
            getFactoryInstrument().setUserPeriodLimit(10000);
            getFactoryInstrument().allowFastSampling(false);
            getFactoryInstrument().allowWave(false);
            getFactoryInstrument().allowFastWave(false);
            getFactoryInstrument().allowTide(false);
            getFactoryInstrument().allowFastTide(false);
            getFactoryInstrument().getSFDescription().setFastestStorageRate(0.1);
        } else if (getFactoryInstrument().isWaveAllowed()) {
            samplingFeatureCombo.select(samplingFeatureCombo.indexOf(WAVE16_CHECK_LABEL));
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.SIXTEEN_HZ.getSamplesPerSecond());
        } else if (getFactoryInstrument().isTideAllowed()) {
            samplingFeatureCombo.select(samplingFeatureCombo.indexOf(TIDE16_CHECK_LABEL));
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.SIXTEEN_HZ.getSamplesPerSecond());
        } else if (getFactoryInstrument().getUserPeriodLimit() == SubSecondPeriod.EIGHT_HZ.getPeriod()) {
            samplingFeatureCombo.select(samplingFeatureCombo.indexOf(FAST8_CHECK_LABEL));
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.EIGHT_HZ.getSamplesPerSecond());
        } else if (getFactoryInstrument().getUserPeriodLimit() == SubSecondPeriod.SIXTEEN_HZ.getPeriod()) {
             samplingFeatureCombo.select(samplingFeatureCombo.indexOf(FAST16_CHECK_LABEL));
             getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.SIXTEEN_HZ.getSamplesPerSecond());
        } else if (getFactoryInstrument().getUserPeriodLimit() == SubSecondPeriod.THIRTYTWO_HZ.getPeriod()) {
            samplingFeatureCombo.select(samplingFeatureCombo.indexOf(FAST32_CHECK_LABEL));
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.THIRTYTWO_HZ.getSamplesPerSecond());
        } else if (samplingFeatureCombo.getText().equals(NONE_CHECK_LABEL)) {
            getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.ONE_HZ.getPeriod());
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.ONE_HZ.getSamplesPerSecond());
        } else {
            // Any other state falls back to the first combo entry at two hertz. In the normal
            // combo that first entry is NONE2.
            samplingFeatureCombo.select(0);
            getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.TWO_HZ.getSamplesPerSecond());
        }

        // Supported rates come from the final period limit, so this must follow every branch
        // above.
        getFactoryInstrument().setSupportedSamplingRates(SubSecondPeriod.getUserRates(getFactoryInstrument().getUserPeriodLimit()));

        // The check is synced only when enabled. setUpFeatureControls enables it from the serial
        // streaming capability just before calling this method.
        if (realTimeFeatureButton.isEnabled()) {
            realTimeFeatureButton.setSelection(getFactoryInstrument().isSerialStreamingAllowed());
        }
    }
    @Override
    protected void setFactoryInstrumentSettings() {
        // Every feature except fast sampling is turned off first, so only the selected branch
        // turns flags back on. For example, the wave entry enables wave, fast wave, tide and fast
        // tide, and sets 16 Hz.
        getFactoryInstrument().allowFastSampling(true);
        getFactoryInstrument().allowFastAveraging(false);
        getFactoryInstrument().allowAveraging(false);
        getFactoryInstrument().allowBursting(false);
        getFactoryInstrument().allowFastBursting(false);
        getFactoryInstrument().allowWave(false);
        getFactoryInstrument().allowFastWave(false);
        getFactoryInstrument().allowTide(false);
        getFactoryInstrument().allowFastTide(false);
        getFactoryInstrument().allowThresholding(false);
        if (samplingFeatureCombo.getText().equals(SLOW10_CHECK_LABEL)) {
            getFactoryInstrument().setUserPeriodLimit(10000);
            getFactoryInstrument().allowFastSampling(false);
            getFactoryInstrument().allowWave(false);
            getFactoryInstrument().allowFastWave(false);
            getFactoryInstrument().allowTide(false);
            getFactoryInstrument().allowFastTide(false);
        } else if (samplingFeatureCombo.getText().equals(TIDE16_CHECK_LABEL)) {
            getFactoryInstrument().allowTide(true);
            getFactoryInstrument().allowFastTide(true);
            getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
                getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.SIXTEEN_HZ.getSamplesPerSecond());
        } else if (samplingFeatureCombo.getText().equals(WAVE16_CHECK_LABEL)) {
            getFactoryInstrument().allowWave(true);
            getFactoryInstrument().allowFastWave(true);
            getFactoryInstrument().allowTide(true);
            getFactoryInstrument().allowFastTide(true);
            getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.SIXTEEN_HZ.getSamplesPerSecond());
        } else if (samplingFeatureCombo.getText().equals(FAST8_CHECK_LABEL)) {
            getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.EIGHT_HZ.getPeriod());
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.EIGHT_HZ.getSamplesPerSecond());
        } else if (samplingFeatureCombo.getText().equals(FAST16_CHECK_LABEL)) {
            getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.SIXTEEN_HZ.getSamplesPerSecond());
        } else if (samplingFeatureCombo.getText().equals(FAST32_CHECK_LABEL)) {
            getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.THIRTYTWO_HZ.getPeriod());
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.THIRTYTWO_HZ.getSamplesPerSecond());
        } else if (samplingFeatureCombo.getText().equals(NONE2_CHECK_LABEL)) {
            getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.TWO_HZ.getSamplesPerSecond());
        } else if (samplingFeatureCombo.getText().equals(NONE_CHECK_LABEL)) {
            getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.ONE_HZ.getPeriod());
            getFactoryInstrument().getSFDescription().setFastestStorageRate(SubSecondPeriod.ONE_HZ.getSamplesPerSecond());
        }
        getFactoryInstrument().setSupportedSamplingRates(SubSecondPeriod.getUserRates(getFactoryInstrument().getUserPeriodLimit()));
        if (getFactoryInstrument().isCapableSerialStreaming()) { //hack to get 'real-time' selection
            getFactoryInstrument().allowSerialStreaming(realTimeFeatureButton.getSelection());
        }
        // USB streaming is always turned off when the instrument is capable of it.
        if (getFactoryInstrument().isCapableUSBStreaming()) {
            getFactoryInstrument().allowUSBStreaming(false);
        }
        // The dirty check runs before updateLoggerType rebuilds the model name and notifies
        // listeners.
        getFactoryPage().checkDirtyStatus();
        updateLoggerType(); //invoke 'notify'
    }
    @Override
    public void setUpFeatureControls() {
        // The combo is rebuilt on every call. CodaOpH gets only None and the slow-turbidity case
        // gets only the slow entry, both disabled. Otherwise the combo offers NONE2, plus 16 Hz
        // for Solo2, or 8, 16 and 32 Hz for non-Solo firmware.
        samplingFeatureCombo.removeAll();
        if (isCodaOph()) {
        	samplingFeatureCombo.add(NONE_CHECK_LABEL);
            samplingFeatureCombo.select(0);
            samplingFeatureCombo.setEnabled(false);
        } else if (hasSlowTurbidityChannel()) {
            samplingFeatureCombo.add(SLOW10_CHECK_LABEL);
            samplingFeatureCombo.select(0);
            samplingFeatureCombo.setEnabled(false);
        } else {
            samplingFeatureCombo.setEnabled(true);
            samplingFeatureCombo.add(NONE2_CHECK_LABEL); //will become 'two hertz'...
            samplingFeatureCombo.select(0);
            if (!isSolo() && !isSolo2()) {
            	samplingFeatureCombo.add(FAST8_CHECK_LABEL);
            }
            if (!isSolo()) { //ok for Solo 2 but not Solo 1!
                samplingFeatureCombo.add(FAST16_CHECK_LABEL);
            }
            if (!isSolo() && !isSolo2()) {
                samplingFeatureCombo.add(FAST32_CHECK_LABEL);
            }
            // Tide and wave are offered only with a pressure channel, and wave is hidden while
            // serial streaming is allowed. Without a pressure channel, all tide and wave flags are
            // cleared.
            if (hasPressureChannel()) {
                if (getFactoryInstrument().isCapableTide()) {
                    samplingFeatureCombo.add(TIDE16_CHECK_LABEL);
                }
                if (getFactoryInstrument().isCapableWave() && !getFactoryInstrument().isSerialStreamingAllowed()) {
                    samplingFeatureCombo.add(WAVE16_CHECK_LABEL);
                }
            } else {
                getFactoryInstrument().allowTide(false);
                getFactoryInstrument().allowFastTide(false);
                getFactoryInstrument().allowWave(false);
                getFactoryInstrument().allowFastWave(false);
            }
        }
        realTimeFeatureButton.setEnabled(getFactoryInstrument().isCapableSerialStreaming()); //directly use capability
        // Runs last so that the selection reflects the model against the freshly built list and
        // the button's enabled state.
        retreiveLoggerFeatures();
    }
    private void updateLatencyAndReadTimes() {
    	// Runs at the end of updateLoggerType, after setModel, so this test sees the newly derived
    	// model.
    	if (getFactoryInstrument().getModel() == Model.RBRDUET3) {
	    	//hardcode the Duet3 temperature channel read time to 300
	    	for (AbstractFEModule module : getFactoryInstrument().getConfiguredModules()) {
	    		if (module.getChannel().getChannel().equals(L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260)) {
	    			module.getChannel().setReadTime(300);
	    		}
	    	}
	    }
    }
    @Override
    public void updateLoggerType() {
        // Only modules that are enabled, not logger-derived and not concealed are counted and
        // named.
        AbstractFEModule[] modules = getFactoryInstrument().getConfiguredModules();

        int numberOfEnabledModules = 0;
        StringBuilder marketingChannels = new StringBuilder();
        for (AbstractFEModule module: modules) {
        	if (module.getChannel().isEnabled() &&
                    !module.getType().equals(ModuleType.LOGGER_DERIVED) &&
                    !module.getChannel().isStatusConcealed()) {
                if (ModuleType.SL3_SERIAL.equals(module.getType())) {
                	// The serial key is appended with no dot. For example, enabled modules A, B
                	// and then a serial S give "A.BS" with a count of 2, and any modules after S
                	// are ignored.
                	marketingChannels.append(module.getChannel().getChannel().getMarketingKey());
                    break; //a serial module ends the marketing name and is not counted
                }
                numberOfEnabledModules++;
                if (marketingChannels.length() > 0) {
                	marketingChannels.append(".");
                }
                marketingChannels.append(module.getChannel().getChannel().getMarketingKey());
            }
        }
    	// Only the fast, tide and wave entries are appended, directly after the channels with no
    	// separator. None, NONE2 and the slow entry add nothing.
    	if (samplingFeatureCombo.getText().equals(FAST8_CHECK_LABEL) ||
    		samplingFeatureCombo.getText().equals(FAST16_CHECK_LABEL) ||
    		samplingFeatureCombo.getText().equals(FAST32_CHECK_LABEL) ||
    		samplingFeatureCombo.getText().equals(TIDE16_CHECK_LABEL) ||
    		samplingFeatureCombo.getText().equals(WAVE16_CHECK_LABEL)) {
    		marketingChannels.append(samplingFeatureCombo.getText());
    	}
        Model model = getSLModelType(numberOfEnabledModules);
        // The label is the model's unicode name, a space, then the channel string, e.g. a name
        // followed by " A.B".
        loggerModelLabel.setText(model.getUnicodeName() + " " + marketingChannels.toString());
        getFactoryInstrument().setModel(model);
        // Listeners are notified before the correction assignments and read times below are
        // updated.
        getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        modelComp.layout();
        updateCorrectionChannelAssignments();
        updateLatencyAndReadTimes();
    }
}
