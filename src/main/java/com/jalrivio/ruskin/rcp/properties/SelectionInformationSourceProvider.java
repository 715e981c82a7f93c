/*
 * Publishes one Eclipse source variable, selectionInformation, whose value is a list of flag
 * strings describing what is selected in the navigator. Each constructed instance joins the static
 * PROVIDERS set. registerProviders attaches each instance's post-selection listener to the active
 * window's selection service, and dispose detaches it. When the navigator posts a selection, the
 * listener rebuilds the flag list through getCurrentState, fires a source change, then refreshes
 * the barometer correction command's UI elements. Flags are computed only when every selected
 * object has exactly the same class; dataset, instrument, winch and glissando nodes each give
 * their own flag set, and any other selection gives an empty list.
 */
package com.jalrivio.ruskin.rcp.properties;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;
import com.jalrivio.ruskin.ui.solo2.Solo2rtClientModel;
import com.jalrivio.ruskin.ui.views.navigator.model.DatasetTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.InstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.GlissandoTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.WinchTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 *
 *
 * Supplies information about Objects (files) currently selected in the navigator.
 *
 */
@SuppressWarnings("restriction")
public class SelectionInformationSourceProvider extends AbstractSourceProvider {

    private static final Logger LOG = Logger.getLogger(SelectionInformationSourceProvider.class);

    /**
     * 	 A static Set of all existing class instances created during the lifespan of the program.
     * 	 Each instance is removed again when it is disposed.
     */
    private static final Set<SelectionInformationSourceProvider> PROVIDERS = new HashSet<>();

    /**
     * Key under which the flag list is stored in the state map and the only source name reported
     * to the workbench.
     */
    public static final String SELECTION_INFORMATION_VARIABLE = "selectionInformation";

    /**
     * Holds the single source name; getCurrentState stores under index 0, and
     * getProvidedSourceNames hands out a copy so callers cannot alter this array.
     */
    private static final String[] PROVIDED_SOURCE_NAMES = new String[] {SELECTION_INFORMATION_VARIABLE};

    /**
     * These strings are the values placed in the published list, so renaming one changes what
     * consumers of the variable see. The annotation flags are written only for RSKDataset
     * selections.
     */
    private static final String ANNOTATION_ATMOSPHERE = "has atmosphere annotations";
    private static final String ANNOTATION_COMMENT = "has comment annotations";
    private static final String ANNOTATION_GPS = "has gps annotations";
    private static final String ANNOTATION_GPSCELL = "has gps_cell annotations";
    private static final String ANNOTATION_UPCAST = "has upcast annotations";
    private static final String ANNOTATION_DOWNCAST = "has downcast annotations";
    private static final String ANNOTATION_PROFILE = "has profile annotations";
    /**
     * Export flags start true and are cleared by any selected dataset that does not support them,
     * so a flag survives only if every selected dataset allows it.
     */
    private static final String CONCATENATE = "concatenation allowed";
    private static final String BINARY = "binary export allowed";
    private static final String XLSX = "xlsx export allowed";
    private static final String ODV = "odv export allowed";
    private static final String TEXT = "text export allowed";
    private static final String XLS = "xls export allowed";
    private static final String MATLAB = "matlab export allowed";
    private static final String RTEXT_RAW = "rtext raw export allowed";
    private static final String RTEXT_ENGINEERING = "rtext engineering export allowed";
    private static final String RTEXT_BURST_RAW = "rtext burst raw export allowed";
    private static final String RTEXT_BURST_ENGINEERING = "rtext burst engineering export allowed";
    private static final String RTEXT_TWR_WAVE = "rtext twr wave export allowed";
    private static final String RTEXT_TWR_TIDE = "rtext twr tide export allowed";

    /**
     * Instrument flags, most of them ANDed across the selected instruments; DOWNLOADING is the
     * exception and reflects only the last instrument checked.
     */
    private static final String SIMULATED = "simulated instrument";
    private static final String TCP = "tcp connected instrument";
    private static final String SERIAL = "serial connected instrument";
    private static final String DOWNLOADABLE = "downloadable instrument";
    private static final String UPDATEABLE = "updateable instrument";
    private static final String CONFIGURABLE = "configurable instrument";
    private static final String OPH_INSTRUMENT = "oph instrument";
    private static final String DOWNLOADING = "downloading";

    /**
     * Collection markers are set whenever the selection consists entirely of nodes of the matching
     * class.
     */
    private static final String DATASET_COLLECTION = "dataset collection";

    private static final String INSTRUMENT_COLLECTION = "instrument collection";
    private static final String WINCH_COLLECTION = "winch collection";
    private static final String GLISSANDO_COLLECTION = "glissando collection";

    /**
     *
     * Selection Listener to register with the selection service of the current workbench window.
     * Fires a sourceChange event whenever some selection in the navigator goes through.
     *
     */
    ISelectionListener selectionListener = (part, selection) -> {
        // Selections posted by other parts are ignored, so the published state only follows the
        // navigator.
        if (part instanceof NavigatorView) {
            // getCurrentState rereads the selection from the selection service rather than using
            // the selection argument, then the change is fired for the workbench source priority.
            fireSourceChanged(ISources.WORKBENCH, getCurrentState());
            this.refreshSelectionSensitiveLabels();
        }
    };

    /**
     * Reused across calls: getCurrentState overwrites its one entry and returns this same map
     * instance each time.
     */
    private final Map<String, List<String>> stateMap = new HashMap<>();

    /**
     *  Static method for registering all existing Provider instances
     *  To be called after any event that changes the list of possible anchors for selection events,
     *  such as an instrument being added.
     */
    public static final void registerProviders() {
        try {
            // With no running workbench, window or selection service this returns silently;
            // instances stay in PROVIDERS and are attached by a later call once a window exists.
            if (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench() == null
                    || PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null
                    || PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService() == null) {
                return;
            }
            // Re-adds the listener of every live instance, not just a new one, so calling this
            // after the navigator's anchors change reattaches all providers.
            for (SelectionInformationSourceProvider p : PROVIDERS) {
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService()
                .addPostSelectionListener(p.selectionListener);
            }
        } catch (Exception e) {
            // Failures are only logged, so the constructor and other callers never see an
            // exception from registration.
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     *
     * Construct and register the listener.
     *
     */
    public SelectionInformationSourceProvider() {
        // Added to the set before registering so this new instance is included in the registration
        // loop.
        PROVIDERS.add(this);
        registerProviders();
    }

    /**
     *
     * Disposes the listener.
     *
     */
    @Override
    public void dispose() {
        try {
            if (PlatformUI.isWorkbenchRunning()
                    && PlatformUI.getWorkbench() != null
                    && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
                // Removal targets the service of the window that is active at disposal time.
                ISelectionService service = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService();
                if (service != null) {
                    service.removePostSelectionListener(selectionListener);
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        // The listener is dropped and the instance leaves PROVIDERS, so later registerProviders
        // calls no longer touch it; the instance should not be used after this.
        selectionListener = null;

        PROVIDERS.remove(this);
    }

    /**
     * Refreshes the UI elements of the barometer correction command after a selection change.
     *
     */
    private void refreshSelectionSensitiveLabels() {
        try {
            if (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench() == null) {
                return;
            }

            ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
            if (commandService != null) {
                // A null filter asks the command service to refresh every UI element bound to this
                // command id, letting its labels follow the new selection.
                commandService.refreshElements("com.jalrivio.ruskin.rcp.command.barometer.correction", null);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     *
     * @return This method is for retrieving the initial state for one of the sources provided by this provider
     * (to which this provider is registered within the extension point org.eclipse.ui.services).
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Map<String, List<String>> getCurrentState() {
        // Recomputed on every call, so the state always reflects the selection at that moment
        // rather than a cached value.
        stateMap.put(PROVIDED_SOURCE_NAMES[0], getSelectionInformation());
        return stateMap;
    }

    @Override
    public String[] getProvidedSourceNames() {
        return PROVIDED_SOURCE_NAMES.clone();
    }

    /**
     *
     * @return class and/or nature of the currently selected objects
     */
    private List<String> getSelectionInformation() {

        // An empty list means no flags; it is returned when any workbench piece is missing, the
        // selection is not structured, or an exception is logged below.
        List<String> values = new ArrayList<>();

        try {

            if (!PlatformUI.isWorkbenchRunning()
                    || PlatformUI.getWorkbench() == null
                    || PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null) {
                return values;
            }

            ISelectionService service = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService();
            if (service == null) {
                return values;
            }

            ISelection selection = service.getSelection();
            if (!(selection instanceof IStructuredSelection)) {
                return values;
            }

            IStructuredSelection structuredSelection =  (IStructuredSelection)selection;
            Object[] selections = structuredSelection.toArray();

            // Null here means the selection is empty or mixes classes, which setClassFlags turns
            // into an empty list.
            Class<?> selectionClass = this.getSelectionClass(selections);

            return this.setClassFlags(selections, selectionClass);

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        return values;

    }

    /**
     * @return selection class if all selected items are of the same class or null if else.
     */
    private Class<?> getSelectionClass(Object [] selections) {

        // An empty selection has no reference class, so it is treated like a mixed one.
        if (selections.length == 0) {
            return null;
        }

        Class<?> selectionClass = selections[0].getClass();

        for (Object selection : selections) {
            // Exact class comparison: a DatasetTreeNode selected with an InstrumentTreeNode
            // returns null, as does a node selected with a subclass of its own class.
            if (selectionClass != selection.getClass()) {
                return null;
            }
        }

        return selectionClass;

    }

    /**
     *
     * Returns the names of all flags that are set for the selected items of the given class.
     *
     */
    private List<String> setClassFlags(Object[] selections, Class<?> selectionClass) throws RBRInstrumentException {

        List<String> values = new ArrayList<>();

        // Mixed or empty selections publish no flags at all, not even a collection marker.
        if (selectionClass == null) {
            return values;
        }

        Map<String, Boolean> valueMap = new HashMap<>();

        // Class.equals matches the exact class only, so subclasses of these node types fall
        // through and produce no flags.
        if (selectionClass.equals(DatasetTreeNode.class)) {
            this.setDatasetNodeFlags(selections, valueMap);
        } else if (selectionClass.equals(InstrumentTreeNode.class)) {
            this.setInstrumentNodeFlags(selections, valueMap);
        } else if (selectionClass.equals(WinchTreeNode.class)) {
            valueMap.put(WINCH_COLLECTION, Boolean.TRUE);
        } else if (selectionClass.equals(GlissandoTreeNode.class)) {
            valueMap.put(GLISSANDO_COLLECTION, Boolean.TRUE);
        }

        // Only true entries are emitted; the list order follows HashMap iteration and so is
        // unspecified.
        for (Map.Entry<String, Boolean> entry : valueMap.entrySet()) {
            if (entry.getValue().booleanValue()) {
                values.add(entry.getKey());
            }
        }

        return values;

    }

    private void setInstrumentNodeFlags(Object[] selections, Map<String, Boolean> valueMap) throws RBRInstrumentException {
        // Each flag starts true and is ANDed with every instrument in turn; INSTRUMENT_COLLECTION
        // stays true for any instrument selection.
        valueMap.put(INSTRUMENT_COLLECTION, Boolean.TRUE);
        valueMap.put(SIMULATED, Boolean.TRUE);
        valueMap.put(TCP, Boolean.TRUE);
        valueMap.put(SERIAL, Boolean.TRUE);
        valueMap.put(DOWNLOADABLE, Boolean.TRUE);
        valueMap.put(UPDATEABLE, Boolean.TRUE);
        valueMap.put(CONFIGURABLE, Boolean.TRUE);
        valueMap.put(OPH_INSTRUMENT, Boolean.TRUE);
        for (Object selection : selections) {
            // The cast relies on setClassFlags passing only arrays whose elements are all exactly
            // InstrumentTreeNode.
            InstrumentTreeNode node = (InstrumentTreeNode) selection;
            IInstrument instrument = node.getInstrument();
            valueMap.put(OPH_INSTRUMENT, valueMap.get(OPH_INSTRUMENT).booleanValue() && (instrument instanceof OpHClientModel));
            valueMap.put(SIMULATED, valueMap.get(SIMULATED).booleanValue() && instrument.isSimulated());
            valueMap.put(DOWNLOADABLE, valueMap.get(DOWNLOADABLE).booleanValue() && !instrument.isSimulated() &&
                    instrument.isSupported() && !(instrument instanceof Solo2rtClientModel) && instrument.isDownloadAvailable());
            // Overwritten on each pass, so the last instrument decides; progress of 0 or 100
            // counts as not downloading, 50 counts as downloading.
            valueMap.put(DOWNLOADING, instrument.getDownloadProgress() > 0 && instrument.getDownloadProgress() < 100);
            // Short-circuiting means the ClientL2Model casts and the FirmwareService lookup run
            // only after the cheaper checks pass, and are skipped for all later instruments once
            // the flag is false.
            valueMap.put(UPDATEABLE, valueMap.get(UPDATEABLE).booleanValue() && !instrument.isSimulated() && instrument.isLocal() && (instrument instanceof ClientL2Model) &&
                    ((ClientL2Model) instrument).isFirmwareUpdateAllowed() && FirmwareService.isUpdateAvailable(instrument.getSerialID(),
                            ((ClientL2Model) instrument).getFirmwareType().getTypeInteger(), ((ClientL2Model) instrument).getPCBVersion()));
            // Requires a local, non-simulated ClientL2Model whose development-kit status is
            // decided by canDisplayDevelopmentKitDialog.
            valueMap.put(CONFIGURABLE, valueMap.get(CONFIGURABLE).booleanValue() && !instrument.isSimulated() && instrument.isLocal() && (instrument instanceof ClientL2Model) &&
                    canDisplayDevelopmentKitDialog((ClientL2Model) instrument));
            // SERIAL and TCP are opposite per instrument, so selecting one network and one serial
            // instrument clears both.
            valueMap.put(SERIAL, valueMap.get(SERIAL).booleanValue() && !instrument.isConnectedViaNetwork());
            valueMap.put(TCP, valueMap.get(TCP).booleanValue() && instrument.isConnectedViaNetwork());
        }
    }

    private void setDatasetNodeFlags(Object[] selections, Map<String, Boolean> valueMap) {
        // Exports are evaluated before the combine check; the two writers touch disjoint keys, so
        // their order does not change the result.
        valueMap.put(DATASET_COLLECTION, Boolean.TRUE);
        this.setDatasetExportFlags(selections, valueMap);
        this.setDatasetCombineFlag(selections, valueMap);

    }

    private void setDatasetCombineFlag(Object[] selections, Map<String, Boolean> valueMap) {

        // Concatenation needs exactly two datasets; one or three selected leaves the flag false
        // and skips the checks below.
        valueMap.put(CONCATENATE, selections.length == 2);

        if (valueMap.get(CONCATENATE).booleanValue()) { // only datasets of the same instrument can be combined; for gen3.5+ instruments the headers must match as well
            // Datasets of these database types are never combinable.
            Set<DBType> nonCombinableDBTypes = EnumSet.of(DBType.EASYPARSE, DBType.EPDESKTOP, DBType.LIVE);

            // The first dataset's logger serial is the reference every selected dataset must
            // match.
            int selectedLoggerSerial = ((DatasetTreeNode)selections[0]).getDataset().getLoggerSerial();

            // These hold the previous dataset's values, so the header and duplicate checks apply
            // only from the second dataset on and only when the previous one was generation 3.5 or
            // 4.
            boolean isGen4Instrument = false;
            int scheduleHash = 0;
            long datasetID = 0;

            boolean combineable = true;
            for (Object selection : selections) {
                DatasetTreeNode node = (DatasetTreeNode) selection;
                IDataset dataset = node.getDataset();

                // Any non-RSK dataset makes the pair non-combinable.
                if (!combineable || !(dataset instanceof RSKDataset)) {
                    combineable = false;
                    break;
                }

                RSKDataset l2Dataset = (RSKDataset) dataset;
                // Also requires rows in the downloads table for each dataset.
                combineable = l2Dataset.getLoggerSerial() == selectedLoggerSerial
                        && !nonCombinableDBTypes.contains(l2Dataset.getDbType())
                        && l2Dataset.hasDataInDownloadsTable();

                if (!combineable) {
                    break;
                }

                if (isGen4Instrument) {
                    // Differing sampling schedule hashes mean mismatched headers.
                    if (l2Dataset.getSamplingScheduleHash(1) != scheduleHash) {
                        LOG.error("cannot combine selected files, headers are not matching");
                        combineable = false;
                        break;
                    }
                    // Equal first sample times are treated as the same dataset selected twice.
                    if (l2Dataset.getFirstSampleTime() == datasetID) {
                        LOG.error("selected files contains same dataset");
                        combineable = false;
                        break;
                    }
                }

                // Stored after the checks so the next iteration compares against this dataset.
                isGen4Instrument = l2Dataset.getFirmwareType().isGeneration3_5() || l2Dataset.getFirmwareType().isGeneration4();
                scheduleHash = l2Dataset.getSamplingScheduleHash(1);
                datasetID = l2Dataset.getFirstSampleTime();
            }

            valueMap.put(CONCATENATE, combineable);
            return;
        }

    }

    /**
     *
     * Can help decide the enabled state of export options for example.
     * Assumes that all items inside <tt>selections</tt> are of nature <tt>DatasetTreeNode</tt>.
     *
     */
    private void setDatasetExportFlags(Object[] selections, Map<String, Boolean> valueMap) {

        // Every export starts allowed and each selected dataset can only clear flags, never
        // restore them.
        valueMap.put(BINARY, Boolean.TRUE);
        valueMap.put(XLSX, Boolean.TRUE);
        valueMap.put(ODV, Boolean.TRUE);
        valueMap.put(TEXT, Boolean.TRUE);
        valueMap.put(MATLAB, Boolean.TRUE);
        valueMap.put(XLS, Boolean.TRUE);
        valueMap.put(RTEXT_RAW, Boolean.TRUE);
        valueMap.put(RTEXT_ENGINEERING, Boolean.TRUE);
        valueMap.put(RTEXT_BURST_RAW, Boolean.TRUE);
        valueMap.put(RTEXT_BURST_ENGINEERING, Boolean.TRUE);
        valueMap.put(RTEXT_TWR_WAVE, Boolean.TRUE);
        valueMap.put(RTEXT_TWR_TIDE, Boolean.TRUE);

        for (Object selection : selections) {

            DatasetTreeNode node = (DatasetTreeNode) selection;
            IDataset dataset = node.getDataset();

            // RSK datasets clear all legacy formats and non-RSK datasets clear BINARY, XLSX and
            // TEXT, so a selection mixing both kinds keeps only ODV among these groups.
            if (dataset instanceof RSKDataset) {
                this.setL2DatasetFlags(valueMap, dataset);
                this.disableLegacyFlags(valueMap, dataset);
            } else {
                valueMap.put(BINARY, Boolean.FALSE);
                valueMap.put(XLSX, Boolean.FALSE);
                valueMap.put(TEXT, Boolean.FALSE);
            }

            // TWR wave and tide exports need wave data in every selected dataset.
            if (!dataset.hasWaveData()) {
                valueMap.put(RTEXT_TWR_WAVE, Boolean.FALSE);
                valueMap.put(RTEXT_TWR_TIDE, Boolean.FALSE);
            }

            List<IBurst> bursts = dataset.getBursts();
            // Burst engineering export is cleared when a dataset has no bursts and is either not
            // an RSKDataset or has neither wave data nor BURST sampling mode.
            if ((bursts == null || bursts.isEmpty()) &&
                    (!(dataset instanceof RSKDataset) ||
                            (!((RSKDataset) dataset).hasWaveData() && !((RSKDataset) dataset).getSamplingMode().equals(SamplingMode.BURST)))) {
                valueMap.put(RTEXT_BURST_ENGINEERING, Boolean.FALSE);
            }
        }
    }

    private void setL2DatasetFlags(Map<String, Boolean> valueMap, IDataset dataset) {

        // The cast relies on the caller having checked instanceof RSKDataset.
        RSKDataset dts = (RSKDataset) dataset;
        this.setAnnotationFlags(valueMap, dts);

        // Each database type can clear a different format; only one branch applies per dataset.
        switch (dts.getDbType()) {

        case EASYPARSE:
        case EPDESKTOP:
            // EASYPARSE and EPDESKTOP files below database version 2.10.0 lose binary export.
            if (dts.getDBVersion().isEarlierThan(DBVersion.V_2_10_0)) {
                valueMap.put(BINARY, Boolean.FALSE);
            }
            break;

        case TCAL:
            valueMap.put(XLSX, Boolean.FALSE);
            break;

        case LIVE:
            valueMap.put(BINARY, Boolean.FALSE);
            break;

        default:
            // Other types below database version 1.6.2 lose XLSX export.
            if (dts.getDBVersion().isEarlierThan(DBVersion.V_1_6_2)) {
                valueMap.put(XLSX, Boolean.FALSE);
            }
            break;
        }

    }

    /**
     *  Records whether annotations of the specified types are available.
     */
    private void setAnnotationFlags(Map<String, Boolean> valueMap, RSKDataset dts) {

        // These are plain puts, not ANDed, so with several datasets the last RSKDataset processed
        // decides each annotation flag.
        valueMap.put(ANNOTATION_ATMOSPHERE, dts.hasAnnotationType(AnnotationType.ATMOSPHERE));
        valueMap.put(ANNOTATION_COMMENT, dts.hasAnnotationType(AnnotationType.COMMENT));
        valueMap.put(ANNOTATION_GPS, dts.hasAnnotationType(AnnotationType.GPS));
        valueMap.put(ANNOTATION_GPSCELL, dts.hasAnnotationType(AnnotationType.CELL_GPS));
        valueMap.put(ANNOTATION_UPCAST, dts.hasAnnotationType(AnnotationType.UPCAST));
        valueMap.put(ANNOTATION_DOWNCAST, dts.hasAnnotationType(AnnotationType.DOWNCAST));
        valueMap.put(ANNOTATION_PROFILE, dts.hasAnnotationType(AnnotationType.PROFILE));

    }

    private void disableLegacyFlags(Map<String, Boolean> valueMap, IDataset dataset) {
        // Clears the eight legacy and RText export flags set up in setDatasetExportFlags.
        valueMap.put(MATLAB, Boolean.FALSE);
        valueMap.put(XLS, Boolean.FALSE);
        valueMap.put(RTEXT_RAW, Boolean.FALSE);
        valueMap.put(RTEXT_ENGINEERING, Boolean.FALSE);
        valueMap.put(RTEXT_BURST_RAW, Boolean.FALSE);
        valueMap.put(RTEXT_BURST_ENGINEERING, Boolean.FALSE);
        valueMap.put(RTEXT_TWR_WAVE, Boolean.FALSE);
        valueMap.put(RTEXT_TWR_TIDE, Boolean.FALSE);
    }

    private boolean canDisplayDevelopmentKitDialog(ClientL2Model instrument) {

        // With a live Salesforce connection the instrument's own development-kit flag decides;
        // otherwise the product code check stands in.
        if (SalesforceConnection.isConnected()) { // NOPMD
            return instrument.isDevelopmentKit();
        }

        return isSevenDigitPartNumber(instrument);

    }

    private boolean isSevenDigitPartNumber(ClientL2Model instrument) {
        // Tests only the first seven characters against a signed decimal pattern: "1234567X" gives
        // true, "-123456" and "12.3456" also match, and a code shorter than seven characters gives
        // false.
        if (instrument.getProductCode().length() >= 7 && instrument.getProductCode().substring(0, 7).matches("-?\\d+(\\.\\d+)?")) {
            return true;
        }

        return false;
    }
}
