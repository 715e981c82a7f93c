package com.jalrivio.ruskin.ui.gen4.schedule;

/**
 * Immutable snapshot of a card's expanded and selected flags, used to carry state across a rebuild
 * of the cards.
 */
public class CardState {
  private final boolean isSelected;
  private final boolean isExpanded;

  /**
   * Note the argument order: expanded comes first, then selected.
   */
  public CardState(boolean isExpanded, boolean isSelected) {
    this.isExpanded = isExpanded;
    this.isSelected = isSelected;
  }

  /**
   * True if the card is expanded.
   */
  public boolean isExpanded() {
    return this.isExpanded;
  }

  /**
   * True if the card is selected.
   */
  public boolean isSelected() {
    return isSelected;
  }
}
