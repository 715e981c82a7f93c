package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.widgets.builders.LinkBuilder;

import java.util.EventListener;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * Helper functions for the quick creation of conformant widgets.
 */
public class RBRLink {

	/**
	 * Selection listener which launches the URL upon selection.
	 * 
	 * Used on all creators relying on hyperlinks.
	 */
	private static class LaunchLinkListener extends SelectionAdapter{				
		/**
		 * Based on an {@code SelectionAdapter} structure, it aims at launching the text selected which is a hyperlink accordingly.
		 * 
		 * @param selectionEvent the event that is triggered when an action is on the selection.
		 */
		@Override
		public void widgetSelected(final SelectionEvent selectionEvent) {
			// The event text is the link's href where one is given, or the text inside the anchor
			// otherwise; getHyperLinkWithAlias arranges both forms.
			final String url = selectionEvent.text;
			// The URL is handed to the desktop's default program.
			Program.launch(url);
		}
	}

	/**
	 * Returns the background colour to use for the links.
	 * 
	 * @param parentComposite Parent composite in which the labels will be placed.
	 * 
	 * @return the background colour
	 */
	private static Color getBackgroundColour(
			final Composite parentComposite) {
		// Only on Windows is the parent's background copied; elsewhere null leaves the platform
		// default.
		return RuntimeOptions.isWindows() ? parentComposite.getBackground() : null;
	}
	
	/**
	 * Creates the generic link
	 * 
	 * @param parentComposite Parent composite in which the link will be placed.
	 * @param text Alias of the hyperlink.
	 * @param hyperlink Hyperlink of the link.
	 * @param tooltip ToolTip for the link.
	 * 
	 * @return The created link.
	 */
	private static Link getGenericLink(
			final Composite parentComposite,
			final String text,
			final String hyperlink,
			final String tooltip) {
		
		return LinkBuilder.getBuilder(parentComposite).
				withBackground(getBackgroundColour(parentComposite)).
				withText(getHyperLinkWithAlias(text, hyperlink)).
				withToolTip(tooltip).
				build();		
	}
	
	/**
	 * Returns an HTML hyperlink with an alias.
	 * 
	 * @param text Alias of the hyperlink.
	 * @param hyperlink Hyperlink to transform.
	 * @return the formatted hyperlink.
	 */
	private static String getHyperLinkWithAlias(
			final String text,
			final String hyperlink) {
		
		// A null or empty alias falls back to showing the hyperlink itself as the link text.
		if ((text != null)
				&& !text.isEmpty()) {
			
			if (hyperlink == null) {
				return (String.format("<a>%s</a>",
						text));
			}

			// For example ("Docs", "x") gives <a href="x">Docs</a>, and a click then reports "x".
			return (String.format("<a href=\"%s\">%s</a>",
					hyperlink,
					text));
		}

		// With no href, the selection event carries the displayed text instead.
		return (String.format("<a>%s</a>",
				hyperlink));
	}

	/**
	 * The text is passed as the link's title, so the alias is empty and the hyperlink itself is
	 * shown.
	 */
	public static Link get(
			final Composite parentComposite,
			final String text,
			final String hyperlink,
			final EventListener... eventListeners) {
		
		return get(parentComposite,
				true,
				text,
				hyperlink,
				eventListeners);
	}
	
	/**
	 * Creates a link.
	 * 
	 * @param parentComposite Parent composite in which the link will be placed.
	 * @param putOnSameComposite True if link should be put on same composite as parentComposite (no newComposite).
	 * @param labelTitle Title for the link, placed on left.
	 * @param hyperlink Hyperlink of the link.
	 * @param eventListeners Listeners for the link.
	 * @return The created link.
	 */
	public static Link get(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelTitle,
			final String hyperlink,
			final EventListener... eventListeners) {
		
		// An empty alias makes the link show the bare hyperlink.
		return get(parentComposite,
				putOnSameComposite,
				labelTitle,
				"",
				hyperlink,
				eventListeners);
	}
	
	public static Link get(
			final Composite parentComposite,
			final String labelTitle,
			final String labelText,
			final String hyperlink,
			final EventListener... eventListeners) {
		
		return get(parentComposite,
				true,
				labelTitle,
				labelText,
				hyperlink,
				eventListeners);
	}
	
	/**
	 * Creates a link.
	 * 
	 * @param parentComposite Parent composite in which the link will be placed.
	 * @param putOnSameComposite True if link should be put on same composite as parentComposite (no newComposite).
	 * @param labelTitle Title for the link, placed on left.
	 * @param text Alias of the hyperlink.
	 * @param hyperlink Hyperlink of the link, also used as tooltip.
	 * @param eventListeners Listeners for the link.
	 * @return The created link.
	 */
	public static Link get(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelTitle,
			final String text,
			final String hyperlink,
			final EventListener... eventListeners) {
		
		final Composite labelledCompositeParent = RBRComposite.getLabelledGenericComposite(
				parentComposite,
				putOnSameComposite,
				labelTitle);
		
		// The hyperlink also serves as the tooltip.
		final Link link = getGenericLink(labelledCompositeParent,
				text,
				hyperlink,
				hyperlink);
		
		// The launch listener is added before the caller's listeners, so it runs first on each
		// selection.
		link.addSelectionListener(new LaunchLinkListener());

		RBREventListeners.addListeners(link,
				eventListeners);

		return link;
	}
	
	/**
	 * Creates a clickable hyperlink label that performs non-standard link actions
	 * 
	 * @param parentComposite Parent composite in which the link will be placed.
	 * @param putOnSameComposite True if link should be put on same composite as parentComposite (no newComposite).
	 * @param labelTitle Title for the link, placed on left.
	 * @param labelText Text of the link being clickable.
	 * @param tooltip ToolTip for the link.
	 * @param customLinkListener Listener performing the link action.
	 * @param eventListeners Listeners for the link.
	 * @return The created link.
	 */
	public static Link getWithCustomAction(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelTitle,
			final String labelText,
			final String tooltip,
			final SelectionListener customLinkListener,
			final EventListener... eventListeners) {
		
		final Composite compositeParent = RBRComposite.getLabelledGenericComposite(parentComposite,
				putOnSameComposite,
				labelTitle);

		// With a null hyperlink the anchor has no href, so the event text is labelText and
		// customLinkListener must act on that.
		final Link link = getGenericLink(compositeParent,
				labelText,
				null,
				tooltip);
		

		link.addSelectionListener(customLinkListener);

		RBREventListeners.addListeners(link,
				eventListeners);
		
		return link;
	}
	
	public static Link getWithCustomAction(
			final Composite parentComposite,
			final String labelTitle,
			final String labelText,
			final String tooltip,
			final SelectionListener customLinkListener,
			final EventListener... eventListeners) {
		
		return getWithCustomAction(parentComposite,
				true,
				labelTitle,
				labelText,
				tooltip,
				customLinkListener,
				eventListeners);
	}
	
	public static Link getWithCustomAction(
			final Composite parentComposite,
			final String labelText,
			final String tooltip,
			final SelectionListener customLinkListener,
			final EventListener... eventListeners) {
		
		return getWithCustomAction(parentComposite,
				true,
				null,
				labelText,
				tooltip,
				customLinkListener,
				eventListeners);
	}
	
	/**
	 * Creates a clickable link without text that performs non-standard link actions
	 * 
	 * @param parentComposite Parent composite in which the link will be placed.
	 * @param tooltip ToolTip for the link.
	 * @param customLinkListener Listener performing the link action.
	 * @param eventListeners Listeners for the link.
	 * @return The created link.
	 */
	public static Link getWithCustomText(
			final Composite parentComposite,
			final String tooltip,
			final SelectionListener customLinkListener,
			final EventListener... eventListeners) {
		
		// No text is set here, so the caller has to give the link its text.
		final Link link = LinkBuilder.getBuilder(parentComposite).
				withBackground(getBackgroundColour(parentComposite)).
				withToolTip(tooltip).
				build();

		link.addSelectionListener(customLinkListener);

		RBREventListeners.addListeners(link,
				eventListeners);
		
		return link;
	}

	
	private RBRLink() {
		// Don't instantiate this common utility class.
	}

}
