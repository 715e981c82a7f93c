/*
 * Asks the user to pick one front-end module for a channel from a read-only drop-down, and keeps
 * the choice for getSelection after the dialog closes. createDialogArea builds one label per
 * module and stores the module on the combo under that label text; okPressed reads the current
 * text and looks the module up by it.
 */
package com.jalrivio.ruskin.ui.logger2.factory;

import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ModuleSelectionDialog extends Dialog {

    private List<AbstractFEModule> moduleOptions;
    private Channel channel;
    private Combo combo;
    private AbstractFEModule selection;

    public ModuleSelectionDialog(List<AbstractFEModule> moduleOptions, Channel channel) {
        // Uses whichever shell is active at construction as the parent; the style gives a title
        // bar and blocks the whole application, without a close box.
        super(Display.getDefault().getActiveShell());
        setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL);
        this.moduleOptions = moduleOptions;
        this.channel = channel;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        String title = String.format("Select module for %s (%s)", channel.getName(), channel.getKey());
        newShell.setText(title);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created, so the button bar offers no cancel choice.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (AbstractFEModule module : moduleOptions) {
            String s = String.format("%s %d", module.getType().toString(), module.getAddress());
            StringBuilder sb = new StringBuilder(s);
            if (module.getPartNumber() != null && !module.getPartNumber().isEmpty())
                sb.append(" - part: ").append(module.getPartNumber());
            if (module.getSerialNumber() != null && !module.getSerialNumber().isEmpty())
                sb.append(" - sn: ").append(module.getSerialNumber());
            // The label text is also the lookup key: type text, a space and the address, then " -
            // part: " and " - sn: " only when those values are non-empty. Two modules that give
            // identical text share one key, and the later one wins.
            combo.setData(sb.toString(), module);
            combo.add(sb.toString());
        }
        combo.select(0);
        return container;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(400, 200);
    }

    public AbstractFEModule getSelection() {
        return selection;
    }

    @Override
    protected void okPressed() {
        // selection stays null unless OK is pressed; with an empty module list nothing is selected
        // and no module is stored under the empty text, so null is kept.
        selection = (AbstractFEModule) combo.getData(combo.getText());
        super.okPressed();
    }

}
