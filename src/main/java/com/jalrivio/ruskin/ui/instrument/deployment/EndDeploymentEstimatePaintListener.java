/*
 * Repaints a horizontal bar comparing battery and memory endurance. Each paint first caches the
 * estimate's battery and memory days and the bar width in fields. The limiting, excess and icon
 * helpers read those fields, so they are valid only after drawEndTimeBar has set them. The outer
 * bar is red when memory limits and orange otherwise, with a green segment whose width is a fixed
 * fraction of the bar. The limiting resource's icon and days sit on the left, and the other
 * resource's icon and text are right-aligned. On generation 3.5 instruments, zero battery days
 * means memory is treated as the only limit.
 */
package com.jalrivio.ruskin.ui.instrument.deployment;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.power.DeploymentEstimate;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;

/**
 * Draws the graphical deployment estimate.
 */
public class EndDeploymentEstimatePaintListener implements PaintListener {

	/**
	 * Looked up once at class initialization and shared by every instance.
	 */
	private static final Image BATTERY_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/duracell.png");
	private static final Image MEMORY_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/hardware_chip_16.png");

	private static final int IMAGE_VERTICAL_OFFSET = ScreenUtils.getImageVerticalOffset(3, 4);
	private static final int STRING_VERTICAL_OFFSET = ScreenUtils.getStringVerticalOffset(3, 0, 3 * (-1), 4);
	private final ClientL2Model instrument;
	/**
	 * Day counts from the current estimate, overwritten at the start of each paint.
	 */
	private double maximumBattery;
	private double maximumMemory;
	/**
	 * Outer bar width from the latest paint, used to right-align the excess text.
	 */
	private int barWidth;

	public EndDeploymentEstimatePaintListener(ClientL2Model instrument) {
		Objects.requireNonNull(instrument);

		this.instrument = instrument;
	}

	@Override
	public void paintControl(PaintEvent e) {
			drawEndTimeBar(e, instrument.getDeploymentEstimate());
	}
		
	private void drawDeploymentEstimates(GC gc, int lengthOfLine) {
		
		int spacing = 5;
		int horizontalPositioning = spacing;
		
		gc.drawImage(getLimitingImage(), horizontalPositioning, IMAGE_VERTICAL_OFFSET);
		horizontalPositioning += getLimitingImage().getBounds().width + spacing;

		// With a regimes schedule, the limiting days are shown as "NA" rather than computed.
		String limitingDeploymentEstimate = instrument.hasRegimesSchedule()
				? "NA"
				: TimeUtils.formatDaysForDeploymentEstimates(getLimitingDays(), false);

		gc.drawString(limitingDeploymentEstimate, horizontalPositioning, STRING_VERTICAL_OFFSET, true);
		
		
		String excessText;
		
		// Example: a 3.5 instrument with battery 200 and memory 300 is battery-limited, so it
		// shows 300. Another generation with the same numbers falls through to the infinity
		// symbol.
		if(instrument.isGeneration3_5() && !isMemoryLimiting() && maximumBattery != 0) {
			excessText = TimeUtils.formatDaysForDeploymentEstimates(maximumMemory, false);
		}
		else if(instrument.hasRegimesSchedule()
				|| (instrument.isGeneration3_5() && maximumBattery == 0)
				|| isMemoryLimiting() || getExcessDays() < 1) {
			excessText = "N/A";
		}
		else {
			excessText = "\u221e"; // infinity symbol
		}
			
		// Text and icon are right-aligned inside the bar, clamped at 0 so a narrow bar cannot
		// push them negative.
		int barRightEdge = barWidth;
		// Example: with barWidth 300 and text 40 wide, the text starts at 255. A 16-wide icon then
		// starts at 234.
		int textPosition = Math.max(0, barRightEdge - spacing - gc.textExtent(excessText).x);
		int iconPosition = Math.max(0, textPosition - spacing - getExcessImage().getBounds().width);

		gc.drawImage(getExcessImage(), iconPosition, IMAGE_VERTICAL_OFFSET);
		gc.drawString(excessText, textPosition, STRING_VERTICAL_OFFSET, true);

	}

	private void drawEndTimeBar(PaintEvent e, DeploymentEstimate deploymentEstimate) {

		Canvas canvas = (Canvas) e.widget;
		GC gc = e.gc;

		setGcFlags(gc);

		gc.setForeground(Colours.BLACK);
		gc.setLineWidth(1);

		// Must be assigned before isMemoryLimiting and the other helpers are called below.
		maximumBattery = deploymentEstimate.getBatteryInDays();
		maximumMemory = deploymentEstimate.getMemoryInDays();

		gc.setBackground(isMemoryLimiting() ? Colours.RED : Colours.ORANGE);
		int positionX = 0;
		int positionY = 0;
		// One pixel less than the canvas, so the right and bottom edges of the outlines stay
		// inside it.
		int width = canvas.getSize().x - 1;
		int height = canvas.getSize().y - 1;
		barWidth = width;

		int arcRadius = WidgetUtilities.getArcRadius(width, height);

		gc.fillRoundRectangle(positionX, positionY, width, height, arcRadius, arcRadius);

		gc.setBackground(Colours.GREEN);

		// Divisor for the green segment. For example, width 300 with 1.45 gives (int) 206.9 = 206
		// pixels.
		double innerBarFactor;
		if (RuntimeOptions.isMac()) {
			innerBarFactor = instrument.isGeneration3_5() ? 1.6 : 1.35;
		} else {
			innerBarFactor = instrument.isGeneration3_5() ? 1.7 : 1.45;
		}

		// Bars 10 pixels wide or less get no green fill, but the inner outline below is still
		// drawn.
		if (width > 10) {
			gc.fillRoundRectangle(positionX, positionY, (int) (width / innerBarFactor), height, arcRadius, arcRadius);
		}

		// Text is drawn after the fills, so it sits on the colours, and before the outlines, so
		// they draw over it.
		drawDeploymentEstimates(gc, getLengthOfLine(e));

		gc.drawRoundRectangle(positionX, positionY, (int) (width / innerBarFactor), height, arcRadius, arcRadius);
		gc.drawRoundRectangle(positionX, positionY, width, height, arcRadius, arcRadius);
	}
	
	private double getExcessDays() {
		return Math.max(maximumBattery, maximumMemory);
	}

	private Image getExcessImage() {
		// Always returns the opposite icon to getLimitingImage; when the two values are equal,
		// memory is shown here.
		if(instrument.isGeneration3_5() && maximumBattery == 0){
			return BATTERY_IMAGE;
		}else
		return maximumMemory < maximumBattery ? BATTERY_IMAGE : MEMORY_IMAGE;
	}

	private int getLengthOfLine(PaintEvent e) {
		Canvas canvas = (Canvas) e.widget;
		int fullSize = canvas.getSize().x - 1;
		// Example: a canvas 301 wide gives (int)(300 × 0.48) = 144.
		return (int) (fullSize * 0.48);
	}

	private double getLimitingDays() {
		if(instrument.isGeneration3_5() && maximumBattery == 0){
			return maximumMemory;
		}
		// Example: battery 120 and memory 90 give 90 days, shown with the memory icon.
		return Math.min(maximumBattery, maximumMemory);
	}

	private Image getLimitingImage() {
		if(instrument.isGeneration3_5() && maximumBattery == 0){
			return MEMORY_IMAGE;
		}
		return maximumMemory < maximumBattery ? MEMORY_IMAGE : BATTERY_IMAGE;
	}

	private boolean isMemoryLimiting() {
		// Equal values count as battery-limited, so the bar is orange.
		if((instrument.isGeneration3_5() && maximumBattery == 0) || maximumMemory < maximumBattery) {
			return true;
		}
		return false;
	}
	
	private void setGcFlags(GC gc) {
		// Advanced graphics mode lets the antialias and interpolation settings below take effect.
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
	}
}
