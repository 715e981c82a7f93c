/*
 * Builds a text field. Each option is recorded in a nullable field and listeners in four lists.
 * build creates the widget under the parent, runs the common control setup, applies the set
 * options in a fixed order, then registers listeners. Two pairs of options write the same widget
 * property, so the order inside build decides which one wins when both are given.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import com.jalrivio.ruskin.ui.swt.widgets.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SegmentListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class TextBuilder extends ControlBuilder<TextBuilder, Text> {

	public static TextBuilder getBuilder(Composite parent) {
		// Bordered by default; withStyle can replace the style, for example to make the field
		// multi-line.
		return new TextBuilder(parent, SWT.BORDER);
	}

	private Boolean doubleClickEnabled;
	/**
	 * Boxed so that an unset echo character differs from any real char.
	 */
	private Character echoCharacter;
	private Boolean editable;
	private String message;
	private Integer numTabs;
	/**
	 * Selection range as a start/end point, unlike selectionIndex, which is a single position;
	 * both end up in setSelection.
	 */
	private Point selection;
	private Integer selectionIndex;
	private String text;
	private char[] textChars;
	private Integer textLimit;
	private Integer topIndex;

	private List<ModifyListener> modifyListeners = new ArrayList<>();
	private List<SegmentListener> segmentListeners = new ArrayList<>();
	private List<SelectionListener> selectionListeners = new ArrayList<>();
	private List<VerifyListener> verifyListeners = new ArrayList<>();

	private TextBuilder(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected TextBuilder self() {
		return this;
	}

	@Override
	public Text build() {
		final Text widget = super.build(new Text((Composite) this.parent, this.style));
		Optional.ofNullable(this.doubleClickEnabled).ifPresent(widget::setDoubleClickEnabled);
		Optional.ofNullable(this.echoCharacter).ifPresent(widget::setEchoChar);
		Optional.ofNullable(this.editable).ifPresent(widget::setEditable);
		Optional.ofNullable(this.message).ifPresent(widget::setMessage);
		Optional.ofNullable(this.numTabs).ifPresent(widget::setTabs);
		Optional.ofNullable(this.selection).ifPresent(widget::setSelection);
		// Applied after the point selection, so when both are set, this single-index selection is
		// the one left on the widget.
		Optional.ofNullable(this.selectionIndex).ifPresent(widget::setSelection);
		Optional.ofNullable(this.text).ifPresent(widget::setText);
		// Applied after text, so when both text and textChars are given, the characters replace
		// the string.
		Optional.ofNullable(this.textChars).ifPresent(widget::setTextChars);
		Optional.ofNullable(this.textLimit).ifPresent(widget::setTextLimit);
		Optional.ofNullable(this.topIndex).ifPresent(widget::setTopIndex);

		this.modifyListeners.forEach(widget::addModifyListener);
		this.segmentListeners.forEach(widget::addSegmentListener);
		this.selectionListeners.forEach(widget::addSelectionListener);
		this.verifyListeners.forEach(widget::addVerifyListener);

		return widget;
	}

	public TextBuilder withDoubleClickEnabled(boolean doubleClickEnabled) {
		this.doubleClickEnabled = doubleClickEnabled;
		return this;
	}

	public TextBuilder withEchoCharacter(char echoCharacter) {
		this.echoCharacter = echoCharacter;
		return this;
	}

	public TextBuilder withEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public TextBuilder withMessage(String message) {
		this.message = message;
		return this;
	}

	public TextBuilder withModifyListener(ModifyListener listener) {
		// Null listeners are skipped; segment, selection and verify listeners follow the same
		// rule.
		Optional.ofNullable(listener).ifPresent(this.modifyListeners::add);
		return this;
	}

	public TextBuilder withSegmentListener(SegmentListener listener) {
		Optional.ofNullable(listener).ifPresent(this.segmentListeners::add);
		return this;
	}

	public TextBuilder withSelection(Point selection) {
		this.selection = selection;
		return this;
	}

	public TextBuilder withSelectionIndex(int selectionIndex) {
		this.selectionIndex = selectionIndex;
		return this;
	}

	public TextBuilder withSelectionListener(SelectionListener listener) {
		Optional.ofNullable(listener).ifPresent(this.selectionListeners::add);
		return this;
	}

	/**
	 * Value passed to setTabs during build.
	 */
	public TextBuilder withTabs(int numTabs) {
		this.numTabs = numTabs;
		return this;
	}

	public TextBuilder withText(String text) {
		this.text = text;
		return this;
	}

	public TextBuilder withTextCharacters(char[] textChars) {
		// The array is copied, so later changes the caller makes to it do not reach the widget;
		// null clears an earlier value so build skips it.
		this.textChars = textChars == null ? null : textChars.clone();
		return this;
	}

	public TextBuilder withTextLimit(int textLimit) {
		this.textLimit = textLimit;
		return this;
	}

	public TextBuilder withTopIndex(int topIndex) {
		this.topIndex = topIndex;
		return this;
	}

	public TextBuilder withVerifyListener(VerifyListener listener) {
		Optional.ofNullable(listener).ifPresent(this.verifyListeners::add);
		return this;
	}

}
