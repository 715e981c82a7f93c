/*
 * Supplies the navigator's group node for local instruments: its label, adapters, per-column
 * icons, tool tips and painter. On construction it builds five side-by-side composite icons on the
 * UI thread from the stop, gears and download icons. It stores them in the shared plugin image
 * registry, and builds them only when that registry does not already hold them. Icons for columns
 * 3 to 5 depend on the auto-stop, auto-download and auto-deploy settings of the application
 * manager singleton, which are read each time an image is requested.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.views.navigator.controller.ApplicationManager;
import com.jalrivio.ruskin.ui.views.navigator.painter.LocalInstrumentGroupPainter;
import com.jalrivio.ruskin.ui.views.navigator.painter.NodePainter;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Node representing a group of local connection instruments.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class LocalInstrumentGroupNode extends AbstractGroupNode {

	public static final String LOCAL_INSTRUMENTS_TOOL_TIP = Messages.LocalInstrumentGroupNode_LOCAL_INSTRUMENTS_TOOL_TIP;
	public static final String LOCAL_INSTRUMENTS = Messages.LocalInstrumentGroupNode_LOCAL_INSTRUMENTS;

	// Registry keys for the composite icons, each naming the icons drawn from left to right.
	private static final String IMAGE_DOWNLOAD = "com.jalrivio.ruskin.navigator.DownloadImage";
	private static final String IMAGE_STOP = "com.jalrivio.ruskin.navigator.StopImage";
	private static final String IMAGE_STOP_DOWNLOAD = "com.jalrivio.ruskin.navigator.StopDownloadImage";
	private static final String IMAGE_CONFIG = "com.jalrivio.ruskin.navigator.ConfigImage";
	private static final String IMAGE_CONFIG_DOWNLOAD = "com.jalrivio.ruskin.navigator.ConfigDownloadImage";

	/**
	 * Draws the given images side by side into one image of size x by y.
	 * Null entries leave their slot empty.
	 */
	private final static Image createCompositeImage(final Device device, final int x, final int y, final Image...images)
	{
		// With no images the slot width below would divide by zero, so null is returned instead.
		if (images.length == 0)
			return null;

		//Make the transparent pixel be in the 0,0.

		Image src = new Image(null, x, y);
		ImageData imageData = src.getImageData();
		// A fresh image is uniform, so marking its corner pixel transparent makes every slot left
		// undrawn see-through.
		imageData.transparentPixel = imageData.getPixel(0, 0);
		// Only the image data is kept, so the temporary image is released at once.
		src.dispose();

		
		Image img = new Image(null, imageData);
		final GC gc = new GC(img);

		// Each image gets an equal horizontal slot; for example, x=16 with two images gives slots
		// 8 wide, so the second image starts at 8.
		final int width = x / images.length;

		for (int i = 0; i < images.length; i++)
		{
			if (images[i] != null)
			{
				int srcWidth = images[i].getImageData().width;
				int srcHeight = images[i].getImageData().height;

				int destX = i * width;
				int destY = 0;

				int destWidth = width;
				// Each drawn image is scaled from its full size into a square whose side is the
				// slot width.
				int destHeight = width;

				gc.drawImage(images[i], 0, 0, srcWidth, srcHeight, destX, destY, destWidth, destHeight);
			}
		}

		// Releases the drawing context; the returned image is left for the caller to hold and
		// dispose.
		gc.dispose();

		return img;
	}


	/**
	 * Constructor
	 *
	 * @param viewer StructuredViewer
	 */
	public LocalInstrumentGroupNode(StructuredViewer viewer) 
	{
		super(LOCAL_INSTRUMENTS, viewer);
		
		// Image and registry work must run on the UI thread, so this blocks the constructor until
		// the display thread has run it.
		Display.getDefault().syncExec(() ->
			{
				ImageRegistry registry = Activator.getDefault().getImageRegistry();
				// When the first key is present, an earlier node has already built the composites,
				// so they are not built again.
				if (registry.get(LocalInstrumentGroupNode.IMAGE_DOWNLOAD) != null)
				{
					return;
				}

				Image stop = Activator.getDefault().getImageRegistry().get("icons/toolbar/pauselive.gif");
				Image config = Activator.getDefault().getImageRegistry().get("icons/navigator/gears.png");
				Image download = Activator.getDefault().getImageRegistry().get("icons/factory/down_arrow_16.png");

				// All five composites take the stop icon's size, and its image must exist or this
				// throws; the first slot holds the download icon or nothing, and the second holds
				// stop, config or nothing.
				registry.put(LocalInstrumentGroupNode.IMAGE_DOWNLOAD, LocalInstrumentGroupNode.createCompositeImage(stop.getDevice(),stop.getImageData().width, stop.getImageData().height, download, null));
				registry.put(LocalInstrumentGroupNode.IMAGE_STOP, LocalInstrumentGroupNode.createCompositeImage(stop.getDevice(), stop.getImageData().width, stop.getImageData().height, null, stop));
				registry.put(LocalInstrumentGroupNode.IMAGE_CONFIG, LocalInstrumentGroupNode.createCompositeImage(stop.getDevice(), stop.getImageData().width, stop.getImageData().height, null, config));
				registry.put(LocalInstrumentGroupNode.IMAGE_STOP_DOWNLOAD, LocalInstrumentGroupNode.createCompositeImage(stop.getDevice(), stop.getImageData().width, stop.getImageData().height, download, stop));
				registry.put(LocalInstrumentGroupNode.IMAGE_CONFIG_DOWNLOAD, LocalInstrumentGroupNode.createCompositeImage(stop.getDevice(), stop.getImageData().width, stop.getImageData().height, download, config));
			}
				);
	}

	/**
	 * Resolves adapters through the platform adapter manager.
	 *
	 * @see com.jalrivio.ruskin.ui.views.navigator.model.AbstractNode#getAdapter(java.lang.Class)
	 */
	@Override
	public <T> T getAdapter(final Class<T> adapterType) {
		// The platform adapter manager returns null when no registered factory supplies the
		// requested type.
		return (T) Platform.getAdapterManager().getAdapter(this, adapterType);
	}

	/**
	 * Get the column image
	 *
	 * @param columnIndex the column index
	 *
	 * @see com.jalrivio.ruskin.ui.views.navigator.model.AbstractNode#getColumnImage(int)
	 */
	@Override
	public Image getColumnImage(final int columnIndex) {
		Image image = null;

		// Column 0 always shows the logger icon; columns 3 to 5 show an icon only while the
		// matching auto setting is on and are otherwise null.
		if (columnIndex == 0) {
			image = Activator.getDefault().getImageRegistry().get("icons/navigator/logger.png");
		}

		if (columnIndex == 3) {
			if (ApplicationManager.getSingleton().isAutoStopInstrument()) {
				image=Activator.getDefault().getImageRegistry().get("icons/toolbar/events/methpri_obj.gif");
			}
		} else if (columnIndex == 4) {
			if (ApplicationManager.getSingleton().isAutoDownloadInstrument()) {
				image=Activator.getDefault().getImageRegistry().get("icons/factory/down_arrow_16.png");
			}
		} else if (columnIndex == 5) {
			if (ApplicationManager.getSingleton().isAutoDeployInstrument()) {
				image = Activator.getDefault().getImageRegistry().get("icons/navigator/gears.png");
			}
		}

		return image;
	}

	/**
	 * Get the tool tip
	 *
	 * @param columnIndex the column index
	 * @return the tool tip
	 *
	 * @see com.jalrivio.ruskin.ui.views.navigator.model.AbstractNode#getToolTip(int)
	 */
	@Override
	public String getToolTip(final int columnIndex) {
		String toolTip = LocalInstrumentGroupNode.LOCAL_INSTRUMENTS_TOOL_TIP;
		// Columns 3, 4 and 5 get the auto stop, download and deploy tool tips; any other column
		// keeps the group tool tip.
		switch (columnIndex) {
		case 3:
			toolTip = Messages.AutoDeployStop_ToolTip;
			break;
		case 4:
			toolTip = Messages.AutoDeployDownload_ToolTip;
			break;
		case 5:
			toolTip = Messages.AutoDeployDeploy_ToolTip;
			break;
		default:
			break;
		}
		return toolTip;
	}

	@Override
	public NodePainter getPainter() 
	{
		// One shared painter instance serves every node of this type.
		return LocalInstrumentGroupPainter.INSTANCE;
	}

}
