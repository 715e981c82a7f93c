/*
 * Paint listener that fills its canvas with a rounded rectangle in the colour given by the
 * instrument's current state, then draws that state's message on top. A new Color is created on
 * each paint and disposed in the finally block. If reading the state throws RBRFatalException, the
 * error is logged and nothing is drawn for that pass.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Canvas;

public class StatusPaintListener implements PaintListener {
	private static final Logger LOG = Logger.getLogger(StatusPaintListener.class);
	/**
	 * Arc width and height, in pixels, of the rounded corners.
	 */
	private static final int ROUND_RECT_ARC = 10;
	private static final int TEXT_LEFT_MARGIN = 5;
	private final ClientL2Model instrument;

	public StatusPaintListener(ClientL2Model instrument) {
		this.instrument = instrument;
	}

	@Override
	public void paintControl(PaintEvent event) {
		// Declared outside the try so the finally block can reach it; it stays null if
		// getInstrumentState throws before the Color is built.
		Color fillColor = null;
		try {
			GC gc = event.gc;

			InstrumentState state = instrument.getInstrumentState();

			fillColor = new Color(gc.getDevice(), state.getColorIndicator());
			Canvas canvas = (Canvas) event.widget;
			// One is subtracted so the shape ends inside the canvas; a 100x20 canvas gives a width
			// of 99 and a height of 19.
			int maxX = canvas.getSize().x - 1;
			int maxY = canvas.getSize().y - 1;

			gc.setForeground(Colours.BLACK);
			gc.setLineWidth(1);

			gc.setBackground(fillColor);
			gc.fillRoundRectangle(0, 0, maxX, maxY, ROUND_RECT_ARC, ROUND_RECT_ARC);

			gc.setForeground(Colours.BLACK);
			// The final true draws the text transparently, so the state colour shows behind the
			// characters.
			gc.drawString(state.getMessage(), TEXT_LEFT_MARGIN,
					ScreenUtils.getStringVerticalOffset(4, 1, -1, 3), true);
		} catch (RBRFatalException ex) {
			LOG.error("Failed to get instrument state: " + ex.getMessage());
		} finally {
			// release temporary SWT resources
			Optional.ofNullable(fillColor).ifPresent(Resource::dispose);
		}
	}
}
