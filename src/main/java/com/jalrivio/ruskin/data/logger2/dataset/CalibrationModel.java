package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.calibration.pyroscience.OpHCalibrationPoint;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationCreatingEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationSelectedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelRequestedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelSetEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.filereaders.CalibrationReferenceCSVFile;
import com.jalrivio.ruskin.data.gen4.oph.OpHCalibrationModel;
import com.jalrivio.ruskin.data.gen4.oph.OpHCalibrationRow;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.Pipeline;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.CalibrationReferenceCache;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.math.MathUtils;
import com.jalrivio.ruskin.math.Salinity;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;

/**
 * This class facilitates the communication between the table, charts, and other
 * GUI elements to generate new calibration coefficients from a set of plateaus.
 * It can pick up annotation changes done elsewhere in the software as well as
 * respond to user edits made in the calibration GUI.
 */

public class CalibrationModel implements IPropertyChangeListener {

	/**
	 * Source information used for PDF certificates.
	 * 
	 * @param serialNumber	The serial number of the calibration source
	 * @param channelIndex	The 1-based channel index of the calibration source
	 */
	public record CertificateSource(String serialNumber, int channelIndex) {}
	
	private static final Logger LOG = Logger.getLogger(CalibrationModel.class);

	// property keys used to communicate with calibration GUI
	public static final String CALIBRATION_SELECTION_PROPERTY = "CALIBRATION_SELECTION_PROPERTY"; //$NON-NLS-1$
	public static final String PLATEAU_UPDATE_PROPERTY = "PLATEAU_UPDATE_PROPERTY"; //$NON-NLS-1$
	public static final String CALIBRATION_SAVE_STATUS_PROPERTY = "CALIBRATION_SAVE_STATUS_PROPERTY"; //$NON-NLS-1$
	public static final String CALIBRATION_SAVE_COMPLETE_PROPERTY = "CALIBRATION_SAVE_COMPLETE_PROPERTY"; //$NON-NLS-1$
	private static final double CONDUCTIVITY_RESIDUAL_TOLERANCE = 0.01;
	private static final double TRIDENTE_CHLA_470_SCALING_COEFF = 0.1;
	private static final double TOLERANCE_OF_MAX_CHANNEL_RANGE = 0.0125;	// 1.25% of the channel calibration range
	private static final double PRESSURE_RATING_ACCEPTANCE = 0.0005;	// fraction of the calibrated pressure range
	
	// event subscribers
	private final List<IPropertyChangeListener> changelisteners = new CopyOnWriteArrayList<>();
	private final EventManager eventManager = new EventManager(this);

	// event reactions
	/*
	 * All calibration model events use a queue system to ensure that annotation changes update
	 * the model in the order in which they were received. This is especially important when
	 * changing the selected annotation on the chart such that data in the calibration model
	 * is in line with the model's chart.
	 */
	@Subscribe
	public final void datasetChartingModelHandler(final DatasetChartingModelSetEvent event) {
		DatasetChartingModel model = event.getModel();
		if (model == null || !model.getDatasource().equals(this.fileName)) {
			return;
		}

		this.model = model;
		this.cache = LruCache.getDirectDataCache(model.getRskFile(), model.getDataset().getId());
		this.referenceCache = CalibrationReferenceCache.getInstance(model.getDatasource());

		resetStatusMessage();

		// Pending updates are discarded so that only the latest selection gets processed.
		this.pipeline.flush(true);
		this.pipeline.add(new CalibrationDataUpdate(this, model.getSelectedAnnotation()));
	}

	@Subscribe
	public final void selectedAnnotationHandler(final DatasetChartingModelAnnotationSelectedEvent event) {
		if (!isValidStateForEvent(event.getDatasource())) {
			this.selectedPlateauViaTable = false;
			return;
		}
		
		// A table selection already set the chart selection. The echo event that follows is
		// consumed once so it is not processed twice.
		if (this.selectedPlateauViaTable) {	// skip if already acted on table
			this.selectedPlateauViaTable = false;
			return;
		}
		
		resetStatusMessage();

		Annotation annotation = model.getSelectedAnnotation();
		LOG.info("SELECTION: " + annotation); //$NON-NLS-1$

		if (!isCalibration(annotation) && !isPlateau(annotation)) {
			selectedPlateau = null;
			calibrationAnnotation = null;
			data.clear();

			notifyChangeListeners(CALIBRATION_SELECTION_PROPERTY);
			return;
		} else if (isCalibration(annotation) && (calibrationAnnotation == null || !calibrationAnnotation.equals(annotation))
				|| isPlateau(annotation) && (calibrationAnnotation == null || !calibrationAnnotation.equals(annotation.getParent()))){

			this.pipeline.flush(true);
			this.pipeline.add(new CalibrationDataUpdate(this, model.getSelectedAnnotation()));
			return;
		} else if (isPlateau(annotation) && (selectedPlateau == null || !selectedPlateau.equals(annotation))) {
			selectedPlateau = annotation;
			calibrationAnnotation = annotation.getParent();
			notifyChangeListeners(PLATEAU_UPDATE_PROPERTY);
		}
	}

	@Subscribe
	public final void annotationUpdateHandler(final DatasetChartingModelAnnotationChangedEvent event) {
		if (!isValidStateForEvent(event.getDatasource()) || !event.getAnnotation().isCalibration()) {
			return;
		}

		addAnnotationUpdateToPipeline(event.getAnnotation());
	}

	@Subscribe
	public final void annotationCreatingHandler(final DatasetChartingModelAnnotationCreatingEvent event) {
		if (!isValidStateForEvent(event.getDatasource())) {
			return;
		}

		addAnnotationUpdateToPipeline(event.getAnnotation());
	}

	private void addAnnotationUpdateToPipeline(Annotation annotation) {
		LOG.info("UPDATE: " + annotation); //$NON-NLS-1$

		resetStatusMessage();

		this.pipeline.flush(true);
		// A full reload happens for null or calibration annotations, or when the plateau count no
		// longer matches. Otherwise only the one plateau is refreshed.
		if (annotation == null || isCalibration(annotation) || (isPlateau(annotation) && !plateausMatchCalibrationData(annotation.getParent()))) {
			this.pipeline.add(new CalibrationDataUpdate(this, annotation));
		} else {
			this.pipeline.add(new AnnotationDataUpdate(this, annotation));
		}
	}

	/**
	 * Inner class used to contain information about a single plateau.
	 */
	public class CalibrationData implements CalibrationDataPoint{

		private Annotation annotation;

		// data from logger
		private List<Sample> samples = new ArrayList<>();
		private Statistics rawStatistics;
		private final List<Double> rawValues = new ArrayList<>();
		private boolean rawRecovered;

		// data for 'original' plot
		private final List<Double> originalCalibratedDataValues = new ArrayList<>();
		private Statistics originalStatistics;

		// data for 'calibrated' plot
		private Statistics calibratedStatistics;
		private final List<Double> calibratedValues = new ArrayList<>();
		private double calibrationResidual;

		// reference data
		private List<Double> referenceValues = new ArrayList<>();
		private Statistics referenceStatistics;

		private double salinityPsu = 35.0;	// default salinity for OpH calibration

		/**
		 * Based on the calibration coefficients, find the average calibrated
		 * data and the standard deviation of the data and store the values.
		 * This method is only used to update the 'calibrated' plot; no other
		 * data is touched.
		 */
		public void computeCalibratedStatistics() {
			calibratedValues.clear();

			for (Sample s : samples) {
				Sample calibrated = new Sample(s);
				Sample raw = new Sample(s);

				CalibrationModel.this.model.calculateRaw(raw);

				calibrated.setReading(
					this.annotation.getParent().getChannelIndex(),
					raw.getReading(this.annotation.getParent().getChannelIndex())
				);

				double value = CalibrationModel.this.getL2RuskinChannel()
						.calculateTemporary(CalibrationModel.this.dataset, calibrated);

				// ODO concentration undoes the stored linear calibration and applies the new one,
				// instead of the channel's own temporary evaluation.
				if (CalibrationModel.this.getL2RuskinChannel().isODOConcentrationChannel()) {
					value = generateODOConcentrationCalibratedValue(raw);
					calibrated.setReading(this.annotation.getParent().getChannelIndex(), value);
				} else if (Double.isNaN(value) && GenerateCalibrationCoefficients.isCodaChlorophyll(CalibrationModel.this.getL2RuskinChannel())) {
					value = GenerateCalibrationCoefficients.codaChlaFitValue(
							recoverCodaChlaRatio(s),
							CalibrationModel.this.getL2RuskinChannel().getTemporaryCalibration().getCoreCoefficients());
					calibrated.setReading(this.annotation.getParent().getChannelIndex(), value);
				}
				
				this.calibratedValues.add(value);
			}

			this.calibratedStatistics = new Statistics(this.calibratedValues);
			
			// Datasets that cannot be recalculated report a zero residual, except for ODO
			// concentration and optical instrument channels.
			if (!dataset.getDbType().canRecalculateData() && !CalibrationModel.this.isOpticalInstrumentChannel()) {
					if (CalibrationModel.this.getL2RuskinChannel().isODOConcentrationChannel()) {
						setCalibrationResidual(getAverageCalibratedValue() - getConvertedReferenceValue());
					} else {
						setCalibrationResidual(0.0);
					}
			} else {
				setCalibrationResidual(getAverageCalibratedValue() - getConvertedReferenceValue());
			}
		}

		/**
		 * The argument is ignored. Conversion always uses the annotation's reference value and the
		 * averaged plateau sample.
		 */
		private double convertReferenceToChannelUnits(double value) {
			return CalibrationModel.this.getChannel().convertReferenceToChannelUnits(
				CalibrationModel.this.model,
				this.getAveragedSample(),
				this.annotation.getCalibrationReferenceValue(),
				CalibrationModel.this.getReferenceUnitSelection()
			);
		}

		/**
		 * Fill lists and statistics needed for the 'original' plot. Nothing from
		 * the 'calibrated' plot should be touched.
		 */
		private void fillOriginalCalibratedData() {
			this.originalCalibratedDataValues.clear();

			for (Sample s : this.samples) {
				this.originalCalibratedDataValues.add(s.getReading(this.annotation.getParent().getChannelIndex()));
			}

			this.originalStatistics = new Statistics(this.originalCalibratedDataValues);
		}

		/**
		 * Fill lists and statistics needed for the 'raw' plot. Nothing from
		 * either the 'original' or 'calibrated' plot should be touched.
		 */
		private void fillRawData() {
			this.rawValues.clear();
			this.rawRecovered = false;

			// OpH pH channels plot the stored optical correction channel directly. -1 means the
			// per-sample raw calculation is used instead.
			int opticalIndex = CalibrationModel.this.getL2RuskinChannel().isCodaOpHChannel()
					&& CalibrationModel.this.getL2RuskinChannel().ispHChannel()
							? CalibrationModel.this.opticalSignalCorrectionIndex() : -1;

			for (Sample s : this.samples) {
				if (opticalIndex >= 0) {
					// OpH plots the stored optical correction channel
					this.rawValues.add(s.getReading(opticalIndex));
					continue;
				}

				Sample raw = new Sample(s);

				CalibrationModel.this.model.calculateRaw(raw);

				double value = raw.getReading(this.annotation.getParent().getChannelIndex());
				// When the raw value is NaN on a Coda chlorophyll channel, it is recovered from
				// the stored reading through the current calibration. The flag records this for
				// the staleness check during fitting.
				if (Double.isNaN(value) && GenerateCalibrationCoefficients.isCodaChlorophyll(CalibrationModel.this.getL2RuskinChannel())) {
					value = recoverCodaChlaRatio(s);
					this.rawRecovered = true;
				}

				this.rawValues.add(value);

			}

			this.rawStatistics = new Statistics(this.rawValues);
		}

		private double recoverCodaChlaRatio(Sample stored) {
			double value = stored.getReading(this.annotation.getParent().getChannelIndex());
			return GenerateCalibrationCoefficients.codaChlaRatio(
					value,
					CalibrationModel.this.getL2RuskinChannel().getCalibration().getCoreCoefficients());
		}
		
		private double generateODOConcentrationCalibratedValue(Sample raw) {
			IL2Calibration cal = CalibrationModel.this.getL2RuskinChannel().getCalibration();
			IL2Calibration newCal = CalibrationModel.this.getL2RuskinChannel().getTemporaryCalibration();
			double value = raw.getReading(this.annotation.getParent().getChannelIndex());
			// Example with old coefficients [2, 0.5] and new ones [1, 0.4]: a raw value of 10
			// gives (10 − 2)/0.5 = 16, then 1 + 16·0.4 = 7.4.
			value = (value - cal.getCoreCoefficients()[0])/cal.getCoreCoefficients()[1];
			return newCal.getCoreCoefficients()[0] + value*newCal.getCoreCoefficients()[1];
		}
		/**
		 * @return A reference to the calibration annotation associated with this plateau data.
		 */
		public Annotation getAnnotation() {
			return this.annotation;
		}

		/**
		 * @return true if the selected plateau's raw data was recovered from
		 * stored values rather than freshly generated by the current channel.
		 */
		public boolean isRawRecovered() {
			return this.rawRecovered;
		}

		/**
		 * This value changes depending on which equation type is selected.
		 * @return The average of all calibrated values.
		 */
		@Override
		public double getAverageCalibratedValue() {
			return this.calibratedStatistics == null ? 0 : this.calibratedStatistics.getMean();
		}

		private Sample getAveragedSample() {
			return Sample.getAveragedSample(this.samples.toArray(new Sample[this.samples.size()]));
		}

		/**
		 * This value does not change.
		 * @return The average of all original calibrated values.
		 */
		public double getAverageOriginalValue() {
			return this.originalStatistics == null ? 0 : this.originalStatistics.getMean();
		}

		@Override
		public double getAverageRawValue() {
			return this.rawStatistics == null ? 0 : this.rawStatistics.getMean();
		}

		public double getCalibratedStandardDeviationValue() {
			return this.calibratedStatistics == null ? 0 : this.calibratedStatistics.getStandardDeviation();
		}

		/**
		 * @return The difference between the average calibrated value and the
		 * reference value.
		 */
		@Override
		public double getCalibrationResidual() {
			return this.calibrationResidual;
		}

		public double getConvertedReferenceValue() {
			return convertReferenceToChannelUnits(getReferenceValue());
		}

		public double getConvertedValue(CalibrationData d) {
			// Temperature plateaus use the mean raw value. Other channels convert the averaged
			// sample. The argument is used only in the temperature case.
			if (CalibrationModel.this.getChannel().isTemperatureChannel()) {
				return d.getAverageRawValue();
			}
			return CalibrationModel.this.getChannel().convertDataForCalibration(
					CalibrationModel.this.model,
					this.getAveragedSample()
			);
		}

		/**
		 * @return A list of all original calibrated values (CalibratedChart)
		 */
		public List<Double> getOriginalDataForChannel() {
			return this.originalCalibratedDataValues;
		}

		/**
		 * @return The plateau name
		 */
		public String getPlateauName() {
			return this.annotation.getTitle();
		}

		/**
		 * @return A list of all raw values generated from the current
		 * equation (RawChart)
		 */
		public List<Double> getRawDataForChannel() {
			return this.rawValues;
		}

		/**
		 * @return The standard deviation of all raw data values.
		 */
		public double getRawStandardDeviationValue() {
			return this.rawStatistics == null ? 0 : this.rawStatistics.getStandardDeviation();
		}

		public List<Double> getReferenceData() {
			return this.referenceValues;
		}
		/**
		 * @return The value used to reference the calibration at this plateau.
		 */
		@Override
		public double getReferenceValue() {
			return this.annotation.getCalibrationReferenceValue();
		}

		/**
		 * @return The first sample's start time. This value is the plateau's starting time.
		 */
		public Long getFirstSampleStartTime() {
			if (!this.samples.isEmpty()) {
				return this.samples.get(0).getTimestamp();
			}

			// Plateaus with no samples make this throw. The time sort and the staleness check
			// depend on it, and the staleness check filters out empty plateaus first.
			throw new IllegalArgumentException("Samples list in plateau is empty, this shouldn't be possible."); //$NON-NLS-1$
		}

		public double getSalinityPsu() {
			return this.salinityPsu;
		}

		/**
		 * @return A list of all samples in the given plateau(s).
		 */
		public List<Sample> getSamples() {
			return this.samples;
		}

		public void setAnnotation(Annotation annotation) {
			this.annotation = annotation;
		}

		/**
		 * Sets the calibration residual.
		 * @param calibrationResidual The amount off(difference between)calibration from reference.
		 */
		public void setCalibrationResidual(double calibrationResidual) {
			this.calibrationResidual = calibrationResidual;
		}

		/**
		 * Sets the raw statistics
		 * @param stats
		 */
		public void setRawStatistics(Statistics stats) {
			this.rawStatistics = stats;
		}

		/**
		 * Updates the reference value on the annotation.
		 * @param value The calibration reference value.
		 */
		public void setReferenceValue(double value) {
			// Setting the value triggers a refit and then pushes the annotation to the chart
			// model, in that order.
			this.annotation.setCalibrationReferenceValue(value);
			CalibrationModel.this.computeCalibrationCoefficients();
			CalibrationModel.this.model.updateAnnotation(this.annotation);
		}

		/**
		 * Sets the reference values and the annotation's reference value to their
		 * mean, without pushing the annotation to the model.
		 * @param values The reference values to set
		 */
		public void setReferenceValues(List<Double> values) {
			this.referenceValues = values;

			// A null or empty list leaves the annotation's current reference value unchanged, and
			// no refit happens.
			if (this.referenceValues == null || this.referenceValues.isEmpty()) {
				return;
			}

			this.referenceStatistics = new Statistics(this.referenceValues);
			this.annotation.setCalibrationReferenceValue(this.referenceStatistics.getMean());
			CalibrationModel.this.computeCalibrationCoefficients();
		}

		/**
		 * Converts the incoming reference values to numbers consumable by the
		 * main application and then sets the reference values.
		 * @param data The reference values to set
		 * @param units The units on the incoming reference values
		 */
		public void setReferenceValues(List<Double> data, String units) {
			// The units argument is not used. Conversion relies only on the channel.
			setReferenceValues(CalibrationModel.this.getChannel().convertUnits(data));
		}

		public void setSalinityPsu(double salinityPsu) {
			this.salinityPsu = salinityPsu;
			CalibrationModel.this.computeCalibrationCoefficients();
		}

		public void setSamples(List<Sample> samples) {
			// Raw data must be filled before the original data. Both use the samples set here.
			this.samples = samples;
			this.fillRawData();
			this.fillOriginalCalibratedData();
		}
	}

	private boolean wasCalibrationNull = true;
	private Annotation calibrationAnnotation = null;
	private Annotation selectedPlateau = null;
	private DatasetChartingModel model = null;
	private String fileName = "";

	private boolean selectedPlateauViaTable = false;


	private SampleCache cache;
	private CalibrationReferenceCache referenceCache;

	private final Pipeline pipeline = new Pipeline();

	private final RSKDataset dataset;

	private StringBuilder calibrationStatusMessage = new StringBuilder();

	private boolean isCalibrating = false;
	
	// suppress the default Salesforce push when saving a calibration
	private boolean suppressDefaultSalesforcePush = false;
		
	// certificate source; the dataset's serial is used when null
	private CertificateSource certificateSource;

	// reference source saved for restoring by setAutomaticReferenceSource
	private String referenceName = "";
	private int referenceId = -1;

	private HashMap<String, String> calibrationProperties;
	
	private double sfPressureRating = Double.MAX_VALUE;

	private ReferenceStandardEquipment referenceEquipment;

	// user-entered pH buffer batch numbers, persisted in preferences
	private String opHLowBufferBatch = RBRPreferences.getOpHLowBufferBatch();
	private String opHHighBufferBatch = RBRPreferences.getOpHHighBufferBatch();

	private final List<CalibrationData> data = new CopyOnWriteArrayList<>();

	/**
	 * Constructor
	 * @param dataset The dataset being analyzed.
	 * @param fileName The name of the file containing the data being calibrated.
	 */
	public CalibrationModel(final RSKDataset dataset, final String fileName) {
		this.dataset = dataset;
		this.fileName = fileName;
		initialize();
	}

	/**
	 * Adds a calibration source with the given name for the given channel id.
	 * @param name The name of the calibration source
	 * @return The calibration source id
	 */
	public int addCalibrationSource(String name, int channelId) {
		return this.model.addCalibrationSource(name, channelId);
	}

	public void addCertificateToCalibration(SFCalibration calibration, SFChannel channel, SFInstrument instrument) throws IOException {
		PdfCertificate pdf = CalibrationCertificate.getPdfForChannel(calibration, channel, instrument, this);
		if (pdf == null) { return; }

		pdf.renderContent();
		calibration.setCertificateBody(pdf.getBytes());
		calibration.setCertificateName(String.format("%s_%s_%d_%s.pdf",
			instrument.getSerialNumber(),
			channel.getName().substring(0,4),
			channel.getChannelIndex(),
			TimeUtils.formatInstantForFilename(getCalibrationTime())
		));
	}

	/**
	 * Adds a change listener for the calibration model to communicate with the calibration GUI.
	 * @param listener The new change listener.
	 */
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		if (!changelisteners.contains(listener)) {
			changelisteners.add(listener);
		}
	}

	/**
	 * Adds the selected reference data to the dataset as samples and sets the selected
	 * channel reference to that selection.
	 * @param path The path of the reference source
	 */
	public void addReferenceData(Path path) {
		if (path == null) {
			return;
		}

		Job job = new Job("Add calibration reference data") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					CalibrationReferenceCSVFile file = new CalibrationReferenceCSVFile(
						path,
						CalibrationModel.this.model.getParameters().getOffsetFromUTC()
					);

					if (file.getTimeColumn() < 1 && file.getValueColumn() < 1) {
						return Status.CANCEL_STATUS;
					}
					
					Path fileName = path.getFileName();
					
					if(fileName == null) {
						UserNotification.warnWithConfirmation("Operation Cancelled", String.format("Path %s has no elements and failed to export. Cancelling calibration operation", path)); //$NON-NLS-1$
						return Status.CANCEL_STATUS;
					}
					
					int sourceId = CalibrationModel.this.addCalibrationSource(fileName.toString(), CalibrationModel.this.calibrationAnnotation.getChannelIndex());
					CalibrationModel.this.insertReferenceSamples(sourceId, file);
					CalibrationModel.this.calibrationAnnotation.setCalibrationReferenceSource(sourceId);
					CalibrationModel.this.calibrationAnnotation.setCalibrationReferenceSourceName(fileName.toString());
				} catch (NumberFormatException | IOException e) {
					LOG.error(e.getMessage(), e);
					throw new RuntimeException(e);
				}

				return Status.OK_STATUS;
			}
		};

		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getResult() == Status.OK_STATUS) {
					Display.getDefault().asyncExec(() -> {
						CalibrationModel.this.model.updateAnnotation(CalibrationModel.this.calibrationAnnotation);
					});
				}
			}
		});

		job.setSystem(true);
		job.schedule();
	}

	public void appendStatusMessage(String msg, boolean prependLineFeed) {
		if (prependLineFeed) {
			calibrationStatusMessage.append("\r\n"); //$NON-NLS-1$
		}
		calibrationStatusMessage.append(msg);
		notifyChangeListeners(CALIBRATION_SAVE_STATUS_PROPERTY);
	}
	
	private void computeCalibratedStatistics() {
		for (CalibrationData d : this.data) {
			d.computeCalibratedStatistics();
		}
	}

	private double[] computePressureCalibrationCoefficients() {
		int tId = getTemperatureChannelCorrectionIndex();
		double[] x = getCorrectionCoefficients();

		// compare measured to the reference pressures with the temperature correction removed
		
		double[] reference = this.data.stream().mapToDouble(d -> {
			double ref = d.getConvertedReferenceValue();
			double tempValue = d.getAveragedSample().getReading(tId);
			return MathUtils.removePressureCorrection(ref, tempValue, x);
		}).distinct().toArray();
		
		double[] measured = this.data.stream().mapToDouble(CalibrationData::getAverageRawValue).distinct().toArray();
		
		// Any empty input, a count mismatch after duplicate removal, or measured already equal to
		// reference yields an empty array. The caller then logs and keeps the previous temporary
		// calibration.
		if (measured.length == 0 || measured.length != reference.length || Arrays.equals(measured, reference)) {
			return new double[0];
		}
		
		// Cubic fit of reference against measured, with the false flag passed through unchanged.
		return GenerateCalibrationCoefficients.calculateCoefficients(measured, reference, false, 3);
	}

	private double[] computeFoilPhaseCoefficients() {
		L2RuskinChannel channel = getL2RuskinChannel();
		IL2Calibration calibration = channel.getCalibration();
		int[] correctionChannelIndicies = calibration.getCorrectionChannelIndices();

		// Only the first plateau is used, because this is a one-point calibration. An empty data
		// list throws here.
		List<Sample> samples = this.data.get(0).getSamples();	// 1 point calibration; only one set of samples
		double foilPhaseUncorrected = getAveragePlateauValueForChannelIndex(correctionChannelIndicies[0], samples);
		double referencePhaseUncorrected = getAveragePlateauValueForChannelIndex(correctionChannelIndicies[1], samples);
		double foilAmplitude = getAveragePlateauValueForChannelIndex(correctionChannelIndicies[2], samples);
		
		// The array returned by the stored calibration is written into directly. The caller then
		// sets it on a copied calibration.
		double[] coreCoefficients = calibration.getCoreCoefficients();
		// Example: a foil phase of 30.0 and a reference phase of 12.5 give a core coefficient of
		// 17.5. The averaged foil amplitude becomes the second coefficient.
		coreCoefficients[0] = foilPhaseUncorrected - referencePhaseUncorrected;
		coreCoefficients[1] = foilAmplitude;
		
		return coreCoefficients;
	}

	/**
	 * The plain mean of one channel's readings over the samples. An empty list gives 0.0, not NaN.
	 */
	public double getAveragePlateauValueForChannelIndex(int channelIndex, List<Sample> samples) {
		return samples.stream()
			.mapToDouble(sample -> sample.getReading(channelIndex))
			.average()
			.orElse(0.0);
	}

	private double[] computeConductivityCalibrationCoefficients(String equation) {
		int tId = getTemperatureChannelCorrectionIndex();
		int pId = getPressureChannelCorrectionIndex();
		double[] x = getCorrectionCoefficients();

		double[] raw = this.data.stream().mapToDouble(CalibrationData::getAverageRawValue).distinct().toArray();
		
		// compare measured to the reference conductivities with the pressure and temperature correction removed

		double[] reference = this.data.stream().mapToDouble(d -> {
			double ref = d.getConvertedReferenceValue();
			double tempValue = d.getAveragedSample().getReading(tId);
			double presValue = pId == -1 ? getDefaultPressure() : d.getAveragedSample().getReading(pId);

			return MathUtils.removeConductivityCorrection(ref, presValue, tempValue, x, equation);
		}).distinct().toArray();
		
		double[] measured = this.data.stream().mapToDouble(CalibrationData::getAverageRawValue).distinct().toArray();
		
		// The guard checks only measured against reference. raw is computed the same way as
		// measured, so it has the same length.
		if (measured.length == 0 || measured.length != reference.length || Arrays.equals(measured, reference)) {
			return new double[0];
		}
		
		return GenerateCalibrationCoefficients.calculateCoefficients(raw, measured, reference, getL2RuskinChannel());
	}

	private double getDefaultPressure() {
		return this.dataset.getParameters().getPressure();
	}

	private boolean isSinglePointCalibrationAllowed() {
		return getL2RuskinChannel().supportsSinglePointCalibration();
	}

	private int getTemperatureChannelCorrectionIndex() {
		int tempChannelIndex = getL2RuskinChannel().getCalibration().getTemperatureOrder();
		return getL2RuskinChannel().getCalibration().getCorrectionChannelIndices()[tempChannelIndex];
	}

	private int getPressureChannelCorrectionIndex() {
		int presChannelIndex = getL2RuskinChannel().getCalibration().getPressureOrder();
		return getL2RuskinChannel().getCalibration().getCorrectionChannelIndices()[presChannelIndex];
	}
	
	private int opticalSignalCorrectionIndex() {
		return OpHCalibrationModel.opticalSignalCorrectionIndex(getL2RuskinChannel().getCalibration());
	}

	// each plateau's averaged optical, temperature, salinity and reference pH
	private List<OpHCalibrationPoint> buildOpHCalibrationPoints() {
		List<OpHCalibrationPoint> points = new ArrayList<>();
		int opticalIndex = opticalSignalCorrectionIndex();

		if (opticalIndex < 0) {
			return points;
		}

		int temperatureIndex = getTemperatureChannelCorrectionIndex();

		for (CalibrationData plateau : getCalibrationDataSortByFirstSampleTimeAsc()) {
			List<Sample> samples = plateau.getSamples();

			if (samples == null || samples.isEmpty()) {
				continue;
			}

			double opticalAverage = getAveragePlateauValueForChannelIndex(opticalIndex, samples);
			double temperature = getAveragePlateauValueForChannelIndex(temperatureIndex, samples);
			double referencePh = plateau.getReferenceValue();

			if (Double.isFinite(opticalAverage) && Double.isFinite(referencePh) && Double.isFinite(temperature)) {
				// convert salinity from PSU to g/L
				points.add(new OpHCalibrationPoint(opticalAverage, referencePh, temperature,
						Salinity.psuToGramsPerLitre(plateau.getSalinityPsu())));
			}
		}

		return points;
	}

	// core coefficients of the first OpH pH channel without an optical signal correction
	private double[] correctedOpHCoefficients() {
		for (L2RuskinChannel channel : this.dataset.getChannels()) {
			IL2Calibration calibration = channel.getCalibration();
			if (calibration != null
					&& channel.isCodaOpHChannel()
					&& channel.getChannelKeyType().ispHChannel()
					&& OpHCalibrationModel.opticalSignalCorrectionIndex(calibration) < 0) {
				return calibration.getCoreCoefficients();
			}
		}
		return new double[0];
	}

	/**
	 * Builds the per-plateau OpH calibration report rows: optical signal and temperature
	 * averages with their standard deviations, the salinity, the reference pH and the
	 * calibrated pH. Returns an empty list when the channel has no optical signal correction.
	 */
	public List<OpHCalibrationRow> buildOpHCalibrationRows() {
		List<OpHCalibrationRow> rows = new ArrayList<>();
		int opticalIndex = opticalSignalCorrectionIndex();

		if (opticalIndex < 0) {
			return rows;
		}

		int temperatureIndex = getTemperatureChannelCorrectionIndex();
		IL2Calibration calibration = getL2RuskinChannel().getTemporaryCalibration() != null
				? getL2RuskinChannel().getTemporaryCalibration()
				: getL2RuskinChannel().getCalibration();
		double[] coefficients = calibration.getCoreCoefficients();
		double[] correctedCoefficients = correctedOpHCoefficients();
		double pKaIs1 = correctedCoefficients.length > 0 ? correctedCoefficients[0] : 0;
		double pKaIs2 = correctedCoefficients.length > 1 ? correctedCoefficients[1] : 0;

		for (CalibrationData plateau : getCalibrationDataSortByFirstSampleTimeAsc()) {
			List<Sample> samples = plateau.getSamples();
			boolean hasSamples = samples != null && !samples.isEmpty();

			double opticalAverage = hasSamples ? getAveragePlateauValueForChannelIndex(opticalIndex, samples) : Double.NaN;
			double opticalSigma = hasSamples ? plateauStatistics(opticalIndex, samples).getStandardDeviation() : Double.NaN;
			double temperatureAverage = hasSamples ? getAveragePlateauValueForChannelIndex(temperatureIndex, samples) : Double.NaN;
			double temperatureSigma = hasSamples ? plateauStatistics(temperatureIndex, samples).getStandardDeviation() : Double.NaN;
			double referencePh = plateau.getReferenceValue();
			double salinityPsu = plateau.getSalinityPsu();

			double calibratedPh = Double.isFinite(opticalAverage)
					? OpHCalibrationModel.calibratedPh(coefficients, opticalAverage, temperatureAverage,
							Salinity.psuToGramsPerLitre(salinityPsu), pKaIs1, pKaIs2)
					: Double.NaN;

			rows.add(new OpHCalibrationRow(plateau.getPlateauName(), referencePh, opticalAverage,
					opticalSigma, temperatureAverage, temperatureSigma, salinityPsu, calibratedPh));
		}

		return rows;
	}

	public String getOpHHighBufferBatch() {
		return this.opHHighBufferBatch;
	}

	public String getOpHLowBufferBatch() {
		return this.opHLowBufferBatch;
	}

	public void setOpHHighBufferBatch(String batch) {
		this.opHHighBufferBatch = batch == null ? "" : batch; //$NON-NLS-1$
		RBRPreferences.setOpHHighBufferBatch(this.opHHighBufferBatch);
	}

	public void setOpHLowBufferBatch(String batch) {
		this.opHLowBufferBatch = batch == null ? "" : batch; //$NON-NLS-1$
		RBRPreferences.setOpHLowBufferBatch(this.opHLowBufferBatch);
	}

	private Statistics plateauStatistics(int channelIndex, List<Sample> samples) {
		List<Double> values = new ArrayList<>(samples.size());
		for (Sample sample : samples) {
			values.add(sample.getReading(channelIndex));
		}
		return new Statistics(values);
	}

	/** Units string of the OpH optical (correction) channel, or "" if unavailable. */
	public String getOpHOpticalUnits() {
		int opticalIndex = opticalSignalCorrectionIndex();

		if (opticalIndex < 0 || this.model == null) {
			return ""; //$NON-NLS-1$
		}

		com.jalrivio.ruskin.data.model.channel.Channel opticalChannel =
				this.model.getChannelFromId(opticalIndex);
		return opticalChannel == null ? "" : opticalChannel.getUnits(); //$NON-NLS-1$
	}

	private double[] getCorrectionCoefficients() {
		return getL2RuskinChannel().getCalibration().getCorrectionCoefficients();
	}

	public void computeCalibrationCoefficients() {
		LOG.info("CALCULATE COEFFICIENTS"); //$NON-NLS-1$
		com.jalrivio.ruskin.data.model.channel.Channel channel = getChannel();
		if (channel == null) {
			return;
		}

		// Work on a copy, so the channel's stored calibration stays untouched until it is saved.
		IL2Calibration calibration = getL2RuskinChannel().getCalibration().copy();
		// This length only matters in the generic branch, which fills it with NaN. The other
		// branches replace the array entirely.
		double[] coefficients = new double[channel.getC().length];

		if (channel.isPressureChannel()) {
			coefficients = computePressureCalibrationCoefficients();
		} else if (channel.isConductivityChannel()) {
			coefficients = computeConductivityCalibrationCoefficients(channel.getEquation());
		} else if (channel.isFoilPhaseCorrectedChannel()) {
			coefficients = computeFoilPhaseCoefficients();
		} else if (channel.isCodaOpHChannel() && channel.ispHChannel()) {
			// An OpH pH channel without an optical signal correction channel cannot be fitted, so
			// the temporary calibration is left as it is.
			if (opticalSignalCorrectionIndex() < 0) {
				return;
			}

			coefficients = OpHCalibrationModel.deriveCoefficients(
					buildOpHCalibrationPoints(),
					getL2RuskinChannel().getCalibration().getCoreCoefficients(),
					correctedOpHCoefficients());
		} else {
			Arrays.fill(coefficients, Double.NaN);

			// skip single-point calibrations on channels that don't support them
			if (this.data.size() < 2 && !isSinglePointCalibrationAllowed()) {
				return;
			}

			double[] raw = this.data.stream().mapToDouble(CalibrationData::getAverageRawValue).distinct().toArray();
			double[] measured = this.data.stream().mapToDouble(d -> d.getConvertedValue(d)).distinct().toArray();
			double[] reference = this.data.stream().mapToDouble(d -> d.getConvertedReferenceValue()).distinct().toArray();
			
			// Recovered raw values were derived from the stored calibration. If that calibration
			// is newer than the first sample of any plateau, the recovered values do not match
			// what was recorded, so stop.
			if (usesRecoveredRaw() && isCalibrationNewerThanSamples()) {
				appendStatusMessage("The channel calibration is newer than the calibration data; record a new dataset before calibrating", true); //$NON-NLS-1$
				return;
			}
			
			// Fit only when at least one value set lines up one-to-one with the reference after
			// duplicates are removed and differs from it. Otherwise coefficients stay all-NaN and
			// are still stored below.
			if (raw.length == reference.length && !Arrays.equals(raw, reference)
					|| measured.length == reference.length && !Arrays.equals(measured, reference)) {
				try {
					coefficients = GenerateCalibrationCoefficients.calculateCoefficients(raw, measured, reference, getL2RuskinChannel());
				} catch (IllegalArgumentException e) {
					LOG.warn("Unable to calculate coefficients: " + e.getMessage()); //$NON-NLS-1$
					appendStatusMessage(e.getMessage(), true);
					return;
				}
			}
		}

		// The pressure and conductivity paths return an empty array when they cannot fit.
		if (coefficients.length == 0) {
			LOG.error("Unable to calculate coefficients: measured or reference data is empty."); //$NON-NLS-1$
			return;
		}

		// update temporary coefficients
		calibration.setCalibrationTime(getCalibrationDate());
		calibration.setCoreCoefficients(coefficients);
		setTemporaryCalibration(calibration);

		// update Calibrated Chart, Calibration Curve Chart, and calibration results display
		computeCalibratedStatistics();

		// This runs last so that the fixed chlorophyll coefficient overwrites whatever the fit
		// produced in index 2.
		setStaticCoefficients();
	}

	/**
	 * Adds the reference samples from the calibration's reference source that fall
	 * within the plateau's range.
	 * @param data the CalibrationData to fill in with reference samples.
	 */
	private void gatherReferenceSamples(CalibrationData data) {
		// Don't even bother if the parent is null since it is irrelevant.
		if (data.getAnnotation().getParent() == null
				|| this.calibrationAnnotation == null
				|| !this.calibrationAnnotation.hasCalibrationReference()) {
			return;
		}

		int referenceId = this.calibrationAnnotation.getCalibrationReferenceSourceID();
		List<Double> referenceValues = new LinkedList<>();

		for (Iterator<Sample> iterator = this.referenceCache.getSamplesByTime(referenceId, data.getAnnotation().getRange()); iterator.hasNext();) {
			Sample s = iterator.next();
			if (s == null) {
				continue;
			}

			Sample reference = new Sample(s);
			referenceValues.add(reference.getReading(1));
		}

		data.setReferenceValues(referenceValues);
	}

	private void gatherSamples(CalibrationData data) {
		// Don't even bother if the parent is null since it is irrelevant.
		if (data.getAnnotation().getParent() == null) {
			return;
		}
		
		Iterator<Sample> iterator = this.cache.getSamplesByTime(data.getAnnotation().getRange());
		List<Sample> samples = new LinkedList<>();

		while (iterator.hasNext()) {
			Sample s = iterator.next();
			if (s != null) {
				samples.add(new Sample(s));
			}
		}

		// Copies are calculated in place so that the cached samples are not changed.
		this.model.calculate(samples);
		data.setSamples(samples);
	}

	public IL2Calibration getCalibration() {
		return getTemporaryCalibration();
	}

	public List<CalibrationData> getCalibrationData() {
		return this.data;
	}

	/**
	 * Gets calibration data sorted by the first sample time of each plateau.
	 * @return The sorted calibration data.
	 */
	public List<CalibrationData> getCalibrationDataSortByFirstSampleTimeAsc(){
		// Throws if any plateau has no samples.
		return this.data.stream()
			.sorted((data1, data2) -> data1.getFirstSampleStartTime().compareTo(data2.getFirstSampleStartTime()))
			.collect(Collectors.toList());
	}

	/**
	 * @return the calibration date from stored data.
	 */
	public long getCalibrationDate() {
		return this.dataset.getCalibrationDate();
	}

	/**
	 * @return An array containing the residuals from each plateau.
	 */
	public double[] getCalibrationError() {
		return getCalibrationData().stream().mapToDouble(CalibrationData::getCalibrationResidual).toArray();
	}

	private Map<String, String> getCalibrationProperties() {
		if (this.calibrationProperties == null) {
			this.calibrationProperties = new HashMap<>(dataset.getCalibrationProperties());
		}
		return this.calibrationProperties;
	}


	public String getCalibrationReferenceName() {
		return this.calibrationAnnotation == null ? "" : this.calibrationAnnotation.getCalibrationReferenceSourceName(); //$NON-NLS-1$
	}

	/**
	 * Gets the temperature that relates to the most recent calibration, if 
	 * included in the dataset.
	 * 
	 * @return Calibration temperature in degrees Celsius or NaN
	 */
	double getCurrentCalibrationTemperature() {
		return getCalibrationTemperature(getL2RuskinChannel(), this.dataset.getChannels(), this.data );
	}

	/**
	 * Static variant that does not need a CalibrationModel instance.
	 * 
	 * @see #getCurrentCalibrationTemperature()
	 */
	static double getCalibrationTemperature(
			L2RuskinChannel calibrationChannel,
			List<L2RuskinChannel> allChannels,  
			List<CalibrationData> calibrationData
	) {
		if ( calibrationData == null || calibrationData.isEmpty() ) {
			return Double.NaN;
		}

		int temperatureChannelIndex = getReferenceTemperatureChannelIndex(calibrationChannel, allChannels);
		// Uses the averaged sample of the last plateau in the list. With no temperature dependency
		// the index is -1.
		return calibrationData.get( calibrationData.size()-1 ).getAveragedSample().getReading(temperatureChannelIndex);
	}

	/**
	 * @return the calibration time.
	 */
	public long getCalibrationTime() {
		IL2Calibration calibration = getTemporaryCalibration();

		return calibration == null ? System.currentTimeMillis() : calibration.getCalibrationTime();
	}

	public String getCalibrationTitle() {
		return this.calibrationAnnotation == null ? "" : this.calibrationAnnotation.getTitle(); //$NON-NLS-1$
	}

	/**
	 * Gets the channel of the selected calibration annotation, or null if the
	 * model is not fully populated.
	 *
	 * @return The channel of the calibration annotation
	 */
	public com.jalrivio.ruskin.data.model.channel.Channel getChannel() {
		return this.model == null || this.calibrationAnnotation == null
				? null
				: this.model.getChannelFromId(this.calibrationAnnotation.getChannelIndex());
	}

	public float getChannelCalibrationRange(SFChannel channel) {
		if (isSelectedChannelTridenteBackscatter()) {
			return getTridenteBackscatterCalibrationRange();
		}

		return Channel.get(this.model.getChannelFromId(channel.getChannelIndex())
			.getKey()).getCalibrationRange();
	}

	/**
	 * @return A list of channels in the current model that are calibratable.
	 */
	public List<com.jalrivio.ruskin.data.model.channel.Channel> getChannelList() {
		if (this.model == null) {
			return new ArrayList<>();
		}

		// only return visible channels calibratable using annotations
		return this.model.getChannels()
				.stream()
				.filter(c -> !c.isHidden() && c.isCalibratableUsingAnnotations())
				.collect(Collectors.toList());
	}

	public double[] getCoefficients() {
		return getTemporaryCalibration() == null ? new double[0] : getTemporaryCalibration().getCoreCoefficients();
	}

	/**
	 * @return The time (absolute time, not relative to seconds) at which data collection started.
	 */
	public long getDataStartTime() {
		return this.dataset.getFirstSampleTime();
	}

	public String getFileName() {
		return this.fileName;
	}

	public long getFirstSampleTime() {
		return this.dataset.getFirstSampleTime();
	}

	public String getInstrumentInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("Logger ID: ").append(this.dataset.getLoggerModel()); //$NON-NLS-1$
		sb.append("  "); //$NON-NLS-1$
		sb.append("Serial No: ").append(Integer.toString(this.dataset.getLoggerSerial())); //$NON-NLS-1$
		sb.append("  "); //$NON-NLS-1$
		sb.append("Channel No: ").append(Integer.toString(this.getChannel().getId())); //$NON-NLS-1$
		return sb.toString();
	}

	public String getInstrumentModel() {
		return this.dataset.getLoggerModel();
	}

	public String getInstrumentSerialId() {
		return Integer.toString(this.dataset.getLoggerSerial());
	}

	/**
	 * Gets the current L2RuskinChannel associated with the selected calibration annotation.
	 *
	 * @return the L2RuskinChannel for the annotation's 1-based channel index, or null
	 */
	public L2RuskinChannel getL2RuskinChannel() {
		return this.dataset == null || this.calibrationAnnotation == null
				? null
				: this.dataset.getChannel(this.calibrationAnnotation.getChannelIndex() - 1);
	}

	public float getMaxmimumChannelRange(SFChannel channel) {
		return Channel.get(this.model.getChannelFromId(channel.getChannelIndex())
			.getKey()).getMaximumRange();
	}

	public double[] getMeasured() {
		return getCalibrationData().stream().mapToDouble(CalibrationData::getAverageCalibratedValue).toArray();
	}

	public int getPlateauSize() {
		return (this.calibrationAnnotation == null) ? 1 : this.calibrationAnnotation.getPlateauSize();
	}

	private double getPressureRatingResidualTolerance() {
		// MAX_VALUE marks "not yet fetched", so the remote lookup happens only once. A failed
		// lookup caches 0 and gives zero tolerance.
		if (this.sfPressureRating == Double.MAX_VALUE) {
			this.sfPressureRating = getCalibratedPressureRangeFromSalesforce();
			if (this.sfPressureRating == 0.0) {
				appendStatusMessage(Messages.CalibrationModel_UNABLE_TO_POPULATE_PRESSURE_RATING, true);
			}
		}

		return (this.sfPressureRating * PRESSURE_RATING_ACCEPTANCE);
	}

	public ReferenceStandardEquipment getReferenceEquipment() {
		return this.referenceEquipment;
	}

	public List<String> getReferenceUnitOptions() {
		return getChannel() == null ? new ArrayList<>() : getChannel().getReferenceUnitOptions();
	}

	public String getReferenceUnitSelection() {
		if (this.calibrationAnnotation == null || this.data == null || this.data.isEmpty()) {
			return ""; //$NON-NLS-1$
		}

		return this.data.get(0).getAnnotation().getCalibrationReferenceUnit();
	}

	public int getSelectedPlateauIndex() {
		int count = 0;

		for (CalibrationData d : getCalibrationDataSortByFirstSampleTimeAsc()) {
			if (d.getAnnotation().equals(this.selectedPlateau)) {
				return count;
			}
			count++;
		}

		return 0;
	}

	public int getSourceId() {
		return this.calibrationAnnotation == null ? -1 : this.calibrationAnnotation.getCalibrationReferenceSourceID();
	}

	public String getStatus() {
		return this.calibrationStatusMessage.toString();
	}

	/**
	 * Gets the temperature channel that the calibration channel depends on.
	 * @param calibrationChannel current calibration channel
	 * @param allChannels all channels of the dataset
	 * @return index of temperature channel, or -1.
	 */
	static int getReferenceTemperatureChannelIndex(L2RuskinChannel calibrationChannel, List<L2RuskinChannel> allChannels) {
		if ( Objects.isNull(calibrationChannel) || Objects.isNull(allChannels) ) {
			return -1;
		}

		int[] correctionChannelIndicies = calibrationChannel.getChannelDependencies(allChannels)
				.stream()
				.map(L2RuskinChannel::getIndex)
				.mapToInt((x) -> x)
				.toArray();

		return allChannels.stream()
			.filter(IRuskinChannel::isTemperatureChannel)
			.map(L2RuskinChannel::getIndex)
			.filter((index) -> IntStream.of(correctionChannelIndicies).anyMatch(n -> index == n))
			.findFirst()
			.orElseGet(() -> -1);
	}

	public String[] getReferenceType() {
		return getCalibrationData().stream()
			.map(CalibrationData::getAnnotation)
			.map(Annotation::getCalibrationReferenceSourceName)
			.toArray(String[]::new);
	}

	public double[] getReferenceValues() {
		return getCalibrationData().stream()
			.map(CalibrationData::getAnnotation)
			.mapToDouble(Annotation::getCalibrationReferenceValue)
			.toArray();
	}

	public double getResidualTolerance() {
		if (getChannel().isTemperatureChannel()) {
			return RuntimeOptions.getTemperatureTolerance();
		}

		if (getChannel().isOpticalInstrumentChannel()) {
			return getOpticalResidualTolerance();
		}

		if (getChannel().isPressureChannel()) {
			return getPressureRatingResidualTolerance();
		}

		if (getChannel().isConductivityChannel()) {
			return CONDUCTIVITY_RESIDUAL_TOLERANCE;
		}

		// Channels of other types never fail on residual.
		return Double.MAX_VALUE;
	}

	private IL2Calibration getTemporaryCalibration() {
		return getL2RuskinChannel() == null ? null : getL2RuskinChannel().getTemporaryCalibration();
	}

	private float getTridenteBackscatterCalibrationRange() {
		L2RuskinChannel ruskinChannel = getL2RuskinChannel();

		// fixed calibration ranges per backscatter wavelength, otherwise the channel's range
		return switch ( ruskinChannel.getSensorWavelength() ) {
			// Fixed ranges apply for these four wavelengths only. Any other wavelength uses the
			// channel table range.
			case "470nm" -> { yield 0.21f; } //$NON-NLS-1$
			case "525nm" -> { yield 0.15f; } //$NON-NLS-1$
			case "650nm" -> { yield 0.06f; } //$NON-NLS-1$
			case "700nm" -> { yield 0.05f; } //$NON-NLS-1$
			default -> { yield Channel.get(this.model.getChannelFromId(ruskinChannel.getIndex()).getKey()).getCalibrationRange(); }
		};
	}

	private double getOpticalResidualTolerance() {
		float calibrationRange = Channel.get(getChannel().getKey()).getCalibrationRange();
		if (getChannel().isTridenteChannel() && getChannel().isChlorophyllChannel()) {
			// Example: a range of 0.5 divided by 0.1 gives 5.0, so the tolerance is 0.0125·5.0 =
			// 0.0625.
			calibrationRange = (float) (calibrationRange / TRIDENTE_CHLA_470_SCALING_COEFF);
		}
		return (TOLERANCE_OF_MAX_CHANNEL_RANGE * calibrationRange);
	}

	public double[] getVoltageRatio() {
		return getCalibrationData().stream().mapToDouble(CalibrationData::getAverageRawValue).toArray();
	}

	public boolean hadValidSource() {
		if (this.referenceId >= 1) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if any plateau's residual is out of tolerance; for OpH pH channels,
	 * true if any report row's R sigma is outside its criteria (never in developer mode)
	 */
	public boolean hasErrors() {
		com.jalrivio.ruskin.data.model.channel.Channel channel = getChannel();
		if (channel != null && channel.isCodaOpHChannel() && channel.ispHChannel()) {
			// OpH channels are judged on the R sigma criteria only
			if (!RuntimeOptions.isDeveloper()
					&& buildOpHCalibrationRows().stream().anyMatch(row -> !row.rSigmaWithinCriteria())) {
				return true;
			}
			return false;
		}

		return this.data.stream()
				.map(CalibrationData::getCalibrationResidual)
				.anyMatch(d -> isResidualOutOfTolerance(d, getResidualTolerance()));
	}

	public boolean hasReferenceSource() {
		return this.calibrationAnnotation == null ? false : this.calibrationAnnotation.hasCalibrationReference();
	}

	public void initialize() {
		this.eventManager.resubscribe(this);
		if (this.model == null) {
			this.eventManager.post(new DatasetChartingModelRequestedEvent(this, this.fileName));
		}
	}

	public void insertReferenceSamples(int sourceId, CalibrationReferenceCSVFile file) {
		this.model.insertCalibrationReferenceSamples(sourceId, file);
	}

	public boolean isAnnotationSelected(Annotation annotation) {
		return this.model.getSelectedAnnotation().equals(annotation);
	}

	public boolean isCalibrating() {
		return this.isCalibrating;
	}

	private boolean isCalibrationNewerThanSamples() {
		long calibrationTime = getL2RuskinChannel().getCalibration().getCalibrationTime();
		return this.data.stream()
				.filter(d -> !d.getSamples().isEmpty())
				.anyMatch(d -> d.getFirstSampleStartTime() < calibrationTime);
	}

	private boolean usesRecoveredRaw() {
		return this.data.stream().anyMatch(CalibrationData::isRawRecovered);
	}

	private boolean isCalibration(Annotation annotation) {
		if (annotation != null && annotation.getAnnotationType().equals(AnnotationType.CALIBRATION)) {
			return true;
		}
		return false;
	}

	private boolean isPlateau(Annotation annotation) {
		if (annotation != null && annotation.getAnnotationType().equals(AnnotationType.CALIBRATION_PLATEAU)) {
			return true;
		}
		return false;
	}

	private boolean isOpticalInstrumentChannel() {
		return getL2RuskinChannel().isOpticalInstrumentChannel();
	}

	/*
	 * NaN and infinite residuals count as out of tolerance.
	 */
	static boolean isResidualOutOfTolerance( double residual, double tolerance ) {
		// Only the positive side is checked. Any negative residual passes, however large.
		if (!Double.isFinite(residual) || residual > tolerance) {
			return true;
		}

		return false;

	}

	private boolean isSelectedChannelTridenteBackscatter() {
		if (getL2RuskinChannel().isTridenteChannel() && getL2RuskinChannel().isBackscatterChannel()) {
			return true;
		}
		return false;
	}

	private boolean isValidStateForEvent(String datasource) {
		if (this.model == null) {
			// Without a charting model, a new model is requested and this event is dropped.
			initialize();
			return false;
		}

		if (this.model.getDatasource() != null && this.model.getDatasource().equals(datasource)) {
			return true;
		}

		return false;
	}

	public boolean isCalibrationAnnotationSelected() {
		if (this.calibrationAnnotation != null) {
			return true;
		}

		return false;
	}

	public void notifyChangeListeners(final String operation) {
		for (IPropertyChangeListener listener : this.changelisteners) {
			listener.propertyChange(new PropertyChangeEvent(this, operation, null, null));
		}
	}

	private boolean plateausMatchCalibrationData(Annotation annotation) {
		// The match is by count only: any change in the number of plateaus forces a full rebuild.
		if (annotation != null && this.data.size() == annotation.getChildren().size()) {
			return true;
		}
		return false;
	}

	private void populateAnnoationData(final Annotation annotation) throws InterruptedException {
		if (this.calibrationAnnotation == null) {
			return;
		}

		for (CalibrationData d : this.data) {
			if (d.getAnnotation().equals(annotation)) {
				gatherSamples(d);
				gatherReferenceSamples(d);
				break;
			}
		}
		computeCalibrationCoefficients();
	}

	void populateAnnotationSelection(Annotation annotation) throws InterruptedException {
		// The flag decides which listener property is sent after population. Selecting a
		// calibration annotation always sends the full selection property.
		this.wasCalibrationNull = this.calibrationAnnotation == null;

		if (annotation == null || (isCalibration(annotation) && annotation.isDeleted())) {
			this.selectedPlateau = null;
			this.calibrationAnnotation = null;
			this.data.clear();

			notifyChangeListeners(CALIBRATION_SELECTION_PROPERTY);
			return;
		}

		if (isCalibration(annotation)) {
			this.wasCalibrationNull = true;
			this.calibrationAnnotation = annotation;
			this.selectedPlateau = null;
		} else if (isPlateau(annotation)) {
			this.selectedPlateau = annotation;
			this.calibrationAnnotation = annotation.getParent();
		} else {
			this.selectedPlateau = null;
			this.calibrationAnnotation = null;
		}

		// Interruption is checked before population starts. Listeners are notified even when
		// population throws, unless the thread was interrupted.
		if (Thread.interrupted()) {
			throw new InterruptedException("Job cancellation requested."); //$NON-NLS-1$
		}

		try {
			populateCalibrationData();
		}
		finally {
			if (!Thread.currentThread().isInterrupted()) {
				if (this.wasCalibrationNull) {
					notifyChangeListeners(CALIBRATION_SELECTION_PROPERTY);
				} else {
					notifyChangeListeners(PLATEAU_UPDATE_PROPERTY);
				}
			}
		}

		if (Thread.interrupted()) {
			throw new InterruptedException("Job cancellation requested."); //$NON-NLS-1$
		}
	}



	private void populateCalibrationData() {
		this.data.clear();
		if (this.calibrationAnnotation == null) {
			return;
		}

		for (Annotation child : this.calibrationAnnotation.getChildren()) {
			CalibrationData d = this.new CalibrationData();
			d.setAnnotation(child);

			gatherSamples(d);
			gatherReferenceSamples(d);

			data.add(d);
		}

		// Plateaus are ordered by reference value before the fit. The table and reports sort by
		// time separately.
		sortAnnotations(this.data);
		computeCalibrationCoefficients();
	}

	void populatePlateauData(final Annotation annotation) throws InterruptedException {
		if (annotation == null) {
			this.selectedPlateau = null;
			this.calibrationAnnotation = null;
			this.data.clear();
			notifyChangeListeners(CALIBRATION_SELECTION_PROPERTY);
			return;
		}

		this.wasCalibrationNull = this.calibrationAnnotation == null;

		this.selectedPlateau = annotation;
		this.calibrationAnnotation = annotation.getParent();

		if (Thread.interrupted()) {
			throw new InterruptedException("Job cancellation requested."); //$NON-NLS-1$
		}

		populateAnnoationData(annotation);

		if (Thread.interrupted()) {
			throw new InterruptedException("Job cancellation requested."); //$NON-NLS-1$
		}

		if (this.wasCalibrationNull) {
			notifyChangeListeners(CALIBRATION_SELECTION_PROPERTY);
		} else {
			notifyChangeListeners(PLATEAU_UPDATE_PROPERTY);
		}
	}
	
	private double getCalibratedPressureRangeFromSalesforce() {
		try {
			return SalesforceManager.getSFDescription(this.dataset.getLoggerSerial().toString()).getCalibratedPressureRange();
		} catch (SalesforceException e) {
			LOG.error("Unable to populate pressure rating from Salesforce for SN: " + this.dataset.getLoggerSerial()); //$NON-NLS-1$
			return 0.0;
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		LOG.info("NOT IMPLEMENTED"); //$NON-NLS-1$
	}

	/**
	 * Removes a change listener for the calibration model to communicate with the calibration GUI.
	 * @param listener The change listener to remove.
	 */
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		this.changelisteners.remove(listener);
	}

	public void removeReferenceSource() {
		saveCurrentReferenceSource();
		this.calibrationAnnotation.setCalibrationReferenceSource(-1);
		this.calibrationAnnotation.setCalibrationReferenceSourceName(Annotation.DEFAULT_CALIBRATION_REFERENCE_NAME);
		this.model.updateAnnotation(this.calibrationAnnotation);
	}

	public void removeSubscribers() {
		this.eventManager.dispose();
	}

	public void reprocessData() {
		Job job = new Job("Reprocessing data") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					if (CalibrationModel.this.dataset.getDbType().canRecalculateData()) {
						appendStatusMessage("Processing data...", true); //$NON-NLS-1$
						CalibrationModel.this.dataset.startReprocessData();
						// Polls until the dataset finishes reprocessing. Interruption cancels the
						// job.
						while (CalibrationModel.this.dataset.isReprocessingData()) {
							Thread.sleep(10);
						}
						appendStatusMessage("Complete", false); //$NON-NLS-1$
					} else {
						appendStatusMessage("Unable to process data due to file type.", true); //$NON-NLS-1$
					}
				} catch (InterruptedException e) {
					LOG.error(e.getMessage(), e);
					return Status.CANCEL_STATUS;
				}
				return Status.OK_STATUS;
			}
		};

		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				notifyChangeListeners(CALIBRATION_SAVE_COMPLETE_PROPERTY);
			}
		});

		job.setSystem(true);
		job.schedule();
	}

	public void resetStatusMessage() {
		this.calibrationStatusMessage = new StringBuilder();
		notifyChangeListeners(CALIBRATION_SAVE_STATUS_PROPERTY);
	}

	private void saveCalibrationProperties() {
		// this might get called even if the properties were not significantly modified
		this.dataset.saveCalibrationProperties(this.calibrationProperties);
	}

	public void saveCalibration(final boolean storedInLogger) {
		Job job = new Job("Write configuration to instrument") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The flag stays set until the job's done callback, which then starts
				// reprocessing.
				CalibrationModel.this.isCalibrating = true;

				saveCalibrationProperties();
				CalibrationModel.this.dataset.storeCalibrationChanges();

				/*
				 * In developer mode the pdf certificate is generated and opened locally,
				 * named {serial#}_{channel_name (4)}_{index}_{time}.pdf
				 */

				if(RuntimeOptions.isDeveloper()) {

					/*
					 * The serial and channel come from the certificate source when set. Otherwise the
					 * serial comes from the dataset, and the channel from the instrument description
					 * when the serial is valid, or is built from the L2RuskinChannel when it is not.
					 */

					try {
						String serial = CalibrationModel.this.certificateSource != null
								? CalibrationModel.this.certificateSource.serialNumber()
								: CalibrationModel.this.dataset.getLoggerSerial().toString();
						SFInstrument instrument = SalesforceManager.getSFDescription(serial);

						SFChannel channel;
						if (CalibrationModel.this.certificateSource != null) {
							// The certificate source holds a 1-based index, but this lookup takes
							// a 0-based one.
							channel = SalesforceManager.getChannelOnIndex(instrument, CalibrationModel.this.certificateSource.channelIndex() - 1);
						} else {
							if ( SalesforceManager.isValidSerial(serial) ) {
	
								List<SFChannel> sfChannels = instrument.getChannels();
								if(sfChannels.isEmpty())
									channel = new SFChannel(getL2RuskinChannel());
								else
									channel = instrument.getChannels().get(getChannel().getId() - 1);
	
							} else {
								LOG.warn("Developer instrument detected. Calibration certificate information will be incomplete."); //$NON-NLS-1$
								channel = new SFChannel(getL2RuskinChannel());
							}
						}

						IL2Calibration temporaryCalibration = getL2RuskinChannel().getTemporaryCalibration();
						temporaryCalibration.setMeasurementDate(getCalibrationDate());

						SFCalibration sfCalibration = temporaryCalibration.toSFCalibration();

						PdfCertificate pdf = CalibrationCertificate.getPdfForChannel(sfCalibration, channel, instrument, CalibrationModel.this);
						if (pdf == null) { return Status.OK_STATUS; }

						String pdfFileName = String.format("%s_%s_%d_%s.pdf", //$NON-NLS-1$
							instrument.getSerialNumber(),
							channel.getName().substring(0,4),
							channel.getChannelIndex(),
							TimeUtils.formatInstantForFilename(getCalibrationTime())
						);

						CalibrationCertificate.renderAndOpenLocally(pdf, pdfFileName);
					} catch(IOException | SalesforceException e) {
						LOG.error("Failed to write developer calibration certificate: " + e.getMessage()); //$NON-NLS-1$
					}
				}

				// write the calibration to Salesforce
				else if( RuntimeOptions.isCalibrationFacility() && !suppressDefaultSalesforcePush) {
					appendStatusMessage("Writing to database...", true); //$NON-NLS-1$
					storeCalibrationInSalesforce(storedInLogger);
				}

				return Status.OK_STATUS;
			}
		};

		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				CalibrationModel.this.isCalibrating = false;
				reprocessData();
			}
		});

		job.setSystem(true);
		job.schedule();
	}

	private void saveCurrentReferenceSource() {
		// The pair is saved so that setAutomaticReferenceSource can restore it. A source ID of 1
		// or more counts as valid.
		this.referenceId = this.calibrationAnnotation.getCalibrationReferenceSourceID();
		this.referenceName = this.calibrationAnnotation.getCalibrationReferenceSourceName();
	}

	public void selectPlateau(final Annotation selection) {
		model.setSelectedAnnotation(selection);
		selectedPlateauViaTable = true;
		LOG.info("Selected annotation from table"); //$NON-NLS-1$
	}

	public void setAutomaticReferenceSource() {
		this.calibrationAnnotation.setCalibrationReferenceSource(this.referenceId);
		this.calibrationAnnotation.setCalibrationReferenceSourceName(this.referenceName);
		this.model.updateAnnotation(this.calibrationAnnotation);
	}

	public void setCertificateSource(CertificateSource source) {
		this.certificateSource = source;
	}

	public void setChannelID(int id) {
		if (this.calibrationAnnotation.getChannelIndex() == id) {
			return;
		}

		this.calibrationAnnotation.setCalibrationChannelIndex(id);
		this.model.updateAnnotation(this.calibrationAnnotation);
		setReferenceUnits(this.model.getChannelFromId(id).getMeasuredUnits());
	}

	public void setPlateauSize(final int value) {
		this.calibrationAnnotation.setCalibrationPlateauSize(value);
		this.model.updateAnnotation(this.calibrationAnnotation);
	}

	public void setReferenceEquipment(ReferenceStandardEquipment referenceEquipment) {
		this.referenceEquipment = referenceEquipment;
	}

	public void setReferenceUnits(final String units) {
		for (CalibrationData d : this.data) {
			d.getAnnotation().setCalibrationReferenceUnit(units);
			this.model.updateAnnotation(d.getAnnotation());
		}

		computeCalibrationCoefficients();
	}

	public void suppressDefaultSalesforcePush(boolean suppress) {
		this.suppressDefaultSalesforcePush= suppress;
	}

	public void setSourceId(final int sourceId) {
		this.calibrationAnnotation.setCalibrationReferenceSource(sourceId);
		this.model.updateAnnotation(this.calibrationAnnotation);
	}

	private void setTemporaryCalibration(IL2Calibration calibration) {
		getL2RuskinChannel().setTemporaryCalibration(calibration);
	}

	/*
	 * Sorts the plateaus by reference value.
	 */
	private void sortAnnotations(List<CalibrationData> data) {

		data.sort(Comparator.comparing(CalibrationData::getReferenceValue));
	}

	/*
	 * Used in calibration facility mode.
	 */
	public void storeCalibrationInSalesforce(final boolean storedInLogger) {
		try {
			SFInstrument instrument = SalesforceManager.getSFDescription(this.dataset.getLoggerSerial().toString());

			SFChannel channel = SalesforceManager.getChannelOnIndex(instrument, getChannel().getId() - 1);

			IL2Calibration temporaryCalibration = getL2RuskinChannel().getTemporaryCalibration();
			temporaryCalibration.setMeasurementDate(getCalibrationDate());

			SFCalibration sfCalibration = temporaryCalibration.toSFCalibration();
			SFTechnician tech = SalesforceManager.getTechnician(RuntimeOptions.getOperator());

			if(tech == null) {
				LOG.error("Unable to get technician record"); //$NON-NLS-1$
				return;
			}

			sfCalibration.setOperator(tech.getId());

			if(storedInLogger)
				sfCalibration.setDateStoredInLogger(System.currentTimeMillis());

			sfCalibration.setHasKValue(false);

			addCertificateToCalibration(sfCalibration, channel, instrument);
			SalesforceManager.addCalibration(instrument, channel, sfCalibration);

			appendStatusMessage("Complete", false); //$NON-NLS-1$
		} catch (IOException | ConnectionException | RuntimeException e) {
			LOG.error(e.getMessage(), e);

			appendStatusMessage(e.getMessage(), true);
			UserNotification.error("Salesforce record issue", e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Stamps the fixed chlorophyll scaling coefficient into the temporary calibration
	 * of Tridente 470nm chlorophyll channels using the deri_pulse2/deri_pulse3 equations
	 * and of Coda chlorophyll channels.
	 */
	private void setStaticCoefficients() {
		if(getL2RuskinChannel().isTridenteChannel() && getL2RuskinChannel().isChlorophyllChannel()
					&& getL2RuskinChannel().getSensorWavelength().contains("470") //$NON-NLS-1$
				|| getL2RuskinChannel().isCodaChlaChannel()) {

			IL2Calibration calibration = getL2RuskinChannel().getTemporaryCalibration().copy();
			// Both pulse equations stamp the coefficient and return. Other equations stamp it only
			// on Coda chlorophyll channels.
			switch ( calibration.getEquation() ) {
				case "deri_pulse2": stampChlaScalingCoefficient(calibration); //$NON-NLS-1$
					getL2RuskinChannel().setTemporaryCalibration(calibration);
					return;
				case "deri_pulse3": stampChlaScalingCoefficient(calibration); //$NON-NLS-1$
					getL2RuskinChannel().setTemporaryCalibration(calibration);
					return;
			}
			if (GenerateCalibrationCoefficients.isCodaChlorophyll(getL2RuskinChannel())) {
				stampChlaScalingCoefficient(calibration);
			}
			getL2RuskinChannel().setTemporaryCalibration(calibration);
		}
	}

	private static void stampChlaScalingCoefficient( IL2Calibration calibration ) {
		double[] c = calibration.getCoreCoefficients();
		// Index 2 is always overwritten with 0.1, so core coefficients need at least three
		// entries.
		c[2] = TRIDENTE_CHLA_470_SCALING_COEFF;
		calibration.setCoreCoefficients(c);

	}

}
