/*
 * Searches Salesforce for PA-10 sensors that lack a calibration certificate, lists them with a
 * status icon, and generates a Keller PA-10 certificate PDF for each one on request. Pressing
 * Search runs okPressed, which rebuilds sensorProgressMap with every sensor PENDING, hands the
 * map's entries to the table viewer and enables Proceed only if something was found. Pressing
 * Proceed disables itself and runs generatePdfs, which walks the same map and moves each sensor to
 * COMPLETE or ERROR through updateSensorStatus. That map is the single shared state: the table
 * shows its entries, and status changes are written back into it before each refresh.
 */
package com.jalrivio.ruskin.ui.dialogs.factory;

import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.certificates.KellerPA10CertificateGenerator;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.builders.tables.RBRTableBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PA10CertificateDialog extends RBRTitleAreaDialog{
    private static final Logger LOG = Logger.getLogger(PA10CertificateDialog.class); 
    
    /**
     * Status codes stored as map values; getStatusImage turns each into its column icon.
     */
    public static final int COMPLETE                      = 2;
    public static final int ERROR                         = 3;
    public static final int IN_PROGRESS                   = 1;
    public static final int PENDING                       = 0;
    
    private static final String DESCRIPTION = "Finds all PA-10 sensors on SF that do not have an\n" +
    "RBR-style Certificate and will generate them.";
    
    private static final Image DONE_ICON = Activator.getDefault().getImageRegistry().get("icons/status/good_16.png");
    private static final Image ERROR_ICON = Activator.getDefault().getImageRegistry().get("icons/status/error_16.png");
    private static final Image IN_PROGRESS_ICON = Activator.getDefault().getImageRegistry().get("icons/auto-deploy/in-progress.png");
    private static final Image PENDING_ICON = Activator.getDefault().getImageRegistry().get("icons/status/info.png");
    
    private static final String TITLE               = "Keller PA-10 to RBR Certificate Converter";
    
    private RBRTable featureTable;
    private Button proceedButton;
    private Map<SFSensor, Integer> sensorProgressMap = new HashMap<>();
    private RBRTableViewer tableViewer;
    
    public PA10CertificateDialog(Shell parentShell){
        this(parentShell, TITLE, DESCRIPTION);
    }
    
    public PA10CertificateDialog(Shell parentShell, String title, String message){
        super(parentShell,title, message, 200, 250);
    }
    
    /**
     * Any value outside the four codes, for example 7, falls through to the pending icon, as does
     * PENDING itself.
     */
    public Image getStatusImage(int status){
        switch(status){
        case IN_PROGRESS:
            return IN_PROGRESS_ICON;
        case COMPLETE:
            return DONE_ICON;
        case ERROR:
            return ERROR_ICON;
        case PENDING:
        default:
            return PENDING_ICON;
        }
    }
    
    /**
     * Forces the table to refresh if the sensor is present in the map
     */
    public void updateSensorStatus(SFSensor sensor, int newStatus){
        // Sensors not already in the map are ignored, so a status update can never add a row that
        // the last search did not return.
        if(sensorProgressMap.containsKey(sensor)){
            sensorProgressMap.put(sensor, newStatus);

            // The dialog may already be closed when a status arrives, so the refresh is skipped on
            // a disposed control.
            if(!tableViewer.getControl().isDisposed())
                tableViewer.refresh();
        }
    }
    
    @Override
    protected void buttonPressed(int buttonId){
        // 10 is the "Proceed" button
        if(buttonId == 10){
            proceedButton.setEnabled(false);
            generatePdfs();
        }else
            super.buttonPressed(buttonId);
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The standard OK id is relabelled Search, which is why okPressed is overridden to search
        // instead of closing the dialog.
        createButton(parent, IDialogConstants.OK_ID, "Search", true);
        // Proceed stays disabled until a search returns at least one sensor.
        proceedButton = createButton(parent, 10, "Proceed",false);
        proceedButton.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, "Close",false);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = CompositeFactory.getComposite(parent,1,
                CompositeFactory.SYSTEM_DEFAULT, 400);
        createWidgets(composite);
        return composite;
    }
    
    @Override
    protected void okPressed(){
        updateTableViewer();
        proceedButton.setEnabled(!sensorProgressMap.isEmpty());
    }
    
    private void attachContentProvider(TableViewer viewer) {
        viewer.setContentProvider(new IStructuredContentProvider() {
            @Override
            public void dispose() {}
            
            @Override
            public Object[] getElements(Object inputElement) {
                // The input must be an Object[]; updateTableViewer supplies the array of map
                // entries.
                return (Object[]) inputElement;
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
        });
    }

    private void attachLabelProvider(TableViewer viewer) {
        viewer.setLabelProvider(new ITableLabelProvider() {
            @Override
            public void addListener(ILabelProviderListener listener) {}
            
            @Override
            public void dispose() {}

            @Override
            public Image getColumnImage(Object element, int columnIndex) {
                if (element == null) {
                    return null;
                }

                @SuppressWarnings("unchecked")
                Entry<SFSensor, Integer> entry = (Entry<SFSensor, Integer>)element;
                switch (columnIndex) {
                case 1:
                    return getStatusImage(entry.getValue());
                default:
                    return null;
                }
            }

            @Override
            public String getColumnText(Object element, int columnIndex) {
                if (element == null) {
                    return "";
                }

                @SuppressWarnings("unchecked")
                Entry<SFSensor, Integer> entry = (Entry<SFSensor, Integer>)element;
                SFSensor info = (SFSensor)entry.getKey();
                switch (columnIndex) {
                case 0:
                    return info.getSerialNumber();
                default:
                    return "";
                }
            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            @Override
            public void removeListener(ILabelProviderListener listener) {}
        });
    }
    
    private void createWidgets(Composite parent) {
    	Composite mainComposite = CompositeFactory.getComposite(parent, 1, CompositeFactory.SYSTEM_DEFAULT);
    	
        // heightHint of 120 keeps the table at a fixed visible height, and
        // grabExcessHorizontalSpace lets it widen with the dialog.
        GridData gd = new GridData(SWT.FILL);
        gd.heightHint           = 120;
        gd.horizontalSpan       = 1;
        gd.verticalIndent		= 10;
        gd.grabExcessHorizontalSpace  = true;
        
        featureTable = RBRTableBuilder.getBuilder(mainComposite)
                    .withColumn("Serial Number", ScreenUtils.getColumnWidth(280))
                    .withColumn( Messages.ModuleFirmwareUpdateDialog_STATUS_LABEL, ScreenUtils.getColumnWidth(50))
                    .withGD(gd)
                    .withStyle(16845312)
                    .build();
        
        // The viewer wraps the table just built; both providers must be attached before
        // updateTableViewer sets any input.
        tableViewer = new RBRTableViewer(featureTable);
        
        attachContentProvider(tableViewer);
        attachLabelProvider(tableViewer);
    }
    
    private void generatePdfs(){
        PdfDocument pdf;
        
        // Sensors are handled one at a time in the map's iteration order, each updating its row
        // before the next is generated.
        for(Map.Entry<SFSensor, Integer> entry : sensorProgressMap.entrySet()){
            SFSensor sensor = entry.getKey();
            
            try {
                pdf = KellerPA10CertificateGenerator.generate(sensor.getSerialNumber(),true);
            
                // A null document counts as ERROR, and any other result as COMPLETE, before the
                // document is closed.
                updateSensorStatus(sensor,pdf != null ? COMPLETE : ERROR);
                
                if(pdf != null){
                    pdf.close();
                }
            } catch (IOException e) {
                LOG.error(e.getMessage());
            }
        }
    }
    
    private Map<SFSensor, Integer> getSensors(){
        Map<SFSensor, Integer> data;
            
        try {
            // Every returned sensor starts as PENDING. Collectors.toMap throws
            // IllegalStateException on a duplicate key, and that failure, like a failed query,
            // lands in the catch below.
            data = SalesforceManager.retrievePa10SensorsWithoutCalibrationCertificate()
                    .stream()
                    .collect(Collectors.toMap(
                            sensor -> sensor,
                            sensor -> PENDING));
        } catch (Exception e) {
            LOG.error(e.getMessage());
            // On any failure the result is an empty map, which leaves Proceed disabled in
            // okPressed and makes updateSensorStatus ignore every sensor.
            data = Collections.emptyMap();
        }
        
        return data;
    }
    
    private Object[] getTranslatedMapForTableViewer(){
        // The viewer receives the map's entry objects, so the label providers read each entry's
        // key and value when they draw a row.
        return sensorProgressMap.entrySet().toArray();
    }
    
    private void updateTableViewer(){
        if(!featureTable.isDisposed()){
            // The map is replaced wholesale, so every new search resets all statuses to PENDING
            // and drops rows that are no longer returned.
            sensorProgressMap = getSensors();
            tableViewer.setInput(getTranslatedMapForTableViewer());
        }
    }
}
