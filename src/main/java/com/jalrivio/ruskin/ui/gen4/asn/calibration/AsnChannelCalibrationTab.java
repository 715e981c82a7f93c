/*
 * ASN version of the channel calibration tab. It places an AsnCalibrationComposite for the
 * selected channel in an untitled group. It also enables the tab's buttons and the composite only
 * for an AsnClientModel instrument. The composite calls checkDirtyStatus after loading Paros
 * coefficients, and that compares each channel's calibration with its temporary copy.
 */
package com.jalrivio.ruskin.ui.gen4.asn.calibration;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.gen4.calibration.ChannelCalibrationTab;
import com.jalrivio.ruskin.ui.model.gen4.asn.AsnClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;

import java.util.Optional;

import org.eclipse.swt.widgets.Composite;

public class AsnChannelCalibrationTab extends ChannelCalibrationTab {

    public AsnChannelCalibrationTab(Composite parent, AsnClientModel instrument) {
        super(parent, instrument);
    }

    @Override
    protected void createCalibrationTable(Composite parent) {
        calibrationGroup = RBRGroup.get(parent, ""); 
        calibrationComposite = new AsnCalibrationComposite(calibrationGroup, channelTableComposite.getSelectedChannel(),
            this, updateListener);
    }

    @Override
    public void update() {
        super.update();
        // Buttons are enabled only while hasChanges is false and the instrument is an
        // AsnClientModel.
        enableButtons(!hasChanges() && instrument instanceof AsnClientModel);
    }

    @Override
    protected void updateCoefficientTables() {
        super.updateCoefficientTables();

        // The composite may still be null when this runs; Optional then skips the call.
        Optional.ofNullable(calibrationComposite)
            .ifPresent(c -> c.setEnabled(instrument instanceof AsnClientModel));
    }

    public void checkDirtyStatus() {
        
        // Clears any earlier warning, such as an unrecognized serial, before the check.
        setWarning("");
        var changesMade = areCalibrationsDirty();
        enableButtons(changesMade);
    }

    public boolean areCalibrationsDirty() {
        
        // Returns true at the first channel whose temporary calibration is not equal to its saved
        // one. No channels, or all equal, gives false.
        for (L2RuskinChannel channel: instrument.getChannels()) {
            if (!channel.getCalibration().equals(channel.getTemporaryCalibration())) {
                return true;
            }
        }
        return false;
    }
}
