/*
 * Drives one tab of a dataset editor. Its left column shows the selected sample's time, optional
 * window statistics and a per-channel value table; its right column holds a calibration panel and
 * an annotation summary. performRequest turns chart events into samples, but only while this tab
 * is the selected one. The calibration widgets mirror the dataset's CalibrationModel: the model's
 * property changes repopulate them on the display thread, and widget edits write back to it.
 * Saving writes to a connected instrument or integrated sensor in a background job, then saves
 * through the model. fillTab must run first, because the update methods write into widgets it
 * creates.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.calibration.oph.OpHCalibrationException;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.gen4.oph.OpHCalibrationRow;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.IL2Error;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationModel;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationModel.CalibrationData;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.sample.L3Cache;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.data.model.sample.SampleIterator;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.gen4.IntegratedSensorInventoryCapture;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.core.ChartViewService;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.gen4.oph.OpHCalibrationTable;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRCDateTime;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Class which holds all Elements displayed in the "Data" Tab of the RSKToolEditor.
 * 
 */
public class L2DataTab implements IPropertyChangeListener {
  private final static Logger LOG = Logger.getLogger( L2DataTab.class );

  /**
   * Residual cell backgrounds set by updateCalibrationResidualColour: green when the residual is
   * within the model's tolerance, red when it is outside it.
   */
  private final static Color GREEN = Colours.GREEN;

  private final static Color RED = Colours.RED;
  
  /**
   * Data-table column positions written by the update methods. Column 0 holds the row number and
   * column 1 the channel name, so values start at 2. Column 3 is the hex column in raw mode
   * without statistics, or the average column with statistics. Column 4 is the standard deviation.
   */
  private static final int COLUMN_2   = 2;
  private static final int COLUMN_3   = 3;
  private static final int COLUMN_4   = 4;
  
  /**
   * Headings, labels and tooltips come from the localized message bundle, so these constants hold
   * translated text rather than fixed words.
   */
  private  static final String     SAMPLE                          = Messages.L2DATATAB_SAMPLE;
  private  static final String     AXIS_LABEL                      = Messages.L2DATATAB_AXIS_LABEL;
  private  static final String     STATISTICS_GROUP_HEADING        = Messages.L2DATATAB_STATISTICS_GROUP_HEADING;
  private  static final String     NUM_OF_SAMPLES_LABEL            = Messages.L2DATATAB_NUM_OF_SAMPLES_LABEL;
  private  static final String     NUM_OF_SAMPLES_TOOLTIP          = Messages.L2DATATAB_NUM_OF_SAMPLES_TOOLTIP;
  private  static final String     SELECTED_TIME_RANGE_LABEL       = Messages.L2DATATAB_SELECTED_TIME_RANGE_LABEL;
  private  static final String     COPY_ROWS                       = Messages.L2DATATAB_COPY_ROWS;
  private  static final String     COPY_ROW                        = Messages.L2DATATAB_COPY_ROW;
  private  static final String     COPY_CELL                       = Messages.L2DATATAB_COPY_CELL;
  private  static final String     COPY_SELECTION                  = Messages.L2DATATAB_COPY_SELECTION;
  private  static final String     COPY_TABLE                      = Messages.L2DATATAB_COPY_TABLE;
  private  static final String     VALUE                           = Messages.L2DATATAB_VALUE;
  private  static final String     COPY_COLUMN                     = Messages.L2DATATAB_COPY_COLUMN;
  private  static final String     AVG_COLUMN                      = Messages.L2DATATAB_AVG_COLUMN;
  private  static final String     STD_COLUMN                      = Messages.L2DATATAB_STD_COLUMN;
  private  static final String     HEX_COLUMN                      = Messages.L2DATATAB_HEX_COLUMN;
  private  static final String     UNIT_COLUMN                     = Messages.L2DATATAB_UNIT_COLUMN;
  private  static final String     PRESSURE_DATA_SPOT_MSG          = Messages.L2DATATAB_PRESSURE_DATA_SPOT_MSG;
  private  static final String     PRESSURE_DATA_AVG_MSG           = Messages.L2DATATAB_PRESSURE_DATA_AVG_MSG;
  private  static final String     WAVE_DATA_MSG                   = Messages.L2DATATAB_WAVE_DATA_MSG;
  private  static final String     SIMULATED_DATA_LABEL            = "";

  private  static final String     CALIBRATION_SAVE_BUTTON_LABEL = Messages.L2DATATAB_CALIBRATION_SAVE_BUTTON_LABEL;
  private  static final String     CALIBRATION_CHANNEL_SELECTION_LABEL = Messages.L2DATATAB_CALIBRATION_CHANNEL_SELECTION_LABEL;
  private  static final String     CALIBRATION_REFERENCE_NAME_LABEL = Messages.L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_REFERENCE;
  private  static final String     STRING_HASH                 = Messages.InformationPage_INDEX_PROPERTY;
  private  static final String     STRING_EMPTY =  "";
  /**
   * Placeholder for missing readings, NaN values and cells not yet filled. Its surrounding spaces
   * are part of the text, so copied cells include them.
   */
  private  static final String     STRING_DASH =  " - ";
  private  static final String     MANUAL_BUTTON_LABEL =  Messages.L2DataTab_MANUAL_REFERENCE_BUTTON;
  private  static final String     AUTOMATIC_BUTTON_LABEL =  Messages.L2DataTab_AUTOMATIC_REFERENCE_BUTTON;

  private final static String NSTAT_LABEL = Messages.L2DATATAB_SAMPLE_LABEL;
  private final static String NSTAT_TOOLTIP = Messages.L2CalibrationTab_6;
  
  private static final String   CALCULATEDCOEFICIENTS_TITLE              = Messages.L2CalibrationTab_CALCULATEDCOEFICIENTS_TITLE;

  private final static String   SIGMA                          = Messages.L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_SIGMA;
  private final static String   PLATEAU_NAME_COLUMN            = Messages.L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_PLATEAU;
  private final static String   RAW_AVG_COLUMN                 = Messages.L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_RAW;
  /**
   * Heading of the raw deviation column, built from the raw heading, a space and the lowercased
   * sigma word.
   */
  private final static String   RAW_SIGMA_COLUMN               = RAW_AVG_COLUMN + " " + SIGMA.toLowerCase();
  private final static String   CALIBRATED_AVG_COLUMN          = Messages.L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_CALIBRATED;
  private final static String   REFERENCE_AVG_COLUMN           = Messages.L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_REFERENCE;
  private final static String   RESIDUAL_COLUMN                = Messages.L2CalibrationTab_RESIDUAL_LABEL;
  /**
   * Calibration-table headings in display order. Their positions are also the column indices used
   * by CalibrationPointProvider.getColumnText (0 for plateau through 5 for residual) and by the
   * cell-editor array, whose only editor sits at 1, the reference column.
   * updateCalibrationTableColumnNames later appends unit suffixes to three of them.
   */
  private final static String[] CALIBRATION_TABLE_COLUMN_NAMES = new String[] { PLATEAU_NAME_COLUMN,
      REFERENCE_AVG_COLUMN, RAW_AVG_COLUMN, RAW_SIGMA_COLUMN, CALIBRATED_AVG_COLUMN, RESIDUAL_COLUMN };

  
  /**
   * Seven-decimal format, always applied with Locale.ENGLISH, so 12.5 prints as 12.5000000 with a
   * dot separator whatever the user's locale is.
   */
  private static final String valueFormat_7 = "%.7f";
  
  //  ValueFormat for std_column - 10 or 7 decimals depending on developer mode
  private static final String valueFormat_10 = "%.10f";
  
  // The ColorRegistry for this class
  private final ColorRegistry           colorRegistry                = new ColorRegistry();

  // The Dataset which this tab represents
  private final RSKDataset dataset;

  // The DatasetChartingModel of the RSKDataset
  private final DatasetChartingModel datasetModel;

  // The tab folder in which this page will be put
  private final TabFolder      folder;

  // The ChartViewService for this dataset
  private ChartViewService chartViewService;

  // The TabItem which this tab represents
  private TabItem              tab;
  /**
   * Root composite of the tab, created with two columns in fillTab. fillMainSection places the
   * live readout on its left and the calibration and annotation widgets on its right.
   */
  private Composite tabComp;
  private Composite            sampleTimeComp;

  /**
   * Shows the sample index, or a first-to-last index range under statistics. It is created only
   * for index-based datasets, so it stays null otherwise, and every writer checks isIndexedBased
   * first.
   */
  private Label                sampleLabel;

  private Label                timeLabel;

  private Spinner              spinner;

  private RBRTable              dataTable;

  /**
   * Cell cursor over dataTable. Its selection decides whether the copy button copies rows or one
   * cell, and its own key listener runs performCopy on Ctrl+C.
   */
  private TableCursor          cursor;

  private CDateTime            timeRange;

  private Button               buttonCopyTable;

  /**
   * Snapshot of the rows selected when the cursor lands in column 0. Only its length is read, to
   * choose between the singular and plural copy-button text.
   */
  private TableItem[]          rowSelection;

  /**
   * Whether the statistics checkbox is on. It decides which columns setupColumns builds, how many
   * cells doSetupChannels pre-fills with dashes, and whether updateValuesAtSample gathers a window
   * of samples.
   */
  private boolean statistics = false;

  /**
   * Samples per statistics window for index-based datasets. It is 100 unless the constructor
   * lowers it to 30 for the listed calibration database types. createStatsGroup, the spinner or
   * the checkbox listener may overwrite it later.
   */
  private Integer nstat = 100;
  
  /**
   * Statistics window for time-based datasets, in the same units as sample timestamps, because
   * getSamplesForStatistics subtracts it from one. It is 1000 until read from the plot view, the
   * chart view service or the date-time widget.
   */
  private long statTimeRange = 1000;

  /**
   * Pixel widths that setupSizing measures before any table exists; setupColumns then uses them as
   * column widths.
   */
  private int widestValueCell;

  private int widestHexCell;

  private int calibrationCoeffsSizing;
  
  //index of the column selected
  private int selectedColumnIndex;

  // possible types of selection
  private boolean areRowsSelected = false;
  /**
   * Each selection handler (cursor, column header, channel header) sets one of these four flags
   * and clears the other three, so at most one is true at a time. All start false, and performCopy
   * reads them to decide what text to build.
   */
  private boolean areColumnsSelected = false;
  private boolean isCellSelected = false;
  private boolean isTableSelected =  false;

  /**
   * True while raw channels are displayed. Rows then come from getAllRawChannels, readings are
   * converted to voltage ratios, and a hex column replaces the unit column when statistics are
   * off.
   */
  private boolean displayRawChannels = false;

  /**
   * Instrument-height note, created only in WAVE sampling mode. handleUpdatePlot writes to it only
   * under the same check.
   */
  private Label altitudeIndication;

  /**
   * Whether the shown annotation is a GPS one. It controls the visibility of the source, latitude
   * and longitude labels.
   */
  private boolean useLatitude = false;
  
  private Label labelAnnotationType;

  private Label                   labelAnnotationLabel;

  private Label                   labelAnnotationDetails;

  private Label                   labelAnnotationStartTime;

  private Label                   labelAnnotationEndTime;
  
  private Label                   labelAnnotationLatitude;
  
  private Label                   labelAnnotationLongitude;
  
  private Label                   labelAnnotationSource;
  
  private Composite                 annotationGroup;

  /**
   * Calibration state shared with the dataset. The constructor registers this tab as its property
   * listener, and dispose must be called to unregister it.
   */
  private final CalibrationModel calibrationModel;

  private Group                   calibrationGroup;

  private Combo                   calibrationChannelCombo;

  private Group                   calibrationCoefficientsGroup;

  private Label                   calibrationCoefficientsLabel;

  /**
   * Reference-equipment chooser, built only when the factory role and a secondary reference
   * instrument are both required. In that case the radio buttons, name field, load button and
   * units combo are never created, so each populate method tests for the variant it needs and
   * returns early otherwise.
   */
  private Combo                   referenceSelectionCombo;

  private RBRTable                  calibrationTable;

  private RBRTableViewer            calibrationTableViewer;

  /**
   * Plateau table used only for OpH pH channels. updateCalibrationTableSurface shows either it or
   * calibrationTable, never both.
   */
  private OpHCalibrationTable     ophCalibrationTable;
  
  private Spinner                 calibrationStatisticsSizeSpinner;

  private Button                  calibrationSaveButton;

  private Text                    calibrationFeedbackText;
  
  private Text                    calibrationReferenceNameText;

  private Button                  calibrationReferenceLoadButton;
  
  private Button                  calibrationReferenceManualSelectionButton;
  
  private Button                  calibrationReferenceAutomaticSelectionButton;
  
  private Combo                   calibrationReferenceUnitsSelectionButton;

  /**
   * Buffer-batch inputs, created only for the factory role. Their modify listeners write every
   * change straight into the model.
   */
  private Group                   ophBatchGroup;

  private Text                    ophLowBatchText;

  private Text                    ophHighBatchText;

  // Selection adapters
  private final SelectionListener folderSelectionListener   = new FolderSelectionAdapter();

  /**
   * Listeners are held in fields so populateChannelSelectionWidget and
   * populateStatisticsSizeWidget can detach and reattach the same instance around their
   * programmatic updates.
   */
  private final ChannelSelectionAdapter channelSelectionAdapter =
    new ChannelSelectionAdapter();

  private final CalibrationSizeSelectionListener calibrationSizeSelectionListener =
    new CalibrationSizeSelectionListener();

  private final SaveCalibrationListener saveCalibrationListener = new SaveCalibrationListener();

  private final CalibrationManualReferenceListener calibrationManualReferenceListener =
    new CalibrationManualReferenceListener();

  private final CalibrationAutomaticReferenceListener calibrationAutomaticReferenceListener =
    new CalibrationAutomaticReferenceListener();

  /**
   * Binds this tab to one dataset. In WAVE mode it sets the page's selected channel to the first
   * pressure engineering type by counting types in order: for [temperature, conductivity,
   * pressure] the index ends at 2, and with no pressure type it ends at the type count. The listed
   * pressure-calibration database types shrink the default window from 100 to 30. Any failure in
   * that block is only logged, so the calibration model is still initialized and this tab still
   * registered as its listener.
   */
  L2DataTab(final RSKDataAnalysisPage analysisPage, final RSKDataset dataset, final TabFolder folder, final int style) {
    this.folder = folder;
    this.dataset = dataset;
    this.chartViewService = ChartViewService.getService(dataset);
    this.datasetModel = new DatasetChartingModel(dataset, new NullProgressMonitor());
    try {
      if (this.dataset.getSamplingMode().equals(SamplingMode.WAVE)) {
        // select the first pressure channel as the current channel
        analysisPage.selectedChannelIndex = 0;
        for (final IChannelType type : dataset.getEngineeringTypes()) {
          if (type.isPressureChannel()) {
            break;
          }
          analysisPage.selectedChannelIndex++;
        }
      }
      folder.addSelectionListener(this.folderSelectionListener);
      switch (dataset.getDbType()) {
      case PCAL:
      case PCALDEADWEIGHT:
      case PCALDEEP:
      case PA10_CAL:
      case PA10_DEEP_CAL:
      case PAA10_CAL:
        this.nstat = 30;
        break;
      default:
        break;
      }

    } catch (final Throwable t) {
      LOG.error(t.getMessage(), t);
    }
    this.calibrationModel = dataset.getCalibrationModel();
    this.calibrationModel.initialize();
    this.calibrationModel.addPropertyChangeListener(this);
  }

  /**
   * Unregisters from the calibration model; without this the model keeps a reference to the tab
   * and keeps notifying it.
   */
  public void dispose() {
    this.calibrationModel.removePropertyChangeListener(this);
  }

  /**
   * Fills the Tab-Item which represents this tab
   */
  public void fillTab() {
    // The composite and tab item must exist before fillMainSection, since every create method
    // parents on tabComp or measures text against it.
    tabComp = RBRComposite.getColumned(folder, 2);
    tab  = RBRTabItem.get(folder, Messages.L2DataTab_Cursor_Tab_Label, tabComp);
    fillMainSection();
  }

  /**
   * Handles the RSKToolEditor-Events for this tab. If the event is not for this tab. It is left unhandled.
   *
   * @param request
   *          The type of request for this event
   * @param data
   *          The data requested for this event.
   */
  public void performRequest(final UpdateRequest request, final Object data) {
    // Requests are dropped unless the folder has a selected item and that item is this tab, so a
    // hidden tab does no sample lookups or relayouts.
    if (folder == null || folder.getItems() == null || folder.getSelectionIndex() < 0 || folder.getSelectionIndex() > folder.getItems().length) {
      return;
    }
    final TabItem tabitem = folder.getItems()[folder.getSelectionIndex()];
    if (!tabitem.equals(tab)) {
      return;
    }
    switch (request) {
    case CHART_SAMPLE_SELECTION:
      handleChartSampleSelection(data);
      break;
    case RAWCHANNELDISPLAY:
      handleRawChannelDisplay(data);
      break;
    case UPDATE_PLOT:
      handleUpdatePlot();
      break;
    case ANNOTATIONSELECTION:
      handleAnnotationSelection(data);
      break;
    default:
      break;
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Handling runs through syncExec on the display thread, because the save job calls into the
    // model from a background thread. Whatever the property, each event ends by refreshing the
    // save button's enabled state.
    Display.getDefault().syncExec(() -> {
      if (event.getProperty().equals("CALIBRATION_SELECTION_PROPERTY")
          || event.getProperty().equals("PLATEAU_UPDATE_PROPERTY")) {
        this.updateCalibrationWidgets();
        this.updateCalibrationStatusMessage();
      }
      if (event.getProperty().equals("CALIBRATION_SAVE_STATUS_PROPERTY")) {
        this.updateCalibrationStatusMessage();
      }
      if (event.getProperty().equals("CALIBRATION_SAVE_COMPLETE_PROPERTY")) {
        // A finished save asks the editor to reload the dataset's data; the empty Integer array
        // passes no indices.
        new EventManager().post(new EditorUpdateEvent(this, this.dataset, UpdateRequest.REFRESHDATA, new Integer[0]));
      }
      updateCalibrationStoreButton();
    });
  }

  /**
   * Rebuilds the whole calibration panel from the model: title, channel combo, plateau size,
   * plateau table, reference widgets, equipment options and coefficients. It then shows the panel
   * only while a calibration annotation is selected. The resize and relayout of tabComp let the
   * right column grow or shrink with the panel, and the headings are renamed last so their units
   * match the model's current channel and reference unit.
   */
  public void updateCalibrationWidgets() {
    if (calibrationGroup == null || calibrationGroup.isDisposed()) return;
    calibrationGroup.setText(calibrationModel.getCalibrationTitle());

    populateChannelSelectionWidget();
    populateStatisticsSizeWidget();
    populateCalibrationTable();
    populateCalibrationReferenceWidges();
    populateCalibrationReferenceOptions();
    populateCalibrationCoefficients();

    if (calibrationGroup == null || calibrationGroup.isDisposed()) return;
    calibrationGroup.setVisible(calibrationModel.isCalibrationAnnotationSelected());
    calibrationGroup.pack(true);

    if (tabComp == null || tabComp.isDisposed()) return;
    tabComp.pack(true);
    tabComp.setSize(tabComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
    tabComp.requestLayout();

    updateCalibrationTableColumnNames();
  }

  /**
   * Fills the value column with raw readings and the hex column with valueToHex of each reading,
   * going through every raw channel in order; a NaN reading shows a dash in both. Row i is written
   * with raw channel i, which matches only when doSetupChannels built the rows in raw mode.
   * Readings are fetched by each channel's own index, not by its row.
   */
  public void updateRawValuesAtSample(final Sample sample) {
    if (sample == null) {
      return;
    }
    final List<IRuskinChannel> channels = this.dataset.getAllRawChannels();
    final int n = channels.size();

    // Get Start Time as String
    final String startTimeString = TimeUtils.formatInstantByGeneration(
        dataset.getFirmwareType().isGeneration4(), sample.getTimestamp(), this.dataset.getParameters().getOffsetFromUTC());

    final String[] vals = new String[n];

    final String[] hexs = new String[n];

    for (int i = 0; i < vals.length; i++) {
      final int index = ((L2RuskinChannel) channels.get(i)).getIndex();
      final double value = sample.getReading(index);
      vals[i] = Double.isNaN(value) ? STRING_DASH : String.format(Locale.ENGLISH, valueFormat_7, value);
      hexs[i] = Double.isNaN(value) ? STRING_DASH : dataset.valueToHex(value);
    }
    // Only index-based datasets have the sample label, and here it shows the sample's id.
    if (this.datasetModel.isIndexedBased()) {
      this.sampleLabel.setText(Integer.toString(sample.getId()));
    }
    this.timeLabel.setText(startTimeString);
    setColumnValues(COLUMN_2, vals);
    setColumnValues(COLUMN_3, hexs);
    // The TableCursor paints the cell under it itself, so it is updated and redrawn after the cell
    // text changes.
    if (this.cursor != null) {
      this.cursor.update();
      this.cursor.redraw();
    }

    this.sampleTimeComp.layout();
  }

  /*
   * Samples the dataset for the last sample values of the given time interval.
   * Sets the according values of the last sample in the info page
   */
  public void updateStatistics(final Sample ... samples) {
    if (samples == null || samples.length == 0) {
      return;
    }
    // Row values come from the last sample of the window, and averages and deviations from the
    // whole window. Window statistics are computed once up front and are recomputed per channel
    // only when calculateStatisticsPerChannel holds.
    final List<IRuskinChannel> channels =
        this.displayRawChannels ? this.dataset.getAllRawChannels() : this.dataset.getAllEngineeringChannels();
    final int n = channels.size();

    Sample   [] sampleArray = samples;
    final Sample    firstSample             = samples[0];
    final Sample    lastSample              = samples[samples.length - 1];
    Sample          averagedSample          = Sample.getAveragedSample(samples);
    Sample          standardDeviationSample = Sample.getStandardDeviationSample(samples);
    // Decides the black or red colouring of the sample and time labels below. Red means the window
    // is short, for example an index-based window of 40 samples when nstat is 100.
    final boolean   hasEnoughSamplesForStats = hasEnoughSamplesForStatistics(samples.length, lastSample.getTimestamp());
    // Get Start Time as String
    final String    startTimeString         = TimeUtils.formatInstantByGeneration(
        dataset.getFirmwareType().isGeneration4(), firstSample.getTimestamp(), this.dataset.getParameters().getOffsetFromUTC());

    final String    endTimeString           = TimeUtils.formatInstantByGeneration(
        dataset.getFirmwareType().isGeneration4(), lastSample.getTimestamp(), this.dataset.getParameters().getOffsetFromUTC());

    final String[] vals = new String[n];
    final String[] avgs = new String[n];
    final String[] stds = new String[n];
    // Cells start as dashes, so a channel that fails the statistics test below keeps dashes in its
    // average and deviation columns.
    Arrays.fill(vals, STRING_DASH);
    Arrays.fill(avgs, STRING_DASH);
    Arrays.fill(stds, STRING_DASH);

    for (int i = 0; i < vals.length; i++) {
      final int index = ((L2RuskinChannel) channels.get(i)).getIndex();
      final double value = lastSample.getReading(index);
      if (calculateStatisticsPerChannel()) {
        // With more than one visible schedule, samples where this channel reads NaN are dropped
        // before averaging. Of 10 samples with 4 NaN for the channel, its average and deviation
        // use the other 6.
        sampleArray = Arrays.asList(samples).stream().filter(s -> !Double.isNaN(s.getReading(index))).toArray(Sample[]::new);
        averagedSample = Sample.getAveragedSample(sampleArray);
        standardDeviationSample = Sample.getStandardDeviationSample(sampleArray);
      }
      // Both values are tested against the deviation sample only: when it is null, the average and
      // deviation both fall back to NaN and show a dash.
      final double average = standardDeviationSample == null ? Double.NaN : averagedSample.getReading(index);
      final double std = standardDeviationSample == null ? Double.NaN : standardDeviationSample.getReading(index);
      // A NaN latest reading shows the error abbreviation recorded for that time and channel, or a
      // dash when none is found.
      vals[i] = Double.isNaN(value) ? getErrorCode(lastSample.getTimestamp(), index) : String.format(Locale.ENGLISH, valueFormat_7, value);
      // Statistics appear when the window is full and the latest reading exists, or always in
      // per-channel mode, where each channel already has its own filtered window.
      if ((hasEnoughSamplesForStats && !Double.isNaN(value)) || calculateStatisticsPerChannel()) {
        avgs[i] = Double.isNaN(average) ? STRING_DASH : String.format(Locale.ENGLISH, valueFormat_7, average);
        stds[i] = Double.isNaN(std) ? STRING_DASH : String.format(Locale.ENGLISH, RuntimeOptions.isDeveloper() ? valueFormat_10 : valueFormat_7, std);
      }
    }
    if (this.datasetModel.isIndexedBased()) {
      // Shows the window's index span, for example 401 - 500.
      sampleLabel.setText(String.valueOf(firstSample.getSampleIndex()) + " - " + String.valueOf(lastSample.getSampleIndex()));
      sampleLabel.setForeground(Display.getDefault().getSystemColor(hasEnoughSamplesForStats ? SWT.COLOR_BLACK : SWT.COLOR_RED));
    }
    timeLabel.setText(startTimeString + " - " + endTimeString);
    timeLabel.setForeground(Display.getDefault().getSystemColor(hasEnoughSamplesForStats ? SWT.COLOR_BLACK : SWT.COLOR_RED));

    setColumnValues(COLUMN_2, vals);
    setColumnValues(COLUMN_3, avgs);
    setColumnValues(COLUMN_4, stds);
    if (this.cursor != null) {
      this.cursor.update();
      this.cursor.redraw();
    }
    this.sampleTimeComp.layout();
    this.dataTable.layout();
    this.dataTable.getParent().layout();
    this.tabComp.requestLayout();
  }

  /*
   * Sets the value column of the table from the given sample.
   */
  public void updateValue(final Sample sample) {
    // Fills only the value column for the current mode; units were written when doSetupChannels
    // built the rows.
    final List<IRuskinChannel> channels =
        this.displayRawChannels ? this.dataset.getAllRawChannels() : this.dataset.getAllEngineeringChannels();
    final String[] vals = new String[channels.size()];
    for (int i = 0; i < vals.length; i++) {
      final int channelIndex = ((L2RuskinChannel) channels.get(i)).getIndex();
      final double value = sample.getReading(channelIndex);
      vals[i] = Double.isNaN(value) ? getErrorCode(sample.getTimestamp(), channelIndex) : String.format(Locale.ENGLISH, valueFormat_7, value);
    }
    if (this.datasetModel.isIndexedBased()) {
      sampleLabel.setText(Integer.toString(sample.getSampleIndex()));
    }
    timeLabel.setText(getSampleDisplayTime(this.dataset, sample));
    // Developer mode adds a tooltip with the raw timestamp and a mouse-down handler that copies
    // that tooltip text to the clipboard.
    if (RuntimeOptions.isDeveloper()) {
      timeLabel.setToolTipText(String.format("Raw time in ms: \n%.3f", sample.getTimestamp() / 1000.0 + 2));
      timeLabel.addMouseListener(MouseListener.mouseDownAdapter(copyTimestampToClipboard()));
    }
    setColumnValues(COLUMN_2, vals);
    if (this.cursor != null) {
      this.cursor.update();
      this.cursor.redraw();
    }
    this.sampleTimeComp.layout();
    tabComp.pack();
  }

  /**
   * Makes the reference column editable only, and only when the model has no reference source,
   * that is, in manual mode. getValue hands the editor Double.toString of the reference. JFace
   * passes modify the TableItem rather than the row object, which is why getData unwraps it.
   * Unparsable input is logged and ignored, and so is an unchanged value, so coefficients,
   * residual colours and rows are recomputed only on a real change.
   */
  private void attachCalibrationTableCellEditors(final TableViewer viewer, final Composite parent) {
    viewer.setCellModifier(new ICellModifier() {
      @Override
      public boolean canModify(final Object element, final String property) {
        if (element == null || property == null)
          return false;
        if (property.equals(REFERENCE_AVG_COLUMN) && !calibrationModel.hasReferenceSource()) {
          return true;
        } else {
          return false;
        }
      }

      @Override
      public Object getValue(final Object element, final String property) {
        if (element == null || property == null)
          return STRING_EMPTY;
        CalibrationModel.CalibrationData data = (CalibrationModel.CalibrationData) element;
        return Double.toString(data.getReferenceValue());
      }

      @Override
      public void modify(final Object element, final String property, final Object value) {
        if (value == null || element == null || property == null)
          return;

        final TableItem tableItem = (TableItem) element;
        final CalibrationModel.CalibrationData data = (CalibrationModel.CalibrationData) tableItem.getData();
        double refValue;
        try {
          refValue = Double.parseDouble(value.toString());
        } catch (final NumberFormatException e) {
          LOG.error(e.getMessage());
          return;
        }
        if (data.getReferenceValue() == refValue) {
          return;
        }
        try {
          data.setReferenceValue(refValue);

        } catch (final NumberFormatException e) {
          data.setReferenceValue(0);
        }
        populateCalibrationCoefficients();
        updateCalibrationResidualColour();

        calibrationTableViewer.refresh(true);
      }
    });

    // Six slots match the six headings. Only slot 1, the reference column, gets an editor, and the
    // column properties are the headings so canModify can compare a property against
    // REFERENCE_AVG_COLUMN.
    final CellEditor[] editors = new CellEditor[6];
    editors[1] = new TextCellEditor(viewer.getTable());
    viewer.setCellEditors(editors);

    viewer.setColumnProperties(CALIBRATION_TABLE_COLUMN_NAMES);

  }
  
  /**
   * Per-channel statistics apply only to time-based datasets with more than one visible schedule,
   * where one window mixes samples from several schedules.
   */
  private boolean calculateStatisticsPerChannel() {
    if (!this.dataset.isIndexBased() && datasetModel.getVisibleScheduleIds().size() > 1) {
      return true;
    }
    return false;
  }

  /**
   * Copies the timestamp tooltip as plain text. The clipboard is disposed right after setContents
   * because each SWT Clipboard holds native resources.
   */
  private Consumer<MouseEvent> copyTimestampToClipboard() {
    return new Consumer<MouseEvent>() {
      @Override
      public void accept(final MouseEvent e) {
        final Clipboard clipboard = new Clipboard(Display.getDefault());
        clipboard.setContents(new Object[] { L2DataTab.this.timeLabel.getToolTipText() }, new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();
      }
    };
  }

  /**
   * Creates the annotation label group
   */
  private void createAnnotationGroup(final Composite parent) {
    // Stacks the annotation labels with FormLayout, 10 pixels in from the top left and 3 pixels
    // apart. Type, title and description form a column, with source to the right of the
    // description. Latitude sits under source with longitude beside it, and start time sits under
    // latitude with end time beside it. The GPS labels start hidden because useLatitude is false
    // until an annotation is shown.
    this.annotationGroup = new Composite(parent, SWT.BORDER);
    this.annotationGroup.setLayout(new FormLayout());

    this.labelAnnotationType = new Label(this.annotationGroup, SWT.LEFT);
    FormData data = new FormData();
    data.left = new FormAttachment(0, 10);
    data.top = new FormAttachment(0, 10);
    this.labelAnnotationType.setLayoutData(data);

    this.labelAnnotationLabel = new Label(this.annotationGroup, SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(this.labelAnnotationType, 0, SWT.LEFT);
    data.top = new FormAttachment(this.labelAnnotationType, 3, SWT.BOTTOM);
    this.labelAnnotationLabel.setLayoutData(data);

    this.labelAnnotationDetails = new Label(this.annotationGroup, SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(this.labelAnnotationLabel, 0, SWT.LEFT);
    data.top = new FormAttachment(this.labelAnnotationLabel, 3, SWT.BOTTOM);
    this.labelAnnotationDetails.setLayoutData(data);

    this.labelAnnotationSource = new Label(this.annotationGroup, SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(this.labelAnnotationDetails, 3, SWT.RIGHT);
    data.top = new FormAttachment(this.labelAnnotationDetails, 0, SWT.TOP);
    this.labelAnnotationSource.setLayoutData(data);

    this.labelAnnotationLatitude = new Label(this.annotationGroup, SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(this.labelAnnotationSource, 0, SWT.LEFT);
    data.top = new FormAttachment(this.labelAnnotationSource, 3, SWT.BOTTOM);
    this.labelAnnotationLatitude.setLayoutData(data);
    
    this.labelAnnotationLongitude = new Label(this.annotationGroup, SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(this.labelAnnotationLatitude, 3, SWT.RIGHT);
    data.top = new FormAttachment(this.labelAnnotationLatitude, 0, SWT.TOP);
    this.labelAnnotationLongitude.setLayoutData(data);
    
    this.labelAnnotationStartTime = new Label(this.annotationGroup, SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(this.labelAnnotationLatitude, 0, SWT.LEFT);
    data.top = new FormAttachment(this.labelAnnotationLatitude, 3, SWT.BOTTOM);
    this.labelAnnotationStartTime.setLayoutData(data);

    this.labelAnnotationEndTime = new Label(this.annotationGroup, SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(this.labelAnnotationStartTime, 3, SWT.RIGHT);
    data.top = new FormAttachment(this.labelAnnotationStartTime, 0, SWT.TOP);
    this.labelAnnotationEndTime.setLayoutData(data);

    this.labelAnnotationSource.setVisible(this.useLatitude);
    this.labelAnnotationLatitude.setVisible(this.useLatitude);
    this.labelAnnotationLongitude.setVisible(this.useLatitude);
    
    // The annotation group starts hidden until handleAnnotationSelection shows a selected annotation.
    this.annotationGroup.setVisible(false);
    this.annotationGroup.pack();

    // The annotation group spans four rows of the right column's grid.
    final GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
    gridData.verticalSpan = 4;
    this.annotationGroup.setLayoutData(gridData);
  }

  /*
   * Calibrations
   */
  private void createCalibrationChannelSelectionCombo(final Composite parent) {
    this.calibrationChannelCombo =
        RBRCombo.get(parent, false, CALIBRATION_CHANNEL_SELECTION_LABEL, null);
    populateChannelSelectionWidget();
  }

  /**
   * A three-column grid holds the coefficient text, the save button, and the status text, which
   * stays hidden until updateCalibrationStatusMessage finds a non-empty status.
   */
  private void createCalibrationCoefficientsGroup(final Composite parent) {
    this.calibrationCoefficientsGroup = new Group(parent, SWT.NONE);
    this.calibrationCoefficientsGroup.setText(CALCULATEDCOEFICIENTS_TITLE);

    final GridData newCalCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
    final GridLayout newCalGL = new GridLayout(3, false);
    this.calibrationCoefficientsGroup.setLayout(newCalGL);
    this.calibrationCoefficientsGroup.setLayoutData(newCalCompGD);

    this.calibrationCoefficientsLabel = new Label(this.calibrationCoefficientsGroup, SWT.WRAP);
    this.populateCalibrationCoefficients();

    this.calibrationSaveButton = new Button(this.calibrationCoefficientsGroup, SWT.PUSH);
    this.calibrationSaveButton.setText(CALIBRATION_SAVE_BUTTON_LABEL);
    this.calibrationSaveButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
    this.calibrationSaveButton.addSelectionListener(this.saveCalibrationListener);
    this.calibrationSaveButton.setToolTipText(Messages.L2DataTab_CALIBRATION_SAVE_BUTTON_TOOLTIP);

    this.calibrationFeedbackText = new Text(this.calibrationCoefficientsGroup, SWT.MULTI | SWT.READ_ONLY | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
    this.calibrationFeedbackText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    this.calibrationFeedbackText.setVisible(false);
    this.calibrationFeedbackText.pack();

  }

  /**
   * Builds the calibration panel from top to bottom: a five-column row with the channel combo and
   * plateau-size spinner, then the reference widgets, the plateau tables and the coefficients. The
   * final updateCalibrationWidgets sets the title and visibility from the model.
   */
  private void createCalibrationGroup(final Composite parent) {
    this.calibrationGroup = RBRGroup.get(parent, STRING_EMPTY);

    final Composite comp = RBRComposite.get(this.calibrationGroup);
    final Composite composite = RBRComposite.getColumned(comp, 5);

    this.createCalibrationChannelSelectionCombo(composite);
    this.createCalibrationStatisticsSizeSelectionWidget(composite);

    this.createCalibrationReferenceWidgets(this.calibrationGroup );

    this.createCalibrationTable(this.calibrationGroup);

    this.createCalibrationCoefficientsGroup(this.calibrationGroup);

    this.updateCalibrationWidgets();
  }

  /**
   * The load button lets the user pick a reference CSV and hands its path to the model's reference
   * data.
   */
  private void createCalibrationReferenceLoadButton(final Composite parent) {
    this.calibrationReferenceLoadButton = new Button(parent, SWT.PUSH);
    this.calibrationReferenceLoadButton.setText(Messages.L2DataTab_Calibration_Reference_Load_Button_Label);
    this.calibrationReferenceLoadButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
    this.calibrationReferenceLoadButton.setToolTipText(Messages.L2DataTab_Calibration_Reference_Load_Button_Tooltip);

    this.calibrationReferenceLoadButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        final Path path = L2DataTab.this.getFilePathFromDialog();
        L2DataTab.this.calibrationModel.addReferenceData(path);
      }
    });
  }

  /**
   * Factory users whose dataset needs a secondary reference instrument get the equipment combo
   * instead of the radios, name field, load button and units combo. The early return leaves those
   * fields null.
   */
  private void createCalibrationReferenceSelectionWidgets(final Composite parent) {
    if (RuntimeOptions.hasFactoryRole() && requiresSecondaryReferenceInstrument()) {
      createVariableReferenceInstrumentMenu(parent); return;
    }
    final Composite c = new Composite(parent, SWT.NONE);
    c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    final GridLayout cLayout = new GridLayout(5, false);
    cLayout.marginHeight = 0;
    c.setLayout(cLayout);

    this.calibrationReferenceManualSelectionButton = new Button(c, SWT.RADIO);
    this.calibrationReferenceManualSelectionButton.setText(MANUAL_BUTTON_LABEL);
    this.calibrationReferenceManualSelectionButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    this.calibrationReferenceManualSelectionButton.addSelectionListener(this.calibrationManualReferenceListener);


    this.calibrationReferenceAutomaticSelectionButton = new Button(c, SWT.RADIO);
    this.calibrationReferenceAutomaticSelectionButton.setText(AUTOMATIC_BUTTON_LABEL);
    this.calibrationReferenceAutomaticSelectionButton.addSelectionListener(this.calibrationAutomaticReferenceListener);

    this.calibrationReferenceNameText = new Text(c, SWT.BORDER | SWT.READ_ONLY);
    this.calibrationReferenceNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    createCalibrationReferenceLoadButton(c);

    createCalibrationReferenceUnitsSelectionWidgets(c);
  }

  private void createCalibrationReferenceUnitsSelectionWidgets(final Composite parent) {
    final Composite c = new Composite(parent, SWT.NONE);
    c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    final GridLayout cLayout = new GridLayout(2, false);
    cLayout.marginHeight = 0;
    c.setLayout(cLayout);

    this.calibrationReferenceUnitsSelectionButton = new Combo(c, SWT.DROP_DOWN | SWT.READ_ONLY);
    this.calibrationReferenceUnitsSelectionButton.setText(MANUAL_BUTTON_LABEL);
    this.calibrationReferenceManualSelectionButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

    // Choosing a unit stores it in the model, then renames the headings, recomputes coefficients
    // and residual colours, and refreshes every row.
    this.calibrationReferenceUnitsSelectionButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        L2DataTab.this.calibrationModel.setReferenceUnits(L2DataTab.this.calibrationReferenceUnitsSelectionButton.getText());
        L2DataTab.this.updateCalibrationTableColumnNames();
        L2DataTab.this.populateCalibrationCoefficients();
        L2DataTab.this.updateCalibrationResidualColour();

        L2DataTab.this.calibrationTableViewer.refresh(true);
      }
    });
  }

  /**
   * The reference widgets sit in their own group. The two populate calls at the end fill whichever
   * variant was built and return early for the other.
   */
  private void createCalibrationReferenceWidgets(final Composite parent) {
    final Group g = new Group(parent, SWT.NONE);
    g.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    final GridLayout gl = new GridLayout(1, false);
    gl.marginHeight = 0;
    g.setLayout(gl);
    g.setText(CALIBRATION_REFERENCE_NAME_LABEL);

    createCalibrationReferenceSelectionWidgets(g);
    createOpHBatchWidgets(g);

    populateCalibrationReferenceWidges();

    populateCalibrationReferenceOptions();

  }

  /**
   * Factory-only: without that role ophBatchGroup stays null, and updateOpHBatchWidgets returns at
   * once.
   */
  private void createOpHBatchWidgets(final Composite parent) {
    if (!RuntimeOptions.hasFactoryRole()) return;

    this.ophBatchGroup = new Group(parent, SWT.NONE);
    this.ophBatchGroup.setText(Messages.L2DataTab_OPH_BATCH_GROUP);
    this.ophBatchGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    final GridLayout layout = new GridLayout(4, false);
    layout.marginHeight = 0;
    this.ophBatchGroup.setLayout(layout);

    new Label(this.ophBatchGroup, SWT.NONE).setText(Messages.L2DataTab_OPH_LOW_BATCH_LABEL);
    this.ophLowBatchText = new Text(this.ophBatchGroup, SWT.BORDER);
    this.ophLowBatchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    this.ophLowBatchText.addModifyListener(e -> this.calibrationModel.setOpHLowBufferBatch(this.ophLowBatchText.getText()));

    new Label(this.ophBatchGroup, SWT.NONE).setText(Messages.L2DataTab_OPH_HIGH_BATCH_LABEL);
    this.ophHighBatchText = new Text(this.ophBatchGroup, SWT.BORDER);
    this.ophHighBatchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    this.ophHighBatchText.addModifyListener(e -> this.calibrationModel.setOpHHighBufferBatch(this.ophHighBatchText.getText()));
  }

  /**
   * The plateau-size spinner is seeded from the stored preference and bounded to 2..1000.
   * populateStatisticsSizeWidget then replaces that value with the model's plateau size.
   */
  private void createCalibrationStatisticsSizeSelectionWidget(final Composite parent) {
    this.calibrationStatisticsSizeSpinner =
        RBRSpinner.getInteger(parent, false, NSTAT_LABEL, RBRPreferences.getExternalPlateauGenerationSize());
    this.calibrationStatisticsSizeSpinner.setToolTipText(NSTAT_TOOLTIP);
    this.calibrationStatisticsSizeSpinner.setMinimum(2);
    this.calibrationStatisticsSizeSpinner.setMaximum(1000);
    this.populateStatisticsSizeWidget();
  }

  /**
   * Builds both plateau tables in the same parent. The generic viewer uses
   * CalibrationPointProvider for both content and labels, and selecting a row selects that
   * plateau's annotation. The OpH table starts excluded and hidden until
   * updateCalibrationTableSurface picks it. The cell editors are attached after the first
   * populate.
   */
  private void createCalibrationTable(final Composite parent) {
    this.calibrationTable = new RBRTable(parent, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    this.calibrationTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

    this.calibrationTableViewer = new RBRTableViewer(this.calibrationTable);
    this.setupCalibrationTableColumns();
    final CalibrationPointProvider calibrationPointProvider = new CalibrationPointProvider();
    this.calibrationTableViewer.setContentProvider(calibrationPointProvider);
    this.calibrationTableViewer.setLabelProvider(calibrationPointProvider);
    this.calibrationTableViewer.addSelectionChangedListener(new TableAnnotationSelectionChangedListener());
    this.calibrationTableViewer.setInput(this.calibrationModel.getCalibrationDataSortByFirstSampleTimeAsc());

    // The OpH table reports edits by row index. That index maps onto the model's plateaux sorted
    // by first sample time, the same order the generic viewer is given. An out-of-range row
    // changes no plateau but still triggers a refresh.
    this.ophCalibrationTable = new OpHCalibrationTable(parent, SWT.NONE, new OpHCalibrationTable.EditListener() {
      @Override
      public void referenceChanged(final int rowIndex, final double newReferencePh) {
        final CalibrationData plateau = plateauAt(rowIndex);
        if (plateau != null) plateau.setReferenceValue(newReferencePh);
        refreshOpHCalibration();
      }

      @Override
      public void salinityChanged(final int rowIndex, final double newSalinityPsu) {
        final CalibrationData plateau = plateauAt(rowIndex);
        if (plateau != null) plateau.setSalinityPsu(newSalinityPsu);
        refreshOpHCalibration();
      }

      private CalibrationData plateauAt(final int rowIndex) {
        final List<CalibrationData> plateaux = L2DataTab.this.calibrationModel.getCalibrationDataSortByFirstSampleTimeAsc();
        return (rowIndex >= 0 && rowIndex < plateaux.size()) ? plateaux.get(rowIndex) : null;
      }
    });
    final GridData ophLayout = new GridData(SWT.FILL, SWT.FILL, false, true);
    ophLayout.exclude = true;
    this.ophCalibrationTable.setLayoutData(ophLayout);
    this.ophCalibrationTable.setVisible(false);

    this.populateCalibrationTable();

    this.attachCalibrationTableCellEditors(this.calibrationTableViewer, this.calibrationTable);
  }

  /**
   * Builds the channel table with its cell cursor, the copy button and, in WAVE mode, pressure and
   * altitude notes, then shows the current sample. Raw mode is read from the plot view before
   * setupColumns and setupChannels, since both depend on it.
   */
  private void createDataTableGroup(final Composite parent) {
    // add an info table about the dataset
    this.dataTable = new RBRTable(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    // The grid data first spans two columns and two rows, then the horizontal span is cut back to
    // one, so only the two-row vertical span remains.
    GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 2);
    gd.horizontalSpan = 1;
    this.dataTable.setLayoutData(gd);
    this.cursor = new TableCursor(this.dataTable, SWT.NONE);
    this.displayRawChannels =
        this.dataset.getPlotView() != null && this.dataset.getPlotView().areRawChannelsDisplayed();

    setupColumns();
    setupChannels();

    this.dataTable.setHeaderVisible(true);
    this.dataTable.setLinesVisible(true);

    // Ctrl+C is caught on both the cursor and the table, since keyboard focus can be on either
    // one.
    this.cursor.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(final KeyEvent e) {
        //copy selected cells or entire table
        if (e.keyCode == 'c' && e.stateMask == SWT.CTRL) {
          performCopy();
        }
      }
    });

    this.dataTable.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(final KeyEvent e) {
        // copy selected cells or entire table
        if (e.keyCode == 'c' && e.stateMask == SWT.CTRL) {
          performCopy();
        }
      }
    });

    this.cursor.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        //enable copy button once a selection has been made
        L2DataTab.this.buttonCopyTable.setEnabled(true);
        //check if rows paste or single cell paste is required
        if (L2DataTab.this.cursor.getColumn() == 0) {
          L2DataTab.this.rowSelection = L2DataTab.this.dataTable.getSelection();
          if (L2DataTab.this.rowSelection.length > 1) {
            L2DataTab.this.buttonCopyTable.setText(COPY_ROWS);
          } else {
            L2DataTab.this.buttonCopyTable.setText(COPY_ROW);
          }
          //a row/rows have been selected
          L2DataTab.this.areRowsSelected = true;
          //set all other selection types to false
          L2DataTab.this.isTableSelected = false;
          L2DataTab.this.areColumnsSelected = false;
          L2DataTab.this.isCellSelected = false;

        } else {
          L2DataTab.this.buttonCopyTable.setText(COPY_CELL);
          L2DataTab.this.cursor.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
          // A cell pick also selects its whole row in the table, so performCopy's selection
          // indices point at that row.
          L2DataTab.this.dataTable.setSelection(L2DataTab.this.cursor.getRow());
          //index of cell to paste
          L2DataTab.this.selectedColumnIndex = L2DataTab.this.cursor.getColumn();
          //a cell has been selected
          L2DataTab.this.isCellSelected = true;
          //switch off other selections
          L2DataTab.this.isTableSelected = false;
          L2DataTab.this.areColumnsSelected = false;
          L2DataTab.this.areRowsSelected = false;
        }
      }
    });

    // add copy button
    this.buttonCopyTable = new Button(parent, SWT.PUSH);
    // The copy button starts disabled and 120 pixels wide. The cursor, column-header and
    // channel-header handlers enable it and change its text to name what will be copied.
    GridData copyGD = new GridData();
    copyGD.widthHint = 120;
    this.buttonCopyTable.setLayoutData(copyGD);
    this.buttonCopyTable.setText(COPY_SELECTION);
    this.buttonCopyTable.setEnabled(false);
    this.buttonCopyTable.addSelectionListener(new CopyListener());

    if (this.dataset.getSamplingMode().equals(SamplingMode.WAVE)) {
      final Label pressureValueIndication = new Label(parent, SWT.NONE);
      final GridData pressureValueIndicationGD = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2);
      pressureValueIndication.setLayoutData(pressureValueIndicationGD);

      // Datasets with a database version earlier than 1.7.0 get the spot-pressure note; later ones
      // get the averaged-pressure note.
      if (this.dataset.getDBVersion().isEarlierThan(DBVersion.V_1_7_0))
        pressureValueIndication.setText(PRESSURE_DATA_SPOT_MSG);
      else
        pressureValueIndication.setText(PRESSURE_DATA_AVG_MSG);

      this.altitudeIndication = new Label(parent, SWT.NONE);
      final GridData altitudeIndicationGD = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2);
      this.altitudeIndication.setLayoutData(altitudeIndicationGD);
      this.altitudeIndication.setText(String.format(Locale.ENGLISH, WAVE_DATA_MSG, this.dataset.getParameters().getInstrumentHeight().toString()));
    }

    tabComp.layout(true);
    folder.layout();
    updateDataTable();
  }

  /*Creates the sample count widget. */
  private void createSampleCountWidget(final Composite parent) {
    // Bounds the window to 1..min(1000, sample count), so a 300-sample dataset is capped at 300.
    // The spinner is enabled only while statistics are on.
    this.spinner = RBRSpinner.getInteger(parent, false, NUM_OF_SAMPLES_LABEL, this.nstat,
      new SampleRangeSelectionListener());
    this.spinner.setToolTipText(NUM_OF_SAMPLES_TOOLTIP);
    this.spinner.setEnabled(this.statistics);
    this.spinner.setMinimum(1);
    // restrict maximum to 1000 or the size of the dataset
    this.spinner.setMaximum(Math.min(1000, this.dataset.getNSamples()));
    // Leaving the field resets it to nstat, discarding typed text that never produced a selection
    // event.
    this.spinner.addListener(SWT.FocusOut, (SafeSwtEventListener) e -> this.spinner.setSelection(this.nstat));
  }

  /*
   * Creates the group displaying the sample number as well as the time for it.
   */
  private void createSampleTimeGroup(final Composite parent) {
    this.sampleTimeComp = new Composite(parent, SWT.BORDER);
    final GridData sampleTimeCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
    this.sampleTimeComp.setLayout(new GridLayout(2, false));
    this.sampleTimeComp.setLayoutData(sampleTimeCompGD);
    // The index is only created for indexed based datasets
    if (this.datasetModel.isIndexedBased()) {
      new Label(this.sampleTimeComp, SWT.NONE).setText(SAMPLE);
      this.sampleLabel = new Label(this.sampleTimeComp, SWT.RIGHT);
      this.sampleLabel.setText(" - ");
      this.sampleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    }
    final Label axisLabel = new Label(this.sampleTimeComp, SWT.NONE);
    axisLabel.setText(AXIS_LABEL);
    this.timeLabel = new Label(this.sampleTimeComp, SWT.RIGHT);
    this.timeLabel.setText(" - ");
    final GridData timeGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // this is to make sure that the group will be large enough for the entire time.
    final GC tmpGC = new GC(this.sampleTimeComp);
    // The minimum width is the pixel width of the date-time format pattern followed by the
    // dataset's UTC offset text. The temporary GC is disposed as soon as it has measured.
    timeGridData.minimumWidth =
        tmpGC.textExtent(TimeUtils.getDateTimeFormat() + TimeUtils.getUTCOffsetString(this.dataset.getParameters().getOffsetFromUTC())).x;
    tmpGC.dispose();
    this.timeLabel.setLayoutData(timeGridData);
    this.sampleTimeComp.layout();
  }

  /*
   * Creates the Group/Label indication that this is simulated data.
   */
  private void createSimulationGroup(final Composite parent) {
    if (this.dataset.isSimulationMode()) {
      final Label simulationLabel = new Label(parent, SWT.NONE);
      simulationLabel.setText(SIMULATED_DATA_LABEL);
      simulationLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
    }
  }

  /*
   * Creates the statistics Group-Object.
   */
  private void createStatsGroup(final Composite parent) {
    // Reads the statistics settings before the data table is built, so setupColumns and the first
    // update see them. The plot view wins when present, but it supplies a size or range only while
    // its statistics are on; the chart view service supplies one either way. Index-based datasets
    // get a sample-count spinner, and time-based ones get a time-range field.
    final Composite statsGroup = new Composite(parent, SWT.BORDER);
    statsGroup.setLayout(new GridLayout(1, false));
    statsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    final Button stats = new Button(statsGroup, SWT.CHECK);
    stats.setText(STATISTICS_GROUP_HEADING);
    // read the statistics settings from the plot view, or else from the chart view service
    if (this.dataset.getPlotView() != null) {
      this.statistics = this.dataset.getPlotView().areStatisticsEnabled();
      if (this.statistics) {
        if (this.dataset.isIndexBased()) {
          this.nstat = this.dataset.getPlotView().getStatisticsSampleSize();
        } else {
          this.statTimeRange = this.dataset.getPlotView().getStatisticsTimeRange();
        }
      }
    } else {
      this.statistics = this.chartViewService.getStatisticsEnabled();
      if (this.dataset.isIndexBased()) {
        this.nstat = this.chartViewService.getStatisticsSamples();
      } else {
        this.statTimeRange = this.chartViewService.getStatisticsTimeRange();
      }
    }
    stats.setSelection(this.statistics);
    stats.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    stats.addSelectionListener(new StatisticsButtonListener());

    if (this.dataset.isIndexBased()) {
      createSampleCountWidget(statsGroup);
    } else {
      createTimeRangeWidget(statsGroup);
    }
  }

  /*
   * Creates the time range input widget
   */
  private void createTimeRangeWidget(final Composite parent) {
    // The range field starts at statTimeRange and is enabled or disabled with the statistics
    // checkbox by updateTimeRangeControls.
    this.timeRange =
        RBRCDateTime.get(parent, true, SELECTED_TIME_RANGE_LABEL, new TimeRangeSelectionListener());
    this.timeRange.setSelection(this.statTimeRange);
    updateTimeRangeControls();
  }

  /**
   * A two-column row with a fixed "Selection:" label and a read-only combo.
   * populateCalibrationReferenceOptions fills the combo, and ReferenceSelectionListener passes the
   * chosen equipment to the model.
   */
  private void createVariableReferenceInstrumentMenu(final Composite parent) {
    final Composite referenceSelectionArea = new Composite(parent, SWT.NONE);
    referenceSelectionArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    referenceSelectionArea.setLayout(new GridLayout(2, false));

    final Label selectionLabel = new Label(referenceSelectionArea, SWT.NONE);
    selectionLabel.setText("Selection:");

    this.referenceSelectionCombo = new Combo(referenceSelectionArea, SWT.DROP_DOWN | SWT.READ_ONLY);
    referenceSelectionArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    this.referenceSelectionCombo.addSelectionListener(new ReferenceSelectionListener());
  }

  /**
   * Sets all elements of this tab in the correct order
   */
  private void fillMainSection() {
    // Sizing comes first because setupColumns uses the measured widths. The stats group must come
    // before the data table, since it sets statistics, nstat and statTimeRange, which the columns
    // and the first table update depend on.
    setupSizing();

    final Composite left = RBRComposite.get(this.tabComp);

    createSimulationGroup(left);

    createSampleTimeGroup(left);

    createStatsGroup(left);

    createDataTableGroup(left);

    final Composite right = RBRComposite.get(this.tabComp);

    createCalibrationGroup(right);

    createAnnotationGroup(right);
  }

  /**
   * Multi-schedule files are read through a per-dataset LRU cache, and single-schedule files
   * through the datasource's L3Cache.
   */
  private SampleCache getCache() {
    final RskFile rsk = this.dataset.getRskFile();
    return rsk.isMultiSchedule() ? LruCache.getDirectDataCache(this.dataset) : L3Cache.getDirectDataCache(rsk.getDatasource());
  }

  /**
   * Returns the position of the first heading that the argument starts with, or -1 when none does;
   * callers pass the heading constants themselves.
   */
  private int getColumnIndex(final String columnName) {
    for (int i = 0; i < CALIBRATION_TABLE_COLUMN_NAMES.length; i++) {
      if (columnName.startsWith(CALIBRATION_TABLE_COLUMN_NAMES[i])) return i;
    }
    return -1;
  }

  /**
   * Asks the dataset for errors between time and time + 1, keeps the first one for this channel at
   * exactly this time, and returns its abbreviation. A missing error, a missing error type, or a
   * null or empty abbreviation gives a dash.
   */
  private String getErrorCode(final long time, final int channelIndex) {
    final long start = time;
    final long end = time + 1;
    final IL2Error error =
        this.dataset.getL2Errors(start, end).stream()
            .filter(e -> e.getChannelIndex() == channelIndex && e.getTime() == time).findFirst().orElse(null);
    if (error != null && error.getError() != null && error.getError().getAbbreviation() != null
        && !error.getError().getAbbreviation().isEmpty()) return error.getError().getAbbreviation();

    return STRING_DASH;
  }
  /**
   * Opens a RSKFileDialog and waits on the user to selected a File.
   * @return The Path to the selected File, returns null if the Dialog was closed
   * without the user doing a selection.
   */
  private Path getFilePathFromDialog() {
    final String[] filterNames = { RBRFileTypeID.CSV.getFilterLabel() };
    final String[] filterExtensions = { "*." + RBRFileTypeID.CSV.getExtension() };
    final RSKFileDialog dialog = new RSKFileDialog(
        PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
        SWT.APPLICATION_MODAL | SWT.OPEN | SWT.CLOSE | SWT.MULTI);
    dialog.setText(Messages.L2DataTab_Calibration_Reference_File_Load_Dialog_Title);
    dialog.setFilterNames(filterNames);
    dialog.setFilterExtensions(filterExtensions);
    dialog.setFilterIndex(0);
    final String fileName = dialog.open();
    if (fileName == null) return null;
    return Paths.get(fileName);
  }
  /**
   * Picks the equipment list from the model's channel, testing three channel types in a fixed
   * order. A null channel or any other type gives an empty list, which leaves only the dash in the
   * equipment combo.
   */
  private List<ReferenceStandardEquipment> getReferencesForChannel() {
    final L2RuskinChannel channel = this.dataset.getCalibrationModel().getL2RuskinChannel();
    if (channel == null)
      return Collections.emptyList();
    else if (channel.isTridenteChannel())
      return ReferenceStandardEquipment.getRbrTridenteEquipment();
    else if (channel.isCodaTuChannel())
      return ReferenceStandardEquipment.getRbrCodaTuEquipment();
    else if (channel.isCodaChlaChannel())
      return ReferenceStandardEquipment.getRbrCodaChlaEquipment();
    return Collections.emptyList();
  }

  /*
   * Gets a sample for the given index of the dataset
   */
  private Sample getSampleByIndex(final int index) {
    // Out-of-range indices and samples the manager cannot supply give null. A found sample is
    // tagged with its index and gets its derived values added.
    if (index >= 0 && index < this.dataset.getNSamples()) {
      final Sample sample = this.datasetModel.getSampleManager().getSample(index);
      if (sample == null) return null;
      sample.setSampleIndex(index);
      return this.dataset.calculateDerivedSampleValues(sample);
    }
    return null;
  }

  /*
   * Gets a sample for the given time of the dataset
   */
  private Sample getSampleByTime(final long timestamp) {
    // A timestamp below 1 gives null, exactly 1 gives the first sample, and any other value gives
    // the sample the manager returns for that time. Derived values are added in both non-null
    // cases.
    if (timestamp < 1) {
      return null;
    } else if (timestamp == 1) {
      return this.dataset.calculateDerivedSampleValues(this.datasetModel.getSampleManager().getFirstSample());
    }
    return this.dataset.calculateDerivedSampleValues(this.datasetModel.getSampleManager().getSample(timestamp));
  }

  private String getSampleDisplayTime(final RSKDataset dataset, final Sample sample) {
    return TimeUtils.formatInstantByGeneration(
        dataset.getFirmwareType().isGeneration4(), sample.getTimestamp(), dataset.getParameters().getOffsetFromUTC());
  }

  /*
   * Gets an array of samples coming before the given sample.
   * Array length is determined by the current statistics setting in the tab.
   */
  private Sample[] getSamplesForStatistics(final Sample sample) {
    // get samples for statistics
    Iterator<Sample> iterator = null;
    // Index-based: the window ends at the sample's index and starts nstat - 1 earlier, with both
    // ends clamped to at least 1. With nstat 100 at index 500 it spans 401 to 500; at index 40 it
    // starts at 1 and so holds at most 40 samples. Time-based: the samples of all visible
    // schedules from statTimeRange before the sample's time up to that time.
    if (this.datasetModel.isIndexedBased()) {
      int nactual = this.nstat - 1;
      final int end = Math.max(1, sample.getSampleIndex());
      final int start = Math.max(1, end - nactual);
      iterator = getCache().getSamples(start, end);
    } else {
      iterator =
          getCache().getSamples(this.datasetModel.getVisibleScheduleIds(), sample.getTimestamp() - this.statTimeRange, sample.getTimestamp()).iterator();
    }
    final List<Sample> list = new ArrayList<Sample>();
    while (iterator.hasNext()) {
      final Sample s = this.dataset.calculateDerivedSampleValues(iterator.next());
      // Only a SampleIterator reports the position of the sample it just returned, so only then is
      // the index copied onto the sample.
      if (iterator instanceof SampleIterator) {
        s.setSampleIndex((int) ((SampleIterator) iterator).getCurrent());
      }
      if (Objects.nonNull(s)) {
        // In raw mode each sample is converted to voltage ratios before it enters the window.
        list.add(this.displayRawChannels ? this.dataset.calculateVoltageRatios(s) : s);
      }
    }
    return list.toArray(new Sample[list.size()]);
  }

  /*
   * Is called on an UpdateRequest.ANNOTATIONSELECTION. Sets the data for the selected
   * annotation in the Data Tab
   */
  private void handleAnnotationSelection(final Object data) {
    // data must be an Annotation or null; null blanks every label and hides the group. A failure
    // here, including a wrong data type, is logged rather than thrown.
    try {
      final Annotation annotation = (Annotation) data;
      String annotationType;
      String annotationLabel;
      String annotationDetails;
      String annotationStartTime;
      String annotationEndTime;
      String annotationLatitude;
      String annotationLongitude;
      String annotationSource;

      if (annotation == null){
        annotationType = STRING_EMPTY;
        annotationLabel = STRING_EMPTY;
        annotationDetails = STRING_EMPTY;
        annotationStartTime = STRING_EMPTY;
        annotationEndTime = STRING_EMPTY;
        annotationLatitude = STRING_EMPTY;
        annotationLongitude = STRING_EMPTY;
        annotationSource = STRING_EMPTY;
        this.useLatitude = false;
      }else {
        annotationType = annotation.getAnnotationType().toPrettyName();
        annotationLabel = annotation.getTitle();
        annotationDetails = annotation.getDescription();
        annotationStartTime = TimeUtils.formatInstantByGeneration(
            dataset.getFirmwareType().isGeneration4(), annotation.getStart(), this.dataset.getParameters().getOffsetFromUTC());

        annotationEndTime = TimeUtils.formatInstantByGeneration(
            dataset.getFirmwareType().isGeneration4(), annotation.getEnd(), this.dataset.getParameters().getOffsetFromUTC());
        this.useLatitude = annotation.isGps();
        // Source, latitude and longitude are filled only for GPS annotations; %s turns each value
        // into its text form.
        annotationSource = String.format("%s",this.useLatitude ? annotation.getSource() : STRING_EMPTY);
        annotationLatitude = String.format("%s",this.useLatitude ? annotation.getLatitude() : STRING_EMPTY);
        annotationLongitude = String.format("%s",this.useLatitude ? annotation.getLongitude() : STRING_EMPTY);

      }

      this.labelAnnotationType.setText(annotationType);
      this.labelAnnotationType.pack();
      this.labelAnnotationLabel.setText(annotationLabel);
      this.labelAnnotationLabel.pack();
      this.labelAnnotationDetails.setText(annotationDetails);
      this.labelAnnotationDetails.pack();
      this.labelAnnotationStartTime.setText(annotationStartTime);
      this.labelAnnotationStartTime.pack();
      this.labelAnnotationEndTime.setText(annotationEndTime);
      this.labelAnnotationEndTime.pack();
      this.labelAnnotationSource.setText(annotationSource);
      this.labelAnnotationSource.pack();
      this.labelAnnotationLatitude.setText(annotationLatitude);
      this.labelAnnotationLatitude.pack();
      this.labelAnnotationLongitude.setText(annotationLongitude);
      this.labelAnnotationLongitude.pack();
      this.labelAnnotationLatitude.setVisible(this.useLatitude);
      this.labelAnnotationLongitude.setVisible(this.useLatitude);
      this.labelAnnotationSource.setVisible(this.useLatitude);
      // The group is shown while an annotation is selected, so the labels filled above are visible.
      this.annotationGroup.setVisible(annotation != null);
      this.annotationGroup.pack();

      tabComp.layout(true);
    }catch(final Exception e) {
      LOG.error(e.getMessage(),e);
    }
  }

  /*
   * Is called when there is a UpdateRequest.CHART_SAMPLE_SELECTION.
   * Updates the values in the dataTable with the values for the given sample
   */
  private void handleChartSampleSelection(final Object data) {
    if (this.dataTable == null || this.dataTable.isDisposed()) {
      return;
    }

    // the rows are a snapshot in time; if the number of displayed channels
    // has changed, the table is rebuilt to match
    if (this.displayRawChannels) {
      if (this.dataset.getRawChannelCount() != this.dataTable.getItemCount()) {
        setupChannels();
      }
    } else {
      if (this.dataset.getAllEngineeringChannels().size() != this.dataTable.getItemCount()) {
        setupChannels();
      }
    }

    // data is either a Sample from the chart, used as given after adding derived values, or an
    // Integer offset from the first sample. With a first index of 1, an offset of 0 looks up index
    // 2. Any other type fails the cast.
    final Sample sample =
        data instanceof Sample
            ? this.dataset.calculateDerivedSampleValues((Sample) data)
            : getSampleByIndex(this.dataset.getFirstSampleIndex() + ((Integer) data) + 1);

    // a null sample is only logged
    if (Objects.nonNull(sample)) {
      updateValuesAtSample(sample);
    } else {
      LOG.info(String.format("NULL sample for data [%s]", data.toString()));
    }
  }

  /*
   * Is called when the setting for displaying the raw channels has changed.
   */
  private void handleRawChannelDisplay(final Object data) {
    // data must be a Boolean. Columns are rebuilt before rows because doSetupChannels writes into
    // the column positions that setupColumns creates.
    this.displayRawChannels = ((Boolean) data).booleanValue();
    setupColumns();
    setupChannels();
    updateDataTable();
    tabComp.layout();
  }

  private void handleUpdatePlot() {
    // Channel indices are reloaded before the rows are rebuilt, so the new rows match the plot's
    // current channels.
    this.datasetModel.getSampleManager().reloadChannelIndices();
    setupChannels();
    // altitudeIndication exists only in WAVE mode, so the same check guards it here.
    if (this.dataset.getSamplingMode().equals(SamplingMode.WAVE)) {
      this.altitudeIndication.setText(String.format(Locale.ENGLISH, WAVE_DATA_MSG, this.dataset.getParameters().getInstrumentHeight().toString()));
    }
  }

  /*
   * Determines if the current dataset has enough samples to calculate the current
   * statistics. Is used to determine the color the tab will be.
   */
  private boolean hasEnoughSamplesForStatistics(final int sampleSize, final long lastSampleTime) {
    // Index-based: true only when the window holds exactly nstat samples. Time-based: true when
    // the range is shorter than the time from the dataset's first sample to the window's last.
    // With a range of 1000, a last sample 1500 after the first gives true, and one 800 after gives
    // false.
    return this.dataset.isIndexBased() ? sampleSize == this.nstat
        : this.statTimeRange < (lastSampleTime - this.dataset.getFirstSampleTime());
  }

  /**
   * Builds text from the selection flags and puts it on the clipboard as plain text. A column copy
   * takes that column from every row; a cell copy takes the chosen column of the selected row; a
   * row or table copy joins all columns of each selected row with tabs. Rows are separated by
   * newlines, with none after the last.
   */
  private void performCopy() {
    final Clipboard clipBoard = new Clipboard(this.dataTable.getDisplay());
    final StringBuilder textData = new StringBuilder();

    if (this.areColumnsSelected) {
      //if it's a column selection, then copy all the cells from this column
      for (int i = 0; i < this.dataTable.getItems().length; i++) {
        final TableItem item = this.dataTable.getItems()[i];
        //add a new line character after each new row on the clipboard
        textData.append(item.getText( selectedColumnIndex));
        if ( i + 1 < this.dataTable.getItems().length) {
          textData.append("\n");
        }
      }
    } else {

      // SWT gives selection indices in no specified order, so they are sorted to copy the rows top
      // to bottom.
      final int[] selection = sortArray(this.dataTable.getSelectionIndices());
      for (int i = 0; i < selection.length; i++) {
        final TableItem item = this.dataTable.getItem(selection[i]);
        if (this.isCellSelected) {
          //copy the required cell
          textData.append(item.getText(this.selectedColumnIndex));
        } else {
          if (this.isTableSelected || this.areRowsSelected) {
            //copy all the columns of the selected rows, tab separated
            textData.append(item.getText(0));
            for (int j = 1; j < this.dataTable.getColumnCount(); j++) {
              textData.append("\t" + item.getText(j));
            }
            //make sure we do not append a new line character after the last row
            if (i + 1 < selection.length) {
              textData.append("\n");
            }
          } else if (this.areColumnsSelected) {
            //copy the number of columns required
            textData.append(item.getText(this.selectedColumnIndex));
            if (i + 1 < selection.length) {
              textData.append("\n");
            }
          }
        }
      }
    }
    //set the clipboard with the required copied data
    final TextTransfer textTransfer = TextTransfer.getInstance();
    clipBoard.setContents(new Object[] { textData.toString() }, new Transfer[] { textTransfer });
  }

  /**
   * Lists each non-NaN coefficient as "Cn: value", formatted by
   * StandardDeviation.toEngineeringFormat with 6. Numbering counts only the shown values, so [1.2,
   * NaN, 3.4] becomes C0 and C1. When the model has no coefficient array, the label keeps its
   * previous text. An empty result hides the coefficients group.
   */
  private void populateCalibrationCoefficients() {
    if (this.calibrationCoefficientsGroup == null || this.calibrationCoefficientsGroup.isDisposed()) {
      return;
    }
    if (this.calibrationCoefficientsLabel == null || this.calibrationCoefficientsLabel.isDisposed()) {
      return;
    }

    if(calibrationModel.getCoefficients() == null) {
      this.calibrationCoefficientsLabel.pack(true);
      return;
    }

    final StringBuilder sb = new StringBuilder();
    int count = 0;
    for (final double c : calibrationModel.getCoefficients()) {
      if (!Double.isNaN(c)) {
        sb.append("C").append(count++).append(": ");
        sb.append(StandardDeviation.toEngineeringFormat(c, 6));
        sb.append("\n");
      }
    }
    this.calibrationCoefficientsLabel.setText(sb.toString());
    this.calibrationCoefficientsLabel.pack(true);
    this.calibrationCoefficientsGroup.pack(true);
    this.calibrationGroup.pack(true);
    this.calibrationCoefficientsGroup.setVisible(!sb.toString().isEmpty());
  }

  /**
   * Rebuilds the combo as a dash followed by this channel's equipment sorted by serial id. Each
   * entry reads "model - serial" and carries its equipment object as widget data. The previous
   * text is reselected if still listed; otherwise the dash is selected.
   */
  private void populateCalibrationReferenceOptions() {
    if (this.referenceSelectionCombo == null || this.referenceSelectionCombo.isDisposed()) return;
    final String previousSelection = this.referenceSelectionCombo.getText();

    this.referenceSelectionCombo.setItems(new String[] {});
    this.referenceSelectionCombo.add(STRING_DASH);

    getReferencesForChannel().stream().sorted(Comparator.comparing(ReferenceStandardEquipment::getSerialId))
    .forEach(reference -> {
      final String key = String.format("%s - %s", reference.getModelNo(),  reference.getSerialId());
      this.referenceSelectionCombo.add(key);
      this.referenceSelectionCombo.setData(key, reference);
    });
    this.referenceSelectionCombo.requestLayout();
    final int previousIndex = this.referenceSelectionCombo.indexOf(previousSelection);
    this.referenceSelectionCombo.select(Math.max(0, previousIndex));

    // A chosen equipment still listed stays selected; otherwise rebuilding clears it and fires the
    // selection listener; the dash maps to no data, so nothing is set.
    if (previousIndex <= 0) {
      this.calibrationModel.setReferenceEquipment(null);
      referenceSelectionCombo.notifyListeners(SWT.Selection, new Event());
    }
  }

  private void populateCalibrationReferenceWidges() {
    if (this.calibrationReferenceNameText == null || this.calibrationReferenceNameText.isDisposed()) return;
    // The radio buttons and the name field follow hasReferenceSource: a source selects automatic
    // and enables the name field, while no source selects manual. The load button is enabled only
    // in automatic mode.
    this.calibrationReferenceNameText.setText(this.calibrationModel.getCalibrationReferenceName());

    final boolean hasExternalSource = this.calibrationModel.hasReferenceSource();
    this.calibrationReferenceNameText.setEnabled(hasExternalSource);
    this.calibrationReferenceManualSelectionButton.setSelection(!hasExternalSource);
    this.calibrationReferenceAutomaticSelectionButton.setSelection(hasExternalSource);
    this.calibrationReferenceLoadButton.setEnabled(this.calibrationReferenceAutomaticSelectionButton.getSelection());

    final List<String> options = this.calibrationModel.getReferenceUnitOptions();
    // With no unit options the units combo keeps its old items and selection.
    if (options.isEmpty()) return;

    this.calibrationReferenceUnitsSelectionButton.setItems(options.toArray(new String[options.size()]));
    this.calibrationReferenceUnitsSelectionButton.setEnabled(options.size() > 1);

    final String selection = this.calibrationModel.getReferenceUnitSelection();
    // A model unit that is not among the options is replaced by the first option, and that option
    // is written back to the model so the model and the combo agree.
    int index = this.calibrationReferenceUnitsSelectionButton.indexOf(selection);
    if (index < 0) {
      this.calibrationModel.setReferenceUnits(this.calibrationReferenceUnitsSelectionButton.getItem(0));
      index = 0;
    }
    this.calibrationReferenceUnitsSelectionButton.select(index);
    this.calibrationReferenceUnitsSelectionButton.pack();
  }

  /**
   * Reloads the plateaux sorted by first sample time and moves the table selection to the model's
   * plateau index only when the two differ. Then it packs each column and widens it by 10 pixels,
   * recolours the residuals, and picks which table to show.
   */
  private void populateCalibrationTable() {
    if (this.calibrationTable == null || this.calibrationTable.isDisposed()) {
      return;
    }
    if (this.calibrationTableViewer == null || this.calibrationModel == null) {
      return;
    }

    this.calibrationTableViewer.setInput(this.calibrationModel.getCalibrationDataSortByFirstSampleTimeAsc());

    if (calibrationTable.getSelectionIndex() != calibrationModel.getSelectedPlateauIndex()) {
      calibrationTable.select(calibrationModel.getSelectedPlateauIndex());
    }
    for (final TableColumn c : this.calibrationTable.getColumns()) {
      c.pack();
      c.getParent().requestLayout();
      c.setWidth(c.getWidth() + 10);
    }

    this.updateCalibrationResidualColour();

    this.calibrationTable.pack(true);
    this.calibrationTableViewer.refresh();

    updateCalibrationTableSurface();
  }

  private void updateCalibrationTableSurface() {
    if (this.ophCalibrationTable == null || this.ophCalibrationTable.isDisposed() ||
        this.calibrationTable == null || this.calibrationTable.isDisposed()) return;
    final Channel channel = this.calibrationModel.getChannel();
    // Only a channel passing both the OpH and the pH check uses the OpH table and batch inputs;
    // any other channel, or none, uses the generic table.
    final boolean oph = channel != null && channel.isCodaOpHChannel() && channel.ispHChannel();

    if (oph) {
      this.ophCalibrationTable.setRawUnits(this.calibrationModel.getOpHOpticalUnits());
      this.ophCalibrationTable.setRows(this.calibrationModel.buildOpHCalibrationRows());
    }
    updateOpHBatchWidgets(oph);

    ((GridData) this.calibrationTable.getLayoutData()).exclude = oph;
    this.calibrationTable.setVisible(!oph);
    ((GridData) this.ophCalibrationTable.getLayoutData()).exclude = !oph;
    this.ophCalibrationTable.setVisible(oph);
    this.calibrationTable.getParent().requestLayout();
  }

  private void updateOpHBatchWidgets(final boolean oph) {
    if (this.ophBatchGroup == null || this.ophBatchGroup.isDisposed()) return;
    if (oph) {
      // Text is set only when it differs, because setText fires the modify listener, which writes
      // the value back into the model.
      if (!this.ophLowBatchText.getText().equals(this.calibrationModel.getOpHLowBufferBatch()))
        this.ophLowBatchText.setText(this.calibrationModel.getOpHLowBufferBatch());
      if (!this.ophHighBatchText.getText().equals(this.calibrationModel.getOpHHighBufferBatch()))
        this.ophHighBatchText.setText(this.calibrationModel.getOpHHighBufferBatch());
    }
    ((GridData) this.ophBatchGroup.getLayoutData()).exclude = !oph;
    this.ophBatchGroup.setVisible(oph);
  }

  /**
   * After an OpH edit, the rows are rebuilt from the model, so residuals and averages reflect the
   * change before the coefficients and the save button are refreshed.
   */
  private void refreshOpHCalibration() {
    this.ophCalibrationTable.setRows(this.calibrationModel.buildOpHCalibrationRows());
    populateCalibrationCoefficients();
    updateCalibrationStoreButton();
  }

  private void populateChannelSelectionWidget() {
    if (this.calibrationChannelCombo == null || this.calibrationChannelCombo.isDisposed()) {
      return;
    }

    // The listener is detached while the combo is refilled, so the programmatic selection below
    // does not call setChannelID back into the model.
    this.calibrationChannelCombo.removeSelectionListener(this.channelSelectionAdapter);

    this.calibrationChannelCombo.removeAll();
    for (final Channel channel : this.calibrationModel.getChannelList()) {
      // Entries read "id: long name", for example "3: Temperature", and map back to their Channel
      // through setData. The model's current channel becomes the selected text.
      final String key = String.format("%d: %s", channel.getId(), channel.getLongName());
      this.calibrationChannelCombo.add(key);
      this.calibrationChannelCombo.setData(key, channel);
      if (channel.equals(this.calibrationModel.getChannel())) {
        this.calibrationChannelCombo.setText(key);
      }
    }

    this.calibrationChannelCombo.addSelectionListener(this.channelSelectionAdapter);
  }


  private void populateStatisticsSizeWidget() {
    if (this.calibrationStatisticsSizeSpinner == null || this.calibrationStatisticsSizeSpinner.isDisposed()) {
      return;
    }

    // Same detach-and-reattach pattern as the channel combo, so setting the model's plateau size
    // does not echo back through CalibrationSizeSelectionListener.
    this.calibrationStatisticsSizeSpinner.removeSelectionListener(this.calibrationSizeSelectionListener);
    this.calibrationStatisticsSizeSpinner.setSelection(this.calibrationModel.getPlateauSize());
    // The model's plateau size is also stored as the preference that seeds the spinner the next
    // time a panel is built.
    RBRPreferences.setExternalPlateauGenerationSize(this.calibrationModel.getPlateauSize());
    this.calibrationStatisticsSizeSpinner.addSelectionListener(this.calibrationSizeSelectionListener);
  }

  /**
   * True when the firmware is one of three instrument types, or any channel is one of the matching
   * channel types. These are the same three types for which getReferencesForChannel has equipment
   * lists.
   */
  private boolean requiresSecondaryReferenceInstrument() {
    final FirmwareType firmwareType = this.dataset.getFirmwareType();
    return firmwareType.isCodaChla() || firmwareType.isCodaTu() || firmwareType.isTridente()
        || this.dataset.getChannels().stream().anyMatch(c -> c.isCodaChlaChannel() || c.isCodaTuChannel() || c.isTridenteChannel());
  }

  /**
   * Writes vals[i] into column n of row i and stops at the last row, so a longer array is cut off
   * and a shorter one leaves the later rows unchanged.
   */
  private void setColumnValues(final int n, final String[] vals) {
    for (int i = 0; i < vals.length; i++) {
      if (this.dataTable == null || i >= this.dataTable.getItemCount()) break;
      this.dataTable.getItem(i).setText(n, vals[i]);
    }
  }

  /**
   * Replaces any existing columns with one right-aligned column per heading, then appends the unit
   * suffixes.
   */
  private void setupCalibrationTableColumns() {
    for (final TableColumn column : this.calibrationTable.getColumns()) {
      column.dispose();
    }

    for (final String columnName : CALIBRATION_TABLE_COLUMN_NAMES) {
      final TableColumn column = new TableColumn(this.calibrationTable, SWT.RIGHT);
      column.setText(columnName);
    }
    this.updateCalibrationTableColumnNames();

    this.calibrationTable.setHeaderVisible(true);
    this.calibrationTable.setLinesVisible(true);
  }

  /*
   * Fills the TableItems for the table
   */
  private void setupChannels() {
    // Redraw is suspended while the rows are rebuilt and restored in finally, so an exception in
    // doSetupChannels cannot leave the table frozen.
    this.dataTable.setRedraw(false);
    try {
      doSetupChannels();
    } finally {
      this.dataTable.setRedraw(true);
    }
  }

  /**
   * Does the real work of populating the channel info table. Only called by setupChannels, which takes care of
   * redrawing the widget before and after.
   */
  private void doSetupChannels() {
    // one row per displayed channel; the index and colour follow the channel's position among all channels
    for (final TableItem item : this.dataTable.getItems()) {
      item.dispose();
    }
    this.dataTable.removeAll();
    final List<IRuskinChannel> possibleChannels = this.dataset.getAllChannels();
    final List<IRuskinChannel> channels =
        this.displayRawChannels ? this.dataset.getAllRawChannels() : this.dataset.getAllEngineeringChannels();
    int idx = 0;
    for (final IRuskinChannel channel : possibleChannels) {
      // A channel is shown when it is in the displayed list, or when a displayed channel shares
      // its key and developer mode, factory mode or the channel's visible status allows it.
      if (channels.contains(channel) || channels.stream().anyMatch(c -> c.getKey().compareTo(channel.getKey()) == 0 &&
          (RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory() || ((L2RuskinChannel) channel).isStatusVisible()))) {
        final TableItem item = new TableItem(this.dataTable, SWT.NONE);
        item.setText(0, String.valueOf(idx + 1));
        item.setText(1, channel.getName());
        // Cells from 2 up to dashedColumns get a dash: only column 2 normally, up to 4 with
        // statistics, and one more in raw mode. Engineering rows put the units right after, in
        // column 3 without statistics and column 5 with them.
        int dashedColumns = 2;
        if (this.statistics) {
          dashedColumns += 2;
        }
        if (this.displayRawChannels) {
          dashedColumns++;
        } else {
          item.setText(dashedColumns + 1, channel.getUnits());
        }
        // Add in default value so the values will be aligned correctly
        for (int j = 2; j < dashedColumns + 1; j++) {
          item.setText(j, STRING_DASH);
        }
        // Colours cycle through the preference keys by position, so with 8 keys the ninth channel
        // reuses the first colour. The registry caches each colour and replaces one that has been
        // disposed.
        final String key = RBRPreferences.getChannelKeys()[idx % RBRPreferences.getChannelKeys().length];
        Color color = this.colorRegistry.get(key);
        if (color == null || color.isDisposed()) {
          this.colorRegistry.put(key, RBRPreferences.getColorForKey(key));
          color = this.colorRegistry.get(key);
        }
        item.setForeground(color);
        idx++;
      } else {
        // idx also advances for hidden channels, so row numbers and colours keep each channel's
        // position in the full list; hiding the third channel numbers the rows 1, 2, 4.
        idx++;
      }
    }

    // Only the channel-name column is packed to its content plus 10 pixels; the other columns keep
    // the widths set by setupColumns.
    final TableColumn channelColumn = this.dataTable.getColumn(1);
    channelColumn.pack();
    channelColumn.getParent().requestLayout();
    channelColumn.setWidth(channelColumn.getWidth() + 10);
    this.dataTable.layout();
    this.dataTable.getParent().layout();
  }

  /*
   * Creates the columns of the table
   */
  private void setupColumns() {
    // Rebuilds the columns for the current mode: #, channel and value, then average and deviation
    // with statistics, then hex in raw mode without statistics or units in engineering mode. Each
    // ColumnSelection gets its index from ++columnIndex, so the copied column stays correct as
    // columns come and go.
    for (final TableColumn column : this.dataTable.getColumns()) {
      column.dispose();
    }
    int columnIndex = 0;
    this.dataTable.addColumn(STRING_HASH, 22, SWT.RIGHT, new ColumnSelection(COPY_COLUMN , columnIndex));

    ++columnIndex;

    // Clicking the channel heading selects every row and switches the copy button to whole-table
    // mode.
    this.dataTable.addColumn(CALIBRATION_CHANNEL_SELECTION_LABEL, this.widestValueCell, SWT.LEFT , new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        //if whole table selected
        L2DataTab.this.buttonCopyTable.setText(COPY_TABLE);
        L2DataTab.this.buttonCopyTable.setEnabled(true);
        //select the entire table
        L2DataTab.this.dataTable.setSelection(L2DataTab.this.dataTable.getItems());

        L2DataTab.this.isTableSelected = true;
        L2DataTab.this.areColumnsSelected = false;
        L2DataTab.this.areRowsSelected = false;
        L2DataTab.this.isCellSelected = false;
      }
    });

    this.dataTable.addColumn(VALUE, this.widestValueCell, SWT.RIGHT, new ColumnSelection(COPY_COLUMN, ++columnIndex));
    if (this.statistics) {
      this.dataTable.addColumn(AVG_COLUMN, this.widestValueCell, SWT.RIGHT, new ColumnSelection(COPY_COLUMN, ++columnIndex));
      this.dataTable.addColumn(STD_COLUMN, this.calibrationCoeffsSizing, SWT.RIGHT, new ColumnSelection(COPY_COLUMN, ++columnIndex));
    }

    if (this.displayRawChannels && !this.statistics) {
      this.dataTable.addColumn(HEX_COLUMN, this.widestHexCell, SWT.RIGHT, new ColumnSelection(COPY_COLUMN, ++columnIndex));
    } else if (!this.displayRawChannels) {
      this.dataTable.addColumn(UNIT_COLUMN, 90, SWT.RIGHT, new ColumnSelection(COPY_COLUMN, ++columnIndex));
    }

  }

  /**
   * Column widths are the rendered widths of sample strings shaped like a long signed decimal, a
   * hex word and a signed exponent value, measured in the tab's font.
   */
  private void setupSizing() {
    this.widestValueCell = LabelFactory.getWidestSize(tabComp, "-99999.9999999999");
    this.widestHexCell = LabelFactory.getWidestSize(tabComp, "0xABCDEFAB");
    this.calibrationCoeffsSizing = LabelFactory.getWidestSize(tabComp, "-999.9999999E-99");
  }

  /**
   * Sorts ascending in place and returns the same array; repeated adjacent swaps turn [3, 1, 2]
   * into [1, 2, 3].
   */
  private int[] sortArray(final int[] array) {
    // bubblesort
    for (int i = 0; i < array.length; i++) {
      for (int j = 1; j < array.length; j++) {
        if (array[j - 1] > array[j]) {

          final int temp = array[j];
          array[j] = array[j - 1];
          array[j - 1] = temp;

        }
      }
    }
    return array;
  }

  /**
   * Runs on the save job's thread. It finds the connected instrument by logger model plus the
   * six-digit serial; if none is found, it tries the offline sensor upload and returns
   * NOT_ATTEMPTED. Otherwise a channel owned by a matching sensor on a Gen 4 instrument goes to
   * that sensor, and anything else goes to the instrument as a single calibration.
   */
  private InstrumentWriteResult storeCalibrationInInstrument() {
    /* reset the Salesforce push and certificate source left by any previous save */
    this.calibrationModel.suppressDefaultSalesforcePush(false);
    this.calibrationModel.setCertificateSource(null);
    this.calibrationModel.appendStatusMessage(Messages.L2DataTab_Calibration_Status_Message_Writting_To_Instrument, false);
    final InstrumentRegistry  instrumentRegistry  =
      (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();
    // The serial is zero-padded to six digits, so 1234 becomes "001234" and the registry key is
    // "model 001234".
    final String serialNumber = String.format("%06d", dataset.getLoggerSerial());
    final ICalibrationModel instrument =
      (ICalibrationModel) instrumentRegistry.getInstrument(dataset.getLoggerModel() + " " + serialNumber);
    if (instrument == null) {
      uploadOfflineIntegratedSensorCalibration();
      final String s = String.format("%s: %s %s %s",
          Messages.L2DataTab_Calibration_Status_Message_Warning_Label,
          Messages.L2DataTab_Calibration_Status_Message_Warning_Text,
          dataset.getLoggerModel(), serialNumber);
      this.calibrationModel.appendStatusMessage(s, true);
      LOG.error(s);
      return InstrumentWriteResult.NOT_ATTEMPTED;
    }
    /* the OpH calibration is written first; a failed write stops the save */
    if (!writeOpHSensorCalibration(instrument)) {
      this.calibrationModel.appendStatusMessage(Messages.L2DataTab_Calibration_Status_Message_Failed, false);
      return InstrumentWriteResult.FAILED;
    }
    /* a Gen 4 channel hosted on an integrated RBR sensor is written to that sensor instead of the logger */
    if (instrument instanceof Gen4ClientModel gen4) {
      // The channel's label is how the sensor lists its channels; the first RBR-flagged sensor in
      // the description that lists this label owns the channel.
      final String channelLabel = this.calibrationModel.getL2RuskinChannel().getLabel();
      final Optional<Sensor> owningSensor = gen4.getDescription().getSensors()
        .stream()
        .filter(candidate -> candidate.isRBR() && candidate.getChannelLabels().contains(channelLabel))
        .findFirst();
      if (owningSensor.isPresent()) {
        final Sensor sensor = owningSensor.get();
        /* the certificate is taken from the sensor and its channel */
        this.calibrationModel.setCertificateSource(
          new CalibrationModel.CertificateSource(sensor.getSerialNumber(), sensorChannelIndex(sensor, channelLabel)));
        return writeCalibrationToIntegratedSensor(gen4, sensor, channelLabel)
          ? InstrumentWriteResult.SUCCESS : InstrumentWriteResult.FAILED;
      }
    }
    try {
      // setCalibrationCoefficients returning false and an RBRInstrumentException both end as
      // FAILED, each with its own status line.
      if (instrument.setCalibrationCoefficients(new IL2Calibration[] { this.calibrationModel.getCalibration() })) {
        this.calibrationModel.appendStatusMessage(Messages.L2DataTab_Calibration_Status_Message_Complete, false);
        return InstrumentWriteResult.SUCCESS;
      }
      this.calibrationModel.appendStatusMessage(Messages.L2DataTab_Calibration_Status_Message_Failed, false);
    } catch (final RBRInstrumentException e) {
      LOG.error(e.getMessage());
      this.calibrationModel.appendStatusMessage(String.format(
          "%s: %s", Messages.L2DataTab_Calibration_Status_Message_Error_Label, e.getMessage()), true);
    }
    return InstrumentWriteResult.FAILED;
  }

  /* Writes the OpH calibration to a connected Gen 4 instrument: the lowest-pH plateau as the low point, the
   * highest-pH plateau as the high point and any other plateau as the optional mid pH. Logging is paused
   * around the write while the instrument is streaming. Returns true when written or when there is nothing
   * to write, false when fewer than two distinct plateaux are usable or the write failed. */
  private boolean writeOpHSensorCalibration(final ICalibrationModel instrument) {
    if (!(instrument instanceof Gen4ClientModel gen4)) return true;
    // Only rows whose optical and temperature averages are both finite count as usable plateaux.
    final List<OpHCalibrationRow> rows =
        this.calibrationModel.buildOpHCalibrationRows().stream()
            .filter(r -> Double.isFinite(r.opticalAverage()) && Double.isFinite(r.temperatureAverage()))
            .toList();
    if (rows.isEmpty()) return true; // no plateau has data - nothing to write.
    // Stream min and max both keep the first row on ties, so a single usable row, or rows that all
    // share one reference pH, give the same object for both ends, and the write is refused.
    final OpHCalibrationRow low = rows.stream()
        .min(Comparator.comparingDouble(OpHCalibrationRow::referencePh))
        .orElse(null);
    final OpHCalibrationRow high = rows.stream()
        .max(Comparator.comparingDouble(OpHCalibrationRow::referencePh))
        .orElse(null);
    if (low == null || high == null || low == high) {
      final String s = String.format("%s: %s", Messages.L2DataTab_Calibration_Status_Message_Error_Label,
          "OpH sensor calibration needs two pH plateaux (acid and base) with valid data");
      this.calibrationModel.appendStatusMessage(s, true);
      LOG.error(s);
      return false;
    }
    // Only the first remaining row in list order is used as the mid point; any further rows are
    // not sent.
    final OpHCalibrationRow mid = rows.stream()
        .filter(r -> r != low && r != high)
        .findFirst()
        .orElse(null);
    // Values go to the instrument as integers. Temperatures, salinities and the mid pH are sent in
    // thousandths, so 21.4567 becomes 21457 and pH 7.0 becomes 7000; optical averages are rounded
    // to whole units.
    final Integer midMilliPh = mid == null ? null : (int) Math.round(mid.referencePh() * 1000.0);
    final boolean streaming = gen4.isCurrentlyStreaming();
    try {
      if (streaming) gen4.setLoggingEnabled(false);
      gen4.writeOpHCalibration(
          (int) Math.round(low.opticalAverage()), (int) Math.round(low.temperatureAverage() * 1000.0),
          (int) Math.round(low.salinity() * 1000.0),
          (int) Math.round(high.opticalAverage()), (int) Math.round(high.temperatureAverage() * 1000.0),
          (int) Math.round(high.salinity() * 1000.0),
          midMilliPh);
      this.calibrationModel.appendStatusMessage("PyroScience sensor calibration written", false);
    } catch (final OpHCalibrationException e) {
      LOG.error("Failed to write PyroScience sensor calibration: " + e.getMessage(), e);
      this.calibrationModel.appendStatusMessage(
          String.format("%s: %s", Messages.L2DataTab_Calibration_Status_Message_Error_Label, e.getMessage()), true);
      return false;
    } catch (final RBRInstrumentException e) {
      LOG.error("Failed to disable instrument for OpH calibration write: " + e.getMessage(), e);
      this.calibrationModel.appendStatusMessage(
          String.format("%s: %s", Messages.L2DataTab_Calibration_Status_Message_Error_Label, e.getMessage()), true);
      return false;
    } finally {
      if (streaming) {
        try {
          gen4.setLoggingEnabled(true);
        } catch (final RBRInstrumentException e) {
          /* restarting logging failed - report it without changing the result */
          LOG.error("Failed to re-enable instrument after OpH calibration write: " + e.getMessage(), e);
          this.calibrationModel.appendStatusMessage(
              String.format("%s: %s", Messages.L2DataTab_Calibration_Status_Message_Error_Label, e.getMessage()), true);
        }
      }
    }
    return true;
  }

  /**
   * With a reference source, the residual cell first copies the background of the raw deviation
   * column two places to its left. Without one, the reference cell gets the editable-reference
   * colour. Then a NaN residual keeps the copied background, a magnitude below tolerance turns
   * green, and anything else turns red: with a tolerance of 0.002, -0.001 is green and 0.002 is
   * red.
   */
  private void updateCalibrationResidualColour() {
    if (this.calibrationTable == null || this.calibrationTable.isDisposed()) {
      return;
    }
    final int referenceColumnIndex = getColumnIndex(REFERENCE_AVG_COLUMN);
    final int residaulColumnIndex = getColumnIndex(RESIDUAL_COLUMN);
    for (final TableItem item : this.calibrationTable.getItems()) {
      if ( this.calibrationModel.hasReferenceSource()) {
        item.setBackground( residaulColumnIndex, item.getBackground( residaulColumnIndex - 2 ) );
      }else {
        item.setBackground(referenceColumnIndex, Colours.CALIBRATION_REFERENCE_BACKGROUND);
      }
      final CalibrationData marker =
          (CalibrationData) item.getData();
      if (Double.isNaN(marker.getCalibrationResidual())) {
        item.setBackground(residaulColumnIndex, item.getBackground(residaulColumnIndex - 2));
      } else if (Math.abs(marker.getCalibrationResidual()) < this.calibrationModel.getResidualTolerance() ) {
        item.setBackground(residaulColumnIndex, GREEN);
      } else {
        item.setBackground(residaulColumnIndex, RED);
      }
    }
  }

  /**
   * The status text is shown only when the model's status is non-empty.
   */
  private void updateCalibrationStatusMessage() {
    if (this.calibrationFeedbackText == null || this.calibrationFeedbackText.isDisposed()) {
      return;
    }
    this.calibrationFeedbackText.setText( this.calibrationModel.getStatus());
    this.calibrationFeedbackText.setVisible(!this.calibrationFeedbackText.getText().isEmpty());
    this.calibrationFeedbackText.pack(true);
  }

  /**
   * Saving stays disabled while the model is calibrating or has errors.
   */
  private void updateCalibrationStoreButton() {
    if (this.calibrationSaveButton == null || this.calibrationSaveButton.isDisposed()) {
      return;
    }
    this.calibrationSaveButton.setEnabled(!this.calibrationModel.isCalibrating() && !this.calibrationModel.hasErrors());
  }

  /**
   * The calibrated and residual headings get the channel's units, and the reference heading gets
   * the chosen reference unit, each as "heading (unit)"; the other headings keep their plain
   * names. A null channel gives the empty string as its unit.
   */
  private void updateCalibrationTableColumnNames() {
    final String referenceUnit = this.calibrationModel.getReferenceUnitSelection();
    final String channelUnit = this.calibrationModel.getChannel() == null ? STRING_EMPTY : this.calibrationModel.getChannel().getUnits();
    for (int i = 0; i < CALIBRATION_TABLE_COLUMN_NAMES.length; i++) {
      if (CALIBRATED_AVG_COLUMN.equals(CALIBRATION_TABLE_COLUMN_NAMES[i]) || RESIDUAL_COLUMN.equals(CALIBRATION_TABLE_COLUMN_NAMES[i])) {
        final String columnName = String.format("%s (%s)", CALIBRATION_TABLE_COLUMN_NAMES[i], channelUnit);
        this.calibrationTable.getColumn(i).setText(columnName);
      } else if (REFERENCE_AVG_COLUMN.equals(CALIBRATION_TABLE_COLUMN_NAMES[i])) {
        final String columnName = String.format("%s (%s)", CALIBRATION_TABLE_COLUMN_NAMES[i], referenceUnit);
        this.calibrationTable.getColumn(i).setText(columnName);
      }
    }
  }

  /*
   * Calls updateValuesAtSample with the current sample for the given data
   */
  private void updateDataTable() {
    // The cursor position comes from the plot view when there is one, otherwise from the chart
    // view service. It is a sample index (cast to int) for index-based datasets and a timestamp
    // otherwise.
    final long selection = this.dataset.getPlotView() == null ? this.chartViewService.getCursorPosition()
        : this.dataset.getPlotView().getSelectedSampleTime();
    final Sample sample = this.datasetModel.isIndexedBased() ? getSampleByIndex((int) selection) : getSampleByTime(selection);
    updateValuesAtSample(sample);
  }

  /*
   * Based on the type of updated the dataset this method is called with, the
   * values of the dataTable are updated.
   */
  private void updateValuesAtSample(final Sample sample) {
    // A null sample leaves the table as it is. The labels are reset to black first, since only
    // updateStatistics turns them red for a short window.
    if (sample == null) {
      return;
    }
    if (this.datasetModel.isIndexedBased()) {
      sampleLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
    }
    timeLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
    // Statistics mode builds a window ending at this sample. Without statistics, raw mode shows
    // voltage ratios with hex, and engineering mode shows values only.
    if (this.statistics) {
      final Sample[] samples = getSamplesForStatistics(sample);
      updateStatistics(samples);
    } else {
      if (this.displayRawChannels) {
        updateRawValuesAtSample(this.dataset.calculateVoltageRatios(sample));
      } else {
        updateValue(sample);
      }
    }
  }

  /*
   * Uploads the calibration of an offloaded Gen 4 integrated sensor channel to Salesforce
   */
  private void uploadOfflineIntegratedSensorCalibration() {
    final RskFile rskFile;
    // Only a file opened through RskFileManager provides the deployment id needed to find the
    // channel's owning sensor. Other files, and channels with no owning sensor, upload nothing and
    // leave the default push in place.
    if ((rskFile = this.dataset.getRskFile()) instanceof RskFileManager manager) {
      final String channelLabel = this.calibrationModel.getL2RuskinChannel().getLabel();
      final Sensor owningSensor =
        new IntegratedSensorInventoryCapture().resolveOwningSensor(
          manager, manager.getDeploymentID(), channelLabel);
      if (owningSensor == null) {
        return;
      }
      /* the channel belongs to a sensor, so the default push is suppressed and the
       * certificate is taken from the sensor and its channel */
      this.calibrationModel.suppressDefaultSalesforcePush(true);
      this.calibrationModel.setCertificateSource(
        new CalibrationModel.CertificateSource(owningSensor.getSerialNumber(),
                                               sensorChannelIndex(owningSensor, channelLabel)));
      uploadIntegratedSensorCalibrationToSalesforce(owningSensor, channelLabel, false);
    }
  }

  // the 1-based channel index under which a sensor's channel is uploaded - its position in the
  // sensor's ordered channel list.
  private static int sensorChannelIndex(final Sensor sensor, final String channelLabel) {
    // Labels [a, b, c] with "b" give 2; a label not in the list gives -1 + 1 = 0.
    return sensor.getChannelLabels().indexOf(channelLabel) + 1;
  }

  /* Uploads this calibration as a Salesforce calibration on the owning sensor. Used both for the
   * offline upload and after writing the calibration to a connected integrated sensor; only at a
   * calibration facility. */
  private void uploadIntegratedSensorCalibrationToSalesforce(final Sensor sensor, final String channelLabel, final boolean storedInSensor) {
    if (!RuntimeOptions.isCalibrationFacility()) {
      return;
    }
    try {
      final int channelIndex = sensorChannelIndex(sensor, channelLabel);
      final SFInstrument sensorInstrument = SalesforceManager.getSFDescription(sensor.getSerialNumber());
      // The Salesforce channel lookup is zero-based, hence channelIndex - 1 for the 1-based sensor
      // index.
      final SFChannel sensorChannel = SalesforceManager.getChannelOnIndex(sensorInstrument, channelIndex - 1);

      final SFTechnician technician = SalesforceManager.getTechnician(RuntimeOptions.getOperator());
      if (technician == null) {
        LOG.error("Unable to get technician record for operator " + RuntimeOptions.getOperator());
        /* never upload a calibration without an operator */
        this.calibrationModel.appendStatusMessage("Unable to resolve the operator in Salesforce", true);
        return;
      }
      /* stamp the calibration with the dataset's calibration date */
      calibrationModel.getCalibration().setMeasurementDate(dataset.getCalibrationDate());
      final SFCalibration sfCalibration = calibrationModel.getCalibration().toSFCalibration();
      sfCalibration.setChannelIndex(channelIndex);
      sfCalibration.setOperator(technician.getId());
      if (storedInSensor) {
        /* written to the sensor - record the store time and the STORED stage */
        sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
        sfCalibration.setStage(SFCalibrationStage.STORED);
      }
      calibrationModel.addCertificateToCalibration(sfCalibration, sensorChannel, sensorInstrument);
      SalesforceManager.addCalibration(sensorInstrument, sensorChannel, sfCalibration);
      calibrationModel.appendStatusMessage(
        "Uploaded calibration to sensor " + sensor.getSerialNumber() + " in Salesforce", false);
    } catch (final ConnectionException | IOException e) {
      // Connection and I/O failures are logged and reported in the status text; none is rethrown,
      // so the save flow continues.
      LOG.error("Failed to upload integrated sensor calibration to Salesforce: " + e.getMessage(), e);
      calibrationModel.appendStatusMessage(
        "Failed to upload calibration to Salesforce: " + e.getMessage(), true);
    }
  }

  /* Writes this calibration to the owning sensor through its calibration session, reading the session
   * from the sensor first when none is available, and then uploads it to Salesforce. Returns false when
   * no session or entry exists for the channel or the write is not confirmed. */
  private boolean writeCalibrationToIntegratedSensor(final Gen4ClientModel gen4, final Sensor sensor, final String channelLabel) {
    /* the upload below records this calibration, so the default push is suppressed */
    this.calibrationModel.suppressDefaultSalesforcePush(true);
    SensorCalibrationSession session = gen4.getSensorCalibrationSessionForChannel(channelLabel);
    if (session == null) {
      this.calibrationModel.appendStatusMessage(
        "Reading the calibrations from sensor " + sensor.getLabel(), false);
      gen4.readSensorCalibrations(sensor);
      session = gen4.getSensorCalibrationSessionForChannel(channelLabel);
    }
    if (session == null) {
      this.calibrationModel.appendStatusMessage(
        "No calibration session available for channel " + channelLabel + "; the sensor did not report its calibrations", true);
      return false;
    }
    final IL2Calibration working = session.getCalibration(channelLabel);
    if (working == null) {
      this.calibrationModel.appendStatusMessage(
        "No calibration entry for channel " + channelLabel + " in the sensor session", true);
      return false;
    }
    /* copy the edited coefficients into the session entry, then write the whole session */
    final IL2Calibration edited = this.calibrationModel.getCalibration();
    // Only the core coefficients, the calibration time and, when required, the correction
    // coefficients and their channel indices are copied, so the other fields of the session entry
    // stay as the sensor reported them.
    working.setCoreCoefficients(edited.getCoreCoefficients());
    working.setCalibrationTime(edited.getCalibrationTime());
    if (edited.isCorrectionRequired()) {
      working.setCorrectionCoefficients(edited.getCorrectionCoefficients());
      working.setCorrectionChannelIndices(edited.getCorrectionChannelIndices());
    }
    if (!gen4.writeSensorCalibrations(session)) {
      this.calibrationModel.appendStatusMessage(Messages.L2DataTab_Calibration_Status_Message_Failed, true);
      return false;
    }
    // The session is committed only after the sensor confirms the write, and the upload that
    // follows records the calibration as stored.
    session.commitAll();
    uploadIntegratedSensorCalibrationToSalesforce(sensor, channelLabel, true);
    this.calibrationModel.appendStatusMessage(Messages.L2DataTab_Calibration_Status_Message_Complete, false);
    return true;
  }

  /*
   * Disables or enables the controls associated with the time range
   */
  private void updateTimeRangeControls() {
    // Enables the date-time widget's first child and its paired label together with statistics,
    // and when statistics are on, resets the field's text to seconds.
    if ((this.timeRange.getChildren() != null) && (this.timeRange.getChildren().length > 0)) {
      this.timeRange.getChildren()[0].setEnabled(this.statistics);
    }
    this.timeRange.getPairedLabel().setEnabled(this.statistics);
    if (this.statistics) {
      this.timeRange.initializeTextToSeconds();
    }
  }

  /**
   * Class which reflects the selection of the data analysis tab.
   */
  private class FolderSelectionAdapter extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      // When this tab becomes the selected one, the plot view drops its calibration points and the
      // editor is told that calibration mode is off.
      final TabItem item = L2DataTab.this.folder.getItems()[L2DataTab.this.folder.getSelectionIndex()];
      if (item.equals(tab)) {
        final Object[] statsInfo = new Object[2];
        statsInfo[0] = (L2DataTab.this.dataset.getPlotView() == null ? false : L2DataTab.this.dataset.getPlotView().areStatisticsEnabled());
        if ((Boolean) statsInfo[0]) {
          statsInfo[1] = L2DataTab.this.nstat;
        } else {
          statsInfo[1] = 0;
        }
        if (L2DataTab.this.dataset.getPlotView() != null )
          L2DataTab.this.dataset.getPlotView().setCalibrationPoints(new Integer[0]);

        new EventManager().post(new EditorUpdateEvent(this, L2DataTab.this.dataset, UpdateRequest.CALIBRATIONSTATE, new Object[] { false }));
      }
    }
  }

  private class SaveCalibrationListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent e) {
      // Clears the old status and disables the button so a second save cannot start from it while
      // the job runs. The job is marked as a system job, so it shows no progress entry.
      L2DataTab.this.calibrationModel.resetStatusMessage();
      L2DataTab.this.calibrationSaveButton.setEnabled(false);
      /* write to the instrument in a background job, then save on the UI thread */
      final Job job = new Job("Write calibration to instrument") {
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
          // The job always reports OK; the outcome is shown through the model's status text and
          // handled on the display thread below.
          final InstrumentWriteResult result = L2DataTab.this.storeCalibrationInInstrument();
          Display.getDefault().asyncExec(() -> {
            if (result == InstrumentWriteResult.FAILED) {
              L2DataTab.this.updateCalibrationStoreButton();
            } else {
              /* a failed write saves nothing; otherwise save, noting whether the instrument holds it */
              L2DataTab.this.calibrationModel.saveCalibration(result == InstrumentWriteResult.SUCCESS);
            }
          });
          return Status.OK_STATUS;
        }
      };
      job.setSystem(true);
      job.schedule();
    }
  }

  /*
   * A selection adapter for the calibration channel combo.
   */
  private class ChannelSelectionAdapter extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent e) {
      // The combo text maps back to its Channel through the data set in
      // populateChannelSelectionWidget.
      final int id = ((Channel) L2DataTab.this.calibrationChannelCombo.getData(L2DataTab.this.calibrationChannelCombo.getText())).getId();
      L2DataTab.this.calibrationModel.setChannelID(id);
      L2DataTab.this.populateCalibrationTable();
      L2DataTab.this.populateCalibrationCoefficients();
      L2DataTab.this.updateCalibrationStoreButton();
    }
  }

  /*
   * A selection adapter for the calibration plateau size spinner
   */
  private class CalibrationSizeSelectionListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      // Reads the spinner's text and stores that size in both the model and the preference.
      final int plateauSize = Integer.parseInt(L2DataTab.this.calibrationStatisticsSizeSpinner.getText());
      L2DataTab.this.calibrationModel.setPlateauSize(plateauSize);
      RBRPreferences.setExternalPlateauGenerationSize(plateauSize);
    }
  }

  /**
   * Class of the event listener for when the spinner for number of samples to
   * include in the statistics has changed.
   */
  private class SampleRangeSelectionListener extends SelectionAdapter {

    @Override
    public void widgetSelected(final SelectionEvent event) {
      // Posts [statistics flag, sample count] so the chart follows, stores the count in the
      // service, then recomputes the table.
      L2DataTab.this.nstat = L2DataTab.this.spinner.getSelection();
      final Object[] data = { L2DataTab.this.statistics, L2DataTab.this.nstat };
      new EventManager().post(new EditorUpdateEvent(this, L2DataTab.this.dataset, UpdateRequest.STATSCHANGE, data));
      L2DataTab.this.chartViewService.setStatisticsSamples(L2DataTab.this.nstat);
      updateDataTable();
    }
  }

  /**
   * Class of the event listener for when the time range for statistics has changed.
   */
  private class TimeRangeSelectionListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      // Posts [statistics flag, range] so the chart follows, stores the range in the service, then
      // recomputes the table.
      final CDateTime dateTime = (CDateTime) event.widget;
      L2DataTab.this.statTimeRange = dateTime.getSelection();
      final Object[] data = { L2DataTab.this.statistics, L2DataTab.this.statTimeRange };
      new EventManager().post(new EditorUpdateEvent(this, L2DataTab.this.dataset, UpdateRequest.STATSCHANGE, data));
      L2DataTab.this.chartViewService.setStatisticsTimeRange(L2DataTab.this.statTimeRange);
      updateDataTable();
    }
  }

  /**
   * Selection of a column header: selects that column for copying.
   */
  private class ColumnSelection extends SelectionAdapter {
    /**
     * Header listener that remembers the copy-button text and its column's index.
     */
    private final String columnHeader;
    private final int columnNumber;
    public ColumnSelection(final String header, final int number){
      this.columnHeader = header;
      this.columnNumber = number;
    }
    @Override
    public void widgetSelected(final SelectionEvent e){
      L2DataTab.this.buttonCopyTable.setText(this.columnHeader);
      L2DataTab.this.buttonCopyTable.setEnabled(true);
      //always select first row when doing column copies
      L2DataTab.this.dataTable.setSelection(0);
      // Moving the cursor to row 0 of the column shows which column will be copied.
      L2DataTab.this.cursor.setSelection(0, this.columnNumber);

      L2DataTab.this.areColumnsSelected = true;
      L2DataTab.this.areRowsSelected = false;
      L2DataTab.this.isCellSelected = false;
      L2DataTab.this.isTableSelected = false;
      //set the column index linked to this copy button
      L2DataTab.this.selectedColumnIndex = this.columnNumber;
    }
  }

  /**
   * Class which reflects the selection-events for the copy button.
   */
  private class CopyListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent e) {
      performCopy();
    }
  }

  private class TableAnnotationSelectionChangedListener implements ISelectionChangedListener {

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
      // Selecting a plateau row selects that plateau's annotation in the current chart; an empty
      // selection does nothing.
      IStructuredSelection selection = calibrationTableViewer.getStructuredSelection();
      CalibrationData calibrationData = (CalibrationData) selection.getFirstElement();
      if (calibrationData != null) {
        ChartPart.getCurrent().getDatasetModel().setSelectedAnnotation(calibrationData.getAnnotation());
      }
    }

  }

  private class CalibrationManualReferenceListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent e) {
      // Radio buttons fire both for the button turning off and the one turning on, so this acts
      // only when the manual button is now selected. It then removes the reference source and
      // disables loading.
      if (e.widget.equals(calibrationReferenceManualSelectionButton)
          && calibrationReferenceManualSelectionButton.getSelection()) {
        calibrationModel.removeReferenceSource();
        calibrationReferenceLoadButton.setEnabled(false);
      }
    }
  }

  /**
   * Listener for the automatic reference source button
   */
  private class CalibrationAutomaticReferenceListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent e) {
      if (e.widget.equals(calibrationReferenceAutomaticSelectionButton)) {
        // Acts only when the automatic button turns on while there is no source. It reuses the
        // earlier valid source if there was one, otherwise it asks for a CSV file, and then it
        // enables loading.
        if (calibrationReferenceAutomaticSelectionButton.getSelection()
            && !calibrationModel.hasReferenceSource()) {
          if (calibrationModel.hadValidSource())
            calibrationModel.setAutomaticReferenceSource();
          else {
            final Path path = getFilePathFromDialog();
            calibrationModel.addReferenceData(path);
          }
          calibrationReferenceLoadButton.setEnabled(true);
        }
      }

    }
  }

  /**
   * A content / combined label provider for the calibration table
   */
  public static class CalibrationPointProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {

    @Override
    public Image getColumnImage(final Object element, final int columnIndex) {
      return null;
    }

    @Override
    public String getColumnText(final Object element, final int columnIndex) {
      // Non-plateau elements give empty text. Every value is prefixed with three spaces and
      // printed with a dot separator: six places except the deviation and residual columns, which
      // use seven.
      if (!(element instanceof CalibrationModel.CalibrationData)) {
        return STRING_EMPTY;
      }
      final CalibrationModel.CalibrationData data = (CalibrationModel.CalibrationData) element;
      final StringBuilder sb = new StringBuilder("   ");
      switch (columnIndex) {
      case 0:
        sb.append(data.getPlateauName());
        break;
      case 1:
        sb.append(String.format(Locale.ENGLISH, "%.6f", data.getReferenceValue()));
        break;
      case 2:
        sb.append(String.format(Locale.ENGLISH, "%.6f", data.getAverageRawValue()));
        break;
      case 3:
        sb.append(String.format(Locale.ENGLISH, valueFormat_7, data.getRawStandardDeviationValue()));
        break;
      case 4:
        sb.append(String.format(Locale.ENGLISH, "%.6f", data.getAverageCalibratedValue()));
        break;
      case 5:
        sb.append(String.format(Locale.ENGLISH, valueFormat_7, data.getCalibrationResidual()));
        break;
      default:
        return STRING_EMPTY;
      }
      return sb.toString();
    }

    @Override
    public Object[] getElements(final Object inputElement) {
      // The input must be a List; anything else shows no rows.
      if (inputElement instanceof List<?>) {
        return ((List<?>) inputElement).toArray();
      } else {
        return new Object[0];
      }
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {}

  }

  private enum InstrumentWriteResult {
    /** No connected instrument was found, so nothing was written to it. */
    NOT_ATTEMPTED,
    /**
     * SUCCESS means the instrument or sensor confirmed the write. FAILED covers a refused write,
     * an instrument error, or an OpH calibration that could not be written.
     */
    SUCCESS,
    FAILED
  }

  private class ReferenceSelectionListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {
      // Only an entry whose data is ReferenceStandardEquipment reaches the model.
      String selection =
          referenceSelectionCombo.getItem(referenceSelectionCombo.getSelectionIndex());
      Optional.ofNullable(referenceSelectionCombo.getData(selection))
          .filter(ReferenceStandardEquipment.class::isInstance)
          .map(ReferenceStandardEquipment.class::cast)
          .ifPresent(calibrationModel::setReferenceEquipment);
    }
  }

  private class StatisticsButtonListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      final Object[] statsInfo = new Object[2];
      // Turning statistics on takes the window size from the spinner, or the range from the
      // date-time widget, and stores it in the service. Turning them off sends 0 as an int or 0L
      // as a long, matching the type each mode sends when on.
      L2DataTab.this.statistics = ((Button) event.widget).getSelection();
      L2DataTab.this.chartViewService.setStatisticsEnabled(L2DataTab.this.statistics);
      statsInfo[0] = L2DataTab.this.statistics;
      if (L2DataTab.this.statistics) {
        if (L2DataTab.this.dataset.isIndexBased()) {
          L2DataTab.this.nstat = L2DataTab.this.spinner.getSelection();
          statsInfo[1] = L2DataTab.this.nstat;
          L2DataTab.this.chartViewService.setStatisticsSamples(L2DataTab.this.nstat);
        } else {
          L2DataTab.this.statTimeRange = L2DataTab.this.timeRange.getSelection();
          statsInfo[1] = L2DataTab.this.statTimeRange;
          L2DataTab.this.chartViewService.setStatisticsTimeRange(L2DataTab.this.statTimeRange);
        }
      } else {
        if (L2DataTab.this.dataset.isIndexBased()) {
          statsInfo[1] = 0;
        } else {
          statsInfo[1] = 0L;
        }
      }
      new EventManager().post(new EditorUpdateEvent(this, L2DataTab.this.dataset, UpdateRequest.STATSCHANGE, statsInfo));
      if (L2DataTab.this.dataset.isIndexBased()) {
        L2DataTab.this.spinner.setEnabled(L2DataTab.this.statistics);
      } else {
        updateTimeRangeControls();
      }
      // Columns and rows are rebuilt because statistics add or remove the average and deviation
      // columns. Then the current sample is shown again and the tab is resized.
      setupColumns();
      setupChannels();
      updateDataTable();
      L2DataTab.this.tabComp.pack();
    }
  }
}
