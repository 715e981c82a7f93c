/*
 * Routes the JFace owner-draw hooks to each row's painter. For every erase, measure and paint
 * event on a NavigatorTreeNode, it delegates to the painter returned by getPainter; other elements
 * are ignored.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.refactor;

import com.jalrivio.ruskin.ui.views.navigator.model.DatasetTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.refactor.node.NavigatorTreeNode;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.widgets.Event;

public class NavigatorTreeOwnerDrawLabelProvider extends OwnerDrawLabelProvider {

	private static final Logger LOG = Logger.getLogger(NavigatorTreeOwnerDrawLabelProvider.class);

	@Override
	protected void erase(Event event, Object element) {
		// Any exception from a painter is logged and swallowed so a failing row does not escape
		// the SWT listener that drives owner drawing.
		try {
			if (element instanceof NavigatorTreeNode) {
				((NavigatorTreeNode) element).getPainter().erase(event, (NavigatorTreeNode) element);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	@Override
	public String getToolTipText(Object element) {
		// Dataset tooltips come from DatasetTreeNode's text, a type separate from
		// NavigatorTreeNode; other elements get the inherited tooltip.
		if (element instanceof DatasetTreeNode) {
			return ((DatasetTreeNode) element).getText();
		} else {
			return super.getToolTipText(element);
		}
	}

	@Override
	protected void measure(Event event, Object element) {
		try {
			if (element instanceof NavigatorTreeNode) {
				((NavigatorTreeNode) element).getPainter().measure(event, (NavigatorTreeNode) element);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	@Override
	protected void paint(Event event, Object element) {
		try {
			if (element instanceof NavigatorTreeNode) {
				((NavigatorTreeNode) element).getPainter().paint(event, (NavigatorTreeNode) element);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

}
