package com.jalrivio.ruskin.ui.views.navigator.painter;

import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;

import org.eclipse.swt.widgets.Event;

/**
 * Per-node-type paint strategy for owner-draw rows in the Navigator tree.
 * Each {@link ITreeNode} exposes one via {@link ITreeNode#getPainter()}.
 * <ul>
 *   <li>{@code measure} — set {@code event.width} / {@code event.height} to
 *       claim horizontal/vertical space.</li>
 *   <li>{@code paint}  — draw cell contents.</li>
 *   <li>{@code erase}  — fill the cell background.</li>
 * </ul>
 */
public interface NodePainter {

    /**
     * Implementations may set both fields to zero to claim no space for a cell.
     */
    void measure(Event event, ITreeNode node);

    void paint(Event event, ITreeNode node);

    /**
     * Called before paint for the same cell.
     */
    void erase(Event event, ITreeNode node);
}
