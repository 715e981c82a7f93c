/*
 * A form page where the user types a logger serial number, loads that logger's temperature
 * calibrations from the database into a multi-select table, and writes a PDF comparison
 * certificate for the selected rows. createFormContent builds the widgets and must run before
 * either button listener fires, since both listeners read serialText and the table.
 * RetrieveListener fills the shared calibrations array and hands it to the table viewer.
 * LoadListener reads the current selection, wraps each row as an L2TemperatureCalibration, and
 * passes the sorted set to L2TcalCalibrationComparisonCertificate. Both listeners use the one
 * L2DatabaseWriter held by the page.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.calibration.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.pdf.L2TcalCalibrationComparisonCertificate;
import com.jalrivio.ruskin.data.tcal.TcalCalibrationComparisonData;
import com.jalrivio.ruskin.ui.calibration.TCalCalibrationModel;
import com.jalrivio.ruskin.ui.widgets.RBRTable;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class TCalNodeCalibrationComparisonPage extends FormPage
{
  /******************************************************************************************************/
  /*************************************************CONSTANTS********************************************/
  /******************************************************************************************************/
  private static final Logger LOG = Logger.getLogger(TCalNodeCalibrationComparisonPage.class);

  /**
   * Column headings used by layoutCalibrationTable, which adds them in the order immersion time,
   * calibration time, bath, channel.
   */
  private static final String TYPE_LABEL = "Channel";
  private static final String BATH_LABEL = "Bath";

  /******************************************************************************************************/
  /************************************************CALIBRATION BUTTONS***********************************/
  /******************************************************************************************************/
  /**
   * Click listener for the load button
   */
  class LoadListener extends SelectionAdapter
  {
    /**
     * Builds the comparison report from whatever rows are selected, anchoring it on the newest
     * calibration among them.
     */
    @Override
    public void widgetSelected(SelectionEvent event)
    {
      // Figure out which of the calibrations was most recent
      final TableItem[] selections = calibrationTable.getSelection();
      // Tracks the selected calibration with the largest getTstamp; because the test is strict,
      // the earliest row in selection order wins a tie.
      TcalCalibration mostRecentCalibration = null;
      for (final TableItem selection : selections)
      {
        final TcalCalibration calibration = (TcalCalibration) selection.getData();
        if (mostRecentCalibration == null
            || mostRecentCalibration.getTstamp() < calibration.getTstamp())
        {
          mostRecentCalibration = calibration;
        }
      }

      // Nothing selected, nothing to compare
      if (mostRecentCalibration == null)
      {
        // With no rows selected the click does nothing: no file dialog is shown and nothing is
        // written.
        return;
      }

      // The channel index comes from the newest calibration only, and every wrapped calibration
      // below is given this same channel.
      final int channel = mostRecentCalibration.getImmersion().getChannelIndex();
      // The newest calibration seeds the comparison data before any rows are added to it.
      final TcalCalibrationComparisonData comparisonData = new TcalCalibrationComparisonData(
          mostRecentCalibration);
      // Every selected row is added, including the newest one that seeded the data.
      for (final TableItem item : selections)
      {
        final TcalCalibration calibration = (TcalCalibration) item.getData();
        final long ldt = calibration.getImmersion().getEndTime();
        final double[] coeffs = calibration.getCoefficients();
        // Each row becomes a temporary L2TemperatureCalibration keyed by its immersion end time,
        // carrying only its coefficients, empty secondary arrays and the fixed label "tmp".
        final L2TemperatureCalibration tempCalibration = new L2TemperatureCalibration(ldt, //
            coeffs, new double[0], new int[0], "tmp", channel);
        comparisonData.addCalibration(tempCalibration);
      }
      // Sorting happens once, after all rows are added, so the selection order does not decide the
      // order in the report.
      comparisonData.sortCalibrations();
      // The suggested name is built from the serial text and gets a .pdf suffix.
      final String suggestedName = FilenameUtils.getSuggestedFilename(serialText.getText()) + ".pdf";

      final String fullfilename = FileUtilities.getFileNameFromUser(RBRFileTypeID.PDF, suggestedName,
          RBRPreferences.getFactoryCertificateDirectory());

      // The logger type is looked up from the serial in the text box before the user's dialog
      // choice is checked.
      final String loggerType = db.getLoggerType(Integer.parseInt(serialText.getText()));

      // A null name from the dialog is treated as a cancel, and no certificate is built.
      if (fullfilename != null)
      {
        final L2TcalCalibrationComparisonCertificate certificate = new L2TcalCalibrationComparisonCertificate();
        try
        {
          // The certificate must be created, then rendered, then written; write saves the rendered
          // content to the chosen path.
          certificate.createTCalComparisonCertificate(loggerType, serialText.getText(), channel,
              comparisonData);

          certificate.renderContent();
          certificate.write(fullfilename);

          // Keeps the directory part of the chosen path. For example, "/home/u/certs/123.pdf"
          // becomes "/home/u/certs", which is stored as the starting directory for the next
          // certificate dialog.
          final String path = fullfilename.substring(0,
              fullfilename.lastIndexOf(System.getProperty("file.separator")));

          RBRPreferences.setFactoryCertificateDirectory(path);
        } catch (final IOException e)
        {
          // A failed write is only logged; the user gets no message on the page.
          LOG.error("Failed to create TCalComparisonCertificate: " + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Loads every calibration stored for the typed serial number and shows them in the table.
   */
  class RetrieveListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      // The serial field is set only here.
      serial = Integer.parseInt(serialText.getText());
      final List<TcalCalibration> list = db.getCalibrations(serial, null, null, null);
      // The list is copied into the page's array, which replaces any earlier retrieval.
      calibrations = list.toArray(new TcalCalibration[list.size()]);
      // The array belongs to this page instance. It is also what createFormContent shows if the
      // form content is created after a retrieval.
      calibrationTableViewer.setInput(calibrations);
      // Refreshing with true also updates the labels of rows that are already shown.
      calibrationTableViewer.refresh(true);
    }
  }

  private ScrolledForm form;
  private Composite compositeMain;
  private Composite compositeBottom;

  /**
   * Width passed to addColumn for the bath and channel columns.
   */
  private static final Integer TYPE_WIDTH = 70;

  private Composite compositeButtonRetrieval;

  private Text serialText;

  private Button retrieveDataButton;

  private Button loadDataButton;

  private Label loggerSerialNumberLabel;

  private static final String CAL_TIME_LABEL = "Calibration Time";

  private static final String IMMERSION_TIME_LABEL = "Immersion Time";

  /**
   * Width shared by the two time columns.
   */
  private static final Integer TIME_WIDTH = 170;

  /**
   * Width shared by the four coefficient columns c0 to c3.
   */
  private static final Integer COEFFICIENT_WIDTH = 115;

  private TableViewer calibrationTableViewer;

  private Table calibrationTable;

  /**
   * Database access shared by both listeners: retrieval of calibrations and lookup of the logger
   * type.
   */
  private final L2DatabaseWriter db = new L2DatabaseWriter();

  private Integer serial = null;

  /**
   * The calibrations associated with the current configuration
   */
  private TcalCalibration[] calibrations = null;

  /**
   * Listener instances are created with the page and attached to their buttons in
   * createFormContent.
   */
  private RetrieveListener retrieveListener = new RetrieveListener();

  private LoadListener loadListener = new LoadListener();

  private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

  public TCalNodeCalibrationComparisonPage(FormEditor editor, String id, String title, TCalCalibrationModel calModel)
  {
    super(editor, id, title);
  }

  /**
   * Adds a heading and the calibration table under the given parent, and sets up the columns and
   * the providers.
   */
  private void createCalibrationTableSection(Composite parent)
  {
    final Label calibrationHeading = new Label(parent, SWT.NONE);
    calibrationHeading.setText("Calibration Table");
    calibrationHeading.setBackground(WHITE);

    // MULTI lets the user select several rows, which LoadListener compares in one report.
    final int fullFormat = SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;
    calibrationTable = new RBRTable(parent, fullFormat);

    calibrationTableViewer = new TableViewer(calibrationTable);
    GridData gd = new GridData(SWT.LEFT, SWT.FILL, false, true);
    // Fixes the table's preferred height; it still fills vertically because the vertical alignment
    // is FILL with grab set.
    gd.heightHint = 85;
    calibrationTableViewer.getTable().setLayoutData(gd);
    layoutCalibrationTable((RBRTable) calibrationTableViewer.getTable());

    // One provider object serves as both the content provider and the label provider.
    final TCalCalibrationDataProvider calibrationDataProvider = new TCalCalibrationDataProvider();
    calibrationTableViewer.setContentProvider(calibrationDataProvider);
    calibrationTableViewer.setLabelProvider(calibrationDataProvider);
  }

  @Override
  protected void createFormContent(IManagedForm managedForm)
  {
    // The body gets a single-column grid, and compositeMain becomes the form content.
    super.createFormContent(managedForm);
    form = managedForm.getForm();

    GridLayout bodyGridLayout = new GridLayout();
    bodyGridLayout.marginLeft = 0;
    bodyGridLayout.marginTop = 0;
    form.getBody().setLayout(bodyGridLayout);
    form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

    compositeMain = new Composite(form.getBody(), SWT.NONE);
    GridLayout simLayout = new GridLayout();
    // The two columns let the top section and the retrieve button each span a full row.
    simLayout.numColumns = 2;
    simLayout.makeColumnsEqualWidth = false;
    simLayout.marginTop = 0;
    simLayout.marginLeft = 0;
    simLayout.marginHeight = 0;
    simLayout.marginWidth = 0;
    compositeMain.setLayout(simLayout);
    compositeMain.setLayoutData(new GridData(GridData.FILL_BOTH));
    compositeMain.setBackground(WHITE);
    form.setContent(compositeMain);

    /******************************************************************************************************/
    // Composite Top Left
    /******************************************************************************************************/
    Composite compositeTop = new Composite(compositeMain, SWT.BORDER);
    // The top box has a border and spans both columns of compositeMain.
    GridLayout topLayout = new GridLayout();
    topLayout.numColumns = 2;
    topLayout.makeColumnsEqualWidth = false;
    topLayout.verticalSpacing = 0;
    topLayout.marginTop = 0;
    compositeTop.setLayout(topLayout);
    GridData topData = new GridData(GridData.FILL_HORIZONTAL);
    topData.horizontalSpan = 2;
    compositeTop.setLayoutData(topData);
    compositeTop.setBackground(WHITE);

    Composite compositeTopLeft = new Composite(compositeTop, SWT.NONE);
    GridLayout topLeftLayout = new GridLayout();
    // Three columns are set up for the serial label and the serial text field.
    topLeftLayout.numColumns = 3;
    topLeftLayout.makeColumnsEqualWidth = false;
    topLeftLayout.verticalSpacing = 0;
    compositeTopLeft.setLayout(topLeftLayout);
    GridData topLeftData = new GridData();
    compositeTopLeft.setLayoutData(topLeftData);
    compositeTopLeft.setBackground(WHITE);

    loggerSerialNumberLabel = new Label(compositeTopLeft, SWT.NONE);
    GridData serialLabelGridData = new GridData();
    loggerSerialNumberLabel.setLayoutData(serialLabelGridData);
    loggerSerialNumberLabel.setText("Logger S/N: ");
    loggerSerialNumberLabel.setBackground(WHITE);
    // The label is disabled, so it shows greyed next to the editable serial field.
    loggerSerialNumberLabel.setEnabled(false);

    serialText = new Text(compositeTopLeft, SWT.BORDER);
    GridData serialTextGridData = new GridData();
    serialTextGridData.minimumWidth = 100;
    serialTextGridData.widthHint = 100;
    serialText.setLayoutData(serialTextGridData);
    serialText.setEnabled(true);

    /******************************************************************************************************/
    // Composite Top Center
    /******************************************************************************************************/
    retrieveDataButton = new Button(compositeMain, SWT.PUSH);
    retrieveDataButton.setText("Retrieve calibrations");
    retrieveDataButton.addSelectionListener(retrieveListener);
    retrieveDataButton.setBackground(WHITE);
    retrieveDataButton.setEnabled(true);
    // Spanning two columns puts the retrieve button on a row of its own below the top box.
    retrieveDataButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    
    /******************************************************************************************************/
    // Composite Bottom
    /******************************************************************************************************/
    compositeBottom = new Composite(compositeMain, SWT.NONE);
    GridLayout BottomLayout = new GridLayout();
    BottomLayout.numColumns = 1;
    BottomLayout.makeColumnsEqualWidth = false;
    BottomLayout.verticalSpacing = 0;
    BottomLayout.marginTop = 0;
    BottomLayout.marginLeft = 0;
    BottomLayout.marginHeight = 0;
    BottomLayout.marginWidth = 0;
    compositeBottom.setLayout(BottomLayout);
    // The bottom area grabs spare vertical space but not horizontal space.
    GridData BottomData = new GridData(SWT.FILL, SWT.FILL, false, true);
    compositeBottom.setLayoutData(BottomData);
    compositeBottom.setBackground(WHITE);

    /******************************************************************************************************/
    // Composite Second Section
    /******************************************************************************************************/
    createCalibrationTableSection(compositeBottom);

    /******************************************************************************************************/
    // Composite button Retrieval Bottom
    /******************************************************************************************************/
    compositeButtonRetrieval = new Composite(compositeBottom, SWT.NONE);
    // The button row below the table sits in its own two-column grid.
    GridLayout RetrievalLayout = new GridLayout();
    RetrievalLayout.numColumns = 2;
    RetrievalLayout.makeColumnsEqualWidth = false;
    RetrievalLayout.verticalSpacing = 0;
    RetrievalLayout.marginTop = 0;
    RetrievalLayout.marginLeft = 0;
    RetrievalLayout.marginHeight = 0;
    RetrievalLayout.marginWidth = 0;
    compositeButtonRetrieval.setLayout(RetrievalLayout);
    GridData RetrievalData = new GridData(SWT.FILL, SWT.FILL, true, true);
    compositeButtonRetrieval.setLayoutData(RetrievalData);
    compositeButtonRetrieval.setBackground(WHITE);

    // The report button is placed under the table, inside the button row.
    loadDataButton = new Button(compositeButtonRetrieval, SWT.PUSH);
    loadDataButton.setText("Generate report");
    loadDataButton.addSelectionListener(loadListener);
    loadDataButton.setBackground(WHITE);

    // Shows calibrations left over from an earlier retrieval on this page,
    // or nothing if no retrieval has happened yet.
    calibrationTableViewer.setInput(calibrations);
  }

  @Override
  public void dispose()
  {
  }

  private void layoutCalibrationTable(RBRTable table)
  {
    // Adds eight columns: the immersion time, calibration time, bath and channel columns first,
    // then one column for each coefficient.
    table.setFont(FontConstants.getDefaultUnicodeFont());
    table.addColumn(IMMERSION_TIME_LABEL, TIME_WIDTH);
    table.addColumn(CAL_TIME_LABEL, TIME_WIDTH);
    table.addColumn(BATH_LABEL, TYPE_WIDTH);
    table.addColumn(TYPE_LABEL, TYPE_WIDTH);
    // Four coefficient columns are added, headed c0 to c3.
    for (int i = 0; i < 4; i++)
    {
      table.addColumn("c" + i, COEFFICIENT_WIDTH);
    }
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
  }
}
