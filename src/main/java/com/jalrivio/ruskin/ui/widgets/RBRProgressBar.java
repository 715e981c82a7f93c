package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.ui.widgets.progressbar.ProgressBarBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Helper functions for the creation of progress bars - visual graphical indicators of the level
 * of progress of a lengthy operation.
 */

public class RBRProgressBar {

	/**
	 * Not needed - RBR Progress Bar creation is done through static public constructors.
	 */
	private RBRProgressBar() {
	}

	/**
	 * Public constructor in the case that we need a progress bar without any explicit maximum value.
	 * 
	 * @param parentComposite Parent Composite instance.
	 * @return This method creates a Progress bar with Maximum Value = 100.
	 */
	public static ProgressBar get(
			final Composite parentComposite) {
		// With the default maximum of 100, the selection reads directly as a percentage.
		return get(parentComposite, 
				100); // default maximum progress value.
	}

	/**
	 * Public constructor in the case that we need a progress bar with an explicit maximum value.
	 * 
	 * @param parentComposite Parent Composite instance.
	 * @param maximumValue Maximum value of progress reached.
	 * @return This method creates a Progress bar with the specified Maximum Value.
	 */
	public static ProgressBar get(
			final Composite parentComposite,
			final int maximumValue) {
		
		final ProgressBar progressBar = ProgressBarBuilder.getBuilder(parentComposite).
				withHorizontalAlignment(SWT.FILL).
				withMaximum(maximumValue).
				withVerticalAlignment(SWT.BOTTOM).
				build();
		
		// Laid out and painted at once so the bar shows before a lengthy operation blocks the UI
		// thread.
		forceInitialPaint(progressBar);
		
		return progressBar;

	}
	
	/**
	 * Public constructor in the case that we need a vertically centered progress bar with an explicit maximum value.
	 * 
	 * @param parentComposite Parent Composite instance.
	 * @param maximumValue Maximum value of progress reached.
	 * @return This method creates a Progress bar with the specified Maximum Value.
	 */
	public static ProgressBar getCentered(
			final Composite parentComposite,
			final int maximumValue) {
		
		final ProgressBar progressBar = ProgressBarBuilder.getBuilder(parentComposite).
				withHorizontalAlignment(SWT.FILL).
				withMaximum(maximumValue).
				withVerticalAlignment(SWT.CENTER).
				build();
		
		forceInitialPaint(progressBar);
		
		return progressBar;

	}
	
	/**
	 * Force initial layout and paint of the progress bar's parent.
	 */
	private static void forceInitialPaint(final ProgressBar progressBar) {
		
        // A null or disposed bar is skipped so the helper never throws.
        if ((progressBar == null)
				|| progressBar.isDisposed()) {
			
            return;
        }
        
        /**
         * Force the initial UI update
         */
        final Composite composite = progressBar.getParent();
        
        if ((composite != null)
        		&& !composite.isDisposed()) {
        	
        	// Layout comes before update so the paint uses the new bounds.
        	composite.layout();
    		composite.update();
        }
    }
	
	

}
