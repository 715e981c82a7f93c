/*
 * Shows one status item on a card as a title, a value, a description and optional notes, with
 * colours chosen by the item's status. The constructor stores the item first, then registers a
 * paint listener that draws a rounded border and adds the labels in top-to-bottom order. The three
 * fonts are created once and shared by all instances.
 */
package com.jalrivio.ruskin.ui.widgets.custom.card.status;

import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;
import com.jalrivio.ruskin.ui.widgets.status.Status;
import com.jalrivio.ruskin.ui.widgets.status.StatusItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class Pa10ValidationCard extends Card
{
    private static final Font TITLE_FONT;
    private static final Font VALUE_FONT;
    private static final Font BODY_FONT;
    private static final int BORDER_LINE_WIDTH = 2;

    private final StatusItem statusItem;

    /**
     * Runs once at class load, so the default display must already be usable; only the first
     * system FontData entry's name is taken, with fixed point sizes.
     */
    static
    {
        var display = Display.getDefault();
        var fontData = display.getSystemFont().getFontData();
        var fontName = fontData[0].getName();

        TITLE_FONT = new Font(display, fontName, 9, SWT.BOLD);
        VALUE_FONT = new Font(display, fontName, 12, SWT.BOLD);
        BODY_FONT = new Font(display, fontName,  9, SWT.NORMAL);
    }

    public Pa10ValidationCard(final Composite parent, final StatusItem statusItem)
    {
        super(parent);

        // Must be set before createCardContent, which reads the item's text and status through
        // getBorderColour.
        this.statusItem = statusItem;

        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,true));

        addBorderPaintListener();
        createCardContent();
    }

    @Override
    public Color getBackgroundColour()
    {
        // Each status maps to a light tint here and to the matching strong colour in
        // getBorderColour; these switch expressions have no default, so a new status needs a case
        // in both.
        return switch(statusItem.getStatus())
        {
            case Status.VALID   -> Colours.WCAG_LIGHT_GREEN;
            case Status.INVALID -> Colours.WCAG_LIGHT_RED;
            case Status.WARNING -> Colours.WCAG_LIGHT_ORANGE;
        };
    }

    @Override
    public Color getBorderColour()
    {
        return switch(statusItem.getStatus())
        {
            case Status.VALID   -> Colours.WCAG_GREEN;
            case Status.INVALID -> Colours.WCAG_RED;
            case Status.WARNING -> Colours.WCAG_ORANGE;
        };
    }

    @Override
    public Color getTextColour()
    {
        return Colours.WCAG_DARK_GRAY;
    }

    private void addBorderPaintListener()
    {
        addPaintListener(event ->
        {
            var gc = event.gc;

            // Ensure anti-aliasing for smooth rounding
            gc.setAdvanced(true);
            gc.setAntialias(SWT.ON);

            var bounds = getClientArea();

            // Draws two pixels in from the client edge and shrinks each side by four, so a 100x40
            // area gives a rectangle at (2,2) sized 96x36; Math.max keeps both sizes at least 1 on
            // tiny areas.
            var outerInset = 1;
            var canvasInset = 1;
            var totalInset = outerInset + canvasInset;

            var x = totalInset;
            var y = totalInset;
            var width = Math.max(1, bounds.width - (2 * outerInset) - 2);
            var height = Math.max(1, bounds.height - (2 * outerInset) - 2);
            var arc = WidgetUtilities.getArcRadius(width, height);

            gc.setLineWidth(BORDER_LINE_WIDTH);
            // The border colour is read on every paint, so the border follows the item's current
            // status.
            gc.setForeground(getBorderColour());
            gc.drawRoundRectangle(x, y, width, height, arc, arc);
        });
    }
    private void createCardContent()
    {
        // Read once here so the description text takes the same colour as the border.
        var borderColour = getBorderColour();

        // Title
        var titleLabel = new Label(this, SWT.NONE);
        titleLabel.setText(statusItem.getTitle());
        titleLabel.setFont(TITLE_FONT);
        titleLabel.setForeground(Colours.WCAG_DARK_GRAY);
        titleLabel.setLayoutData(new GridData(SWT.FILL,SWT.CENTER, true, false));

        // Value
        var valueLabel = new Label(this, SWT.NONE);
        valueLabel.setText(statusItem.getValue());
        valueLabel.setFont(VALUE_FONT);
        valueLabel.setForeground(Colours.BLACK);
        valueLabel.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER, true, false));

        // Description
        var descriptionLabel = new Label(this, SWT.NONE);
        descriptionLabel.setText(statusItem.getDescription());
        descriptionLabel.setFont(BODY_FONT);
        descriptionLabel.setForeground(borderColour);
        descriptionLabel.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER, true, false));

        // Notes
        if (!statusItem.getNotes().isBlank())
        {
            var notesLabel = new Label(this, SWT.NONE);
            notesLabel.setText(statusItem.getNotes());
            notesLabel.setFont(BODY_FONT);
            notesLabel.setForeground(Colours.WCAG_GRAY);
            notesLabel
                    .setLayoutData(new GridData(SWT.LEFT,SWT.BOTTOM, true, true));
        }
    }
}
