/*
 * Holds shared SWT colours as static constants created when the class loads, so loading it gets
 * the default Display. System colours are fetched from that display; the rest are built from RGB
 * values, most through the device-less Color constructors. dispose releases only the two colours
 * created with an explicit Display. isBlack works on AWT colours rather than SWT ones.
 */
package com.jalrivio.ruskin.ui.core;

import com.jalrivio.ruskin.common.utils.RGBConstants;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class Colours {

  /**
   * System colours belong to the display and are not created here, so dispose leaves them alone.
   */
  public static final Color BLACK = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
  public static final Color DARK_GRAY = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
  public static final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
  public static final Color GREEN = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
  public static final Color DARK_GREEN = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN);
  public static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);
  public static final Color BLUE = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);
  public static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

  /**
   * Built through from, which uses the device-less constructor, with no Display argument.
   */
  public static final Color VENETIAN_RED = from(186, 12, 47);
  public static final Color CHARCOAL_GRAY = from(70, 70, 70);
  public static final Color LIGHT_GRAY = from(211, 211, 211);
  public static final Color PRUSSIAN_BLUE = from(0, 61, 125);
  public static final Color MAIRE_BLACK = from(39, 37, 31);

  /**
   * These two are created with the default Display and are the only colours released by dispose.
   */
  public static final Color ORANGE = new Color(Display.getDefault(), RGBConstants.ORANGE);
  public static final Color CALIBRATION_REFERENCE_BACKGROUND = new Color(Display.getDefault(),
      RGBConstants.CALIBRATION_REFERENCE_BACKGROUND);

  /**
   * Message colours are built from RGB objects without a Display.
   */
  public static final Color RED_MESSAGE = new Color(new RGB(224, 33, 48));

  public static final Color ORANGE_MESSAGE = new Color(new RGB(233, 144, 24));

  public static final Color GREEN_MESSAGE = new Color(new RGB(66, 152, 103));

  public static final Color BLACK_MESSAGE = new Color(new RGB(0, 0, 0));

  public static final Color WCAG_GRAY = Colours.from(55, 65, 81); // #374151
  public static final Color WCAG_GREEN = Colours.from(0, 153, 0); // #009900
  public static final Color WCAG_ORANGE = Colours.from(120, 53, 15); // #78350F
  public static final Color WCAG_RED = Colours.from(153, 27, 27); // #991B1B

  public static final Color WCAG_LIGHT_GREEN = Colours.from(236, 253, 245); // #ECFDF5
  public static final Color WCAG_LIGHT_ORANGE = Colours.from(255, 251, 235); // #FFFBEB
  public static final Color WCAG_LIGHT_RED = Colours.from(254, 242, 242); // #FEF2F2

  public static final Color WCAG_MEDIUM_GREEN = Colours.from(134, 239, 172); // #86EFAC
  public static final Color WCAG_MEDIUM_RED = Colours.from(252, 165, 165); // #FCA5A5

  public static final Color WCAG_DARK_GRAY = Colours.from(30, 41, 59); // #1E293B

  public static final Color GRAY_BACKGROUND = new Color(247, 247, 247);
  public static final Color GRAY_BORDER = new Color(204, 204, 204);
  public static final Color GRAY_FOREGROUND = new Color(51, 51, 51);
  public static final Color GRAY_HOVER_BACKGROUND = new Color(226, 232, 240);
  public static final Color GRAY_HOVER_BORDER = new Color(204, 204, 204);
  public static final Color GRAY_HOVER_FOREGROUND = new Color(51, 51, 51);

  public static final Color BLUE_BACKGROUND = new Color(239, 246, 255);
  /**
   * The fourth argument is alpha, 200 out of 255, so this border is partly transparent.
   */
  public static final Color BLUE_BORDER = new Color(59, 130, 246, 200);
  public static final Color BLUE_FOREGROUND = new Color(29, 78, 216);
  public static final Color BLUE_HOVER_BACKGROUND = new Color(229, 241, 255);
  public static final Color BLUE_HOVER_BORDER = new Color(147, 197, 253);
  public static final Color BLUE_HOVER_FOREGROUND = new Color(23, 63, 183);

  /**
   * The colours are static and shared, so after this call these two are disposed for every user of
   * the class.
   */
  public void dispose() {
    ORANGE.dispose();
    CALIBRATION_REFERENCE_BACKGROUND.dispose();
  }

  private static Color from(final int red, final int green, final int blue) {
    return new Color(red, green, blue);
  }

  /**
   * Each channel must be below 50; (49, 49, 49) counts as black, but (40, 40, 60) does not because
   * blue is 60.
   */
  public static boolean isBlack(final java.awt.Color color) {
    int threshold = 50;
    return (color.getRed() < threshold &&
            color.getGreen() < threshold &&
            color.getBlue() < threshold);
  }
}
