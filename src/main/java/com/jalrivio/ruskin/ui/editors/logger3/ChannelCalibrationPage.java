/*
 * Builds the per-channel calibration section: a combo of channel keys, an area that holds a
 * sub-page for the selected channel, store, revert, expiry-check and quote buttons, and a warning
 * label. The constructor registers this object as a property-change listener on the instrument and
 * then builds the controls, so dispose must be called to remove the listener. setSelectionPage
 * throws away the old sub-page and builds a new one chosen by the channel's sensor type.
 * checkDirtyStatus compares each channel's committed calibration and sensor with its temporary
 * copy to decide whether store and revert are enabled. The owning CalibrationPage supplies the
 * factory and advanced flags and does the outer relayout.
 */
package com.jalrivio.ruskin.ui.editors.logger3;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.editors.pages.sensor.SensorParametersPage;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.jalrivio.ruskin.ui.logger2.L2RequestForCalibrationQuoteDialog;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/** Contains the presentation code for the calibration section of the L2 properties editor.
 */
public class ChannelCalibrationPage implements IPropertyChangeListener {

    
    /**
     * Saves the check box state as a preference, then asks the owning page to refresh its tab
     * warning image. That refresh runs later on the UI thread and also rebuilds this section.
     */
    private class CheckCalibrationExpiryListener extends SelectionAdapter {

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
            RBRPreferences.setCalibrationExpiryCheckEnabled(checkCalibrationExpiry.getSelection());
            calibrationPage.updateCalibrationRequiredUI();
        }
        
    }

    private class RequestQuoteListener extends SelectionAdapter {

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
            // A new child Shell of the active shell is created to act as the dialog's parent.
            Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay().getActiveShell());
            L2RequestForCalibrationQuoteDialog request = new L2RequestForCalibrationQuoteDialog(shell,(IInstrument)instrument);
            request.open();
        }
    }

    private class RevertCalibrationListener extends SelectionAdapter {

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Copies the hardware-side calibration and sensor into the UI channel at the same
            // index, using the results of copy() and clone() rather than the hardware objects
            // themselves. The loop runs over hwChannels, so each index it reaches must also exist
            // in uiChannels. A channel whose hardware sensor is null keeps its current UI sensor.
            L2RuskinChannel[] hwChannels = instrument.getHWInstrumentChannels();
            L2RuskinChannel[] uiChannels = instrument.getChannels();
            for (int i=0;i<hwChannels.length;i++) {
                uiChannels[i].setCalibration(hwChannels[i].getCalibration().copy());
                if (hwChannels[i].getSensor() != null) {
                    uiChannels[i].setSensor((IL2Sensor)hwChannels[i].getSensor().clone());
                }                
            }
            
            // Rebuilds the sub-page so it shows the reverted values, then recomputes the button
            // state.
            setSelectionPage();
            checkDirtyStatus();
        }
    }

    private class SensorDropDownListener extends SelectionAdapter {
        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
            // The combo index has changed, so the sub-page is rebuilt for the newly selected
            // channel. checkDirtyStatus then runs again, and that also resets the warning text.
            setSelectionPage();
            checkDirtyStatus();
        }
    }
    
    private class StoreCalibrationListener extends SelectionAdapter {

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Both buttons are disabled before storing. Sensors are stored before calibrations.
            // checkDirtyStatus enables the buttons again only if differences remain afterwards.
            storeCalibrationButton.setEnabled(false);
            revertCalibrationButton.setEnabled(false);
            storeSensorChanges(getSensorChanges());
            storeCalibrationChanges(getCalibrationChanges());
            setSelectionPage();
            checkDirtyStatus();
        }        
        
        /**
         * Collects the temporary calibration of each channel whose committed calibration is not
         * equal to it. When nothing differs, an empty array is still passed to
         * setCalibrationCoefficients.
         */
        private IL2Calibration[] getCalibrationChanges() {
            ArrayList<IL2Calibration> changes = new ArrayList<IL2Calibration>();
            for (L2RuskinChannel channel : instrument.getChannels()) {
                if (!channel.getCalibration().equals(channel.getTemporaryCalibration())) {
                    changes.add(channel.getTemporaryCalibration());
                }
            }
            return changes.toArray(new IL2Calibration[changes.size()]);
        }

        /**
         * Skips channels that have no sensor and channels in error state. A sensor with a blank
         * serial is therefore never sent to updateSensors, while changes on the other channels
         * still are.
         */
        private IL2Sensor[] getSensorChanges() {
            ArrayList<IL2Sensor> changes = new ArrayList<IL2Sensor>();
            for (L2RuskinChannel channel : instrument.getChannels()) {
                if (channel.getSensor()==null) continue;
                if (isSensorInErrorState(channel)) continue;
                if (!channel.getSensor().equals(channel.getTemporarySensor())) {
                    changes.add(channel.getTemporarySensor());
                }
            }
            return changes.toArray(new IL2Sensor[changes.size()]);
        }

        private void storeCalibrationChanges(IL2Calibration[] changes)
        {
            // A failure is only logged. The caller still rebuilds the page and recomputes the
            // buttons, so the button state shows whatever was actually committed.
            try{ instrument.setCalibrationCoefficients(changes);} 
            catch (RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }

        private void storeSensorChanges(IL2Sensor[] changes)
        {
            try {	
            	// Same as the calibration store: an exception is logged and the store sequence
            	// goes on with the calibration changes.
            	instrument.updateSensors(changes);
            } 
            catch (RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
            
        }
    }
    
    private static final Logger LOG = Logger.getLogger(ChannelCalibrationPage.class);
	private static final String STORE_CALIBRATION = Messages.InstrumentCalibrationPage_STORE_CALIBRATION;
    private static final String REVERT_CALIBRATION = Messages.InstrumentCalibrationPage_REVERT_CALIBRATION;
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$
    protected static final long NOT_CALIBRATED_DATE = TimeUtils.getMinimumLoggerTime();
    private static final String PARAMETER = "Parameter"; //$NON-NLS-1$
    private static final String REQUEST_FOR_QUOTE_LABEL = Messages.InstrumentCalibrationPage_REQUEST_FOR_QUOTE_LABEL;
    private static final String CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL = Messages.InstrumentCalibrationPage_CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL;
    
    private final Composite parent;
    private final ICalibrationModel instrument;
    private final CalibrationPage calibrationPage;
    
    private Button storeCalibrationButton;
    private Button revertCalibrationButton;
    private Button checkCalibrationExpiry;
    private Label warningLabel;
    
    
    private Combo sensorSelectionCombo;
    private Composite sensorComposite;
    private ICalibrationPage currentSelectionPage;
	private SensorParametersPage parametersPage;
	/**
	 * Holds the channels in the same order as the combo entries, so a combo selection index can be
	 * used directly as an index into this list. setSelectionPage refills it from the instrument
	 * each time it runs.
	 */
	private ArrayList<L2RuskinChannel> channels = new ArrayList<>();
	/**
	 * A cached logging state. While it is true, store and revert stay disabled and the sub-page is
	 * not editable. propertyChange refreshes it.
	 */
	private boolean isLogging=false;

	
	/** Constructor
     * 
     * @param parent parent composite to display these controls
     * @param instrument Instance of the instrument to get/set params to/from
     * @param calibrationPage The page holding this section
     */
    public ChannelCalibrationPage (Composite parent,ICalibrationModel instrument, CalibrationPage calibrationPage) {
        this.parent = parent;
        this.instrument = instrument;
        // isLogging must be set before buildControls, because buildControls calls setSelectionPage
        // and checkDirtyStatus, and both read it.
        this.isLogging = this.instrument.isLoggingEnabled();
        this.instrument.addPropertyChangeListener(this);
        this.calibrationPage = calibrationPage;
        buildControls();
    }
    

	/** Checks if any of the calibrations have been changed since
     *  loaded.
     *   
     * @return True if any are 'dirty'
     */
    public boolean areCalibrationsDirty() {
        // Returns true at the first channel whose committed calibration is not equal to its
        // temporary one. Equality is decided by each calibration's equals method.
        for (L2RuskinChannel channel : instrument.getChannels()) {
            if (!channel.getCalibration().equals(channel.getTemporaryCalibration())) {
                return true;
            }
        }
        return false;
    }
    
    /** Checks if any of the sensors have been changed since
     *  loaded
     *   
     * @return True if any are 'dirty'
     */
    public boolean areSensorsDirty() {
    	int selectedIndex = sensorSelectionCombo.getSelectionIndex();
		// Returns false with no warning when nothing is selected in the combo.
		if (selectedIndex==-1)return false;
    	L2RuskinChannel currentChannel = channels.get(selectedIndex);
    	//When a sensor has a serial parameter that has the value empty   
    	//the sensor is in error state, we can't allow the user to store changes on this sensor
    	//but we can allow the user to store changes for the other channels
		if(!isSensorInErrorState(currentChannel)){
    		for (L2RuskinChannel channel : instrument.getChannels()) {
    			if(isSensorInErrorState(channel)){
    				setWarning(String.format(Messages.InstrumentCalibrationPage_ERROR_MESSAGE,channel.getKey()));
    				break;
    			}
    		}
		}else{
			setWarning(String.format(Messages.InstrumentCalibrationPage_ERROR_MESSAGE,currentChannel.getKey()));
			
		}
        // Channels in error state are left out of the dirty check, so their pending edits alone
        // never enable store.
        for (L2RuskinChannel channel : instrument.getChannels()) {
            if (channel.hasSensor() && !isSensorInErrorState(channel)) {
                if (!channel.getSensor().equals(channel.getTemporarySensor())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A channel is in error when its committed sensor declares a serial parameter and its
     * temporary sensor's serial is null or empty. The committed sensor decides whether a serial is
     * required, and the temporary sensor supplies the value.
     */
    private boolean isSensorInErrorState(L2RuskinChannel channel) {
		if(channel.hasSensor()){
			IL2Sensor sensor = channel.getSensor();
			if(sensor.hasSerialParameter()){	
				if (channel.getTemporarySensor().getSerial()==null || channel.getTemporarySensor().getSerial().isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

    /* Add controls to parent composite
     */
    private void buildControls() {
        // The order matters. setSelectionPage reads the combo selection and fills the sensor area,
        // and checkDirtyStatus uses the buttons and the warning label. All of these must exist
        // before the last two calls.
        Composite mainComposite = RBRComposite.get(parent);
        createSensorSelectionSection(mainComposite);
        createSensorCalibrationSection(mainComposite);
        createButtonsSection(mainComposite);
        createWarningMessage(mainComposite);
        setSelectionPage();
        checkDirtyStatus();
    }

    /** Enables the store and revert buttons when there are unsaved changes and logging is off.
     */
    public void checkDirtyStatus() {
        // The warning is cleared first, so only the message set by areSensorsDirty during this
        // check stays visible.
        setWarning(EMPTY_STRING);
        // When logging is active, both buttons are disabled, whatever the dirty state;
        // areSensorsDirty is then skipped, so no warning is set.
        boolean changesMade = !isLogging && (areSensorsDirty() || areCalibrationsDirty());
        storeCalibrationButton.setEnabled(changesMade);
        revertCalibrationButton.setEnabled(changesMade);
    }
    
    private void createButtonsSection(Composite parent) {
        // Four columns, one for each button in the bar.
        Composite buttonBar = RBRComposite.getColumned(parent, 4);

        storeCalibrationButton = RBRButton.getPush(buttonBar, false, STORE_CALIBRATION, new EventListener[] {
            new StoreCalibrationListener()
        });
        // Starts disabled; checkDirtyStatus at the end of buildControls sets the real state.
        storeCalibrationButton.setEnabled(false);
        
        revertCalibrationButton = RBRButton.getPush(buttonBar, false, REVERT_CALIBRATION, new EventListener[] {
            new RevertCalibrationListener()
        });        
        revertCalibrationButton.setEnabled(false);
        
        checkCalibrationExpiry = RBRButton.getCheck(buttonBar,false,CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL, new EventListener[] {
            new CheckCalibrationExpiryListener()
        } );
        checkCalibrationExpiry.setSelection(RBRPreferences.isCalibrationExpiryCheckEnabled());
        Button requestQuoteButton = RBRButton.getPush(buttonBar, false, REQUEST_FOR_QUOTE_LABEL,new EventListener[] {
            new RequestQuoteListener()
        });
        requestQuoteButton.setEnabled(true);
    }
    
    
    private void createSensorCalibrationSection(Composite parent) {
        sensorComposite = RBRComposite.get(parent);
    }

    private void createSensorSelectionSection(Composite parent) {
        sensorSelectionCombo = RBRCombo.get(parent, PARAMETER, null, new SensorDropDownListener());
        // Fills the combo and the channels list together in the same order. Selecting index 0
        // makes the first channel the one shown at build time.
        sensorSelectionCombo.removeAll();
        for (L2RuskinChannel channel:instrument.getChannels())
        {
            channels.add(channel);
            sensorSelectionCombo.add(channel.getKey().toString());
        }
        sensorSelectionCombo.select(0);        
    }

    private void createWarningMessage(Composite parent) {
        warningLabel = RBRLabel.getWarning(parent);        
    }

    /** Stops listening to the instrument's property changes.
	 */
    public void dispose() {
        // Must be called by the owner; otherwise the instrument keeps a reference to this object
        // and keeps calling propertyChange.
        instrument.removePropertyChangeListener(this);        
    }

    /** Returns whether the loaded config is in advanced user mode, or not.
     * @return True if 'advanced user' is active.
     */
    public boolean isAdvancedUser()
    {
        return this.calibrationPage.isAdvancedUser();
    }
    
    /** @return True if running in 'factory' mode
     */
    public boolean isFactory() {
        return this.calibrationPage.isFactory();
    }    

    /* (non-Javadoc)
     * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The logging flag is updated at once, on whatever thread sends the event. The widget work
        // is posted with asyncExec so that it runs on the UI thread.
        this.isLogging = this.instrument.isLoggingEnabled();
        Display.getDefault().asyncExec(() ->  {checkDirtyStatus();update();});
        
    }
    
    private void setSelectionPage() {     
        // Disposes the previous sub-page and any parameters page before creating new ones in
        // sensorComposite.
        if (currentSelectionPage!=null) {
            currentSelectionPage.dispose();
        }
        if (parametersPage != null) parametersPage.dispose();
        channels.clear();
        // The list is read again from the instrument, so the selection index maps onto the
        // instrument's current channel array.
        channels.addAll(Arrays.asList(instrument.getChannels()));
		L2RuskinChannel channel = channels.get(sensorSelectionCombo.getSelectionIndex());
        IL2Sensor sensor = channel.getSensor();
        // The sub-page is chosen by the sensor's runtime class. A BPR Paros sensor gets the Paros
        // page, a frequency Paros sensor gets the frequency-derived page, and anything else,
        // including no sensor, gets the coefficient page. The coefficient page is preceded by a
        // parameters page only in factory mode and only when there is a sensor.
        if (sensor instanceof L2BPRParosSensor)
            currentSelectionPage = new L2ParosCalibrationPage(sensorComposite,channel,this);
        else if (sensor instanceof L2FreqParosSensor)
            currentSelectionPage = new L2FreqDerivedChannelCalibrationPage(sensorComposite,channel,this);
        else {
            if (sensor != null && isFactory()) {
            	parametersPage = new SensorParametersPage(sensorComposite,sensor,this);
            }
            currentSelectionPage = new CalibrationCoefficientPage(sensorComposite,this,instrument,channel);
        }
        currentSelectionPage.setEditable(!isLogging);
        // Lays out this area and three levels of ancestors so the new sub-page is sized.
        // calibrationPage.update then relayouts the owning form.
        sensorComposite.layout();
        this.parent.layout();
        this.parent.getParent().layout();
        this.parent.getParent().getParent().layout();
        calibrationPage.update();
    }

    /** Sets a text message to the warning label.
     * 
     * @param warning Text message to display
     */
    public void setWarning(String warning) {
    	// Returns early when the label has been disposed, for example when a queued async callback
    	// runs after the editor has closed.
    	if (warningLabel.isDisposed()) return;
        warningLabel.setText(warning);
        warningLabel.getParent().layout(true);
    }

	/** Rebuilds the page for the selected channel.
	 */
    public void update(){
    	// Does nothing once the parent has been disposed. This guards async calls that arrive
    	// after teardown.
    	if (parent.isDisposed()) return;
    	setSelectionPage();
    	this.currentSelectionPage.setEditable(!isLogging);
    	// Lets the freshly built sub-page refresh its own contents.
    	this.currentSelectionPage.update();
    }
    
    public void updateSensor(IL2Sensor sensor)
    {
        try {
            // Commits a single sensor to the instrument at once, without using the store button. A
            // failure is only logged, and the page is then rebuilt and the button state
            // recomputed.
            this.instrument.updateSensors(new IL2Sensor[]{sensor});
        } catch (RBRInstrumentException e1) {
            LOG.error(e1.getMessage());
        }
        setSelectionPage();
        checkDirtyStatus();
    }

}
