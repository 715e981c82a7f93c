package com.jalrivio.ruskin.ui.editors.logger3;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.editors.pages.cal.FactoryInstrumentCalibrationTab;
import com.jalrivio.ruskin.ui.editors.pages.odocal.CalibrationViewer;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/** Sets up the calibration page for the instrument
 */
public class CalibrationPage extends FormPage {
    
    /* Statics */
    private static final Image WARNING_IMAGE = Activator.getDefault().getImageRegistry().get("icons/status/warning_16.png");
    private static final String CHANNEL_CALIBRATION_TAB_LABEL = Messages.L2CalibrationPage_CHANNEL_CALIBRATION_TAB_LABEL;
    /* Members */
    private FormToolkit toolKit;
    private Composite parent;
    private TabFolder folder;
    private final FormEditor editor;
    private final int calPageIndex;
    private boolean isWindows=false;
    private Composite currentTabComp;
    private boolean  isFactory = false;
    private boolean isAdvancedUser = false;
    private ChannelCalibrationPage channelCalibrationPage;
    private FactoryInstrumentCalibrationTab factoryTab;
    private final ICalibrationModel instrument;
    

    /** Constructor
     * 
     * @param editor Reference to the editor in which this page is to be placed
     * @param id A key to identify the page
     * @param title The title to be shown on the page's tab
     * @param instrument Reference to the instrument
     * @param pageIndex Index of this page in the editor
     */
    public CalibrationPage(FormEditor editor,String id, String title, ICalibrationModel instrument, int pageIndex) {
        super(editor, id, title);
        this.instrument = instrument;
        this.editor = editor;
        this.calPageIndex = pageIndex;
    }
    
    /** This method is here so other implementations of this class can create other tabs in the calibration page
     * 
     * @param folder Reference to the folder holding the tabs
     */
    protected void createExtraTab(TabFolder folder) {
    	this.factoryTab = new FactoryInstrumentCalibrationTab(instrument,toolKit);
    	
    	factoryTab.fillTab(folder);
    }
        
    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.editor.IFormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        isWindows=RuntimeOptions.isWindows();
        toolKit = managedForm.getToolkit();
        ScrolledForm form = RBRForm.getPageForm(managedForm);
        parent = form.getBody();
        this.isFactory = RuntimeOptions.isFactory();
        this.isAdvancedUser=RBRPreferences.isAdvancedUser();
        // Factory and calibration-facility modes get a tab folder with the channel tab, the
        // factory tab and the ODO tab. Every other mode gets one plain composite holding only the
        // channel section.
        if (isFactory || RuntimeOptions.isCalibrationFacility()) {
        	folder = RBRTabFolder.get(parent);
        	createSensorTab();
        	folder.setSelection(0);
        }
        else {
        	// On Windows the composite uses SWT.NONE; elsewhere it uses SWT.NO_BACKGROUND. Either
        	// way its background is then set to white.
        	currentTabComp = new Composite(this.parent,  isWindows?SWT.NONE:SWT.NO_BACKGROUND);
        	GridData currentTabCompGD = new GridData(SWT.FILL,
                    SWT.FILL,
                    false,
                    false);
        	GridLayout currentTabCompGL = new GridLayout();
        	currentTabCompGL.marginHeight = 0;
        	currentTabCompGL.marginTop = 5;
        	currentTabCompGL.verticalSpacing = 0;
        	currentTabCompGL.numColumns = 1;
        	currentTabComp.setLayoutData(currentTabCompGD);
        	currentTabComp.setLayout(currentTabCompGL);
        	currentTabComp.setBackground(Colours.WHITE);
        	createSensorSection(currentTabComp);
        	currentTabComp.pack();
        }
    }
    
    
    protected void createODOCalTab(TabFolder folder){
    	//Stop if this is not an instrument supporting ODO
    	if(!instrument.getFirmwareType().equals(FirmwareType.SENSOR_ODO))return;
    	CalibrationViewer odoCalibrationTab = new CalibrationViewer(instrument);
	    odoCalibrationTab.fillTab(folder);
    }

    /** Creates the sensors section.
     */
    private void createSensorSection(Composite parent) {
    	channelCalibrationPage = new ChannelCalibrationPage(parent,instrument,this);
    	
    }
    
    /** Creates the sensor tab when this editor is being run in factory or calibration facility mode.
     *  The tab holds all sections related to the sensors.
     */
    private void createSensorTab() {
        Composite sensorTabComp = RBRComposite.get(folder);
        RBRTabItem.get(folder, CHANNEL_CALIBRATION_TAB_LABEL, sensorTabComp);
        createSensorSection(sensorTabComp);
        // These calls must follow createSensorSection so that the channel tab stays at index 0,
        // the tab selected by createFormContent. createExtraTab needs toolKit, which
        // createFormContent assigns first.
        createExtraTab(folder);
        createODOCalTab(folder);

    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.editor.FormPage#dispose()
     */
    @Override
    public void dispose() {
        super.dispose();
        // Either field stays null when its part was never built. factoryTab is only created in
        // factory or calibration-facility mode.
        if (channelCalibrationPage != null) channelCalibrationPage.dispose();
        if (factoryTab != null) factoryTab.dispose();
    }
    
    /** Returns whether the loaded config is in advanced user mode, or not.
     * @return True if 'advanced user' is active.
     */
    public boolean isAdvancedUser()
    {
        return this.isAdvancedUser;
    }
    
    /** @return True if running in 'factory' mode
     */
    public boolean isFactory() {
        return this.isFactory;
    }
    
    /** Called when the page becomes active or inactive
     */
    @Override
    public void setActive(boolean active) {
        // Deactivation does nothing; the page lays itself out again only when it becomes active.
        if (active) {
            update();
        }
    }

	/**
	 * Lays out the tab folder and its three enclosing composites in factory or
	 * calibration-facility mode, redrawing before and after. Without the outer layouts a rebuilt
	 * tab can keep its old size. In normal mode only currentTabComp exists, so folder is null and
	 * must not be touched.
	 */
	protected void update() {
		if (isFactory()||RuntimeOptions.isCalibrationFacility()){
            parent.redraw();
            folder.layout(true);
            folder.getParent().layout(true);
            folder.getParent().getParent().layout(true);
            parent.redraw();
        }
        else {
        	currentTabComp.layout(true);   	
        }
	}
	
	
	protected void viewUpdate(){
	}
	
    public void updateCalibrationRequiredUI() {
        // Runs on the UI thread because the expiry checkbox and instrument property changes can
        // ask for this update. The page may be disposed before the runnable executes, hence the
        // check on parent.
        Display.getDefault().asyncExec(() -> {
            if (parent != null && parent.isDisposed()) return;
            // The warning icon shows only when the expiry check preference is on and the
            // instrument reports that calibration is required. Otherwise the image is cleared by
            // passing null.
            if (RBRPreferences.isCalibrationExpiryCheckEnabled() && instrument.isCalibrationRequired()) 
            {
                ((PropertiesEditor) editor).setPageImageWarning(calPageIndex,WARNING_IMAGE);
            }
            else {
                ((PropertiesEditor) editor).setPageImageWarning(calPageIndex,null);
            }
            // Rebuilds the channel section so the selected channel's view reflects the new state.
            // It is skipped when createFormContent has not yet run to create channelCalibrationPage.
            if (channelCalibrationPage != null) channelCalibrationPage.update();
        });
        
    }
}
