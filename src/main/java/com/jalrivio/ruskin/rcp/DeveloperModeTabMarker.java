package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.RuntimeOptions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.event.EventHandler;

/**
 * Paints a developer-mode warning into the empty part of the tab strip of every part stack in a
 * window, between the last tab and the top-right toolbar. The label is only drawn while developer
 * mode is on, and only where it fits.
 */
final class DeveloperModeTabMarker {

	/** The full warning, used when there is room for it. */
	static final String TEXT = "Developer mode - Do not use for Production instruments";

	/** The short form, used when only it fits. */
	static final String SHORT_TEXT = "Developer mode";

	/** Dark amber: the warning colour, kept legible on the light tab strip. */
	private Color ink;

	/**
	 * Folders that got the paint listener, in the order marked; a folder leaves this set when it
	 * is disposed.
	 */
	private final Set<CTabFolder> marked = new LinkedHashSet<>();

	/**
	 * Only folders in this window's shell are marked; null after dispose.
	 */
	private Shell shell;

	/** Data key set on a folder once the paint listener has been attached to it. */
	private static final String MARKED_KEY = DeveloperModeTabMarker.class.getName() + ".marked";

	/** Breathing room either side of the label, and from the tabs behind it. */
	private static final int GAP = 12;

	/**
	 * Which of the two wordings fits. Returns {@code null} when neither does, in which case no label
	 * is drawn.
	 */
	static String fitting(int fullWidth, int shortWidth, int available) {
		if (fullWidth <= available) {
			return TEXT;
		}
		if (shortWidth <= available) {
			return SHORT_TEXT;
		}
		return null;
	}

	/**
	 * Held in a field so dispose can remove the same listener instance that mark added.
	 */
	private final Listener painter = this::paint;

	/** Marks part stacks whose widgets are created after {@link #install} ran. */
	private final EventHandler widgetCreated = event -> {
		Object element = event.getProperty(UIEvents.EventTags.ELEMENT);
		Object value = event.getProperty(UIEvents.EventTags.NEW_VALUE);

		if (element instanceof MPartStack && value instanceof CTabFolder) {
			mark((CTabFolder) value);
		}
	};

	/**
	 * Undoes what {@link #install} did: unsubscribes from widget events, detaches the paint listener
	 * and unmarks every folder that is not yet disposed.
	 */
	public void dispose() {
		IEventBroker broker = PlatformUI.getWorkbench().getService(IEventBroker.class);

		if (broker != null) {
			broker.unsubscribe(widgetCreated);
		}

		for (CTabFolder folder : marked) {
			if (!folder.isDisposed()) {
				folder.removeListener(SWT.Paint, painter);
				folder.setData(MARKED_KEY, null);
				folder.redraw();
			}
		}
		marked.clear();
		shell = null;
	}

	/**
	 * Marks the part stacks already present in the given window and subscribes to widget events so
	 * that later ones are marked too.
	 */
	public void install(Shell windowShell) {
		shell = windowShell;
		IEventBroker broker = PlatformUI.getWorkbench().getService(IEventBroker.class);

		if (broker != null) {
			broker.subscribe(UIEvents.buildTopic(UIEvents.UIElement.TOPIC,
					UIEvents.UIElement.WIDGET), widgetCreated);
		}

		for (CTabFolder folder : folders()) {
			mark(folder);
		}
	}

	public void redraw() {
		for (CTabFolder folder : marked) {
			if (!folder.isDisposed()) {
				folder.redraw();
			}
		}
	}

	/** Where the window toolbar, if any, leaves the strip. */
	private static int leftEdgeOfTopRight(CTabFolder folder) {
		Control control = folder.getTopRight();

		if (control != null && !control.isDisposed() && control.getVisible()) {
			return control.getBounds().x;
		}
		// Without a visible toolbar the label may run to the right edge of the client area.
		return folder.getClientArea().width;
	}

	/**
	 * How far to the right the tabs already reach, in the folder's own coordinates.
	 */
	private static int rightEdgeOfTabs(CTabFolder folder) {
		// Starts at 0 so a folder with no tabs leaves the whole strip free.
		int edge = 0;

		for (CTabItem item : folder.getItems()) {
			Rectangle bounds = item.getBounds();
			edge = Math.max(edge, bounds.x + bounds.width);
		}
		return edge;
	}

	private static List<MPartStack> stacks() {
		EModelService modelService = PlatformUI.getWorkbench().getService(EModelService.class);
		MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);

		if (modelService == null || application == null) {
			return List.of();
		}
		// Searches the whole application, so folders() must still filter by shell.
		return modelService.findElements(application, null, MPartStack.class, null);
	}

	private List<CTabFolder> folders() {
		List<CTabFolder> folders = new ArrayList<>();

		for (MPartStack stack : stacks()) {
			if (stack.getWidget() instanceof CTabFolder) {
				CTabFolder folder = (CTabFolder) stack.getWidget();

				if (!folder.isDisposed() && folder.getShell() == shell) {
					folders.add(folder);
				}
			}
		}
		return folders;
	}

	/**
	 * Idempotent: the data marker keeps a folder from getting the paint listener more than once.
	 */
	private void mark(CTabFolder folder) {
		// Folders of other windows are skipped, and the data key stops a second paint listener on
		// a folder the event handler and install both reach.
		if (folder.getShell() != shell || folder.getData(MARKED_KEY) != null) {
			return;
		}

		folder.setData(MARKED_KEY, Boolean.TRUE);
		folder.addListener(SWT.Paint, painter);
		// Keeps the set from holding disposed folders; dispose also checks isDisposed before
		// touching one.
		folder.addListener(SWT.Dispose, event -> marked.remove(folder));
		marked.add(folder);
	}

	private void paint(org.eclipse.swt.widgets.Event event) {
		// The check runs on every paint, so toggling developer mode takes effect on the next
		// redraw without reinstalling.
		if (!RuntimeOptions.isDeveloper() || !(event.widget instanceof CTabFolder)) {
			return;
		}

		CTabFolder folder = (CTabFolder) event.widget;
		GC gc = event.gc;
		gc.setFont(JFaceResources.getFontRegistry()
				.getBold(JFaceResources.DEFAULT_FONT));

		// Created once on first paint and reused for later paints.
		if (ink == null) {
			ink = new Color(122, 74, 0);
		}
		gc.setForeground(ink);
		gc.setTextAntialias(SWT.ON);

		// Both edges are pulled in by GAP, so with tabs ending at 300 and the toolbar at 700 the
		// label has 376 pixels.
		int left = rightEdgeOfTabs(folder) + GAP;
		int right = leftEdgeOfTopRight(folder) - GAP;
		// Widths are measured with the bold font just set, so they match what is drawn.
		String text = fitting(gc.textExtent(TEXT).x, gc.textExtent(SHORT_TEXT).x,
				right - left);

		if (text == null) {
			return;
		}

		Point size = gc.textExtent(text);
		// Centres the text vertically within the tab height; Math.max keeps it from starting above
		// the folder when the text is taller than the tabs.
		int top = (folder.getTabHeight() - size.y) / 2;
		gc.drawText(text, left, Math.max(0, top), true);

	}
}
