/*
 * Mirrors a check box's checked state onto one card and repaints it, so the card's selection
 * follows the box.
 */
package com.jalrivio.ruskin.ui.gen4.schedule;

import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Listen to check box selection events and update the corresponding card.
 */
public class CardSelectionListener extends SelectionAdapter {
  private final Card card;

  public CardSelectionListener(Card card) {
    this.card = card;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // The event source must be a Button, or this cast throws ClassCastException.
    Button button = (Button) e.widget;

    card.setSelected(button.getSelection());
    card.redraw();
  }
}
