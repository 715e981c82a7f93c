package com.jalrivio.ruskin.ui.widgets.custom.card;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

/**
 * The mouse track listener for cards.
 */
public class CardMouseTrackListener extends MouseTrackAdapter {
    private final Card card;

    public CardMouseTrackListener(Card card) {
        super();

        this.card = card;
    }

    @Override
    public void mouseEnter(MouseEvent event) {
        // Skipping repeated enter events avoids requesting a layout when the hover state has not
        // changed.
        if (card.isHovered()) {
            return;
        }

        card.setHovered(true);

        // Request a new layout to reflect the hover state
        card.requestLayout();
    }

    @Override
    public void mouseExit(MouseEvent event) {
        // Skipping repeated exit events avoids requesting a layout when the hover state has not
        // changed.
        if (!card.isHovered()) {
            return;
        }

        card.setHovered(false);

        // Request a new layout to reflect the hover state
        card.requestLayout();
    }
}
