/*
 * Composite that holds the one scrollable object a control drives, and announces a GENERAL change
 * whenever that object is set.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ScrollControl extends Composite implements ScrollControler {


	/**
	 * Zoom step used by SliderControlableImage, which halves or doubles the visible length per
	 * zoom.
	 */
	public static final double zoomFactor = 2.0;
	private IScrollableObject object;

	public ScrollControl(Composite parent, int style, int columns) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(columns, false);
		setLayout(gridLayout);
		setLayout(new FillLayout()); // 尽可能的填充整个容器
		// Fills and grabs excess space in both directions; this GridData only fits a parent that
		// uses GridLayout.
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	@Override
	public IScrollableObject getScrollableObject() {
		return object;
	}

	@Override
	public void setScrollableObject(IScrollableObject sco) {
		// sco must not be null, since it is used at once. Firing GENERAL lets the object's
		// listeners sync with it on attachment.
		this.object = sco;
		object.fireDisplayChanged(DisplayChangeEventType.GENERAL);
	}
}
