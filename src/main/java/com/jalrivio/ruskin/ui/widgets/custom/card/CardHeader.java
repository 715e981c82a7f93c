package com.jalrivio.ruskin.ui.widgets.custom.card;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The card header class to display icons, titles, sub headers and summary information.
 *
 */
public class CardHeader extends Composite {
    private final Card card;

    private int minimumWidth = 0;
    private String summary;
    private String subheader;
    private String title;

    /**
     * Creates a new card header.
     *
     * @param card The card to which this header belongs
     * @param parent The parent of this header
     * @param title The header title
     * @param subheader The sub header text
     * @param summary The header summary text
     */
    public CardHeader(Card card, Composite parent, String title, String subheader, String summary) {
        super(parent, SWT.DOUBLE_BUFFERED);

        this.card = card;
        this.title = title;
        this.subheader = subheader;
        this.summary = summary;

        // Add a paint listener to this header
        addPaintListener(new CardHeaderPaintListener());
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Both hints are ignored; the width is the measured content width, but never less than the
        // minimum set through setMinimumWidth.
        int x = Math.max(calculateHeaderWidth(card), this.minimumWidth);
        int y = calculateHeaderHeight();

        return new Point(x, y);
    }

    /**
     * Gets the height to use for this header.
     *
     * @return A height, expressed in pixels
     */
    public int getHeight() {
        // This is the laid-out height from the current bounds, not the computed size, so it reads
        // 0 before the first layout.
        return this.getBounds().height;
    }

    /**
     * Gets the header sub-header.
     *
     * @return A string
     */
    public String getSubheader() {
        return this.subheader;
    }

    /**
     * Gets the header summary.
     *
     * @return A string
     */
    public String getSummary() {
        return this.summary;
    }

    /**
     * Gets the header title.
     *
     * @return A string
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Sets the minimum width of this header.
     *
     * @param width The new minimum width, expressed in pixels
     */
    public void setMinimumWidth(int width) {
        // A value below the measured content width has no effect on computeSize.
        this.minimumWidth = width;
    }

    /**
     * Sets the header sub-header.
     *
     * @param subheader The new subheader
     */
    public void setSubheader(String subheader) {
        this.subheader = subheader;

        // Ensure the card is redrawn
        this.redraw();
    }

    /**
     * Sets the header summary text.
     *
     * @param summary The new summary text
     */
    public void setSummary(String summary) {
        this.summary = summary;

        // Ensure the card is redrawn
        this.redraw();
    }

    /**
     * Sets the header title text.
     *
     * @param title The new title text
     */
    public void setTitle(String title) {
        this.title = title;

        // Ensure the card is redrawn
        this.redraw();
    }

    /**
     * Gets the specified icon.
     *
     * @param index The icon index, starting at 1
     * @return An image
     */
    protected Image getIcon(int index) {
        // Icon indices are 1-based and are passed to the card unchanged.
        return card.getIcon(index);
    }

    /**
     * Gets the number of icons.
     *
     * @return The number of icons
     */
    protected int getNumberOfIcons() {
        return this.card.getNumberOfIcons();
    }

    protected Card getParentCard() {
        return this.card;
    }

    /**
     * A blank subheader leaves the header one icon high; otherwise the measured subheader line
     * height is added on top of that.
     */
    private int calculateHeaderHeight() {
        // If there is no sub header return the default height for the icons
        if (this.subheader == null || this.subheader.isBlank()) {
            return CardHeaderPaintListener.ICON_WIDTH;
        }

        // Create a graphics context
        GC gc = new GC(Display.getCurrent());

        // Set the font
        gc.setFont(CardHeaderPaintListener.BODY_FONT);

        // Determine the height of the sub header
        int subheaderHeight = gc.textExtent(this.subheader).y;

        // Dispose of the graphics context, no longer required
        gc.dispose();

        // Return the calculated header size
        return subheaderHeight + CardHeaderPaintListener.ICON_WIDTH;
    }

    /**
     * With icons present the width is fixed at the card header width and no text is measured.
     */
    private int calculateHeaderWidth(Card card) {
        // If the card has icons return the default header width, icons will be added to the right
        if (card.hasIcons()) {
            return Card.HEADER_WIDTH;
        }

        // Determine whether there are title or summary details to display
        boolean hasTitle = ((this.title != null) && (!this.title.isBlank()));
        // Blank strings count as absent here, while the paint listener only skips null or empty
        // text, so a blank title is still painted but not measured.
        boolean hasSummary = ((this.summary != null) && (!this.summary.isBlank()));

        // Initialise the required width
        int displayWidth = 0;

        // Create a graphics context to measure text sizes
        GC gc = new GC(Display.getCurrent());

        // Measure the title
        if (hasTitle) {
            // Set the font
            gc.setFont(CardHeaderPaintListener.TITLE_FONT);

            // Add the size required by the title
            displayWidth += gc.textExtent(this.title).x;

            // If there is also a summary include some spacing
            if (hasSummary) {
                // The spacing is only added between a title and a summary, never after a lone
                // title.
                displayWidth += Card.CONTENT_MARGIN_WIDTH;
            }
        }

        // Measure the summary
        if (hasSummary) {
            // Set the font
            gc.setFont(CardHeaderPaintListener.BODY_FONT);

            // The summary is drawn at a fixed x offset
            displayWidth = CardHeaderPaintListener.SUMMARY_X;

            // The summary width starts over from its fixed x offset rather than adding to the
            // title width, so any title width measured above is discarded whenever a summary is
            // present.
            displayWidth += gc.textExtent(this.summary).x;
        }

        // Dispose of the graphics context, no longer required
        gc.dispose();

        // Return the required width
        return displayWidth;
    }
}
