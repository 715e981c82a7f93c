/*
 * Handles chart clicks on a background polling thread. setLatestEvent stores only the newest
 * click, and run polls for it and posts processClick to the SWT display thread. There, selections
 * are cleared, the clicked pixel is marked and the viewable time range may be shifted.
 */
package com.jalrivio.ruskin.ui.charting;

import com.jalrivio.ruskin.ui.charting.event.ClickEvent;
import com.jalrivio.ruskin.ui.charting.ui.widget.SwtChart;
import com.jalrivio.ruskin.ui.charting.ui.widget.SwtPlot;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.jfree.data.Range;

public class CursorClickProcessor implements Runnable {
	
	private final SwtChart chart;
	
	private final AtomicReference<ClickEvent> latestEvent = new AtomicReference<>();
	
	public CursorClickProcessor(SwtChart chart) {
		this.chart = chart;
	}
	
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			// getAndSet(null) takes the click and empties the slot. Clicks replaced before a poll
			// are dropped, and each stored click is handled once.
			final ClickEvent event = latestEvent.getAndSet(null);
			
			if (event == null) {
				// Restoring the interrupt flag lets the while condition see it, so the thread ends
				// instead of sleeping again.
				try { Thread.sleep(10); } 
				catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			} else {			
				// Widgets may only be touched on the display thread, hence asyncExec rather than a
				// direct call.
				Display.getDefault().asyncExec(() -> processClick(event));
			}
		}
	}
	
	public void setLatestEvent(final ClickEvent event) {
		latestEvent.set(event);
	}
 
	private boolean isSelectionWithinViewableChart(int selection, int viewableSize) {
		return selection > 0 && selection <= viewableSize;
	}
	
	private void processClick(final ClickEvent event) {
		final SwtPlot widget = (SwtPlot) event.getSource();
		
		if (widget.isDisposed() || chart.isDisposed()) {
			return;
		}
		
		resetChartSelections(chart);
	
		// With a depth view only the selections are reset, and no pixel is selected.
		if (chart.hasDepthView()) {
			return;
		}
		
		final int x = event.getX();
		final int length = widget.getSize().x;
		
		chart.setSelectedPixel(x);
		updateViewableRange(x, length);
	}
	
	private void resetChartSelections(SwtChart chart) {
		chart.clearSelectedAnnotation();
		chart.clearSelectedMarker();
		chart.clearSelectedTooltips();
	}
	
	private void updateViewableRange(final int selection, final int viewableSize) {
		// Only a click at 0, below 0 or past viewableSize moves the window.
		if (isSelectionWithinViewableChart(selection, viewableSize)) {
			return;
		}
		
		final Range totalRange = chart.getTimeRange();
		// The window is shifted by one width. With width 800, x = -50 gives pixels -50 to 750, and
		// x = 900 gives 100 to 900.
		final long lowerBound = selection < 0 ? 
				chart.pixelToValue(selection) :
				chart.pixelToValue(selection - viewableSize);
		final long upperBound = selection > viewableSize ?
				chart.pixelToValue(selection) :
				chart.pixelToValue(selection + viewableSize);
		
		// If the shifted window would leave the data's total time range, the time axis's current
		// range is reapplied instead.
		if (lowerBound < totalRange.getLowerBound() || upperBound > totalRange.getUpperBound()) {
			chart.setViewableTimeRange(chart.getTimeAxis().getRange());
		} else {
			chart.setViewableTimeRange(lowerBound, upperBound);
		}
	}
}
