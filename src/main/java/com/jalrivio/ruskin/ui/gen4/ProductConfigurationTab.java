/*
 * Builds the product configuration panel: a left column with model details and a PCBA table, and a
 * right column with a topology tree, all on a forced white background. populate copies the model's
 * serial, firmware, model name and Salesforce part data into the labels and refreshes the table
 * and tree; the owning page calls it on each refresh. Traverse events on the serial field go to a
 * listener that is given the callback passed at construction.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.listeners.SerialNumberTraverseListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ProductConfigurationTab {

    /**
     * System colours belong to the display, so this one is never disposed here.
     */
    private final Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
    
    private final Gen4ClientModel instrument;

    /**
     * Receives a serial typed into the serial field; the configuration page passes a handler that
     * starts product configuration.
     */
    private final Consumer<String> onSerialEntered;

    private Gen4TopologyTree topologyTree;
    private Gen4PCBATable pcbaTable;
    private Text serialText;
    private Label firmwareLabel;
    private Label modelLabel;
    private Label partLabel;
    private Label arenaPartLabel;
    private Label partRevisionLabel;

    public ProductConfigurationTab(Gen4ClientModel instrument, Consumer<String> onSerialEntered, Composite parent, int style) {
        this.instrument = instrument;
        this.onSerialEntered = onSerialEntered;

        // INHERIT_FORCE makes every descendant, groups included, take the white background.
        Composite root = CompositeBuilder.getBuilder(parent)
                .withStyle(style)
                .withBackground(white)
                .withBackgroundMode(SWT.INHERIT_FORCE)
                .withGD(new GridData(SWT.FILL, SWT.FILL, true, true))
                .withGL(new GridLayout(2, false))
                .withMarginHeight(5)
                .build();
        
        // The left column takes only the width it needs, while the right column grabs the extra
        // width for the tree.
        Composite leftColumn = CompositeBuilder.getBuilder(root)
                .withGL(new GridLayout(1, false))
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, true))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .build();
        createModelDetails(leftColumn);
        createPcba(leftColumn);

        Composite rightColumn = CompositeBuilder.getBuilder(root)
                .withGL(new GridLayout(1, false))
                .withGD(new GridData(SWT.FILL, SWT.FILL, true, true))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .build();
        createTopology(rightColumn);

        // populate runs last because it reads every widget and the table and tree created above.
        populate();
    }

    private void createModelDetails(Composite parent) {
        Group group = GroupBuilder.getBuilder(parent)
                .withNumColumns(2)
                .withVerticalSpacing(1)
                .withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
                .withText("Model details")
                .build();
        
        LabelBuilder.getBuilder(group).withText("Serial:").build();
        // Starts with the model's serial; populate later writes the same value, with null turned
        // into empty text.
        serialText = TextBuilder.getBuilder(group)
                .withWidthHint(60)
                .withText(instrument.getSerialID())
                .build();
        serialText.addTraverseListener(new SerialNumberTraverseListener(serialText, onSerialEntered));

        LabelBuilder.getBuilder(group).withText("FW:").build();
        firmwareLabel = LabelBuilder.getBuilder(group)
                .withWidthHint(220)
                .build();

        LabelBuilder.getBuilder(group).withText("Type:").build();
        modelLabel = LabelBuilder.getBuilder(group)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withWidthHint(220)
                .build();

        LabelBuilder.getBuilder(group).withText("Part:").build();
        partLabel = LabelBuilder.getBuilder(group)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .build();

        LabelBuilder.getBuilder(group).withText("Arena part:").build();
        arenaPartLabel = LabelBuilder.getBuilder(group)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .build();

        LabelBuilder.getBuilder(group).withText("Revision:").build();
        partRevisionLabel = LabelBuilder.getBuilder(group)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .build();
    }

    private void createPcba(Composite parent) {
        Group group = GroupBuilder.getBuilder(parent)
                .withNumColumns(1)
                .withVerticalSpacing(1)
                .withGD(new GridData(SWT.FILL, SWT.FILL, true, true))
                .withText("PCBA")
                .build();
        pcbaTable = new Gen4PCBATable(group, instrument);
    }

    private void createTopology(Composite parent) {
        Group treeGroup = GroupBuilder.getBuilder(parent)
                .withNumColumns(1)
                .withGD(new GridData(SWT.FILL, SWT.FILL, true, true))
                .withText("Topology")
                .build();
        topologyTree = new Gen4TopologyTree(treeGroup, instrument);
    }

    /**
     * Missing values show as empty text. A null model leaves the type blank, and a missing
     * Salesforce record blanks part, Arena part and revision together. Firmware is drawn orange
     * for a developer build and black otherwise.
     */
    public void populate() {
        topologyTree.refresh();
        
        Gen4Description config = instrument.getProductConfigurationDescription();

        serialText.setText(blank(instrument.getSerialID()));
        firmwareLabel.setForeground(instrument.isDeveloperVersion() ? Colours.ORANGE : Colours.BLACK);
        firmwareLabel.setText(blank(instrument.getFirmwareString()));
        modelLabel.setText(config.getModel() == null ? "" : blank(config.getModel().getUnicodeName()));

        SFInstrument record = config.getSFDescription();
        partLabel.setText(record == null ? "" : blank(record.getPartNumber()));
        arenaPartLabel.setText(record == null ? "" : blank(record.getRecordedArenaPartNumber()));
        partRevisionLabel.setText(record == null ? "" : blank(record.getPartNumberRevision()));

        pcbaTable.refresh();
    }
    
    /**
     * Releases nothing itself; the widgets built here are disposed with their parent composite.
     */
    public void dispose() {
    }

    // Enables or disables the serial number entry.
    public void setInputEnabled(boolean enabled) {
        if (serialText != null && !serialText.isDisposed()) {
            serialText.setEnabled(enabled);
        }
    }

    /**
     * Maps null to empty text, so blank(null) gives "" and blank("X1") stays "X1".
     */
    private static String blank(String value) {
        return value == null ? "" : value;
    }
}
