/*
 * Hands chart clicks to a CursorClickProcessor that runs on its own named thread, started in the
 * constructor. click only passes on the newest event. When the chart is disposed the thread is
 * interrupted, which ends the processor's loop, so each listener owns exactly one such thread for
 * the chart's lifetime.
 */
package com.jalrivio.ruskin.ui.charting;

import com.jalrivio.ruskin.ui.charting.event.ClickEvent;
import com.jalrivio.ruskin.ui.charting.event.ClickEventSubscriber;
import com.jalrivio.ruskin.ui.charting.ui.widget.SwtChart;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

public class CursorClickListener implements ClickEventSubscriber, DisposeListener {

	private final CursorClickProcessor processor;
	private final Thread processorThread;

	public CursorClickListener(final SwtChart chart) {
		processor = new CursorClickProcessor(chart);
		processorThread = new Thread(processor, "CursorClickProcessor");
		processorThread.start();
		chart.addDisposeListener(this);
	}

	@Override
	public void click(final ClickEvent event) {
		processor.setLatestEvent(event);
	}

	@Override
	public void widgetDisposed(final DisposeEvent e) {
		processorThread.interrupt();
	}
}
