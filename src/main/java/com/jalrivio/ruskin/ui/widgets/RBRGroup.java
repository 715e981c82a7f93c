package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * A Utility class used to provide common Group structure to a View
 *
 */
public class RBRGroup {

    /**
     * @param parent
     * @return
     */
    public static Group get(final Composite parent) {
        return getGenericGroup(parent, null);
    }

    /**
     * @param parent
     * @param title
     * @return
     */
    public static Group get(final Composite parent, final String title) {
        return getGenericGroup(parent, title);
    }

    /**
     *
     * @param parent
     * @param title
     * @param numColumns
     * @return
     */
    public static Group getColumned(final Composite parent, final String title, final int numColumns) {
        Group group = get(parent, title);

        // Revise Generics Group Configuration
        GridLayout gl = (GridLayout) group.getLayout();
        gl.numColumns = numColumns;
        // The layout is changed in place, so setting it again also causes it to be marked for
        // relayout.
        group.setLayout(gl);

        return group;
    }

    /**
     * @param parent
     * @param title
     * @return
     */
    public static Group getFillingHorizontal(final Composite parent, final String title) {
        Group group = get(parent, title);

        // Revise Generics Group Configuration
        GridData gd = (GridData) group.getLayoutData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;

        return group;
    }

    /**
     * @param parent
     * @return
     */
    public static Group getFillingVertical(final Composite parent) {
        Group group = get(parent);

        // Revise Generics Group Configuration
        GridData gd = (GridData) group.getLayoutData();
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = SWT.FILL;

        return group;
    }

    /**
     * @param parent
     * @param title
     * @return
     */
    public static Group getFillingVertical(final Composite parent, final String title) {
        Group group = get(parent, title);

        // Revise Generics Group Configuration
        GridData gd = (GridData) group.getLayoutData();
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = SWT.FILL;

        return group;
    }

    /**
     *
     * @param parent
     * @param title
     * @return
     */
    public static Group getFormFitting(final Composite parent, final String title) {
        return getFormFittingColumned(parent, title, 1);
    }

    /**
     *
     * @param parent
     * @param title
     * @param numColumns
     * @return
     */
    public static Group getFormFittingColumned(final Composite parent, final String title, final int numColumns) {

        // @formatter:off
        return GroupBuilder.getBuilder(parent)
                .withVerticalAlignment(SWT.TOP)
                .withBackground(getGenericCompositeColour(parent))
                .withMarginHeight(3)
                .withMarginWidth(3)
                .withNumColumns(numColumns)
                .withText(title)
                .build();
        // @formatter:on
    }

    private static Color getGenericCompositeColour(final Control pControl) {

        // Here non-Windows platforms always get null, with no check for a Group or TabFolder
        // above, unlike in RBRComposite.
        return RuntimeOptions.isWindows() ? pControl.getBackground() : null;
    }

    /**
     * The group fills its cell in both directions but grabs no extra space unless a getFilling
     * method turns that on; a null title leaves the group unlabelled.
     */
    private static Group getGenericGroup(final Composite parent, final String title) {

        // @formatter:off
        return GroupBuilder.getBuilder(parent)
                .withBackground(getGenericCompositeColour(parent))
                .withHorizontalAlignment(SWT.FILL)
                .withMarginHeight(3)
                .withMarginWidth(3)
                .withText(title)
                .withVerticalAlignment(SWT.FILL)
                .withVerticalSpacing(2)
                .build();
        // @formatter:on
    }

    /**
     * Never use this constructor
     */
    private RBRGroup() {

    }
}
