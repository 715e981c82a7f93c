/*
 * Hover tooltip for a chart marker: it builds icon, severity, title, details and time labels,
 * fills them from the marker, and sizes itself from the labels' preferred sizes. Construction lays
 * out the labels, fills them from the marker, disables the tooltip and packs, which runs
 * computeSize. Its position comes from the marker's bounds on the chart and is refreshed each time
 * the size is computed. With no marker, or a marker the chart has no bounds for, it reports zero
 * size and is not visible.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.ui.markers.MarkerImages;

import java.util.Locale;
import java.util.NavigableSet;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Tooltip showing the severity, title, description and time of a marker.
 */
public class SwtMarkerTooltip extends SwtTooltip {

	/**
	 * The manager is tied to this widget, so the marker icon images it hands out are released when
	 * the tooltip is disposed.
	 */
	private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources(), this);

	private Label markerTypeLabel;
	private Label markerIconLabel;
	private Label titleLabel;
	private Label detailsLabel;
	private Label startTimeLabel;

	private final Marker marker;

	@SuppressWarnings("unused")
	public SwtMarkerTooltip(SwtChart parent, int style) {
		// Shows whichever marker is currently selected in the chart model.
		this(parent, style, parent.getChartModel().getSelectedMarker());
	}

	public SwtMarkerTooltip(SwtChart parent, int style, Marker marker) {
		super(parent, style);
		this.marker = marker;

		setLayoutData();
		setWidgetsFromMarker();
		setEnabled(false);
		pack(true);
	}

	// ============================================================================================
	// SwtTooltip
	// ============================================================================================

	@Override
	public Point computeSize(int wHint, int hHint) {
		// The size is zero when there is nothing to point at, so pack makes the tooltip empty.
		Rectangle markerBounds = marker == null ? null : getParent().getObjectBounds(marker);
		if (marker == null || markerBounds == null) return new Point(0, 0);

		int width = 8;
		int height = 0;

		height += 8; // Whitespace
		int maxw = 0;

		// Marker Severity Label
		Point size = markerTypeLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		height += size.y + 3;
		// The severity row also holds the 16-pixel icon, so 51 pixels are added to its label
		// width; the details row gets 35.
		maxw = Math.max(size.x + 16 + 3 + 16 + 16, maxw);

		// Marker Title
		size = titleLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		height += size.y + 3;
		maxw = Math.max(size.x, maxw);

		// Marker Text
		size = detailsLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		height += size.y + 3;
		maxw = Math.max(size.x + 16 + 16 + 3, maxw);

		// Marker Start Time
		if (startTimeLabel.isVisible()) {
			Point p = startTimeLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// The time label is given twice its preferred width, and the row is measured at that
			// doubled width too.
			startTimeLabel.setSize(p.x * 2, p.y);
			maxw = Math.max(p.x * 2, maxw);
			height += p.y + 3;
		}

		// Example: rows of width 111, 120, 185 and 200 give maxw 200 and width 8+200+8 = 216,
		// which is raised to the 230 minimum. Four 15-pixel rows give a contents height of
		// 8+4*18+11 = 91, and the size returned is 91+15 = 106.
		width += maxw; // the max width component we found above
		height += 11; // bottom whitespace

		width += 8; // whitespace on each side
		width = Math.max(width, 230);
		getContents().setSize(width, height);
		getContents().layout();
		height += 15;

		// Re-anchoring here keeps the tooltip next to the marker whenever it is resized.
		updateTooltipAnchor();

		return new Point(width, height);
	}

	@Override
	protected void createColorScheme() {
		createColorScheme(RGB_FOREGROUND_HOVER, RGB_BACKGROUND_HOVER);
	}

	@Override
	protected void createContents(final Font font) {
		// These placeholder texts are replaced by setWidgetsFromMarker.
		markerIconLabel = new Label(getContents(), SWT.LEFT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
		markerIconLabel.setSize(16, 16);

		markerTypeLabel = new Label(getContents(), SWT.LEFT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
		markerTypeLabel.setFont(font);
		markerTypeLabel.setText("MARKER");

		titleLabel = new Label(getContents(), SWT.LEFT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
		titleLabel.setText("Title");
		titleLabel.setFont(font);

		detailsLabel = new Label(getContents(), SWT.LEFT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
		detailsLabel.setText("Details");
		detailsLabel.setFont(font);

		startTimeLabel = new Label(getContents(), SWT.LEFT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
		startTimeLabel.setText("2000-01-01 00:00:00");
		startTimeLabel.setFont(font);

		// This call dispatches to any subclass override.
		setLayoutData();
	}

	public Marker getMarker() {
		return marker;
	}

	protected Rectangle getMarkerBounds() {
		return getParent().getObjectBounds(marker);
	}

	@Override
	protected DatasetChartingModel getModel() {
		return getParent().getChartModel();
	}

	public Label getNameLabel() {
		return markerTypeLabel;
	}

	public Label getStartLabel() {
		return startTimeLabel;
	}

	public Label getTitleLabel() {
		return titleLabel;
	}

	@Override
	public boolean isVisible() {
		if (getMarker() == null || getMarkerBounds() == null || !super.isVisible()) return false;
		return true;
	}

	protected void setLayoutData() {
		Control last = null;

		last = setMarkerIconLabelLayoutData(last);
		last = setMarkerTypeLabelLayoutData(last);
		last = setTitleLabelLayoutData(last);
		last = setDetailsLabelLayoutData(last);
		// The icon sits at (8, 8) with the severity label beside it. Title and details are stacked
		// below with 3-pixel gaps, left-aligned 3 pixels past the icon. The time label ignores its
		// argument and is pinned 8 pixels above the bottom.
		last = setStartTimeLabelLayoutData(markerIconLabel);
	}

	private Control setStartTimeLabelLayoutData(final Control last) {

		final Control widget = startTimeLabel;
		final FormData data = new FormData();

		data.left = new FormAttachment(markerIconLabel, 3);
		data.bottom = new FormAttachment(100, -8);

		widget.setLayoutData(data);

		return widget;
	}

	private Control setDetailsLabelLayoutData(final Control last) {

		final Control widget = detailsLabel;
		final FormData data = new FormData();

		data.left = new FormAttachment(markerIconLabel, 3);
		data.top = new FormAttachment(last, 3);

		widget.setLayoutData(data);

		return widget;
	}

	private Control setTitleLabelLayoutData(final Control last) {

		final Control widget = titleLabel;
		final FormData data = new FormData();

		data.left = new FormAttachment(markerIconLabel, 3);
		data.top = new FormAttachment(last, 3);

		widget.setLayoutData(data);

		return widget;
	}

	private Control setMarkerTypeLabelLayoutData(final Control last) {

		final Control widget = markerTypeLabel;
		final FormData data = new FormData();

		data.left = new FormAttachment(last, 3);
		data.top = new FormAttachment(0, 8);

		widget.setLayoutData(data);

		return widget;
	}

	private Control setMarkerIconLabelLayoutData(final Control last) {

		final Control widget = markerIconLabel;
		final FormData data = new FormData();

		data.left = new FormAttachment(0, 8);
		data.top = new FormAttachment(0, 8);

		widget.setLayoutData(data);

		return widget;
	}

	private void setTimeWidgetsFromAnnotation() {
		if (marker == null) return;

		// The timestamp is shown with the model's offset from UTC, and the new text then triggers
		// a re-layout and pack.
		startTimeLabel.setText(TimeUtils.formatInstantWithMillisecondAndOffset(marker.getTimestamp(), getModel().getParameters().getOffsetFromUTC()));
		updateWidgetValues();
	}

	public void setWidgetsFromMarker() {
		if (marker == null) return;

		// The chart's marker set for this marker feeds the position count below.
		final NavigableSet<Marker> set = getParent().getMarkerSet(marker);

		markerIconLabel.setImage(MarkerImages.getImage(resourceManager, marker.getMarkerSeverity()));
		// The English locale keeps upper-casing independent of the user's locale.
		// headSet(marker).size() + 1 is the marker's 1-based position, so the third marker of five
		// shows " 3 of 5"; sets of fewer than two show no count.
		markerTypeLabel.setText(marker.getMarkerSeverity().toString().toUpperCase(Locale.ENGLISH) + ((set.size() < 2) ? "" : String.format(" %s of %s", set.headSet(marker).size() + 1, set.size())));
		titleLabel.setText(marker.getFullTitle());
		detailsLabel.setText(marker.getFullDescription());

		setTimeWidgetsFromAnnotation();
	}

	public void updateTooltipAnchor() {
		Rectangle bounds = getMarkerBounds();

		if (bounds == null) {
			bounds = new Rectangle(0, 0, 0, 0);
		}

		final int y = bounds.y;
		// The anchor is 8 pixels right of the marker's left edge, at its top; without bounds it
		// falls back to (8, 0).
		final int x = bounds.x + 8;

		setTooltipAnchor(new Point(x, y));
	}

	protected void updateWidgetValues() {
		// Layout data is reapplied and the tooltip repacked for the new texts, and requestLayout
		// lets the parent lay it out again at that size.
		setLayoutData();
		pack();

		requestLayout();
	}

	protected boolean verify() {
		return true;
	}
}
