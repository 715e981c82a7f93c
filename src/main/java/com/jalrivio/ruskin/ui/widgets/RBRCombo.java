package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;

import java.util.Arrays;
import java.util.EventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

public class RBRCombo extends RBRWidget {

    private static Combo getGenericCombo(Composite parent, int horizontalSpan, String toolTip, String... items) {
        Combo combo = ((ComboBuilder)ComboBuilder.getBuilder(parent)
                .withHorizontalAlignment(SWT.FILL)
                .withHorizontalSpan(horizontalSpan)
                .withItems(items)
                .withSelectionIndex(0)
                .withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withToolTip(toolTip)
                .withVerticalAlignment(SWT.FILL))
                .build();

        // This must run after build so the combo's parent chain exists.
        closeOnScroll(combo);

        return combo;
    }

    private static void closeOnScroll(final Combo combo) {

        // Close the combo dropdown so that it doesn't stick to the mouse cursor location on scroll.
        Composite parent = combo.getParent();
        ComboCloseOnScrollListener listener = new ComboCloseOnScrollListener(combo);

        // Walks every ancestor, not only the direct parent, because the scroll may come from any
        // enclosing scrolled composite.
        while (parent != null) {
            ScrollBar vBar = parent.getVerticalBar();
            // Only accessible scroll bars get the listener. A parent without a scroll bar, or with
            // one that has been disposed, is skipped.
            if (WidgetUtilities.isAccessible(vBar)) {
                vBar.addSelectionListener(listener);
            }
            ScrollBar hBar = parent.getHorizontalBar();
            if (WidgetUtilities.isAccessible(hBar)) {
                hBar.addSelectionListener(listener);
            }
            parent = parent.getParent();
        }
    }

    /**
     * Gets a combo without a label. A null label is used.
     */
    public static Combo getUnlabelled(Composite parent, String[] items, EventListener listener) {

        return get(parent, null, items, listener);
    }

    /**
     * Gets a combo without a label. A null label is used.
     */
    public static Combo getUnlabelled(Composite parent, boolean isNewLine, String[] items, EventListener listener) {

        return get(parent, isNewLine, null, items, listener);
    }

    /**
     * Gets a combo with a label.
     */
    public static Combo get(Composite parent, String label, String[] items, EventListener... listeners) {

        return get(parent, true, label, items, listeners);
    }

    /**
     * Gets a combo with a label and a tooltip.
     */
    public static Combo get(Composite parent, String label, String toolTip, String[] items, EventListener... listeners) {

        return get(parent, true, label, toolTip, items, listeners);
    }

    /**
     * Gets a combo with a label and no toolTip.
     */
    public static Combo get(Composite parent, boolean isNewLine, String label, String[] items,
                            EventListener... listeners) {

        return get(parent, isNewLine, label, "", items, listeners);
    }

    /**
     * Gets a fully customised combo.
     */
    public static Combo get(Composite parent, boolean isNewLine, String label, String toolTip, String[] items,
                            EventListener... listeners) {

        Composite composite = RBRComposite.getLabelledGenericComposite(parent, isNewLine, label, toolTip);
        // The span depends on whether a label is present, so that the combo fills the rest of the
        // composite's columns.
        Combo combo = getGenericCombo(composite, getHorizontalSpan(label), toolTip, items);

        RBREventListeners.addListeners(combo, listeners);
        // The paired label is the last Label child of the composite, or null if there is none.
        combo.setPairedLabel(getLabelForPairing(composite));

        return combo;
    }

    public static Combo getEmpty(Composite parent, String label, EventListener... listeners) {
        // The items are null, so the builder has nothing to add, and the tooltip is left empty.
        return get(parent, true, label, null, listeners);
    }

    /**
     * Gets a combo that fills the parent's horizontal space.
     */
    public static Combo getFilling(Composite parent, boolean isNewLine, String label, String[] items,
                                   EventListener... listeners) {

        Combo filling = get(parent, isNewLine, label, items, listeners);
        // This replaces the builder's layout data, so its span and vertical fill no longer apply.
        filling.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The enclosing composite must also fill, or the combo could not grow past the composite's
        // own width.
        filling.getParent().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return filling;
    }

    /**
     * Gets a combo that fills its parent's horizontal space.
     * Unlike other methods, a null label is used.
     */
    public static Combo getFillingUnlabelled(Composite parent, boolean isNewLine, String[] items,
                                             EventListener... listeners) {

        return getFilling(parent, isNewLine, null, items, listeners);
    }

    private static Label getLabelForPairing(Composite composite) {
        // Only the project's own Label subclass counts. A plain SWT Label in the composite is not
        // matched.
        return Arrays.stream(composite.getChildren()).filter(Label.class::isInstance).map(Label.class::cast).reduce(
                (first, last) -> last).orElse(null);
    }

    /**
     * Prevent instantiation.
     */
    private RBRCombo() {

    }
}
