/*
 * Builds a preferences page for the winch's instrument address, polling periods and, in developer
 * mode only, movement maximums. Text fields are filled from WinchPreferences getters when the
 * contents are created. performDefaults refills them from WinchPreferences constants, and
 * performOk checks every number before savePreferences writes anything. The maximum fields are
 * created only when RuntimeOptions.isDeveloper() is true, and every method that touches them
 * repeats that check. Speeds, cable length and diameter are shown as decimals but saved multiplied
 * by ten as integers.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class WinchPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
    private static final String ERROR_INVALID_NUMBER = "Invalid number";

    /**
     * Free text. It is saved as typed, with no format check.
     */
    private Text associatedInstrumentIp;
    private Text associatedInstrumentPort;
    private Text cervelloPort;
    private Text movingThreadPeriod;
    private Text pingingThreadPeriod;
    /**
     * This field and the five after it stay null unless the developer option is on. Any new use
     * must check RuntimeOptions.isDeveloper() first.
     */
    private Text maxWindInSpeed;
    private Text maxPayOutSpeed;
    private Text maxCableLength;
    private Text maxTime;
    private Text maxCableDiameter;
    private Text maxPayoutTolerance;
    private Text pingingThreadPeriodSimulated;
    private Text movingThreadPeriodSimulated;

    public WinchPreferencePage()
    {
        super();
    }

    @Override
    public void init(IWorkbench workbench)
    {
    }

    @Override
    protected Control createContents(Composite parent)
    {
        // Groups are stacked in one column: instrument, polling rates, simulated polling rates,
        // then maximums when present.
        final Composite main = RBRComposite.getColumned(parent, 1);
        addAssociatedInstrumentIp(main);
        addThreadDefaults(main);
        addSpinnerMaximums(main);
        return main;
    }

    @Override
    protected void performDefaults()
    {
        // The base reset does not touch these fields; initializePreferences fills them with the
        // WinchPreferences defaults.
        super.performDefaults();
        initializePreferences();
    }

    @Override
    public boolean performOk()
    {
        // savePreferences parses every number before it writes anything, so one that does not
        // parse saves nothing and keeps the page open.
        try
        {
            savePreferences();
        }
        catch (NumberFormatException e)
        {
            setErrorMessage(ERROR_INVALID_NUMBER);
            return false;
        }
        // Clears an error left by an earlier failed OK.
        setErrorMessage(null);
        return super.performOk();
    }

    /**
     * Two groups with identical labels: one for the real polling periods and one for the simulated
     * ones. Each is saved to its own setter.
     */
    private void addThreadDefaults(Composite parent)
    {
        final Group group = RBRGroup.getFormFitting(parent, Messages.WinchPreferencePage_POLLING_RATES);
        movingThreadPeriod = RBRText.get(group, Messages.WinchPreferencePage_MOVING_THREAD_PERIOD, String.valueOf(WinchPreferences.getMovePeriodMillis()));
        pingingThreadPeriod = RBRText.get(group, Messages.WinchPreferencePage_PINGING_THREAD_PERIOD, String.valueOf(WinchPreferences.getPingPeriodMillis()));

        final Group simGroup = RBRGroup.getFormFitting(parent, Messages.WinchPreferencePage_SIMULATED_POLLING_RATES);
        movingThreadPeriodSimulated = RBRText.get(simGroup, Messages.WinchPreferencePage_MOVING_THREAD_PERIOD,
                String.valueOf(WinchPreferences.getSimulatedMovePeriodMillis()));
        pingingThreadPeriodSimulated = RBRText.get(simGroup, Messages.WinchPreferencePage_PINGING_THREAD_PERIOD,
                String.valueOf(WinchPreferences.getSimulatedPingPeriodMillis()));
    }

    /**
     * The instrument's IP and port, plus the separate cervello port. Both ports must parse as
     * integers on OK.
     */
    private void addAssociatedInstrumentIp(Composite parent)
    {
        final Group group = RBRGroup.getFormFitting(parent, Messages.WinchPreferencePage_INSTRUMENT);
        associatedInstrumentIp = RBRText.get(group, Messages.WinchPreferencePage_ASSOCIATED_INSTRUMENT_IP, String.valueOf(WinchPreferences.getCervelloIp()));
        associatedInstrumentPort = RBRText.get(group, Messages.WinchPreferencePage_ASSOCIATED_INSTRUMENT_PORT, String.valueOf(WinchPreferences.getCervelloInstrumentPort()));
        cervelloPort = RBRText.get(group, Messages.WinchPreferencePage_CERVELLO_PORT, String.valueOf(WinchPreferences.getCervelloPort()));
    }

    /**
     * Returns before creating anything outside developer mode, which is why the six maximum fields
     * can be null.
     */
    private void addSpinnerMaximums(Composite parent)
    {
        if (!RuntimeOptions.isDeveloper())
            return;

        Group group = RBRGroup.getFormFitting(parent, Messages.WinchPreferencePage_MAXIMUM_VALUES);
        maxWindInSpeed = RBRText.get(group, Messages.WinchPreferencePage_MAX_WIND_IN_SPEED, String.valueOf(WinchPreferences.getMaxWindInSpeedInMetersPerSecond()));
        maxPayOutSpeed = RBRText.get(group, Messages.WinchPreferencePage_MAX_PAY_OUT_SPEED, String.valueOf(WinchPreferences.getMaxPayOutSpeedInMetersPerSecond()));
        maxCableLength = RBRText.get(group, Messages.WinchPreferencePage_MAX_CABLE_LENGTH, String.valueOf(WinchPreferences.getMaxCableLengthInMeters()));
        maxTime = RBRText.get(group, Messages.WinchPreferencePage_MAX_TIME, String.valueOf(WinchPreferences.getMaxTime()));
        maxCableDiameter = RBRText.get(group, Messages.WinchPreferencePage_MAX_CABLE_DIAMETER, String.valueOf(WinchPreferences.getMaxCableDiameterInMillimeters()));
        maxPayoutTolerance = RBRText.get(group, Messages.WinchPreferencePage_MAX_PAY_OUT_TOLERANCE, String.valueOf(WinchPreferences.getMaxPayoutTolerance()));
    }

    /**
     * Writes the defaults into the fields only. The saved preferences change only when OK runs.
     * Scaled defaults are divided by 10 for display to match the multiply by 10 in
     * savePreferences: a default of 25 shows as "2.5". Time and tolerance are shown unscaled.
     */
    private void initializePreferences()
    {
        associatedInstrumentIp.setText(WinchPreferences.ASSOCIATED_INSTRUMENT_IP_DEFAULT);
        associatedInstrumentPort.setText(String.valueOf(WinchPreferences.ASSOCIATED_INSTRUMENT_PORT_DEFAULT));
        cervelloPort.setText(String.valueOf(WinchPreferences.CERVELLO_PORT_DEFAULT));
        movingThreadPeriod.setText(String.valueOf(WinchPreferences.MOVE_PERIOD_MILLIS_DEFAULT));
        pingingThreadPeriod.setText(String.valueOf(WinchPreferences.PING_PERIOD_MILLIS_DEFAULT));
        movingThreadPeriodSimulated.setText(String.valueOf(WinchPreferences.SIMULATED_MOVE_PERIOD_MILLIS_DEFAULT));
        pingingThreadPeriodSimulated.setText(String.valueOf(WinchPreferences.SIMULATED_PING_PERIOD_MILLIS_DEFAULT));

        if (RuntimeOptions.isDeveloper())
        {
            maxWindInSpeed.setText(String.valueOf(WinchPreferences.MAX_WIND_IN_SPEED_DEFAULT / 10f));
            maxPayOutSpeed.setText(String.valueOf(WinchPreferences.MAX_PAY_OUT_SPEED_DEFAULT / 10f));
            maxCableLength.setText(String.valueOf(WinchPreferences.MAX_CABLE_LENGTH_DEFAULT / 10f));
            maxTime.setText(String.valueOf(WinchPreferences.MAX_TIME_DEFAULT));
            maxCableDiameter.setText(String.valueOf(WinchPreferences.MAX_CABLE_DIAMETER_DEFAULT / 10f));
            maxPayoutTolerance.setText(String.valueOf(WinchPreferences.MAX_PAYOUT_TOLERANCE_DEFAULT));
        }
    }

    /**
     * A first pass parses each numeric field and discards the result, so a bad entry throws before
     * any setter runs. The second pass parses again and writes. The IP text is never checked.
     */
    private void savePreferences()
    {
        // These are the same six integer fields written below. A field added to one place must
        // also be added to the other, or it escapes validation.
        for (Text number : new Text[] {associatedInstrumentPort, cervelloPort, movingThreadPeriod, pingingThreadPeriod,
                movingThreadPeriodSimulated, pingingThreadPeriodSimulated})
            Integer.parseInt(number.getText());
        if (RuntimeOptions.isDeveloper())
        {
            // The four decimal fields that are saved scaled by ten.
            for (Text number : new Text[] {maxWindInSpeed, maxPayOutSpeed, maxCableLength, maxCableDiameter})
                Float.parseFloat(number.getText());
            Integer.parseInt(maxTime.getText());
            Integer.parseInt(maxPayoutTolerance.getText());
        }

        WinchPreferences.setCervelloIp(associatedInstrumentIp.getText());
        WinchPreferences.setCervelloInstrumentPort(Integer.parseInt(associatedInstrumentPort.getText()));
        WinchPreferences.setCervelloPort(Integer.parseInt(cervelloPort.getText()));
        WinchPreferences.setMovePeriodMillis(Integer.parseInt(movingThreadPeriod.getText()));
        WinchPreferences.setPingPeriodMillis(Integer.parseInt(pingingThreadPeriod.getText()));
        WinchPreferences.setSimulatedMovePeriodMillis(Integer.parseInt(movingThreadPeriodSimulated.getText()));
        WinchPreferences.setSimulatedPingPeriodMillis(Integer.parseInt(pingingThreadPeriodSimulated.getText()));

        if (RuntimeOptions.isDeveloper())
        {
            // The typed decimal is multiplied by 10 and cut toward zero by the int cast. For
            // example, "2.57" becomes about 25.7, which is stored as 25.
            WinchPreferences.setMaxWindInSpeed((int) (Float.parseFloat(maxWindInSpeed.getText()) * 10.0f));
            WinchPreferences.setMaxPayOutSpeed((int) (Float.parseFloat(maxPayOutSpeed.getText()) * 10.0f));
            WinchPreferences.setMaxCableLength((int) (Float.parseFloat(maxCableLength.getText()) * 10.0f));
            // Time and payout tolerance are stored as typed, without scaling.
            WinchPreferences.setMaxTime(Integer.parseInt(maxTime.getText()));
            WinchPreferences.setMaxCableDiameter((int) (Float.parseFloat(maxCableDiameter.getText()) * 10.0f));
            WinchPreferences.setMaxPayoutTolerance(Integer.parseInt(maxPayoutTolerance.getText()));
        }
    }
}
