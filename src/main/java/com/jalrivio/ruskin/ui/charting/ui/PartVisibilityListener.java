/*
 * Tells a callback when one workbench part is shown (true) or hidden (false), ignoring events for
 * any other part.
 */
package com.jalrivio.ruskin.ui.charting.ui;

import java.util.function.Consumer;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

public class PartVisibilityListener implements IPartListener2
{
	private final IWorkbenchPart part;
	private final Consumer<Boolean> onVisibilityChanged;

	public PartVisibilityListener(IWorkbenchPart part, Consumer<Boolean> onVisibilityChanged)
	{
		this.part = part;
		this.onVisibilityChanged = onVisibilityChanged;
	}

	@Override
	public void partHidden(IWorkbenchPartReference partRef)
	{
		if (isThisPart(partRef))
		{
			onVisibilityChanged.accept(false);
		}
	}

	@Override
	public void partVisible(IWorkbenchPartReference partRef)
	{
		if (isThisPart(partRef))
		{
			onVisibilityChanged.accept(true);
		}
	}

	private boolean isThisPart(IWorkbenchPartReference partRef)
	{
		// getPart(false) does not instantiate the part; an uncreated part gives null, which never
		// equals the tracked part.
		return part.equals(partRef.getPart(false));
	}
}
