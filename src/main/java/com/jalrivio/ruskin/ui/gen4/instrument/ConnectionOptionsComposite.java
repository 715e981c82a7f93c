/*
 * Builds a two-column connection group of combos: baud rate, serial mode (omitted on small
 * loggers) and Wi-Fi on/off (only when the instrument has Wi-Fi). Each combo is wired to a
 * listener that writes the choice into the model. update() mirrors the model back into the combos
 * and disables them while the instrument is enabled. It rewrites a combo's selection only while
 * its drop-down list is closed, so an open list is not reset mid-choice.
 */
package com.jalrivio.ruskin.ui.gen4.instrument;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.swt.widgets.Composite;

public class ConnectionOptionsComposite {

    private Combo baudRateOptions;
    private Combo connectionModeOptions;
    private Combo wifiEnabledOptions;

    private final Gen4ClientModel instrument;
    private static final String OFF = "Off";
    private static final String ON = "On";
    /**
     * WifiSelectionListener treats only text equal to "On", ignoring case, as enabling Wi-Fi, so
     * ON must keep that text.
     */
    private static final String[] WIFI_OPTIONS = new String[] { ON, OFF };

    public ConnectionOptionsComposite(Composite parent, Gen4ClientModel instrument) {
        this.instrument = Objects.requireNonNull(instrument, "Instrument cannot be null");

        create(Objects.requireNonNull(parent, "Parent Composite cannot be null"));
        update();
    }

    public void update() {
        if (WidgetUtilities.isAccessible(baudRateOptions)) {
            // Editing is locked while the instrument reports itself enabled.
            baudRateOptions.setEnabled(!instrument.isEnabled());
            if (!baudRateOptions.getListVisible()) {
                // Selection is by the rate's decimal text, so a model speed of 9600 selects the
                // item "9600" built by getBaudRates.
                baudRateOptions.select(String.valueOf(instrument.getSerialConnectionSpeed()));
            }
        }
        if (WidgetUtilities.isAccessible(connectionModeOptions)) {
            connectionModeOptions.setEnabled(!instrument.isEnabled());
            if (!connectionModeOptions.getListVisible()) {
                connectionModeOptions.select(instrument.getSerialMode().getUIText());
            }
        }

        if(instrument.hasWifi()) {
            if (WidgetUtilities.isAccessible(wifiEnabledOptions)) {
                // The Wi-Fi combo is editable only when Wi-Fi is allowed and the instrument is not
                // enabled.
                wifiEnabledOptions.setEnabled(instrument.isWifiAllowed() && !instrument.isEnabled());
                if (!wifiEnabledOptions.getListVisible()) {
                    // When Wi-Fi is not allowed the combo shows Off, even if the model reports
                    // Wi-Fi as enabled.
                    wifiEnabledOptions.select(instrument.isWifiAllowed() && instrument.isWifiEnabled() ? ON : OFF);
                }
            }
        }
    }

    private void create(Composite parent) {
        Composite connectionGroup = RBRGroup.getFormFittingColumned(parent, Messages.FirmwareUpdateDialog_CONNECTION_LABEL, 2);

        baudRateOptions = RBRCombo.get(connectionGroup,
                Messages.ConfigurationPage_SERIAL_OPTION_LABEL,
                Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP,
                getBaudRates(),
                new BaudRateSelectionListener(instrument));

        // On small loggers connectionModeOptions is never assigned and stays null; update reaches
        // it only after WidgetUtilities.isAccessible.
        if (!instrument.isSmallLogger()) {
            connectionModeOptions = RBRCombo.get(connectionGroup,
                    false,
                    Messages.L2BasicConfigurationTab_SERIAL_MAODE_LABEL,
                    Messages.L2BasicConfigurationTab_SERIAL_MAODE_TOOL_TIP,
                    instrument.getSerialModeOptions(),
                    new SerialModeSelectionListener(instrument));
        }

        // wifiEnabledOptions is assigned only here, so update repeats the hasWifi test before
        // touching it.
        if(instrument.hasWifi()) {
            wifiEnabledOptions = RBRCombo.get(connectionGroup,
                    false,
                    Messages.ConfigurationPage_WIFI_OPTION_LABEL,
                    WIFI_OPTIONS, new WifiSelectionListener(instrument));
        }
    }

    /**
     * Converts the supported int rates to decimal strings in the model's order, e.g. {9600,
     * 115200} gives ["9600", "115200"]; an empty array gives an empty combo.
     */
    private String[] getBaudRates() {
        return Arrays.stream(instrument.getSupportedSerialConnectionRates())
                .mapToObj(String::valueOf)
                .toArray(String[]::new);
    }
}
