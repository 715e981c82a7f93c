/*
 * Lets listeners paint with an SWT GC behind and over a chart, within an AWT rectangle; each
 * listener carries a priority.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views;

import org.eclipse.swt.graphics.GC;

public interface ChartPaintListener extends PrioritizedListener {

    void paintOnBackground(GC gc_, java.awt.Rectangle r_);

    void paintOnTop(GC gc_, java.awt.Rectangle r_);
}
