/*
 * Draws one status card with a GC at a given position. The card is a rounded rectangle, filled and
 * outlined in colours chosen by the item's status. The title sits at top left with the status icon
 * and label right-aligned beside it, the value and description stack below, and the notes sit near
 * the bottom edge. The canvas listener uses the same fixed card size constants for its layout.
 */
package com.jalrivio.ruskin.ui.widgets.status;

import com.jalrivio.ruskin.ui.core.Colours;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Constants and rendering logic for status validation cards.
 */
public class StatusCard {
	
	public static void draw(
			Display display, 
			GC gc, 
			StatusItem statusItem, 
			int x, 
			int y) {

		Status status = statusItem.getStatus();
		
		Color backgroundColor = getBackgroundColour(status);
        Color foregroundColor = getForegroundColour(status);
        
        gc.setBackground(backgroundColor);
        gc.fillRoundRectangle(x, y, CARD_WIDTH, CARD_HEIGHT, 8, 8);
        gc.setForeground(foregroundColor);
        gc.setLineWidth(2);
        gc.drawRoundRectangle(x, y, CARD_WIDTH, CARD_HEIGHT, 8, 8);
        // Restores a one-pixel line width after the two-pixel border, so later drawing with this
        // GC is not affected.
        gc.setLineWidth(1);
        
        int textX = x + 12;
        int currentY = y + 12;
        int maxWidth = CARD_WIDTH - 24;
        
        gc.setFont(LABEL_FONT);
        gc.setForeground(Colours.WCAG_DARK_GRAY);
        gc.drawText(statusItem.getTitle(), textX, currentY, true);
        
        String statusText = status.getIcon() + " " + status.getLabel();
        Point statusTextSize = gc.textExtent(statusText);
        gc.setForeground(foregroundColor);
        // Right-aligns the status text within the 12-pixel margin: maxWidth is 251, so text 60
        // pixels wide starts at x + 203 and ends at x + 263.
        gc.drawText(statusText, textX + maxWidth - statusTextSize.x, currentY, true);
        currentY += 20;
        
        gc.setFont(VALUE_FONT);
        gc.setForeground(Colours.BLACK);
        gc.drawText(statusItem.getValue(), textX, currentY, true);
        currentY += 25;
        
        gc.setFont(DESCRIPTION_FONT);
        gc.setForeground(foregroundColor);
        gc.drawText(statusItem.getDescription(), textX, currentY, true);

        // Notes are placed from the bottom edge rather than after the description: y + 100, which
        // is 20 pixels above the card's lower edge.
        currentY = y + CARD_HEIGHT - 12 - 8;
        gc.setForeground(Colours.WCAG_GRAY);
        gc.drawText(statusItem.getNotes(), textX, currentY, true);
	}
	
	private static Color getBackgroundColour(Status status) {
	    return switch (status) {
		    case VALID -> Colours.WCAG_LIGHT_GREEN;
		    case INVALID -> Colours.WCAG_LIGHT_RED;
		    case WARNING -> Colours.WCAG_LIGHT_ORANGE;
		};
	}

	private static Color getForegroundColour(Status status) {
	    return switch (status) {
		    case VALID -> Colours.WCAG_GREEN;
		    case INVALID -> Colours.WCAG_RED;
		    case WARNING -> Colours.WCAG_ORANGE;
		};
	}
	
	// Card dimensions
	static final int CARD_SPACING = 24;
	static final int CARD_HEIGHT = 120;
	static final int CARD_WIDTH = 275;

	private static final Font LABEL_FONT;
	private static final Font VALUE_FONT;
	private static final Font DESCRIPTION_FONT;

	static {
        // The three fonts are created once, at class load, from the system font's name at fixed
        // point sizes.
        Display display = Display.getDefault();
        
        FontData defaultFontData = display.getSystemFont().getFontData()[0]; 
        String fontName = defaultFontData.getName();
		
		LABEL_FONT = new Font(display, new FontData(fontName, 9, SWT.BOLD));
		VALUE_FONT = new Font(display, new FontData(fontName, 12, SWT.BOLD));
		DESCRIPTION_FONT = new Font(display, new FontData(fontName, 9, SWT.NORMAL));
	}
	
	private StatusCard() {
		// hidden
	}

}
