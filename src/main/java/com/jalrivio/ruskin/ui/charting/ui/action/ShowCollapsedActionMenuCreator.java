/*
 * When the annotation-collapsing feature is on, adds one check item per collapsable annotation
 * type that has annotations, in UI order. Each item's icon and tooltip show whether clicking will
 * expand or collapse that type, and clicking toggles collapse for the type on the model. Downcast
 * and upcast are counted through PROFILE, and each is disabled while the other has any collapse.
 * Exceptions are logged rather than thrown.
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.widgets.MenuItemFactory;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * {@link MenuCreator} which creates the menu which controls which annotation types are collapsed / expanded.
 * 
 */
public class ShowCollapsedActionMenuCreator extends MenuCreator {
  private final static Logger LOG = Logger.getLogger(ShowCollapsedActionMenuCreator.class);

  /**
   * Construct and initialize a {@link ShowCollapsedActionMenuCreator}.
   * 
   * @param provider
   *          the {@link ModelProvider} the provider may not be {@code null}
   */
  public ShowCollapsedActionMenuCreator(ModelProvider provider) {
    super(provider);
  }

  /*
   * (non-Javadoc)
   * @see com.jalrivio.ruskin.ui.charting.ui.action.MenuCreator#addItemsToMenu(org.eclipse.swt.widgets.Menu)
   */
  @Override
  protected void addItemsToMenu(Menu parent) {
    
    // With the feature off the menu gets no items from this creator.
    if(!Features.ANNOTATION_COLLAPSING.isEnabled()){
      return;
    }
    else{
      MenuItem collapsedAllItem;

      // An exception here stops the loop, so the types after the failing one get no item; it is
      // logged.
      try {
        for (final AnnotationType annotationType : MenuItemFactory.getAnnotationTypeInUiOrder()) {

          if (!annotationType.isCollapsable()) {
            continue;
          }
          // Downcast and upcast have no count of their own: for example a dataset with profiles
          // but no other annotations still lists both of them.
          AnnotationType count = annotationType;
          if (annotationType == AnnotationType.DOWNCAST || annotationType == AnnotationType.UPCAST) {
            count = AnnotationType.PROFILE;
          }

          if (getModel().getAnnotationCount(count) == 0) {
            continue;
          }
          collapsedAllItem = new MenuItem(parent, SWT.CHECK);
          collapsedAllItem.setText(String.format("%s", annotationType.toPrettyName())); //$NON-NLS-1$
          collapsedAllItem.setToolTipText(getModel().isAnnotationTypeCollapsed(annotationType) ? "Expand all" : "Collapse all");
          // Shows the expand icon when the type flag is set or any single annotation of the type
          // is collapsed. Each item gets its own Image, which is freed when the item is disposed.
          final Image icon = getIcon(getModel().isAnnotationTypeCollapsed(annotationType) || isAnyOfTypeCollapsed(annotationType));
          collapsedAllItem.setImage(icon);
          collapsedAllItem.addDisposeListener(event -> icon.dispose());
          // Downcast and upcast exclude each other: either one is disabled while the other is
          // collapsed as a type or has any collapsed annotation.
          if (annotationType == AnnotationType.UPCAST) {
            collapsedAllItem.setEnabled(!getModel().isAnnotationTypeCollapsed(AnnotationType.DOWNCAST)
                                           && !isAnyOfTypeCollapsed(AnnotationType.DOWNCAST));
          } else if (annotationType == AnnotationType.DOWNCAST) {
            collapsedAllItem.setEnabled(!getModel().isAnnotationTypeCollapsed(AnnotationType.UPCAST)
                                           && !isAnyOfTypeCollapsed(AnnotationType.UPCAST));
          } else {
            collapsedAllItem.setEnabled(true);
          }

          // The check mark is always cleared, so the icon is what shows the state, not the
          // selection.
          collapsedAllItem.setSelection(false);

          collapsedAllItem.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
              try {
                // Collapses only when neither the type flag nor any single annotation is
                // collapsed; for example, one annotation collapsed on its own makes the click
                // expand the type instead.
                getModel().setAnnotationTypeCollapsed(annotationType, !isTypeCollapsed(annotationType) && !isAnyOfTypeCollapsed(annotationType));
              } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
              }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
            }
          });
        }
      } catch (Exception ex) {
        LOG.error(ex.getMessage(), ex);
      }
    }
  }

  /**
   * The image is created on every call and is not disposed here.
   */
  private Image getIcon(boolean isCollapsed){
    // The caller owns the returned Image and must dispose it.
    if (isCollapsed) {
      return Activator.getDefault().getIcon("icons/annotations/expand-16.png").createImage();
    }
    return Activator.getDefault().getIcon("icons/annotations/collapse-16.png").createImage();
  }
  
  private boolean isAnyOfTypeCollapsed(AnnotationType annotationType){
    // True when at least one annotation of the type is collapsed; false when the type has no
    // annotations.
    return getModel().getAllAnnotations(annotationType).stream().anyMatch(a -> a.isCollapsed());
  }
  
  private boolean isTypeCollapsed(AnnotationType annotationType){
    return getModel().isAnnotationTypeCollapsed(annotationType);
  }
}
