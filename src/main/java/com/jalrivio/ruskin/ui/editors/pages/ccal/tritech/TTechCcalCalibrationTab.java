/*
 * Provides an SWT tab that calibrates the dataset's first conductivity channel from two
 * device-under-test plateaus and one typed reference conductivity. fillTab builds the tab. When a
 * conductivity channel exists, it lays out a plateau table, a reference field, a coefficients
 * table, a store button, a store-in-logger checkbox and a progress bar. Chart selections arrive
 * through performRequest and updateCalbrationPoints, which average channel samples into the
 * selected plateau row; calculateCoefficients then derives two coefficients and refreshes the
 * tables. The store button writes those coefficients into the channel calibration, starts
 * reprocessing and polls its progress on a background thread. channelIndx, calibrationData,
 * activeTable and calPointsList are shared by these paths, so fillTab must run before any request
 * or table selection reaches them.
 */
package com.jalrivio.ruskin.ui.editors.pages.ccal.tritech;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class TTechCcalCalibrationTab 
{
	/**
	 * Runs when the folder's selection changes. If this tab became selected and a conductivity
	 * channel was found, it posts the calibration state and the averaging sample count. The
	 * channelIndx check also keeps calibrationData, which is null until initializeData finds a
	 * channel, from being read.
	 */
	private class FolderSelectionAdapter extends SelectionAdapter
	{
		@Override
		public void widgetSelected(final SelectionEvent e)
		{
			final TabItem item = folder.getItems()[folder.getSelectionIndex()];

			if (item.equals(tab) && channelIndx != -1)
			{
				// The array carries the averaging count, the current calibration sample indices
				// and the channel label, in the order the CALIBRATIONSTATE consumer reads them.
				final Object[] data = 
				{
						true,
						true,
						calibrationData.getNumberOfSamplesToAverage(),
						calPointsList.toArray(new Integer[calPointsList.size()]),
						"Conductivity",
						false,
						0
				};

				new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALIBRATIONSTATE, data));
				new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALSTATSCHANGE, calibrationData.getNumberOfSamplesToAverage()));
			}
		}
	}

	/**
	 * Polls the dataset about ten times a second while reprocessing runs, pushing progress to the
	 * bar through asyncExec because SWT widgets may only be touched on the display thread. An
	 * interrupt is logged and does not end the loop; only isReprocessingData returning false does.
	 */
	private class UpdateMonitorThread extends Thread
	{
		@Override
		public void run()
		{
			while (dataset.isReprocessingData())
			{
				Display.getDefault().asyncExec(() ->
				{
					progressBar.setVisible(true);
					progressBar.setSelection(dataset.getDataReprocessingProgress());
				});
				try
				{
					sleep(100);
				}
				catch (InterruptedException e)
				{
					LOG.error(e.getMessage());
				}
			}

			// Queued after the last progress update, so it hides and resets the bar once
			// reprocessing has stopped, then asks the editor to refresh its data.
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					progressBar.setVisible(false);
					progressBar.setSelection(0);
					new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.REFRESHDATA, new Integer[0]));
				}
			});
		}
	}

	private static final Logger LOG = Logger.getLogger(TTechCcalCalibrationTab.class);

	private static final String INSTRUCTIONS = Messages.CcalCalibration_INSTRUCTIONS;
	private static final String CALIBRATION_DATA_GROUP = Messages.CcalCalibration_CALIBRATION_DATA_GROUP;
	private static final String DUT_COND_GROUP = Messages.CcalCalibration_DUT_COND_GROUP;
	private static final String REFERENCE_COND_GROUP = Messages.CcalCalibration_REFERENCE_COND_GROUP;
	private static final String COEFFICIENTS_GROUP = Messages.CcalCalibration_COEFFICIENTS_GROUP;
	private static final String STORE_BUTTON_LABEL = Messages.CcalCalibration_STORE_BUTTON_LABEL;
	private static final String STORE_BUTTON_TOOLTIP = Messages.CcalCalibration_STORE_BUTTON_TOOLTIP;
	private static final String STORE_IN_LOGGER_BUTTON_LABEL = Messages.CcalCalibration_STORE_IN_LOGGER_BUTTON_LABEL;

	private final TabFolder folder;
	private final RSKDataset dataset;

	private Composite tabComp;
	private TabItem tab;

	private Table dutConductivityTable;
	private TableViewer dutConductivityTableViewer;

	private Table coefficientsTable;
	private TableViewer coefficientsTableViewer;

	/**
	 * Table whose selected row receives chart selections; only the device-under-test table is ever
	 * assigned here.
	 */
	private Table activeTable;
	private Button storeInLoggerButton;
	private Button updateFileButton;
	private ProgressBar progressBar;

	private Text referenceConductivityText;

	/**
	 * Stays -1 until initializeData finds a conductivity channel, or if none exists; otherwise it
	 * holds the value passed to dataset.getChannel.
	 */
	private int channelIndx = -1;
	/**
	 * Absolute sample indices of the enabled plateaus, rebuilt on each change and sent to the plot
	 * view as calibration points.
	 */
	private final ArrayList<Integer> calPointsList = new ArrayList<Integer>();

	/**
	 * Pixel width set by setupSizing and applied to every column of both tables, so setupSizing
	 * must run before the tables are built.
	 */
	private int widestAVGCell;
	private Clipboard calibrationCoeffsClipboard;

	/**
	 * Null until initializeData finds a conductivity channel, and replaced with a fresh instance
	 * on each successful call.
	 */
	private CcalData calibrationData;

	private final SelectionListener folderSelectionListener = new FolderSelectionAdapter();

	/**
	 * Registers the folder listener at once, but no widgets exist until fillTab is called.
	 */
	public TTechCcalCalibrationTab(final RSKDataset dataset, final TabFolder folder)
	{
		this.folder = folder;
		this.dataset = dataset;

		folder.addSelectionListener(folderSelectionListener);
	}

	/**
	 * Looks up the connected instrument by model, a space and the serial number left-padded with
	 * zeros to six digits, then writes the calibration to it. For example, serial 1234 becomes
	 * "001234". Returns false when no instrument matches, when the instrument rejects the
	 * coefficients, or when it throws an RBRInstrumentException, which is logged.
	 */
	private boolean addCalibrationToLogger(final IL2Calibration calibration) 
	{
		//Get the serial number of the logger
		final InstrumentRegistry instrumentRegistry = (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();
		String serialNumber = dataset.getLoggerSerial().toString();

		//Prepend zeroes to get to the correct number of digits
		while (serialNumber.length() < 6)
		{
			serialNumber = "0" + serialNumber;
		}

		final ICalibrationModel instrument = (ICalibrationModel) instrumentRegistry.getInstrument(dataset.getLoggerModel()+ " " +serialNumber);

		if (instrument == null)
		{
			return false;
		}

		try 
		{ 
			if (instrument.setCalibrationCoefficients(new IL2Calibration[] { calibration })) 
			{
				return true;
			}
		}
		catch (RBRInstrumentException e) 
		{  
			LOG.error(e.getMessage());
		}

		return false;         
	}

	/**
	 * Renders the single CcalData row of the coefficients table. Columns 0 and 1 show the first
	 * two entries of getCoefficientList in engineering notation, and any other column shows an
	 * "Invalid column" text.
	 */
	protected void attachCoefficientLabelProvider(TableViewer viewer) 
	{
		viewer.setLabelProvider(new ITableLabelProvider()
		{

			public void addListener(ILabelProviderListener listener)
			{
				//nothing is needed here
			}

			public void dispose()
			{
				//nothing is disposed here
			}

			public Image getColumnImage(final Object element, final int columnIndex)
			{
				return null;
			}

			public String getColumnText(Object element, int columnIndex)
			{
				if (element == null)
				{
					return "";
				}

				final CcalData data = (CcalData) element;
				switch (columnIndex)
				{
				case 0:
					// A coefficient of either infinite sign is displayed as zero rather than as
					// infinity.
					if (Math.abs(data.getCoefficientList().get(0)) == Double.POSITIVE_INFINITY)
					{
						return StandardDeviation.formatEngineeringNotation(0.0);
					}
					else
					{
						return StandardDeviation.formatEngineeringNotation(data.getCoefficientList().get(0));
					}

				case 1:
					if (Math.abs(data.getCoefficientList().get(1)) == Double.POSITIVE_INFINITY)
					{
						return StandardDeviation.formatEngineeringNotation(0.0);
					}
					else
					{
						return StandardDeviation.formatEngineeringNotation(data.getCoefficientList().get(1));
					}
				default:
					return "Invalid column: " + columnIndex;
				}
			}

			public boolean isLabelProperty(Object element, String property)
			{
				return false;
			}

			public void removeListener(ILabelProviderListener lpl)
			{
				//nothing is used here
			}
		});
	}

	/**
	 * Viewer input must be an Object[]; the array itself supplies the rows. Both viewers are given
	 * arrays: CcalData[] for the coefficients and CcalPlateauData[] for the plateaus.
	 */
	protected void attachContentProvider(TableViewer viewer) 
	{
		viewer.setContentProvider(new IStructuredContentProvider()
		{
			public void dispose()
			{
				//nothing is disposed here
			}

			public Object[] getElements(Object inputElement)
			{
				return (Object[]) inputElement;
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
				//nothing is changed here
			}
		});
	}

	/**
	 * Renders the plateau rows. A disabled plateau shows blank cells. Column 0 shows the averaged
	 * conductivity to seven decimals, so 35.12345678 displays as 35.1234568.
	 */
	protected void attachLabelProvider(TableViewer viewer) 
	{
		viewer.setLabelProvider(new ITableLabelProvider()
		{

			public void addListener(ILabelProviderListener listener)
			{
				//nothing is needed here
			}

			public void dispose()
			{
				//nothing is disposed here
			}

			public Image getColumnImage(final Object element, final int columnIndex)
			{
				return null;
			}

			public String getColumnText(final Object element, final int columnIndex)
			{
				if (element == null)
				{
					return "";
				}

				final CcalPlateauData data = (CcalPlateauData) element;

				if (!data.isEnabled())
				{
					return "";
				}

				switch (columnIndex)
				{
				case 0:
					// Locale.ENGLISH keeps the decimal separator a period whatever the user's
					// locale.
					return String.format(Locale.ENGLISH, "%.7f", data.getConductivityValue());
				default:
					return "Invalid column: " + columnIndex;
				}
			}

			public boolean isLabelProperty(Object element, String property)
			{
				return false;
			}

			public void removeListener(ILabelProviderListener lpl)
			{
				//nothing is used here
			}
		});
	}

	/**
	 * Maps the two device-under-test plateau values onto the reference value using the channel's
	 * current core coefficients. With low plateau L, high plateau H and reference R, c0 = R*(core0
	 * - L)/(H - L) and c1 = R*core1/(H - L). For example, R=50, L=10, H=60 and core coefficients
	 * [0, 1] give c0 = 50*(0-10)/50 = -10 and c1 = 50*1/50 = 1. It needs at least two device
	 * plateaus, one reference plateau and two core coefficients.
	 */
	protected void calculateCoefficients() 
	{
		final List<Double> coefficients = new ArrayList<Double>();
		double c0 = -1, c1 = -1;

		// With no reference value entered yet, nothing is computed and refreshTables is not
		// reached, so the store controls stay disabled.
		if (calibrationData.getReferencePlateaus().get(0).getConductivityValue() == 0)
		{
			return;
		}

		final double dutConductivity0, dutConductivity1;

		// Orders the two plateau values so that the denominator H - L is positive, whichever row
		// was filled first; equal values make it zero.
		if(calibrationData.getDeviceUnderTestPlateaus().get(0).getConductivityValue() < calibrationData.getDeviceUnderTestPlateaus().get(1).getConductivityValue())
		{
			dutConductivity0 = calibrationData.getDeviceUnderTestPlateaus().get(0).getConductivityValue();
			dutConductivity1 = calibrationData.getDeviceUnderTestPlateaus().get(1).getConductivityValue();
		}
		else
		{
			dutConductivity0 = calibrationData.getDeviceUnderTestPlateaus().get(1).getConductivityValue();
			dutConductivity1 = calibrationData.getDeviceUnderTestPlateaus().get(0).getConductivityValue();
		}


		c0 = calibrationData.getReferencePlateaus().get(0).getConductivityValue() 
				* (dataset.getChannel(channelIndx).getCalibration().getCoreCoefficients()[0] - dutConductivity0)
				/ (dutConductivity1 - dutConductivity0);

		c1 = calibrationData.getReferencePlateaus().get(0).getConductivityValue() 
				* dataset.getChannel(channelIndx).getCalibration().getCoreCoefficients()[1]
						/ (dutConductivity1 - dutConductivity0);

		coefficients.add(c0);
		coefficients.add(c1);

		calibrationData.setCoefficients(coefficients);

		refreshTables();
	}

	/**
	 * Builds a two-column, equal-width group with the plateau table on the left and the reference
	 * field on the right. The instructions span both columns underneath, and the creation order
	 * sets this grid placement.
	 */
	private void createCalibrationSection(final Composite parent) 
	{
		final Group main = new Group(parent, SWT.NONE);
		final GridData mainGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		final GridLayout mainGL = new GridLayout(2, true);
		main.setLayoutData(mainGD);
		main.setLayout(mainGL);
		main.setText(CALIBRATION_DATA_GROUP);

		createConductivityCalibrationTable(main);
		createReferenceConductivityTable(main);

		// A read-only, wrapping text given the group's background, so it reads like a label. The
		// width hint of 300 pixels bounds how wide it can grow before wrapping.
		final Text helpText = new Text(main, SWT.WRAP | SWT.READ_ONLY);
		final GridData gd = new GridData(GridData.FILL, GridData.FILL, false, false, 2, 1);
		gd.widthHint = 300;
		helpText.setLayoutData(gd);
		helpText.setBackground(main.getBackground());
		helpText.setText(INSTRUCTIONS);

	}

	/**
	 * Creates the coefficients table with one column per coefficient and a single CcalData row. It
	 * also creates the store button and the store-in-logger checkbox, both disabled until
	 * refreshTables runs after the first computation, and the progress bar.
	 */
	private void createCoefficientsTable(final Composite parent) 
	{
		final Group calibrationTableGroup = new Group(parent, SWT.NONE);
		calibrationTableGroup.setText(COEFFICIENTS_GROUP);
		final GridData calibrationTableGroupGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		final GridLayout calibrationTableGroupGL = new GridLayout();
		calibrationTableGroup.setLayout(calibrationTableGroupGL);
		calibrationTableGroup.setLayoutData(calibrationTableGroupGD);

		coefficientsTable = new Table(calibrationTableGroup, SWT.BORDER);
		final GridData tablegd = new GridData(GridData.FILL, GridData.FILL, false, false);
		coefficientsTable.setLayoutData(tablegd);
		coefficientsTableViewer = new TableViewer(coefficientsTable);
		final GridData gd = new GridData(GridData.FILL, GridData.FILL, false, false);
		coefficientsTableViewer.getTable().setLayoutData(gd);
		setupCoefficientsTableColumns();
		attachContentProvider(coefficientsTableViewer);
		attachCoefficientLabelProvider(coefficientsTableViewer);

		coefficientsTableViewer.setInput(new CcalData[] {calibrationData});

		updateFileButton = new Button(calibrationTableGroup, SWT.PUSH);
		final GridData copyGD = new GridData();
		updateFileButton.setLayoutData(copyGD);
		updateFileButton.setText(STORE_BUTTON_LABEL);
		updateFileButton.setEnabled(false);
		// Copies the computed coefficients into the channel's calibration and stamps it with the
		// dataset's calibration date. If the checkbox is ticked, the calibration is also sent to
		// the connected instrument. It is then added to the dataset and reprocessing starts.
		updateFileButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				final IL2Calibration calibration = dataset.getChannel(channelIndx).getCalibration();
				calibration.setCoreCoefficients(calibrationData.getCoefficients());
				calibration.setCalibrationTime(dataset.getCalibrationDate());

				if (storeInLoggerButton.getSelection())
				{
					addCalibrationToLogger(calibration);
				}

				dataset.addCalibrations(new IL2Calibration[] {calibration});             
				dataset.startReprocessData();

				// The monitor thread is started only after reprocessing has been started, so its
				// first isReprocessingData check can see the run in progress.
				new UpdateMonitorThread().start();
			}            
		});

		updateFileButton.setToolTipText(STORE_BUTTON_TOOLTIP);
		storeInLoggerButton = new Button(calibrationTableGroup, SWT.CHECK);
		storeInLoggerButton.setText(STORE_IN_LOGGER_BUTTON_LABEL);
		storeInLoggerButton.setEnabled(false);
		storeInLoggerButton.setSelection(false);

		progressBar = new ProgressBar(calibrationTableGroup, SWT.SMOOTH);
		progressBar.setMaximum(100);
		progressBar.setVisible(false);
		final GridData data = new GridData(GridData.FILL, GridData.FILL, true, false, 3, 1);
		progressBar.setLayoutData(data);
		// This overrides the earlier hide, so a reprocessing run already under way when the tab is
		// built shows the bar at once.
		progressBar.setVisible(dataset.isReprocessingData());
		progressBar.setSelection(1);            
	}

	/**
	 * Builds the single-column plateau table. A row selection moves the chart cursor to that
	 * plateau's sample and re-sends the averaging count.
	 */
	private void createConductivityCalibrationTable(final Composite parent) 
	{
		final Group calibrationTableGroup = new Group(parent, SWT.NONE);
		calibrationTableGroup.setText(DUT_COND_GROUP);
		final GridData calibrationTableGroupGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		final GridLayout calibrationTableGroupGL = new GridLayout();
		calibrationTableGroup.setLayout(calibrationTableGroupGL);
		calibrationTableGroup.setLayoutData(calibrationTableGroupGD);

		dutConductivityTable = new Table(calibrationTableGroup, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		final GridData tablegd = new GridData(GridData.FILL, GridData.FILL, false, false);

		dutConductivityTable.setLayoutData(tablegd);
		dutConductivityTable.addListener(SWT.Selection, (SafeSwtEventListener) event ->
		{
			//on the first selection in this table, 
			//collect its calibration points and refresh the table
			if (!activeTable.equals(dutConductivityTable))
			{
				calPointsList.clear();
				for (final TableItem tableItem : dutConductivityTable.getItems())
				{
					final CcalPlateauData data = (CcalPlateauData) tableItem.getData();

					if (data.isEnabled())
					{
						calPointsList.add(data.getSampleIndex());
					}
				}

				dataset.getPlotView().setCalibrationPoints(calPointsList.toArray(new Integer[calPointsList.size()]));

				dutConductivityTableViewer.refresh();
				activeTable = dutConductivityTable;
			}

			final TableItem item = (TableItem) event.item;
			final CcalPlateauData data = (CcalPlateauData) item.getData();

			//move the cursor
			final EventManager eventManager1 = new EventManager();
			// Stored plateau indices are absolute, so the dataset's first sample index is
			// subtracted to get the cursor position. For example, a stored index of 1500 with a
			// first sample of 1000 places the cursor at 500.
			eventManager1.post(new EditorUpdateEvent(this, dataset, UpdateRequest.CURSOR
					, data.getSampleIndex() - dataset.getFirstSampleIndex()));
			final EventManager eventManager2 = new EventManager();
			eventManager2.post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALSTATSCHANGE, calibrationData.getNumberOfSamplesToAverage()));

		});

		dutConductivityTableViewer = new TableViewer(dutConductivityTable);
		final GridData gd = new GridData(GridData.FILL, GridData.FILL, false, true);
		dutConductivityTableViewer.getTable().setLayoutData(gd);

		setupCalibrationTableColumns(dutConductivityTable);
		attachContentProvider(dutConductivityTableViewer);
		attachLabelProvider(dutConductivityTableViewer);

		// The rows are the same CcalPlateauData objects held in calibrationData's list, so updates
		// made through updateCalbrationPoints show up on refresh.
		dutConductivityTableViewer.setInput(calibrationData.getDeviceUnderTestPlateaus().toArray(new CcalPlateauData[calibrationData.getDeviceUnderTestPlateaus().size()]));
		activeTable = dutConductivityTable;
		// Selecting the first row makes chart selections fill that plateau straight away. A
		// programmatic select does not fire the Selection listener, so the cursor is not moved
		// here.
		dutConductivityTable.select(0);

	}

	/**
	 * Builds the reference conductivity field and its unit label. Each edit that parses as a
	 * number is stored in the first reference plateau and triggers a recompute.
	 */
	private void createReferenceConductivityTable(final Composite parent) 
	{
		final Group salinityTableGroup = new Group(parent, SWT.NONE);
		salinityTableGroup.setText(REFERENCE_COND_GROUP);
		final GridData salinityTableGroupGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		salinityTableGroupGD.minimumWidth = 100;
		final GridLayout salinityTableGroupGL = new GridLayout(2, false);
		salinityTableGroup.setLayout(salinityTableGroupGL);
		salinityTableGroup.setLayoutData(salinityTableGroupGD);        

		referenceConductivityText = new Text(salinityTableGroup, SWT.BORDER);
		referenceConductivityText.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
		referenceConductivityText.addModifyListener(event -> 
		{
			final Double value;

			try
			{
				// Text that does not parse, including an empty field or a lone period, is ignored
				// and leaves the previous reference value in place.
				value = Double.parseDouble(referenceConductivityText.getText());
			}
			catch (NumberFormatException e)
			{
				return;
			}

			calibrationData.getReferencePlateaus().get(0).setConductivityValue(value);

			//compute the new coefficients
			calculateCoefficients();

		});

		// Filters each typed character, rejecting everything by default. Digits, backspace, delete
		// and a single period are allowed, so a minus sign or an exponent cannot be typed.
		referenceConductivityText.addVerifyListener(event -> 
		{
			event.doit = false;

			final char newchar = event.character;
			final String string = ((Text) event.widget) .getText();

			if (Character.isDigit(newchar))
			{
				event.doit = true;
			}

			if (newchar == '\b')
			{
				event.doit = true;
			}

			if (newchar == '\b' || newchar == '\u007F')
			{
				event.doit = true;
			}

			// A period is accepted only while the current text has none, which keeps the field to
			// at most one decimal point.
			if (!string.contains(".") && newchar == '.')
			{
				event.doit = true;
			}
		});

		new Label(salinityTableGroup, SWT.NONE).setText("(" + L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1.getUnitPlainText() + ")");
	}

	/**
	 * Lays out the calibration section on the left and the coefficients on the right. setupSizing
	 * runs first because both tables read widestAVGCell while creating their columns.
	 */
	private void fillMainSection() 
	{
		final Composite main = new Composite(tabComp, SWT.NONE);
		final GridData mainGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		final GridLayout mainGL = new GridLayout();
		mainGL.numColumns = 2;
		main.setLayoutData(mainGD);
		main.setLayout(mainGL);

		setupSizing();
		createCalibrationSection(main);
		createCoefficientsTable(main);

		main.layout();
		tabComp.layout(true);

		if (calibrationCoeffsClipboard == null)
		{
			calibrationCoeffsClipboard = new Clipboard(dutConductivityTable.getDisplay());
		}
	}

	/**
	 * Creates the tab item and its composite. If no conductivity channel exists, the tab shows a
	 * message instead of the calibration controls. Non-Windows platforms use SWT.NO_BACKGROUND.
	 */
	public void fillTab() 
	{
		final int style = (RuntimeOptions.isWindows()) ? SWT.NONE : SWT.NO_BACKGROUND;

		tab = new TabItem(folder, style);
		tab.setText("Conductivity Calibration");
		tabComp = new Composite(folder, style);
		final GridData tabCompGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		final GridLayout tabCompGL = new GridLayout();
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);
		tab.setControl(tabComp);
		if (!initializeData())
		{
			new Label(tabComp, SWT.NONE).setText("There is no conductivity channel to calibrate");
		}
		else
		{
			fillMainSection();
		}

		tabComp.pack();
	}

	/**
	 * Returns the index of the first channel reporting itself as conductivity, minus one, which is
	 * the form passed to dataset.getChannel, or -1 when there is none.
	 */
	private int getConductivityChannelIndex() 
	{
		for (final L2RuskinChannel channel : dataset.getChannels())
		{
			if (channel.isConductivityChannel())
			{
				return channel.getIndex() - 1;
			}
		}

		return -1;
	}

	/**
	 * Resolves the channel and creates new calibration data only when one is found; otherwise
	 * calibrationData keeps its previous value, which is null on the first call.
	 */
	private boolean initializeData() 
	{
		channelIndx = getConductivityChannelIndex();

		//if we have no conductivity sensor, then do not calibrate.
		if (channelIndx == -1)
		{
			return false;
		}
		else
		{
			calibrationData = new CcalData();
		}

		return true;
	}

	/**
	 * Accepts only CHART_SAMPLE_SELECTION and RELOAD; every other request is ignored.
	 */
	private boolean isIntrestedRequest(final UpdateRequest request)
	{
		if (!request.equals(UpdateRequest.CHART_SAMPLE_SELECTION)
				&& !request.equals(UpdateRequest.RELOAD))
		{
			return false;
		}

		return true;
	}

	/**
	 * Acts only while this tab is the selected one. RELOAD passes the filter, but only
	 * CHART_SAMPLE_SELECTION leads to work below.
	 */
	public void performRequest(final UpdateRequest request, final Object data) 
	{
		if (!isIntrestedRequest(request))
		{
			return;
		}

		final TabItem tabitem = folder.getItems()[folder.getSelectionIndex()];
		if (!tabitem.equals(tab) )
		{
			return;    
		}

		if (request.equals(UpdateRequest.CHART_SAMPLE_SELECTION))
		{
			// For index-based datasets an Integer is taken as the sample index directly, with no
			// check for a repeat of the current row.
			if (dataset.isIndexBased() && data instanceof Integer) 
			{
				updateCalbrationPoints((Integer) data);
			}
			else if (data instanceof Sample)
			{
				// Time-based selections are mapped to a channel-relative index by timestamp. A
				// negative result, meaning no match, is ignored, as is a repeat of the row's
				// current sample.
				final int sampleIndex = dataset.getChannel(channelIndx).indexOfTimestamp(((Sample) data).getTimestamp());

				if (sampleIndex >= 0) 
				{
					if (isNewSampleSelection(sampleIndex))
					{
						updateCalbrationPoints(sampleIndex);
					}
				}
			}

			return;
		} 
	}

	/**
	 * Returns false only when the selected row already holds this sample. The relative index is
	 * made absolute before comparing: a first sample of 1000 and an index of 250 give 1250. No
	 * active table or no selected row counts as new.
	 */
	private boolean isNewSampleSelection(final int index)
	{
		if(activeTable == null || activeTable.getSelectionIndex() < 0)
		{
			return true;
		}

		final TableItem tableRow = activeTable.getItem(activeTable.getSelectionIndex());
		final CcalPlateauData stored = ((CcalPlateauData) tableRow.getData()); 
		return (stored == null || (index + dataset.getFirstSampleIndex() != stored.getSampleIndex()));    
	}    

	/**
	 * Besides redrawing both tables, this enables the store controls, so they become usable after
	 * the first successful coefficient computation.
	 */
	private void refreshTables() 
	{
		dutConductivityTableViewer.refresh();
		coefficientsTableViewer.refresh();
		updateFileButton.setEnabled(true);
		storeInLoggerButton.setEnabled(true);
	}

	/**
	 * Disposes any existing columns first, so repeated calls never stack duplicates. It then adds
	 * one right-aligned column headed by the channel's calibration name and unit.
	 */
	private void setupCalibrationTableColumns(final Table table)
	{
		//begin by clearing current columns
		for (final TableColumn column : table.getColumns())
		{
			column.dispose();
		}

		TableColumn avgColumn = new TableColumn(table, SWT.RIGHT);
		avgColumn.setText(L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1.getCalibrationName() + "(" + L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1.getUnitPlainText() + ")");
		avgColumn.setWidth(widestAVGCell);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/**
	 * Adds one column per entry of calibrationData.getCoefficients(), headed C0, C1 and so on.
	 * With two coefficients this gives "C0" and "C1", matching the two columns the coefficient
	 * label provider renders.
	 */
	private void setupCoefficientsTableColumns()
	{        
		//begin by clearing current columns
		for (final TableColumn column : coefficientsTable.getColumns())
		{
			column.dispose();
		}

		int index = 0;

		for(int i = 0; i < calibrationData.getCoefficients().length; i++)
		{
			final TableColumn avgColumn = new TableColumn(coefficientsTable, SWT.RIGHT);
			avgColumn.setText("C" + index++); 
			avgColumn.setWidth(widestAVGCell);
		}

		coefficientsTable.setHeaderVisible(true);
		coefficientsTable.setLinesVisible(true);
	}

	/**
	 * Measures a wide sample number in a temporary label's font and adds 20 pixels of padding to
	 * get the shared column width. The label is disposed so it never shows in the tab.
	 */
	private void setupSizing() 
	{
		final Label sizingLabel = new Label(tabComp, SWT.NONE);

		sizingLabel.setText("-9999.9999999");

		final Point widestCell = sizingLabel.computeSize(SWT.DEFAULT,
				SWT.DEFAULT);

		widestAVGCell = widestCell.x + 20;

		sizingLabel.setText("-0.9999999");

		sizingLabel.dispose();
	}

	/**
	 * Averages the conductivity samples ending at sampleIndex into the selected plateau row, then
	 * refreshes the plot points and the coefficients. syncExec runs this on the display thread and
	 * blocks the caller until it finishes.
	 */
	public void updateCalbrationPoints(final int sampleIndex) 
	{
		if (sampleIndex < 0 || activeTable == null)
		{
			return;
		}

		PlatformUI.getWorkbench().getDisplay().syncExec(() ->
		{
			if (activeTable == null || activeTable.getSelectionIndex() < 0)
			{
				return;
			}

			final TableItem tableRow = activeTable.getItem(activeTable.getSelectionIndex());
			final CcalPlateauData data = ((CcalPlateauData) tableRow.getData());  

			if (!data.isEnabled())
			{
				return;
			}

			// Requires a full window of samples before the index. With an averaging count of 5,
			// index 3 is rejected, while index 100 averages samples 96 to 100.
			if (sampleIndex < calibrationData.getNumberOfSamplesToAverage() - 1)
			{
				return;
			}

			final ArrayList<Double> selection = new ArrayList<Double>();

			for (int j = 0; j < calibrationData.getNumberOfSamplesToAverage(); j++)
			{
				// A missing or NaN sample anywhere in the window abandons the update and leaves
				// the row untouched.
				if (dataset.getChannel(channelIndx).getY(sampleIndex - j) == null 
						|| dataset.getChannel(channelIndx).getY(sampleIndex - j).equals(Double.NaN)) 
				{
					return;
				}

				selection.add(dataset.getChannel(channelIndx).getY(sampleIndex - j).doubleValue()); 
			}

			final double[] results = StandardDeviation.calculateAVGandSTD(selection);

			// The row stores the absolute sample index with the mean and the standard deviation,
			// in that order of results.
			data.setSampleIndex(sampleIndex + dataset.getFirstSampleIndex());
			data.setConductivityValue(results[0]);
			data.setStandardDeviation(results[1]);

			calPointsList.clear();
			for (final TableItem item : activeTable.getItems())
			{
				final CcalPlateauData activeTableData = (CcalPlateauData) item.getData();

				// Rows whose sample index is still negative are left out of the plot's calibration
				// points.
				if (activeTableData.isEnabled() && activeTableData.getSampleIndex() >= 0)
				{
					calPointsList.add(activeTableData.getSampleIndex());
				}
			}

			dataset.getPlotView().setCalibrationPoints(calPointsList.toArray(new Integer[calPointsList.size()]));

			// If no reference value is set yet, calculateCoefficients returns early, so the
			// explicit refresh below still shows the new plateau value.
			calculateCoefficients();
			dutConductivityTableViewer.refresh();
		});
	}
}
