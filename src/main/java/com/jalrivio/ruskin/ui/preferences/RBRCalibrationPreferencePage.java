/*
 * Builds a preferences page for calibration settings. Each widget is loaded from RBRPreferences
 * when createContents runs, and is written back through RBRPreferences setters on OK. The Tcal and
 * Pcal barometer combos share one list of pressure sources, which is loaded from the Mensor
 * database on first use. That list fills both combos and maps each chosen index back to a source
 * id. performDefaults only refills the widgets. performOk saves only when every widget exists and
 * is not disposed, and turns any exception into an "Invalid number" error. A modify listener
 * strips stray characters from the vertical range text while it is typed.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.TextFactory;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RBRCalibrationPreferencePage  extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Keeps only digits and the first '.' of the vertical range text. For example, "1.2a.5" gives
     * '1', '.', '2', skips 'a' and the second '.', then '5', which yields "1.25". A minus sign or
     * any letter is always dropped, so the saved range can only be a plain non-negative decimal.
     */
    class ScaleListener implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent e) {
            scale.removeModifyListener(scaleListener); /* do not recurse ! */
            String scaleString = scale.getText();
            LOG.info("Called: " + scaleString);

            /* remove invalid characters */
            Integer decimalCount = 0;
            final StringBuilder tempString = new StringBuilder();
            for (int i = 0; i < scaleString.length(); i++) { 
                if      (scaleString.charAt(i) >= '0' && scaleString.charAt(i) <= '9') tempString.append(scaleString.charAt(i)); 
                else if (scaleString.charAt(i) == '.' && decimalCount == 0) { 
                    tempString.append(scaleString.charAt(i));
                    ++decimalCount;
                }
            }

            // Writing the text back moves the caret, so it is written only when something was removed.
            if (!tempString.toString().equals(scaleString))
                scale.setText(tempString.toString());
            // The listener is re-added after any setText, so the user's next edit is filtered
            // again.
            scale.addModifyListener(scaleListener);
        }
    }

    private static final Logger LOG = Logger.getLogger(RBRCalibrationPreferencePage.class);
    private static final String SCALE_LABEL = "Vertical axis bounds: ";
    private static final String DWELL_TIME_LABEL = "Default dwell time: ";
    private static final String GROUP_PARAMETERS = "Tcal Calibration certificate parameters";
    private static final String PLATEAU_GENERATION_GROUP = "Automatic plateau generation";
    private static final String APPROVAL_GROUP = "Calibration approval";
    private static final String ERROR_INVALID_NUMBER = "Invalid number";

    private Text scale;
    /**
     * A single instance, so that the remove and add calls in modifyText act on the same object
     * that createTcalSection registered.
     */
    private ScaleListener scaleListener = new ScaleListener();
    private CDateTime setPointDwellTime;

    private Combo tcalBarometerIdCombo;
    private Combo pcalBarometerIdCombo;

    /**
     * Shared by both barometer combos. Item i of each combo is barometerSources.get(i), and
     * getSelectedBarometerId relies on this, so the list must not be replaced between filling a
     * combo and reading its selection. It stays empty when the database is closed or loading
     * fails.
     */
    private List<PcalSource> barometerSources = new ArrayList<>();
    private Text standardSeawaterReferenceText;
    private Text immersionCoefficient;
    private Spinner plateauSizeSpinner;
    private Button filterZeroPlateausButton;
	private DateTime hiddenChannelApprovalCutoff;

    public RBRCalibrationPreferencePage() {
        super();
        // The page's store is the shared RBRPreferences store. The values on this page are still
        // saved field by field through RBRPreferences setters in performOk.
        setPreferenceStore(RBRPreferences.getPreferenceStore());
    }
    
    /**
     * Two-column group with a label and a date picker. The picker starts at the stored cutoff
     * date.
     */
    private void createApprovalSection(Composite parent) {
    	
    	Group approvalGroup = ((GroupBuilder) GroupBuilder.getBuilder(parent).withNumColumns(2)
            .withText(APPROVAL_GROUP).withMarginWidth(20).withVerticalSpacing(10).withHorizontalAlignment(SWT.FILL)
            .withVerticalAlignment(SWT.CENTER)).build();
    	
        LabelBuilder.getBuilder(approvalGroup).withText("List hidden-channel calibrations from").build();

        // SWT.DATE with SWT.DROP_DOWN gives a date-only picker with a popup calendar. Its month is
        // zero-based, which setDate and performOk convert.
        hiddenChannelApprovalCutoff = new DateTime(approvalGroup, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		setDate(hiddenChannelApprovalCutoff, RBRPreferences.getHiddenChannelApprovalCutoff());
    }
    
    /**
     * The spinner and the checkbox start from the stored plateau size and zero-filtering flag.
     * performOk reads them back.
     */
    private void createPlateauGenerationSection(Composite parent) {
 
        final Group plateuGenerationGroup = ((GroupBuilder) GroupBuilder.getBuilder(parent).withNumColumns(2)
            .withText(PLATEAU_GENERATION_GROUP).withMarginWidth(20).withVerticalSpacing(10).withHorizontalAlignment(SWT.FILL)
            .withVerticalAlignment(SWT.CENTER)).build();

        LabelBuilder.getBuilder(plateuGenerationGroup).withText("Plateau size").build();

        plateauSizeSpinner = SpinnerBuilder.getBuilder(plateuGenerationGroup).withSelection(RBRPreferences.getPlateauGenerationSize()).withWidthHint(25).build();

        LabelBuilder.getBuilder(plateuGenerationGroup).withText("Minimize zero-value plateaux").build();

        filterZeroPlateausButton = CheckButtonBuilder.getBuilder(plateuGenerationGroup).withSelection(RBRPreferences.isPlateauGenerationFilteringZeros()).build();
    }
    
    /**
     * Builds the Tcal group: vertical range text, dwell time picker and barometer combo, in
     * label/widget pairs over two columns.
     */
    private void createTcalSection(Composite parent) {

        Group groupCertificateParams = new Group(parent, SWT.NONE);
        groupCertificateParams.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GridLayout certParamsGL = new GridLayout();
        certParamsGL.numColumns = 2;
        certParamsGL.marginWidth = 20;
        certParamsGL.verticalSpacing = 10;
        groupCertificateParams.setLayout(certParamsGL);

        groupCertificateParams.setText(GROUP_PARAMETERS);
        groupCertificateParams.setEnabled(true);

        Label scaleLabel = new Label(groupCertificateParams, SWT.NONE);
        scaleLabel.setText(SCALE_LABEL);

        scale = new Text(groupCertificateParams , SWT.BORDER);
        GridData scaleGD = new GridData();
        scaleGD.widthHint = 50;
        scale.setLayoutData(scaleGD);
        // The listener is attached before the stored value is written into the field, so the
        // initial text also passes through the filter.
        scale.addModifyListener(scaleListener);

        Label setPointDwellTimeLabel = new Label(groupCertificateParams, SWT.NONE);
        setPointDwellTimeLabel.setText(DWELL_TIME_LABEL);

        setPointDwellTime = new CDateTime(groupCertificateParams, 67108865);
        setPointDwellTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        setPointDwellTime.setPattern("HH:mm:ss");
        
        final Double vscale = RBRPreferences.getTemperatureCalibrationGraphVerticalRange();
        scale.setText(vscale.toString());

        final long dwellTime = RBRPreferences.getTemperatureCalibrationSettlingTime();
        setPointDwellTime.setSelection(dwellTime);
        
	    new Label(groupCertificateParams, SWT.NONE).setText("Barometer:");
	    tcalBarometerIdCombo = new Combo(groupCertificateParams, SWT.READ_ONLY);
	    tcalBarometerIdCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The source list must be filled before selectBarometerSource, because the combo items
        // come from that list.
        populateBarometerSources();        
        selectBarometerSource(tcalBarometerIdCombo, RBRPreferences.getTcalBarometerId());
        
        
    }
    
    /**
     * Same two-column group layout as the Tcal section, holding only the Pcal barometer combo.
     */
    private void createPcalSection(Composite parent)
    {
    	Group groupCertificateParams = new Group(parent, SWT.NONE);
        groupCertificateParams.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GridLayout certParamsGL = new GridLayout();
        certParamsGL.numColumns = 2;
        certParamsGL.marginWidth = 20;
        certParamsGL.verticalSpacing = 10;
        groupCertificateParams.setLayout(certParamsGL);

        groupCertificateParams.setText("Pcal");
        groupCertificateParams.setEnabled(true);
        
        new Label(groupCertificateParams, SWT.NONE).setText("Barometer:");
        pcalBarometerIdCombo = new Combo(groupCertificateParams, SWT.READ_ONLY);
        pcalBarometerIdCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The list is normally already filled by the Tcal section, so this returns at once. It
        // queries the database again only if the first load produced nothing.
        populateBarometerSources();
        selectBarometerSource(pcalBarometerIdCombo, RBRPreferences.getPcalBarometerId());
    }
    
    private void createRadiometerSection(Composite parent)
    {
    	Group group = GroupFactory.getDefaultGroup(parent, 2, "Rad/Par", true, false);
        LabelFactory.getLabel(group, "Immersion coefficient:");
        // Shown with Double.toString and parsed back with Double.parseDouble in performOk.
        immersionCoefficient = TextFactory.getBasicText(group,Double.toString(RBRPreferences.getRadiometerImmersionCoefficient()));
    }
    
    @Override
    protected Control createContents(Composite parent) {
        
        // Sections are stacked in one column in this order. Each one assigns the fields that
        // isPageInitialized checks and performOk reads.
        Composite mainComp = new Composite(parent, SWT.NONE);
        
        mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final GridLayout layout = new GridLayout();
        layout.numColumns    = 1;
        layout.marginWidth   = 20; 
        layout.verticalSpacing = 10; 
        mainComp.setLayout(layout);

        createTcalSection(mainComp);
        createPcalSection(mainComp);
        createCcalSection(mainComp);
        createRadiometerSection(mainComp);
        createPlateauGenerationSection(mainComp);
        createApprovalSection(mainComp);
        
        return mainComp;
    }

    /**
     * The text starts at the stored seawater reference. A blank entry is saved as the default in
     * performOk.
     */
    private void createCcalSection(Composite parent) {
        Group ccalGroup = RBRGroup.get(parent, "Ccal");
        standardSeawaterReferenceText = RBRText
            .getFilling(ccalGroup,"Standard seawater reference", RBRPreferences.getCCalStandardSeawaterReference());
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    /**
     * Only refills the widgets with default values. Nothing is stored until performOk runs.
     */
    @Override
    protected void performDefaults() {

        scale.setText(Double.toString(RBRPreferences.getTemperatureCalibrationGraphVerticalRangeDefault()));
        setPointDwellTime.setSelection(RBRPreferences.getTemperatureCalibrationSettlingTimeDefault());
        
        filterZeroPlateausButton.setSelection(RBRPreferences.isPlateauGenerationFilteringZerosDefault());
        // selectBarometerSource clears and refills each combo, so the default id is looked up in
        // the current source list.
        selectBarometerSource(pcalBarometerIdCombo, RBRPreferences.getPcalBarometerIdDefault());
        selectBarometerSource(tcalBarometerIdCombo, RBRPreferences.getTcalBarometerIdDefault());
        immersionCoefficient.setText(String.valueOf(RBRPreferences.getRadiometerImmersionCoefficientDefault()));
        plateauSizeSpinner.setSelection(RBRPreferences.getPlateauGenerationSizeDefault());
        standardSeawaterReferenceText.setText(RBRPreferences.getCCalStandardSeawaterReferenceDefault());
        
        setDate(hiddenChannelApprovalCutoff, RBRPreferences.getHiddenChannelApprovalCutoffDefault());
    }

    @Override
    public boolean performOk() {
        try {
            // If any widget is missing or disposed, nothing is saved and OK still succeeds through
            // super.performOk.
            if (isPageInitialized()) {
                // Both typed numbers are parsed before anything is written, so one that does not
                // parse saves nothing; the exception is logged, shown on the page, and it stays open.
                Double.parseDouble(immersionCoefficient.getText());
                RBRPreferences.setTemperatureCalibrationGraphVerticalRange(Double.parseDouble(scale.getText()));
                RBRPreferences.setTemperatureCalibrationDefaultSettlingTime(setPointDwellTime.getSelection());
                // Both combos go through getSelectedBarometerId, whose fallback for no selection
                // is the Pcal default id.
                RBRPreferences.setPcalBarometerId(getSelectedBarometerId(pcalBarometerIdCombo));
                RBRPreferences.setTcalBarometerId(getSelectedBarometerId(tcalBarometerIdCombo));
                // isBlank treats whitespace-only text as empty, so "   " stores the default
                // reference instead.
                RBRPreferences.setCCalStandardSeawaterReference(standardSeawaterReferenceText.getText().isBlank() ? RBRPreferences.getCCalStandardSeawaterReferenceDefault() : standardSeawaterReferenceText.getText());
                RBRPreferences.setRadiometerImmersionCoefficient(Double.parseDouble(immersionCoefficient.getText()));
                RBRPreferences.setPlateauGenerationFilterZeros(filterZeroPlateausButton.getSelection());
                RBRPreferences.setPlateauGenerationSize(Integer.parseInt(plateauSizeSpinner.getText()));
                // SWT months run 0–11 and LocalDate months run 1–12, so a getMonth() of 0 becomes
                // January.
                RBRPreferences.setHiddenChannelApprovalCutoff(LocalDate.of(hiddenChannelApprovalCutoff.getYear(), hiddenChannelApprovalCutoff.getMonth()+1, hiddenChannelApprovalCutoff.getDay()));
            }
        }catch (Exception e) {
            LOG.error(e.getMessage(), e);
            setErrorMessage(ERROR_INVALID_NUMBER);
            return false;
        }
        // Clears an error message left by an earlier failed OK.
        setErrorMessage(null);
        return super.performOk();
    }

    /**
     * Returns true only when all nine widgets read by performOk exist and are not disposed. This
     * lets OK skip saving, instead of throwing, when the contents were never created or are
     * already gone.
     */
    private boolean isPageInitialized() {

        if ((scale == null) || scale.isDisposed())
            return false;

        if ((setPointDwellTime == null) || setPointDwellTime.isDisposed())
            return false;

        if( (pcalBarometerIdCombo == null) || pcalBarometerIdCombo.isDisposed())
        	return false;
        
        if( (tcalBarometerIdCombo == null) || tcalBarometerIdCombo.isDisposed()) 
        	return false;
        
        if( (standardSeawaterReferenceText == null) || standardSeawaterReferenceText.isDisposed()) 
        	return false;
        
        if (immersionCoefficient == null || immersionCoefficient.isDisposed()) 
        	return false;
        
        if (filterZeroPlateausButton == null || filterZeroPlateausButton.isDisposed()) 
        	return false;
        
        if (plateauSizeSpinner == null || plateauSizeSpinner.isDisposed()) 
        	return false;

        // handle null-dateTime
        if (hiddenChannelApprovalCutoff == null || hiddenChannelApprovalCutoff.isDisposed())
        	return false;
        
        return true;
    }
    
    
    /**
     * Loads the sources at most once per page. If the connection is closed, the list stays empty
     * and a later call tries again. A failure is logged and swallowed, so the page still opens
     * with empty barometer combos.
     */
    private void populateBarometerSources()
    {
    	if(!barometerSources.isEmpty())
    		return; /* leave as-is */
    	
    	try{
    		final MensorDatabaseManager manager = MensorDatabaseManager.get();
    		if(manager.isConnectionOpen()){
    			final List<PcalSource> sources = manager.getSources();
    			barometerSources = sources;
    		}
    	}catch(Exception e){
    		LOG.error("Failed to load pcal sources", e);
    	}
    }

    /**
     * Converts LocalDate's 1-based month to SWT's 0-based month. For example, March (3) is set as
     * 2.
     */
    private void setDate(DateTime dateTime, LocalDate date) {
		dateTime.setDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
	}

    /**
     * Clears the combo and adds one "name (ID: n)" item per source in list order, so combo index i
     * is list index i. Each item whose id matches is selected, so with duplicate ids the last
     * match wins. With no match, nothing is selected.
     */
    private void selectBarometerSource(Combo combo, int sourceId){
    	combo.removeAll();
    	for(int i=0;i<barometerSources.size();++i){
    		final PcalSource source = barometerSources.get(i);
    		combo.add(String.format("%s (ID: %d)", source.getDBName(), source.getId()));
    		if(source.getId() == sourceId){
    			combo.select(i);
    		}
    	}
    }
    
    /**
     * Maps the selection back through the shared list. An index of -1 (nothing selected) or any
     * out-of-range index returns the Pcal default, whichever combo is passed in.
     */
    private int getSelectedBarometerId(Combo combo){
    	final int index = combo.getSelectionIndex();
    	if(index >= 0 && index < barometerSources.size())
    		return barometerSources.get(index).getId();
    	
    	return RBRPreferences.getPcalBarometerIdDefault();
    }
}
