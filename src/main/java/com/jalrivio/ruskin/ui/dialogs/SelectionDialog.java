/*
 * Shows a combo of option labels and, when OK is pressed, keeps the value mapped to the chosen
 * label as an Optional that the caller reads after the dialog closes.
 */
package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectionDialog<T> extends RBRTitleAreaDialog {

    private final Map<String, T> options;
    private Combo combo;
    private Optional<T> selection = Optional.empty();

    public SelectionDialog(Shell parentShell, String title, String message, Map<String, T> options) {
        super(parentShell, title, message, 400, 200);
        // Copying into a LinkedHashMap keeps the caller's iteration order, and that order becomes
        // the combo's item order.
        this.options = new LinkedHashMap<>(options);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = ((Composite) super.createDialogArea(parent));
        Composite area = RBRComposite.get(container);
        combo = RBRCombo.getFilling(area, true, null, null);
        options.keySet().forEach(combo::add);
        // With no options nothing is selected, so okPressed sees index -1 and leaves selection
        // empty.
        if(combo.getItemCount() > 0) {
            combo.select(0);
        }
        return area;
    }

    @Override
    protected void okPressed() {
        int index = combo.getSelectionIndex();
        if(index >= 0) {
            String key = combo.getItem(index);
            // A label mapped to null also yields an empty result.
            selection = Optional.ofNullable(options.get(key));
        }
        super.okPressed();
    }

    /**
     * Empty after Cancel, or when nothing was selected.
     */
    public Optional<T> getSelection() {
        return selection;
    }
}
