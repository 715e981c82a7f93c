/*
 * Gathers a status report for the running installation and logs it. The report covers the public
 * IP and location from a configured endpoint, the local host address, primary-monitor metrics read
 * on the UI thread, and JVM and platform properties. createStatusReport runs the steps in a fixed
 * order, because populatePropertiesMap reads the ip and screen fields that the earlier steps fill.
 * Outside developer and factory runs, hardware and geolocation rows are then written to the local
 * usage database. All state is static and shared between calls.
 */
package com.jalrivio.ruskin.ui;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.database.SalesforceUploaderDownloader;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.HardwareRuskinUsage;
import com.jalrivio.ruskin.database.sqlite.usage.IPDetails;
import com.jalrivio.ruskin.database.sqlite.usage.IPLocationRuskinUsage;
import com.jalrivio.ruskin.rcp.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.PlatformUI;

public class StatusReport {	
		
	private static final Logger LOG = Logger.getLogger(StatusReport.class);	
    /**
     * Starts as an empty IPDetails and is replaced only when the endpoint's JSON parses, so the
     * later getters always have an object to read.
     */
    private static IPDetails ip = new IPDetails();
    private static ScreenDetails screen = new ScreenDetails();
    /**
     * Volatile because it is set by the runnable on the UI thread and read by the polling loop on
     * the calling thread.
     */
    private static volatile boolean screenSet = false;

    /**
     * One shared map; each report overwrites the same keys.
     */
    private static final Map<String,String> properties = new HashMap<String, String>();
	
    public static void createStatusReport() {
        populateIPDetails();
        populateScreenDetails();
        populatePropertiesMap();
        // Write report to usages database, unless running in a developer or factory environment.
        if(!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
        	writeUsageToLocalDatabase();
        	writeGeoLocationToLocalDatabase();
        }
	}
    
	private static String getMacAddress() {
    	// Fixed placeholder; the real MAC address is not read.
    	return "010000000000";
    }

	/**
	 * A malformed or unreachable endpoint is ignored, and ip keeps its previous value. The private
	 * address is then set on whichever object ip holds.
	 */
	private static void populateIPDetails() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			URL geoLoc;
			BufferedReader in = null;
			geoLoc = new URL(RBRPreferences.getGeolocationEndpoint());
			in = new BufferedReader(new InputStreamReader(geoLoc.openStream(), StandardCharsets.UTF_8));
			// Jackson maps the endpoint's JSON response onto IPDetails fields.
			ip = mapper.readValue(in, IPDetails.class);

		} catch (MalformedURLException e1) {
		} catch (IOException e) {
		}
		try{
			ip.setPrivateIP(InetAddress.getLocalHost().getHostAddress());
		}catch (UnknownHostException e) {
		} catch (Exception e) {
		}
        // Passes both addresses to the uploader after they have been filled in.
        setUsageIPPublic();
        setUsageIPPrivate();
	}	
	
	private static void populatePropertiesMap(){
		//Java Based Properties
		properties.put("OS", Platform.getOS());
		properties.put("Architecture", Platform.getOSArch());
		properties.put("Language", Platform.getNL());
		properties.put("Version", System.getProperty("Ruskin.fullversion"));
		properties.put("JVM", System.getProperty("java.runtime.version"));
		// Total memory in bytes as a decimal string; writeUsageToLocalDatabase parses it back to a
		// long.
		properties.put("JVMTotalMemory", Long.toString(Runtime.getRuntime().totalMemory()));
		properties.put("Processors",Integer.toString(Runtime.getRuntime().availableProcessors()));

		//Network Based Properties
		properties.put("LocalIP", ip.getPrivateIP());
		properties.put("PublicIP", ip.getPublicIP());
		properties.put("ScreenSize", screen.getScreenDimentions());
		properties.put("Resolution",Integer.toString(screen.getDpi()));
		properties.put("ColorDepth", Integer.toString(screen.getColourDepth()));
					
		//UsageDateTimes
		properties.put("LastModified", TimeUtils.formatInstantForUTC(Activator.getInstance().getBundle().getLastModified()));
		properties.put("dateAdded", TimeUtils.formatInstantForUTC(System.currentTimeMillis()));

		LOG.info(properties.toString());
	}
	
	private static void populateScreenDetails() {
		// With no running workbench, or a disposed display, screen keeps its default values and no
		// wait happens.
		if(PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().getDisplay().isDisposed()) {
			// Display queries have to run on the UI thread, so they are queued there while this
			// thread waits below.
			PlatformUI.getWorkbench().getDisplay().asyncExec( () -> {
				Rectangle rect = PlatformUI.getWorkbench().getDisplay().getPrimaryMonitor().getBounds();
				screen.setWidth(rect.width);
				screen.setHeight(rect.height);
				screen.setDpi(PlatformUI.getWorkbench().getDisplay().getDPI().x);
				screen.setColourDepth(PlatformUI.getWorkbench().getDisplay().getDepth());		
				screenSet = true;

			});
			// Polls once a second until the queued runnable sets screenSet; an interrupt is logged
			// and the polling continues.
			while(!screenSet) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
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

    private static void writeGeoLocationToLocalDatabase() {
    	// Repeats the environment check so this method stays guarded even when called on its own.
    	if(!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
			IPLocationRuskinUsage ru = new IPLocationRuskinUsage(
    				ip.getPublicIP(),
    				ip.getPrivateIP(),
    				ip.getCountry(),
    				ip.getRegion(),
    				ip.getCity(),
    				String.valueOf(ip.getLatitude()),
    				String.valueOf(ip.getLongitude())
				);
    		
			DatabaseManager.getSingleton().writeUsageToDatabase(ru);
    	}
    }
	
	/**
	 * Writes the hardware usage details to the local usage database.
	 */
	private static void writeUsageToLocalDatabase() {
    	if(!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
			DatabaseManager.getSingleton().writeUsageToDatabase(
    	    	    	new HardwareRuskinUsage(
    	    				System.getProperty("os.name"),
    	    				properties.get("Architecture"),
    	    				Integer.parseInt(properties.get("Processors")),
    	    				Long.parseLong(properties.get("JVMTotalMemory")),
    	    				getMacAddress()
    	    			)
    	    		);
    		
    	}
    }
}
