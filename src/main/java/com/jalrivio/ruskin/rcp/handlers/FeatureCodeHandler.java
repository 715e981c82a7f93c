/*
 * Shows a read-only table of every feature code in a dialog centred on the screen. The command
 * handler computes a centred position from the monitor bounds and passes it to the nested dialog,
 * which returns it as its initial location. When the dialog area is built, the table columns are
 * created first and then filled with one row per feature constant, so the column order and the
 * order of each row's text must stay in step.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.ui.widgets.GridLayoutFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.TableFactory;
import com.jalrivio.ruskin.ui.widgets.builders.tables.RBRTableColumnBuilder;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * Brings up a dialog that displays feature codes with descriptions.
 *
 */
public class FeatureCodeHandler extends AbstractHandler {

    /**
     * These sizes are used for the dialog's size and for the centring arithmetic in execute, so
     * changing them keeps the dialog centred.
     */
    private static final int DIALOG_WIDTH = 850;
    private static final int DIALOG_HEIGHT = 400;

    /**
     * Dialog listing the feature codes.
     *
     */
    public static class FeatureCodeDialog extends RBRTitleAreaDialog {

        private Point initiaLocation;

        public FeatureCodeDialog(Shell shell, Point intialLocation) {
            super(shell, "Feature Codes", "Ruskin Feature Codes", DIALOG_WIDTH, DIALOG_HEIGHT);

            initiaLocation = intialLocation;
        }

        /**
         * Ignores the computed initial size and always uses the point supplied at construction.
         */
        @Override
        protected Point getInitialLocation(Point initialSize) {

            return initiaLocation;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite composite = (Composite) super.createDialogArea(parent);

            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
            composite.setLayoutData(gd);

            composite.setLayout(GridLayoutFactory.getBuilder().withLeftMargin(10)
                    .withRightMargin(5).build());

            RBRTable table = addTablePanel(composite);
            populateTable(table);

            // Lays out the composite again after the table is added, so the new table is sized
            // within the grid.
            composite.layout(true);
            composite.update();

            return composite;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // Only a Dismiss button is created, bound to the cancel id, so the dialog has no OK
            // action and closing it changes nothing.
            createButton(parent, IDialogConstants.CANCEL_ID, "Dismiss", false);
        }

        private RBRTable addTablePanel(Composite parent) {

            RBRTable table = TableFactory.getTable(parent, SWT.NONE);
            table.setHeaderVisible(true);

            // Seven columns are built here. populateTable writes seven strings per row in this
            // same order, so adding or moving a column needs the matching change there.
            RBRTableColumnBuilder.getTableColumn(table, SWT.RIGHT).withText("Feature Code")
                    .withMinimumColumnWidth(160).build();
            RBRTableColumnBuilder.getTableColumn(table, SWT.RIGHT).withText("Ruskin Version")
                    .withMinimumColumnWidth(90).build();
            RBRTableColumnBuilder.getTableColumn(table, SWT.CENTER).withText("Developer")
                    .withMinimumColumnWidth(80).build();
            RBRTableColumnBuilder.getTableColumn(table, SWT.CENTER).withText("Factory")
                    .withMinimumColumnWidth(80).build();
            RBRTableColumnBuilder.getTableColumn(table, SWT.LEFT).withText("Description")
                    .withMinimumColumnWidth(300).build();
            RBRTableColumnBuilder.getTableColumn(table, SWT.LEFT).withText("Notes")
                    .withMinimumColumnWidth(110).build();
            RBRTableColumnBuilder.getTableColumn(table, SWT.CENTER).withText("Enabled")
                    .withMinimumColumnWidth(60).build();

            return table;
        }

        private void populateTable(RBRTable table) {

            // Rows follow the declaration order of the feature constants. Each of the three
            // boolean flags shows as X when set and as a dash when not.
            for (Features feature : Features.values()) {
                TableItem item = new TableItem(table, SWT.BORDER);
                item.setText(new String[] { feature.getFeatureCode(), feature.getRuskinVersion(),
                        feature.isDeveloperEnabled() ? "X" : "-",
                        feature.isFactoryEnabled() ? "X" : "-", feature.getDescription(),
                        feature.getNotes(), feature.isEnabled() ? "X" : "-" });
            }
        }
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
        Rectangle screenSize = shell.getMonitor().getBounds();

        int locationX, locationY;
        // Centres on the monitor. For a 1920 by 1080 monitor, x is (1920 - 850) / 2 = 535 and y is
        // (1080 - 400) / 2 = 340. A monitor smaller than the dialog gives a negative coordinate.
        locationX = (screenSize.width - DIALOG_WIDTH) / 2;
        locationY = (screenSize.height - DIALOG_HEIGHT) / 2;

        FeatureCodeDialog dialog = new FeatureCodeDialog(PlatformUI.getWorkbench()
                .getModalDialogShellProvider().getShell(), new Point(locationX, locationY));
        dialog.open();

        return null;
    }
}
