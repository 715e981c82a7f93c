/*
 * Provides a dialog that reads and writes a configuration table on a module at a typed address.
 * READ fetches the table as JSON and pretty-prints it into the editable text area. WRITE parses
 * that text back into a map and sends it on a new thread, and COPY puts the text on the clipboard.
 * The widget fields are assigned only in createDialogArea, so setWarning, resetDialog and the
 * progress handler check for null and disposal before using them. The constructor subscribes the
 * dialog to the event manager for progress events, and close unsubscribes it.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.ui.DownloadProgressUpdateEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTableType;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRProgressBar;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.RuskinClipboard;

import java.util.Arrays;
import java.util.EventListener;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ProgressBar;

public class ConfigurationTableManagerDialog extends RBRTitleAreaDialog {

    private static final Logger LOG = Logger.getLogger(ConfigurationTableManagerDialog.class);
    /**
     * Shared Jackson mapper, used here only to turn the edited text into a tree and then into a
     * map for WRITE.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private Text moduleAddress;
    private Text configurationText;
    private Combo tableTypeCombo;
    private Label warningLabel;
    private ProgressBar progressBar;

    private final ClientL2Model instrument;
    private final EventManager eventManager;

    /**
     * Resets the warning and progress bar, then reads the table on the calling thread. On success
     * it replaces the text with the table's pretty-printed JSON. On any caught failure the text
     * keeps its previous content and only the warning label changes.
     */
    private class ReadConfigurationListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            resetDialog();
            // Starts at 0 so the IO-error message can still format an address if the read fails.
            int address = 0;
            // Taken before the try so the table type is in scope for the RBRErrorException
            // message.
            ConfigurationTableType tableType = getSelectedTableType();
            try {
                address = getAddress();
                JsonNode configuration = instrument.getConfigurationAsNode(address, tableType);
                configurationText.setText(configuration.toPrettyString());
            } catch (NumberFormatException e) {
                setWarning("Input address is not a number: " + e.getMessage());
            } catch (RBRErrorException e) {
                setWarning(
                        String.format("IO error when attempting to read table types %s on address %d:%n%s",
                                tableType.getName(), address, e.getMessage()));
            } catch (RBRIllegalArgumentException e) {
                setWarning(e.getMessage());
            }
        }
    }

    /**
     * Checks the address and JSON on the calling thread and then starts a thread for the write.
     * The listener returns as soon as that thread starts, so only parse failures reach these catch
     * blocks.
     */
    private class WriteConfigurationListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            resetDialog();
            try {
                ConfigurationTableType tableType = getSelectedTableType();
                // A non-numeric address throws NumberFormatException, which is reported in the
                // label, as in the READ listener.
                int address = getAddress();
                // Invalid JSON throws JsonProcessingException here, before any thread is created,
                // so nothing is sent.
                Map<String, Object> configuration = getConfigurationAsMap();
                Runnable runnable = new WriteConfigurationToModuleRunnable(instrument, address, tableType, configuration);
                Thread thread = new Thread(runnable, "Configuration Write Thread");
                thread.start();
            } catch (NumberFormatException e) {
                setWarning("Input address is not a number: " + e.getMessage());
            } catch (JsonProcessingException e) {
                setWarning("Unable to parse supplied JSON formated: " + e.getMessage());
            }
        }
    }

    /**
     * Copies whatever the text area holds, whether or not it was read or edited.
     */
    private class CopyConfigurationListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            RuskinClipboard.setContents(configurationText.getText());
        }
    }

    public ConfigurationTableManagerDialog(ClientL2Model instrument,
            EventManager eventManager) {
        super("RBR Configuration Manager", "Enter an address. Select the table type for that address."
                + "\nREAD, modify, then WRITE your changes.");
        this.instrument = instrument;
        this.eventManager = eventManager;
        // A null event manager is accepted; the dialog then does not subscribe and receives no
        // progress updates.
        Optional.ofNullable(eventManager).ifPresent(manager -> manager.subscribe(this));
    }

    @Override
    public boolean close() {
        Optional.ofNullable(eventManager).ifPresent(manager -> manager.unsubscribe(this));
        return super.close();
    }

    /**
     * Returns the parent instead of building a button bar, so no standard dialog buttons are
     * created. READ, WRITE and COPY in the dialog area are the only buttons built here.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        return parent;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Lays out, top to bottom: the address field, the type combo, a three-column row of
        // buttons, the error label, the progress bar, and the multi-line editor.
        Composite dialogArea = RBRComposite.get(parent);

        moduleAddress = RBRText.get(dialogArea, "Address", "");
        tableTypeCombo = RBRCombo.get(dialogArea, "Table type", new String[0]);
        // Runs after the combo exists because it fills that combo with the table types.
        getTableTypes();

        Composite buttonBar = RBRComposite.getColumned(dialogArea, 3);
        RBRButton.getPush(buttonBar, false, "READ", new EventListener[] { new ReadConfigurationListener() });
        RBRButton.getPush(buttonBar, false, "WRITE", new EventListener[] { new WriteConfigurationListener() });
        RBRButton.getPush(buttonBar, false, "COPY", new EventListener[] { new CopyConfigurationListener() });

        warningLabel = RBRLabel.getError(dialogArea);
        progressBar = RBRProgressBar.get(dialogArea);

        configurationText = RBRText.getEmptyFillingMultiLine(dialogArea, false);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // The editor fills the remaining space but never shrinks below 400 by 400 pixels.
        gd.minimumHeight = 400;
        gd.minimumWidth = 400;
        configurationText.setLayoutData(gd);

        return dialogArea;
    }

    /**
     * Parses the address as a decimal int. Empty text, non-numeric text or a value outside int
     * range throws NumberFormatException, which both listeners catch. For example, "12" gives 12,
     * while " 12" with a leading space throws.
     */
    private int getAddress() {
        return Integer.parseInt(moduleAddress.getText());
    }

    /**
     * Parses the editor text as JSON and converts it to a map of top-level keys to plain Java
     * values. Nested objects become maps and arrays become lists.
     */
    private Map<String, Object> getConfigurationAsMap() throws JsonProcessingException {
        String json = configurationText.getText();
        JsonNode node = mapper.readTree(json);
        return mapper.convertValue(node, new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Finds the enum stored by getTableTypes under the selected item's label. Because setData keys
     * by label string, each label must be unique or a later type overwrites an earlier one.
     */
    private ConfigurationTableType getSelectedTableType() {
        return (ConfigurationTableType) tableTypeCombo.getData(tableTypeCombo.getItem(tableTypeCombo.getSelectionIndex()));
    }

    private void getTableTypes() {
        for (ConfigurationTableType type : ConfigurationTableType.values()) {
            // Builds the label from Arrays.toString with the brackets stripped. For example, a
            // type named "name" with ids {3, 7} becomes "name (3, 7)".
            String item = String.format("%s (%s)", type.getName(), Arrays.toString(type.getIds()).replaceAll("[\\[\\]]", ""));
            tableTypeCombo.add(item);
            tableTypeCombo.setData(item, type);
        }
        // Preselects the first type so getSelectedTableType has a selection before the user picks
        // one.
        tableTypeCombo.select(0);
    }

    /**
     * Delivered through the event manager subscription; moves the bar to the event's progress
     * value. It does nothing before the dialog area is built or after it is disposed.
     */
    @Subscribe
    public void handle(DownloadProgressUpdateEvent event) {
        if (progressBar != null && !progressBar.isDisposed()) {
            LOG.warn(event.getProgress());
            progressBar.setSelection(event.getProgress());
        }
    }

    /**
     * Runs before each READ and WRITE: sets the bar back to 0, shows it, and clears the warning.
     */
    private void resetDialog() {
        if (progressBar != null && !progressBar.isDisposed()) {
            progressBar.setSelection(0);
            progressBar.setVisible(true);
        }
        setWarning("");
    }

    private void setWarning(String warning) {
        if (warningLabel != null && !warningLabel.isDisposed()) {
            warningLabel.setText(warning);
            // Relayouts so the label resizes to fit longer messages, such as the multi-line IO
            // error.
            warningLabel.requestLayout();
        }
    }

}
