/*
 * Shows the oxygen-optode calibrations that PgDbManager holds for the connected logger's serial,
 * newest first, and lets the user choose a foil batch and one calibration row. The constructor
 * loads the list, fillTab builds the widgets, and selecting a row records selectedCalibration and
 * enables the store button. Pressing the button starts a worker thread running CalibrationUpdate.
 * That thread writes the chosen coefficients and foil batch to the logger, then creates a
 * Salesforce calibration record, attaches a rendered PDF certificate and sets the channel's foil
 * batch. The worker and the UI thread share isCalibrating, channelCalibration, channelSensor and
 * selectedCalibration, and every widget change from the worker goes through Display.asyncExec.
 */
package com.jalrivio.ruskin.ui.editors.pages.odocal;

import com.jalrivio.ruskin.calibration.odo.Calibration;
import com.jalrivio.ruskin.calibration.odo.PgDbManager;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFFoilBatch;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.pdf.certificates.OptodeCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.OptodePDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class CalibrationViewer {
  /**
   * Runs off the UI thread. The Salesforce step runs only if the logger step returned true,
   * because && short-circuits, and progress is reported through updateFeedback.
   */
  private class CalibrationUpdate implements Runnable {
    /**
     * Both fields are filled in storeCalibrationInSalesforce before addSFCalibration,
     * addCertificate and addFoilBatch read them, so those helpers depend on that call order.
     */
    private SFChannel channel = null;
    private SFInstrument sfInstrument = null;

    /**
     * The file name is made of the serial, the first four characters of the channel name, the
     * channel index and the calibration time, e.g. serial 123456, channel "oxygen", index 3 gives
     * "123456_oxyg_3_<time>.pdf". The method returns true or throws, so callers learn of failure
     * only through the exception.
     */
    private boolean addCertificate(SFCalibration calibration, String id) throws IOException, ConnectionException {
      String fileName = String.format("%s_%s_%s_%s.pdf", loggerModel.getSerialID(), channel.getName().substring(0, 4),
          channel.getChannelIndex(), TimeUtils.formatInstantForFilename(channelCalibration.getCalibrationTime()));
      OptodeCalibrationCertificateInformation info = generateCertificateInformation(channelCalibration,
          calibration.getName());
      PdfCertificate pdf = OptodePDFCertificate.getCertificate(info);
      pdf.renderContent();
      SalesforceManager.attachDocumentToCalibration(fileName, id, pdf.getBytes());
      return true;
    }

    /**
     * Reads the "foilbatch" parameter that the combo listener last put into channelSensor, so the
     * record gets the batch chosen on screen.
     */
    private boolean addFoilBatch() throws ConnectionException {
      updateFeedback("Adding foilbatch to Salesforce");
      channel.setFoilBatch(new SFFoilBatch(channelSensor.getParameters().get("foilbatch")));
      SalesforceManager.addFoilBatchToChannel(channel);
      return true;
    }

    /**
     * Coefficients, correction channel indices and calibration time come from channelCalibration
     * as just written to the logger. The stored-in-logger date is the current time, not the
     * calibration time. The returned id is later used to retrieve the record and to attach the
     * certificate.
     */
    private String addSFCalibration() throws ConnectionException {
      SFCalibration sfCalibration = new SFCalibration();
      sfCalibration.setCoreCoefficients(channelCalibration.getCoreCoefficients());
      sfCalibration.setCorrectionCoefficients(channelCalibration.getCorrectionCoefficients());
      sfCalibration.setCorrectionChannels(channelCalibration.getCorrectionChannelIndices());
      sfCalibration.setCalibrationDate(channelCalibration.getCalibrationTime());
      sfCalibration.setOperator(RuntimeOptions.getTechnician().getId());
      sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
      return SalesforceManager.addCalibration(sfInstrument, channel, sfCalibration);
    }

    /**
     * The id parameter receives the retrieved record's name from addCertificate, not the
     * Salesforce id. The measurement date is the time of generation.
     */
    private OptodeCalibrationCertificateInformation generateCertificateInformation(IL2Calibration calibration,
        String id) {
      updateFeedback("Generating certificate");
      OptodeCalibrationCertificateInformation info = new OptodeCalibrationCertificateInformation();
      info.setMarketingName("RBRcoda ODO");
      info.setMeasurementDate(System.currentTimeMillis());
      info.setCoefficients(calibration.getCoreCoefficients());
      info.setFoilBatch(channelSensor.getParameters().get("foilbatch"));
      info.setCalibrationID(id);
      info.setOperator(RuntimeOptions.getOperator());
      info.setSerialNumber(loggerModel.getSerialID());
      return info;
    }

    @Override
    public void run() {
      // The listener already set this flag. It stays true until the whole update ends, so
      // updateStoreButton keeps the button disabled meanwhile.
      isCalibrating = true;
      if (storeCalibrationInLogger() && storeCalibrationInSalesforce()) {
        updateFeedback("Update completed successfully");
      }
      // Reached on success and on failure, so the button is re-enabled whenever a row is still
      // selected.
      isCalibrating = false;
      updateStoreButton();
    }

    private boolean storeCalibrationInLogger() {
      updateFeedback("Calibrating instrument");
      // Re-reads the channel whose equation is deri_o2_poly. The array is requested at the length
      // of the logger's current core coefficients, so the count stored keeps the logger's count.
      channelCalibration = getChannelFromModel(loggerModel).getCalibration();
      channelCalibration.setCalibrationTime(System.currentTimeMillis());
      channelCalibration.setCoreCoefficients(
          selectedCalibration.getCoefficientArray(channelCalibration.getCoreCoefficients().length));

      try {
        // The sensor parameters, including the foil batch, are written only after the coefficients
        // succeed. Any false result or RBRInstrumentException returns false, which skips the
        // Salesforce step.
        if (loggerModel.setCalibrationCoefficients(new IL2Calibration[] { channelCalibration })) {
          if (loggerModel.updateSensors(new IL2Sensor[] { channelSensor })) {
            return true;
          } else {
            updateFeedback("Failed to update foilbach");
          }
        } else {
          updateFeedback("Failed to update coefficients");
        }
      } catch (RBRInstrumentException e1) {
        updateFeedback(e1.getMessage());
      }
      return false;
    }

    private boolean storeCalibrationInSalesforce() {
      updateFeedback("Adding calibration to Salesforce");
      // Returning false here also suppresses the success message in run, even though the logger
      // was already updated.
      if (RuntimeOptions.isDeveloper()) {
        updateFeedback("Developer enabled - skipped adding calibration to Salesforce");
        return false;
      }
      if ((loggerModel == null) || (channelCalibration == null)) {
        updateFeedback("Problem with the calibration");
        return false;
      } else {
        try {
          sfInstrument = SalesforceManager.getSFDescription(loggerModel.getSerialID());
          // Channel indices on the calibration are one-based and the list is zero-based, so index
          // 1 selects element 0.
          channel = sfInstrument.getChannels().get(channelCalibration.getChannelIndex() - 1);
          // The steps run in a fixed order: create the record, retrieve it for its name, attach
          // the certificate, then set the foil batch. An exception partway through leaves the
          // earlier steps in place.
          String id = addSFCalibration();
          SFCalibration cal = SalesforceManager.retrieveCalibration(id);
          addCertificate(cal, id);
          addFoilBatch();
          return true;
        } catch (IOException | ConnectionException e) {
          updateFeedback(e.getMessage());
          return false;
        }
      }
    }
  }

  private class StoreCalibrationSelectionListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
      // Sets the flag and queues disabling the button before the worker starts, so a running
      // update keeps the button off.
      isCalibrating = true;
      updateStoreButton();
      new Thread(new CalibrationUpdate()).start();
    }
  }

  /**
   * Replaced by the constructor's database query and later sorted in place by updateCalibrations.
   */
  private List<Calibration> calibrations = new ArrayList<>();

  private final ICalibrationModel loggerModel;
  /**
   * Null until the first store; the worker assigns it in storeCalibrationInLogger and reads it in
   * the Salesforce step.
   */
  private IL2Calibration channelCalibration;
  /**
   * Set by populateFoilBatch, changed by the combo listener, and written to the logger by
   * updateSensors during a store.
   */
  private IL2Sensor channelSensor;
  private Composite main;
  private Table table;
  private TableViewer tableViewer;
  private Combo instrumentFoilBatch;
  private Button storeCalibrationButton;
  private Label feedback;
  /**
   * Null until the user selects a row. The button is enabled only while a row is selected, which
   * gates the worker's use of this field.
   */
  private Calibration selectedCalibration;
  private boolean isCalibrating = false;

  private final StoreCalibrationSelectionListener storeCalibrationSelectionListener = new StoreCalibrationSelectionListener();

  /**
   * The database is queried here, before any widget exists. fillTab builds the UI later.
   */
  public CalibrationViewer(ICalibrationModel model) {
    loggerModel = model;
    populateCalibrationsFromODODatabase();
  }

  private void attachContentProvider(TableViewer viewer) {
    viewer.setContentProvider(new IStructuredContentProvider() {
      @Override
      public void dispose() {
      }

      @Override
      public Object[] getElements(Object inputElement) {
        // The input is the Calibration array from updateCalibrations, returned as the table rows
        // unchanged.
        return (Object[]) inputElement;
      }

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }
    });

  }

  private void attachLabelProvider(TableViewer viewer) {
    viewer.setLabelProvider(new ITableLabelProvider() {

      @Override
      public void addListener(ILabelProviderListener listener) {
      }

      @Override
      public void dispose() {
      }

      @Override
      public Image getColumnImage(Object element, int columnIndex) {
        return null;
      }

      @Override
      public String getColumnText(Object element, int columnIndex) {
        if (element == null) {
          return "";
        }
        Calibration calibration = (Calibration) element;
        switch (columnIndex) {
        case 0:
          return TimeUtils.formatInstantForUTC(calibration.getRunAt());
        case 1:
          return String.valueOf(calibration.getCalibration());
        case 2:
          return String.valueOf(calibration.getJob());
        case 3:
          return String.valueOf(calibration.getR2());
        case 4:
          return String.valueOf(calibration.getRmse());
        case 5:
          return calibration.getUser();
        case 6:
          return calibration.getStatus();
        case 7:
          return calibration.getDescription();
        default:
          return "";
        }
      }

      @Override
      public boolean isLabelProperty(Object element, String property) {
        return false;
      }

      @Override
      public void removeListener(ILabelProviderListener lpl) {
      }
    });
  }

  private void createCalibrationTableSection(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridData compositeTableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
    compositeTableGD.heightHint = 100;
    compositeTableGD.minimumHeight = 150;
    composite.setLayoutData(compositeTableGD);
    composite.setLayout(new GridLayout(1, true));

    table = new Table(composite, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
    table.setLayoutData(tableGD);

    tableViewer = new TableViewer(table);
    // The table has no SWT.MULTI, so the first selected item is the one row chosen. Its data is
    // the Calibration that the content provider supplied.
    table.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
      updateStoreButton();
      updateFeedback("");
      selectedCalibration = (Calibration) table.getSelection()[0].getData();
    });

    // Columns are created before the providers are attached. updateCalibrations sets the input
    // afterwards.
    layoutAvailableDatabaseCalibrationTable(tableViewer.getTable());
    attachLabelProvider(tableViewer);
    attachContentProvider(tableViewer);

  }

  private void createFoilBatch(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(2, false));
    GridData data = new GridData(SWT.LEFT, SWT.FILL, false, false);
    composite.setLayoutData(data);

    new Label(composite, SWT.NONE).setText("Foil batch:");

    instrumentFoilBatch = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
    instrumentFoilBatch.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    // Besides filling the combo, this sets channelSensor, which the listener below and
    // updateCalibrations rely on.
    populateFoilBatch();
    instrumentFoilBatch.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Changes only the in-memory sensor parameters. The value reaches the logger when a store
        // calls updateSensors.
        channelSensor.getParameters().put("foilbatch", instrumentFoilBatch.getText());
      }

    });

  }

  private void createStoreButton(Composite parent) {
    Composite buttonsComp = new Composite(parent, SWT.NONE);
    buttonsComp.setLayout(new GridLayout(2, false));
    buttonsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

    storeCalibrationButton = new Button(buttonsComp, SWT.PUSH);
    storeCalibrationButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    storeCalibrationButton.setText("Store Calibration");
    storeCalibrationButton.addSelectionListener(storeCalibrationSelectionListener);
    // Stays disabled until updateStoreButton finds a selected row and no store running.
    storeCalibrationButton.setEnabled(false);

    feedback = new Label(buttonsComp, SWT.NONE);
    feedback.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

  }

  protected void createTabContent(Composite parent) {
    createWidgets(parent);
  }

  private void createWidgets(Composite parent) {
    main = new Composite(parent, SWT.NONE);
    main.setLayout(new GridLayout(1, false));
    GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
    main.setLayoutData(data);

    // The order matters: createFoilBatch creates the combo and sets channelSensor, and the table
    // must exist before updateCalibrations sets its input and the combo text.
    createFoilBatch(main);
    createCalibrationTableSection(main);
    updateCalibrations();
    createStoreButton(main);
  }

  public void fillTab(TabFolder folder) {
    TabItem tab = new TabItem(folder, SWT.NONE);
    tab.setText("ODO calibrations");
    Composite tabComp = new Composite(folder, SWT.NONE);
    GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
    GridLayout tabCompGL = new GridLayout();
    tabCompGL.marginHeight = 0;
    tabCompGL.marginTop = 5;
    tabCompGL.verticalSpacing = 0;
    tabCompGL.numColumns = 1;

    tabComp.setLayoutData(tabCompGD);
    tabComp.setLayout(tabCompGL);

    tab.setControl(tabComp);
    createTabContent(tabComp);
    tabComp.pack();

  }

  /**
   * Returns the first hardware channel whose calibration equation is "deri_o2_poly", or null when
   * none matches.
   */
  private L2RuskinChannel getChannelFromModel(ICalibrationModel calModel) {
    for (L2RuskinChannel channel : calModel.getHWInstrumentChannels()) {
      if (channel.getCalibration().getEquation().equals("deri_o2_poly")) {
        return channel;
      }
    }
    return null;
  }

  protected void layoutAvailableDatabaseCalibrationTable(Table table) {
    table.setFont(FontConstants.getDefaultUnicodeFont());
    TableColumn column = new TableColumn(table, SWT.LEFT);
    column.setWidth(180);
    column.setResizable(false);
    column.setText("Time");

    column = new TableColumn(table, SWT.LEFT);
    column.setWidth(60);
    column.setResizable(false);
    column.setText("ID");

    column = new TableColumn(table, SWT.LEFT);
    column.setWidth(60);
    column.setResizable(false);
    column.setText("Job");

    column = new TableColumn(table, SWT.LEFT);
    column.setWidth(150);
    column.setResizable(false);
    column.setText("R2");

    column = new TableColumn(table, SWT.LEFT);
    column.setWidth(150);
    column.setResizable(false);
    column.setText("RMSE");

    column = new TableColumn(table, SWT.LEFT);
    column.setWidth(80);
    column.setResizable(false);
    column.setText("User");

    column = new TableColumn(table, SWT.LEFT);
    column.setWidth(100);
    column.setResizable(false);
    column.setText("Status");

    column = new TableColumn(table, SWT.LEFT);
    column.setWidth(400);
    column.setResizable(false);
    column.setText("Description");

    table.setHeaderVisible(true);
    table.setLinesVisible(true);
  }

  private void populateFoilBatch() {
    Map<String, String> map = SalesforceManager.getChannelFoilBatchIds();
    // Only the map keys are shown, sorted ignoring case, e.g. "b2" and "A1" appear as A1, b2. The
    // values are not used here.
    map.keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).forEach(instrumentFoilBatch::add);
    channelSensor = getChannelFromModel(loggerModel).getSensor();
  }

  private void populateCalibrationsFromODODatabase() {
    calibrations = PgDbManager.getCalibration(loggerModel.getSerialID());
  }

  private void updateCalibrations() {
    List<Calibration> list = calibrations;
    // Newest calibrations first
    Collections.sort(list,
        (o1, o2) -> (o1.getRunAt() < o2.getRunAt()) ? 1 : (o1.getRunAt() == o2.getRunAt()) ? 0 : -11);
    tableViewer.setInput(list.toArray(new Calibration[list.size()]));

    // Shows the logger's current foil batch parameter, or an empty combo text when the key is
    // absent.
    instrumentFoilBatch.setText(
        getChannelFromModel(loggerModel).getSensor().getParameters().getOrDefault("foilbatch", ""));
  }

  private void updateFeedback(String text) {
    // asyncExec lets the worker thread call this. The label changes later on the UI thread, in
    // call order.
    Display.getDefault().asyncExec(() -> {
      feedback.setText(text);
    });

  }

  private void updateStoreButton() {
    // Selection count and flag are read when the runnable executes on the UI thread, not when this
    // method is called.
    Display.getDefault().asyncExec(() -> {
      if (table.getSelectionCount() > 0 && !isCalibrating) {
        storeCalibrationButton.setEnabled(true);
      } else {
        storeCalibrationButton.setEnabled(false);
      }
    });

  }
}
