/*
 * Lets a user pick a time window and a pcal reference source, then writes that source's readings
 * into a new RSK file. createDialogArea builds date and time pickers prefilled from two fixed
 * millisecond defaults, and fills the source combo from MensorDatabaseManager. The sources list is
 * kept in the same order as the combo items, so a selection index maps directly to a PcalSource.
 * okPressed validates the input, asks for a save path, removes any file already at that path and
 * calls downloadAndCreateRsk. That method fetches the readings and writes dataset, instrument,
 * channel group, schedule, channel and samples into the file, in that order. Failures are logged
 * and shown in the title area while the dialog stays open.
 */
package com.jalrivio.ruskin.ui.developer;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog to download pcal source data into an RSK file.
 */
public class SourceDataDownloadDialog extends RBRTitleAreaDialog {
    private static final Logger LOG = Logger.getLogger(SourceDataDownloadDialog.class);

    /**
     * Epoch milliseconds that prefill the start and end pickers.
     */
    private static final long DEFAULT_START_MS = 1_773_915_151_000L;
    private static final long DEFAULT_END_MS = 1_774_022_210_437L;

    private DateTime startDate, startTime;
    private DateTime endDate, endTime;
    private Combo sourceCombo;

    /**
     * Holds the same sources, in the same order, as sourceCombo's items. If loading fails it stays
     * empty, the combo has no selection, and okPressed stops before indexing into it.
     */
    private List<PcalSource> sources = new ArrayList<>();

    /**
     * Opens the dialog without looking at its return code; all work happens inside okPressed.
     */
    public static void openDialog(Shell parent) {
        SourceDataDownloadDialog dialog = new SourceDataDownloadDialog(parent);
        dialog.open();
    }

    public SourceDataDownloadDialog(Shell parentShell) {
        super(parentShell, "Source Data Download",
                "Download reference source data from pcal database into an RSK file");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout containerLayout = new GridLayout(1, false);
        containerLayout.marginWidth = 10;
        containerLayout.marginHeight = 10;
        containerLayout.verticalSpacing = 8;
        container.setLayout(containerLayout);

        // Time range
        Group timeGroup = new Group(container, SWT.NONE);
        timeGroup.setText("Time Range");
        // Three columns hold a label, a date picker and a time picker on each row.
        timeGroup.setLayout(new GridLayout(3, false));
        timeGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Calendar.getInstance uses the default time zone, as getEpochMs does. Untouched widgets
        // therefore map back to the defaults, except that milliseconds are dropped, so the end
        // value comes back 437 ms lower than DEFAULT_END_MS.
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(DEFAULT_START_MS);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(DEFAULT_END_MS);

        new Label(timeGroup, SWT.NONE).setText("Start:");
        startDate = new DateTime(timeGroup, SWT.DATE | SWT.DROP_DOWN);
        // Calendar.MONTH and SWT DateTime months are both zero-based, so the value is passed
        // without adjustment.
        startDate.setDate(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
        startTime = new DateTime(timeGroup, SWT.TIME);
        startTime.setTime(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), startCal.get(Calendar.SECOND));

        new Label(timeGroup, SWT.NONE).setText("End:");
        endDate = new DateTime(timeGroup, SWT.DATE | SWT.DROP_DOWN);
        endDate.setDate(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH));
        endTime = new DateTime(timeGroup, SWT.TIME);
        endTime.setTime(endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), endCal.get(Calendar.SECOND));

        // Source selector
        Group sourceGroup = new Group(container, SWT.NONE);
        sourceGroup.setText("Reference Source");
        sourceGroup.setLayout(new GridLayout(2, false));
        sourceGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        new Label(sourceGroup, SWT.NONE).setText("Source:");
        sourceCombo = new Combo(sourceGroup, SWT.READ_ONLY);
        sourceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // This must run after sourceCombo exists, because populateSources adds items to it.
        populateSources();

        return container;
    }

    /**
     * Fills sources and the combo from the pcal database. A closed connection or any exception
     * only sets an error message and leaves the combo empty, so the dialog still opens.
     */
    private void populateSources() {
        try {
            MensorDatabaseManager manager = MensorDatabaseManager.get();
            if (!manager.isConnectionOpen()) {
                setErrorMessage("Cannot connect to pcal database");
                return;
            }

            sources = manager.getSources();
            for (PcalSource source : sources) {
                // Each item looks like "name (ID: 7)"; the ID keeps sources with the same name
                // apart.
                String displayName = String.format("%s (ID: %d)", source.getDBName(), source.getId());
                sourceCombo.add(displayName);
            }

            // The first source is preselected so Download can be pressed straight away.
            if (!sources.isEmpty()) {
                sourceCombo.select(0);
            }
        } catch (Exception e) {
            LOG.error("Failed to load pcal sources", e);
            setErrorMessage("Failed to load sources: " + e.getMessage());
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Download", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        if (sourceCombo.getSelectionIndex() < 0) {
            setErrorMessage("Please select a source");
            return;
        }

        long startMs = getEpochMs(startDate, startTime);
        long endMs = getEpochMs(endDate, endTime);

        // Equal times are rejected too; because the widgets have one-second resolution, the range
        // must span at least one second.
        if (startMs >= endMs) {
            setErrorMessage("Start time must be before end time");
            return;
        }

        PcalSource selectedSource = sources.get(sourceCombo.getSelectionIndex());

        // Dots in the source name become underscores and the end time in ms is appended, so name
        // "a.b" with endMs 5000 gives "a_b_5000.rsk".
        String defaultFileName = String.format("%s_%d.rsk",
                selectedSource.getDBName().replace(".", "_"),
                endMs);
        FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
        fileDialog.setFilterNames(new String[] { "RSK Files (*.rsk)" });
        fileDialog.setFilterExtensions(new String[] { "*.rsk" });
        fileDialog.setFileName(defaultFileName);
        // With overwrite set, the file dialog asks for confirmation before returning a path that
        // already exists.
        fileDialog.setOverwrite(true);

        String filePath = fileDialog.open();
        // A null path means the file dialog was cancelled; the source dialog stays open.
        if (filePath == null) {
            return;
        }

        // Delete existing file so we create a fresh one
        File file = new File(filePath);
        // The deletion happens before the download, so if the download then fails, the earlier
        // file at this path is already gone.
        if (file.exists()) {
            file.delete();
        }

        try {
            // Closing happens only after the RSK is written and the confirmation is shown; any
            // exception keeps the dialog open so the user can retry.
            downloadAndCreateRsk(filePath, startMs, endMs, selectedSource);
            MessageDialog.openInformation(getShell(), "Download Complete",
                    String.format("RSK file created: %s", filePath));
            super.okPressed();
        } catch (Exception e) {
            LOG.error("Failed to create RSK file", e);
            setErrorMessage("Download failed: " + e.getMessage());
        }
    }

    /**
     * Fetches the readings before creating the file, so an empty result throws to okPressed
     * without writing an RSK. The file's content is built from the fetched readings, one pressure
     * channel and a continuous schedule.
     */
    private void downloadAndCreateRsk(String filePath, long startMs, long endMs, PcalSource source) {
        MensorDatabaseManager manager = MensorDatabaseManager.get();
        List<ReferenceData> data = manager.getData(startMs, endMs, source.getId());

        if (data.isEmpty()) {
            throw new RuntimeException("No data found for the selected source and time range");
        }

        // Determine sampling period from data
        long samplingPeriod = 1000L; // default 1 second
        // The period is the gap between the first two timestamps, so readings at 1000 and 1250
        // give 250; a single reading keeps the default 1000. Later gaps are not checked.
        if (data.size() > 1) {
            samplingPeriod = data.get(1).getTstamp() - data.get(0).getTstamp();
        }

        // Create the RSK file
        RskFileManager rsk = RskFileManager.create(filePath);
        // The finally block closes the file even when a later insert throws.
        try {
            // Write DBInfo
            rsk.insertDBInfo("EPdesktop");

            // Create dataset
            int datasetId = rsk.initializeDataset(source.getDBName());

            // Create instrument
            Instrument instrument = new Instrument(
                    1,
                    0,
                    source.getDBName(),
                    null,
                    FirmwareVersion.of("1.0.0"),
                    null);
            int instrumentId = rsk.initializeInstrument(datasetId, instrument);

            // Create channel group
            String groupLabel = "Reference";
            // The label "Reference" ties the group to the schedule below and is used again to look
            // up the group's ID.
            rsk.addChannelGroup(groupLabel);

            // Create schedule
            Schedule schedule = new ContinuousSchedule(groupLabel, samplingPeriod, "off");
            schedule.setChannelGroupLabels(new ArrayList<>(List.of(groupLabel)));
            schedule.setStored(true);
            int scheduleId = rsk.insertSchedule(datasetId, instrumentId, schedule);

            // Create a generic channel for this source data
            Channel channel = new ChannelBuilder()
                    .withOrder(1)
                    .withSerialId(source.getId())
                    .withShortName("pres000")
                    .withLongName("Pressure")
                    .withUnits("dbar")
                    .withLongNamePlainText("Pressure")
                    .withUnitsPlainText("dbar")
                    .withNature(ChannelNature.MEASURED)
                    .withLabel("Pressure")
                    .build();
            // The generated channel ID is stored on the channel before insertInstrumentChannel
            // receives it.
            channel.setId(rsk.insertChannel(channel));

            // Insert instrument channel
            int instrumentChannelId = rsk.insertInstrumentChannel(datasetId, instrumentId, -1, channel);

            // Assign channel to group
            rsk.addChannelGroupChannel(rsk.getChannelGroupId(groupLabel), instrumentChannelId);

            // Convert ReferenceData to Samples
            SortedSet<Sample> samples = new TreeSet<>();
            for (ReferenceData rd : data) {
                Sample sample = new Sample(rd.getTstamp());
                // Reading index 1 matches the channel's order of 1 and the single entry in
                // channelIndices.
                sample.setReading(1, rd.getValue());
                samples.add(sample);
            }

            // Insert samples into RSK
            int[] channelIndices = new int[] { 1 };
            int count = rsk.insertSampleData(datasetId, scheduleId, samples, channelIndices);

            LOG.info(String.format("Source data download: wrote %d samples to %s", count, filePath));
        } finally {
            rsk.close();
        }
    }

    /**
     * Combines a date widget and a time widget into epoch milliseconds in the default time zone,
     * with the milliseconds zeroed. Both getMonth and Calendar.MONTH are zero-based, so no offset
     * is needed.
     */
    private long getEpochMs(DateTime dateWidget, DateTime timeWidget) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, dateWidget.getYear());
        cal.set(Calendar.MONTH, dateWidget.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, dateWidget.getDay());
        cal.set(Calendar.HOUR_OF_DAY, timeWidget.getHours());
        cal.set(Calendar.MINUTE, timeWidget.getMinutes());
        cal.set(Calendar.SECOND, timeWidget.getSeconds());
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
