package com.jalrivio.ruskin.ui.widgets.custom.card;

import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.gen4.schedule.CardSelectionListener;
import com.jalrivio.ruskin.ui.gen4.schedule.CardState;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * This class represents a schedule card, that is a UI element that summarises the information about a resource.
 * The card may have several states, such as hover and selected. 
 * 
 * <p>There are several styling you can pass to this class to determine what list of features you want to have for this card.
 * In order to set the style of the card, you can use the options below. Multi styling for card can be achieved by adding the. <tt>|</tt> sign between them. For instance: HEADER | EXPAND </p>
 *
 * <ul>
 * <li> <tt>Card.HEADER</tt></li>
 * <li> <tt>Card.EXPAND</tt></li>
 * <li> <tt>Card.HOVER</tt></li>
 * <li> <tt>Card.SELECTION</tt></li>
 * <li> <tt>Card.FOCUS</tt></li>
 * </ul>
 * 
 */
public class Card extends Composite {

	/** Default style of no feature added for the card. */
	public static final int NONE = 0;

	/** Adds a header to the card. */
	public static final int HEADER = 1;

	/** This makes the card expandable. */
	public static final int EXPAND = 2;

	/** Adds a hover state to the card. */
	public static final int HOVER = 4; 

	/** Adds a selection state to the card. */
	public static final int SELECTION = 8; 

	/** Adds a focus state to the card. */
	public static final int FOCUS = 16;

	/**
	 * The height of the header, after the margins are added. 
	 */
	protected static final int HEADER_HEIGHT = ScreenUtils.getWidgetScaling(50, 50);

	/**
	 * The width of the header, after the margins are added. 
	 */
	public static final int HEADER_WIDTH = ScreenUtils.getWidgetScaling(450, 500);

	/**
	 * The height of the margins used around the edge of the card. 
	 */
	protected static final int CONTENT_MARGIN_HEIGHT = ScreenUtils.getWidgetScaling(12);

	/**
	 * The width of the margins used around the edge of the card. 
	 */
	public static final int CONTENT_MARGIN_WIDTH = ScreenUtils.getWidgetScaling(12);



	/** The style of the card. You can use the options {@link #NONE}, {@link #HEADER}, {@link #EXPAND}, {@link #HOVER}, {@link #SELECTION}, {@link #FOCUS} or multiple of them simultaneously. Default: {@link #NONE}*/
	private final int style;

	/** Determines if the card is currently selected. */
	private boolean isSelected = false;

	/** Determines if the card is currently in focus. */
	private boolean isFocused = false;

	/** Determines if the card is currently expanded. */
	private boolean isExpanded = false;

	/** Determines if the card is currently hovered. */
	private boolean isHovered = false;

	/** The composite holding the selection button and the header. */
	private Composite headerComposite;

	/** The header of the card. */
	private CardHeader header;

	/**
	 * The selection button for the card, which contains a check mark.
	 */
	private Button selectionButton;

	/**
	 * Create a card with the style {@link #NONE}. 
	 * 
	 * @param parent The parent in which the composite should be added to. 
	 */
	public Card(Composite parent) {
		// A NONE card has neither a header nor a selection button, so header and headerComposite
		// stay null.
		this(parent, NONE);
	}

	/**
	 * Create a card (the default style is {@link #NONE} for a card with no style). 
	 * 
	 * <p>
	 * Note: This constructor adds a header section without title, subheader or summary text, depending on the style parameter.
	 * </p>
	 * @param parent The parent in which the composite should be added to. 
	 * @param style The style of the card. You can make the card multi style, by adding | between the options. For instance: {@link #HEADER | #EXPAND}
	 */
	public Card(Composite parent, int style) {
		// NO_BACKGROUND together with DOUBLE_BUFFERED leaves all drawing to CardPaintListener,
		// which avoids flicker as the state colours change.
		super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);

		this.style = style;

		// The order matters: the layout must exist before the header is added, and the listeners
		// need the header and headerComposite to already exist so they can attach to them.
		setupLayout();
		createHeaderSection(null, null, null);
		addListeners();
	}

	/**
	 * Create a card (the default style is {@link #NONE} or use other styling such as {@link #HEADER | #EXPAND} ). 
	 * 
	 * @param parent The parent in which the composite should be added to. 
	 * @param style The style of the card. You can make the card multi style, by adding | between the options. For instance: {@link #HEADER | #EXPAND}
	 * @param title The title text of the header.
	 * @param subheader The subheader text of the header.
	 * @param summary The summary text of the header.
	 */
	public Card(Composite parent, int style, String title, String subheader, String summary) {
		super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);

		this.style = style;

		setupLayout();
		createHeaderSection(title, subheader, summary);
		addListeners();
	}

	/**
	 * Left empty here; subclasses supply the body when the card expands.
	 */
	public void addExpandedBody() {
		//Currently implemented by the subclasses
	}

	/**
	 * Adds a separator to the card. A separator is a thin horizontal line used to divide content, in most cases below the header.
	 * 
	 * @see {@link CardSeparator}
	 */
	public void addSeparator() {
		CardSeparator separator = new CardSeparator(this);

		// The separator sits over the card, so it gets the same expansion and hover listeners;
		// otherwise clicks or hovers on it would not reach the card.
		whenStyle(style, EXPAND, () ->
		separator.addMouseListener(new CardExpansionListener(this)));

		whenStyle(style, HOVER, () ->
		separator.addMouseTrackListener(new CardMouseTrackListener(this)));
	}

	/**
	 * The background colour of the card. 
	 * This may vary depending on the state of the card such as hover or selection.
	 * 
	 * @return A colour.
	 */
	public Color getBackgroundColour() {
		// These checks go through the style-gated accessors, so a card without the HOVER style
		// never shows hover colours. Selection here reads the raw isSelected field rather than the
		// SELECTION-gated accessor.
		if (isSelected && isHovered()) {
			return Colours.BLUE_HOVER_BACKGROUND;

		} else if (isHovered()) {
			return Colours.GRAY_HOVER_BACKGROUND;

		} else if (isSelected) {
			return Colours.BLUE_BACKGROUND;
		}

		return Colours.GRAY_BACKGROUND;
	}

	/**
	 * The border colour of the card. 
	 * This may vary depending on the state of the card such as hover or selection.
	 * 
	 * @return A colour.
	 */
	public Color getBorderColour() {
		if (isSelected && isHovered())
			return Colours.BLUE_HOVER_BORDER;
		else if (isHovered())
			return Colours.GRAY_HOVER_BORDER;
		else if(isSelected)
			return Colours.BLUE_BORDER;
		
		return Colours.GRAY_BORDER;
	}

	/**
	 * The width of the border around the card. This may vary for example if the border is selected.
	 * 
	 * @return The width of the border.
	 */
	public int getBorderLineWidth() {
		// Only cards with the SELECTION style get the thicker selected border.
		return isSelected() ? CardPaintListener.BORDER_SELECTED_WIDTH : 1;
	}

	/**
	 * Get a specific card icon. 
	 * Override in implementers to give a specific set of icons to be drawn if the card has the {@link #HEADER} style set. 
	 * 
	 * @param index The index of the icon.
	 * @return A card icon.
	 */
	protected Image getIcon(int index) {
		return null;
	}

	/**
	 * The number of icons that the card should display in the header section. 
	 * Note that the header must have the {@link #HEADER} style set for this to be applied.
	 * 
	 * @return The number of icons used in the header. The default value is 0. 
	 */
	protected int getNumberOfIcons() {
		return 0;
	}

	/**
	 * Returns the region that is actually painted by the card (that is, without the margin space). 
	 * If the card is not in 'header only' mode (that is, it's expanded, or it has not header at all), this will return the rectangle of the whole card. 
	 * But if the card is header only, then this will return the bounds of the header, with margins.
	 * 
	 * @return The area painted by the card as a {@link Rectangle}.
	 */
	public Rectangle getPaintedBounds() {
		int paintedX = CONTENT_MARGIN_WIDTH;
		int paintedY = CONTENT_MARGIN_HEIGHT;

		// The margin is removed on both sides. For example, a 300 wide card with a 12 margin
		// paints a width of 276.
		int paintedWidth= getSize().x - (2 * CONTENT_MARGIN_WIDTH);

		/* If the component has no header, or it's expanded, then the whole component is painted.
		 * Otherwise, the height is only the header height. */
		int paintedHeight;
		// A collapsed card with a header paints only the header strip, even if the control is
		// taller.
		if (! hasHeader() || isExpanded()) {
			paintedHeight= getSize().y - (2 * CONTENT_MARGIN_HEIGHT);
		} else {
			paintedHeight= HEADER_HEIGHT;
		}

		return new Rectangle(paintedX, paintedY, paintedWidth, paintedHeight);
	}

	/**
	 * Get the current state of the card as a representation of the class but as an immutable record.
	 * 
	 * <p>Note: This does not represent the whole card state, but rather a few boolean flags that represent the state. </p>
	 * 
	 * @return The state of the card.
	 */
	public CardState getState() {
		// Uses the raw flags, so the state can read as expanded or selected even when the matching
		// style is absent.
		return new CardState(isExpanded, isSelected);
	}

	/**
	 * Gets the subheader of the card.
	 * @return The subheader text.
	 */
	public String getSubheader() {
		// Returns null when the card has no HEADER style, because no header object exists in that
		// case.
		return header != null ? header.getSubheader() : null;
	}

	/**
	 * Gets the summary of the card.
	 * @return The summary text.
	 */
	public String getSummary() {
		return header != null ? header.getSummary() : null;
	}

	/**
	 * The colour used for text in the card. 
	 * This may vary depending on the state of the card such as hover or selection.
	 * 
	 * @return A colour.
	 */
	public Color getTextColour() {
		if (isSelected && isHovered()) 
			return Colours.BLUE_HOVER_FOREGROUND;
		else if (isHovered())
			return Colours.GRAY_HOVER_FOREGROUND;
		else if (isSelected)
			return Colours.BLUE_FOREGROUND;

		return Colours.GRAY_FOREGROUND;
	}

	/**
	 * Gets the title of the card.
	 * @return The title text.
	 */
	public String getTitle() {
		return header != null ? header.getTitle() : null;
	}

	/**
	 * Does the card have a header.
	 * @return true if so. false otherwise.
	 */
	public boolean hasHeader() {
		return hasStyle(HEADER);
	}

	/**
	 * Does the header have icons. 
	 * This relies on the number of icons set through {@link #getNumberOfIcons()}.
	 * @return true if so. false otherwise.
	 */
	public boolean hasIcons() {
		if (getNumberOfIcons() > 0) {
			return true;
		}

		return false;
	}

	/** @return Is the card expanded or not. */
	public boolean isExpanded() {
		// The expanded flag only counts when the card has the EXPAND style; setExpanded alone is
		// not enough.
		if (hasStyle(EXPAND) && isExpanded) {
			return true;
		}

		return false;
	}

	/**
	 * Is the card focused or not.
	 * @return true if so. false otherwise. 
	 */
	public boolean isFocus() {
		if (hasStyle(FOCUS) && isFocused) {
			return true;
		}

		return false;
	}

	/**
	 * Is the card hovered or not.
	 * @return true if so. false otherwise. 
	 */
	public boolean isHovered() {
		if (hasStyle(HOVER) && isHovered) {
			return true;
		}

		return false;
	}

	/**
	 * Is the card selected or not.
	 * @return true if so. false otherwise. 
	 */
	public boolean isSelected() {
		if (hasStyle(SELECTION) && isSelected) {
			return true;
		}

		return false;
	}

	/**
	 * Fire a mouse down and a mouse up event for the card.
	 */
	public void notifyExpansion() {
		Event event = new Event();

		// Both events share one Event object. A listener such as CardExpansionListener only
		// toggles after a down followed by an up, so both events are fired here.
		this.notifyListeners(SWT.MouseDown, event);
		this.notifyListeners(SWT.MouseUp, event);
	}

	/** Removes the expanded content of the container.*/
	protected void removeExpandedContent() {
		for (Control control : this.getChildren()) {
			// Only headerComposite is kept. Every other child, including any separator, counts as
			// expanded content and is disposed.
			if (! control.equals(headerComposite)) {
				WidgetUtilities.disposeControls(control);
			}
		}
	}

	/**
	 * Sets the expanded state for the card.
	 * @param isExpanded The expanded state.
	 */
	public void setExpanded(boolean isExpanded) {
		// Only the flag changes here; no body is added or removed and no layout is triggered.
		this.isExpanded = isExpanded;
	}

	/**
	 * Sets the focused state for the card.
	 * @param isFocused The focused state.
	 */
	public void setFocus(boolean isFocused) {
		this.isFocused = isFocused;
	}

	/**
	 * Sets the minimum allowed width for the card.
	 * @param width The minimum allowed width.
	 */
	public void setMinimumWidth(int width) {
		// Has no effect when there is no header.
		Optional.ofNullable(header).ifPresent(h -> h.setMinimumWidth(width));
	}

	/**
	 * Sets the hovered state for the card.
	 * @param isHovered True if so. false otherwise.
	 */
	public void setHovered(boolean isHovered) {
		this.isHovered = isHovered;
	}

	/**
	 * Sets the selected state for the card.
	 * @param isSelected True if so. false otherwise.
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
		// The button exists only with the SELECTION style and may already be disposed, hence the
		// accessibility check.
		if (WidgetUtilities.isAccessible(selectionButton)) {
			selectionButton.setSelection(isSelected);
		}
	}

	/**
	 * Set the subheader text of the card.
	 * @param subheader The subheader text.
	 */
	public void setSubheader(String subheader) {
		if (header != null) {
			header.setSubheader(subheader);
		}
	}

	/**
	 * Set the summary text of the card.
	 * @param summary The summary text.
	 */
	public void setSummary(String summary) {
		if (header != null) {
			header.setSummary(summary);
		}
	}

	/**
	 * Set the title text of the card.
	 * @param title The title text.
	 */
	public void setTitle(String title) {
		if (header != null) {
			header.setTitle(title);
		}
	}

	/**
	 * Enable or disable the selection button.
	 * @param enable true to enable the button, false otherwise.
	 */
	protected void updateSelectionButton(boolean enable) {
		if (WidgetUtilities.isAccessible(selectionButton)) {
			selectionButton.setEnabled(enable);
		}
	}

	/** Adds the appropriate listeners to the card. */
	private void addListeners() {
		whenStyle(style, EXPAND, () -> {
			CardExpansionListener listener = new CardExpansionListener(this);

			// One listener instance is shared by the card and its header parts, so a press on one
			// and a release on another still pair up through the same drag start.
			this.addMouseListener(listener);
			Optional.ofNullable(header).ifPresent(h -> h.addMouseListener(listener));
			Optional.ofNullable(headerComposite).ifPresent(h -> h.addMouseListener(listener));
		});

		whenStyle(style, HOVER, () -> {
			CardMouseTrackListener listener = new CardMouseTrackListener(this);

			this.addMouseTrackListener(listener);
			Optional.ofNullable(header).ifPresent(h -> h.addMouseTrackListener(listener));
			Optional.ofNullable(headerComposite).ifPresent(h -> h.addMouseTrackListener(listener));
		});

		this.addPaintListener(new CardPaintListener()); 
	}

	/** Adds the header to the card. */
	private void createHeader(Composite headerComposite, String title, String subheader, String summary) {
		if (! hasHeader()) {
			return;
		}

		header = new CardHeader(this, headerComposite, title, subheader, summary);
	}

	private void createHeaderSection(String title, String subheader, String summary) {
		// The header section is built when either a header or a selection button is needed; with
		// neither, headerComposite stays null.
		if (! hasHeader() && ! hasStyle(Card.SELECTION)) {
			return;
		}

		headerComposite = RBRComposite.getWithoutMargins(this);
		// The existing GridLayout of the composite is reused, and only its column count is
		// changed: two columns when a check button sits beside the header.
		GridLayout layout = (GridLayout) headerComposite.getLayout();
		layout.numColumns = hasStyle(Card.SELECTION) ? 2 : 1;
		headerComposite.setLayout(layout);

		// The button is created first, so it lands in the first grid column, to the left of the
		// header.
		createSelectionButton(headerComposite);
		createHeader(headerComposite, title, subheader, summary);
	}

	private void createSelectionButton(Composite headerComposite) {
		if (! hasStyle(Card.SELECTION)) {
			return;
		}

		selectionButton = ButtonBuilder.getBuilder(headerComposite, SWT.TRANSPARENT | SWT.CHECK)
									   .withHorizontalAlignment(SWT.CENTER)
									   .withVerticalAlignment(SWT.CENTER)
									   .withSelectionListener(new CardSelectionListener(this))
									   .build();
	}

	/** Set up the layout for the card. */
	private void setupLayout() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginTop = CONTENT_MARGIN_HEIGHT;
		layout.marginRight = CONTENT_MARGIN_WIDTH;
		layout.marginLeft = CONTENT_MARGIN_WIDTH;
		layout.marginBottom = CONTENT_MARGIN_HEIGHT;
		this.setLayout(layout);

		// The card does not grab extra space and sizes itself to its content.
		GridData data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		this.setLayoutData(data);
	}

	/** 
	 * Check whether the current style has the provided style applied. 
	 * 
	 * @param styleCheck The style to check.
	 * @return true if the style matches. false otherwise.
	 */
	protected boolean hasStyle(int styleCheck) {
		// True if any bit of styleCheck is set, so a combined check like HEADER | EXPAND passes
		// when either one is present.
		if ((style & styleCheck) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Run the specified runnable action when the specified style is valid.
	 * 
	 * @param style The card style.
	 * @param styleCheck The style to check.
	 * @param action The action to run.
	 */
	private static void whenStyle(final int style, final int styleCheck, Runnable action) {
		if ((style & styleCheck) != 0) {
			action.run();
		}
	}
}
