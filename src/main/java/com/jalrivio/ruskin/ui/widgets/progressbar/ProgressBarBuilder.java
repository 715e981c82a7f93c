package com.jalrivio.ruskin.ui.widgets.progressbar;

import com.jalrivio.ruskin.ui.widgets.builders.ControlBuilder;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;

public class ProgressBarBuilder
	extends ControlBuilder<ProgressBarBuilder, ProgressBar> {

	/**
	 * Boxed Integers so null means not set and the widget's own default is kept.
	 */
	private Integer selection;
	private Integer minimum;
	private Integer maximum;
	private Integer state;

	protected ProgressBarBuilder(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected ProgressBarBuilder self() {
		return this;
	}
	
	/**
	 * Retrieves an instance of a ProgressBarBuilder.
	 * 
	 * @param parent
	 *            The parent composite of the progress bar.
	 * 
	 * @return progressBarBuilder
	 */
	public static ProgressBarBuilder getBuilder(Composite parent) {
		return new ProgressBarBuilder(parent, SWT.SMOOTH);
	}

	@Override
	public ProgressBar build() {
		ProgressBar progressBar = super.build(new ProgressBar((Composite)parent, style));

		// The maximum is set before the minimum and selection, so a minimum or selection above the
		// default maximum is not clamped first.
		Optional.ofNullable(maximum).ifPresent(progressBar::setMaximum);
		Optional.ofNullable(minimum).ifPresent(progressBar::setMinimum);
		Optional.ofNullable(selection).ifPresent(progressBar::setSelection);
		Optional.ofNullable(state).ifPresent(progressBar::setState);

		return progressBar;
	}

	/**
	 * Sets the maximum value for a progress bar.
	 * 
	 * @param maximum
	 *            The value of the new maximum values.
	 * 
	 * @return the current instance of the ProgressBarBuilder class
	 */
	public ProgressBarBuilder withMaximum(int maximum) {
		this.maximum = maximum;
		return this;
	}

	/**
	 * Sets the minimum value for a progress bar.
	 * 
	 * @param minimum
	 *            The value of the new minimum values.
	 * 
	 * @return the current instance of the ProgressBarBuilder class
	 */
	public ProgressBarBuilder withMinimum(int minimum) {
		this.minimum = minimum;
		return this;
	}

	/**
	 * Sets the selection for a progress bar.
	 * 
	 * @param selection
	 *            The value of the new selection values.
	 * 
	 * @return the current instance of the ProgressBarBuilder class
	 */
	public ProgressBarBuilder withSelection(int selection) {
		this.selection = selection;
		return this;
	}

	/**
	 * Sets the state for a progress bar.
	 * 
	 * @param state
	 *            The new state values.
	 *            
	 * @return the current instance of the ProgressBarBuilder class
	 */
	public ProgressBarBuilder withState(int state) {
		this.state = state;
		return this;
	}

}
