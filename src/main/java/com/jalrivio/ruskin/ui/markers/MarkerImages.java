/*
 * Maps each marker severity to an annotation icon path and loads that icon through the plug-in
 * activator, optionally turning the descriptor into an Image.
 */
package com.jalrivio.ruskin.ui.markers;

import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.images.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;

/**
 * Gets SWT Images for various MarkerSeverities
 */
public class MarkerImages {
	
	/**
	 * The Image is created through the caller's ResourceManager, so that manager, not this class,
	 * tracks and disposes it.
	 */
	public static Image getImage(ResourceManager rm, MarkerSeverity severity) {
		return rm.createImage(getImageDescriptor(severity));
	}

	public static ImageDescriptor getImageDescriptor(MarkerSeverity severity)  {
		String iconPath = "";
		
		// A null severity throws NullPointerException at this switch, because switching on an enum
		// dereferences it.
		switch(severity) {
			case WARNING:
				iconPath = "icons/annotations/warning.png"; // $NON-NLS-1$
				break;

			case INFORMATION:
				iconPath = "icons/annotations/information.png"; // $NON-NLS-1$
				break;

			case TRACE:
			case DIAGNOSTIC:
				iconPath = "icons/annotations/diagnostic.png"; // $NON-NLS-1$
				break;

			// ERROR shares its branch with default, so any severity without its own case falls
			// back to the error icon.
			case ERROR:
			default:
				iconPath = "icons/annotations/error.png"; // $NON-NLS-1$
		}
		
		return Activator.getDefault().getIcon(iconPath);
	}

}
