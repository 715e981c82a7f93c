package com.jalrivio.ruskin.ui.widgets.custom.card;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A separator shown on a card.
 *
 */
class CardSeparator extends Composite {
    /**
     * Creates a new card separator.
     *
     * @param card The card on which this separator will be shown
     */
    public CardSeparator(Card card) {
        super(card, SWT.DOUBLE_BUFFERED);

        // Setup the layout and paint listener
        setupLayout();
        addPaintListener(new CardSeparatorPaintListener(card));
    }

    private void setupLayout() {
        // Add the appropriate grid data
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
        // The grid data fills horizontally but does not grab extra space, so the separator width
        // follows the other cells in its column.
        this.setLayoutData(gridData);

        // Configure layout margin sizes
        GridLayout layout = new GridLayout();
        // Half of the card content margin is used above and below the separator.
        layout.marginHeight = Card.CONTENT_MARGIN_HEIGHT / 2;
        this.setLayout(layout);
    }
}
