package com.jalrivio.ruskin.widgets.cdatetime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

/**
 * <p>
 * A duration entry field: the selection is a duration in milliseconds, shown and typed as the
 * pattern gives it ("HH:mm:ss", "HH:mm", "mm:ss" ...; the leading field carries the whole
 * duration, e.g. 26:00:00 for 26 hours).
 * </p>
 * <p>
 * The value stays between the minimum and the maximum. The up and down arrow keys step it by the
 * smallest unit of the pattern. A changed value (typed and confirmed with Enter or by leaving the
 * field, or stepped) is reported to the selection listeners. Without a value the null text shows.
 * </p>
 */
public class CDateTime extends Composite {

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;

	private final Text text;

	private String pattern = "HH:mm:ss";

	private String nullText = "";

	private Long selection;

	private long minimum = 0L;

	private long maximum = Long.MAX_VALUE;

	private Label pairedLabel;

	/**
	 * @param style SWT style bits; SWT.BORDER draws a border round the field and SWT.READ_ONLY
	 *            makes it not editable
	 */
	public CDateTime(Composite parent, int style) {
		// Only the border bit reaches the composite. READ_ONLY goes to the inner text instead.
		super(parent, style & SWT.BORDER);
		setLayout(new FillLayout());
		text = new Text(this, SWT.SINGLE | ((style & SWT.READ_ONLY) != 0 ? SWT.READ_ONLY : SWT.NONE));
		// Enter and leaving the field both commit the typed text.
		text.addListener(SWT.DefaultSelection, event -> commitText());
		text.addListener(SWT.FocusOut, event -> commitText());
		text.addListener(SWT.KeyDown, event -> {
			if (event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN) {
				// Stops the arrow key moving the caret. The key steps the value instead.
				event.doit = false;
				step(event.keyCode == SWT.ARROW_UP ? 1 : -1);
			}
		});
		updateText();
	}

	/* Value */

	/**
	 * @return the duration in milliseconds (0 when there is no value)
	 */
	public long getSelection() {
		return selection == null ? 0L : selection;
	}

	/**
	 * Sets the duration in milliseconds, kept between the minimum and the maximum; null clears the
	 * value. Listeners are not told.
	 */
	public void setSelection(Long milliseconds) {
		checkWidget();
		selection = milliseconds == null ? null : clamp(milliseconds);
		updateText();
	}

	public void setSelection(long milliseconds) {
		setSelection(Long.valueOf(milliseconds));
	}

	public void setMinimum(long milliseconds) {
		checkWidget();
		// The current value is clamped again against the new bound. No event is sent.
		minimum = milliseconds;
		if (selection != null) {
			selection = clamp(selection);
			updateText();
		}
	}

	public void setMaximum(long milliseconds) {
		checkWidget();
		maximum = milliseconds;
		if (selection != null) {
			selection = clamp(selection);
			updateText();
		}
	}

	/**
	 * Shows the value again rounded down to whole seconds (not below the minimum).
	 */
	public void initializeTextToSeconds() {
		checkWidget();
		if (selection != null) {
			// Integer division drops the milliseconds, e.g. 90 500 becomes 90 000. clamp lifts the
			// result back if it falls below the minimum.
			selection = clamp((selection / SECOND) * SECOND);
		}
		updateText();
	}

	/* Appearance */

	public void setPattern(String pattern) {
		checkWidget();
		// The text is formatted again from the unchanged value.
		this.pattern = pattern;
		updateText();
	}

	public void setNullText(String nullText) {
		checkWidget();
		this.nullText = nullText == null ? "" : nullText;
		updateText();
	}

	public void setEditable(boolean editable) {
		checkWidget();
		text.setEditable(editable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		text.setBackground(color);
	}

	@Override
	public void setToolTipText(String tip) {
		super.setToolTipText(tip);
		text.setToolTipText(tip);
	}

	/**
	 * @return the label that names this field, or null
	 */
	public Label getPairedLabel() {
		return pairedLabel;
	}

	public void setPairedLabel(Label label) {
		this.pairedLabel = label;
	}

	/* Listeners */

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		final TypedListener typedListener = new TypedListener(listener);
		addListener(SWT.Selection, typedListener);
		// One wrapper is registered for both events. Passing the SelectionListener itself to
		// removeListener removes that wrapper.
		addListener(SWT.DefaultSelection, typedListener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		checkWidget();
		removeListener(SWT.Selection, listener);
		removeListener(SWT.DefaultSelection, listener);
	}

	/* Internals */

	private long clamp(long value) {
		// If the minimum is above the maximum, the minimum wins, e.g. with minimum 10 and maximum
		// 5, clamp(7) is 10.
		return Math.max(minimum, Math.min(maximum, value));
	}

	private void step(int direction) {
		// Stepping obeys the same rules as typing: nothing changes while the field is read-only or
		// disabled.
		if (!text.getEditable() || !isEnabled()) {
			return;
		}
		// With no value the step starts from 0, e.g. up with pattern HH:mm gives 00:01 (60 000 ms)
		// when the bounds allow it.
		final long before = getSelection();
		selection = clamp(before + direction * smallestUnit());
		updateText();
		// before is a long, so selection is unboxed and compared by value. A step held back at a
		// bound sends nothing.
		if (selection != before) {
			notifyListeners(SWT.Selection, new Event());
		}
	}

	private void commitText() {
		if (text.isDisposed() || !text.getEditable()) {
			return;
		}
		// The text still shows the current value, so there is nothing to parse. This keeps a focus
		// loss from re-sending events.
		if (selection != null && text.getText().equals(format(selection))) {
			return;
		}
		final Long parsed = parse(text.getText());
		if (parsed == null) {
			// Text that does not parse is dropped: the current value or the null text is shown
			// again, and listeners are not told.
			updateText();
			return;
		}
		final long value = clamp(parsed);
		// selection is unboxed here, so numbers are compared, not Long objects.
		final boolean changed = selection == null || selection != value;
		selection = value;
		updateText();
		if (changed) {
			notifyListeners(SWT.Selection, new Event());
		}
	}

	/**
	 * The fields of the pattern, e.g. ["HH", "mm", "ss"].
	 */
	private List<String> fields() {
		final List<String> fields = new ArrayList<>();
		for (String field : pattern.split(":")) {
			fields.add(field.trim());
		}
		return fields;
	}

	private static long unitOf(String field) {
		// Only the first letter decides, in either case, so HH, hh and h all mean hours. Any
		// letter but h or m means seconds. An empty field, as in "HH::ss", throws.
		switch (field.toLowerCase(Locale.ROOT).charAt(0)) {
		case 'h':
			return HOUR;
		case 'm':
			return MINUTE;
		default:
			return SECOND;
		}
	}

	private long smallestUnit() {
		// Starts at HOUR, so the smallest unit is never above an hour, e.g. HH:mm gives MINUTE.
		long unit = HOUR;
		for (String field : fields()) {
			unit = Math.min(unit, unitOf(field));
		}
		return unit;
	}

	/**
	 * Text of a duration: the first field carries everything above the next field's unit.
	 */
	String format(long milliseconds) {
		final StringBuilder builder = new StringBuilder();
		long rest = milliseconds;
		final List<String> fields = fields();
		for (int i = 0; i < fields.size(); i++) {
			final long unit = unitOf(fields.get(i));
			// E.g. 93 784 000 ms with HH:mm:ss gives 26, 3 and 4, which shows as "26:03:04". The
			// first field takes all whole units, so hours do not wrap at 24. Milliseconds below
			// the last unit are not shown.
			final long value = rest / unit;
			rest -= value * unit;
			if (i > 0) {
				builder.append(':');
			}
			// Pads to two digits but never cuts, so 100 hours shows as 100.
			builder.append(String.format("%02d", value));
		}
		return builder.toString();
	}

	/**
	 * Duration of a text in the pattern's form; null when it does not fit the pattern.
	 */
	Long parse(String value) {
		final String[] parts = value.trim().split(":");
		final List<String> fields = fields();
		// The number of parts must match the fields, so "1:30" fails for HH:mm:ss.
		if (parts.length != fields.size()) {
			return null;
		}
		long total = 0L;
		for (int i = 0; i < parts.length; i++) {
			try {
				// A part may exceed its field's usual range, e.g. "00:90" in HH:mm parses as 90
				// minutes.
				final long number = Long.parseLong(parts[i].trim());
				if (number < 0) {
					return null;
				}
				total += number * unitOf(fields.get(i));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return total;
	}

	private void updateText() {
		// Does nothing once the text widget is disposed.
		if (text == null || text.isDisposed()) {
			return;
		}
		text.setText(selection == null ? nullText : format(selection));
	}
}
