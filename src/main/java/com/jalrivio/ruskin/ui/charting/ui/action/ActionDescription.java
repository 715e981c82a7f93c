/*
 * Describes every chart toolbar action as a constant that holds a toolbar group, a localized
 * tooltip and the icon paths for the checked and unchecked states. Icons are looked up through the
 * shared Activator each time an image getter is called, not when the constant is built.
 * setupAction copies the id, tooltip, text and checked-state image onto a JFace Action. Ids come
 * from the enum class and constant name rather than the display text, and PAUSE is given START's
 * id.
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public enum ActionDescription {
	DETECT_CASTS(ToolbarGroup.ANNOTATION, Messages.ActionDescription_DETECT_CASTS,
			"icons/toolbar/cast_detection.png"), //
	EXPORT(ToolbarGroup.CHART, Messages.ActionDescription_EXPORT, "icons/annotations/export-16x16.png"), //
	NAVIGATE_BY_ANNOTATION(ToolbarGroup.ANNOTATION, Messages.ActionDescription_NAVIGATE_BY_ANNOTATION,
			"icons/annotations/mode_zoom.png"), //
	NAVIGATE_TO_FIRST_ANNOTATION(ToolbarGroup.ANNOTATION, Messages.ActionDescription_NAVIGATE_TO_FIRST_ANNOTATION,
			"icons/annotations/first.png"), //
	NAVIGATE_TO_LAST_ANNOTATION(ToolbarGroup.ANNOTATION, Messages.ActionDescription_NAVIGATE_TO_LAST_ANNOTATION,
			"icons/annotations/last.png"), //
	NAVIGATE_TO_NEXT_ANNOTATION(ToolbarGroup.ANNOTATION, Messages.ActionDescription_NAVIGATE_TO_NEXT_ANNOTATION,
			"icons/annotations/next.png"), //
	NAVIGATE_TO_PREVIOUS_ANNOTATION(ToolbarGroup.ANNOTATION,
			Messages.ActionDescription_NAVIGATE_TO_PREVIOUS_ANNOTATION, "icons/annotations/previous.png"), //
	NAVIGATION_INDEX(ToolbarGroup.ANNOTATION, Messages.ActionDescription_NAVIGATION_INDEX,
			"icons/annotations/hide_table_column.png"), //
	NEW_ANNOTATION(ToolbarGroup.ANNOTATION, Messages.ActionDescription_NEW_ANNOTATION,
			"icons/annotations/annotation_16x16.png"), //
	NAVIGATE_ACTIONS(ToolbarGroup.ANNOTATION, Messages.ActionDescription_NAVIGATE_ACTIONS,
			"icons/toolbar/channel_controller.gif"), //
	PLOT_BY_CHANNEL(ToolbarGroup.CHART, Messages.ActionDescription_PLOT_BY_CHANNEL,
			"icons/toolbar/depth_plot.png"), //
	RENDERER(ToolbarGroup.CHART, Messages.ActionDescription_RENDERER, "icons/toolbar/rendering.png"), //
	TOGGLE_ANNOTATION_COLLAPSING(ToolbarGroup.ANNOTATION, Messages.ActionDescription_TOGGLE_ANNOTATION_COLLAPSING,
			"icons/annotations/collapse-16.png"), //
	/**
	 * Two icon paths: the first is the checked image and the second the unchecked one, so
	 * getImage(true) and getImage(false) return different icons here.
	 */
	TOGGLE_AXIS_VISIBILITY(ToolbarGroup.CHART, Messages.ActionDescription_TOGGLE_AXIS_VISIBILITY,
			"icons/toolbar/chart_curve_2.png", "icons/toolbar/chart_curve.png"), //
	TOGGLE_CHANNEL_RAW_VALUES(ToolbarGroup.CHART, Messages.ActionDescription_TOGGLE_CHANNEL_RAW_VALUES,
			"icons/toolbar/channel_controller.gif"), //
	TOGGLE_MARKER_VISIBILITY(ToolbarGroup.ANNOTATION, Messages.ActionDescription_TOGGLE_MARKER_VISIBILITY,
			"icons/annotations/diagnostic.png"), //
	/**
	 * Also takes separate checked and unchecked icons, just like TOGGLE_AXIS_VISIBILITY and
	 * PLOT_CONTROL_MENU.
	 */
	TOGGLE_THUMBNAIL_VISIBILILTY(ToolbarGroup.CHART, Messages.ActionDescription_TOGGLE_THUMBNAIL_VISIBILILTY,
			"icons/toolbar/chart_curve_delete.png",
			"icons/toolbar/chart_curve_link.png"), //
	ZOOM_AUTORANGE(ToolbarGroup.ZOOM, Messages.ActionDescription_ZOOM_AUTORANGE,
			"icons/toolbar/lock_vertical_zoom.png"), //
	ZOOM_IN_HORIZONTAL(ToolbarGroup.ZOOM, Messages.ActionDescription_ZOOM_IN_HORIZONTAL,
			"icons/toolbar/zoom/h_zoom_in.png"), //
	ZOOM_IN_VERTICAL(ToolbarGroup.ZOOM, Messages.ActionDescription_ZOOM_IN_VERTICAL,
			"icons/toolbar/zoom/v_zoom_in.png"), //
	ZOOM_OUT_HORIZONTAL(ToolbarGroup.ZOOM, Messages.ActionDescription_ZOOM_OUT_HORIZONTAL,
			"icons/toolbar/zoom/h_zoom_out.png"), //
	ZOOM_OUT_VERTICAL(ToolbarGroup.ZOOM, Messages.ActionDescription_ZOOM_OUT_VERTICAL,
			"icons/toolbar/zoom/v_zoom_out.png"), //
	ZOOM_RESET(ToolbarGroup.ZOOM, Messages.ActionDescription_ZOOM_RESET,
			"icons/toolbar/zoom/reset_zoom.png"), //
	SHOW_CHANNEL(ToolbarGroup.CHART, Messages.ActionDescription_SHOW_CHANNEL,
			"icons/toolbar/channel_controller.gif"), //
	SHOW_SCHEDULE(ToolbarGroup.CHART, Messages.ActionDescription_SHOW_SCHEDULE,
			"icons/toolbar/schedule_controller.png"), //
	PLOT_CONTROL_MENU(ToolbarGroup.CHART, Messages.ActionDescription_PLOT_CONTROL_MENU,
			"icons/toolbar/chart_curve_2.png", "icons/toolbar/chart_curve.png"), //
	REBUILD_CHART(ToolbarGroup.CHART, Messages.ActionDescription_REBUILD_CHART,
			"icons/toolbar/clear_chart.png"), //

	/**
	 * LIVE group entries; PAUSE below reports START's id from getId, so both end up with the same
	 * action id.
	 */
	LIVE_VIEW_TIME_RANGE(ToolbarGroup.LIVE, Messages.ActionDescription_LIVE_VIEW_TIME_RANGE,
			"icons/annotations/time_range.png"), //
	START(ToolbarGroup.LIVE, Messages.ActionDescription_START,
			"icons/toolbar/startlive.gif"), //
	PAUSE(ToolbarGroup.LIVE, Messages.ActionDescription_PAUSE,
			"icons/toolbar/pauselive.gif"), //
	STOP(ToolbarGroup.LIVE, Messages.ActionDescription_STOP,
			"icons/annotations/delete_red-16x16.png"), //
	TOGGLE_LIVE_SAMPLE_COMPOSITE(ToolbarGroup.LIVE, Messages.ActionDescription_TOGGLE_LIVE_SAMPLE_COMPOSITE,
			"icons/toolbar/legend.gif"), //

	SHOW_MAP(ToolbarGroup.CHART,
			Messages.ActionDescription_SHOW_MAP, "icons/annotations/marker_green-16x16.png"), //

	;

	/**
	 * Resolved once, when the enum class initializes; every image getter goes through it by path.
	 */
	public static final Activator ICON_LIBRARY = Activator.getDefault();

	private final String iconChecked;
	private final String iconUnchecked;
	private final ToolbarGroup group;
	private final String tooltip;

	/** A menu item that does not have different image for checked or unchecked. */
	private ActionDescription(ToolbarGroup group, String tooltip, String icon) {
		// Passing the single icon for both states means getImage(true) and getImage(false) return
		// the same descriptor.
		this(group, tooltip, icon, icon);
	}

	/** A menu item that does have different image for checked or unchecked. */
	private ActionDescription(ToolbarGroup group, String tooltip, String iconChecked, String iconUnchecked) {
		this.group = group;
		this.tooltip = tooltip;
		this.iconChecked = iconChecked;
		this.iconUnchecked = iconUnchecked;
	}

	/**
	 * Resolves the path on each call, so the Activator decides whether descriptors are cached.
	 */
	public final ImageDescriptor getCheckedImage() {
		return ICON_LIBRARY.getIcon(iconChecked);
	}

	/**
	 * Returns the group's string form rather than the ToolbarGroup value.
	 */
	public final String getGroup() {
		return group.getGroup();
	}

	/**
	 * The enum name is used as the id for the actions, since the display text
	 * of an action is localized.
	 */
	public final String getId() {
		// Checked before building the id, so PAUSE never gets an id of its own. For example,
		// PAUSE.getId() returns exactly what START.getId() returns.
		if (PAUSE.equals(this)) {
			// The pause item shares the id of the start item
			return START.getId();
		}
		// The constants have no bodies, so getClass() is the enum class and toString() is the
		// constant name, e.g.
		// "com.jalrivio.ruskin.ui.charting.ui.action.ActionDescription.EXPORT".
		return getClass().getName() + "." + toString();
	}

	public final ImageDescriptor getImage() {
		return getImage(true);
	}

	public final ImageDescriptor getImage(boolean checked) {
		return checked ? getCheckedImage() : getUncheckedImage();
	}

	/**
	 * Returns the same localized string as getTooltip, so an action's label and tooltip always
	 * match.
	 */
	public final String getText() {
		return tooltip;
	}

	public final String getTooltip() {
		return tooltip;
	}

	public final ImageDescriptor getUncheckedImage() {
		return ICON_LIBRARY.getIcon(iconUnchecked);
	}

	/**
	 * Always applies the checked image through getImage(); a toggle that needs the unchecked icon
	 * has to set it afterwards with getUncheckedImage.
	 */
	public final void setupAction(Action action) {
		action.setId(getId());
		action.setToolTipText(getTooltip());
		action.setText(getText());
		action.setImageDescriptor(getImage());		
	}
}
