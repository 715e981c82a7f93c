package com.jalrivio.ruskin.ui.factory;

import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class FactoryDownloadComponents {

    // Used on multiple pages
    public static final String PAA10_BAROMETER_DOWNLOAD = "Pressure calibration (Barometer)";
    public static final String PCAL_DEEP_DOWNLOAD = "Pressure calibration (Paros + mensor)";
    public static final String PCAL_KW_TANK_DOWNLOAD = "Pressure calibration (KW tank)";
    public static final String PCAL_DOWNLOAD = "Pressure calibration (Mensor)";
    public static final String CCAL_DOWNLOAD = "Conductivity calibration";
    public static final String CCAL_FULL_OPTION = "Full";
    public static final String CCAL_LINEARITY_OPTION = "Linearity";
    public static final String TCAL_DOWNLOAD = "Temperature calibration";
    public static final String STANDARD_DOWNLOAD = "Standard";
    public static final String RADCAL_DOWNLOAD = "Radiometer/PAR calibration";
    public static final String NOT_AVAILABLE = "NA";

    /**
     *
     * @param composite Composite the combo will be packaged inside
     * @param barometer Barometer pcalsource to configure combo with
     * @param listener Listener to add to new Combo
     * @return Combo
     */
    public Combo getBarometerCombo(final Composite composite, final PcalSource barometer, final SelectionAdapter listener) {
        // The combo is read-only and disabled, so its single entry is fixed for display.
        final Combo barometerCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        if (barometer != null) {
            barometerCombo.add(barometer.getDBName());
            // The source is stored under its display name so a listener can get it back with
            // getData(getText()).
            barometerCombo.setData(barometer.getDBName(), barometer);
        } else {
            // With no barometer the combo shows NA and has no data under that key, so getData
            // returns null.
            barometerCombo.add(NOT_AVAILABLE);
        }
        // Item 0 always exists because one entry is added on either branch.
        barometerCombo.setText(barometerCombo.getItem(0));
        barometerCombo.setEnabled(false);
        barometerCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        barometerCombo.addSelectionListener(listener);

        return barometerCombo;
    }

    /**
     *
     * @param composite Composite the combo will be packaged inside
     * @param pcalsources a list of pcalsources to pull serials from
     * @param listener Listener to add to new Combo
     * @return Combo
     */
    public Combo getMensorCombo(final Composite composite, final List<PcalSource> pcalsources, final SelectionAdapter listener) {
        final Combo mensorCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        final List<String> serials = new ArrayList<>();
        for (PcalSource pcalsource : pcalsources) {
            // Only manufacturers starting with "mensor" in any case are listed; Locale.ROOT keeps
            // the lowercasing independent of the user's locale.
            if (pcalsource.getManufacturer().toLowerCase(Locale.ROOT).startsWith("mensor")
                    && !serials.contains(pcalsource.getSerial())) {
                serials.add(pcalsource.getSerial());
                mensorCombo.add(pcalsource.getSerial());
                mensorCombo.setData(pcalsource.getSerial(), pcalsource);
            }
        }
        // An empty or all-filtered list leaves the combo empty, so NA is added to keep getItem(0)
        // valid; NA has no data attached.
        if (mensorCombo.getItemCount() == 0) {
            mensorCombo.add(NOT_AVAILABLE);
        }
        mensorCombo.setText(mensorCombo.getItem(0));
        mensorCombo.setEnabled(false);
        // The combo spans three rows so it sits beside the three pressure radio buttons.
        mensorCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));
        mensorCombo.addSelectionListener(listener);

        return mensorCombo;
    }

    /**
     *
     * @param composite Composite the button will be packaged inside
     * @param downloadType Text to configured for new button
     * @param listener Listener to add to new button
     * @return Radio button
     */
    public Button getRadioButton(final Composite composite, final String downloadType, final SelectionAdapter listener) {
        return ButtonFactory.getRadioButton(composite, downloadType, null, listener, 1, 1);
    }
}
