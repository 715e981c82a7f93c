/*
 * Uses AverageSamplingComposite's construction unchanged, but isFast reports whether the
 * instrument has fast tides.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.widgets.Composite;

public class TideSamplingComposite extends AverageSamplingComposite {

	public TideSamplingComposite(Composite parent, int style, ClientL2Model instrument) {
		super(parent, style, instrument);
	}

	@Override
	protected boolean isFast() {
		return instrument.hasFastTides();
	}

}
