package com.jalrivio.ruskin.ui.charting.ui.widget.util;

import com.jalrivio.ruskin.common.RuntimeOptions;

import org.eclipse.swt.widgets.Display;

/**
 * Per-OS sizes and offsets for chart widgets. Every method that reads the DPI uses
 * Display.getCurrent(), which is null off the UI thread, so on Windows these must be called from
 * the UI thread.
 */
public class ScreenUtils {

    /**
     * Horizontal DPI that Windows reports at 100% scaling; 120 corresponds to 125%.
     */
    private static final int WINDOWS_100_SCALE_DPI = 96;

    public static int getStringVerticalOffset(int windows100ScaleOffset,
                                              int windows125ScaleOffset,
                                              int windows150ScaleOffset,
                                              int macOSOffset) {
        // windows
        if(isWindows()){
            Display display = Display.getCurrent();
            int screenScale = display.getDPI().x;
            switch(screenScale){
                case WINDOWS_100_SCALE_DPI:
                    return windows100ScaleOffset;
                case 120:
                    return windows125ScaleOffset;
                // Any DPI other than 96 or 120 gets the 150% offset, including values below 96 or
                // above 144.
                default :
                    return windows150ScaleOffset;
            }
        }
        // Other OS
        return  macOSOffset;
    }

    public static int getFontSize(int baseFontSize) {
        if(isWindows()){
            Display display = Display.getCurrent();
            int screenScale = display.getDPI().x;
            // Shrinks the font as DPI rises. For example, DPI 120 and base 10 gives 96.0 / 120 *
            // 10 = 8.0, which becomes 8. The cast truncates toward zero.
            return (int) (96.0 / screenScale * baseFontSize);
        }
        // Other OS
        return baseFontSize;
    }

    public static int getColumnWidth(int baseColWidth) {
        if(isWindows()){
            Display display = Display.getCurrent();
            int screenScale = display.getDPI().x;
            // Widens the column as DPI rises. For example, DPI 120 and base 100 gives 1.25 * 100 =
            // 125. The cast truncates.
            return (int) (screenScale / 96.0 * baseColWidth);
        }
        // Other OS
        return baseColWidth;
    }

    public static int getImageVerticalOffset(int windowsOffset,
                                           int mac) {
        if(isWindows()){
            return windowsOffset;
        }
        // Other OS
        return mac;
    }

    /**
     * Scales a size by the screen DPI relative to 100% scaling.
     * @return the scaled size on Windows, the unchanged size on macOS
     */
    public static int getWidgetScaling(int base){
        return getWidgetScaling(base, base);
    }

    /**
     * Scales the Windows size by the screen DPI relative to 100% scaling.
     * @return the scaled Windows size, or the mac size on macOS
     */
    public static int getWidgetScaling(int windows, int mac){
        // Tests for macOS, not Windows, so every other OS gets the scaled value below.
        if(RuntimeOptions.isMac()) {
            return mac;
        }
        // Integer arithmetic that multiplies before dividing, so there is one truncation. For
        // example, 10 * 120 / 96 = 1200 / 96 = 12.
        return windows * Display.getCurrent().getDPI().x / WINDOWS_100_SCALE_DPI;
    }

    private ScreenUtils(){}

    public static boolean isWindows() {
        return RuntimeOptions.isWindows();
    }
}
