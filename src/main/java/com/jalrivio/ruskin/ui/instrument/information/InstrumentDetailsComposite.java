package com.jalrivio.ruskin.ui.instrument.information;

import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * UI Element to Display Instrument's Details (model, generation, serial, firmware version, connection)
 */
public class InstrumentDetailsComposite
{

    private final ClientL2Model instrument;

    public InstrumentDetailsComposite(Composite parent, ClientL2Model instrument)
    {
        this.instrument = instrument;
        // The details group is built in the constructor. This object holds no reference to the
        // widgets it creates.
        create(parent);
    }

    private void create(Composite parent)
    {
        // The labels appear in the order they are created: model, generation, serial, firmware,
        // connection.
        final Group detailsGroup = RBRGroup.get(parent, Messages.L2InformationPage_DETAILS_GROUP);

        // Create Model Details
        createModelDetails(detailsGroup);

        // Create Generation Details
        createGenerationDetails(detailsGroup);

        // Create Serial Details
        createSerialDetails(detailsGroup);

        // Create Firmware Details
        createFirmwareDetails(detailsGroup);

        // Create Connection Details
        createConnectionDetails(detailsGroup);
    }

    private void createConnectionDetails(Composite parent)
    {
        // Unlike the other rows, the connection row also passes an empty string and a tooltip
        // describing the link.
        RBRLabel.get(parent, Messages.L2InformationPage_CONNECTION, "", getInstrumentConnection(), getInstrumentConnectionTooltip());
    }

    private void createFirmwareDetails(Composite parent)
    {
        final Label firmwareLabel = RBRLabel.get(parent, Messages.L2InformationPage_FIRMWARE, instrument.getFirmwareString());
        updateFirmwareLabelColour(firmwareLabel);
    }

    private void createGenerationDetails(Composite parent)
    {
        RBRLabel.get(parent, Messages.L2InformationPage_GENERATION, getInstrumentGeneration());
    }

    private void createModelDetails(Composite parent)
    {
        RBRLabel.get(parent, Messages.L2InformationPage_MODEL, instrument.getModel());
    }

    private void createSerialDetails(Composite parent)
    {
        RBRLabel.get(parent, Messages.L2InformationPage_SERIAL, instrument.getSerialID());
    }

    /**
     * Reports the Instrument Connection
     * 
     * @return The Instrument Connection
     */
    private String getInstrumentConnection()
    {
        // This throws a NullPointerException if the instrument has no link.
        return instrument.getLink().toString();
    }

    /**
     * Computes the Instrument Connection Tooltip
     * 
     * @return The Instrument Connection Tooltip
     */
    private String getInstrumentConnectionTooltip()
    {
        // Serial links show the baud rate, while TCP and Wi-Fi links show the port. Any other link
        // type gets an empty tooltip.
        return switch (instrument.getLink())
        {
            case SERIAL -> String.format("Serial connection: %d baud", instrument.getSerialConnectionSpeed());
            case TCP -> String.format("TCP connection: %s", instrument.getPort());
            case WIFI, WIFI_WIFLY -> String.format("Wi-Fi connection: %s", instrument.getPort());
            default -> "";
        };
    }

    /**
     * Computes the Instrument Generation
     * 
     * @return The Instrument Generation
     */
    private String getInstrumentGeneration()
    {
        final String pcbVersion = instrument.getPCBVersion();

        // The generation text depends on both the firmware type and the PCB version string.
        return instrument.getFirmwareType().getVintage(pcbVersion);
    }

    private void updateFirmwareLabelColour(Label firmwareLabel)
    {
        // Change firmware label background color to orange when the logger
        // requires a Ruskin update otherwise do nothing
        if (instrument.isRuskinUpdateRequired())
        {
            firmwareLabel.setBackground(Colours.ORANGE);
        }

        // Developer's version foreground color (firmware)
        if (instrument.isDeveloperVersion())
        {
            // When the background is already orange, the text turns white instead of orange so
            // that it stays readable.
            if (firmwareLabel.getBackground().equals(Colours.ORANGE))
            {
                firmwareLabel.setForeground(Colours.WHITE);
            }
            else
            {
                firmwareLabel.setForeground(Colours.ORANGE);
            }
        }
    }
}
