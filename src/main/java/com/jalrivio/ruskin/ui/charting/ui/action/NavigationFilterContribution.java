/*
 * Toolbar combo that lists the annotation types present in the model, each with its count. Picking
 * an entry sets the annotation navigator's filter and jumps to the first match. update() rebuilds
 * the list, and isDynamic returns true. lastValidIndex is shared between populateListOfFilters and
 * the selection listener: it makes re-picking the current entry do nothing and lets an unusable
 * pick be reverted.
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.ui.widgets.MenuItemFactory;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class NavigationFilterContribution extends WorkbenchWindowControlContribution {
    private static final Logger LOG = Logger.getLogger(NavigationFilterContribution.class);
    /**
     * Font height, in points, for both the composite and the combo.
     */
    private static final int TEXT_HEIGHT = 10;

	private final ModelProvider provider;
	/**
	 * Index of the entry the navigator is currently filtered on; populateListOfFilters sets it to
	 * the item count when no entry matches the filter.
	 */
	private int lastValidIndex = 0;

	public NavigationFilterContribution(ModelProvider provider) {
		this.provider = provider;
	}

	@Override
	protected Control createControl(Composite parent) {

		parent.setRedraw(false);

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		FontDescriptor smallFont = FontDescriptor.createFrom(parent.getFont()).setHeight(TEXT_HEIGHT);
		Font font = smallFont.createFont(parent.getDisplay());

		composite.setFont(font);
		// The font is created here, so it is disposed together with the composite to release the
		// native resource.
		composite.addDisposeListener((e) -> font.dispose());

		combo = new CCombo(composite, SWT.NONE);
		combo.setFont(font);
		combo.setEditable(false);

		combo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				((CCombo) event.widget).getSelectionIndex();
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					int selectionIndex = ((CCombo) event.widget).getSelectionIndex();

					if (selectionIndex == lastValidIndex) {
						return;
					}
					// Strips the "%s (%s)" format built in populateListOfFilters. For an item "Foo
					// Bar (2)", spaces become "_" to give "Foo_Bar_(2)", splitting at "(" keeps
					// "Foo_Bar_", and the next line drops the trailing "_" to give "Foo_Bar".
					String s = ((CCombo) event.widget).getItem(selectionIndex).replace(" ", "_").split("\\(")[0];
					s = s.isEmpty() ? s : s.substring(0, s.length() - 1);
					// An entry that yields no name leaves the navigator unchanged and puts the
					// combo back on the last valid entry.
					if (s.isEmpty()) {
						combo.select(lastValidIndex);
						return;
					}
					lastValidIndex = selectionIndex;

					// Go to the first annotation if a new filter is selected
					String filter = s.toUpperCase(Locale.ENGLISH).replaceAll("\\s", "");
					final AnnotationType type = filter.isEmpty() ? null : AnnotationType.lookup(filter);
					getModel().getAnnotationNavigator().setFilter(type);
					// Filter first, then gotoFirst, so navigation starts at the first annotation
					// of the newly chosen type.
					getModel().getAnnotationNavigator().gotoFirst();
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			}
		});

		populateListOfFilters(combo);

		composite.pack();
		parent.setRedraw(true);

		return composite;
	}

	private DatasetChartingModel getModel() {
		return provider.getModel();
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	/**
	 * Populate list of filters with number of respective annotation type.
	 */
	protected void populateListOfFilters(CCombo combo) {
		int idx = 0;
		int selection = -1;
		combo.removeAll();
		// A type is listed only if it is visible, has a non-zero count in the navigator, and, for
		// calibration types, only if the model is a calibration model.
		for (final AnnotationType annotationType : MenuItemFactory.getAnnotationTypeInUiOrder()) {
			if (annotationType.isVisible() && //
					(!annotationType.isCalibration() || getModel().isCalibration()) && //
					getModel().getAnnotationNavigator().getAnnotationCountForType(annotationType) != 0) {
				final long count = getModel().getAnnotationNavigator().getAnnotationCountForType(annotationType);
				String item = String.format("%s (%s)", annotationType.toPrettyName(), count);
				combo.add(item);
				if (annotationType == getModel().getAnnotationNavigator().getFilter()) {
					selection = idx;
				}
				idx++;
			}
		}

		// When the current filter is not listed, the item count is used; it is never a real index,
		// so any later pick counts as a change.
		lastValidIndex = selection < 0 ? combo.getItemCount() : selection;
		if (combo.getItemCount() >= selection && selection >= 0) {
			combo.select(selection);
		}

		// An empty list disables the combo; a blank placeholder item is then added.
		combo.setEnabled(combo.getItemCount() > 0);
		if (combo.getItemCount() == 0) {
			combo.add("\t\t"); //$NON-NLS-1$
		}
		// One more row than there are items, so every entry shows without scrolling.
		combo.setVisibleItemCount(combo.getItemCount() + 1);
		combo.pack();
	}

	public void setEnabled(boolean b) {
		combo.setEnabled(b);
	}

	CCombo combo;

	@Override
	public void update() {
		super.update();
		// update can run before createControl or after disposal, so the combo is repopulated only
		// while it is alive.
		if (combo != null && !combo.isDisposed()) {
			populateListOfFilters(combo);
		}
	}
}
