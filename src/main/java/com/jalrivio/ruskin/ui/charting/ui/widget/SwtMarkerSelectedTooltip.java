/*
 * Extends the marker tooltip into an interactive one with close, zoom, next and previous icon
 * buttons, and closes it on Enter or Escape. Each button has an enabled and a disabled image,
 * created in createContents and disposed with the tooltip. A boolean flag per button both gates
 * its click handler and picks its image. Close and zoom follow setEnabled directly, while next and
 * previous also need the marker manager to report a neighbour. The buttons are placed right to
 * left from the top-right corner, each attached to the one before.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ClickBehaviour;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class SwtMarkerSelectedTooltip extends SwtMarkerTooltip {

	private Label closeButton;
	private Label nextButton;
	private Label previousButton;
	private Label zoomButton;

	private boolean closeEnabled = true;
	private boolean nextEnabled = false;
	private boolean previousEnabled = false;
	private boolean zoomEnabled = false;

	private Image closeImage;
	private Image leftImage;
	private Image rightImage;
	private Image zoomImage;

	private Image closeImageDisabled;
	private Image leftImageDisabled;
	private Image rightImageDisabled;
	private Image zoomImageDisabled;

	public SwtMarkerSelectedTooltip(SwtChart parent, int style, Marker marker) {
		super(parent, style, marker);
		hookDefaultCloseKeys();
		// The superclass constructor already calls setEnabled(false) through this override, but
		// the field initializers here run after it and reset the flags to their declared defaults.
		// That leaves flags and images out of step, and calling setEnabled(true) brings them back
		// together.
		setEnabled(true);
	}

	// ============================================================================================
	// SwtTooltip
	// ============================================================================================

	@Override
	protected void createColorScheme() {
		createColorScheme(RGB_FOREGROUND, RGB_BACKGROUND);
	}

	@Override
	public void createContents(final Font font) {
		// The images are drawn on the tooltip background. The disabled zoom image is derived from
		// the enabled one, while the other three are redrawn in gray.
		zoomImage = createZoomImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_BLACK));
		closeImage = createCloseImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
		leftImage = createLeftImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_BLACK));
		rightImage = createRightImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_BLACK));

		zoomImageDisabled = new Image(getDisplay(), zoomImage, SWT.IMAGE_DISABLE);
		closeImageDisabled = createCloseImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_GRAY));
		leftImageDisabled = createLeftImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_GRAY));
		rightImageDisabled = createRightImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_GRAY));

		// SWT images hold native resources that garbage collection does not free, so all eight are
		// released when the tooltip is disposed.
		addListener(SWT.Dispose, (SafeSwtEventListener) event -> {
			closeImage.dispose();
			leftImage.dispose();
			rightImage.dispose();
			zoomImage.dispose();
			closeImageDisabled.dispose();
			leftImageDisabled.dispose();
			rightImageDisabled.dispose();
			zoomImageDisabled.dispose();
		});

		closeButton = new Label(getContents(), SWT.NO_BACKGROUND);
		closeButton.setImage(closeImage);
		closeButton.setToolTipText("Close this tooltip");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event event) {
				if (!closeEnabled) return;
				// The parent is read before dispose, because getParent on a disposed widget
				// throws; focus then goes back to the chart.
				final Control c = getParent();
				dispose();
				c.setFocus();
			}
		}).register(closeButton);

		zoomButton = new Label(getContents(), SWT.NO_BACKGROUND);
		zoomButton.setImage(zoomImage);
		zoomButton.setToolTipText("Zoom to this event");
		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event event) {
				if (!zoomEnabled) return;
				Marker marker = getMarker();
				// Shows a window from 1000 before to 1000 after the marker's timestamp, which
				// centres the view on the marker.
				getModel().setViewableTimeRange(marker.getTimestamp() - 1000L, marker.getTimestamp() + 1000L);
			}
		}).register(zoomButton);

		nextButton = new Label(getContents(), SWT.NO_BACKGROUND);
		nextButton.setImage(rightImage);
		nextButton.setToolTipText("Move to next event");
		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event event) {
				if (!nextEnabled) return;
				final DatasetChartingModel model = getModel();
				// Clicks are dropped while nextEnabled is false, which is the case whenever
				// hasNext last reported no following marker.
				model.setSelectedMarker(model.getNext(getMarker()));
			}
		}).register(nextButton);

		previousButton = new Label(getContents(), SWT.NO_BACKGROUND);
		previousButton.setImage(leftImage);
		previousButton.setToolTipText("Move to previous event");
		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event event) {
				if (!previousEnabled) return;
				final DatasetChartingModel model = getModel();
				model.setSelectedMarker(model.getPrevious(getMarker()));
			}
		}).register(previousButton);

		// The base labels are built last. The base method ends in setLayoutData, which dispatches
		// to the override here, so the buttons already exist when it lays them out.
		super.createContents(font);
	}

	private void hookDefaultCloseKeys() {
		final SafeSwtEventListener keyListener = e -> {
			// As a display filter this sees every key press on the display, so Enter or Escape
			// closes the tooltip wherever the focus is.
			if (e.keyCode == SWT.CR || e.keyCode == SWT.ESC) {
				dispose();
			}
		};

		getDisplay().addFilter(SWT.KeyDown, keyListener);
		// Removing the filter on dispose stops later key presses from disposing a tooltip that is
		// already disposed.
		addListener(SWT.Dispose, (SafeSwtEventListener) e -> getDisplay().removeFilter(SWT.KeyDown, keyListener));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		closeEnabled = enabled;
		closeButton.setImage(closeEnabled ? closeImage : closeImageDisabled);

		zoomEnabled = enabled;
		zoomButton.setImage(zoomEnabled ? zoomImage : zoomImageDisabled);

		setNavigationButtonState(enabled);
	}

	@Override
	protected void setLayoutData() {
		Control last = null;

		// Returns early while the buttons do not exist yet, and in that case the base labels are
		// skipped too.
		if (closeButton == null) return;

		// The chain order gives, from left to right on screen: previous, zoom, next, close. Each
		// button is 10x10 and top-aligned with close, and the 15-pixel gap before next sets the
		// navigation group apart from close.
		last = setCloseButtonLayoutData(last);
		last = setNextButtonLayoutData(last);
		last = setZoomButtonLayoutData(last);
		last = setPreviousButtonLayoutData(last);

		super.setLayoutData();
	}

	private Control setPreviousButtonLayoutData(Control last) {
		final Control widget = previousButton;
		final FormData data = new FormData(10, 10);

		data.right = new FormAttachment(last, -3, SWT.LEFT);
		data.top   = new FormAttachment(last, 0, SWT.TOP);

		widget.setLayoutData(data);
		last = widget;
		return last;
	}

	private Control setZoomButtonLayoutData(Control last) {
		final Control widget = zoomButton;
		final FormData data = new FormData(10, 10);

		data.right = new FormAttachment(last, -3, SWT.LEFT);
		data.top   = new FormAttachment(last, 0, SWT.TOP);

		widget.setLayoutData(data);
		last = widget;
		return last;
	}

	private Control setNextButtonLayoutData(Control last) {
		final Control widget = nextButton;
		final FormData data = new FormData(10, 10);

		data.right = new FormAttachment(last, -15, SWT.LEFT);
		data.top   = new FormAttachment(last, 0, SWT.TOP);

		widget.setLayoutData(data);
		last = widget;
		return last;
	}

	private Control setCloseButtonLayoutData(Control last) {
		final Control widget = closeButton;
		final FormData data = new FormData(10, 10);

		// Close sits 8 pixels in from the right edge and 8 pixels below the top; the other buttons
		// hang off it.
		data.right = new FormAttachment(100, -8);
		data.top   = new FormAttachment(0, 8);

		widget.setLayoutData(data);
		last = widget;
		return last;
	}

	private void setNavigationButtonState(boolean enabled) {
		// Skipped when there is no marker or before the buttons exist, leaving the flags as they
		// were.
		if (getMarker() == null || nextButton == null) return;

		final boolean next = getModel().getMarkerManager().hasNext(getMarker());
		final boolean prev = getModel().getMarkerManager().hasPrevious(getMarker());

		nextButton.setVisible(true);
		previousButton.setVisible(true);

		// A direction is enabled only when a neighbour exists and the tooltip is enabled. For
		// example, the last marker with enabled true still shows the gray right arrow.
		nextEnabled = next && enabled;
		nextButton.setImage(nextEnabled ? rightImage : rightImageDisabled);

		previousEnabled = prev && enabled;
		previousButton.setImage(previousEnabled ? leftImage : leftImageDisabled);
	}

	@Override
	protected void updateWidgetValues() {
		// Recomputes neighbour availability, treating the tooltip as enabled, before the base
		// re-layout and pack.
		setNavigationButtonState(true);
		super.updateWidgetValues();
	}
}
