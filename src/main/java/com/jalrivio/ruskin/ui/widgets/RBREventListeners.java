package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.EventListener;

import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.GestureListener;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SegmentListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TouchListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * This class is used to add the provided listeners to the provided SWT widgets. It will attempt to attach all the
 * listeners provided to each of the widgets.
 *
 */
public class RBREventListeners {

    /**
     * Add all of the provided listeners to the provided widget. This method will look for listeners of the various
     * types that relate to the provided types and attach them to the widget.
     *
     * @param pWidget
     *            The widget to add the listeners to
     * @param pListeners
     *            The listeners to add to the widget
     */
    protected static void addListeners(final Widget pWidget, final EventListener... pListeners) {
        // A null widget or a null array is ignored; null entries inside the array reach the
        // instanceof checks and match nothing.
        if ((null != pWidget) && (null != pListeners)) {
            // Listeners are added in array order, and adding the same listener twice registers it
            // twice.
            for (EventListener lListener : pListeners) {
                // Each listener is checked against every interface, so one object that implements
                // several listener types is registered for each of them.
                addListenerToWidget(pWidget, lListener);
            }
        }
    }

    /**
     * Add this Listener to the provided widget. This method will look for listeners of the various types that relate to
     * the provided widget and attach it
     *
     * @param pWidget
     *            The widget to attach the listeners to
     * @param pListener
     *            The listeners to attach
     */
    private static void addListenerToWidget(final Widget pWidget, final EventListener pListener) {

        // Dispose listeners apply to any Widget; the rest need a Control.
        addWidgetListeners(pWidget, pListener);
        // These checks are independent ifs, not else-ifs, so a widget matching several types
        // receives every listener that fits.
        if (pWidget instanceof Control) {
            addControlListeners((Control) pWidget, pListener);

            if (pWidget instanceof Button) {
                addButtonListeners((Button) pWidget, pListener);
            }

            // This is the project's CDateTime, not the SWT DateTime, which gets no selection
            // listener here.
            if (pWidget instanceof CDateTime) {
                addCDateTimeListeners((CDateTime) pWidget, pListener);
            }

            if (pWidget instanceof Combo) {
                addComboListeners((Combo) pWidget, pListener);
            }

            if (pWidget instanceof Spinner) {
                addSpinnerListeners((Spinner) pWidget, pListener);
            }

            if (pWidget instanceof TabFolder) {
                addTabFolderListeners((TabFolder) pWidget, pListener);
            }

            // Widget types not tested here, such as List or Table, get only the generic Control
            // listeners.
            if (pWidget instanceof Text) {
                addTextListeners((Text) pWidget, pListener);
            }
        }
    }

    /**
     * Add this Listener to the provided button
     *
     * @param pButton
     *            The button to attach the listeners to
     * @param pListener
     *            The listeners to attach
     */
    private static void addButtonListeners(final Button pButton, final EventListener pListener) {

        if (pListener instanceof SelectionListener) {
            pButton.addSelectionListener((SelectionListener) pListener);
        }
    }

    /**
     * Add this Listener to the provided date time
     *
     * @param pDateTime
     *            The date time to attach the listeners to
     * @param pListener
     *            The listeners to attach
     */
    private static void addCDateTimeListeners(final CDateTime pDateTime, final EventListener pListener) {

        if (pListener instanceof SelectionListener) {
            pDateTime.addSelectionListener((SelectionListener) pListener);
        }
    }

    /**
     * Add this Listener to the provided combo
     *
     * @param pComboBox
     *            The combo to attach the listeners to
     * @param pListener
     *            The listeners to attach
     */
    private static void addComboListeners(final Combo pComboBox, final EventListener pListener) {

        if (pListener instanceof ModifyListener) {
            pComboBox.addModifyListener((ModifyListener) pListener);
        }

        if (pListener instanceof SegmentListener) {
            pComboBox.addSegmentListener((SegmentListener) pListener);
        }

        if (pListener instanceof SelectionListener) {
            pComboBox.addSelectionListener((SelectionListener) pListener);
        }

        if (pListener instanceof VerifyListener) {
            pComboBox.addVerifyListener((VerifyListener) pListener);
        }
    }

    /**
     * Add this Listener to the provided control
     *
     * @param pControl
     *            The control to attach the listeners to
     * @param pListener
     *            The listeners to attach
     */
    private static void addControlListeners(final Control pControl, final EventListener pListener) {

        if (pListener instanceof ControlListener) {
            pControl.addControlListener((ControlListener) pListener);
        }

        if (pListener instanceof DragDetectListener) {
            pControl.addDragDetectListener((DragDetectListener) pListener);
        }

        if (pListener instanceof FocusListener) {
            pControl.addFocusListener((FocusListener) pListener);
        }

        if (pListener instanceof GestureListener) {
            pControl.addGestureListener((GestureListener) pListener);
        }

        if (pListener instanceof HelpListener) {
            pControl.addHelpListener((HelpListener) pListener);
        }

        if (pListener instanceof KeyListener) {
            pControl.addKeyListener((KeyListener) pListener);
        }

        if (pListener instanceof MenuDetectListener) {
            pControl.addMenuDetectListener((MenuDetectListener) pListener);
        }

        if (pListener instanceof MouseListener) {
            pControl.addMouseListener((MouseListener) pListener);
        }

        if (pListener instanceof MouseMoveListener) {
            pControl.addMouseMoveListener((MouseMoveListener) pListener);
        }

        if (pListener instanceof MouseTrackListener) {
            pControl.addMouseTrackListener((MouseTrackListener) pListener);
        }

        if (pListener instanceof MouseWheelListener) {
            pControl.addMouseWheelListener((MouseWheelListener) pListener);
        }

        if (pListener instanceof PaintListener) {
            pControl.addPaintListener((PaintListener) pListener);
        }

        if (pListener instanceof TouchListener) {
            pControl.addTouchListener((TouchListener) pListener);
        }

        if (pListener instanceof TraverseListener) {
            pControl.addTraverseListener((TraverseListener) pListener);
        }
    }

    /**
     * Add this Listener to the provided spinner
     *
     * @param pSpinner
     *            The spinner to attach the listeners to
     * @param pListener
     *            The listeners to attach
     */
    private static void addSpinnerListeners(final Spinner pSpinner, final EventListener pListener) {

        if (pListener instanceof ModifyListener) {
            pSpinner.addModifyListener((ModifyListener) pListener);
        }

        if (pListener instanceof SelectionListener) {
            pSpinner.addSelectionListener((SelectionListener) pListener);
        }
    }

    /**
     * Add this Listener to the provided tab folder
     *
     * @param pTabFolder
     *            The tab folder to attach the listeners to
     * @param pListener
     *            The listeners to attach
     */
    private static void addTabFolderListeners(final TabFolder pTabFolder, final EventListener pListener) {

        if (pListener instanceof SelectionListener) {
            pTabFolder.addSelectionListener((SelectionListener) pListener);
        }
    }

    /**
     * Add this Listener to the provided text
     *
     * @param pTextBox
     *            The text box to attach the listeners to
     * @param pListener
     *            The listeners to attach
     */
    private static void addTextListeners(final Text pTextBox, final EventListener pListener) {
        if (pListener instanceof ModifyListener) {
            pTextBox.addModifyListener((ModifyListener) pListener);
        }

        if (pListener instanceof SegmentListener) {
            pTextBox.addSegmentListener((SegmentListener) pListener);
        }

        if (pListener instanceof SelectionListener) {
            pTextBox.addSelectionListener((SelectionListener) pListener);
        }

        if (pListener instanceof VerifyListener) {
            pTextBox.addVerifyListener((VerifyListener) pListener);
        }
    }

    /**
     * Add this Listener to the provided widget
     *
     * @param pWidget
     *            The widget to attach the listeners to
     * @param pListener
     *            The listeners to attach
     */
    private static void addWidgetListeners(final Widget pWidget, final EventListener pListener) {

        if (pListener instanceof DisposeListener) {
            pWidget.addDisposeListener((DisposeListener) pListener);
        }
    }

    /**
     * Prevent this class from instantiation
     */
    private RBREventListeners() {

        // Nothing to do here
    }
}
