/*
 * Builds a toolbar control that shows the annotation position as an editable number, a "/" label
 * and a total count, laid out in one row of a three-column grid. updateText stores the display
 * strings in fields and pushes them into the widgets when they exist, and createControl reads the
 * same fields back, so a rebuilt control shows the latest values. Entering a number with Enter or
 * Tab clamps it into 1..count and moves the model's annotation navigator to that zero-based index.
 * The widgets turn red unless the current annotation is selected or matches the viewable range,
 * and clicking "/" moves the view to the current annotation.
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.jfree.data.Range;

/**
 * {@code ContributionItem} which occupies the header of the chart which displays which annotation is currently selected.
 * In addition, this {@code ContributionItem} also responds to keyboard events, thus allowing the user to manually input
 * which annotation they would like to navigate to.
 * 
 */
public final class NavigationIndexContribution extends WorkbenchWindowControlContribution {
  private static final Logger LOG = Logger.getLogger(NavigationIndexContribution.class);
  /**
   * Point height passed to FontDescriptor.setHeight for every widget in the control.
   */
  private static final int TEXT_HEIGHT = 10;
  private final ModelProvider provider;
  private Label label;
  /**
   * Count text; "--" means no annotations, and it also decides whether the index field is
   * editable.
   */
  private String labelText = "--";
  private Label split;
  private Text text;
  /**
   * One-based index text; "--" means no annotation is current.
   */
  private String textText = "--";

  /**
   * Construct and initialize a {@link NavigationIndexContribution}.
   * 
   * @param provider
   *          the {@link ModelProvider} may not be {@code null}
   */
  public NavigationIndexContribution(ModelProvider provider) {
    this.provider = provider;
  }

  @Override
  protected int computeWidth(Control control) {
    // Width is the control's preferred size with no constraints.
    return control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
  }

  @Override
  protected Control createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(3, false));

    FontDescriptor descriptor = FontDescriptor.createFrom(parent.getFont()).setHeight(TEXT_HEIGHT);
    // A new Font is created on each build, so the dispose listener below is what frees it when the
    // composite goes away.
    final Font font = descriptor.createFont(composite.getDisplay());
    composite.addDisposeListener(e -> font.dispose());

    text = new Text(composite, SWT.SINGLE);
    text.setText(textText);
    text.setFont(font);
    // Only digits and editing or navigation keys get through, so parseLong sees digits alone;
    // empty text or a number too large for a long still throws and is ignored below.
    SafeSwtEventListener textVerifyListener = e -> 
        e.doit = Character.isDigit(e.character)
          || e.character == '\r'
          || e.character == '\b'
          || e.character == SWT.DEL
          || e.character == SWT.LEFT
          || e.character == SWT.RIGHT
          || e.character == '\t';
    
    // Shared by KeyDown and Traverse because Tab in a single-line field arrives as a traversal
    // with detail TRAVERSE_TAB_NEXT or TRAVERSE_TAB_PREVIOUS rather than only as a key.
    SafeSwtEventListener textKeyDownListener = e -> {
      if (e.character == '\r' 
          || e.character == '\t' 
          || e.detail == SWT.TRAVERSE_TAB_NEXT 
          || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
        try {
          long idx = Long.parseLong(((Text) e.widget).getText());
          long count = getModel().getAnnotationNavigator().getCount();
          // Clamp example with count 5: typing 9 gives 5 and index 4, typing 0 gives 1 and index
          // 0.
          if (idx < 1) {
            idx = 1;
          } else if (idx > count) {
            idx = count;
          }
          
          getModel().getAnnotationNavigator().gotoIndexWithTimeRangeAdjustment(idx - 1);
        } catch (NumberFormatException ignored) {
        }
        // Lets the key or traversal go ahead, so Tab still moves focus after navigating.
        e.doit = true;
      }
    };

    text.addListener(SWT.Verify, textVerifyListener);
    text.addListener(SWT.KeyDown, textKeyDownListener);
    text.addListener(SWT.Traverse, textKeyDownListener);

    split = new Label(composite, SWT.NONE);
    split.setText("/");
    split.setFont(font);
    split.addListener(SWT.MouseDown, (SafeSwtEventListener) e -> {
      Annotation current = getModel().getAnnotationNavigator().getCurrent();
      getModel().moveViewableTimeRangeToAnnotation(current);
    });
    label = new Label(composite, SWT.NONE);
    label.setText(labelText);
    label.setFont(font);

    // Measures the pixel width of the count string so the index field is sized for the same number
    // of digits; the GC is disposed right after.
    GC gc = new GC(composite);
    int width = gc.stringExtent(labelText).x;
    
    text.setSize(width, text.getSize().y);
    
    gc.dispose();
    text.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    split.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

    // Read-only while the count is "--", that is, while there are no annotations.
    text.setEditable(!labelText.equals("--"));
    
    //Is the current annotation selected
    boolean isCurrentSelected = getModel().getSelectedAnnotation() == getModel().getAnnotationNavigator().getCurrent();
    //If the current annotation range spans the viewable time range
    boolean isMatchingExtent = false;
    // The extent check runs only when the current annotation exists but is not the selected one.
    if (!isCurrentSelected
            && getModel().getAnnotationNavigator().getCurrent() != null) {
      final Annotation annotation = getModel().getAnnotationNavigator().getCurrent();
      final Range range = getModel().getViewableTimeRange();

      final double epsilon = 1000;
      
      // Both ends must lie within 1000 of the range bounds; for example a start of 10000 against a
      // lower bound of 10500 differs by 500 and passes.
      isMatchingExtent = Math.abs(annotation.getStart() - range.getLowerBound()) < epsilon
          && Math.abs(annotation.getEnd() - range.getUpperBound()) < epsilon;
    }
    
    boolean matched = isCurrentSelected || isMatchingExtent;
    int color = matched
        ? SWT.COLOR_LINK_FOREGROUND
        : SWT.COLOR_RED;

    label.setForeground(Display.getDefault().getSystemColor(color));
    split.setForeground(Display.getDefault().getSystemColor(color));
    text.setForeground(Display.getDefault().getSystemColor(color));
    // default cursor when matched, otherwise a resize cursor
    split.setCursor(matched ? null : Display.getDefault().getSystemCursor(SWT.CURSOR_SIZEWE));

    // Sizes the composite to its preferred size, which computeWidth then reports.
    composite.pack();

    return composite;
  }

  private DatasetChartingModel getModel() {
    return provider.getModel();
  }

  @Override
  public boolean isDirty() {
    return true;
  }

  @Override
  public boolean isDynamic() {
    return true;
  }

  /**
   * Uses the widgets without null checks, so it needs createControl to have run first; it sets the
   * "/" cursor to an up arrow when enabled.
   */
  public void setEnabled(boolean b) {
    text.setEnabled(b);
    label.setEnabled(b);
    split.setEnabled(b);
    split.setCursor(b ? Display.getDefault().getSystemCursor(SWT.CURSOR_UPARROW) : null);
  }
  
  /**
   * idx is zero-based with -1 for none, and is shown one-based: idx 2 with count 7 shows "3" /
   * "7". The null and disposed checks let it run before the control is built or after it is gone,
   * and any exception is logged, not thrown.
   */
  public void updateText(final int idx, final int count) {
    try {
      textText = idx == -1
          ? "--"
          : Integer.toString(idx + 1);
      labelText = String.format("%s",
                                count == 0
                                  ? "--"
                                  : Integer.toString(count));

      if (text != null 
          && !text.isDisposed()) {
        text.setText(textText);
      }
      if (label != null 
          && !label.isDisposed()) {
        label.setText(labelText);
      }

      update();
      getParent().update(false);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }
}
