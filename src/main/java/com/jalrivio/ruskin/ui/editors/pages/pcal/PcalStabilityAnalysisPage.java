/*
 * Shows the calibrations recorded in Salesforce for one non-derived pressure channel of a
 * dataset's instrument, and writes the selected calibrations to a PDF stability certificate.
 * fillTab creates the tab and its composite. createTabContent then looks up the instrument record
 * by logger serial and builds the channel combo, the table and the first rows, in that order.
 * channelIndex is the shared state: it is parsed from the text before ':' in the combo entry and
 * used as a one-based position in the record's channel list. The report button gathers the
 * selected rows, asks the user for a file name and renders the certificate there.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.pdf.certificates.PcalStabilityCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PcalStabilityCertificateInformation;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PcalStabilityAnalysisPage {
    // Log
    private static final Logger LOG = Logger.getLogger(PcalStabilityAnalysisPage.class);
    
    // Parameters
    private static final String TITLE = "PCal stability analysis";
    private static final String TIME_LABEL = "Time";
    /**
     * Width of the single Time column, in pixels.
     */
    private static final Integer TIME_WIDTH = 160;

    // Core
    private final TabFolder folder;
    /**
     * Style is applied only to the tab's composite; the TabItem itself is created with SWT.NONE.
     */
    private final Integer style;
    
    // Dataset
    private final RSKDataset dataset;
    /**
     * Assigned in createTabContent. It is read both for the calibration list of the chosen channel
     * and for the calibrated pressure range printed on the report.
     */
    private SFInstrument sfInstrument;
    
    // Channel selection
    private Combo channelSelectionCombo;
    
    // Table variables
    private TableViewer calibrationsTableViewer;
    /**
     * This is the same widget that the viewer wraps. The report listener reads its selection
     * directly and relies on the viewer having stored each row's SFCalibration as the item data.
     */
    private Table calibrationTable;

    // Button
    private Button storeCalibration;
    
    // State
    private int channelIndex = 0;
    /**
     * Rebuilt on every table update from the calibration list of the current channel.
     */
    private SFCalibration[] tableData = null;
    
    // Data provider
    private final PcalCalibrationDataProvider calibrationDataProvider = new PcalCalibrationDataProvider();
    
    // Selection listener
    private final SelectionListener channelSelectionAdapter = new ChannelSelectionAdapter();
    
    /**
     * Constructor
     * @param folder
     * @param style
     * @param dataset
     */
    public PcalStabilityAnalysisPage(RSKDataset dataset, final TabFolder folder, final int style) {
        // Only references are kept here; no widgets exist until fillTab runs.
        this.folder  = folder;
        this.style   = style;
        this.dataset = dataset;
    }
    
    /**
     * Create the calibration table section
     * @param parent
     */
    private void createCalibrationTableSection(Composite parent) {
        Composite compositeTable = new Composite(parent, SWT.NONE);
        GridData compositeTableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The minimum height of 150 exceeds the 100-pixel hint, so the grid layout never gives
        // this area less than 150 pixels.
        compositeTableGD.heightHint = 100;
        compositeTableGD.minimumHeight = 150;
        compositeTable.setLayout(new GridLayout(1, true));
        compositeTable.setLayoutData(compositeTableGD);
        
        // MULTI lets several calibrations be selected at once, and the report includes every
        // selected row.
        calibrationTable = new Table(compositeTable, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        
        calibrationsTableViewer = new TableViewer(calibrationTable);

        // The columns are created before any input is set, so the label provider has a column to
        // fill when rows arrive.
        layoutCalibrationTable(calibrationsTableViewer.getTable());
        
        // One provider object supplies both the rows and their cell text.
        calibrationsTableViewer.setContentProvider(calibrationDataProvider);
        calibrationsTableViewer.setLabelProvider(calibrationDataProvider);
        
        Composite buttonsComp = new Composite(compositeTable, SWT.NONE);
        GridData buttonsCompGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 2);
        GridLayout buttonsCompGL = new GridLayout(1, false);
        buttonsCompGL.verticalSpacing = 0;
        buttonsCompGL.marginTop = 0;
        buttonsCompGL.marginBottom = 0;
        buttonsComp.setLayout(buttonsCompGL);
        buttonsComp.setLayoutData(buttonsCompGD);
        
        storeCalibration = new Button(buttonsComp, SWT.PUSH);
        storeCalibration.setText("Generate report");
        storeCalibration.addSelectionListener(new StoreRetrievedCalibrationListener());
        storeCalibration.setEnabled(true);
    }

    /**
     * Create the channel selection section
     * @param parent
     */
    private void createChannelSelectionSection(final Composite parent) {
        // READ_ONLY keeps the text equal to one of the added entries, and the number parsing below
        // depends on that.
        channelSelectionCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);

        GridData channelsGD = new GridData();
        channelsGD.verticalIndent = 0;
        channelsGD.grabExcessVerticalSpace = false;
        channelSelectionCombo.setLayoutData(channelsGD);

        /* Fill the channels list */
        for (final IRuskinChannel channel : dataset.getAllEngineeringChannels()) {
            // Only measured pressure channels are offered. The entry text is the channel key's
            // string, and later code reads the integer before its first ':'.
            if (!channel.isDerived() && channel.isPressureChannel()) {
                channelSelectionCombo.add(channel.getKey().toString());
            }
        }
        // The first entry starts selected. For example, an entry beginning "3:" sets channelIndex
        // to 3, which later selects element 2 of the record's channel list.
        channelSelectionCombo.select(0);
        channelIndex = Integer.parseInt(channelSelectionCombo.getText().split(":")[0]);
        
        // The listener is attached after channelIndex already matches the initial selection.
        channelSelectionCombo.addSelectionListener(channelSelectionAdapter);
    }
    
    /**
     * Create the tab content
     * @param parent    Parent composite
     */
    protected void createTabContent(final Composite parent) {
        try {
            // The record is fetched by the logger serial as a string. On any exception a label
            // replaces the page and the method returns before the combo, table or button exist.
            sfInstrument = SalesforceManager.getSFDescription(dataset.getLoggerSerial().toString());
        } catch (SalesforceException e) {
            LOG.error("Unable to get SF description: "+e.getMessage());
            new Label(parent, SWT.NONE).setText("Unable to get SF description");
            return;
        } catch (Exception e) {
            LOG.error("Unable to get SF description: "+e.getMessage());
            new Label(parent, SWT.NONE).setText("Unable to get SF description");
            return;
        }
        // A record with a null or empty serial number is treated as an instrument that is not in
        // Salesforce.
        if (sfInstrument.getSerialNumber() == null || sfInstrument.getSerialNumber().isEmpty()) {
            LOG.error("Instrument does not exist in SF");
            new Label(parent, SWT.NONE).setText("Instrument does not exist in SF");
            return;
        }
        // Create the channel selection section
        createChannelSelectionSection(parent);
        
        // Create the calibration table section
        createCalibrationTableSection(parent);
        
        // Update display
        updateTableWithCalibrations();
    }
    
    /**
     * Prepare the tab
     */
    public void fillTab() {
        // Create tab
        TabItem tab = new TabItem(folder, SWT.NONE);
        tab.setText(TITLE);
        
        // Create tab composite
        Composite tabComp = new Composite(folder, style);
        GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        GridLayout tabCompGL = new GridLayout();
        // marginTop is added to marginHeight, so the content gets a 5-pixel gap at the top and
        // none at the bottom.
        tabCompGL.marginHeight = 0;
        tabCompGL.marginTop = 5;
        tabCompGL.verticalSpacing = 0;
        tabCompGL.numColumns = 1;
        tabComp.setLayoutData(tabCompGD);
        tabComp.setLayout(tabCompGL);
        
        // Add composite to tab
        tab.setControl(tabComp);
        
        // Create tab content
        createTabContent(tabComp);
        
        // Pack all
        tabComp.pack();
    }
    
    /**
     * Layout the calibration table.
     * 
     * @param table                     A instance of table to be laid out.
     */
    protected void layoutCalibrationTable(final Table table) {
        table.setFont(FontConstants.getDefaultUnicodeFont());

        /* Layout table */
        final GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        // The table gets a fixed 120-pixel height and grabs no extra space.
        tableGD.heightHint = 120;
        table.setLayoutData(tableGD);
        
        /* Header columns */
        TableColumn column;
        // This is the only column, so the label provider's column 0 is the time text.
        column = new TableColumn(table, SWT.LEFT);
        column.setText(TIME_LABEL);
        column.setWidth(TIME_WIDTH);
        
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }
    
    /**
     * Update content table
     */
    private void updateTableWithCalibrations() {
        try {
            // The combo's number is treated as one-based: 1 reads get(0). A value of 0 or one
            // larger than the channel count throws IndexOutOfBoundsException, which is caught
            // below.
            List<SFCalibration> calibrationList = sfInstrument.getChannels().get(channelIndex - 1).getCalibrations();
            
            // The list is copied into an array of the same length to serve as the viewer input.
            tableData = new SFCalibration[calibrationList.size()];
            
            for (int i = 0; i < tableData.length; i++) {
                tableData[i] = calibrationList.get(i);
            }
        }
        
        catch (IndexOutOfBoundsException e) {
            LOG.error("Channel index "+channelIndex+" doesn't exist in SF object : "+e.getMessage());
            // If the lookup fails, the method returns before setInput, so the viewer is not given
            // the empty array.
            tableData = new SFCalibration[0];
            return;
        }

        calibrationsTableViewer.setInput(tableData);
        // refresh(true) also re-runs the label provider for rows that already exist.
        calibrationsTableViewer.refresh(true);
    }
    
    /**
     * 
     * Channel selection adapter to listen and refresh the data shown in the tab
     */
    private class ChannelSelectionAdapter extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            /* Combo selection hasn't changed */
            final Integer selection = Integer.parseInt(channelSelectionCombo.getText().split(":")[0]);
            // Re-selecting the current channel skips the reload.
            if (channelIndex == selection)
                return;
            
            channelIndex = selection;
            
            /* Update Table */
            updateTableWithCalibrations();
        }
    }
    
    /**
     * Listener to add the selected calibration to a report
     *
     */
    class StoreRetrievedCalibrationListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent event) {
            // The rows follow the table's selection. If nothing is selected, an empty array is
            // still passed to the certificate.
            final TableItem[] selections = calibrationTable.getSelection();
            final SFCalibration calibrations[] = new SFCalibration[selections.length];
            for (int i = 0; i < calibrations.length; i++) {
                calibrations[i] = (SFCalibration)selections[i].getData();
            }
            
            // The suggested file name is built from the logger serial plus ".pdf", and the dialog
            // opens in the stored factory certificate directory.
            String suggestedName = FilenameUtils.getSuggestedFilename(dataset.getLoggerSerial().toString())+".pdf";
            String fullfilename = FileUtilities.getFileNameFromUser(RBRFileTypeID.PDF, suggestedName, RBRPreferences.getFactoryCertificateDirectory());
            
            // A null result is treated as no file chosen, and nothing is written.
            if (fullfilename != null) {
                PcalStabilityCertificate certificate = new PcalStabilityCertificate();
            
                try {                
                    // The certificate header combines the dataset's PCal page information, the
                    // logger model, the logger serial and the pressure range from the Salesforce
                    // record.
                    PcalStabilityCertificateInformation info = new PcalStabilityCertificateInformation(
                            dataset.getPCalCalibrationPageInformation(),
                            dataset.getLoggerModel(),
                            Integer.toString(dataset.getLoggerSerial()),
                            sfInstrument.getCalibratedPressureRange());
                
                    // The certificate is built from the info and calibrations first, then
                    // rendered, then written to the chosen path.
                    certificate.createCertificate(info, calibrations);
                    certificate.renderContent();
                    certificate.write(fullfilename);
                    
                    // Save as default folder
                    String path = fullfilename.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator")));
                    RBRPreferences.setFactoryCertificateDirectory(path);
                } catch (IOException e) {
                    // An IOException is only logged; the user sees no message, and the directory
                    // preference is not updated.
                    LOG.error("Failed to create certificate: "+e.getMessage(), e);
                }
            }
        }
    } // End of StoreRetrievedCalibrationListener
}
