/*
 * Builds an editor page that checks an optical gain calibration recorded in a dataset, shows the
 * results, and lets the user save the calibration or report why it failed. The constructor
 * collects the optical signal and reference channels and a charting model once. These lists drive
 * a coefficient table and a verification table per signal channel, which `createFormContent`
 * builds in the same channel order and then fills. Save state, colours and noise checks read the
 * filled verification tables, so population must come before them. A subscribed status event
 * rewrites the dataset comment and rebuilds the status group on the display thread.
 */
package com.jalrivio.ruskin.ui.editors.pages.gaincal;

import com.jalrivio.ruskin.calibration.gcal.GainCalibrationSaveResult;
import com.jalrivio.ruskin.calibration.gcal.GainCalibrationSnapshot;
import com.jalrivio.ruskin.calibration.gcal.GainCalibrationStatus;
import com.jalrivio.ruskin.calibration.gcal.GainCalibrationStore;
import com.jalrivio.ruskin.calibration.gcal.Opt26CoefficientFailure;
import com.jalrivio.ruskin.calibration.gcal.Opt26CoefficientValidator;
import com.jalrivio.ruskin.calibration.gcal.PlateauNoise;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.GainCalibrationStatusEvent;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.ChannelUtils;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.math.MathUtils;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.feedback.UserFeedbackDialog;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.jface.builders.TableViewerBuilder;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.FontUtilities;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.tables.RBRTableBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class GainCalibrationAnalysisPage extends FormPage {

	/**
	 * One row of a verification table: a plateau annotation measured on a signal channel. Its
	 * statistics are computed once in the constructor from the samples inside the plateau's time
	 * range.
	 */
	private class CalibrationTableItem {
		private final Annotation plateau;
		private final L2RuskinChannel channel;
		private final int index;
		private Statistics signalStatistics;
		private Statistics referenceStatistics;
		private Statistics calibratedStatistics;

		public CalibrationTableItem(Annotation plateau, L2RuskinChannel channel, int index) {
			this.plateau = plateau;
			this.channel = channel;
			this.index = index;

			// The signal statistics are taken before the calibrated statistics because the latter
			// changes the shared channel's gain value index as a side effect.
			this.signalStatistics = getDataStatistics(this.channel);
			this.referenceStatistics = getDataStatistics(getOpticalReferenceChannelFor(this.plateau.getChannelIndex()));
			this.calibratedStatistics = getCalibratedStatistics(this.channel);

			// `populateCalibrationTable` numbers items from the end of the annotation list, so
			// index 3 is the fourth annotation from the last. Its raw signal statistics are kept
			// per channel as the 1000x reference that scalar runs divide by.
			if (index == 3) {
				gain1000xStatistics.set(opticalSignalChannels.indexOf(channel), this.signalStatistics);
			}

		}

		/**
		 * Every reading is rounded to 14 decimal places before the statistics are formed, so tiny
		 * floating-point differences do not change the results.
		 */
		private Statistics calculateStatistics(Function<Sample, Double> sampleMapping) {
			return new Statistics(dataset.retrieveSamples(plateau.getStart(), plateau.getEnd()).stream()
					.map(sampleMapping)
					.map(x -> MathUtils.roundToDecimalPlaces(x, 14))
					.collect(Collectors.toList()));
		}

		/**
		 * Sets the channel to this item's gain value index before converting each sample. The
		 * channel object is shared, so it keeps the index of the last item built.
		 */
		private Statistics getCalibratedStatistics(final L2RuskinChannel channel) {
			channel.setGainValueIndex(index);
			return calculateStatistics(x -> channel.calculate(dataset, x));
		}

		private Statistics getDataStatistics(final L2RuskinChannel channel) {
			return calculateStatistics(s -> s.getReading(channel.getIndex()));
		}

		public Statistics getCalibratedStatistics() {
			return calibratedStatistics;
		}

		/**
		 * Returns null when the channel is not a signal channel or no 1000x entry was recorded;
		 * `getCalibrationValue` turns that null into NaN.
		 */
		public Statistics getGain1000XStatistics() {
			final int index = opticalSignalChannels.indexOf(channel);
			if (index >=0 && gain1000xStatistics.size() > index ) {
				return gain1000xStatistics.get(index);
			}
			return null;
		}

		/**
		 * The matching reference channel has an index one below the plateau's channel index. When
		 * there is none, a default channel is returned instead of null so that the statistics can
		 * still be computed.
		 */
		private L2RuskinChannel getOpticalReferenceChannelFor(int channelIndex) {
			return opticalReferenceChannels.stream()
				.filter(optRef -> optRef.getIndex() == channelIndex - 1)
				.findFirst()
				.orElse(new L2RuskinChannel());
		}

		public Annotation getPlateau() {
			return plateau;
		}

		public Statistics getSignalStatistics() {
			return signalStatistics;
		}

		public Statistics getReferenceStatistics() {
			return referenceStatistics;
		}

		/**
		 * A plateau counts as 1000x only when its title contains "1000x"; the noise checks and
		 * noise colouring depend on this text.
		 */
		private boolean isGain1000x() {
			return plateau.getTitle().contains("1000x");
		}

	}

	private final Locale locale = RuskinApplicationManager.getLocale();

	private final List<TableViewer> coefficientViewers = new ArrayList<>(3);
	/**
	 * Next channel index whose annotations are borrowed when a signal channel has no annotations
	 * of its own. It is incremented on each use, starting at 1.
	 */
	private int visibleChannelIndex = 1;

	/**
	 * One verification table and one viewer per signal channel, in the order of
	 * `opticalSignalChannels`; the population and colouring loops rely on that matching order.
	 */
	private List<RBRTable> calibrationVerificationTables = new ArrayList<>();
	private List<TableViewer> calibrationVerificationViewers = new ArrayList<>();

	private final RSKDataset dataset;
	private final List<L2RuskinChannel> opticalSignalChannels;
	private final List<L2RuskinChannel> opticalReferenceChannels;
	/**
	 * Indexed like `opticalSignalChannels`. It is pre-filled with nulls so that
	 * `CalibrationTableItem` can `set` any position before the other positions are filled.
	 */
	private final List<Statistics> gain1000xStatistics;
	private final DatasetChartingModel model;

	// Jira ticket attachment explanation
	private static final String TICKET_ATTACHMENT_NOTE = "The calibration file is attached and the Ruskin logs are included automatically. Please attach a screen capture of the failed Ruskin screen, and add any other details that would help the investigation.";

	private Button saveButton;

	private Button createJiraButton;

	private Label saveStatusLabel;

	private Group statusGroup;

	private final EventManager eventManager = new EventManager(this);

	/**
	 * The dataset must be an `RSKDataset`, or the cast fails. The channel lists are built first
	 * because the 1000x list is sized from the signal channel count.
	 */
	public GainCalibrationAnalysisPage(FormEditor editor, String id, String title, IDataset dataset) {
		super(editor, id, title);

		this.dataset = (RSKDataset) dataset;

		this.opticalSignalChannels = getOpticalSignalChannels();
		this.opticalReferenceChannels = getOpticalReferenceChannels();
		this.model = getDatasetChartingModel();

		this.gain1000xStatistics = new ArrayList<Statistics>(Collections.nCopies(this.opticalSignalChannels.size(), null));

	}

	/**
	 * Releases the page's event manager before the form page itself is disposed.
	 */
	@Override
	public void dispose() {
		this.eventManager.dispose();
		super.dispose();
	}

	/**
	 * The last two columns change meaning with the run type. A scalar run shows the ratio to the
	 * 1000x mean and its percentage deviation. An offset run shows the calibrated mean and its
	 * absolute value as the residual.
	 */
	private void addChannelVerficationTable(Composite parent) {
		final RBRTable table = RBRTableBuilder.getBuilder(parent)
				.withColumn("Plateau", 250)
				.withColumn("Mean", 150)
				.withColumn("Signal Std. Dev.", 150)
				.withColumn("Reference Std. Dev.", 150)
				.withColumn(this.isGainScalarCalibrationFile() ? "Scalar Value" : "Calibrated Value", 150)
				.withColumn(this.isGainScalarCalibrationFile() ? "Maximum permissible error (%)" : "Residual", 200).build();

		this.calibrationVerificationTables.add(table);

		this.calibrationVerificationViewers.add(new TableViewerBuilder() {
			@Override
			protected String getColumnText(Object element, int columnIndex) {
				final CalibrationTableItem item = (CalibrationTableItem) element;
				switch (columnIndex) {

				case 0:
					return item.getPlateau().getTitle();

				case 1:
					return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getSignalStatistics().getMean(), locale);

				case 2:
					return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getSignalStatistics().getStandardDeviation(), locale);

				case 3:
					return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getReferenceStatistics().getStandardDeviation(), locale);

				case 4: {
					return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(getCalibrationValue(item), locale);
				}

				case 5:
					// The value is already truncated to 7 decimals by `getError`, so this format
					// shows it without further rounding.
					return String.format("%.7f", getError(item));

				default:
					throw new IllegalArgumentException("Unexpected value: " + columnIndex);
				}
			}

		}.build(table));
	}

	/**
	 * Builds the coefficient table and its viewer. The viewer is appended to `coefficientViewers`,
	 * so the call order must match the signal channel order used by `populateCoefficientTable`.
	 */
	private void addCoefficientsTable(Composite parent) {
		final RBRTable coefficientTable = RBRTableBuilder.getBuilder(parent)
				.withColumn("Channel", 100)
				.withColumn("Coefficient", 75)
				.withColumn("Value", 125)
				.withColumn("Criteria", 150)
				.withGrabExcessVerticalSpace(true)
				.build();

		coefficientTable.setHeaderVisible(true);
		coefficientTable.setLinesVisible(true);
		coefficientTable.pack();

		this.coefficientViewers.add(new TableViewerBuilder() {
			@Override
			protected String getColumnText(Object element, int columnIndex) {
				final CoefficientTableItem item = (CoefficientTableItem) element;
				switch (columnIndex) {

				case 0:
					return item.getChannel();

				case 1:
					return item.getCoefficient();

				case 2:
					return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getValue(), locale);

				case 3:
					return item.getLimitDescription();

				default:
					throw new IllegalArgumentException("Unexpected value: " + columnIndex);
				}
			}

		}.build(coefficientTable));
	}

	private void createChannelVerificationGroup(L2RuskinChannel channel, Composite parent) {
		final Group channelVerificationGroup = RBRGroup.get(parent, String.format("Channel %d", channel.getIndex()));
		addChannelVerficationTable(channelVerificationGroup);
	}

	/**
	 * Adds one coefficient table per signal channel; the channel itself is not used here, only the
	 * count and order matter.
	 */
	private void createCoefficientsGroup(Composite parent) {
		final Group coefficientGroup = RBRGroup.get(parent, "Coefficients");
		opticalSignalChannels.forEach(unused -> addCoefficientsTable(coefficientGroup));
		coefficientGroup.pack();
	}

	/**
	 * Widgets are created first, then filled. `updateSaveState` runs last because it reads the
	 * populated verification tables and the save widgets.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		final ScrolledForm form = RBRForm.getPageForm(managedForm);
		final Composite parent = RBRComposite.getBackground(form.getBody());

		final Composite mainComposite = CompositeBuilder.getBuilder(parent)
				.withNumColumns(2)
				.withBackground(Colours.WHITE).build();

		createCoefficientsGroup(mainComposite);
		createVerificationTables(mainComposite);
		createSaveSection(parent);
		populate();
		setupChart();
		updateSaveState();
	}

	private void createSaveSection(final Composite parent) {
		final Composite buttons = RBRComposite.getColumned(parent, 2);
		// Both buttons start disabled; `updateSaveState` decides which one becomes usable.
		this.saveButton = RBRButton.getPush(buttons, false, "Save", "", new SaveSelectionListener());
		this.createJiraButton = RBRButton.getPush(buttons, false, "Create Jira", "", new CreateJiraSelectionListener());
		this.saveStatusLabel = LabelBuilder.getBuilder(parent)
				.withText("")
				.withBackground(null)
				.withGrabExcessHorizontalSpace(true)
				.build();
	}

	/**
	 * Enables Save only when the coefficients and noise levels are within their
	 * limits, and describes the result in the status line. Otherwise Save is
	 * disabled and Create Jira is shown.
	 */
	private void updateSaveState() {
		// Returns early when the save section has not been created yet or has been disposed, for
		// example after a late call from the save listener.
		if (this.saveButton == null || this.saveButton.isDisposed()) {
			return;
		}

		final String coefficientFailures = collectCoefficientFailures();
		final String noiseFailures = collectNoiseFailures();
		if (coefficientFailures.isEmpty() && noiseFailures.isEmpty()) {
			showCreateJira(false);
			this.saveButton.setEnabled(true);
			// Without a connected instrument whose serial matches, saving only records the
			// calibration remotely, and the message asks the user to connect the instrument.
			setSaveStatus(this.findConnectedInstrument() == null
					? String.format("Save will record the calibration in Salesforce. Connect instrument %s to write the coefficients to it.", this.dataset.getLoggerSerial())
					: GainCalibrationStore.describeSaveTargets());
			return;
		}

		this.saveButton.setEnabled(false);
		showCreateJira(true);
		setSaveStatus(describeFailures(coefficientFailures, noiseFailures));
	}

	/**
	 * Excluding the hidden button from the grid layout frees its space, and the deep layout then
	 * reflows the row. This assumes the button's layout data is `GridData`.
	 */
	private void showCreateJira(boolean visible) {
		this.createJiraButton.setVisible(visible);
		((GridData) this.createJiraButton.getLayoutData()).exclude = !visible;
		this.createJiraButton.setEnabled(visible);
		this.createJiraButton.getParent().layout(true, true);
	}

	/**
	 * The reasons the calibration cannot be saved, as put in the Jira ticket.
	 * Empty when it passes.
	 */
	private String collectFailures() {
		return collectCoefficientFailures() + collectNoiseFailures();
	}

	private String collectCoefficientFailures() {
		return isGainOffsetCalibrationFile()
				? Opt26CoefficientValidator.collectOffsetFailures(this.opticalSignalChannels)
				: Opt26CoefficientValidator.collectFailures(this.opticalSignalChannels);
	}

	/**
	 * Called only when at least one of the two strings is non-empty, so an empty coefficient
	 * string means only the noise failed.
	 */
	private static String describeFailures(String coefficientFailures, String noiseFailures) {
		if (coefficientFailures.isEmpty()) {
			return "The noise levels are outside their limits and cannot be saved.";
		}
		if (noiseFailures.isEmpty()) {
			return "The coefficients are outside the expected range and cannot be saved.";
		}
		return "The coefficients are outside the expected range and the noise levels are outside their limits. The calibration cannot be saved.";
	}

	/**
	 * The standard deviation limits apply only to the gain offset run's 1000x
	 * plateaus; a gain scalar run never fails here. The noise is read from the
	 * verification tables, so they must be populated before this is called.
	 */
	private String collectNoiseFailures() {
		if (!isGainOffsetCalibrationFile()) {
			return "";
		}

		// Gathers the signal and reference standard deviations of every 1000x row across all
		// channel tables for the validator.
		final List<PlateauNoise> plateaus = new ArrayList<>();
		for (final RBRTable table : this.calibrationVerificationTables) {
			for (final TableItem item : table.getItems()) {
				final CalibrationTableItem calibrationTableItem = (CalibrationTableItem) item.getData();
				if (calibrationTableItem.isGain1000x()) {
					plateaus.add(new PlateauNoise(
							calibrationTableItem.getPlateau().getTitle(),
							calibrationTableItem.getSignalStatistics().getStandardDeviation(),
							calibrationTableItem.getReferenceStatistics().getStandardDeviation()));
				}
			}
		}
		return Opt26CoefficientValidator.collectNoiseFailures(plateaus);
	}

	private void setSaveStatus(String text) {
		this.saveStatusLabel.setText(text);
		this.saveStatusLabel.getParent().layout(true, true);
	}

	/**
	 * The connected Logger2 instrument whose serial matches the dataset's logger
	 * serial, or null when there is none.
	 */
	private ClientL2Model findConnectedInstrument() {
		// A dataset without a logger serial can never match an instrument. Otherwise the serial is
		// compared as text with each connected instrument's serial ID.
		final Integer serial = this.dataset.getLoggerSerial();
		if (serial == null) {
			return null;
		}
		return LocalInstrumentManager.getSingleton().getRegistry().getInstruments().stream()
				.filter(ClientL2Model.class::isInstance)
				.map(ClientL2Model.class::cast)
				.filter(candidate -> String.valueOf(serial).equals(candidate.getSerialID()))
				.findFirst()
				.orElse(null);
	}

	private class SaveSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent selectionEvent) {
			// Save is disabled before the save starts so a second click cannot start another. It
			// stays disabled after a success and is re-evaluated only after a failure.
			GainCalibrationAnalysisPage.this.saveButton.setEnabled(false);
			final GainCalibrationSaveResult result = GainCalibrationStore.save(
					GainCalibrationAnalysisPage.this.findConnectedInstrument(),
					GainCalibrationSnapshot.of(GainCalibrationAnalysisPage.this.getChannelsToSave()),
					GainCalibrationAnalysisPage.this.dataset.getFileFullPath(),
					String.valueOf(GainCalibrationAnalysisPage.this.dataset.getLoggerSerial()));
			// On failure the error is shown to the user and `updateSaveState` recomputes whether
			// Save may be enabled again.
			if (!result.succeeded()) {
				UserNotification.error("Gain calibration not saved", result.message());
				GainCalibrationAnalysisPage.this.updateSaveState();
				return;
			}
			setSaveStatus(result.message());
		}

	}

	private class CreateJiraSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent selectionEvent) {
			final String serialId = String.valueOf(GainCalibrationAnalysisPage.this.dataset.getLoggerSerial());
			// Example: serial 12345 in an offset run gives the summary "12345 | Gain offset
			// calibration failure".
			final String summary = String.format("%s | %s calibration failure", serialId, stageLabel());

			final String failures = collectFailures();

			final String description = String.format(
					"The %s calibration for instrument %s did not meet its criteria.%n%n%s",
					stageLabel().toLowerCase(locale), serialId, failures);

			new UserFeedbackDialog(getSite().getShell(), summary, description,
					GainCalibrationAnalysisPage.this.dataset.getFileFullPath(),
					TICKET_ATTACHMENT_NOTE).open();
		}
	}

	/**
	 * The run type follows `isGainOffsetCalibrationFile`, so a dataset without a calibration on
	 * any signal channel is labelled as a gain offset run.
	 */
	private String stageLabel() {
		return isGainOffsetCalibrationFile() ? "Gain offset" : "Gain scalar";
	}

	private void createVerificationTables(Composite parent) {
		final Group plateauTableGroup = RBRGroup.get(parent, "Verification");
		// Each channel gets its own group, titled with the channel index, that holds one
		// verification table. The status group follows them inside the same "Verification" group.
		this.opticalSignalChannels.forEach(channel -> createChannelVerificationGroup(channel, plateauTableGroup));
		createStatusGroup(plateauTableGroup);
	}

	/** Shows the status a previous save left in the dataset comment, if any. */
	private void createStatusGroup(Composite parent) {
		this.statusGroup = RBRGroup.get(parent, "Status");
		populateStatusGroup(GainCalibrationStatus.parse(this.dataset.getComment()));
	}

	/**
	 * Records the status of a save of this calibration file in the dataset
	 * comment and rebuilds the status group from it.
	 */
	@Subscribe
	public void gainCalibrationStatusRecorded(GainCalibrationStatusEvent status) {
		// Events for other calibration files are ignored, matched by full file path.
		if (!Objects.equals(this.dataset.getFileFullPath(), status.getCalibrationFilePath())) {
			return;
		}
		// The comment is updated on the calling thread, so a later `GainCalibrationStatus.parse`
		// of the comment sees the new status.
		this.dataset.setComment(status.getStatus().format());

		// Widget changes run on the display thread and may happen after the page has closed, so
		// the disposal check guards them.
		Display.getDefault().asyncExec(() -> {
			if (this.statusGroup == null || this.statusGroup.isDisposed()) {
				return;
			}
			for (final Control child : this.statusGroup.getChildren()) {
				child.dispose();
			}
			populateStatusGroup(status.getStatus());
			this.statusGroup.getParent().layout(true, true);
		});
	}

	private void populateStatusGroup(GainCalibrationStatus status) {
		if (status == null) {
			addStatusLine(this.statusGroup, "No calibration has been stored for this file.");
			return;
		}

		// The heading depends only on whether every channel passed; the lines below tell whether
		// the coefficients reached the instrument.
		final boolean allChannelsPassed = status.channels().stream().allMatch(GainCalibrationStatus.ChannelOutcome::passed);
		addStatusHeading(this.statusGroup, allChannelsPassed ? "Calibration saved" : "Calibration failed");

		// Example: when every channel passed but `saved()` is false, the heading says "Calibration
		// saved" and an orange warning says the instrument was not connected.
		if (status.saved()) {
			addStatusLine(this.statusGroup, "Coefficients written to the instrument.");
		} else if (allChannelsPassed) {
			addStatusWarning(this.statusGroup, "Coefficients were not written to the instrument, which was not connected.");
		} else {
			addStatusLine(this.statusGroup, "All channels reset to default coefficients on the instrument.");
		}

		addStatusTable(this.statusGroup, status);
	}

	private void addStatusTable(Composite parent, GainCalibrationStatus status) {
		final RBRTable table = RBRTableBuilder.getBuilder(parent)
				.withColumn("Channel", 100)
				.withColumn("Result", 75)
				.withColumn("Salesforce record", 175)
				.build();

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		final TableViewer viewer = new TableViewerBuilder() {
			@Override
			protected String getColumnText(Object element, int columnIndex) {
				final GainCalibrationStatus.ChannelOutcome item = (GainCalibrationStatus.ChannelOutcome) element;
				switch (columnIndex) {

				case 0:
					return item.channel();

				case 1:
					return item.passed() ? "passed" : "failed";

				case 2:
					return describeRecord(item);

				default:
					throw new IllegalArgumentException("Unexpected value: " + columnIndex);
				}
			}

		}.build(table);

		// The rows are filled before colouring, because the colouring loop reads each row's data
		// object.
		viewer.setInput(status.channels().toArray(new GainCalibrationStatus.ChannelOutcome[0]));
		viewer.refresh();

		// Only the result column is coloured by pass/fail.
		for (final TableItem item : table.getItems()) {
			final GainCalibrationStatus.ChannelOutcome channel = (GainCalibrationStatus.ChannelOutcome) item.getData();
			item.setBackground(1, channel.passed() ? Colours.GREEN : Colours.RED);
		}
	}

	/** The Salesforce record with its stage, or "Not created" when there is no record. */
	private static String describeRecord(GainCalibrationStatus.ChannelOutcome channel) {
		return channel.record().isBlank()
				? "Not created"
				: String.format("%s (%s)", channel.record(), channel.stage().getName());
	}

	/** A bold label; a bolded font created for it is disposed with the label. */
	private static void addStatusHeading(Composite parent, String text) {
		final Label heading = LabelBuilder.getBuilder(parent).withText(text).withBackground(null).build();

		final Font standard = heading.getFont();
		final Font bolded = FontUtilities.getBolded(standard);
		if (bolded != standard) {
			heading.setFont(bolded);
			heading.addDisposeListener(unused -> bolded.dispose());
		}
	}

	private static void addStatusLine(Composite parent, String text) {
		LabelBuilder.getBuilder(parent).withText(text).withBackground(null).build();
	}

	private static void addStatusWarning(Composite parent, String text) {
		final Label warning = LabelBuilder.getBuilder(parent).withText(text).withBackground(null).build();
		warning.setForeground(Colours.ORANGE_MESSAGE);
	}

	/**
	 * Returns every annotation from the charting model whose channel index equals the given index;
	 * the result may be empty.
	 */
	private List<Annotation> getAnnotationsForChannel(int index) {
		return this.model.getAnnotationManager().getAnnotations().stream()
				.filter(annotation -> annotation.getChannelIndex() == index)
				.collect(Collectors.toList());
	}

	private DatasetChartingModel getDatasetChartingModel() {
		return new DatasetChartingModel(this.dataset, new NullProgressMonitor());
	}

	/**
	 * A scalar run allows an error of up to 1.5 percent. An offset run allows 0.0, so only a
	 * residual that truncates to zero at 7 decimals passes.
	 */
	private double getMaximumErrorValue() {
		return this.isGainScalarCalibrationFile() ? 1.5 : 0.0;
	}

	/**
	 * Both channel lists leave out channels with a turbidity dependant of the kind checked by
	 * `supportsCodaTuRSignalChannel`, so those channels appear in no table, no check and no save.
	 */
	private List<L2RuskinChannel> getOpticalReferenceChannels() {
		return this.dataset.getAllChannels().stream()
					.filter(L2RuskinChannel.class::isInstance)
					.map(L2RuskinChannel.class::cast)
					.filter(L2RuskinChannel::isOpticalReferenceChannel)
					.filter(channel -> !supportsCodaTuRSignalChannel(channel))
					.collect(Collectors.toList());
	}

	private List<L2RuskinChannel> getOpticalSignalChannels() {
		return this.dataset.getAllChannels().stream()
				.filter(L2RuskinChannel.class::isInstance)
				.map(L2RuskinChannel.class::cast)
				.filter(L2RuskinChannel::isOpticalSignalChannel)
				.filter(channel -> !supportsCodaTuRSignalChannel(channel))
				.collect(Collectors.toList());
	}

	/**
	 * Any run that is not detected as scalar is treated as an offset run.
	 */
	private boolean isGainOffsetCalibrationFile() {
		return !isGainScalarCalibrationFile();
	}

	/**
	 * A run counts as scalar when any signal channel with a calibration has a second core
	 * coefficient other than 1.0. Channels without a calibration are skipped.
	 */
	private boolean isGainScalarCalibrationFile() {
		return this.opticalSignalChannels.stream()
				.map(L2RuskinChannel::getCalibration)
				.filter(Objects::nonNull)
				.map(IL2Calibration::getCoreCoefficients)
				.anyMatch(coreCoefficients -> coreCoefficients[1] != 1.0);
	}

	private void populate() {
		populateCoefficientTable();
		populateCalibrationTable();
	}

	private void populateCalibrationTable() {
		// The loop stops at whichever is shorter, the channel list or the viewer list, so it
		// cannot index past the created tables.
		for (int i = 0; i < this.opticalSignalChannels.size() && i < this.calibrationVerificationViewers.size(); i++) {
			final L2RuskinChannel opticalSignalChannel = this.opticalSignalChannels.get(i);
			List<Annotation> annotations = getAnnotationsForChannel(opticalSignalChannel.getIndex());

			// Example: if signal channels 5 and 6 have no annotations of their own, they borrow
			// the annotations of channel 1 and then channel 2.
			if (annotations.isEmpty() ) {
				annotations = getAnnotationsForChannel(visibleChannelIndex++);
			}

			final CalibrationTableItem[] tableItems = new CalibrationTableItem[annotations.size()];

			// The annotation order is reversed into the array: with 5 annotations, item 0 is the
			// last annotation and item 4 is the first. Items are built from the highest index
			// down.
			for (int j = tableItems.length - 1; j >= 0; j--) {
				tableItems[j] = new CalibrationTableItem(annotations.get(tableItems.length - j - 1), opticalSignalChannel, j);
			}

			final TableViewer viewer = this.calibrationVerificationViewers.get(i);
			viewer.setInput(tableItems);
			viewer.getTable().pack();
			viewer.refresh();
		}

		updateCalibrationVerificationColours();
	}

	/**
	 * Channels without a calibration or without core coefficients leave their coefficient table
	 * empty.
	 */
	private void populateCoefficientTable() {
		for (int i = 0; i < this.opticalSignalChannels.size(); i++) {
			final L2RuskinChannel channel = this.opticalSignalChannels.get(i);

			if (channel.getCalibration() != null) {
				final double[] coreCoefficients = channel.getCalibration().getCoreCoefficients();
				if (coreCoefficients != null) {
					// Each failure from the validator marks the coefficient at its index, and that
					// coefficient's value cell is then shown in red.
					final boolean[] failing = new boolean[coreCoefficients.length];
					for (final Opt26CoefficientFailure failure : Opt26CoefficientValidator.validate(coreCoefficients)) {
						failing[failure.index()] = true;
					}
					final List<CoefficientTableItem> items = new ArrayList<>();
					for (int j = 0; j < coreCoefficients.length; j++) {
						items.add(new CoefficientTableItem(channel.getSensorWavelength(),
								Opt26CoefficientValidator.getName(j), coreCoefficients[j], failing[j],
								Opt26CoefficientValidator.getLimitDescription(j)));
					}

					// The viewer is taken by the same index as the channel, relying on
					// `createCoefficientsGroup` having added one viewer per channel in order.
					final TableViewer viewer = this.coefficientViewers.get(i);
					viewer.setInput(items.toArray(new CoefficientTableItem[0]));
					viewer.refresh();
					updateCoefficientTableColours(viewer);
				}
			}
		}
	}

	/**
	 * Only the value column (index 2) is coloured: red for a failing coefficient and green
	 * otherwise.
	 */
	private void updateCoefficientTableColours(TableViewer tableViewer) {
		final Table table = tableViewer.getTable();
		for (final TableItem item : table.getItems()) {
			final CoefficientTableItem coefficientTableItem = (CoefficientTableItem) item.getData();
			final Color colour = coefficientTableItem.isFailing() ? Colours.RED : Colours.GREEN;
			item.setBackground(2, colour);
		}
	}

	private void setupChart() {
		showOnlyOpticalSignalChannels();
	}

	/**
	 * In the chart, only the renderers of optical signal channels stay visible; every other
	 * channel in the model is hidden.
	 */
	private void showOnlyOpticalSignalChannels() {
		this.model.getChannels().forEach(channel -> this.model.setRendererVisibleForChannel(channel, channel.isOpticalSignalChannel()));
	}

	/**
	 * An offset run saves every signal channel. A scalar run leaves out channels that have a deep
	 * UV dependant channel.
	 */
	private List<L2RuskinChannel> getChannelsToSave() {
		if (isGainOffsetCalibrationFile()) {
			return opticalSignalChannels;
		}
		return opticalSignalChannels.stream()
				.filter(channel -> !supportsDeepUvChannel(channel))
				.collect(Collectors.toList());
	}

	/**
	 * True when any channel depending on this one, as reported by `ChannelUtils`, has a deep UV
	 * key type.
	 */
	private boolean supportsDeepUvChannel(L2RuskinChannel channel) {
		return ChannelUtils.getDependantChannels(this.dataset.getChannels(), channel).stream()
				.map(L2RuskinChannel::getChannelKeyType)
				.anyMatch(L2ChannelKeyEnum::isDeepUvChannel);
	}

	/**
	 * True when any dependant channel has the `TURBIDITY_R_CODA_TU` key type.
	 */
	private boolean supportsCodaTuRSignalChannel(L2RuskinChannel channel) {
		return ChannelUtils.getDependantChannels(this.dataset.getChannels(), channel).stream()
				.map(L2RuskinChannel::getChannelKeyType)
				.anyMatch(L2ChannelKeyEnum.TURBIDITY_R_CODA_TU::equals);
	}

	private void updateCalibrationVerificationColours() {
		for (final Table table : this.calibrationVerificationTables) {
			for (final TableItem item : table.getItems()) {
				final CalibrationTableItem calibrationTableItem = (CalibrationTableItem) item.getData();

				// Noise colouring applies only to 1000x rows of offset runs. The signal and
				// reference standard deviations are each compared with their own fixed limit.
				if (isGainOffsetCalibrationFile() && calibrationTableItem.isGain1000x()) {
					item.setBackground(2, Math.abs(calibrationTableItem.getSignalStatistics().getStandardDeviation()) <= 0.00000035 ? Colours.GREEN : Colours.RED);
					item.setBackground(3, Math.abs(calibrationTableItem.getReferenceStatistics().getStandardDeviation()) <= 0.000013 ? Colours.GREEN : Colours.RED);
				}

				// A second rounding to 7 decimals of the already truncated error, before it is
				// compared with the permitted maximum.
				double error = MathUtils.roundToDecimalPlaces(getError(calibrationTableItem), 7);

				// A NaN or infinite calibration value always colours the error cell red, for
				// example when no 1000x statistics exist for the channel.
				final boolean isFinite = Double.isFinite(getCalibrationValue(calibrationTableItem));
				item.setBackground(5,  isFinite && Math.abs(error) <= getMaximumErrorValue() ? Colours.GREEN : Colours.RED);
			}
		}
	}

	/**
	 * Scalar run: the deviation of the ratio from 1 in percent, for example 1.012 gives 1.2.
	 * Offset run: the calibrated mean itself. The result is always non-negative.
	 */
	private double getError(final CalibrationTableItem item) {
		double error = this.isGainScalarCalibrationFile()
				? ((getCalibrationValue(item) - 1) * 100)
				: getCalibrationValue(item);
		// Truncates rather than rounds to 7 decimals: 0.00000019 becomes 0.0000001, and anything
		// below 0.0000001 becomes 0.
		return Math.floor(Math.abs(error) * 10000000) / 10000000;
	}

	/**
	 * Returns a boxed `Double` that is unboxed by its callers. For a scalar run it is NaN when no
	 * 1000x statistics were recorded.
	 */
	private Double getCalibrationValue(CalibrationTableItem item) {
		if (this.isGainScalarCalibrationFile()) {
			final Statistics gain1000Statistics = item.getGain1000XStatistics();
			if (gain1000Statistics == null) {
				return Double.NaN;
			}
			// Example: a 1000x mean of 2.0 and a plateau mean of 2.0 gives 1.0, that is 0 percent
			// error. The 1000x row itself always gives 1.0.
			return gain1000Statistics.getMean() / item.getSignalStatistics().getMean();
		}
		return item.getCalibratedStatistics().getMean();
	}
}
