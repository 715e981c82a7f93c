/*
 * Static holder for the application's RBRManager and its fixed English locale. Loading the class
 * initializes TCalListener when either TCal runtime option is set.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.calibration.TCalListener;

import java.util.Locale;

public class RuskinApplicationManager {

    static {
        // Runs once, when the class is first initialized, such as on the first getManager or
        // setManager call.
        if (RuntimeOptions.isTcal() || RuntimeOptions.isTcalServer()) {
            TCalListener.initialize();
        }
    }

    public static Locale getLocale() {
        return Locale.ENGLISH;
    }

    /**
     * Null until setManager is called; getManager returns whatever was last set.
     */
    private static RBRManager manager = null;

    public static RBRManager getManager() {
        return manager;
    }

    private RuskinApplicationManager() {
    }

    public static void setManager(RBRManager manager2) {
        manager = manager2;
    }
}
