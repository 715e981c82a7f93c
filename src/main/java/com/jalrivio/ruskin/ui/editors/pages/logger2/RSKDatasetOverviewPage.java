/*
 * Builds a read-only overview page for one logger dataset and fills it from that dataset.
 * createGeneralSection lays out up to four columns: logger details and marker counts; schedule and
 * simulation; a sampling group chosen by the dataset's mode plus a gate group; and valve and UV
 * antifouling details. Widgets are created once and kept in fields, and viewUpdate later writes
 * the dataset's values into them, so several update steps repeat the conditions that decided
 * whether their widget was built. Marker counts are computed on a background task and posted back
 * to the UI thread, and dispose cancels that task's future. The comment box writes edits back to
 * the dataset when saved.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.logger3.valve.ValveScheduleSegment;
import com.jalrivio.ruskin.data.model.marker.MarkerGroup;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.editors.pages.DatasetOverviewPropertyPage;
import com.jalrivio.ruskin.ui.jface.builders.TableViewerBuilder;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVPowerOptions;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.TableFactory;
import com.jalrivio.ruskin.ui.widgets.TextFactory;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.EnumSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.FormEditor;

public class RSKDatasetOverviewPage extends DatasetOverviewPropertyPage {

    /**
     * Logs failures of the background marker-count task started in updateAnnotations.
     */
    private static final Logger          LOG                                              = Logger.getLogger(RSKDatasetOverviewPage.class);

    /**
     * Future of the latest marker-count task. It is null until the first updateAnnotations call,
     * replaced on each later call, and cancelled in dispose.
     */
    private Future<?>                    statisticsFuture;

    /**
     * Page identifier passed to the superclass constructor together with TITLE.
     */
    private static final String          ID                                               = "DatasetOverviewPageID";

    private static final String          TITLE                                            = Messages.PropertiesEditor_DATASET_OVERVIEW;

    private static final String          MARKERS_GROUP_LABEL                              = Messages.RSKDatasetOverviewPage_MARKERS_GROUP_LABEL;

    private static final String          NUM_OF_DIAGNOSTICS_LABEL                         = Messages.RSKDatasetOverviewPage_NUM_OF_DIAGNOSTICS_LABEL;
    private static final String          NUM_OF_TRACE_LABEL                               = Messages.RSKDatasetOverviewPage_NUM_OF_TRACE_LABEL;

    private static final String          NUM_OF_WARNINGS_LABEL                            = Messages.RSKDatasetOverviewPage_NUM_OF_WARNINGS_LABEL;
    private static final String          NUM_OF_INFORMATION_LABEL                         = Messages.RSKDatasetOverviewPage_NUM_OF_INFORMATION_LABEL;
    private static final String          NUM_OF_ERRORS_LABEL                              = Messages.RSKDatasetOverviewPage_NUM_OF_ERRORS_LABEL;

    private static final String          LOGGER_GROUP_LABEL                               = Messages.RSKDatasetOverviewPage_LOGGER_GROUP_LABEL;
    private static final String          MODEL_LABEL                                      = Messages.RSKDatasetOverviewPage_MODEL_LABEL;
    private static final String          SERIAL_LABEL                                     = Messages.RSKDatasetOverviewPage_SERIAL_LABEL;
    private static final String          FIRMWARE_LABEL                                   = Messages.RSKDatasetOverviewPage_FIRMWARE_LABEL;

    private static final String          SCHEDULE_GROUP_LABEL                             = Messages.RSKDatasetOverviewPage_SCHEDULE_GROUP_LABEL;
    private static final String          PERIOD_LABEL                                     = Messages.RSKDatasetOverviewPage_PERIOD_LABEL;

    private static final String          AVERAGING_GROUP_LABEL                            = Messages.RSKDatasetOverviewPage_AVERAGING_GROUP_LABEL;
    private static final String          CONTINUOUS_GROUP_LABEL                           = Messages.RSKDatasetOverviewPage_CONTINUOUS_GROUP_LABEL;
    private static final String          AVERAGING_DURATION_LABEL                         = Messages.RSKDatasetOverviewPage_AVERAGING_DURATION_LABEL;
    private static final String          AVERAGING_INTERVAL_LABEL                         = Messages.RSKDatasetOverviewPage_AVERAGING_INTERVAL_LABEL;
    private static final String          AVERAGING_RATE_LABEL                             = Messages.RSKDatasetOverviewPage_AVERAGING_RATE_LABEL;

    private static final String          BURSTING_GROUP_LABEL                             = Messages.RSKDatasetOverviewPage_BURSTING_GROUP_LABEL;
    private static final String          BURSTING_COUNT_LABEL                             = Messages.RSKDatasetOverviewPage_BURSTING_COUNT_LABEL;
    private static final String          BURSTING_INTERVAL_LABEL                          = Messages.RSKDatasetOverviewPage_BURSTING_INTERVAL_LABEL;
    private static final String          BURSTING_RATE_LABEL                              = Messages.RSKDatasetOverviewPage_BURSTING_RATE_LABEL;

    private static final String          FILE_GROUP                                       = Messages.DatasetOverviewPropertyPage_FILE_GROUP;

    private static final String          GATE_LABEL                                       = Messages.RSKDatasetOverviewPage_GATE_LABEL;
    private static final String          GATE_GROUP_LABEL                                 = Messages.RSKDatasetOverviewPage_GATE_GROUP_LABEL;

    private static final String          THRESHOLDING_CHANNEL_LABEL                       = Messages.RSKDatasetOverviewPage_THRESHOLDING_CHANNEL_LABEL;
    private static final String          THRESHOLDING_CONDITION_LABEL                     = Messages.RSKDatasetOverviewPage_THRESHOLDING_CONDITION_LABEL;
    private static final String          THRESHOLDING_INTERVAL_LABEL                      = Messages.RSKDatasetOverviewPage_THRESHOLDING_INTERVAL_LABEL;

    private static final String          REGIMES_GROUP_LABEL                              = Messages.RSKDatasetOverviewPage_REGIMES_GROUP_LABEL;
    private static final String          REGIME_GROUP_LABEL                               = Messages.RSKDatasetOverviewPage_REGIME_GROUP_LABEL;
    private static final String          REGIME_BINSIZE_LABEL                             = Messages.RSKDatasetOverviewPage_REGIME_BINSIZE_LABEL;
    private static final String          REGIME_BOUNDARY_LABEL                            = Messages.RSKDatasetOverviewPage_REGIME_BOUNDARY_LABEL;
    private static final String          REGIME_PERIOD_LABEL                              = Messages.RSKDatasetOverviewPage_REGIME_PERIOD_LABEL;

    private static final String          COMMENT_GROUP_LABEL                              = Messages.RSKDatasetOverviewPage_COMMENT_GROUP_LABEL;
    private static final String          SIMULATION_GROUP_LABEL                           = Messages.RSKDatasetOverviewPage_SIMULATION_GROUP_LABEL;
    private static final String          SIMULATED_DATA_LABEL                             = Messages.RSKDatasetOverviewPage_SIMULATED_DATA_LABEL;

    /**
     * Prefix for the coefficient column headers in the calibration table; column i is titled with
     * this prefix plus i, giving C0, C1, C2 and so on.
     */
    private static final String          COEFFICIENT_LABEL                                = "C";

    private static final String          DIRECTION_LABEL                                  = Messages.RSKDatasetOverviewPage_DIRECTION_LABEL;
    private static final String          FAST_PERIOD_LABEL                                = Messages.RSKDatasetOverviewPage_FAST_PERIOD_LABEL;
    private static final String          FAST_THRESHOLD_LABEL                             = Messages.RSKDatasetOverviewPage_FAST_THRESHOLD_LABEL;

    private static final String          SLOW_PERIOD_LABEL                                = Messages.RSKDatasetOverviewPage_SLOW_PERIOD_LABEL;
    private static final String          SLOW_THRESHOLD_LABEL                             = Messages.RSKDatasetOverviewPage_SLOW_THRESHOLD_LABEL;

    private static final String          SAMPLEMODE_LABEL                                 = Messages.ConfigurationPage_MODE_LABEL;
    private static final String          TIDE_GROUP_LABEL                                 = Messages.L2ScheduleTab_TIDE_SAMPLING_RADIO_LABEL;

    private static final String          VALVE_GROUP_LABEL                                = Messages.RSKDatasetOverviewPage_VALVE_GROUP_LABEL;
    private static final String          VALVE_SCHEDULE_DISABLED_LABEL                    = Messages.RSKDatasetOverviewPage_VALVE_SCHEDULE_DISABLED_LABEL;
    private static final String          VALVE_SCHEDULE_ENABLED_MARINE_LABEL              = Messages.RSKDatasetOverviewPage_VALVE_SCHEDULE_ENABLED_MARINE_LABEL;
    private static final String          VALVE_SCHEDULE_ENABLED_ATMOSPHERE_LABEL          = Messages.RSKDatasetOverviewPage_VALVE_SCHEDULE_ENABLED_ATMOSPHERE_LABEL;
    private static final String          VALVE_SCHEDULE_INTERVAL_LABEL                    = Messages.RSKDatasetOverviewPage_VALVE_SCHEDULE_INTERVAL_LABEL;
    private static final String          VALVE_SCHEDULE_DURATION_LABEL                    = Messages.RSKDatasetOverviewPage_VALVE_SCHEDULE_DURATION_LABEL;
    private static final String          VALVE_SCHEDULE_DELAY_LABEL                       = Messages.RSKDatasetOverviewPage_VALVE_SCHEDULE_DELAY_LABEL;
    private static final String          VALVE_SCHEDULE_UNIFORM_LABEL                     = Messages.RSKDatasetOverviewPage_VALVE_SCHEDULE_UNIFORM_LABEL;
    private static final String          VALVE_SCHEDULE_SEGMENTED_LABEL                   = Messages.RSKDatasetOverviewPage_VALVE_SCHEDULE_SEGMENTED_LABEL;
    private static final String          VALVE_SCHEDULE_SEGMENTS_LABEL                    = Messages.RSKDatasetOverviewPage_VALVE_SCHEDULE_SEGMENTS_LABEL;

    private static final String          WAVE_GROUP_LABEL                                 = Messages.L2ScheduleTab_WAVE_SAMPLING_RADIO_LABEL;

    private static final String          UVANTIFOULING_GROUP_LABEL                        = Messages.RSKDatasetOverviewPage_UV_ANTIFOULING_GROUP_LABEL;
    private static final String          UVANTIFOULING_SCHEDULE_DUTYCYCLE_LABEL           = Messages.UVScheduleControl_SCHEDULE_CONTROL_POWERLEVEL_LABEL;
    private static final String          UVANTIFOULING_SCHEDULE_PWM_LABEL                 = "PWM (%)";

    private static final String          DEPLOYMENT_START_TIME_LABEL                      = Messages.RSKDatasetOverviewPage_DEPLOYMENT_START_TIME_LABEL;
    private static final String          DEPLOYMENT_TIME_OFFSET_LABEL                     = Messages.RSKDatasetOverviewPage_DEPLOYMENT_TIME_OFFSET_LABEL;
    private static final String          DEPLOYMENT_TIME_DRIFT_LABEL                      = Messages.RSKDatasetOverviewPage_DEPLOYMENT_TIME_DRIFT_LABEL;
    private static final String          DEPLOYMENT_FIRST_SAMPLE_TIME_LABEL               = Messages.RSKDatasetOverviewPage_DEPLOYMENT_FIRST_SAMPLE_TIME_LABEL;
    private static final String          DEPLOYMENT_LAST_SAMPLE_TIME_LABEL                = Messages.RSKDatasetOverviewPage_DEPLOYMENT_LAST_SAMPLE_TIME_LABEL;
    private static final String          DEPLOYMENT_FIRST_EVENT_TIME_LABEL                = Messages.RSKDatasetOverviewPage_DEPLOYMENT_FIRST_EVENT_TIME_LABEL;
    private static final String          DEPLOYMENT_LAST_EVENT_TIME_LABEL                 = Messages.RSKDatasetOverviewPage_DEPLOYMENT_LAST_EVENT_TIME_LABEL;

    /**
     * The dataset this page shows, kept with its RSKDataset type; the constructor passes the same
     * object to the superclass.
     */
    protected RSKDataset                 dataset;

    /**
     * Grid holding the column composites. Its column count comes from getNumberOfColumnsRequired,
     * and updateDatasetInformation re-packs it.
     */
    private Composite                    datasetComposite;

    private Text                         modelText;
    private Text                         serialNumberText;
    /**
     * Only createAverageGroup or createTideGroup assign the averaging texts, and only
     * createBurstGroup or createWaveGroup assign the bursting texts, so each pair stays null in
     * other sampling modes.
     */
    private Text                         averagingDurationText;
    private Text                         averagingIntervalText;
    private Text                         burstingCountText;
    private Text                         burstingIntervalText;

    /**
     * Marker count texts. The diagnostics text is created only with the factory role and the trace
     * text only in developer runs, and updateAnnotations checks the same roles before touching
     * them.
     */
    private Text                         numOfWarningsText;
    private Text                         numOfInformationText;
    private Text                         numOfTraceText;
    private Text                         numOfDiagnosticsText;
    private Text                         numOfErrorsText;

    /**
     * Labels whose wording updateSamplingInformation switches between rate and interval, depending
     * on whether the bursting interval is under 1000.
     */
    private Label                        averagingIntervalLabel;
    private Label                        burstingIntervalLabel;

    /**
     * Thresholding widgets, created only when thresholding is enabled; otherwise they stay null,
     * so updateThresholding tests the same flag before writing them.
     */
    private Text                         thresholdingChannelText;
    private Text                         thresholdingConditionText;
    private Text                         thresholdingIntervalText;
    private Text                         thresholdingValueText;

    /**
     * One text per regime, created in createRegimesGroup, where index i belongs to the regime with
     * id i + 1. These stay null unless the page was built in REGIMES mode.
     */
    private Text                         regimeBins[];
    private Text                         regimeBoundary[];
    private Text                         regimeSamplePeriod[];

    /**
     * Directional-sampling texts, created only by the DDSAMPLING group and filled by
     * populateDirectionalSamplingWidgets.
     */
    private Text                         fastPeriodText;
    private Text                         slowPeriodText;

    private Text                         fastThresholdText;
    private Text                         slowThresholdText;

    /**
     * createGateGroup creates gateText in every mode, while createScheduleGroup creates modeText
     * only in FETCHING mode.
     */
    private Text                         gateText;
    private Text                         modeText;
    /**
     * Time texts built by createScheduleGroup and written by updateSampleTime.
     */
    private Text                         utcOffsetText;
    private Text                         loggerDriftText;
    private Text                         firstSampleTimeText;
    private Text                         lastSampleTimeText;
    private Text                         firstEventTimeText;
    private Text                         lastEventTimeText;

    /**
     * Both the superclass and this class keep the dataset. No widgets are built here; the create
     * methods do that later.
     */
    public RSKDatasetOverviewPage(FormEditor editor, RSKDataset dataset) {
        super(editor, ID, TITLE, dataset);
        this.dataset = dataset;
    }

    @Override
    public void dispose() {
        // Cancels the marker-count future before the superclass disposes the page. Any text update
        // already posted to the display still passes through updateText, which skips widgets that
        // are no longer accessible.
        if (statisticsFuture != null) {
            statisticsFuture.cancel(true);
        }
        super.dispose();
    }

    @Override
    protected boolean containsExtendedCalibration() {
        return false;
    }

    /**
     * Builds the AGGREGATE group with three rows formatted once at build time. No widget is kept
     * in a field, so viewUpdate does not refresh these values.
     */
    private void createAggregateGroup(Composite parent) {
        Composite aggregateGroup = RBRGroup.get(parent, Messages.AGGREGATE);

        // Periods go through formatSamplingPeriod, so values under 1000 show as a frequency and
        // larger ones as a duration.
        RBRText.get(aggregateGroup, PERIOD_LABEL, formatSamplingPeriod(dataset.getSamplePeriod()));
        RBRText.get(aggregateGroup, Messages.MEASUREMENT_PERIOD, formatSamplingPeriod(dataset.getMeasurementPeriod()));
        RBRText.get(aggregateGroup, Messages.MEASUREMENT_COUNT, String.valueOf(dataset.getMeasurementCount()));
    }

    /**
     * Builds the AVERAGE group with period, averaging duration and averaging interval rows, each a
     * label beside a read-only text; updateSamplingInformation fills the values later.
     */
    private void createAverageGroup(Composite parent) {
        Group averagingGroup = GroupFactory.getGroup(parent, 2, AVERAGING_GROUP_LABEL);
        averagingGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        // Assigns the inherited period label and text. updateSamplingInformation writes the period
        // only when this label is non-null.
        samplingPeriodLabel = LabelFactory.getLabel(averagingGroup, PERIOD_LABEL);
        samplePeriodText = new Text(averagingGroup, SWT.BORDER | SWT.READ_ONLY);
        samplePeriodText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        LabelFactory.getLabel(averagingGroup, AVERAGING_DURATION_LABEL);
        averagingDurationText = new Text(averagingGroup, SWT.BORDER | SWT.READ_ONLY);
        averagingDurationText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        // Kept in a field because updateSamplingInformation swaps its wording between rate and
        // interval.
        averagingIntervalLabel = LabelFactory.getLabel(averagingGroup, AVERAGING_INTERVAL_LABEL);

        averagingIntervalText = new Text(averagingGroup, SWT.BORDER | SWT.READ_ONLY);
        averagingIntervalText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

    }

    /**
     * Builds the BURST group with period, bursting interval and bursting count rows, which
     * updateSamplingInformation fills later.
     */
    private void createBurstGroup(Composite parent) {
        Group burstingGroup = GroupFactory.getGroup(parent, 2, BURSTING_GROUP_LABEL);
        burstingGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        samplingPeriodLabel = LabelFactory.getLabel(burstingGroup, PERIOD_LABEL);
        samplingPeriodLabel.setText(PERIOD_LABEL);

        samplePeriodText = new Text(burstingGroup, SWT.BORDER | SWT.READ_ONLY);
        samplePeriodText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        // Kept so its text can switch to the rate wording when the interval is under 1000.
        burstingIntervalLabel = LabelFactory.getLabel(burstingGroup, BURSTING_INTERVAL_LABEL);

        burstingIntervalText = new Text(burstingGroup, SWT.BORDER | SWT.READ_ONLY);
        burstingIntervalText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        LabelFactory.getLabel(burstingGroup, BURSTING_COUNT_LABEL);

        burstingCountText = new Text(burstingGroup, SWT.BORDER | SWT.READ_ONLY);
        burstingCountText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
    }

    /**
     * Fallback group that fillThirdColumn uses for any mode it does not name, FETCHING included;
     * it holds only the period row.
     */
    private void createContinuousGroup(Composite parent) {
        Group group = GroupFactory.getGroup(parent, 2, CONTINUOUS_GROUP_LABEL);
        group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        samplingPeriodLabel = LabelFactory.getLabel(group, PERIOD_LABEL);
        samplePeriodText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        samplePeriodText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
    }

    /**
     * Builds the TIDE group with the same three rows as the average group, because
     * updateSamplingInformation fills TIDE and AVERAGE through one branch.
     */
    private void createTideGroup(Composite parent) {
        Group averagingGroup = GroupFactory.getGroup(parent, 2, TIDE_GROUP_LABEL);
        averagingGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        samplingPeriodLabel = LabelFactory.getLabel(averagingGroup, PERIOD_LABEL);
        samplePeriodText = new Text(averagingGroup, SWT.BORDER | SWT.READ_ONLY);
        samplePeriodText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        LabelFactory.getLabel(averagingGroup, AVERAGING_DURATION_LABEL);
        averagingDurationText = new Text(averagingGroup, SWT.BORDER | SWT.READ_ONLY);
        averagingDurationText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        averagingIntervalLabel = LabelFactory.getLabel(averagingGroup, AVERAGING_INTERVAL_LABEL);

        averagingIntervalText = new Text(averagingGroup, SWT.BORDER | SWT.READ_ONLY);
        averagingIntervalText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
    }

    /**
     * Builds the WAVE group with the same rows as the burst group, because WAVE and BURST share a
     * branch in updateSamplingInformation.
     */
    private void createWaveGroup(Composite parent) {
        Group burstingGroup = GroupFactory.getGroup(parent, 2, WAVE_GROUP_LABEL);
        burstingGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        samplingPeriodLabel = LabelFactory.getLabel(burstingGroup, PERIOD_LABEL);
        samplingPeriodLabel.setText(PERIOD_LABEL);

        samplePeriodText = new Text(burstingGroup, SWT.BORDER | SWT.READ_ONLY);
        samplePeriodText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        burstingIntervalLabel = LabelFactory.getLabel(burstingGroup, BURSTING_INTERVAL_LABEL);

        burstingIntervalText = new Text(burstingGroup, SWT.BORDER | SWT.READ_ONLY);
        burstingIntervalText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        LabelFactory.getLabel(burstingGroup, BURSTING_COUNT_LABEL);

        burstingCountText = new Text(burstingGroup, SWT.BORDER | SWT.READ_ONLY);
        burstingCountText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
    }

    /**
     * Left empty so this page adds no channel table section.
     */
    @Override
    protected void createChannelTableSection(Composite parent) {
    }

    /**
     * The save button is built inside createCommentSection instead.
     */
    @Override
    protected void createCommentSaveSection(Composite parent) {
        // do nothing
    }

    /**
     * Builds an editable, wrapping multi-line comment box with a save button beneath it that
     * starts disabled.
     */
    @Override
    protected void createCommentSection(Composite parent) {

        Group commentComposite = GroupFactory.getGroup(parent, 1, COMMENT_GROUP_LABEL);
        commentText = new Text(commentComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        GridData gd = new GridData(GridData.FILL, SWT.CENTER, true, false);
        gd.heightHint = 50;
        gd.widthHint = 200;
        gd.minimumWidth = 300;
        commentText.setLayoutData(gd);
        // Enables saving only while the text differs from the dataset's stored comment. When
        // updateDatasetInformation loads the stored comment, this listener fires, finds the two
        // texts equal and leaves the button disabled.
        commentText.addModifyListener(event -> {
            boolean hasCommentChanged = !commentText.getText().equals(dataset.getComment());
            commentSaveButton.setEnabled(hasCommentChanged);
        });

        Composite commentSaveCompostie = CompositeFactory.getComposite(commentComposite, 2);

        commentSaveButton = new Button(commentSaveCompostie, SWT.PUSH);
        commentSaveButton.setText(SAVE_COMMENT_BUTTON_TEXT);
        commentSaveButton.setEnabled(false);
        commentSaveButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                // Do nothing
            }

            @Override
            public void widgetSelected(SelectionEvent event) {
                // Disables the button, then writes the text to both the dataset comment and the
                // deployment comment, so the next edit is compared against the saved value.
                commentSaveButton.setEnabled(false);
                dataset.setComment(commentText.getText());
                dataset.updateDeploymentComment(commentText.getText());
                // Moves focus to the file location text, which createFileLocationSection must
                // already have built.
                fileLocationText.setFocus();
            }
        });
    }

    /**
     * Builds the DDSAMPLING group, titled with the schedule's direction name, with the fast rows
     * followed by the slow rows in one two-column grid.
     */
    private void createDirectionalSamplingGroup(Composite parent) {
        DirectionalSamplingSchedule info = dataset.getDirectionalSamplingSchedule();
        Group group = GroupFactory.getGroup(parent, 2, DIRECTION_LABEL + info.getDirection().getName());
        group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        createFastDirectionalSamplingGroup(group);
        createSlowDirectionalSamplingGroup(group);
    }

    /**
     * Adds the fast period and fast threshold rows, which populateDirectionalSamplingWidgets
     * fills.
     */
    private void createFastDirectionalSamplingGroup(Composite parent) {
        LabelFactory.getLabel(parent, FAST_PERIOD_LABEL);
        fastPeriodText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        fastPeriodText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        LabelFactory.getLabel(parent, FAST_THRESHOLD_LABEL);
        fastThresholdText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        fastThresholdText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
    }

    /**
     * Shows the dataset file path in one read-only text that stretches horizontally;
     * updateDatasetInformation sets its value.
     */
    @Override
    protected void createFileLocationSection(Composite parent) {
        Group group = GroupFactory.getGroup(parent, 1, FILE_GROUP);
        fileLocationText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        fileLocationText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

    }

    /**
     * First column: logger details above the marker statistics.
     */
    private void fillFirstColumn(Composite parent) {
        Composite composite = createComposite(parent, 1);
        createLoggerDetailsSection(composite);
        createStatisticsSection(composite);
    }

    /**
     * Second column: the schedule group, with a simulation group below it only when the dataset is
     * in simulation mode.
     */
    private void fillSecondColumn(Composite parent) {
        Composite composite = createComposite(parent, 1);
        createScheduleGroup(composite);
        if (dataset.isSimulationMode()) {
            createSimulationGroup(composite);
        }
    }

    /**
     * Third column: exactly one sampling group picked by the dataset's mode, then the gate group.
     * The group built here decides which sampling fields are non-null for
     * updateSamplingInformation and the other update methods.
     */
    protected void fillThirdColumn(Composite parent) {
        Composite composite = createComposite(parent, 1);
        switch (dataset.getSamplingMode()) {
            case AGGREGATE:
                createAggregateGroup(composite);
                break;
            case AVERAGE:
                createAverageGroup(composite);
                break;
            case BURST:
                createBurstGroup(composite);
                break;
            case TIDE:
                createTideGroup(composite);
                break;
            case WAVE:
                createWaveGroup(composite);
                break;
            case REGIMES:
                createRegimesGroup(composite);
                break;
            case DDSAMPLING:
                createDirectionalSamplingGroup(composite);
                break;
            // Any mode not listed above, FETCHING among them, gets the continuous group with its
            // single period row.
            default:
                createContinuousGroup(composite);
                break;
        }
        // Added in every mode, below the sampling group.
        createGateGroup(composite);
    }

    /**
     * Fourth column: valve and UV antifouling sections, each of which adds nothing when the
     * dataset lacks that feature.
     */
    private void fillFourthColumn(Composite parent) {
        Composite composite = createComposite(parent, 1);
        createValveDetailsSection(composite);
        createUVAntifoulingDetailsSection(composite);
    }

    /**
     * Puts the gate row and, when thresholding is enabled, the thresholding rows into the same
     * two-column group.
     */
    private void createGateGroup(Composite parent) {
        Group group = GroupFactory.getGroup(parent, 2, GATE_GROUP_LABEL);
        group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        LabelFactory.getLabel(group, GATE_LABEL);
        gateText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        gateText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        createThresholdingComposite(group);
    }

    /**
     * The outer grid and every column composite use this white composite from CompositeFactory.
     */
    private Composite createComposite(Composite parent, int columns) {
        return CompositeFactory.getComposite(parent, columns, 0, CompositeFactory.WHITE);
    }

    @Override
    protected void createGeneralSection(Composite parent) {
        parent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        // A new GridLayout replaces the parent's layout, with no top margin.
        GridLayout parentGL = new GridLayout();
        parentGL.marginTop = 0;
        parent.setLayout(parentGL);

        // GridLayout places each fill call's composite in the next cell, so the call order below
        // is the left-to-right column order.
        datasetComposite = createComposite(parent, getNumberOfColumnsRequired());

        fillFirstColumn(datasetComposite);
        fillSecondColumn(datasetComposite);
        fillThirdColumn(datasetComposite);
        fillFourthColumn(datasetComposite);
    }

    /**
     * Builds the model, serial and firmware rows; updateLoggerInformation fills them and may
     * colour the firmware text.
     */
    private void createLoggerDetailsSection(Composite parent) {

        Group loggerDetailsGroup = GroupFactory.getGroup(parent, 2, LOGGER_GROUP_LABEL);
        loggerDetailsGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        LabelFactory.getLabel(loggerDetailsGroup, MODEL_LABEL);
        modelText = new Text(loggerDetailsGroup, SWT.BORDER | SWT.READ_ONLY);
        modelText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        LabelFactory.getLabel(loggerDetailsGroup, SERIAL_LABEL);
        serialNumberText = new Text(loggerDetailsGroup, SWT.BORDER | SWT.READ_ONLY);
        serialNumberText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        LabelFactory.getLabel(loggerDetailsGroup, FIRMWARE_LABEL);
        firmwareVersionText = new Text(loggerDetailsGroup, SWT.BORDER | SWT.READ_ONLY);
        firmwareVersionText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
    }

    /**
     * Adds nothing when the dataset has no valve. A disabled schedule shows only a message.
     * Otherwise the valve's flags choose the segmented or uniform layout, matching the suffix that
     * getValveGroupLabel puts in the title.
     */
    private void createValveDetailsSection(Composite parent) {
        RSKValve valve = dataset.getValve();
        if (!valve.hasValve()) {
            return;
        }

        Group group = GroupFactory.getGroup(parent, 2, getValveGroupLabel(valve));
        group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        if (!valve.isScheduleEndabled()) {
            Label label = LabelFactory.getLabel(group, VALVE_SCHEDULE_DISABLED_LABEL);
            // The message spans both columns of the group, so it does not sit in the narrow label
            // cell.
            label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 2, 2));
            return;
        }

        if (valve.isSegmentedScheduleEnabled()) {
            createValveSegmentedScheduleSection(group, valve);
        } else {
            createValveUniformScheduleSection(group, valve);
        }
        group.pack();
    }

    /**
     * Starts at three columns and adds one when the dataset has a valve or UV antifouling. For
     * example, a valve without UV gives 4, and neither gives 3.
     */
    private int getNumberOfColumnsRequired() {
        int columnsRequired = 3;
        RSKDataset rskDataset = dataset;
        if (rskDataset.getValve().hasValve() || rskDataset.getUVAntifoulingParameters().hasUVAntifouling()) {
            columnsRequired++;
        }
        return columnsRequired;
    }

    /**
     * Returns the valve group label alone when the schedule is off. Otherwise it returns the label
     * with the schedule kind in parentheses, formatted as "label (kind)".
     */
    private String getValveGroupLabel(RSKValve valve) {
        if (valve.isScheduleEndabled()) {
            if (valve.isSegmentedScheduleEnabled()) {
                return String.format("%s (%s)", VALVE_GROUP_LABEL, VALVE_SCHEDULE_SEGMENTED_LABEL);
            }
            return String.format("%s (%s)", VALVE_GROUP_LABEL, VALVE_SCHEDULE_UNIFORM_LABEL);
        }
        return VALVE_GROUP_LABEL;
    }

    /**
     * Uniform schedule: a message naming which phase the schedule starts with (marine by default,
     * atmosphere when the valve flag says so), then interval and duration rows formatted with the
     * valve duration formatter.
     */
    private void createValveUniformScheduleSection(Composite parent, RSKValve valve) {
        String message = VALVE_SCHEDULE_ENABLED_MARINE_LABEL;
        if (valve.isScheduleStartWithAtmosphericMeasurement()) {
            message = VALVE_SCHEDULE_ENABLED_ATMOSPHERE_LABEL;
        }
        Label label = LabelFactory.getLabel(parent, message);
        label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 2, 2));

        LabelFactory.getLabel(parent, VALVE_SCHEDULE_INTERVAL_LABEL + ":");
        Text interval = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        interval.setText(TimeUtils.formatTimeForValveDuration(valve.getScheduleInterval()));

        LabelFactory.getLabel(parent, VALVE_SCHEDULE_DURATION_LABEL + ":");
        Text duration = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        duration.setText(TimeUtils.formatTimeForValveDuration(valve.getScheduleDuration()));
        parent.pack();
    }

    /**
     * Two columns, delay then interval, each 120 wide; the viewer's getColumnText uses the same
     * index order.
     */
    private void layoutValveSegmentedScheduleTable(RBRTable table) {
        table.addColumn(VALVE_SCHEDULE_DELAY_LABEL, 120);
        table.addColumn(VALVE_SCHEDULE_INTERVAL_LABEL, 120);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Segmented schedule: an overall duration row, then a group spanning both columns with one
     * table row per segment.
     */
    private void createValveSegmentedScheduleSection(Composite parent, RSKValve valve) {
        LabelFactory.getLabel(parent, VALVE_SCHEDULE_DURATION_LABEL + ":");
        Text duration = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        duration.setText(TimeUtils.formatTimeForValveDuration(valve.getScheduleDuration()));
        Group group = GroupFactory.getGroup(parent, 1, VALVE_SCHEDULE_SEGMENTS_LABEL);
        group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true, 2, 1));

        RBRTable table = TableFactory.getTable(group, SWT.BORDER | SWT.FULL_SELECTION | SWT.RADIO);
        GridData tableGD = new GridData(GridData.FILL, GridData.FILL, false, false);

        table.setLayoutData(tableGD);
        layoutValveSegmentedScheduleTable(table);

        // Label provider that maps column 0 to the segment delay and column 1 to its interval, and
        // any other index to an empty string. Each input element must be a ValveScheduleSegment,
        // or the cast fails.
        RBRTableViewer viewer = new TableViewerBuilder() {
            @Override
            protected String getColumnText(Object element, int columnIndex) {
                ValveScheduleSegment segment = (ValveScheduleSegment) element;
                String s;
                switch (columnIndex) {
                    case 0:
                        s = TimeUtils.formatTimeForValveDuration(segment.getDelay());
                        break;
                    case 1:
                        s = TimeUtils.formatTimeForValveDuration(segment.getInterval());
                        break;
                    default:
                        s = "";
                        break;
                }
                return s;
            }
        }.build(table);

        // Table rows follow the order of the valve's segment list.
        viewer.setInput(valve.getSegmentList());
        parent.pack();
    }

    /**
     * Adds nothing when UV antifouling is absent. Otherwise it shows a power level row; a disabled
     * schedule adds a message row above it, but the power level is still shown.
     */
    private void createUVAntifoulingDetailsSection(Composite parent) {
        RSKUVParameters parameters = (dataset).getUVAntifoulingParameters();
        if (!parameters.hasUVAntifouling()) {
            return;
        }

        Group group = GroupFactory.getGroup(parent, 2, UVANTIFOULING_GROUP_LABEL);
        group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        if (!parameters.isScheduleEnabled()) {
            Label label = LabelFactory.getLabel(group, VALVE_SCHEDULE_DISABLED_LABEL);
            label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 2, 2));
        }

        LabelFactory.getLabel(group, UVANTIFOULING_SCHEDULE_DUTYCYCLE_LABEL + ":");

        Text powerLevel = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        try {
            // Looks up the preset whose enabled flag, interval, duration and PWM match the
            // dataset. When none matches, UVPowerOptions.get throws NoSuchElementException and the
            // custom label is shown instead.
            UVPowerOptions selectedOption = UVPowerOptions.get(parameters.isScheduleEnabled(), parameters.getScheduleInterval(), parameters.getScheduleDuration(), parameters.getPwm());
            powerLevel.setText(selectedOption.getKey());
        } catch (NoSuchElementException e) {
            powerLevel.setText(Messages.UVScheduleControl_POWER_OPTION_CUSTOM_LABEL);
        }
        group.pack();

        // Adds the raw interval, duration and PWM rows for factory and developer runs, then packs
        // again so the group fits them.
        createUVFactoryControls(group);
        group.pack();
    }

    /**
     * Raw schedule values, shown only in factory or developer runs. Unlike the valve rows, these
     * use the general duration formatter.
     */
    private void createUVFactoryControls(Composite parent) {
        if (!(RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper())) {
            return;
        }

        RSKUVParameters parameters = dataset.getUVAntifoulingParameters();

        LabelFactory.getLabel(parent, VALVE_SCHEDULE_INTERVAL_LABEL + ":");
        Text interval = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        interval.setText(TimeUtils.formatDuration(parameters.getScheduleInterval()));

        LabelFactory.getLabel(parent, VALVE_SCHEDULE_DURATION_LABEL + ":");
        Text duration = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        duration.setText(TimeUtils.formatDuration(parameters.getScheduleDuration()));

        LabelFactory.getLabel(parent, UVANTIFOULING_SCHEDULE_PWM_LABEL + ":");
        Text pwmText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        pwmText.setText(Integer.toString(parameters.getPwm()));
    }

    /**
     * Builds one sub-group per regime inside a four-column group, so regimes wrap after four per
     * row. The arrays are sized from the regime count, and updateRegimes indexes them with the
     * same counter.
     */
    private void createRegimesGroup(Composite parent) {
        Group regimesGroup = GroupFactory.getGroup(parent, 4, REGIMES_GROUP_LABEL);
        regimesGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        RegimesSamplingSchedule regimes = dataset.getRegimesSamplingSchedule();

        regimeBins = new Text[regimes.getCount()];
        regimeBoundary = new Text[regimes.getCount()];
        regimeSamplePeriod = new Text[regimes.getCount()];

        for (int i = 0; i < regimes.getCount(); i++) {
            // Titles are one-based, so the first sub-group shows the regime label followed by "
            // 1".
            Group group = GroupFactory.getGroup(regimesGroup, 2, REGIME_GROUP_LABEL + " " + (i + 1));
            group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

            LabelFactory.getLabel(group, REGIME_BINSIZE_LABEL);
            regimeBins[i] = TextFactory.getRSKOverviewText(group);

            LabelFactory.getLabel(group, REGIME_BOUNDARY_LABEL);
            regimeBoundary[i] = TextFactory.getRSKOverviewText(group);

            LabelFactory.getLabel(group, REGIME_PERIOD_LABEL);
            regimeSamplePeriod[i] = TextFactory.getRSKOverviewText(group);
        }

    }

    /**
     * Schedule rows in a fixed order, two of them conditional. The mode row appears only in
     * FETCHING mode, and the start time row is skipped for twist activation;
     * updateSamplingInformation and updateSampleTime check those same conditions before writing.
     */
    private void createScheduleGroup(Composite parent) {
        Group scheduleGroup = GroupFactory.getGroup(parent, 2, SCHEDULE_GROUP_LABEL);
        scheduleGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        if (dataset.getSamplingMode().equals(SamplingMode.FETCHING)) {
            LabelFactory.getLabel(scheduleGroup, SAMPLEMODE_LABEL);
            modeText = TextFactory.getRSKOverviewText(scheduleGroup);
        }

        LabelFactory.getLabel(scheduleGroup, DEPLOYMENT_TIME_OFFSET_LABEL + ":");
        utcOffsetText = TextFactory.getRSKOverviewText(scheduleGroup);

        LabelFactory.getLabel(scheduleGroup, DEPLOYMENT_TIME_DRIFT_LABEL + ":");
        loggerDriftText = TextFactory.getRSKOverviewText(scheduleGroup);

        if (!dataset.getGateCondition().equals(GateCondition.TWIST_ACTIVATION)) {
            LabelFactory.getLabel(scheduleGroup, DEPLOYMENT_START_TIME_LABEL + ":");
            startTimeText = TextFactory.getRSKOverviewText(scheduleGroup);
        }

        LabelFactory.getLabel(scheduleGroup, DEPLOYMENT_FIRST_SAMPLE_TIME_LABEL + ":");
        firstSampleTimeText = TextFactory.getRSKOverviewText(scheduleGroup);

        LabelFactory.getLabel(scheduleGroup, DEPLOYMENT_LAST_SAMPLE_TIME_LABEL + ":");
        lastSampleTimeText = TextFactory.getRSKOverviewText(scheduleGroup);

        LabelFactory.getLabel(scheduleGroup, DEPLOYMENT_FIRST_EVENT_TIME_LABEL + ":");
        firstEventTimeText = TextFactory.getRSKOverviewText(scheduleGroup);

        LabelFactory.getLabel(scheduleGroup, DEPLOYMENT_LAST_EVENT_TIME_LABEL + ":");
        lastEventTimeText = TextFactory.getRSKOverviewText(scheduleGroup);

        // Sample count row, which updateAnnotations fills with a digit-grouped number.
        LabelFactory.getLabel(scheduleGroup, NUM_OF_SAMPLES);
        sampleNumberText = TextFactory.getRSKOverviewText(scheduleGroup);
    }

    /**
     * Shows a red simulated-data notice across both columns, followed by the simulation sampling
     * period.
     */
    private void createSimulationGroup(Composite parent) {
        Group simulationGroup = GroupFactory.getGroup(parent, 2, SIMULATION_GROUP_LABEL);
        simulationGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));
        Label simulationMode = LabelFactory.getLabel(simulationGroup, SIMULATED_DATA_LABEL);
        simulationMode.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 2, 1));
        simulationMode.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        long period = dataset.getSimulationSamplingPeriod();
        // Uses the rate label under 1000, the same threshold at which formatSamplingPeriod
        // switches to hertz, so the label agrees with the form of the value. For example, 500
        // gives the rate label and " 2 Hz".
        LabelFactory.getLabel(simulationGroup, period < 1000L ? SAMPLING_RATE : PERIOD_LABEL);
        Text simulationSamplingPeriod = new Text(simulationGroup, SWT.BORDER | SWT.READ_ONLY);
        simulationSamplingPeriod.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        simulationSamplingPeriod.setText(formatSamplingPeriod(period));
    }

    /**
     * Slow period and threshold rows, placed after the fast rows in the directional group.
     */
    private void createSlowDirectionalSamplingGroup(Composite parent) {
        LabelFactory.getLabel(parent, SLOW_PERIOD_LABEL);
        slowPeriodText = TextFactory.getRSKOverviewText(parent);

        LabelFactory.getLabel(parent, SLOW_THRESHOLD_LABEL);
        slowThresholdText = TextFactory.getRSKOverviewText(parent);

    }

    /**
     * Marker count rows: errors, warnings and information in every run, diagnostics only with the
     * factory role, and trace only in developer runs.
     */
    private void createStatisticsSection(Composite parent) {
        Group datasetGroup = GroupFactory.getGroup(parent, 2, MARKERS_GROUP_LABEL);
        datasetGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));

        LabelFactory.getLabel(datasetGroup, NUM_OF_ERRORS_LABEL);
        numOfErrorsText = TextFactory.getRSKOverviewText(datasetGroup);

        LabelFactory.getLabel(datasetGroup, NUM_OF_WARNINGS_LABEL);
        numOfWarningsText = TextFactory.getRSKOverviewText(datasetGroup);

        LabelFactory.getLabel(datasetGroup, NUM_OF_INFORMATION_LABEL);
        numOfInformationText = TextFactory.getRSKOverviewText(datasetGroup);

        if (RuntimeOptions.hasFactoryRole()) {
            LabelFactory.getLabel(datasetGroup, NUM_OF_DIAGNOSTICS_LABEL);
            numOfDiagnosticsText = TextFactory.getRSKOverviewText(datasetGroup);
        }

        if (RuntimeOptions.isDeveloper()) {
            LabelFactory.getLabel(datasetGroup, NUM_OF_TRACE_LABEL);
            numOfTraceText = TextFactory.getRSKOverviewText(datasetGroup);
        }
    }

    /**
     * Adds nothing when thresholding is disabled. Otherwise it adds channel, condition and
     * interval rows to the gate group.
     */
    private void createThresholdingComposite(Composite parent) {
        if (!dataset.getThresholdingInformation().isEnabled()) {
            return;
        }

        LabelFactory.getLabel(parent, THRESHOLDING_CHANNEL_LABEL);
        thresholdingChannelText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        thresholdingChannelText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        LabelFactory.getLabel(parent, THRESHOLDING_CONDITION_LABEL);
        // Nested two-column composite with zero margins, so the condition and its value sit side
        // by side in the parent grid's single value cell.
        Composite conditionComp = new Composite(parent, SWT.NONE);
        conditionComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        GridLayout conditionCompGL = new GridLayout(2, false);
        conditionCompGL.marginWidth = 0;
        conditionCompGL.marginHeight = 0;
        conditionComp.setLayout(conditionCompGL);

        thresholdingConditionText = new Text(conditionComp, SWT.BORDER | SWT.READ_ONLY);
        thresholdingConditionText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        thresholdingValueText = new Text(conditionComp, SWT.BORDER | SWT.READ_ONLY);
        thresholdingValueText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        LabelFactory.getLabel(parent, THRESHOLDING_INTERVAL_LABEL);
        thresholdingIntervalText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        thresholdingIntervalText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
    }

    /**
     * Formats a timestamp with the dataset's UTC offset through TimeUtils.
     */
    private String formatDate(long timestamp) {
        return TimeUtils.formatInstantForRskOverview(timestamp, dataset.getParameters().getOffsetFromUTC());
    }

    /**
     * Periods under 1000 are treated as milliseconds and shown in hertz. For example, 250 gives
     * 1000 / 250 = 4, printed as " 4 Hz" because "%2.0f" pads to width two and rounds to whole
     * hertz, and 300 gives " 3 Hz". Periods of 1000 or more go to TimeUtils.formatDuration. A zero
     * period is divided as a float and gives infinity rather than an exception.
     */
    private String formatSamplingPeriod(long period) {
        if (period < 1000L) {
            Float rate = 1000 / (float) period;
            return String.format(Locale.ENGLISH, "%2.0f Hz", rate);
        }

        return TimeUtils.formatDuration(period);
    }

    /**
     * Uses the dataset's stored firmware type when it has one. Otherwise it infers the type from
     * the type key of measured channel 0, mapping the listed solo channel keys to their firmware
     * types and returning null for any other key.
     */
    private FirmwareType getFirmwareType() {
        if (dataset.getFirmwareType() != null) {
            return dataset.getFirmwareType();
        }

        String key = dataset.getMeasuredChannel(0).getTypeKey();
        L2ChannelKeyEnum channel = L2ChannelKeyEnum.get(key);

        switch (channel) {
            case DISSOLVED_O2_SOLO:
                return FirmwareType.SOLO_DO;
            case PRESSURE_SOLO:
                return FirmwareType.SOLO_D;
            case PRESSURE_SOLO_TIDE:
                return FirmwareType.SOLO_D_TIDE;
            case PRESSURE_SOLO_WAVE:
                return FirmwareType.SOLO_D_WAVE;
            case PRESSURE_SOLO_10HZ:
                return FirmwareType.SOLO_D_10HZ;
            case PRESSURE_SOLO_20HZ:
                return FirmwareType.SOLO_D_20HZ;
            case PRESSURE_SOLO_40HZ:
                return FirmwareType.SOLO_D_40HZ;
            case PRESSURE_SOLO_4HZ:
                return FirmwareType.SOLO_D_4HZ;
            case TEMPERATURE_SOLO:
                return FirmwareType.SOLO_T;
            default:
                return null;
        }
    }

    /**
     * Returns "Unknown" for a NaN or infinite offset. Otherwise it takes the offset string from
     * TimeUtils and removes any parentheses.
     */
    private String getUTCOffset() {
        double offsetFactor = dataset.getParameters().getOffsetFromUTC();

        if (Double.isFinite(offsetFactor)) {
            return TimeUtils.getUTCOffsetString(offsetFactor).replace("(", "").replace(")", "");
        }

        return "Unknown";
    }

    /**
     * Builds the calibration table: four fixed columns, then one right-aligned coefficient column
     * per index, up to the largest core coefficient count of any measured channel.
     */
    @Override
    protected void layoutDatasetChannelCalibrationTable(Table table) {
        table.setFont(FontConstants.getDefaultUnicodeFont());

        TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setText("#");
        column.setWidth(NUMBER_WIDTH);

        column = new TableColumn(table, SWT.LEFT);
        column.setText("Parameter");
        column.setWidth(CHANNEL_WIDTH);

        column = new TableColumn(table, SWT.LEFT);
        column.setText("Sensor");
        column.setWidth(STD_WIDTH);

        column = new TableColumn(table, SWT.LEFT);
        column.setText("Range");
        column.setWidth(STD_WIDTH);

        // For example, channels with 3 and 5 core coefficients give numOfColumns 5 and columns C0
        // to C4, while no measured channels gives no coefficient columns. Each channel is cast to
        // L2RuskinChannel to reach its calibration.
        int count = dataset.getMeasuredChannelCount();
        int numOfColumns = 0;
        for (int i = 0; i < count; i++) {
            numOfColumns = Math.max(((L2RuskinChannel) dataset.getMeasuredChannel(i)).getCalibration().getCoreCoefficients().length, numOfColumns);
        }

        for (int i = 0; i < numOfColumns; i++) {
            column = new TableColumn(table, SWT.RIGHT);
            column.setText(COEFFICIENT_LABEL + i);
            column.setWidth(COEFFICIENT_WIDTH);
        }
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Runs only in DDSAMPLING mode, the only mode in which fillThirdColumn built these texts.
     * Periods go through formatSamplingPeriod, and thresholds are shown with String.valueOf.
     */
    private void populateDirectionalSamplingWidgets() {
        if (!dataset.getSamplingMode().equals(SamplingMode.DDSAMPLING)) {
            return;
        }

        DirectionalSamplingSchedule info = dataset.getDirectionalSamplingSchedule();
        fastPeriodText.setText(formatSamplingPeriod(info.getFastPeriod()));

        fastThresholdText.setText(String.valueOf(info.getFastThreshold()));
        slowPeriodText.setText(formatSamplingPeriod(info.getSlowPeriod()));

        slowThresholdText.setText(String.valueOf(info.getSlowThreshold()));
    }

    /**
     * Shows the sample count at once and a "-" in each marker count, then counts the markers on a
     * background task. The optional fields are null without their role, so the same role checks
     * used in createStatisticsSection guard them here.
     */
    protected void updateAnnotations() {
        sampleNumberText.setText(String.format("%,d", dataset.getNSamples()));
        numOfErrorsText.setText("-");
        numOfWarningsText.setText("-");
        numOfInformationText.setText("-");
        if (RuntimeOptions.hasFactoryRole()) {
            numOfDiagnosticsText.setText("-");
        }
        if (RuntimeOptions.isDeveloper()) {
            numOfTraceText.setText("-");
        }
        // runAsync without an executor runs on the common fork-join pool, so the counting does not
        // block the UI thread; updateText hands each result back to the display thread.
        statisticsFuture = CompletableFuture
                .runAsync(() -> {
                    Set<MarkerGroup> groups = getMarkerGroups();
                    updateText(numOfErrorsText, dataset.getMarkerCount(MarkerSeverity.ERROR, groups));
                    updateText(numOfWarningsText, dataset.getMarkerCount(MarkerSeverity.WARNING, groups));
                    updateText(numOfInformationText, dataset.getMarkerCount(MarkerSeverity.INFORMATION, groups));
                    if (RuntimeOptions.hasFactoryRole()) {
                        updateText(numOfDiagnosticsText, dataset.getMarkerCount(MarkerSeverity.DIAGNOSTIC, groups));
                    }
                    if (RuntimeOptions.isDeveloper()) {
                        updateText(numOfTraceText, dataset.getMarkerCount(MarkerSeverity.TRACE, groups));
                    }
                }).exceptionally(e -> {
                    // Logs only the message and returns null, so a failed count leaves the "-"
                    // placeholders and the returned future completes normally.
                    LOG.error("Failed to update dataset statistics: " + e.getMessage());
                    return null;
                });
    }

    /**
     * Counts USER markers in every run, adds FACTORY in factory or developer runs, and adds
     * DEVELOPMENT only in developer runs. A developer run therefore counts all three groups, while
     * a plain run counts USER alone. EnumSet.of returns a mutable set, so the adds are allowed.
     */
    private static Set<MarkerGroup> getMarkerGroups() {
        Set<MarkerGroup> groups = EnumSet.of(MarkerGroup.USER);
        if (RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper()) {
            groups.add(MarkerGroup.FACTORY);
        }
        if (RuntimeOptions.isDeveloper()) {
            groups.add(MarkerGroup.DEVELOPMENT);
        }
        return groups;
    }

    /**
     * Writes the file path and comment, then packs so the composites fit the new text. viewUpdate
     * calls this last, so the pack sees every value written before it.
     */
    protected void updateDatasetInformation() {
        fileLocationText.setText(dataset.getFileFullPath());
        commentText.setText(dataset.getComment());
        datasetComposite.pack();
        commentText.pack();
    }

    /**
     * The null check covers calls made before the gate group exists.
     */
    private void updateGating() {
        if (gateText != null) {
            gateText.setText(dataset.getGateCondition().getName());
        }
    }

    /**
     * Writes each value only when it is present, so a missing model, serial or firmware leaves the
     * text as it was. When the firmware is newer than its type's maximum supported version, the
     * firmware text turns orange.
     */
    protected void updateLoggerInformation() {
        if (dataset.getLoggerModel() != null) {
            modelText.setText(dataset.getLoggerModel());
        }

        if (dataset.getLoggerSerial() != null) {
            serialNumberText.setText(dataset.getLoggerSerial().toString());
        }

        if (dataset.getLoggerFirmware() != null) {
            firmwareVersionText.setText(dataset.getLoggerFirmware().toString());

            // With no known firmware type the method returns here. This is its last step, so only
            // the colour check is skipped.
            FirmwareType firmwareType = getFirmwareType();
            if (firmwareType == null) {
                return;
            }

            FirmwareVersion maxVersion = firmwareType.getMaximumSupportedVersion();
            if (maxVersion.isOlderThan(dataset.getLoggerFirmware())) {
                firmwareVersionText.setForeground(Colours.ORANGE);
            }
        }
    }

    /**
     * Does nothing unless regimes are enabled. Otherwise it fills each row from the configuration
     * with id i + 1, matching the one-based titles.
     */
    private void updateRegimes() {
        RegimesSamplingSchedule regimes = dataset.getRegimesSamplingSchedule();

        if (!regimes.isEnabled()) {
            return;
        }

        for (int i = 0; i < regimes.getCount(); i++) {
            RegimeConfiguration regime = regimes.getRegimeWithId(i + 1);

            regimeBins[i].setText(Double.toString(regime.getBinSize()));
            regimeBoundary[i].setText(Integer.toString(regime.getBoundary()));
            regimeSamplePeriod[i].setText(Long.toString(regime.getSamplingPeriod()));
        }
    }

    /**
     * Writes the start time only when the gate is not twist activation, the same condition under
     * which createScheduleGroup built startTimeText. The other times go through formatDate with
     * the dataset's UTC offset, and drift is shown with an "ms" suffix.
     */
    protected void updateSampleTime() {
        if (!dataset.getGateCondition().equals(GateCondition.TWIST_ACTIVATION)) {
            startTimeText.setText(formatDate(dataset.getLoggingStart()));
        }

        long firstSampleTime = dataset.getFirstSampleTime();
        long lastSampleTime = dataset.getLastSampleTime();
        long firstEventTime = dataset.getFirstEventTime();
        long lastEventTime = dataset.getLastEventTime();

        utcOffsetText.setText(getUTCOffset());
        loggerDriftText.setText(dataset.getLoggerTimeDrift() + "ms");
        firstSampleTimeText.setText(formatDate(firstSampleTime));
        lastSampleTimeText.setText(formatDate(lastSampleTime));
        firstEventTimeText.setText(formatDate(firstEventTime));
        lastEventTimeText.setText(formatDate(lastEventTime));
    }

    /**
     * Writes the values for whichever sampling group fillThirdColumn built.
     */
    private void updateSamplingInformation() {

        // Writes the period only when a period label exists, which the average, burst, continuous,
        // tide and wave builders in this class create.
        if (samplingPeriodLabel != null) {
            samplePeriodText.setText(formatSamplingPeriod(dataset.getSamplePeriod()));
        }

        long burstingInterval;

        switch (dataset.getSamplingMode()) {
            case AVERAGE:
            case TIDE:
                burstingInterval = dataset.getBurstingInterval();
                long burstingDuration = dataset.getBurstingDuration();

                // Below 1000 the interval is shown as a rate. For example, 500 picks the averaging
                // rate label and " 2 Hz", while 60000 picks the interval label and a formatted
                // duration. The duration uses the same formatter, so a duration under 1000 also
                // shows in hertz.
                averagingIntervalLabel.setText(burstingInterval < 1000L ? AVERAGING_RATE_LABEL : AVERAGING_INTERVAL_LABEL);

                averagingIntervalText.setText(formatSamplingPeriod(burstingInterval));
                averagingDurationText.setText(formatSamplingPeriod(burstingDuration));
                break;
            case BURST:
            case WAVE:
                burstingInterval = dataset.getBurstingInterval();

                // Applies the same rate-or-interval switch as the averaging branch, this time to
                // the bursting label.
                burstingCountText.setText(Long.toString(dataset.getBurstingCount()));
                burstingIntervalLabel.setText(burstingInterval < 1000L ? BURSTING_RATE_LABEL : BURSTING_INTERVAL_LABEL);
                burstingIntervalText.setText(formatSamplingPeriod(burstingInterval));
                break;
            // FETCHING shows the lower-cased mode name and replaces the period written above with
            // "NA". modeText exists here because createScheduleGroup builds it only for this mode.
            case FETCHING:
                modeText.setText(dataset.getSamplingMode().name().toLowerCase(Locale.ROOT));
                samplePeriodText.setText("NA");
                break;
            // Other modes have no extra sampling fields to fill.
            default:
                break;
        }

    }

    /**
     * Fills the thresholding rows when thresholding is enabled; otherwise it may write the logging
     * end time instead.
     */
    protected void updateThresholding() {
        L2ThresholdingInformation thresholding = dataset.getThresholdingInformation();

        // Only update once the dataset has measured channels
        if (dataset.getMeasuredChannelCount() > 0) {

            if (thresholding.isEnabled()) {
                // The thresholding channel index is one-based, so index 1 reads measured channel
                // 0.
                thresholdingChannelText.setText(dataset.getMeasuredChannel(thresholding.getChannelIndex() - 1).getKey().toString());
                thresholdingConditionText.setText(thresholding.getThresholdingCondition().getName());
                thresholdingValueText.setText(Double.toString(thresholding.getValue()));
                thresholdingIntervalText.setText(TimeUtils.formatDuration(thresholding.getInterval()));
            } else if (!dataset.getGateCondition().equals(GateCondition.TWIST_ACTIVATION) && (endTimeText != null)) {
                endTimeText.setText(TimeUtils.formatInstantWithOffset(dataset.getLoggingEnd(), dataset.getParameters().getOffsetFromUTC()));
            }
        }
    }

    /**
     * Writes each wave text only if it exists. The burst count is the number of burst events, and
     * the rate gets an "Hz" suffix.
     */
    private void updateWaveData() {
        if (numberOfBurstsText != null) {
            numberOfBurstsText.setText(Integer.toString(dataset.getBurstEvents().size()));
        }

        if (burstLengthText != null) {
            burstLengthText.setText(Long.toString(dataset.getWaveBurstSampleLength()));
        }

        if (burstRateText != null) {
            burstRateText.setText(Long.toString(dataset.getWaveBurstSampleRate()) + "Hz");
        }

        if (burstSamplingPeriodText != null) {
            burstSamplingPeriodText.setText(TimeUtils.formatDuration(dataset.getWaveBurstSamplingPeriod()));
        }
    }

    /**
     * Refreshes every field from the dataset, returning at once if the page body is disposed.
     * updateAnnotations starts the background count early, and updateDatasetInformation runs last
     * so its pack sees the final texts; layout and redraw then apply the new sizes.
     */
    @Override
    public void viewUpdate() {
        if (parentComposite.isDisposed()) {
            return;
        }

        updateLoggerInformation();
        updateAnnotations();
        updateSamplingInformation();

        // Touches the wave fields only for datasets with wave data.
        if (dataset.hasWaveData()) {
            updateWaveData();
        }

        updateThresholding();
        updateSampleTime();
        updateRegimes();
        updateGating();
        populateDirectionalSamplingWidgets();
        updateDatasetInformation();

        parentComposite.layout(true);
        parentComposite.redraw();
    }

    /**
     * Formats with "%,d", which groups digits by the default locale; for example, 12345 becomes
     * "12,345" in an English locale.
     */
    private void updateText(Text text, long value) {
        updateText(text, String.format("%,d", value));
    }

    /**
     * Callable from the background task, because the write is posted to the default display's UI
     * thread with asyncExec. The widget may be disposed before the runnable runs, so it is checked
     * first, and requestLayout lets the field resize for longer numbers.
     */
    private void updateText(Text text, String value) {
        Display.getDefault().asyncExec(() -> {
            if (!WidgetUtilities.isAccessible(text)) {
                return;
            }
            text.setText(value);
            text.requestLayout();
        });
    }
}
