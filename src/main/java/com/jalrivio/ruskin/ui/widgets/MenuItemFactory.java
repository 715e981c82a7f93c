/*
 * Menu helpers: one adds a push item with a selection listener to a menu, and the other returns
 * the fixed order in which annotation types are listed in the UI.
 */
package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MenuItemFactory {

    public static void addMenuItemToMenu(Menu menu, String menuItemText, SelectionAdapter listener, boolean visible) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(menuItemText);
        item.addSelectionListener(listener);
        // The visible flag only sets the enabled state. The item is always added, and false leaves
        // it shown but disabled.
        item.setEnabled(visible);
    }

    public static List<AnnotationType> getAnnotationTypeInUiOrder() {
        // List.of returns an unmodifiable list of 21 types. Callers that iterate it get this
        // order, and any attempt to add to it throws UnsupportedOperationException.
        return List.of(
                AnnotationType.COMMENT,
                AnnotationType.CELL_GPS,
                AnnotationType.GPS,
                AnnotationType.PROFILE,
                AnnotationType.DOWNCAST,
                AnnotationType.UPCAST,
                AnnotationType.ATMOSPHERE,
                AnnotationType.CALIBRATION,
                AnnotationType.CALIBRATION_PLATEAU,
                AnnotationType.CAL,
                AnnotationType.PLATEAU,
                AnnotationType.DEADWEIGHT_PROGRAM,
                AnnotationType.PCAL_DEEP_COLD,
                AnnotationType.PCAL_DEEP_WARM,
                AnnotationType.MENSOR_PROGRAM,
                AnnotationType.MENSOR_CONTROL,
                AnnotationType.MENSOR_STABLE,
                AnnotationType.MENSOR_PIPE_OFF,
                AnnotationType.MENSOR_PATM,
                AnnotationType.TCAL_STABLE,
                AnnotationType.EXCLUSION
        );
    }
}
