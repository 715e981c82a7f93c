/*
 * Gathers a startup status report: network and location details, primary-monitor screen details,
 * and runtime properties kept in a static map and logged. The IP details are also handed to
 * SalesforceUploaderDownloader, and outside developer or factory mode hardware and geolocation
 * usage events are written to the local usage database. All state is static and shared across
 * calls, and the order in createStatusReport matters because later steps read what earlier ones
 * filled in.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.database.SalesforceUploaderDownloader;
import com.jalrivio.ruskin.rcp.Activator;
import com.jalrivio.ruskin.ui.ScreenDetails;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.PlatformUI;

public class StatusReport {
	
	private static final Logger LOG = Logger.getLogger(StatusReport.class);
	
	private static IPDetails ip = new IPDetails();
	private static ScreenDetails screen = new ScreenDetails();
	private static volatile boolean screenSet = false;
	private static final Map<String, String> properties = new HashMap<String, String>();

	public static void createStatusReport() {
		// IP and screen details must be filled in before the properties map reads them, and the
		// map must exist before writeUsageToLocalDatabase parses values back out of it.
		populateIPDetails();
		populateScreenDetails();
		populatePropertiesMap();

		// Developer and factory runs still collect and log the details and set the uploader's IP
		// and location, but they skip the local database writes.
		if (RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) {
			return;
		}

		writeUsageToLocalDatabase();
		writeGeoLocationToLocalDatabase();
	}

	private static String getMacAddress() {
		return RuskinUsageUtils.getMacAddress();
	}

	private static void populateIPDetails() {
		ip = RuskinUsageUtils.getIPDetails();
		setUsageIPPublic();
		setUsageIPPrivate();
		setUsageLocation();
	}


	private static void populatePropertiesMap() {
		properties.put("OS", Platform.getOS());
		properties.put("Architecture", Platform.getOSArch());
		properties.put("Language", Platform.getNL());
		properties.put("Version", System.getProperty("Ruskin.fullversion"));
		properties.put("JVM", System.getProperty("java.runtime.version"));
		properties.put("JVMTotalMemory", Long.toString(Runtime.getRuntime().totalMemory()));
		properties.put("Processors", Integer.toString(Runtime.getRuntime().availableProcessors()));
		properties.put("LocalIP", ip.getPrivateIP());
		properties.put("PublicIP", ip.getPublicIP());
		properties.put("ScreenSize", screen.getScreenDimentions());
		properties.put("Resolution", Integer.toString(screen.getDpi()));
		properties.put("ColorDepth", Integer.toString(screen.getColourDepth()));
		properties.put("LastModified", TimeUtils.formatInstantForUTC(Activator.getInstance().getBundle().getLastModified()));
		properties.put("dateAdded",  TimeUtils.formatInstantForUTC(System.currentTimeMillis()));

		LOG.info(properties.toString());
	}

	private static void populateScreenDetails() {
		
    	// If no workbench is running or its display is disposed, the screen details keep their
    	// initial values and nothing waits.
    	if(PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().getDisplay().isDisposed()) {
			// The display reads are queued onto the UI thread; the calling thread then polls the
			// volatile screenSet flag once per second until that task has run.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> { 	
					Rectangle rect = PlatformUI.getWorkbench().getDisplay().getPrimaryMonitor().getBounds();
					screen.setWidth(rect.width);
					screen.setHeight(rect.height);
					screen.setDpi(PlatformUI.getWorkbench().getDisplay().getDPI().x);
					screen.setColourDepth(PlatformUI.getWorkbench().getDisplay().getDepth());
					screenSet = true;
				});
			
			// Wait until the UI thread has filled in the screen details
			while (!screenSet) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt is only logged, and the loop keeps waiting.
					LOG.error(e.getMessage());
				}
			}
		}
	}

	private static void setUsageIPPrivate() {
		SalesforceUploaderDownloader.setPrivateIp(ip.getPrivateIP());
	}

	private static void setUsageIPPublic() {
		SalesforceUploaderDownloader.setPublicIp(ip.getPublicIP());
	}

	private static void setUsageLocation() {
		SalesforceUploaderDownloader.setLocation(ip.getLongitude(), ip.getLatitude());
	}


	private static void writeGeoLocationToLocalDatabase() {
		RuskinInstrumentUsageManager.createGeoLocationUsageEvent(ip.getPublicIP(), 
																 ip.getPrivateIP(), 
																 ip.getCountry(),
																 ip.getRegion(),
																 ip.getCity(),
																 String.valueOf(ip.getLatitude()),
																 String.valueOf(ip.getLongitude()));
	}

	private static void writeUsageToLocalDatabase() {

		// Processors and JVMTotalMemory are parsed back from the strings stored in the map, so
		// they depend on populatePropertiesMap having run; the OS name here comes from os.name
		// rather than from the map's OS entry.
		RuskinInstrumentUsageManager.createHardwareUsageEvent(System.getProperty("os.name"), 
															  properties.get("Architecture"), 
															  Integer.parseInt(properties.get("Processors")), 
															  Long.parseLong(properties.get("JVMTotalMemory")), 
															  getMacAddress());
	}
}
