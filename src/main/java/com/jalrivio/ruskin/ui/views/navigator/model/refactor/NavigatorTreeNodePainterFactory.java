/*
 * Chooses and implements the owner-draw painters for navigator tree rows. createPainter maps a
 * node's type to one of five shared painter instances, and the tree's label provider then calls
 * erase, measure and paint on that painter for each row. Every painter extends the empty painter,
 * so all share its selection-bar erase. Group painters draw a centred icon and name. Instrument
 * and dataset painters draw a label line and an optional second line with the current operation
 * and a 100-pixel progress bar, and instrument rows also draw status icons. Fonts come from one
 * static resource manager; each painter swaps its font into the row's GC and then restores the old
 * one.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.refactor;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.views.navigator.model.refactor.node.NavigatorTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.refactor.node.NodeDataset;
import com.jalrivio.ruskin.ui.views.navigator.model.refactor.node.NodeInstrument;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;

public class NavigatorTreeNodePainterFactory {

	/**
	 * Allocates the fonts built from the descriptors below. JFace resource managers count
	 * references per descriptor, so one destroyFont call releases one earlier createFont.
	 */
	private static final ResourceManager RESOURCE_MANAGER = new LocalResourceManager(JFaceResources.getResources());

	private static final FontDescriptor GROUP_LABEL_FONT = FontDescriptor.createFrom("Copperplate", 14, SWT.NORMAL);
	private static final FontDescriptor SUBGROUP_LABEL_FONT = FontDescriptor.createFrom("Arial", 12, SWT.NORMAL);
	private static final FontDescriptor INSTRUMENT_LABEL_FONT = FontDescriptor.createFrom("Arial", 12, SWT.NORMAL);
	private static final FontDescriptor INSTRUMENT_OPERATOR_FONT = FontDescriptor.createFrom("Arial", 9, SWT.NORMAL);
	private static final FontDescriptor DATASET_LABEL_FONT = FontDescriptor.createFrom("Arial", 12, SWT.NORMAL);
	private static final FontDescriptor DATASET_OPERATOR_FONT = FontDescriptor.createFrom("Arial", 9, SWT.NORMAL);

	/**
	 * Looked up once at class load from the plugin's image registry. A key missing from the
	 * registry yields null, which the measure and paint helpers treat as no icon.
	 */
	static final Image ACTIVE_IMAGE = Activator.getDefault().getImageRegistry().get("icons/navigator/streaming_active.png");
	static final Image INACTIVE_IMAGE = Activator.getDefault().getImageRegistry().get("icons/navigator/streaming_stopped.png");
	static final Image WIFI_IMAGE = Activator.getDefault().getImageRegistry().get("icons/navigator/wifiNode.png");
	static final Image TCPIP_IMAGE = Activator.getDefault().getImageRegistry().get("icons/navigator/mlmNode.png");
	static final Image SERIAL_IMAGE = Activator.getDefault().getImageRegistry().get("icons/factory/up_arrow_16.png");
	static final Image USB_IMAGE = Activator.getDefault().getImageRegistry().get("icons/factory/top_arrow_16.png");
	static final Image STREAMING_IMAGE = Activator.getDefault().getImageRegistry().get("icons/navigator/streaming_enabled.png");
	static final Image FETCHING_IMAGE = Activator.getDefault().getImageRegistry().get("icons/factory/down_arrow_16.png");

	/**
	 * Horizontal gap after each icon or label, and vertical gap above the operation line.
	 */
	private static final int IMAGE_MARGIN = 2;
	private static final int IMAGE_SIZE = 16;

	/**
	 * The painters hold no per-row state, and the group painter holds only its fixed font, so one
	 * instance of each is shared by every node of the matching type.
	 */
	private static final NavigatorTreeNodePainter EMPTY_PAINTER = new EmptyNavigatorTreeNodePainter();
	private static final NavigatorTreeNodePainter GROUP_PAINTER = new GroupNavigatorTreeNodePainter(GROUP_LABEL_FONT);
	private static final NavigatorTreeNodePainter SUBGROUP_PAINTER = new GroupNavigatorTreeNodePainter(SUBGROUP_LABEL_FONT);
	private static final NavigatorTreeNodePainter INSTRUMENT_PAINTER = new InstrumentNavigatorTreeNodePainter();
	private static final NavigatorTreeNodePainter DATASET_PAINTER = new DatasetNavigatorTreeNodePainter();

	/**
	 * ROOT and the top-level groups share the large group font, and the three calibration
	 * subgroups use a smaller one. Any other type falls to the empty painter, which sizes the row
	 * to zero but still draws the selection bar. A null node type makes the enum switch throw
	 * NullPointerException.
	 */
	public static NavigatorTreeNodePainter createPainter(NavigatorTreeNode node) {
		switch (node.getNodeType()) {
		case ROOT:
		case INSTRUMENTS_GROUP:
		case DATASETS_GROUP:
		case FACTORY_GROUP:
		case CALIBRATIONS_GROUP:
			return GROUP_PAINTER;

		case CONDUCTIVITY_CALIBRATIONS_GROUP:
		case TEMPERATURE_CALIBRATIONS_GROUP:
		case PRESSURE_CALIBRATIONS_GROUP:
			return SUBGROUP_PAINTER;

		case INSTRUMENT:
			return INSTRUMENT_PAINTER;

		case DATASET:
			return DATASET_PAINTER;

		default:
			return EMPTY_PAINTER;
		}
	}

	private static class InstrumentNavigatorTreeNodePainter extends EmptyNavigatorTreeNodePainter {

		/**
		 * Grows size by one icon only when the flag is set and the image exists. A 16-pixel-wide
		 * icon adds 18 to the width, and the height becomes the larger of the current height and
		 * the icon's height.
		 */
		private static void measureImage(boolean useImage, Image image, Point size) {
			if (useImage && image != null) {
				size.x += image.getImageData().width + IMAGE_MARGIN;
				size.y = Math.max(size.y, image.getImageData().height);
			}
		}

		/**
		 * Draws the whole image scaled to a size-by-size square at location. It then moves
		 * location right by the image's own width plus the margin, so successive calls lay icons
		 * out left to right.
		 */
		private static void paintImage(GC gc, boolean useImage, Image image, Point location, int size) {
			if (useImage && image != null) {
				gc.drawImage(image,
						image.getImageData().x, image.getImageData().y,
						image.getImageData().width, image.getImageData().height,
						location.x, location.y, size, size);
				location.x += image.getImageData().width + IMAGE_MARGIN;
			}
		}

		@Override
		public void measure(Event event, NavigatorTreeNode node) {
			// Content other than NodeInstrument falls back to the empty painter's zero size.
			if (!(node.getContent() instanceof NodeInstrument)) {
				super.measure(event, node);
				return;
			}

			GC gc = event.gc;
			gc.setAdvanced(true);
			Font oldFont = gc.getFont();
			gc.setFont(RESOURCE_MANAGER.createFont(INSTRUMENT_LABEL_FONT));

			NodeInstrument instrument = (NodeInstrument) node.getContent();
			// Joins serial number and model with a tab; String.format prints a null field as
			// "null".
			String label = String.format("%s\t%s", instrument.serialNumber, instrument.model);
			Image stateImage = node.getImage();
			Image activeImage = instrument.active ? ACTIVE_IMAGE : INACTIVE_IMAGE;

			Point size = new Point(0, 0);
			Point textSize = gc.textExtent(label);
			size.x = textSize.x;
			// State and active icons are always counted, and the others only when their flags are
			// set, in the same order paint draws them.
			measureImage(true, stateImage, size);
			measureImage(true, activeImage, size);
			measureImage(instrument.wifi, WIFI_IMAGE, size);
			measureImage(instrument.tcpip, TCPIP_IMAGE, size);
			measureImage(instrument.serial, SERIAL_IMAGE, size);
			measureImage(instrument.usb, USB_IMAGE, size);
			measureImage(instrument.streaming, STREAMING_IMAGE, size);
			measureImage(instrument.fetching, FETCHING_IMAGE, size);
			// The row height is then taken from the label text's height.
			size.y = textSize.y;

			// Reserves a second line only for a non-empty operation name with positive total work;
			// paint uses the same test to decide whether to draw it. The extra 2 matches the
			// IMAGE_MARGIN gap that paint leaves above the line.
			if (instrument.operation != null &&
					!instrument.operation.isEmpty() &&
					instrument.totalWork > 0) {
				gc.setFont(RESOURCE_MANAGER.createFont(INSTRUMENT_OPERATOR_FONT));
				Point operationSize = gc.textExtent(instrument.operation);
				size.y += 2 + operationSize.y;
				size.x = Math.max(size.x, operationSize.x);
			}

			// Restores the font because the GC belongs to the tree and is reused for other rows.
			gc.setFont(oldFont);
			event.width = size.x;
			event.height = size.y;
		}

		@Override
		public void paint(Event event, NavigatorTreeNode node) {
			if (!(node.getContent() instanceof NodeInstrument)) {
				super.paint(event, node);
				return;
			}

			GC gc = event.gc;
			gc.setAdvanced(true);
			Font oldFont = gc.getFont();
			gc.setFont(RESOURCE_MANAGER.createFont(INSTRUMENT_LABEL_FONT));

			NodeInstrument instrument = (NodeInstrument) node.getContent();
			String label = String.format("%s\t%s", instrument.serialNumber, instrument.model);
			Image stateImage = node.getImage();

			Point location = new Point(event.x, event.y);
			Point labelSize = gc.textExtent(label);

			// Icons are scaled to the label's text height so they line up with the text. The state
			// icon goes before the label and all others go after it.
			paintImage(gc, true, stateImage, location, labelSize.y);
			gc.drawText(label, location.x, location.y, true);
			location.x += labelSize.x + IMAGE_MARGIN;

			Image activeImage = instrument.active ? ACTIVE_IMAGE : INACTIVE_IMAGE;
			paintImage(gc, true, activeImage, location, labelSize.y);
			paintImage(gc, instrument.wifi, WIFI_IMAGE, location, labelSize.y);
			paintImage(gc, instrument.tcpip, TCPIP_IMAGE, location, labelSize.y);
			paintImage(gc, instrument.serial, SERIAL_IMAGE, location, labelSize.y);
			paintImage(gc, instrument.usb, USB_IMAGE, location, labelSize.y);
			paintImage(gc, instrument.streaming, STREAMING_IMAGE, location, labelSize.y);
			paintImage(gc, instrument.fetching, FETCHING_IMAGE, location, labelSize.y);

			if (instrument.operation != null &&
					!instrument.operation.isEmpty() &&
					instrument.totalWork > 0) {
				location.y += labelSize.y + IMAGE_MARGIN;
				// Starts the operation line under the label text, shifted past the state icon's
				// width plus margin when there is one.
				location.x = event.x + (stateImage != null ? stateImage.getImageData().width + IMAGE_MARGIN : 0);
				gc.setFont(RESOURCE_MANAGER.createFont(INSTRUMENT_OPERATOR_FONT));
				Point operationSize = gc.textExtent(instrument.operation);
				gc.drawText(instrument.operation, location.x, location.y, true);

				location.x += operationSize.x + IMAGE_MARGIN;

				Color oldForeground = gc.getForeground();
				Color oldBackground = gc.getBackground();

				gc.setForeground(event.display.getSystemColor(SWT.COLOR_DARK_GREEN));
				gc.setBackground(event.display.getSystemColor(SWT.COLOR_GREEN));

				// Scaled by 100 to a pixel width inside the 100-pixel outline; a getWorked value
				// of 0.25 fills 25 pixels.
				double worked = 100.0 * instrument.getWorked();

				// False makes the gradient run horizontally from dark green to green. The black
				// outline is drawn afterwards so it sits on top of the fill.
				gc.fillGradientRectangle(location.x, location.y, (int) worked, 9, false);
				gc.setForeground(event.display.getSystemColor(SWT.COLOR_BLACK));
				gc.drawRectangle(location.x, location.y, 100, 9);

				// Restores the colors so later drawing on the shared GC is unaffected.
				gc.setBackground(oldBackground);
				gc.setForeground(oldForeground);
			}

			gc.setFont(oldFont);
		}

	}

	/**
	 * Draws a group node's icon and name in the font given at construction. Group and subgroup
	 * rows differ only in that font.
	 */
	private static class GroupNavigatorTreeNodePainter extends EmptyNavigatorTreeNodePainter {

		private final FontDescriptor fontDescriptor;

		public GroupNavigatorTreeNodePainter(FontDescriptor fontDescriptor) {
			this.fontDescriptor = fontDescriptor;
		}

		@Override
		public void measure(Event event, NavigatorTreeNode node) {
			GC gc = event.gc;
			gc.setAdvanced(true);

			Font oldFont = gc.getFont();
			gc.setFont(RESOURCE_MANAGER.createFont(fontDescriptor));
			Image image = node.getImage();
			Point imageSize = image == null ? new Point(0, 0)
					: new Point(image.getImageData().width + IMAGE_MARGIN, image.getImageData().height);
			Point textSize = gc.textExtent(node.getName());

			// Makes the row at least as wide as the tree's visible client area, so a group row
			// spans the full width even when its name is short.
			event.width = Math.max(textSize.x + imageSize.x, ((Tree) event.widget).getClientArea().width);
			event.height = Math.max(textSize.y, imageSize.y);
			gc.setFont(oldFont);

			// Releases the reference taken by createFont above. This happens after the GC has been
			// switched back, so the GC no longer uses that font.
			RESOURCE_MANAGER.destroyFont(fontDescriptor);
		}

		@Override
		public void paint(Event event, NavigatorTreeNode node) {
			GC gc = event.gc;
			gc.setAdvanced(true);

			Font oldFont = gc.getFont();
			gc.setFont(RESOURCE_MANAGER.createFont(fontDescriptor));
			Image image = node.getImage();
			Point imageSize = image == null ? new Point(0, 0)
					: new Point(image.getImageData().width + IMAGE_MARGIN, image.getImageData().height);
			Point textSize = gc.textExtent(node.getName());

			if (image != null) {
				// Centres the image and the text each in the row height. With a 24-pixel row and a
				// 16-pixel icon, the icon is drawn 4 pixels down.
				gc.drawImage(image, event.x, event.y + (event.height - imageSize.y) / 2);
			}
			gc.drawText(node.getName(), event.x + imageSize.x, event.y + (event.height - textSize.y) / 2, true);

			gc.setFont(oldFont);
			RESOURCE_MANAGER.destroyFont(fontDescriptor);
		}

	}

	/**
	 * Base of all painters. It reports a zero size and paints nothing, and its erase draws the
	 * custom selection bar that every row type uses.
	 */
	private static class EmptyNavigatorTreeNodePainter implements NavigatorTreeNodePainter {

		/**
		 * Only rows that SWT reports as selected get the bar.
		 */
		private void drawSelectionBar(Event event) {
			if ((event.detail & SWT.SELECTED) == 0) {
				return;
			}

			GC gc = event.gc;
			gc.setAdvanced(true);

			Color oldForeground = gc.getForeground();
			Color oldBackground = gc.getBackground();
			int alpha = gc.getAlpha();

			// A focused tree gets a blue gradient and an unfocused tree a gray-to-black one. Alpha
			// 80 of 255 keeps the bar translucent over the row.
			gc.setBackground(event.display.getSystemColor(((Control) event.widget).isFocusControl() ? SWT.COLOR_DARK_BLUE : SWT.COLOR_BLACK));
			gc.setForeground(event.display.getSystemColor(((Control) event.widget).isFocusControl() ? SWT.COLOR_BLUE : SWT.COLOR_GRAY));
			gc.setAlpha(80);

			// Starts at x 0 so the bar covers the row from the tree's left edge rather than from
			// the cell's start.
			gc.fillGradientRectangle(0, event.y, event.width, event.height, false);

			gc.setForeground(oldForeground);
			gc.setBackground(oldBackground);
			gc.setAlpha(alpha);

			// Clearing SELECTED in the erase event tells SWT not to draw its own selection over
			// the custom bar.
			event.detail &= ~SWT.SELECTED;
		}

		@Override
		public void erase(Event event, NavigatorTreeNode node) {
			// Clearing HOT stops SWT from drawing its hover highlight.
			event.detail &= ~SWT.HOT;
			drawSelectionBar(event);
		}

		@Override
		public void measure(Event event, NavigatorTreeNode node) {
			event.width = 0;
			event.height = 0;
		}

		@Override
		public void paint(Event event, NavigatorTreeNode node) {
			// Nothing
		}

	}

	private static class DatasetNavigatorTreeNodePainter extends EmptyNavigatorTreeNodePainter {

		private static void paintImage(GC gc, boolean useImage, Image image, Point location, int size) {
			if (useImage && image != null) {
				gc.drawImage(image,
						image.getImageData().x, image.getImageData().y,
						image.getImageData().width, image.getImageData().height,
						location.x, location.y, size, size);
				location.x += image.getImageData().width + IMAGE_MARGIN;
			}
		}

		@Override
		public void measure(Event event, NavigatorTreeNode node) {
			if (!(node.getContent() instanceof NodeDataset)) {
				super.measure(event, node);
				return;
			}

			GC gc = event.gc;
			gc.setAdvanced(true);
			Font oldFont = gc.getFont();
			gc.setFont(RESOURCE_MANAGER.createFont(DATASET_LABEL_FONT));

			NodeDataset dataset = (NodeDataset) node.getContent();
			// Prints the serial number, then a tab, then the date and time separated by a space.
			String label = String.format("%s\t%s %s", dataset.serialNumber, dataset.date, dataset.time);

			Point size = new Point(0, 0);
			Point textSize = gc.textExtent(label);
			size.x = textSize.x;
			size.y = textSize.y;

			// Uses the same condition as paint's operation line; measure and paint must agree or
			// the row is sized for content that is not drawn.
			if (dataset.operation != null &&
					!dataset.operation.isEmpty() &&
					dataset.totalWork > 0) {
				gc.setFont(RESOURCE_MANAGER.createFont(DATASET_OPERATOR_FONT));
				Point operationSize = gc.textExtent(dataset.operation);
				size.y += 2 + operationSize.y;
				size.x = Math.max(size.x, operationSize.x);
			}

			gc.setFont(oldFont);
			event.width = size.x;
			event.height = size.y;
		}

		@Override
		public void paint(Event event, NavigatorTreeNode node) {
			if (!(node.getContent() instanceof NodeDataset)) {
				super.paint(event, node);
				return;
			}

			GC gc = event.gc;
			gc.setAdvanced(true);
			Font oldFont = gc.getFont();
			gc.setFont(RESOURCE_MANAGER.createFont(DATASET_LABEL_FONT));

			NodeDataset dataset = (NodeDataset) node.getContent();
			String label = String.format("%s\t%s %s", dataset.serialNumber, dataset.date, dataset.time);

			Point location = new Point(event.x, event.y);
			Point labelSize = gc.textExtent(label);

			gc.drawText(label, location.x, location.y, true);
			location.x += labelSize.x + IMAGE_MARGIN;

			if (dataset.operation != null &&
					!dataset.operation.isEmpty() &&
					dataset.totalWork > 0) {
				location.y += labelSize.y + IMAGE_MARGIN;
				// Dataset rows have no state icon, so the operation line starts at the cell's left
				// edge.
				location.x = event.x;
				gc.setFont(RESOURCE_MANAGER.createFont(DATASET_OPERATOR_FONT));
				Point operationSize = gc.textExtent(dataset.operation);
				gc.drawText(dataset.operation, location.x, location.y, true);

				location.x += operationSize.x + IMAGE_MARGIN;

				Color oldForeground = gc.getForeground();
				Color oldBackground = gc.getBackground();

				gc.setForeground(event.display.getSystemColor(SWT.COLOR_DARK_GREEN));
				gc.setBackground(event.display.getSystemColor(SWT.COLOR_GREEN));

				// The guard above keeps totalWork positive, so the division never divides by zero.
				// Multiplying by 100.0 first keeps the arithmetic in floating point: 30 of 120
				// units gives 25.0, a 25-pixel fill.
				double worked = 100.0 * dataset.worked / dataset.totalWork;

				gc.fillGradientRectangle(location.x, location.y, (int) worked, 9, false);
				gc.setForeground(event.display.getSystemColor(SWT.COLOR_BLACK));
				gc.drawRectangle(location.x, location.y, 100, 9);

				gc.setBackground(oldBackground);
				gc.setForeground(oldForeground);
			}

			gc.setFont(oldFont);
		}

	}

}
