/*
 * Collects a host and port, then connects the chosen kind of network device when the OK button,
 * relabelled Connect, is pressed. createDialogArea builds an optional device selector, the address
 * and port group, and a display-wide Tab filter. Modify listeners on both text fields call
 * validate, which enables OK only for a valid address and port. The deviceType field is shared
 * state: it is set by the constructor, replaced by the selector and its combo listener, and read
 * by validate, setIpAndPort and okPressed. okPressed dispatches to one connect method per type,
 * each of which records the type in preferences and registers the device or posts an event.
 */
package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.common.DeviceType;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.device.NetworkConnectionDeviceType;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.gps.GpsAddedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchAddedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.data.winch.DotOceanWinch;
import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.gps.NmeaUdpListener;
import com.jalrivio.ruskin.server.gps.NmeaUdpSimulator;
import com.jalrivio.ruskin.ui.swt.listeners.HighlightTextOnFocusListener;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NetworkDeviceConnectionDialog extends RBRTitleAreaDialog {
    private static final String MICROSALINOMETER_PORT_DEFAULT = "23";
    private static final String GENERIC_PORT_DEFAULT = "1234";
    private static final String GLISSANDO_IP_DEFAULT = "127.0.0.1";
    private static final String GLISSANDO_PORT_DEFAULT = "80";
    private static final String IPV4_PATTERN =
        "^(25[0-5]|2[0-4][0-9]|[0-1]?[0-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9]?[0-9])){3}$";

    private Composite dialogContainer;
    private Group ethernetGroup;
    private Group deviceGroup;
    private Text ipAddress;
    private Text ipPort;
    private Label ipPortLabel;
    /**
     * A single listener instance is shared by the address and port fields.
     */
    private FocusListener focusListener = new HighlightTextOnFocusListener();
    private Button runSimulator;

    /**
     * NONE means the user picks the type from the combo, which then replaces this value; any other
     * value fixes the target and hides the selector.
     */
    private NetworkConnectionDeviceType deviceType;
    /**
     * Stays null when the dialog was opened with a fixed type, which is why every use of it is
     * null-checked.
     */
    private Combo device;

    public NetworkDeviceConnectionDialog(Shell parentShell) {
        this(parentShell, NetworkConnectionDeviceType.NONE);
    }

    /**
     * A winch type also gets its own title in place of the generic one passed to the superclass.
     */
    public NetworkDeviceConnectionDialog(Shell parentShell, NetworkConnectionDeviceType deviceType) {
        super(parentShell, Messages.NetworkDeviceConnectionDialog_ConnectTo, Messages.NetworkDeviceConnectionDialog_SpecifyIpAndPort);
        this.deviceType = deviceType;

        if (deviceType.isWinch()) {
            this.title = "Connect to RBRglissando";
        }
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        // Only the OK button is relabelled; every other button keeps the label it was given.
        return super.createButton(parent, id, id == IDialogConstants.OK_ID ? Messages.NetworkDeviceConnectionDialog_Connect : label, defaultButton);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        dialogContainer = CompositeBuilder.getBuilder(parent)
            .withNumColumns(1)
            .withBackground(null)
            .withGD(new GridData(SWT.LEFT, SWT.TOP, true, false))
            .build();

        // getSelectorGroup also switches deviceType to the instrument type, so it must run before
        // setLastSavedIpAndPort reads deviceType to choose the saved address.
        if (deviceType.isNone()) {
            getSelectorGroup(dialogContainer);
        }

        ethernetGroup = GroupBuilder.getBuilder(dialogContainer)
            .withBackground(null)
            .withGL(new GridLayout(3, true))
            .build();

        LabelBuilder.getBuilder(ethernetGroup)
            .withText(Messages.NetworkDeviceConnectionDialog_IPAddress)
            .withBackground(null)
            .withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
            .build();
        // The modify listener fires on both typing and setText, so loading saved values also
        // revalidates.
        ipAddress = new Text(ethernetGroup, SWT.NONE);
        ipAddress.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        ipAddress.addModifyListener(event -> validate());
        ipAddress.addFocusListener(this.focusListener);

        runSimulator = CheckButtonBuilder.getBuilder(ethernetGroup)
            .withText(Messages.NetworkDeviceConnectionDialog_RunSimulator)
            .build();
        // Shown only when the dialog is opened directly for NMEA GPS; when the selector is used,
        // the combo listener decides its visibility instead.
        runSimulator.setVisible(deviceType.isNmeaGps());

        runSimulator.addSelectionListener(new SimulatorButtonListener());

        ipPortLabel = LabelBuilder.getBuilder(ethernetGroup)
            .withText(Messages.NetworkDeviceConnectionDialog_IPPort)
            .withBackground(null)
            .withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
            .build();

        ipPort = new Text(ethernetGroup, SWT.NONE);
        ipPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Rebuilds the text as it would look after the edit and accepts it only if it is empty or
        // parses as an int. Typing "a" into "80" gives "80a", which fails to parse, so the
        // keystroke is dropped. Values above 65535, such as "70000", get through here and are
        // rejected by validate instead.
        ipPort.addVerifyListener(event -> {
            Text widget = (Text) event.getSource();
            String original = widget.getText();
            String modified = original.substring(0, event.start) + event.text + original.substring(event.end);
            // An empty result is accepted, so the user can clear the field completely before
            // typing a new port.
            event.doit = modified.isEmpty();
            try {
                Integer.parseInt(modified);
                event.doit = true;
            } catch (NumberFormatException e) {
                // Not a number: only an empty field is accepted
            }
        });
        ipPort.addFocusListener(this.focusListener);
        ipPort.addModifyListener(event -> validate());

        ethernetGroup.setTabList(new Control[] {ipAddress, runSimulator, ipPort});
        // Load the saved address before validating so the OK state matches what is shown; validate
        // does nothing while the OK button does not yet exist.
        setLastSavedIpAndPort();
        validate();

        if (deviceGroup != null) {
            dialogContainer.setTabList(new Control[] {deviceGroup, ethernetGroup});
        } else {
            dialogContainer.setTabList(new Control[] {ethernetGroup});
        }

        if (device != null) {
            device.forceFocus();
        }

        // The filter is registered on the Display, so it sees Traverse events from every shell;
        // traverse checks isPageInitialized before touching any widget.
        Display.getDefault().addFilter(SWT.Traverse, new Listener() {
            @Override
            public void handleEvent(Event event) {
                traverse(event);
            }
        });

        return dialogContainer;
    }

    @Override
    protected void okPressed() {
        boolean success;
        
        // parseInt is safe here because OK is enabled only for a non-empty, numeric port. The
        // microsalinometer always uses port 23, whatever the hidden port field holds. NONE falls
        // to the default case and closes the dialog without connecting.
        switch (deviceType) {
            case ASN:
                success = connectToAsn(ipAddress.getText(), Integer.parseInt(ipPort.getText()));
                break;
            case GLISSANDO:
                success = connectToGlissando(ipAddress.getText(), Integer.parseInt(ipPort.getText()));
                break;
            case INSTRUMENT:
                success = connectToInstrument(ipAddress.getText(), Integer.parseInt(ipPort.getText()));
                break;
            case MICROSALINOMETER:
                success = connectToMicrosalinometer(ipAddress.getText(), 23);
                break;
            case NMEA_GPS:
                success = connectToNmeaGps(ipAddress.getText(), Integer.parseInt(ipPort.getText()));
                break;
            case WINCH:
                success = connectToWinch(ipAddress.getText(), Integer.parseInt(ipPort.getText()));
                break;
            default:
                success = true;
                break;
        }

        // When a connect method returns false, the dialog stays open so the user can change the
        // input.
        if (success) {
            super.okPressed();
        }
    }

    /**
     * Enables OK only when both the address and the port are acceptable. It returns early before
     * the button bar exists and after disposal, because the modify listeners can fire at either
     * time.
     */
    protected void validate() {
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok == null || ok.isDisposed()) {
            return;
        }

        boolean portIsOk, ipAddressIsOk;

        String address = ipAddress.getText();
        ipAddressIsOk = Pattern.matches(IPV4_PATTERN, address);

        // Glissando also accepts IPv6, bare or in brackets: "[::1]" is stripped to "::1" and
        // passed to isValidIpv6.
        if (deviceType.isGlissando()) {
            String ipv6Body = address.startsWith("[") && address.endsWith("]") ? 
                address.substring(1, address.length()-1) : 
                address;
            ipAddressIsOk = ipAddressIsOk || isValidIpv6(ipv6Body);
        }

        String portText = ipPort.getText();
        // The verify listener guarantees that non-empty text parses, so only the upper bound is
        // checked: "8080" passes and "70000" fails.
        portIsOk = !portText.isEmpty() && Integer.parseInt(portText) <= 65535;

        ok.setEnabled(portIsOk && ipAddressIsOk);
    }

    private boolean connectToAsn(String host, int port) {
        RBRPreferences.setLastInstrumentIPAddress(NetworkConnectionDeviceType.ASN.toString(), host, port);
        RBRManager.getInstance().addTCPIPLogger(host, port);
        RBRPreferences.setNetworkDeviceType(NetworkConnectionDeviceType.ASN.toString());

        RBRPreferences.setTransportDeviceType(String.join(":", host, Integer.toString(port)), NetworkConnectionDeviceType.ASN.toString());
        return true;
    }

    /**
     * Nothing is added to RBRManager; the GlissandoV2 is announced through a WinchAddedEvent, so
     * it reaches whatever handles winches.
     */
    private boolean connectToGlissando(String host, int port) {
        RBRPreferences.setLastInstrumentIPAddress(NetworkConnectionDeviceType.GLISSANDO.toString(), host, port);
        RBRPreferences.setNetworkDeviceType(NetworkConnectionDeviceType.GLISSANDO.toString());
        GlissandoV2 glissando = new GlissandoV2(host, port);
        new EventManager().post(new WinchAddedEvent(glissando));

        return true;
    }

    /**
     * Same as the ASN path, except the transport entry is stored under the logger device-type
     * name.
     */
    private boolean connectToInstrument(String host, int port) {
        RBRPreferences.setLastInstrumentIPAddress(NetworkConnectionDeviceType.INSTRUMENT.toString(), host, port);
        RBRManager.getInstance().addTCPIPLogger(host, port);
        RBRPreferences.setNetworkDeviceType(NetworkConnectionDeviceType.INSTRUMENT.toString());

        RBRPreferences.setTransportDeviceType(String.join(":", host, Integer.toString(port)), DeviceType.LOGGER.getName());
        return true;
    }

    /**
     * addMSLogger receives only the host; the port, always 23 from okPressed, is used only for the
     * saved preference.
     */
    private boolean connectToMicrosalinometer(String host, int port) {
        RBRPreferences.setLastInstrumentIPAddress(NetworkConnectionDeviceType.MICROSALINOMETER.toString(), host, port);
        RBRManager.getInstance().addMSLogger(host);
        RBRPreferences.setNetworkDeviceType(NetworkConnectionDeviceType.MICROSALINOMETER.toString());
        return true;
    }

    /**
     * The host is only saved; the listener is bound to the port alone. Any RuntimeException while
     * building the listener or simulator returns false, which keeps this dialog open.
     */
    private boolean connectToNmeaGps(String host, int port) {
        NmeaUdpListener gpsListener;
        NmeaUdpSimulator simulator = null;

        // Simulated runs skip saving the address, so the last real settings survive for the next
        // session.
        if (!runSimulator.getSelection()) {
            RBRPreferences.setLastInstrumentIPAddress(NetworkConnectionDeviceType.NMEA_GPS.toString(), host, port);
        }
        RBRPreferences.setNetworkDeviceType(NetworkConnectionDeviceType.NMEA_GPS.toString());

        try {
            gpsListener = new NmeaUdpListener(port);

            if (runSimulator.getSelection()) {
                simulator = new NmeaUdpSimulator(port);
                gpsListener.setSimulator(simulator);

                NmeaSimulatorDialog dialog = new NmeaSimulatorDialog(simulator, gpsListener);

                // asyncExec queues the opening on the UI thread until the current event handling
                // finishes.
                Display.getDefault().asyncExec(dialog::open);

                // The simulator dialog is registered as the consumer before run starts, so it can
                // receive the simulator's output.
                simulator.setConsumer(dialog);
                simulator.run();
            }

            // simulator is null unless the checkbox was ticked.
            new EventManager().post(new GpsAddedEvent(gpsListener, simulator));
        } catch (RuntimeException e) {
            return false;
        }

        return true;
    }

    /**
     * The winch keeps the ping period read from the winch preferences and is announced through a
     * WinchAddedEvent.
     */
    private boolean connectToWinch(String host, int port) {
        if (!runSimulator.getSelection()) {
            // When running the simulator, remember the last non-simulated settings.
            RBRPreferences.setLastInstrumentIPAddress(NetworkConnectionDeviceType.WINCH.toString(), host, port);
        }
        RBRPreferences.setNetworkDeviceType(NetworkConnectionDeviceType.WINCH.toString());
        DotOceanWinch winch = new DotOceanWinch(host, port, WinchPreferences.getPingPeriodMillis());

        new EventManager().post(new WinchAddedEvent(winch));
        return true;
    }

    /**
     * DeviceTypeSelectionListener maps the combo labels back to types by comparing their text, so
     * labels added here must match the ones it tests. Winch, Glissando and ASN appear only when
     * their feature flag or factory mode allows them.
     */
    private Group getSelectorGroup(Composite parent) {
        deviceGroup = GroupBuilder.getBuilder(parent)
            .withBackground(null)
            .withGD(new GridData(SWT.LEFT, SWT.TOP, true, false))
            .withGL(new GridLayout(2, true))
            .build();

        List<String> comboItems = new ArrayList<>();

        comboItems.add(Messages.NetworkDeviceConnectionDialog_Instrument);
        comboItems.add(Messages.NetworkDeviceConnectionDialog_Microsalinometer);

        if (Features.GLISSANDO_V1.isEnabled()) {
            comboItems.add(Messages.NetworkDeviceConnectionDialog_Winch);
        }

        if (Features.GLISSANDO_V2.isEnabled()) {
            comboItems.add("Glissando");
        }

        comboItems.add("NMEA GPS");

        if (RuntimeOptions.isFactory()) {
            // ASN is offered in factory builds only.
            comboItems.add("ASN");
        }

        device = RBRCombo.getUnlabelled(deviceGroup, comboItems.toArray((i) -> new String[i]), new DeviceTypeSelectionListener());

        device.select(comboItems.indexOf(Messages.NetworkDeviceConnectionDialog_Instrument));
        // Combo.select does not fire selection listeners, so deviceType is set here directly.
        deviceType = NetworkConnectionDeviceType.getInstrument();

        return deviceGroup;
    }

    /**
     * Winch and Glissando need only the address and port widgets. Every other type also needs the
     * combo, so for a dialog opened with, say, NMEA_GPS fixed, this returns false and Tab wrapping
     * is skipped.
     */
    private boolean isPageInitialized() {
        boolean hasEthernetGroupInitialized = ipAddress != null && !ipAddress.isDisposed()
                && runSimulator != null && !runSimulator.isDisposed()
                && ipPort != null && !ipPort.isDisposed();

        if (deviceType.isWinch() || deviceType.isGlissando()) {
            return hasEthernetGroupInitialized;
        }

        boolean hasDeviceGroupInitialized = device != null && !device.isDisposed();
        if (hasDeviceGroupInitialized && hasEthernetGroupInitialized) {
            return true;
        }

        return false;
    }

    private void setIpAndPort(String ipAddress) {
        if (ipAddress.contains(":")) {
            String host = "";
            String port = "";

            if (ipAddress.startsWith("[")) {
                // IPv6 literal and port, e.g. [::1]:1234
                host = ipAddress.substring(0, ipAddress.indexOf(']') + 1);
                // The +2 skips both the closing bracket and the colon after it.
                port = ipAddress.substring(ipAddress.indexOf(']') + 2);
            } else {
                // IPv4 address or hostname + port, e.g. localhost:1234
                host = ipAddress.substring(0, ipAddress.indexOf(':'));
                port = ipAddress.substring(ipAddress.indexOf(':') + 1);
            }

            this.ipAddress.setText(host.isEmpty() && deviceType.isGlissando() ? GLISSANDO_IP_DEFAULT : host);
            ipPort.setText(port);
        } else {
            this.ipAddress.setText(ipAddress.isEmpty() && deviceType.isGlissando() ? GLISSANDO_IP_DEFAULT : ipAddress);

            if (deviceType.isMicrosalinometer()) {
                ipPort.setText(MICROSALINOMETER_PORT_DEFAULT);
            } else if (deviceType.isGlissando()) {
                ipPort.setText(GLISSANDO_PORT_DEFAULT);
            } else {
                ipPort.setText(GENERIC_PORT_DEFAULT);
            }
        }
    }

    /**
     * The saved string is keyed by the current device type's name, so each type remembers its own
     * address.
     */
    private void setLastSavedIpAndPort() {
        setIpAndPort(RBRPreferences.getLastInstrumentIPAddress(deviceType.toString()));
    }

    /**
     * Works only on the Tab-forward key pressed while Cancel has focus; setting doit to false
     * stops SWT's own traversal, so focus goes to the combo, or to the address field when there is
     * no combo.
     */
    private void traverse(Event event) {
        if (event.detail == SWT.TRAVERSE_TAB_NEXT && isPageInitialized() && getButton(Window.CANCEL).isFocusControl()) {
            // Tab wraps from Cancel button back to the first field.
            event.doit = false;

            if (device != null) {
                device.forceFocus();
            } else {
                ipAddress.forceFocus();
            }
        }
    }

    /**
     * Called when the simulator checkbox changes. While simulating NMEA GPS, the address is locked
     * and filled from the preference default; otherwise the user's saved address is restored.
     */
    private void updateIpAndPort() {
        if (deviceType.isNmeaGps() && runSimulator != null && !runSimulator.isDisposed() && runSimulator.getSelection()) {
            ipAddress.setEnabled(false);
            setIpAndPort(RBRPreferences.getLastInstrumentIPAddressDefault(deviceType.toString()));
        } else {
            ipAddress.setEnabled(true);
            setLastSavedIpAndPort();
        }
    }

    /**
     * getByName parses the literal; any exception, or a result that is not IPv6, gives false.
     */
    private static boolean isValidIpv6(String address) {
        try {
            InetAddress inet = InetAddress.getByName(address);
            return inet instanceof Inet6Address;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Refills the address and port each time the simulator checkbox is toggled.
     */
    private class SimulatorButtonListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            updateIpAndPort();
        }
    }

    /**
     * Translates the selected label into deviceType, then updates visibility, saved values and
     * enabled state to match.
     */
    private class DeviceTypeSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            String selectedText = device.getText();

            if (Messages.NetworkDeviceConnectionDialog_Instrument.equals(selectedText)) {
                deviceType = NetworkConnectionDeviceType.INSTRUMENT;
            } else if (Messages.NetworkDeviceConnectionDialog_Microsalinometer.equals(selectedText)) {
                deviceType = NetworkConnectionDeviceType.MICROSALINOMETER;
            } else if (Messages.NetworkDeviceConnectionDialog_Winch.equals(selectedText)) {
                deviceType = NetworkConnectionDeviceType.WINCH;
            } else if ("Glissando".equals(selectedText)) {
                deviceType = NetworkConnectionDeviceType.GLISSANDO;
            } else if ("NMEA GPS".equals(selectedText)) {
                deviceType = NetworkConnectionDeviceType.NMEA_GPS;
            } else if ("ASN".equals(selectedText)) {
                deviceType = NetworkConnectionDeviceType.ASN;    
            } else {
                deviceType = NetworkConnectionDeviceType.NONE;
            }

            // Microsalinometer only supports port 23, so there's no need for users to provide a port.
            ipPort.setVisible(!deviceType.isMicrosalinometer());
            ipPortLabel.setVisible(!deviceType.isMicrosalinometer());

            // Loads the saved address for the newly chosen type; the setText calls inside also
            // trigger validate.
            setLastSavedIpAndPort();

            if (runSimulator != null && !runSimulator.isDisposed()) {
                if (deviceType.isNmeaGps()) {
                    ipAddress.setEnabled(!runSimulator.getSelection());
                    ipPort.setEnabled(!runSimulator.getSelection());
                    // For NMEA GPS the simulator checkbox appears only in developer runtime; the
                    // address and port fields stay disabled while it is ticked.
                    runSimulator.setVisible(RuntimeOptions.isDeveloper());
                } else {
                    ipAddress.setEnabled(true);
                    ipPort.setEnabled(true);
                    runSimulator.setVisible(false);
                }
            }
        }
    }    
}
