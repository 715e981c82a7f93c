/*
 * Fills a menu with one radio item per RenderType, with the model's current type checked. Each
 * label is the constant's name with underscores turned into spaces and then passed through
 * toSentenceCasingName. Choosing an item sets that type on the model.
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.data.model.DatasetChartingModel.RenderType;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.ui.widgets.builders.MenuItemBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Menu creator for the chart render type menu items.
 * 
 */
public class RendererTypeActionMenuCreator extends MenuCreator {
  /**
   * Selection listener bound to one RenderType.
   */
  private class MenuItemSelectionListener extends SelectionAdapter {
    private RenderType type;

    public MenuItemSelectionListener(RenderType type) {
      this.type = type;
    }

    /**
     * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
      // Selecting a radio item also fires a selection event on the item being unchecked; returning
      // early there means only the newly checked type reaches the model.
      if (e.widget instanceof MenuItem && !((MenuItem) e.widget).getSelection()) {
        return;
      }
      getModel().setRenderType(type);
    }
  }

  /**
   * Construct and initialize a {@link RendererTypeActionMenuCreator}.
   * 
   * @param provider
   *          the {@link ModelProvider} the provider may not be {@code null}
   */
  public RendererTypeActionMenuCreator(ModelProvider provider) {
    super(provider);
  }

  /*
   * (non-Javadoc)
   * @see com.jalrivio.ruskin.ui.charting.ui.action.MenuCreator#addItemsToMenu(org.eclipse.swt.widgets.Menu)
   */
  @Override
  protected void addItemsToMenu(Menu parent) {
    for (RenderType type : RenderType.values()) {
      MenuItemBuilder.getBuilder(parent)
                     .withStyle(SWT.RADIO)
                     .withText(StringUtils.toSentenceCasingName(type.toString().replace('_', ' ')))
                     .isSelected(getModel().getRenderType() == type)
                     .withSelectionListener(new MenuItemSelectionListener(type))
                     .build();
    }
  }
}
