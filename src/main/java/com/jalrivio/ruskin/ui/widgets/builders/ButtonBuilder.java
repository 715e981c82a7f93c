/*
 * Fluent builder that records button properties and creates an SWT Button under the parent when
 * build is called. Settings are held in boxed fields, so null means never set, and only set values
 * are applied, leaving the rest at SWT defaults. Selection listeners are attached after every
 * property. The protected constructor lets subclasses fix the style.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.core.Colours;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ButtonBuilder extends ControlBuilder<ButtonBuilder, Button> {

	private Boolean grayed;

	private Image image;

	private Boolean selection;

	private List<SelectionListener> selectionListeners = new ArrayList<>();

	private String text;

	private Integer alignment;

	public static ButtonBuilder getBuilder(Composite parent, int style) {
		return new ButtonBuilder(parent, style);
	}

	protected ButtonBuilder(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected ButtonBuilder self() {
		return this;
	}

	@Override
	public Button build() {
		// The new button first passes through ControlBuilder.build(T) before the button-specific
		// settings are applied; parent must be a Composite.
		Button button = super.build(new Button((Composite) parent, style));
		Optional.ofNullable(alignment).ifPresent(button::setAlignment);
		Optional.ofNullable(grayed).ifPresent(button::setGrayed);
		Optional.ofNullable(image).ifPresent(button::setImage);
		Optional.ofNullable(selection).ifPresent(button::setSelection);
		Optional.ofNullable(text).ifPresent(button::setText);
		selectionListeners.forEach(button::addSelectionListener);
		return button;
	}

	public ButtonBuilder withAlignment(int alignment) {
		this.alignment = alignment;
		return this;
	}

	public ButtonBuilder withGrayed(boolean isGrayed) {
		this.grayed = isGrayed;
		return this;
	}

	public ButtonBuilder withImage(Image image) {
		this.image = image;
		return this;
	}

	public ButtonBuilder withSelection(boolean selection) {
		this.selection = selection;
		return this;
	}

	/**
	 * Null listeners are dropped; the rest are added in call order.
	 */
	public ButtonBuilder withSelectionListener(SelectionListener listener) {
		Optional.ofNullable(listener).ifPresent(this.selectionListeners::add);
		return this;
	}

	public ButtonBuilder withText(String text) {
		this.text = text;
		return this;
	}

	/**
	 * Null on Windows and white elsewhere, the reverse of WidgetUtilities.OS_DEFAULT.
	 */
	public static final Color OSCOLOUR = RuntimeOptions.isWindows() ? null : Colours.WHITE;
}
