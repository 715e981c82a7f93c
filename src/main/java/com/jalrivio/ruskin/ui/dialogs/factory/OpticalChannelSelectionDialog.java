/*
 * Offers one radio choice for all channels, one per optical channel, and one for Limit of
 * Detection, and records the filename suffix of the selected choice for the caller to read through
 * getFilenameSuffix after the dialog closes. Each radio's listener holds a Runnable that writes
 * filenameSuffix when its button becomes selected. All is preselected and its suffix is assigned
 * while the area is built, so the getter returns that suffix if the user never changes the choice,
 * and "" before the area exists.
 */
package com.jalrivio.ruskin.ui.dialogs.factory;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OpticalChannelSelectionDialog extends RBRTitleAreaDialog {

    private static final String TITLE = "OPTCAL Channel Selection";
    private static final String DESCRIPTION =
            "Select the optical channel for this calibration run, or choose Limit of Detection (LOD).";
    private static final String ALL_NAME = "All";
    private static final String LOD_NAME = "Limit of Detection";
    private static final String LOD_SUFFIX = "_LOD";

    /**
     * The dialog keeps its own list, so later changes to the caller's list do not change the
     * options.
     */
    private final List<L2RuskinChannel> opticalChannels = new ArrayList<>();
    private String filenameSuffix = "";

    public OpticalChannelSelectionDialog(Shell parentShell, List<L2RuskinChannel> opticalChannels) {
        super(parentShell, TITLE, DESCRIPTION, 150, 150);
        this.opticalChannels.addAll(opticalChannels);
    }

    public String getFilenameSuffix() {
        return filenameSuffix;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.PROCEED_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = RBRComposite.get(parent);
        String allSuffix = getAllChannelsSuffix();
        Button allRadio = RBRButton.getRadio(
            composite,
            formatOptionLabel(ALL_NAME, allSuffix),
            new RadioSelectionListener(() -> filenameSuffix = allSuffix));

        // SWT's setSelection fires no selection event, so the suffix for the preselected All
        // choice is assigned directly on the next line.
        allRadio.setSelection(true);
        filenameSuffix = allSuffix;

        for (L2RuskinChannel opticalChannel : opticalChannels) {
            // A final local gives each lambda its own suffix to capture.
            final String suffix = getChannelSuffix(opticalChannel);
            RBRButton.getRadio(
                composite,
                formatOptionLabel(opticalChannel.getCalibrationName(), suffix),
                new RadioSelectionListener(() -> filenameSuffix = suffix));
        }

        RBRButton.getRadio(
            composite,
            formatOptionLabel(LOD_NAME, LOD_SUFFIX),
            new RadioSelectionListener(() -> filenameSuffix = LOD_SUFFIX));
        return composite;
    }

    /**
     * Concatenates every channel's suffix in list order; for example, keys A with wavelength 470
     * and B with none give "_A470_B". With no channels the result is "", and the label reads "All
     * ()".
     */
    private String getAllChannelsSuffix() {
        return opticalChannels.stream()
                              .map(this::getChannelSuffix)
                              .reduce("", String::concat);
    }

    private String formatOptionLabel(String name, String suffix) {
        // Produces labels such as "Limit of Detection (_LOD)".
        return "%s (%s)".formatted(name, suffix);
    }

    private String getChannelSuffix(L2RuskinChannel channel) {
        return "_" + channel.getMarketingKey() + getWavelength(channel);
    }

    /**
     * The sensor wavelength is preferred when non-empty; otherwise the channel wavelength is used,
     * and a null there becomes "".
     */
    private String getWavelength(L2RuskinChannel channel) {
        String sensorWavelength = channel.getSensorWavelength();
        if (sensorWavelength == null || sensorWavelength.isEmpty()) {
            return Optional.ofNullable(channel.getWavelength()).orElse("");
        } else {
            return sensorWavelength;
        }
    }

    /**
     * Radio buttons send selection events to the button losing the selection as well as the one
     * gaining it.
     */
    private static class RadioSelectionListener extends SelectionAdapter {

        private final Runnable onSelected;

        public RadioSelectionListener(Runnable onSelected) {
            this.onSelected = onSelected;
        }

        @Override
        public void widgetSelected(SelectionEvent event) {
            Button selected = (Button) event.widget;
            // Skips the event for the deselected button, so only the newly chosen button writes
            // the suffix.
            if (selected.getSelection()) {
                onSelected.run();
            }
        }
    }
}
