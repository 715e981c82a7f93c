/*
 * Moves the chart's sample selection when the left or right arrow key is pressed. handler first
 * calls isValidEvent, which requires a live chart, an arrow key, one of the allowed modifier sets,
 * no focused Text control and an active chart part. Only then does it ask the model to step
 * forwards or backwards by a multiplier chosen from the modifiers, and it clears the event type so
 * nothing else handles the key.
 */
package com.jalrivio.ruskin.ui.charting;

import com.jalrivio.ruskin.common.charting.Direction;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.charting.ui.widget.SwtChart;

import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class CursorArrowListener implements SafeSwtEventListener {

	/**
	 * These are the exact modifier masks accepted. contains compares the whole mask, so any other
	 * combination, such as one that includes Ctrl, makes the event invalid.
	 */
	private final static List<Integer> VALID_STATE_MASKS = List.of(SWT.NONE, SWT.ALT, SWT.SHIFT, SWT.ALT | SWT.SHIFT);

	private final ChartPart part;
	private final SwtChart chart;
	private final DatasetChartingModel model;
	
	public CursorArrowListener(final ChartPart part, final SwtChart chart, final DatasetChartingModel model) {
		this.part = Objects.requireNonNull(part);
		this.chart = Objects.requireNonNull(chart);
		this.model = Objects.requireNonNull(model);
	}

	@Override
	public void handler(final Event event) {
		if (!isValidEvent(event)) {
			return;
		}

		model.selectNextSample(getDirection(event.keyCode), getTraverseMultiplier(event.stateMask));

		// Cancel the event so it is not processed any further
		event.type = SWT.NONE;
	}

	private Direction getDirection(final int keyCode) {
		// This is reached only for left or right arrows, so any key other than left here means the
		// right arrow.
		return keyCode == SWT.ARROW_LEFT ? Direction.BACKWARDS : Direction.FORWARDS;
	}

	private int getTraverseMultiplier(final int stateMask) {
		int multiplier = 1;
		// The modifiers pick the multiplier: none gives 1, Shift 100, Alt 10000, and Alt with
		// Shift 1000000. For example, Shift with the right arrow passes FORWARDS and 100 to
		// selectNextSample.
		switch (stateMask) {
		case SWT.ALT:
			multiplier = 10000;
			break;
		case SWT.SHIFT:
			multiplier = 100;
			break;
		case SWT.ALT | SWT.SHIFT:
			multiplier = 1000000;
			break;
		}

		return multiplier;
	}

	private boolean isArrowKeyEvent(final int keyCode) {
		return (keyCode == SWT.ARROW_LEFT || keyCode == SWT.ARROW_RIGHT);
	}

	private boolean isChartActivePart() {
		return part.isActivePart();
	}

	private boolean isControlFocusedOnAnnotation() {
		// When a Text control has focus, the arrow keys belong to it, so the chart ignores them.
		return Display.getCurrent().getFocusControl() instanceof Text;
	}

	private boolean isValidEvent(final Event event) {
		// The disposed check comes first, so nothing else is queried on a dead widget.
		if (chart.isDisposed()) {
			return false;
		} else if (isArrowKeyEvent(event.keyCode) && isValidModifier(event.stateMask)
				&& !isControlFocusedOnAnnotation() && isChartActivePart()) {
			return true;
		}
		return false;
	}

	private boolean isValidModifier(final int stateMask) {
		return VALID_STATE_MASKS.contains(stateMask);
	}
}
