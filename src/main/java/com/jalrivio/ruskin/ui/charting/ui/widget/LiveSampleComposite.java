/*
 * Shows, for one charting model, whether a live capture is running, the selected sample's number
 * and time, and a per-channel table with a column for the selected ("current") sample, a column
 * for the latest sample, and units. The constructor builds the widgets and adds one row per
 * channel, tagging each row with its channel id so later updates can find it.
 * DatasetChartingModelSampleSelectedEvent updates the current column, and callers push latest
 * samples through setLatestSampleValues. Each update refreshes the capture text and recomputes the
 * scroll limits. On dispose the event manager is released and the model cleared, so later updates
 * do nothing.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelSampleSelectedEvent;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.SWTUtils;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.builders.tables.RBRTableColumnBuilder;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * This class renders a summary list of the most recent sampling values.
 * It listens to the DatasetChartingModelSampleSelectedEvent and updates itself.
 */
public class LiveSampleComposite extends Composite {

	private static final Logger LOG = Logger.getLogger(LiveSampleComposite.class);

	/**
	 * Column indexes follow the order in which the constructor builds the four columns; changing
	 * that order means changing these too.
	 */
	private static final int ID_COLUMN = 0;
	private static final int CURRENT_SAMPLE_COLUMN = 1;
	private static final int LATEST_SAMPLE_COLUMN = 2;
	private static final int UNITS_COLUMN = 3;

	/**
	 * Placeholder shown wherever there is no value yet, or no sample.
	 */
	private static final String EMPTY_DASH = "--";

	/**
	 * Label prefixes are built once, when the class loads, from the localized messages.
	 */
	private static String SAMPLE_NUMBER = Messages.LiveSampleComposite_SAMPLE + " #: ";
	private static String TIME = Messages.LiveSampleComposite_TIME + ": ";

	private final ScrolledComposite scrollable;
	private final Composite content;
	private final Text capture;
	private final Label sampleText;
	private final Label timeText;
	private final RBRTable table;

	/**
	 * Row foreground colors are allocated through this manager, which is backed by the JFace
	 * resource registry.
	 */
	private final ResourceManager resources = new LocalResourceManager(JFaceResources.getResources());

	/**
	 * -1 means no selected sample, and the capture text then shows a dash; sampleCount holds the
	 * model's sample count as of the last latest-sample update.
	 */
	private long sampleNumber = -1;
	private long sampleCount = 0;

	private final EventManager eventManager = new EventManager(this);
	private DatasetChartingModel model;
	/**
	 * Constructor for LiveSampleComposite
	 * @param parent The parent of this composite.
	 * @param style The style of this composite.
	 * @param model The charting model whose samples are shown.
	 */
	public LiveSampleComposite(final Composite parent, int style, DatasetChartingModel model) {
		// The model must be non-null here, because the channel rows are read from it further down.
		super(parent, style);
		
		this.model = model;

		// Release the event subscriptions and the model when disposed
		addListener(SWT.Dispose , event -> {
			eventManager.dispose();
			// Clearing the model makes isValidStateForEvent reject late events, and it makes
			// updateCaptureText and setSampleValues return early.
			setModel(null);
		});

		setLayout(new FillLayout());
		// The panel color from the Swing look and feel is converted to an SWT Color, which is
		// disposed along with the scrolled composite.
		final Color background = SWTUtils.toSwtColor(getDisplay(), UIManager.getColor("Panel.background"));

		scrollable = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
		// INHERIT_FORCE makes every child paint with this background, so the transparent labels
		// and text show the panel color.
		scrollable.setBackgroundMode(SWT.INHERIT_FORCE);
		scrollable.setBackground(background);
		scrollable.addListener(SWT.Dispose , event -> background.dispose());

		// All visible widgets sit in this composite, and its packed size becomes the scrolled
		// composite's minimum size in updateScrollLimits.
		content = new Composite(scrollable, SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		content.setLayout(new GridLayout(1, true));

		capture = new Text(content, SWT.MULTI | SWT.READ_ONLY | SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		capture.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		final Composite details = new Composite(content, SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		// Two columns, each pairing a fixed label with the value label beside it.
		details.setLayout(new GridLayout(2, false));
		details.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label sampleLabel = new Label(details, SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		sampleLabel.setText(SAMPLE_NUMBER);
		sampleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		sampleText = new Label(details, SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		sampleText.setText(EMPTY_DASH);
		sampleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label timeLabel = new Label(details, SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		timeLabel.setText(TIME);
		timeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		timeText = new Label(details, SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		timeText.setText(EMPTY_DASH);
		timeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		table = new RBRTable(content, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

		// Columns are created in the order that ID_COLUMN through UNITS_COLUMN index; the widths
		// given are minimums.
		RBRTableColumnBuilder.getTableColumn(table, SWT.CENTER)
				.withText("#")
				.withMinimumColumnWidth(25)
				.isResizable(true)
				.build();
		RBRTableColumnBuilder.getTableColumn(table, SWT.RIGHT)
				.withText(Messages.DataComposite_32)
				.withMinimumColumnWidth(110)
				.withAutoResizing()
				.build();
		RBRTableColumnBuilder.getTableColumn(table, SWT.RIGHT)
				.withText(Messages.DataComposite_34)
				.withMinimumColumnWidth(110)
				.withAutoResizing()
				.build();
		RBRTableColumnBuilder.getTableColumn(table, SWT.CENTER)
				.withText(Messages.DataComposite_42)
				.withMinimumColumnWidth(85)
				.withAutoResizing()
				.build();

		// One row per channel, colored like that channel in the charts. The row data is the
		// channel id, boxed as an Integer, which getTableItemForChannel matches on.
		for (Channel channel: getModel().getChannels()) {
			java.awt.Color color = SwtChart.getColorForChannel(channel.getId());

			TableItem item = new TableItem(table, SWT.NONE);
			// The AWT color's red, green and blue are copied into an RGB, so the resource manager
			// can create an SWT color from it.
			item.setForeground(resources.createColor(ColorDescriptor.createFrom(new RGB(color.getRed(), color.getGreen(), color.getBlue()))));
			item.setText(ID_COLUMN, Integer.toString(channel.getId()));
			item.setText(CURRENT_SAMPLE_COLUMN, EMPTY_DASH);
			item.setText(LATEST_SAMPLE_COLUMN, EMPTY_DASH);
			item.setText(UNITS_COLUMN, channel.getUnits());
			item.setData(channel.getId());
		}

		table.setHeaderVisible(true);
		table.pack();

		// The content has to be set before updateScrollLimits, which packs it and sizes the scroll
		// area to it.
		scrollable.setContent(content);
		table.setTopIndex(0);
		table.showSelection();
		updateScrollLimits();

		// Moving or resizing the composite asks the scrolled area to lay out again.
		this.addControlListener(new ControlListener() {

			@Override
			public void controlMoved(ControlEvent e) {
				scrollable.requestLayout();
			}

			@Override
			public void controlResized(ControlEvent e) {
				scrollable.requestLayout();
			}

		});

		updateCaptureText();
	}

	@Subscribe
	public void selectedSampleIndexHandler(DatasetChartingModelSampleSelectedEvent event) {
		// Events are ignored after dispose, when there is no model, or when they come from another
		// datasource. Failures are logged by message only.
		if (isValidStateForEvent() && getModel().getDatasource().equals(event.getDatasource())) {
			try {
				// The sample shown is the one the model's sample manager reports as selected, not
				// a value carried by the event.
				setCurrentSampleValues(getModel().getSampleManager().getSelectedSample());
			} catch (Exception e) {
				LOG.error("Failed to handle selected sample:" + e.getMessage());
			}
		}
	}

	private DatasetChartingModel getModel() {
		return model;
	}

	public double getOffset() {
		return offset;
	}

	/**
	 * This is an int from the model, widened into the long sampleCount field.
	 */
	private int getSampleCount() {
		return getModel().getNumberOfSamples();
	}

	private int getSelectedSampleIndex() {
		return getModel().getSelectedSampleIndex();
	}

	private Table getTable() {
		return table;
	}

	private boolean isValidStateForEvent() {
		return model != null && !isDisposed();
	}

	/**
	 * Clears the current sample values and details, storing the
	 * supplied time offset for later use.
	 * @param offset The time offset to use when computing time.
	 */
	public void setCurrentSampleValues(double offset) {
		// Stores the offset for later time formatting, then blanks the time, the sample number and
		// the current column of every row.
		this.offset = offset;
		setDetailsFromSample(null);
		setSampleValues(null, null, CURRENT_SAMPLE_COLUMN);
	}
	/**
	 * Store the supplied 'sample' as the current sample that was found at the
	 * location provided by the viewable charts.
	 * @param s The Sample to use when updating the current sample.
	 */
	public void setCurrentSampleValues(Sample s) {
		if (s != null) {
			// The model's calculate step runs on the sample before its readings are read into the
			// table.
			getModel().calculate(s);
		}
		setDetailsFromSample(s);
		setSampleValues(s, null, CURRENT_SAMPLE_COLUMN);
	}
	/**
	 * Fetches and populates the sample and time details from the given sample.
	 * @param sample The sample to use when updating the fields.
	 */
	protected void setDetailsFromSample(Sample sample) {
		if (sample == null) {
			// With no sample, the number resets to -1 (shown as a dash) and the time shows a dash.
			sampleNumber = -1;
			timeText.setText(EMPTY_DASH);
		} else {
			// The number shown is the model's selected sample index, not a value taken from the
			// sample itself.
			sampleNumber = getSelectedSampleIndex();
			// The timestamp is formatted using the offset last passed to setOffset or
			// setCurrentSampleValues(double).
			timeText.setText(TimeUtils.formatInstantWithMillisecondAndOffset(sample.getTimestamp(), offset));
		}
		updateCaptureText();
	}
	/**
	 * Store the supplied sample as the latest sample.
	 * @param newLatestSample The new Sample.
	 */
	public void setLatestSampleValues(Sample newLatestSample) {
		setLatestSampleValues(newLatestSample, null);
	}
	/**
	 * Store the supplied sample as the latest sample.
	 * @param newLatestSample The new Sample.
	 * @param markers The markers for the new sample, or null to look them up.
	 */
	public void setLatestSampleValues(Sample newLatestSample, List<Marker> markers) {
		// Without a model nothing changes, not even the stored sample count.
		if (getModel() == null) {
			return;
		}
		if (newLatestSample == null) {
			sampleCount = 0;
		} else {
			// A null sample resets the count to 0; otherwise the count is read from the model's
			// current number of samples.
			sampleCount = getSampleCount();
			getModel().calculate(newLatestSample);
		}
		setSampleValues(newLatestSample, markers, LATEST_SAMPLE_COLUMN);
	}

	public void setModel(DatasetChartingModel model) {
		this.model = model;
		updateCaptureText();
		// The table is rebuilt only for a non-null model, so clearing the model leaves the
		// existing rows in place.
		Optional.ofNullable(model).ifPresent(this::updateTable);
	}

	private void updateTable(DatasetChartingModel model) {
		if(table != null && !table.isDisposed()) {
			// Redraw is turned off while rows are replaced, and the finally block turns it back on
			// even if the rebuild throws.
			table.setRedraw(false);
			try{
				// Rows are rebuilt exactly as in the constructor, so both the current and latest
				// columns go back to dashes.
				table.removeAll();

				for (Channel channel: model.getChannels()) {
					java.awt.Color color = SwtChart.getColorForChannel(channel.getId());

					TableItem item = new TableItem(table, SWT.NONE);
					item.setForeground(resources.createColor(ColorDescriptor.createFrom(new RGB(color.getRed(), color.getGreen(), color.getBlue()))));
					item.setText(ID_COLUMN, Integer.toString(channel.getId()));
					item.setText(CURRENT_SAMPLE_COLUMN, EMPTY_DASH);
					item.setText(LATEST_SAMPLE_COLUMN, EMPTY_DASH);
					item.setText(UNITS_COLUMN, channel.getUnits());
					item.setData(channel.getId());
				}

				table.pack();
				table.setTopIndex(0);
				table.showSelection();
			} finally {
				table.setRedraw(true);
			}
		}
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	/**
	 * Stores the latest sample into all of the tables rows to the corresponding sample value.
	 * @param latestSample The newest sample.
	 * @param sampleMarkers The markers with the newest sample.
	 * @param sampleColumn The sample column to update.
	 */
	protected void setSampleValues(Sample latestSample, List<Marker> sampleMarkers, int sampleColumn) {
		// Nothing is done before any rows exist, since values can only be written into existing
		// rows.
		if (getModel() == null || isDisposed() || getTable().getItems().length == 0) {
			return;
		}

		updateCaptureText();

		// The marker set is looked up once per update and shared by all channels.
		final Set<Marker> markers = getMarkersForSample(latestSample, sampleMarkers);

		for (final Channel channel : getModel().getChannels()) {
			// Rows are found by a linear search for each channel, so a channel with no row is
			// skipped.
			final TableItem item = getTableItemForChannel(channel);
			if (item != null) {
				setTableItemTextFromSample(item, sampleColumn, channel, latestSample, markers);
				// An additional update is done for the units
				// here because units can change over time.
				item.setText(UNITS_COLUMN, channel.getUnits());
			}
		}
	}

	private TableItem getTableItemForChannel(Channel channel) {
		for (int i = 0; i < table.getItemCount(); i++) {
			TableItem item = table.getItem(i);
			// The row data is the boxed channel id, so equals compares it against the boxed result
			// of getId.
			if (item.getData().equals(channel.getId())) {
				return item;
			}
		}
		return null;
	}

	private Set<Marker> getMarkersForSample(Sample sample, List<Marker> sampleMarkers) {
		if (sample == null) {
			// With no sample there are no markers to show; a null sample still clears the column
			// through the empty set.
			return new TreeSet<Marker>();
		}

		if (sampleMarkers != null) {
			// Supplied markers are used as given; otherwise they are fetched from the marker
			// manager by the sample's timestamp. A TreeSet keeps them in Marker's natural order.
			return new TreeSet<Marker>(sampleMarkers);
		}

		return new TreeSet<Marker>(getModel().getMarkerManager().getMarkers(sample.getTimestamp()));
	}

	private void setTableItemTextFromSample(final TableItem item, int column, final Channel channel, final Sample sample, final Set<Marker> markers) {
		if (sample == null) {
			// With no sample the column shows a dash; with a marker for this channel its title
			// replaces the reading; otherwise the reading is shown.
			item.setText(column, EMPTY_DASH);
		} else {
			final double value = sample.getReading(channel.getIndex());
			final Marker marker = getMarkerForChannel(channel, markers);
			if (marker == null) {
				// When raw channels are on, the reading's float bit pattern is added as eight hex
				// digits; for example 1.0 gives "1.0000000 (3F800000)".
				String raw = (getModel().isRawChannels() ? String.format(" (%08X)", Float.floatToIntBits((float)value)) : ""); //$NON-NLS-1$ $NON-NLS-2$
				// Every non-finite value, meaning NaN or either infinity, is shown as "NaN";
				// finite values get seven decimals.
				final String string = Double.isFinite(value) ? String.format("%.7f%s", value, raw) : "NaN"; //$NON-NLS-1$
				item.setText(column, string);
			} else {
				item.setText(column, marker.getTitle());
			}
		}
	}

	private Marker getMarkerForChannel(final Channel channel, final Set<Marker> markers) {
		for (Marker marker : markers) {
			// The first marker, in the set's order, whose channel index equals this channel's id
			// wins.
			if (marker.getChannelIndex() == channel.getId()) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * Updates the capture text to indicate if a live capture is currently occurring and to which location.
	 */
	public void updateCaptureText() {
		// Nothing is shown until a model is set.
		if (model == null) return;
		if (capture != null && !capture.isDisposed()) {
			// The message depends on whether the model is live, and the datasource is passed in as
			// its format argument.
			String s = String.format(model.isLive() ? Messages.LiveSampleComposite_CAPTURING_TO : Messages.LiveSampleComposite_NOT_CAPTURING,
					model.getDatasource());
			// The text is set and packed only when it changed, so repeated updates don't relayout
			// the capture field.
			if (!s.equals(capture.getText())) {
				capture.setText(s);
				capture.pack(true);
			}
		}
		if (sampleText != null && !sampleText.isDisposed()) {
			// A sample number of -1 is shown as a dash; the count is shown as stored.
			sampleText.setText(String.format(Messages.LiveSampleComposite_SAMPLE_COUNT, sampleNumber == -1 ? EMPTY_DASH : Long.toString(sampleNumber), sampleCount));
		}
		updateScrollLimits();
	}

	private void updateScrollLimits() {
		// Packs the content to its preferred size and makes that the minimum scroll size. The view
		// then scrolls back to the top-left corner, which happens on every update that calls this.
		content.pack();
		scrollable.setMinSize(content.getSize());
		scrollable.requestLayout();
		scrollable.layout(true);
		scrollable.setOrigin(0, 0);
	}

	/**
	 * Offset used when formatting sample times; it stays 0 until it is set.
	 */
	private double offset = 0;
}
