/*
 * Paints a CardHeader: the title, sub header and summary text in the card's text colour, then the
 * card's icons right-aligned against Card.HEADER_WIDTH. The two static fonts are built once, when
 * the class loads, from the default display's system font. CardHeader also uses them to measure
 * its preferred size, so changing a font or an offset here changes its computed width and height
 * as well. Each draw step sets its own font before measuring, and later steps paint over earlier
 * ones.
 */
package com.jalrivio.ruskin.ui.widgets.custom.card;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class CardHeaderPaintListener implements PaintListener {
    protected static final int ICON_WIDTH = ScreenUtils.getWidgetScaling(24);
    private static final int TITLE_X = 1;

    private static final int SUMMARY_X_WINDOWS = 165;
    private static final int SUMMARY_X_MACOS = 175;
    /**
     * Fixed left edge of the summary, chosen by ScreenUtils from the Windows and macOS values;
     * CardHeader adds the summary text width to this offset when it computes its width.
     */
    protected static final int SUMMARY_X = ScreenUtils.getWidgetScaling(SUMMARY_X_WINDOWS, SUMMARY_X_MACOS);

    protected static final Font TITLE_FONT;
    protected static final Font BODY_FONT;

    static {
        Display display = Display.getDefault();
        Font systemFont = display.getSystemFont();
        String systemFontName = "Default";

        // Falls back to the name "Default" when the system font reports no font data.
        if (systemFont.getFontData().length > 0) {
            systemFontName = systemFont.getFontData()[0].getName();
        }

        // Standard body font
        int bodySize = RuntimeOptions.isWindows() ? 9 : 11;
        // Windows gets smaller fonts (9 and 10) than other platforms (11 and 12).
        int titleSize = RuntimeOptions.isWindows() ? 10 : 12;
        BODY_FONT = new Font(display, new FontData(systemFontName, bodySize, SWT.NORMAL));
        TITLE_FONT = new Font(display, new FontData(systemFontName, titleSize, SWT.BOLD));
    }

    @Override
    public void paintControl(PaintEvent event) {
        GC gc = event.gc;
        setGcFlags(gc);
        CardHeader header = (CardHeader) event.widget;
        Card card = header.getParentCard();

        gc.setForeground(card.getTextColour());

        drawTitle(gc, header);
        drawSubheader(gc, header);
        drawSummary(gc, header);
        drawIcons(gc, header, card);
    }

    private void drawIcons(GC gc, CardHeader header, Card card) {
        int numberOfIcons = card.getNumberOfIcons();

        // Icon n is drawn rightmost, ending at HEADER_WIDTH, and icon 1 furthest left; with three
        // icons and an icon width of 24, icon 3 goes at HEADER_WIDTH - 24 and icon 1 at
        // HEADER_WIDTH - 72. A null icon leaves its slot empty, and each icon is centred
        // vertically in the header.
        for (int i = numberOfIcons; i >= 1; i--) {
            Image icon = card.getIcon(i);

            if (icon != null) {
                // Calculate the required x position for this icon
                gc.drawImage(
                        icon,
                        Card.HEADER_WIDTH - (((numberOfIcons - i) + 1) * ICON_WIDTH),
                        (header.getHeight() - ICON_WIDTH) / 2);
            }
        }
    }

    private void drawSubheader(GC gc, CardHeader header) {
        String subheader = header.getSubheader();

        if (!StringUtilities.isNullOrEmpty(subheader)) {
            // Set the font to use
            gc.setFont(BODY_FONT);

            // Determine the height of the header title
            String title = header.getTitle();
            // Both heights are measured in the body font set above, and a missing title adds no
            // offset.
            int titleHeight = StringUtilities.isNullOrEmpty(title) ? 0 : gc.textExtent(title).y;

            // Determine the height of the subheader text
            int subheaderHeight = gc.textExtent(subheader).y;

            // Determine the position of the subheader text
            int x = 1;
            // The sub header is centred vertically and then pushed down by the title height: a
            // header of 40, a sub header of 15 and a title of 15 give 15 + 12 = 27.
            int y = (titleHeight) + ((header.getHeight() - subheaderHeight) / 2);

            // Draw the text
            gc.drawText(subheader, x, y, false);
        }
    }

    private void drawSummary(GC gc, CardHeader header) {
        String summary = header.getSummary();

        if (!StringUtilities.isNullOrEmpty(summary)) {
            // Set the font to use
            gc.setFont(BODY_FONT);

            // Determine the height of the summary text
            int summaryHeight = gc.textExtent(summary).y;

            // Determine the position of the summary text
            int x = SUMMARY_X;
            int y = (header.getHeight() - summaryHeight) / 2;

            // Draw the text
            gc.drawText(summary, x, y, false);
        }
    }

    private void drawTitle(GC gc, CardHeader header) {
        String title = header.getTitle();

        if (!StringUtilities.isNullOrEmpty(title)) {
            gc.setFont(TITLE_FONT);

            int titleHeight = gc.textExtent(title).y;
            int x = TITLE_X;
            int y = (header.getHeight() - titleHeight) / 2;

            // Draw the text
            gc.drawText(title, x, y, false);
        }
    }

    private void setGcFlags(GC gc) {
        gc.setAdvanced(true);
        gc.setAntialias(SWT.ON);
        gc.setTextAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
    }
}
