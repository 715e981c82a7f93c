package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.widget.preferences.WidgetPreferences;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ExpandableCompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ScrolledCompositeBuilder;

import java.util.Arrays;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * A Utility class used to provide common Composite structure to a View
 *
 */
public class RBRComposite {

    /**
     * This composite contains following configurations <BR>
     * - horizontal and vertical alignment = FILL <BR>
     * - GridLayout numColumns = 1 <BR>
     * - GridLayout margin_height = 2 <BR>
     * - GridLayout margin_width = 1 <BR>
     *
     * @param parent
     *            the parent control
     * @return
     */
    public static Composite get(
            final Composite parent) {
        // The generic builder uses two columns, so a caller of get always receives one column, not
        // two.
        return getColumned(parent, 1);
    }

    /**
     * This composite contains following configurations <BR>
     * - GridData.FILL_BOTH <BR>
     * - grab_excess_horizontal_space = true <BR>
     * - grab_excess_vertical_space = true <BR>
     * - margin_height = 5 <BR>
     * - margin_width = 5 <BR>
     *
     * @param parent
     *            the parent control
     * @return
     */
    public static Composite getBackground(
            final Composite parent) {
        // The builder sets a GridLayout and a GridData, so the casts below and in the other
        // factory methods hold only while getGenericComposite keeps producing those two types.
        Composite composite = getGenericComposite(parent);

        // This replaces the platform-dependent colour chosen by the builder, so on every platform
        // this panel uses the preference colour.
        composite.setBackground(WidgetPreferences.COMPOSITE_COLOUR);

        // A fresh GridData replaces the builder's one, which drops its alignment settings in
        // favour of FILL_BOTH with grab in both directions.
        GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);

        // Revise Generics Composite Configuration
        GridLayout gl = (GridLayout) composite.getLayout();
        // The builder default is two columns; this narrows the layout to one.
        gl.numColumns = 1;
        gl.marginHeight = 5;
        gl.marginWidth = 5;

        return composite;
    }

    /**
     * This composite contains following configurations <BR>
     * - vertical alignment = BOTTOM, <BR>
     * - grab_excess_horizontal_space = false <BR>
     * - numColumns = number of columns <BR>
     * - horizontal span = horizontalSpan <BR>
     *
     * @param parent
     *            the parent control
     * @param numColumns
     *            number of columns in grid layout
     * @param horizontalSpan
     *            span in the grid layout
     * @return
     */
    public static Composite getBottomPanel(
            final Composite parent,
            final int numColumns,
            final int horizontalSpan) {
        Composite composite = getGenericComposite(parent);

        // Revise Generics Composite Configuration
        GridLayout gridLayout = (GridLayout) composite.getLayout();
        // numColumns should be at least one, since GridLayout needs a column to place children in.
        gridLayout.numColumns = numColumns;

        // Revise Generics Composite Grid Data configuration
        GridData gridData = (GridData) composite.getLayoutData();
        gridData.horizontalSpan = horizontalSpan;
        // SWT.NONE for the horizontal alignment, together with no horizontal grab, keeps the panel
        // at its preferred width instead of the FILL set by the builder.
        gridData.verticalAlignment = SWT.BOTTOM;
        gridData.grabExcessHorizontalSpace = false;
        gridData.horizontalAlignment = SWT.NONE;

        return composite;
    }

    /**
     * This composite contains following configurations
     * - horizontal and vertical alignment = FILL <BR>
     * - GridLayout numColumns = numOfColumns <BR>
     * - GridLayout margin_height = 2 <BR>
     * - GridLayout margin_width = 1 <BR>
     *
     * @param numOfColumns
     * @param parent
     * @return
     */
    public static Composite getColumned(final Composite parent, final int numOfColumns) {
        // The margins stay at 2 high and 1 wide as set by the builder; only the column count
        // changes.
        Composite composite = getGenericComposite(parent);

        // Revise Generics Composite Layout configurations
        GridLayout gridLayout = (GridLayout) composite.getLayout();
        gridLayout.numColumns = numOfColumns;

        return composite;
    }

    /**
     * This composite contains following configurations <BR>
     * - Configurations from getColumned <BR>
     * - GridData.spanning = horizontalSpan <BR>
     *
     * @param numOfColumns
     * @param horizontalSpan
     * @param parent
     * @return
     */
    public static Composite getColumnedSpanning(
            final Composite parent,
            final int numOfColumns,
            final int horizontalSpan) {
        Composite composite = getColumned(parent, numOfColumns);

        GridData gridData = (GridData) composite.getLayoutData();
        // The span counts cells of the parent's GridLayout, so it should not exceed the parent's
        // column count.
        gridData.horizontalSpan = horizontalSpan;

        return composite;
    }

    /**
     * This composite contains following configurations <BR>
     * - horizontal and vertical alignment = FILL <BR>
     * - GridLayout numColumns = numOfColumns <BR>
     * - GridLayout margin_height = 0 <BR>
     * - GridLayout margin_width = 0 <BR>
     *
     * @param parent
     * @param numOfColumns
     * @return
     */
    public static Composite getColumnedWithoutMargins(final Composite parent, final int numOfColumns) {
        // getWithoutMargins goes through get, so the column count is first set to 1 and then
        // replaced here.
        Composite composite = getWithoutMargins(parent);

        // Revise Generics Composite Layout configurations
        GridLayout gridLayout = (GridLayout) composite.getLayout();
        gridLayout.numColumns = numOfColumns;

        return composite;
    }

    /**
     * This composite contains following configurations <BR>
     * - Configurations from get <BR>
     * - Grab excess horizontal space <BR>
     *
     * @param parent
     * @return
     */
    public static Composite getFillingHorizontal(final Composite parent) {
        Composite composite = get(parent);

        // Revise Generics Composite Grid Data configuration
        GridData gd = (GridData) composite.getLayoutData();
        // The builder sets FILL alignment but no horizontal grab; this lets the composite take
        // spare width when the parent is resized.
        gd.grabExcessHorizontalSpace = true;

        return composite;
    }

    /**
     *
     * @param pParent
     * @param pText
     * @param pExpansionListener
     * @return
     */
    public static ExpandableComposite getFillingExpandable(final Composite pParent, final String pText, final IExpansionListener pExpansionListener) {
        // The listener may be null, and the one-argument overload passes null.
        return getGenericExpandableComposite(pParent, pText, pExpansionListener);
    }

    /**
     *
     * @param pParent
     * @param pText
     * @return
     */
    public static ExpandableComposite getFillingExpandable(final Composite pParent, final String pText) {
        return getGenericExpandableComposite(pParent, pText, null);
    }

    /**
     * Every plain composite in this class starts from these settings: two columns, fill alignment,
     * margins of 2 high and 1 wide, and a background that depends on the platform.
     */
    private static Composite getGenericComposite(final Composite parent) {

        // @formatter:off
        return CompositeBuilder.getBuilder(parent)
                .withBackground(getGenericCompositeColour(parent))
                .withHorizontalAlignment(SWT.FILL)
                .withMarginHeight(2)
                .withMarginWidth(1)
                .withNumColumns(2)
                .withVerticalSpacing(2)
                .withVerticalAlignment(SWT.FILL)
                .build();
        // @formatter:on
    }

    /**
     * Expandable composites grab space in both directions, so a group of them shares the parent's
     * free height.
     */
    private static ExpandableComposite getGenericExpandableComposite(final Composite pParent, final String pText, final IExpansionListener pExpansionListener) {

        // @formatter:off
        return ExpandableCompositeBuilder.getBuilder(pParent)
                .withExpansionListener(pExpansionListener)
                .withHorizontalAlignment(SWT.FILL)
                .withBackground(getGenericCompositeColour(pParent))
                .withGrabExcessHorizontalSpace(true)
                .withGrabExcessVerticalSpace(true)
                .withStyle(536870994)
                .withText(pText)
                .withVerticalAlignment(SWT.FILL)
                .withVerticalSpacing(2)
                .build();
        // @formatter:on
    }

    /**
     * Add a new labelled composite to the parent
     *
     * @param pParent
     * @param pLabel
     * @return
     */
    public static Composite getLabelledGenericComposite(final Composite pParent, final String pLabel) {
        return getLabelledGenericComposite(pParent, true, pLabel);
    }

    /**
     * Add or use an existing labelled composite to the parent
     *
     * @param pParent
     * @param pUseExistingComposite
     * @param pLabel
     * @return
     */
    public static Composite getLabelledGenericComposite(final Composite pParent, final boolean pUseExistingComposite, final String pLabel) {
        // An empty tooltip is passed when none is given; the label itself is still added only when
        // pLabel is non-empty.
        return getLabelledGenericComposite(pParent, pUseExistingComposite, pLabel, "");
    }

    /**
     * Add or use an existing labelled composite to the parent
     *
     * @param pParent
     * @param pUseExistingComposite
     * @param pLabel
     * @param pTooltip
     * @return
     */
    public static Composite getLabelledGenericComposite(final Composite pParent, final boolean pUseExistingComposite, final String pLabel, final String pTooltip) {

        // Only the last Composite child is reused, and any kind of Composite counts, including a
        // Group or a ScrolledComposite.
        final Optional<Composite> lExistingComposite = getLastCreatedCompositeForParent(pParent);

        // if there is an existing composite, then use it (and add the new labelled control to it)
        // otherwise, add a new composite
        final Composite lLabelledComposite = lExistingComposite.isPresent() && pUseExistingComposite ? lExistingComposite.get() : getGenericComposite(pParent);

        // A null or empty label adds nothing, so the returned composite may have no new child.
        if ((null != pLabel) && (false == pLabel.isEmpty())) {
            // The label takes one cell, which leaves the second column of the generic layout for
            // the control the caller adds next.
            RBRLabel.getGenericLabel(lLabelledComposite, RBRLabel.convertTextToLabel(pLabel), 1, pTooltip);
        }

        return lLabelledComposite;
    }

    /**
     * Get the last created composite for the parent
     *
     * @param pParent
     * @return
     */
    private static Optional<Composite> getLastCreatedCompositeForParent(final Composite pParent) {
        // The reduce keeps the final element, so the result is the most recently added Composite
        // child, or empty when there is none.
        return Arrays.stream(pParent.getChildren()).filter((pWidget) -> {
            return pWidget instanceof Composite;
        }).map((pComposite) -> {
            return (Composite) pComposite;
        }).reduce((first, second) -> {
            return second;
        });
    }

    /**
     * This composite contains following configurations <BR>
     * - Background Colour = parent background <BR>
     * - minimum Width = minWidth <BR>
     * - minimum Height = minHeight <BR>
     * - horizontal alignment = FILL <BR>
     * - grab_excess_horizontal_space = true <BR>
     * - GridLayout margin_height = 2 <BR>
     * - GridLayout margin_width = 1 <BR>
     *
     * @param parent
     *            the parent control
     * @param minHeight
     *            minimum Height of the composite
     * @param minWidth
     *            minimum width of the composite
     * @return
     */
    public static ScrolledComposite getScrollable(final Composite parent, final int minHeight, final int minWidth) {

        // @formatter:off
        return ScrolledCompositeBuilder.getBuilder(parent)
                .withAlwaysShowScrollBars(false)
                .withBackground(parent.getBackground())
                .withExpandHorizontal(true)
                .withExpandVertical(true)
                .withGrabExcessHorizontalSpace(true)
                .withHeightHint(minHeight)
                .withHorizontalAlignment(SWT.FILL)
                .withMarginHeight(2)
                .withMarginWidth(1)
                .withMinimumHeight(minHeight)
                .withMinimumScrollingHeight(minHeight)
                .withMinimumScrollingWidth(minWidth)
                .withMinimumWidth(minWidth)
                .withVerticalSpacing(2)
                .build();
        // @formatter:on
    }

    /**
     * This composite contains following configurations <BR>
     * - Background Colour = WidgetPreferences.COMPOSITE_COLOUR <BR>
     * - GridData.vertical_span = verticalSpan <BR>
     * - numColumns = 1 <BR>
     * - grab_excess_horizontal_space = false <BR>
     *
     * @param parent
     *            the parent control
     * @param verticalSpan
     *            the vertical span in grid layout
     * @return
     */
    public static Composite getSidePanel(
            final Composite parent,
            final int verticalSpan) {
        Composite composite = getGenericComposite(parent);

        // This replaces the platform-dependent colour from the builder, as in getBackground.
        composite.setBackground(WidgetPreferences.COMPOSITE_COLOUR);

        // Revise Generics Composite Grid Data configuration
        GridData gd = (GridData) composite.getLayoutData();
        gd.verticalSpan = verticalSpan;
        // The fixed indent of 4 shifts the side panel down against the cells next to it.
        gd.verticalIndent = 4;
        gd.grabExcessHorizontalSpace = false;

        // Revise Generics Composite Configuration
        GridLayout gl = (GridLayout) composite.getLayout();
        gl.numColumns = 1;

        return composite;
    }

    /**
     * This composite contains following configurations <BR>
     * - Configuration from getGenericComposite <BR>
     * - GridData.spanning = horizontalSpan <BR>
     *
     * @param parent
     * @param horizontalSpan
     * @return
     */
    public static Composite getSpanning(final Composite parent, final int horizontalSpan) {

        Composite composite = getGenericComposite(parent);

        GridData gridData = (GridData) composite.getLayoutData();
        gridData.horizontalSpan = horizontalSpan;

        return composite;
    }

    /**
     * Get a single column composite without any margins
     *
     * @param pParent
     * @return
     */
    public static Composite getWithoutMargins(final Composite pParent) {
        // Built from get, so the result has one column before the margins are zeroed.
        Composite composite = get(pParent);

        // Revise Generics Composite Layout configurations
        GridLayout gridLayout = (GridLayout) composite.getLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;

        return composite;
    }

    private static Color getGenericCompositeColour(final Control pControl) {

        // On platforms other than Windows this may return null, which leaves the background unset,
        // so the control blends with a Group or TabFolder above it.
        return RuntimeOptions.isWindows() ? pControl.getBackground() : getMacOsBackground(pControl);
    }

    /**
     * Look at this control and see if it requires background
     *
     * @param pControl
     * @return background colour or null if control does not require it
     */
    public static Color getMacOsBackground(final Control pControl) {
        // null means no background is set, so the enclosing Group or TabFolder colour shows
        // through.
        return requiresBlendedBackground(pControl) ? null : pControl.getBackground();
    }

    /**
     * Check if this control, or any parent, requires a blended background
     *
     * @param pControl
     * @return true if control requires a blended background otherwise false
     */
    private static boolean requiresBlendedBackground(final Control pControl) {
        boolean lRequiresBlendedBackground = false;

        // Reaching the top of the hierarchy without finding a Group or TabFolder means no blending
        // is needed.
        if (null == pControl) {
            lRequiresBlendedBackground = false;
        } else if ((pControl instanceof Group) || (pControl instanceof TabFolder)) {
            lRequiresBlendedBackground = true;
        } else {
            // The method recurses up the parent chain, so a Group or TabFolder anywhere above the
            // control counts.
            lRequiresBlendedBackground = requiresBlendedBackground(pControl.getParent());
        }

        return lRequiresBlendedBackground;
    }

    /**
     * Prevent this class from instantiation
     */
    private RBRComposite() {

    }
}
