/*
 * Shows the latest data from the NMEA simulator in a dialog that does not block and lets the user
 * stop the simulation. The connection dialog opens it and registers it as the simulator's
 * consumer, so receive is called with each piece of data. receive posts the label update to the UI
 * thread and drops it once the simulator has stopped. Pressing OK and closing both stop the
 * simulator and the listener; closing also detaches the consumer.
 */
package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.server.gps.NmeaUdpListener;
import com.jalrivio.ruskin.server.gps.NmeaUdpSimulator;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;

import java.nio.charset.StandardCharsets;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class NmeaSimulatorDialog extends RBRTitleAreaDialog {
    private final NmeaUdpSimulator simulator;
    private final NmeaUdpListener listener;
    private Label geoFix;

    public NmeaSimulatorDialog(NmeaUdpSimulator simulator, NmeaUdpListener listener) {
        super(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
            "NMEA GPS Simulator - Port:"
                + simulator.getPort(),
            "Display data or stop the simulator");
        this.simulator = simulator;
        this.listener = listener;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = CompositeBuilder.getBuilder(parent)
            .withNumColumns(1)
            .withBackground(null)
            .withGD(new GridData(SWT.LEFT, SWT.TOP, true, false))
            .build();

        geoFix = LabelBuilder.getBuilder(container)
            .build();
        // A fixed sentence is shown until the first call to receive replaces it.
        geoFix.setText("$GPGGA,235317.000,4520.955042,N,7555.248924,W,1,08,1.6,1577.9,M,-20.7,M,,0000*5F");

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Changes the default "OK" button to "Stop simulator" button.
        super.createButton(parent, IDialogConstants.OK_ID, "Stop simulator", true);
    }

    @Override
    protected void setShellStyle(int newShellStyle) {
        // Title, close button and border only; no resizing.
        super.setShellStyle(SWT.DIALOG_TRIM);

        // With blocking off, open returns at once, so the caller's event handling can continue
        // while this dialog stays open.
        setBlockOnOpen(false);
    }

    /**
     * The label update goes through asyncExec, so this can be called from any thread; the decoded
     * UTF-8 text is shown only while the simulator is still running.
     */
    public void receive(byte[] data) {
        if (this.geoFix != null && !geoFix.isDisposed()) {
            Display.getDefault().asyncExec(() -> {
                if (this.simulator.isRunning()) {
                    this.geoFix.setText(new String(data, StandardCharsets.UTF_8));
                }
            });
        }
    }

    @Override
    protected void okPressed() {
        // close also stops both again and detaches the consumer.
        simulator.stop();
        listener.stop();
        close();
    }

    @Override
    public boolean close() {
        // Detaching the consumer first means no further receive calls queue updates while the
        // label is being disposed.
        simulator.setConsumer(null);
        simulator.stop();
        listener.stop();

        return super.close();
    }
}
