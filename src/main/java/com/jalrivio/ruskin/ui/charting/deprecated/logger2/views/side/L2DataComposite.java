/*
 * Side panel beside a logger chart that shows, for each data channel, the value at the chart's
 * cursor or trace line, the newest sample, and the units, plus the sample number and time above
 * the table. Cursor moves, key navigation and raw/engineering toggles arrive through
 * displayChanged, and new samples arrive through seriesChanged on the first channel.
 * updateValuesAtSample fills table column 1 and the labels, and updateLastChannelValues fills
 * column 2. Each also stores seven-decimal strings in valCopy and lastCopy, which the copy button
 * reads. Clicks on headers, rows or cells set selctionForCopy, which tells CopyListener what to
 * put on the clipboard as tab- and newline-separated text.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.side;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.Interval;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2AbstractPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.utils.DataSetUtils;
import com.jalrivio.ruskin.ui.charting.deprecated.views.SWTUtils;
import com.jalrivio.ruskin.ui.scrolling.core.IScrollableObject;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class L2DataComposite extends L2AbstractSideComposite implements SeriesChangeListener  {	
	
    private static final Logger LOG = Logger.getLogger(L2DataComposite.class);

	protected final static Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
	
	/**
	 * Holds the last position passed to updateValuesAtMouse or updateValuesAtSample; a null mouse
	 * position reuses it.
	 */
	private int lastvalue = 0;
	
	/**
	 * Parent Composite 
	 */
	private final Composite parent;	
	
	/**
	 * The composite that contains the data details views
	 */
	private Composite detailsComposite;
	
	/**
	 * The label to display the sample index
	 */
	protected Label sample;
	
	/** 
	 * The label to display the axis data label
	 */
	protected Label axisLabel;
	
	/**
	 * The label to display the time
	 */
	protected Label time;
	
	/**
	 * Cell widths measured from sample strings.
	 */
	protected int widestValueCell;
	/**
	 * Used as the width of both the value column and column 2 in setupColumns.
	 */
	protected int widestHexCell;
	protected int calibrationCoeffsSizing;
	protected int calibrationCoeffsMinSizing;
	
	/**
	 * SWT Control for displaying data values at specific times.
	 */
	protected Table dataTable;

	protected ColorRegistry colorRegistry = new ColorRegistry();
	protected Button buttonCopyTable;
	protected StringBuffer textData;
	protected TableCursor cursor;
	/**
	 * Current copy mode, compared against the four mode constants below; 0 is treated like
	 * selectCompleteTable, so a fresh panel copies the whole table.
	 */
	protected int selctionForCopy = 0;
	protected int selectCompleteTable = 1;
	protected int selectRows = 2;
	protected int selectColumn = 3;
	protected int selectCell = 4;
	/**
	 * Seven-decimal copies of the column 1 values, indexed by row, rebuilt on each
	 * updateValuesAtSample call.
	 */
	protected String[] valCopy;
	/**
	 * Seven-decimal copies of the newest value per row; an entry stays null until its channel has
	 * at least two samples.
	 */
	protected String[] lastCopy;
	/**
	 * Rows selected when the cursor landed in column 0, read by the row-copy branch of
	 * CopyListener.
	 */
	protected TableItem[] rowSelection;
	/**
	 * Row and column of the cursor cell, set only when the cursor is outside column 0; used by
	 * cell-copy mode.
	 */
	protected TableItem cellCopyRowSelection;
	protected int cellCopyColumnSelection;
	/**
	 * Column index (1 to 3) chosen by a header click, used by column-copy mode.
	 */
	protected int columnSelectedNumber;
	protected Button copy;
	
	protected RSKDataset dataset;
	protected XYDataset xydataset;
	
	protected L2AbstractPlotView plot;
	
	protected Clipboard calibrationCoeffsClipboard;

	protected Boolean isTempChannel = false;
	
	protected Composite caltabMainComp;
	protected Group newCalComp;
	protected Group currentCalComp;

	protected TableEditor editor;
	/**
	 * Ends up holding the last index of the last channel iterated in updateLastChannelValues.
	 */
	protected Integer lastItemndx = 0;
	
	
	/**
	 * Constructor for this data composite
	 * @param parent	Parent of this composite
	 * @param style		Styles for the composite
	 * @param panel		The parent chart panel
	 * @param _live		isLive instance
	 */
	public L2DataComposite(final Composite parent, final int style, final L2RuskinChartPanel panel,
							final boolean _live, final L2AbstractPlotView plotview) {
		// SWT.BORDER is always added to the caller's style.
		super(parent,  style | SWT.BORDER);
		setChartPanel(panel);
		// The chart panel has to be set first, because the dataset, the plot's first XY dataset
		// and the widgets below all come from it.
		this.dataset = (RSKDataset) this.chartPanel.getRuskinDataset();
		this.xydataset = this.chartPanel.getChart().getXYPlot().getDataset(0);
		this.plot = plotview;
		this.parent = parent;
		createMainSection();
		parent.layout();
		// One slot per channel the panel reports; updateLastChannelValues writes it by table row
		// index.
		lastCopy = new String[chartPanel.getAllChannels().size()];
		// The listener is held in a variable so that the dispose listener can remove the same
		// instance it registered.
		final IEclipsePreferences.IPreferenceChangeListener listener = this::preferenceChange;
		RBRPreferences.addPreferenceListener(listener);
		addDisposeListener(e -> RBRPreferences.removePreferenceListener(listener));

	}
	
	/**
	 * Creates the main section of this composite
	 */
	private void createMainSection() {
		/**
		 * Set the layout data for this composite
		 */
		GridData thisGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Minimum size keeps the table and labels usable when the parent shrinks the panel.
		thisGD.minimumHeight = 350;
		thisGD.minimumWidth = 280;
		setLayout(new GridLayout(1, false));		
		setLayoutData(thisGD);
		
		/**
		 * Create details composite
		 */	
		this.detailsComposite = new Composite(this, SWT.NONE);
		GridData detailsCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		this.detailsComposite.setLayout(new GridLayout(2, false));
		this.detailsComposite.setLayoutData(detailsCompositeGD);
		Label sampleLabel = new Label(this.detailsComposite, SWT.NONE);
		sampleLabel.setText(Messages.DataComposite_0);	
		
		/**
		 * Create sample label
		 */
		this.sample = new Label(this.detailsComposite, SWT.LEFT);
		this.sample.setText("-"); //$NON-NLS-1$
		this.sample.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		/**
		 * Create axis and time labels
		 */
		this.axisLabel = new Label(this.detailsComposite, SWT.NONE);
		this.axisLabel.setText(this.chartPanel.getChart().getXYPlot().getDomainAxis().getLabel());	
		
		this.time = new Label(this.detailsComposite, SWT.LEFT);
		this.time.setText("-"); //$NON-NLS-1$
		final GridData timeGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// A temporary GC measures a sample date-time string with its UTC offset, so the time label
		// is never laid out narrower than a full timestamp; the GC is disposed right after.
		final GC tmpGC = new GC(this.detailsComposite);
		timeGridData.minimumWidth = tmpGC.textExtent(TimeUtils.getDateTimeFormat()
				+ TimeUtils.getUTCOffsetString(this.dataset.getParameters().getOffsetFromUTC())).x;
		tmpGC.dispose();
		this.time.setLayoutData(timeGridData);
		
		/**
		 * Measure sample strings to size the table columns
		 */
		
		final Label sizingLabel = new Label(this.detailsComposite, SWT.NONE);
		
		//get the width for the each sampling channel value
		sizingLabel.setText("-99999.9999");
		Point widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Each sizing string is measured with a throwaway label, and 10 pixels of padding are
		// added for cell margins; the minimum-coefficient width gets no padding.
		this.widestValueCell = widestCell.x + 10;
			
		//get the width for the each sampling channel rawhex
		sizingLabel.setText("0xABCDEF");
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		this.widestHexCell = widestCell.x + 10;
				
		//get the maximum width for the calibration coefficients table
		sizingLabel.setText("-999.9999E-99");
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		this.calibrationCoeffsSizing = widestCell.x + 10;
		
		//get the minimum width for the calibration coefficients table
		sizingLabel.setText("9.9999E9");
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		this.calibrationCoeffsMinSizing = widestCell.x ;
		sizingLabel.dispose();
		
		//show the data channel and value 
		this.dataTable = new Table(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		this.dataTable.setLayoutData(gd);
				
		// The TableCursor gives per-cell selection and keyboard navigation on top of the full-row
		// table selection.
		this.cursor = new TableCursor(this.dataTable, SWT.NONE);
		
		// Columns have to exist before setupChannels writes texts into column indexes 0 to 3.
		setupColumns();
		setupChannels();

		this.dataTable.setHeaderVisible(true);
		this.dataTable.setLinesVisible(true);
				
		// On a click, the cursor is moved to the cell under the pointer by testing each column's
		// bounds in the clicked row; clicks outside any row only refresh the cursor and
		// copy-button state.
		this.dataTable.addListener(SWT.MouseDown, (SafeSwtEventListener) event -> {
			L2DataComposite.this.cursor.setVisible(L2DataComposite.this.dataTable.getSelectionCount() != 0);
			final Point pt = new Point(event.x, event.y);
			final TableItem item = L2DataComposite.this.dataTable.getItem(pt);
			if( item != null) {
				for ( int i = 0; i < L2DataComposite.this.dataTable.getColumnCount(); i ++ )	{
					final Rectangle rect = item.getBounds(i);
					if(rect.contains(pt))	{
						L2DataComposite.this.cursor.setSelection(item, i);
						break;
					}
				}
			}				

			// The copy button is enabled only while some row is selected.
			L2DataComposite.this.buttonCopyTable.setEnabled(L2DataComposite.this.dataTable.getSelectionCount() != 0);
			L2DataComposite.this.cursor.update();
			// Giving the cursor focus makes arrow keys move it, which fires the selection listener
			// below.
			L2DataComposite.this.cursor.forceFocus();
		});
		
		// Cursor moves pick the copy mode: column 0 means copy the selected rows, and any other
		// column means copy that single cell.
		this.cursor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				L2DataComposite.this.buttonCopyTable.setEnabled(true);
				L2DataComposite.this.cursor.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE)); 
				L2DataComposite.this.cursor.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK)); 
				if ( L2DataComposite.this.cursor.getColumn() == 0)	{
					L2DataComposite.this.rowSelection = L2DataComposite.this.dataTable.getSelection()	;
					// The button label switches between plural and singular row wording depending
					// on how many rows are selected.
					if (L2DataComposite.this.rowSelection.length > 1)	{
						L2DataComposite.this.buttonCopyTable.setText(Messages.DataComposite_9);
					}
					else	{
						L2DataComposite.this.buttonCopyTable.setText(Messages.DataComposite_10);
					}
					L2DataComposite.this.selctionForCopy = L2DataComposite.this.selectRows;
				}
				else	{
					L2DataComposite.this.buttonCopyTable.setText(Messages.DataComposite_14);
					L2DataComposite.this.cellCopyRowSelection = L2DataComposite.this.cursor.getRow();
					L2DataComposite.this.cellCopyColumnSelection = L2DataComposite.this.cursor.getColumn();
					L2DataComposite.this.selctionForCopy = L2DataComposite.this.selectCell;
				}
				
			}
		});
		
		this.buttonCopyTable = new Button(this, SWT.PUSH);
		final GridData copyGD = new GridData();
		copyGD.widthHint = 120;
		this.buttonCopyTable.setLayoutData(copyGD);
		this.buttonCopyTable.setText(Messages.DataComposite_18);
		this.buttonCopyTable.setEnabled(false);

        this.buttonCopyTable.addSelectionListener(new CopyListener());
          
        // Only the first channel is observed; each change it reports refreshes the newest-value
        // column for all rows.
        this.dataset.getChannel(0).addChangeListener(this);
        addDisposeListener(e -> this.dataset.getChannel(0).removeChangeListener(this));
        // Fills the table from the stored position (0 at construction) so it starts with either
        // values or dashes.
        this.updateValuesAtMouse(null);
        
        layout(true);
		layout();
		this.parent.layout();

	}

	@Override
	public void displayChanged(DisplayChangeEvent event) {
        // Events can still arrive after the widget is disposed, and touching its labels then would
        // throw.
        if (isDisposed()) {
            return;
        }
        switch (event.getType()) {
        case CURSOR:
        {
            // For CURSOR events the payload carried on the event type is a pixel position, which
            // is turned into a sample in updateValuesAtMouse.
            final Integer value = (Integer) event.getType().getValue();
            this.updateValuesAtMouse(value);
            break;
        }
        case KEY:
        {
            final IScrollableObject sco = event.getSco();
            if (sco != null) {
                // Key navigation moves the panel's vertical trace line, and its item index is used
                // directly as the sample index; a null index leaves the table unchanged.
                final Integer traceline = ((L2RuskinChartPanel)sco).getVerticalTraceLineItem();
                if (traceline != null) {
                    this.updateValuesAtSample(traceline);
                }

            }
            break;
        }
        // Switching between raw and engineering channels rebuilds the table.
        case RAW_TOGGLE:
        	resetTable();
        	break;
		default:

			break;
		}
    }

	/**
	 * Hides this composite and excludes it from the parent's layout.
	 */
	public void hideDataComposite()
	{
		setVisible(false);
		// Width hint 0 together with exclude makes GridLayout give this composite no space at all,
		// so the parent's other children take the room.
		final GridData folderGD = new GridData();
		folderGD.widthHint = 0;
		folderGD.exclude = true;
		setLayoutData(folderGD);
		layout(true);
		this.parent.layout(true);
	}

	/**
	 * Listens to the key-value store for preference changes.
	 * @param event The PreferenceChangeEvent
	 * */
	public void preferenceChange(final IEclipsePreferences.PreferenceChangeEvent event) {
		// A changed channel-colour key recolours every row that uses that key. Rows are matched by
		// position modulo the number of keys, the same mapping setupChannels uses to assign
		// colours.
		if(isDisposed()) {
			return;
		}
		final String key = event.getKey();
		// Keys that are not channel colour keys give index -1 and change no rows, but the cursor
		// is still redrawn.
		final List<String> keys = Arrays.asList(RBRPreferences.getChannelKeys());
		final int index = keys.indexOf(key);
		if (index >= 0) {
			final TableItem[] items = this.dataTable.getItems();
			for (int i = 0; i < items.length; i++) {
				// For example, with 8 colour keys, a change to key index 2 recolours rows 2, 10,
				// 18 and so on.
				if (i % RBRPreferences.getChannelKeys().length == index) {
					// The new value is parsed as an RGB string, and a new Color is built on the
					// same device as the row's current colour.
					final RGB rgb = StringConverter.asRGB((String) event.getNewValue());
					final Color color = new Color(items[i].getForeground().getDevice(), rgb);
					LOG.info(color.getRGB());
					items[i].setForeground(color);
				}
			}
		}

		if (this.cursor != null) {
			this.cursor.update();
			this.cursor.redraw();
		}
	}

	/**
	 * Rebuilds the table columns and channel rows.
	 */
	public void resetTable() {
		// Columns are rebuilt before rows, because setupChannels writes into all four columns.
		this.setupColumns();
		this.setupChannels();
	}

	/**
	 * The series of samples of the first dataset changed
	 * @param event
	 */
	@Override
	public void seriesChanged(SeriesChangeEvent event) {
		//We've been notified that there has been a change to the data so
		//update our last sample view with the latest data.
		this.updateLastChannelValues();
	}

	@Override
	public void setDepthMode(Boolean depthMode) {
	}

	/**
	 * Sets up the channels
	 * */
	private void setupChannels() {
		// Existing rows are disposed first, so calling this again after a raw toggle replaces the
		// rows and does not append to them.
		for (final TableItem item : this.dataTable.getItems()) {
			item.dispose();
		}

		final List<IRuskinChannel> allChannels = this.dataset.getAllEngineeringChannels();
		for (final IRuskinChannel channel : allChannels) {
			final TableItem item = new TableItem(this.dataTable, SWT.NONE);
			// Column 0 holds the 1-based row number; CopyListener later matches rows by comparing
			// this text with a counter.
			item.setText(0, String.valueOf(allChannels.indexOf(channel) + 1));
			// Columns 1 and 2 start as dashes until a sample position or a new sample fills them.
			for (int j = 1; j < 3; j++) {
				item.setText(j, "-"); //$NON-NLS-1$
			}
 			
			item.setText(3, channel.getUnits());

			// Colour keys are used in a cycle, so row n takes key n modulo the key count.
			final String key = RBRPreferences.getChannelKeys()[allChannels.indexOf(channel)
					% RBRPreferences.getChannelKeys().length];
			Color color = this.colorRegistry.get(key);
			// The registry entry is created on first use or replaced if its colour was disposed,
			// so rows always get a live Color.
			if (color==null || color.isDisposed()) {
				this.colorRegistry.put(key, RBRPreferences.getColorForKey(key));
				color = this.colorRegistry.get(key);
			}
 			item.setForeground(color);
		}
	}

	/**
	 * Sets up the columns
	 * */
	private void setupColumns() {
		// Old columns are disposed so that repeated calls always leave exactly four columns.
		for (final TableColumn column : this.dataTable.getColumns()) {
			column.dispose();
		}	
		int columnIndex = 0;


		
		// Clicking the "#" header selects every row and switches to whole-table copy mode.
		TableColumn sampleNum = new TableColumn(this.dataTable, SWT.RIGHT);
        sampleNum.setText("#");
        sampleNum.setWidth(22);
        sampleNum.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		L2DataComposite.this.buttonCopyTable.setText(Messages.DataComposite_28);
        		L2DataComposite.this.buttonCopyTable.setEnabled(true);
        		L2DataComposite.this.dataTable.setSelection(L2DataComposite.this.dataTable.getItems());
        		L2DataComposite.this.selctionForCopy =L2DataComposite.this.selectCompleteTable;
        	}
        });
        TableColumn samplValue = new TableColumn(this.dataTable, SWT.RIGHT );
        columnIndex++;
        samplValue.setText(Messages.DataComposite_32);
        samplValue.setWidth(this.widestValueCell);
        // Each of the other headers passes its own column index (1, 2, 3) to ColumnSelection for
        // column-copy mode.
        samplValue.addSelectionListener(new ColumnSelection(Messages.DataComposite_33 , columnIndex));
        
        final TableColumn rawHexChannnel = new TableColumn(this.dataTable, SWT.RIGHT );
        columnIndex++;
        rawHexChannnel.setText(Messages.DataComposite_34);
        rawHexChannnel.setWidth(this.widestValueCell);
        rawHexChannnel.addSelectionListener(new ColumnSelection(Messages.DataComposite_35 , columnIndex)); 
        
        final TableColumn lastSample = new TableColumn(this.dataTable, SWT.RIGHT);
        columnIndex++;
        lastSample.setText(Messages.DataComposite_42);			
		lastSample.setWidth(50);
        lastSample.addSelectionListener(new ColumnSelection(Messages.DataComposite_43 , columnIndex));
        
        
        // A FocusOut event is sent to this composite's listeners after the columns are rebuilt.
        this.notifyListeners(SWT.FocusOut, new Event());

	}
	
	/**
	 * Sets the list of string values to the data table at a specific column.
	 * @param vals The string values to be set at a specific column.
	 * @param column - The column of the table to add the values.
	 * */
	private void setValues(final String[] vals, int column) {
		// Row i receives vals[i], so vals has to be in table row order and no longer than the item
		// count, or getItem throws.
		for (int i = 0; i < vals.length; i++) {
			if (this.dataTable != null) this.dataTable.getItem(i).setText(column, vals[i]);
		}
	}

	/**
	 * Shows this composite and includes it in the parent's layout.
	 */
	public void showDataComposite() {
		setVisible(true);
		
		// A fresh GridLayout and fill data undo the exclude and zero width set by
		// hideDataComposite.
		final GridLayout folderLayout = new GridLayout();
		setLayout(folderLayout);
		final GridData folderGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		folderGD.exclude = false;
		setLayoutData(folderGD);
		
		layout(true);
		this.parent.layout(true);
	}

	/**
	 * This puts the last channel values in the data composite. If the formatting of this number is changed it should also be changed in updateValuesAtSample().
	 */
	public void updateLastChannelValues() {	
		// Raw channels are shown with 7 decimals and engineering channels with 4, while the
		// clipboard copy always uses 7; for example 12.345678 is shown as "12.3457" and copied as
		// "12.3456780".
		String valueFormat = chartPanel.isRawChannels() ? "%.7f" : "%.4f";
		final List<L2RuskinChannel> showedChannels = this.dataset.getChannels();
        int i = 0;
        for(L2RuskinChannel channel : showedChannels) {

        	
        	// The newest sample is at itemCount - 1; a channel needs at least two samples before
        	// its row is written, since index 0 is skipped.
        	Integer ndx = channel.getItemCount()-1;
        	lastItemndx = ndx;
			if(ndx > 0) {
				final Double val = (Double) channel.getY(ndx);
				final int item = i;		
				final String valueText = String.format(Locale.ENGLISH, valueFormat, val);
				// The copy text is stored per row in lastCopy, so copying gives full precision
				// even when the cell shows fewer digits.
				final String copyText = String.format(Locale.ENGLISH, "%.7f", val);
										 
				this.dataTable.getItem(item).setText(2, valueText);
				lastCopy[item] = copyText;
			}
			i ++;
		}
		
		// Passes the panel the item count of the last channel in the list (last index plus one).
		getChartPanel().setLastvalue(lastItemndx + 1);
		
		if (this.cursor != null) {
			this.cursor.update();
			this.cursor.redraw();
		}
	}

	@Override
	public void updateValuesAtMouse(Integer mousePos) {
		int pos;
		// Without a new position the stored one is reused, so a null call refreshes the table
		// where it was.
		if (mousePos==null) {
			pos = this.lastvalue;
		} else {
			pos = mousePos;
			this.lastvalue = mousePos;
		}

		
		// In channel plot mode the domain axis runs along the left edge, so the pixel has to be
		// converted against that edge instead of the bottom.
		RectangleEdge edge = getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
		ValueAxis axis = getChartPanel().getChart().getXYPlot().getDomainAxis();	
		Rectangle2D area = SWTUtils.toAwtRectangle(getChartPanel().getScreenDataArea());
		// The pixel is turned into a domain value inside the on-screen data area, then snapped to
		// the nearest sample index of the plot.
		double sampleValue = axis.java2DToValue(pos, area, edge);
		final int item = DataSetUtils.findNearestSampleValue(this.chartPanel.getChart().getXYPlot(), sampleValue);
		this.updateValuesAtSample(item);
	}

	/**
	 * @param sampleIndex The value of the sample location for making updates
	 */
	public void updateValuesAtSample(int sampleIndex) {
		// Stores the index and fills column 1, the sample-number label and the time label for that
		// index; a negative index blanks all of them. Rows follow the order of
		// dataset.getChannels().
		this.lastvalue = sampleIndex;
		
		String valueFormat = chartPanel.isRawChannels() ? "%.7f" : "%.4f";
		
		final XYPlot xyplot = this.chartPanel.getChart().getXYPlot();
		
		// Without any XY dataset there is no X value to read, so nothing is updated.
		if(xyplot.getDatasetCount() < 1)
		{
			return;
		}
		final XYDataset dset = xyplot.getDataset(0);

		final List<L2RuskinChannel> channels = this.dataset.getChannels();
		final int count = channels.size();
		int i = 0;
		String[] vals = new String[count];
		this.valCopy = new String[count];
		
		if (sampleIndex < 0) {
			/**
			 * If no sample index value, just make all the value "-".
			 */
			for (; i < vals.length; i++) {
				vals[i] = "-"; //$NON-NLS-1$
				if (this.sample != null && this.time != null) {
					this.sample.setText("-"); //$NON-NLS-1$
					this.time.setText("-"); //$NON-NLS-1$
				}
			}
		} else {
			
			/**
			 * If the first break in time is at or before the logging start we have to remove that
			 * time break as it will incorrectly increase the time break detection.
			 */
			List<Interval> timeBreaks = this.dataset.getBreaks();
			// A first break that begins at or before the logging start is dropped, since it would
			// otherwise be counted for every sample.
			if(!timeBreaks.isEmpty()) {
				if(this.dataset.getLoggingStart() >= timeBreaks.get(0).getStart()) {
					timeBreaks.remove(0);
				}
			}
			
			// Counts the remaining breaks that start at or before this sample's X value, for use
			// in the sample number below.
			double sampleIndexTime = dset.getX(0, sampleIndex).doubleValue();
			int breakCount = 0;
			for(Interval timeBreak : timeBreaks) {
				if(timeBreak.getStart() <= sampleIndexTime) {
					breakCount++;
				}
			}
    		LOG.trace("Setting data view sample to sampleIndex " + sampleIndex + " - breakCount " + breakCount);

			if (this.sample != null) {
				// The shown sample number is the dataset's first sample index plus the plot index
				// minus breaks passed; for example first index 1, plot index 10 and 2 breaks give
				// 9.
				this.sample.setText(String.valueOf(this.dataset.getFirstSampleIndex() + sampleIndex - breakCount)); //$NON-NLS-1$
			}
			if (!chartPanel.isChannelPlotMode()) {
				final double timevalue = xyplot.getDataset(0).getX(0, sampleIndex).doubleValue();
				
				if (this.time != null) {
					this.time.setText(TimeUtils.formatInstantWithMillisecondAndOffset((long) timevalue, dataset.getParameters().getOffsetFromUTC()));
				}
			}
			
			// Stays true only if no channel has a real value at this index, in which case the
			// sample and time labels are reset to dashes below.
			Boolean blankTimeAndSampleNumber = true;
			for(L2RuskinChannel channel : channels) {
				if(channel.getItemCount() > sampleIndex) {
					final Number value = channel.getY(sampleIndex);
					// Null and NaN both show as a dash, and the dash is also stored as the copy
					// text.
					if ((value == null) || value.equals(Double.NaN)) {
						vals[i] = "-"; //$NON-NLS-1$
						this.valCopy[i] = "-" ;
					}
					else	{
						blankTimeAndSampleNumber = false;

						vals[i] = String.format(Locale.ENGLISH, valueFormat, value); 
						
						
						// The clipboard text keeps 7 decimals whatever the displayed precision is.
						this.valCopy[i] = String.format(Locale.ENGLISH, "%.7f", value); 
					}
				} else {
					vals[i] = "-"; //$NON-NLS-1$
				}
				i += 1;
			}
			// A position where every channel is empty shows no sample number or time, even though
			// the index was valid.
			if(blankTimeAndSampleNumber) {
				if(this.sample != null) {
					this.sample.setText("-"); //$NON-NLS-1$
				}
				if(this.time != null) {
					this.time.setText("-"); //$NON-NLS-1$
				}
			}
		}
		// Only column 1 is written here; column 2 is left to updateLastChannelValues.
		this.setValues(vals, 1);
		if (this.cursor != null) {
			this.cursor.update();
			this.cursor.redraw();
		}
		
	}
	
	/**
	 * Builds clipboard text for the current copy mode. Cells are tab-separated and rows
	 * newline-separated, with no newline after the last row. Value and newest-value cells take
	 * their seven-decimal copies, not the shown text.
	 */
	private class CopyListener extends SelectionAdapter {
		
		/**
		 * Columns are tested in order 1, 2 and 3, and only the one equal to
		 * cellCopyColumnSelection is appended; column 0 appends nothing.
		 */
		private void copySelectedCell(int rowNumber)	{

			TableItem dataSelected = L2DataComposite.this.dataTable.getItem(rowNumber);
			int column = 0;
			column++;
			if (column == L2DataComposite.this.cellCopyColumnSelection )	{
				
				String txtToCopy = getCopyValue(dataSelected.getText(column), rowNumber );

				L2DataComposite.this.textData.append(txtToCopy);	
				return;
			}
			column++;
			if (column == L2DataComposite.this.cellCopyColumnSelection )	{
				
				String txtToCopy = getCopyLast(dataSelected.getText(column), rowNumber);
				L2DataComposite.this.textData.append(txtToCopy);
				return;
			}
			column++;
			if (column == L2DataComposite.this.cellCopyColumnSelection )	{
				
				String txtToCopy = dataSelected.getText(column);
				L2DataComposite.this.textData.append(txtToCopy);
			}
		}

		
		/**
		 * One row becomes number, value, newest value and units, joined by tabs, with no trailing
		 * tab.
		 */
		private void copySelectedRow(int rowNumber)	{
			TableItem dataSelected = L2DataComposite.this.dataTable.getItem(rowNumber);
			int column = 0;
			L2DataComposite.this.textData.append(dataSelected.getText(column));
			column++;
			String txtToCopy = "\t" +getCopyValue(dataSelected.getText(column), rowNumber);
			L2DataComposite.this.textData.append(txtToCopy);
			column++;
			txtToCopy = "\t" +getCopyLast(dataSelected.getText(column), rowNumber);
			L2DataComposite.this.textData.append(txtToCopy);
			column++;
			txtToCopy = "\t" +dataSelected.getText(column);
			L2DataComposite.this.textData.append(txtToCopy);
			
			
		}
		
		/**
		 * The shown text is not used; the stored seven-decimal newest value is returned, or a dash
		 * if the row never had one.
		 */
		private String getCopyLast (String cellValue, int rowNumber)	{
			if (L2DataComposite.this.lastCopy[rowNumber] == null)	{
				return "-";
			}
			return L2DataComposite.this.lastCopy[rowNumber];
		} 
		
		/**
		 * A shown dash is copied as a dash; any other value is replaced by the row's seven-decimal
		 * copy from valCopy.
		 */
		private String getCopyValue (String cellValue, int rowNumber)	{
			if (cellValue.equals("-"))	{
				return cellValue;
			}
			
			return L2DataComposite.this.valCopy[rowNumber];
		} 
		
		public void widgetSelected(SelectionEvent e) {
			// A new Clipboard and a new text buffer are made for each click, so earlier copies
			// never leak into this one.
			Clipboard clipBoard = new Clipboard(L2DataComposite.this.dataTable.getDisplay());
			L2DataComposite.this.textData = new StringBuffer();
			int numberOfRows = L2DataComposite.this.dataTable.getItemCount();
			// Mode 0 (nothing chosen yet) and whole-table mode both copy every row in table order.
			if (( L2DataComposite.this.selctionForCopy == 0) || (L2DataComposite.this.selctionForCopy == L2DataComposite.this.selectCompleteTable) )	{
				for (int i = 0; i < numberOfRows; i ++)	{
					copySelectedRow(i);
					if (i != numberOfRows -1) {
						L2DataComposite.this.textData.append("\n");
					}
				}
			}
			else if (L2DataComposite.this.selctionForCopy == L2DataComposite.this.selectRows)	{
				// Each selected item is found by matching its column 0 number, and the search
				// starts after the last matched row; for example, selected rows numbered 2 and 5
				// copy table indexes 1 and 4.
				int tmpLastRow = 0;
				for (int i = 0; i < L2DataComposite.this.rowSelection.length; i ++)	{
					for (int j = tmpLastRow+1; j <= numberOfRows; j ++)	{
						if (L2DataComposite.this.rowSelection[i].getText().equals("" + j))	{
							tmpLastRow = j;
							copySelectedRow(j-1);
							break;
						}
					}
					if (i != L2DataComposite.this.rowSelection.length -1) {
						L2DataComposite.this.textData.append("\n");
					}
				}	
				
			}
			else if  (L2DataComposite.this.selctionForCopy == L2DataComposite.this.selectCell)	{
				// The cursor's row item is found by its 1-based number, and only that one cell is
				// copied.
				for (int i = 1; i <= numberOfRows; i ++)	{
					if (L2DataComposite.this.cellCopyRowSelection.getText().equals(""+i) )	{
						copySelectedCell(i-1);
							break;
					}
				}
				
			}
			else  if (L2DataComposite.this.selctionForCopy == L2DataComposite.this.selectColumn)	{

				// Only the column equal to columnSelectedNumber is copied; it goes through the
				// same value, newest-value or plain-text rule used for cells.
				int column = 0;
				column++;
				if (column == L2DataComposite.this.columnSelectedNumber )	{
					for (int i = 0; i < numberOfRows; i ++ )	{
						TableItem dataSelected = L2DataComposite.this.dataTable.getItem(i);
						String txtToCopy = getCopyValue( dataSelected.getText(column), i);
						L2DataComposite.this.textData.append(txtToCopy);
						if (i != numberOfRows -1) {
							L2DataComposite.this.textData.append("\n");
						}
						
					}
				}
				column++;
				if (column == L2DataComposite.this.columnSelectedNumber )	{
					for (int i = 0; i < numberOfRows; i ++ )	{
						TableItem dataSelected = L2DataComposite.this.dataTable.getItem(i);
						String txtToCopy =getCopyLast(dataSelected.getText(column),i);
						L2DataComposite.this.textData.append(txtToCopy);
						if (i != numberOfRows -1) {
							L2DataComposite.this.textData.append("\n");
						}
					}
				}
				column++;
				if (column == L2DataComposite.this.columnSelectedNumber )	{
					for (int i = 0; i < numberOfRows; i ++ )	{
						TableItem dataSelected = L2DataComposite.this.dataTable.getItem(i);
						L2DataComposite.this.textData.append(dataSelected.getText(column));
						if (i != numberOfRows -1) {
							L2DataComposite.this.textData.append("\n");
						}
					}
					
				}

			}

			// The text is put on the system clipboard as plain text.
			TextTransfer textTransfer = TextTransfer.getInstance();
			clipBoard.setContents(new Object[] {L2DataComposite.this.textData.toString()}, new Transfer[] {textTransfer});
		
		}
	};
	
	/**
	 * Handles a click on a value, newest or units column header: it sets the button label, moves
	 * the selection and cursor to the top of that column and switches to column-copy mode.
	 */
	protected class ColumnSelection extends SelectionAdapter {
		private final String columnHeader;
		private final int columnNumber;
		public ColumnSelection(final String header, final int number) {
			this.columnHeader = header;
			this.columnNumber = number;
		}

		@Override
		public void widgetSelected(final SelectionEvent e) {
			L2DataComposite.this.buttonCopyTable.setText(this.columnHeader);
			L2DataComposite.this.buttonCopyTable.setEnabled(true);
			// Selecting row 0 keeps a row selected so the cursor can be placed in the chosen
			// column.
			L2DataComposite.this.dataTable.setSelection(0);
			L2DataComposite.this.cursor.setSelection(0, this.columnNumber);
			L2DataComposite.this.selctionForCopy = L2DataComposite.this.selectColumn;
			L2DataComposite.this.columnSelectedNumber = this.columnNumber;
		}

	};

}
