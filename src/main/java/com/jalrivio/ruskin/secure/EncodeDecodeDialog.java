/*
 * A title-area dialog with one multi-line text area and four buttons that move text between files
 * and that area, either as plain text or through the Security helpers. Loading reads a chosen file
 * into the area, passing it through Security.decrypt for the encoded variant. Saving converts the
 * area's contents to ISO-8859-1 bytes and writes them either plainly or through FileUtilities'
 * encrypted writer. The listeners are inner classes that share the dialog's single text field, so
 * createDialogArea must have run before any button is pressed. The button bar holds only a Dismiss
 * button.
 */
package com.jalrivio.ruskin.secure;

import com.jalrivio.ruskin.common.Security;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.GridLayoutFactory;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class EncodeDecodeDialog extends RBRTitleAreaDialog {

    public static final int DIALOG_HEIGHT = 400;

    public static final int DIALOG_WIDTH = 850;

    private Text text;

    public EncodeDecodeDialog(Shell parentShell, final Point intialLocation) {
        super(parentShell, "Encode/Decode",
                "Encode and Decode files for Ruskin", DIALOG_WIDTH,
                DIALOG_HEIGHT, intialLocation);
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        // Returns the location held by the base dialog, taken from the constructor, instead of
        // computing one from initialSize.
        return initiaLocation;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        composite.setLayout(GridLayoutFactory.getBuilder()
                .withLeftMargin(10).withRightMargin(5).build());

        // This field must be set before any listener runs, since both listeners read or replace
        // its text.
        text = addTextPanel(composite);

        // The buttons are added to parent rather than composite, so they sit outside the text
        // area's grid.
        addButtons(parent);

        // layout(true) discards cached sizes so the newly added text panel is measured before the
        // dialog is shown.
        composite.layout(true);
        composite.update();
        return composite;
    }

    private void addButtons(Composite parent) {
        Composite composite = RBRComposite.getBottomPanel(parent, 4, 1);

        composite.setLayout(GridLayoutFactory.getBuilder()
                .withLeftMargin(10).withNumberOfColumns(4)
                .withColumnsUnequal().build());

        RBRButton.getPush(composite, false,
                "Load plain text", new LoadFileListener());
        RBRButton.getPush(composite, false,
                "Load encoded text", new LoadFileListener(true));
        RBRButton.getPush(composite, false,
                "Save plain text", new SaveFileListener());
        RBRButton.getPush(composite, false,
                "Save encoded text", new SaveFileListener(true));
    }

    private Text addTextPanel(Composite parent) {
        Text text = RBRText.getFillingMultiLine(parent, false,
                "Enter text to encode or decode", new NoOpListener());

        GridData gd = new GridData();
        // The fixed size hint of 300 by 850 makes the text area's width match DIALOG_WIDTH.
        gd.heightHint = 300;
        gd.widthHint = 850;

        text.setLayoutData(gd);

        return text;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only a cancel-id button is created, so the dialog has no OK result.
        createButton(parent, IDialogConstants.CANCEL_ID, "Dismiss", false);
    }

    @SuppressWarnings("WeakerAccess")
    public class LoadFileListener extends SelectionAdapter {

        private final boolean isEncoded;

        public LoadFileListener() {
            this(false);
        }

        public LoadFileListener(boolean isEncoded) {
            this.isEncoded = isEncoded;
        }

        @Override
        public void widgetSelected(SelectionEvent event) {
            loadFile();
        }

        private void loadFile() {
            String fileType = isEncoded ? "Encoded file" : "Plain text file";

            RSKFileDialog fileDialog = RSKFileDialog.get(new String[] { fileType }, new String[] {"*.*"});
            String output = fileDialog.open();

            // A null result means the user cancelled the file dialog, in which case the text area
            // is left unchanged.
            if (Objects.nonNull(output)) {
                try {
                    // getFileNames returns an array, which Path.of takes as further path parts
                    // after the chosen directory. With one selected file this gives
                    // directory/name.
                    Path path = Path.of(fileDialog.getFilterPath(), fileDialog.getFileNames());
                    String raw = FileUtilities.readFileAsString(path.toString());

                    if (isEncoded) {

                        text.setText(Security.decrypt(raw));
                    } else {
                        text.setText(raw);
                    }
                } catch (Exception e) {
                    // Any failure while reading or decrypting replaces the area's contents with
                    // the exception message.
                    text.setText(e.getMessage());
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class SaveFileListener extends SelectionAdapter {

        private final boolean isEncoded;

        public SaveFileListener() {
            this(false);
        }

        public SaveFileListener(boolean isEncoded) {
            this.isEncoded = isEncoded;
        }

        @Override
        public void widgetSelected(SelectionEvent event) {
            saveFile();
        }

        private void saveFile() {
            // Unlike loading, this opens the SWT save dialog directly and starts in the last chart
            // directory from preferences.
            FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.SAVE);
            dialog.setFilterNames(new String[]{"All files"});
            dialog.setFilterExtensions(new String[]{"*.*"});
            dialog.setFilterPath(RBRPreferences.getLastChartDirectory());
            String name = dialog.open();

            if (name != null) {
                File file = new File(name);

                try {
                    if (isEncoded) {
                        // getBytes with ISO-8859-1 replaces any character outside Latin-1 with
                        // '?', so such text is not written as typed.
                        FileUtilities.writeEncryptedStringToFile(file, text.getText().getBytes(StandardCharsets.ISO_8859_1));
                    } else {
                        FileUtilities.writeToFile(file, text.getText().getBytes(StandardCharsets.ISO_8859_1));
                    }
                } catch (IOException e) {
                    // Write failures are only printed to standard error. The dialog stays open and
                    // its text is unchanged.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A listener with no overrides, passed where the text factory requires one, so selections on
     * the text area do nothing.
     */
    public static class NoOpListener extends SelectionAdapter {

    }

}
