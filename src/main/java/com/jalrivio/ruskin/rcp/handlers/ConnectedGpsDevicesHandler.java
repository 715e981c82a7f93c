package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.gps.GpsManager;
import com.jalrivio.ruskin.server.gps.NmeaUdpListener;
import com.jalrivio.ruskin.ui.widgets.GridLayoutFactory;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.util.Arrays;
import java.util.EventListener;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Display a list of the connected gps devices.
 * 
 *
 */
public class ConnectedGpsDevicesHandler extends AbstractRbrHandler {

	/**
	 * Width of the global dialog.
	 */
	private static final int DIALOG_WIDTH = 200;

	/**
	 * Height of the global dialog.
	 */
	private static final int DIALOG_HEIGHT = 250;
	
	/**
	 * Listen to the clicks on the Disconnect button.
	 * 
	 *
	 */
	public static class DisconnectGpsListener extends SelectionAdapter {

		/** Reference to the gps corresponding to the row */
		private NmeaUdpListener.UdpServer gps;
		
		/** Reference to the main group of the dialog */
		private Group group;
		
		/**
		 * Constructor.
		 */
		public DisconnectGpsListener(Object value, Group group) {
			this.group = group;
			// The value is cast when the listener is built, so an entry that is not a
			// NmeaUdpListener.UdpServer fails here rather than on click.
			this.gps = (NmeaUdpListener.UdpServer)value;
		}
		
		/**
		 * @see SelectionAdapter#widgetSelected(SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The GPS is stopped before the list is rebuilt, so the connected GPS list read below
			// should no longer hold this device.
			this.gps.stop();
			
			//Clear the screen and populate with the rest of the gps
			Arrays.stream(group.getChildren()).forEach(Widget::dispose);
			// Each rebuilt row gets a new listener bound to the same group, so later disconnects
			// keep working.
			GpsManager.getConnected().forEach(gps -> addGpsEntry(group, gps));
			
			group.requestLayout();
		}
		
	}
	
	
	/**
	 * Dialog listing the connected gps devices.
	 * 
	 *
	 */
	public static class ConnectedGpsDevicesDialog extends RBRTitleAreaDialog {

		/** Initial location of the dialog */
		private Point initiaLocation;
		
		/** Main view for the listing of devices */
		private Group group;
		
		/**
		 * Constructor.
		 * 
		 * @param parentShell
		 */
		public ConnectedGpsDevicesDialog(Shell parentShell, Point intialLocation) {
			super(parentShell, 
					Messages.ConnectedGpsDevicesHandler_Connected_GPS_Devices, 
					Messages.ConnectedGpsDevicesHandler_ViewListeningPorts, 
					DIALOG_WIDTH, DIALOG_HEIGHT);			
			this.initiaLocation = intialLocation;
		}
		
		/**
		 * @see #getInitialLocation(Point)
		 */
		protected Point getInitialLocation(Point initialSize) {
			// The location computed by the handler is returned in place of the default placement;
			// initialSize is ignored.
			return initiaLocation;
		}
		
		/**
		 * @see TitleAreaDialog#createDialogArea(Composite)
		 */
		@Override
		protected Control createDialogArea(Composite parent) {
			final Composite superComp = (Composite) super.createDialogArea(parent);
			
            Composite composite = RBRComposite.getBackground(superComp);
            
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			composite.setLayout(GridLayoutFactory.getBuilder()
					.withLeftMargin(10).withRightMargin(5).build());
			
			createViewPanel(composite);

			composite.layout(true);
			composite.update();
			
			return composite;
		}
		
		/**
		 * @param composite
		 */
		private void createViewPanel(Composite composite) {
			this.group = RBRGroup.get(composite, Messages.ConnectedGpsDevicesHandler_Disconnect);	  		
			// One button is added per connected GPS, labelled with its port from the map key.
			GpsManager.getConnected().forEach(gps -> addGpsEntry(group, gps));
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// Only a Cancel-id button, labelled Dismiss, is created, so the dialog has no OK
			// action.
			createButton(parent, IDialogConstants.CANCEL_ID, Messages.ConnectedGpsDevicesHandler_Dismiss, false);
		}
	}

	/**
	 * @see AbstractHandler#execute(ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The dialog is placed using the same width and height it is built with.
		new ConnectedGpsDevicesDialog(getShell(), getInitialLocation(DIALOG_WIDTH, DIALOG_HEIGHT)).open();
		return null;
	}

	/**
	 * Add a gps entry, description and disconnect button
	 * 
	 * @param group the group containing the entry
	 * @param entry the entry
	 */
	private static void addGpsEntry(Group group, Map.Entry<Integer,Object> entry) {
		final Button button = RBRButton.getPush(group,
				Messages.ConnectedGpsDevicesHandler_Port + String.valueOf(entry.getKey()),  
				Messages.ConnectedGpsDevicesHandler_Disconnect_GPS, 
				new EventListener[] {new DisconnectGpsListener(entry.getValue(), group)});
		
		button.pack();
	}

    /**
     * @see AbstractRbrHandler#isEnabled()
     */
    @Override
	public boolean isEnabled() {
    	// The command is enabled only while at least one GPS is connected.
    	return GpsManager.hasConnectedGps();				
	}
}
