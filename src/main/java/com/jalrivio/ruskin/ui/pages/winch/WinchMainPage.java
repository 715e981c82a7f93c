/*
 * Shows and drives a single winch through a form page: a header with live position, velocity, mode
 * and status, a Return Home button and a Stop button, then three tabs for a history chart, program
 * control and a raw debug console. Each button calls one method on the winch, and most of them do
 * nothing else. Both charts are drawn by JFreeChart into an off-screen image, and that image is
 * put on an SWT label each time the chart reports a change. That redraw is queued to the UI thread
 * with asyncExec. Winch data and state events reach the two @Subscribe handlers, which drop events
 * from any other winch and hand the widget updates to the UI thread. The label and text fields
 * stay null until createFormContent has run, so both handlers check them before touching them.
 */
package com.jalrivio.ruskin.ui.pages.winch;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.winch.WinchDataReceivedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchStateChangedEvent;
import com.jalrivio.ruskin.common.swt.ImageUtils;
import com.jalrivio.ruskin.data.winch.IWinch;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.DomainOrder;
import org.jfree.data.xy.AbstractXYDataset;

/**
 * Widgets exist only after the form framework calls createFormContent, so every widget field stays
 * null until then.
 */
public class WinchMainPage extends FormPage implements IPropertyChangeListener {

    private final EventManager eventManager = new EventManager(this);
    /**
     * The one winch that every button, chart and handler on this page works with; events whose
     * source is a different object are ignored.
     */
    private final IWinch winch;

    private JFreeChart winchChart;
    private XYPlot winchPlot;
    /**
     * Holds the last rendered history chart image; it is replaced on each chart change.
     */
    private ImageData winchChartImageData;

    private JFreeChart programChart;
    private XYPlot programPlot;
    private ImageData programChartImageData;

    /**
     * Console texts already sent; when Send finds the current text in this list, it moves that
     * entry to the end.
     */
    private final List<String> previousEntries = new LinkedList<>();
    /**
     * Rows of {time in s, length in m} for the program preview. It starts empty, so the dataset
     * reports zero items. The preview runnable replaces the whole array and never edits it in
     * place.
     */
    private double[][] programSimulationData = new double[0][0];

    /**
     * True while the control tab is in its running state; it decides whether the Run button starts
     * a program or stops the winch.
     */
    private boolean runPressed = false;

    /**
     * Read-only view of programSimulationData as one series. Every call reads the field again, so
     * assigning a new array and then firing a change is enough to redraw the chart.
     */
    private final AbstractXYDataset programSimulationDataset = new AbstractXYDataset() {

        private static final long serialVersionUID = -7927607893227036335L;

        @Override
        public DomainOrder getDomainOrder() {
            return DomainOrder.ASCENDING;
        }

        @Override
        public int getItemCount(final int series) {
            // The same count is returned for any series index, because the dataset has exactly one
            // series.
            return programSimulationData.length;
        }

        @Override
        public int getSeriesCount() {
            return 1;
        }

        @Override
        public Comparable getSeriesKey(final int series) {
            return "Position";
        }

        @Override
        public Number getX(final int series, final int item) {
            return getXValue(series, item);
        }

        @Override
        public double getXValue(final int series, final int item) {
            // An out-of-range index gives NaN instead of throwing; with 5 rows, item 5 or -1
            // yields NaN. Column 0 holds the time.
            return item < 0 || item >= getItemCount(series) ? Double.NaN : programSimulationData[item][0];
        }

        @Override
        public Number getY(final int series, final int item) {
            return getYValue(series, item);
        }

        @Override
        public double getYValue(final int series, final int item) {
            // Column 1 holds the length, with the same NaN rule for indexes outside the rows.
            return item < 0 || item >= getItemCount(series) ? Double.NaN : programSimulationData[item][1];
        }

    };

    /**
     * Header labels built in createFormContent and rewritten by handleWinchStateEvent.
     */
    private Label position;
    private Label velocity;
    private Label busy;
    private Label status;

    /**
     * Read-only output pane; updateDebugText appends to it.
     */
    private Text debug;

    /**
     * Only stores the winch; all widgets and charts are built later, in createFormContent.
     */
    public WinchMainPage(final FormEditor editor, final String id, final String title, final IWinch winch) {
        super(editor, id, title);
        this.winch = winch;
    }

    /**
     * Builds the Control tab: jog buttons, program parameters, a Run/Stop button and a live
     * preview chart of one program cycle. A shared runnable recomputes the preview and checks its
     * timing whenever an input changes.
     */
    private Control createControlContent(final FormToolkit toolkit, final TabFolder folder) {
        final Composite content = toolkit.createComposite(folder);
        content.setLayout(new GridLayout(1, true));
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        final Composite buttonBar = toolkit.createComposite(content, SWT.NONE);
        buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        buttonBar.setLayout(new GridLayout(3, false));

        final Composite manualControl = toolkit.createComposite(buttonBar, SWT.NONE);
        manualControl.setLayout(new RowLayout(SWT.HORIZONTAL));
        manualControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        final Button jogIn = toolkit.createButton(manualControl, "Jog In", SWT.PUSH);
        final Button jogOut = toolkit.createButton(manualControl, "Jog Out", SWT.PUSH);
        // The motion lasts only while a button is held: mouse down sends factor -1 (in) or 1
        // (out), and mouse up sends 0 to stop.
        jogIn.addListener(SWT.MouseDown, event -> winch.slewAtMaximumVelocityFactoredBy(-1.0));
        jogIn.addListener(SWT.MouseUp, event -> winch.slewAtMaximumVelocityFactoredBy(0.0));
        jogOut.addListener(SWT.MouseDown, event -> winch.slewAtMaximumVelocityFactoredBy(1.0));
        jogOut.addListener(SWT.MouseUp, event -> winch.slewAtMaximumVelocityFactoredBy(0.0));

        final Composite programInfo = toolkit.createComposite(content, SWT.NONE);
        programInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        programInfo.setLayout(new GridLayout(2, false));

        final Composite programControl = toolkit.createComposite(programInfo, SWT.NONE);
        programControl.setLayout(new GridLayout(2, true));
        programControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        final Label lengthLabel = toolkit.createLabel(programControl, "Length (m)");
        lengthLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Two digits mean the spinner stores hundredths: selection 50 shows 0.50 and is read as 50
        // / 100.0 = 0.5 m. The range is 0.01 to 100.00 m.
        final Spinner length = new Spinner(programControl, SWT.BORDER);
        length.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        length.setDigits(2);
        length.setMinimum(1);
        length.setMaximum(10000);
        length.setSelection(50);

        final Label downcastLabel = toolkit.createLabel(programControl, "Downcast speed (m/s)");
        downcastLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Hundredths again: 0.01 to 5.00 m/s, default 0.10 m/s; the minimum of 1 keeps the divisor
        // used in the preview above zero.
        final Spinner downcast = new Spinner(programControl, SWT.BORDER);
        downcast.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        downcast.setDigits(2);
        downcast.setMinimum(1);
        downcast.setMaximum(500);
        downcast.setSelection(10);

        final Label dwellLabel = toolkit.createLabel(programControl, "Dwell duration (s)");
        dwellLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Whole seconds from 0 to 300, default 2 s.
        final Spinner dwell = new Spinner(programControl, SWT.BORDER);
        dwell.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        dwell.setDigits(0);
        dwell.setMinimum(0);
        dwell.setMaximum(300);
        dwell.setSelection(2);

        final Label upcastLabel = toolkit.createLabel(programControl, "Upcast speed (m/s)");
        upcastLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        final Spinner upcast = new Spinner(programControl, SWT.BORDER);
        upcast.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        upcast.setDigits(2);
        upcast.setMinimum(1);
        upcast.setMaximum(500);
        upcast.setSelection(10);

        final Label repeatLabel = toolkit.createLabel(programControl, "Repeat");
        repeatLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        final Button repeat = toolkit.createButton(programControl, "", SWT.CHECK);
        repeat.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        repeat.setSelection(true);

        final Label intervalLabel = toolkit.createLabel(programControl, "Interval (s)");
        intervalLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Whole seconds, up to 15 × 60 = 900 s, default 24 s.
        final Spinner interval = new Spinner(programControl, SWT.BORDER);
        interval.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        interval.setDigits(0);
        interval.setMinimum(0);
        interval.setMaximum(15 * 60);
        interval.setSelection(24);

        final Label continuousLabel = toolkit.createLabel(programControl, "Continuous");
        continuousLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        final Button continuous = toolkit.createButton(programControl, "", SWT.CHECK);
        continuous.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        continuous.setSelection(true);

        final Label repetitionLabel = toolkit.createLabel(programControl, "Number of profiles");
        repetitionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Starts disabled because Continuous starts checked; the count only applies when Repeat is
        // on and Continuous is off.
        final Spinner repetitions = new Spinner(programControl, SWT.BORDER);
        repetitions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        repetitions.setDigits(0);
        repetitions.setMinimum(2);
        repetitions.setMaximum(100);
        repetitions.setSelection(2);
        repetitions.setEnabled(false);

        final Button run = toolkit.createButton(programControl, "Run", SWT.PUSH);
        run.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
        ((GridData) run.getLayoutData()).horizontalSpan = 2;
        run.addSelectionListener(new SelectionListener() {

            // Switches every program widget between its idle and running states in one place.
            // Interval and Continuous follow Repeat, and the profile count also needs Continuous
            // off. It flips runPressed and relabels the button, then packs and relays it because
            // "Run" and "Stop" differ in width.
            private void enableControls(final boolean enabled) {
                jogIn.setEnabled(enabled);
                jogOut.setEnabled(enabled);
                length.setEnabled(enabled);
                downcast.setEnabled(enabled);
                dwell.setEnabled(enabled);
                upcast.setEnabled(enabled);
                repeat.setEnabled(enabled);
                interval.setEnabled(enabled && repeat.getSelection());
                continuous.setEnabled(enabled && repeat.getSelection());
                repetitions.setEnabled(enabled && repeat.getSelection() && !continuous.getSelection());
                runPressed = !enabled;
                run.setText(enabled ? "Run" : "Stop");
                run.pack();
                run.requestLayout();
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent event) {
                widgetSelected(event);
            }

            @Override
            public void widgetSelected(final SelectionEvent event) {
                // Starts a program only when neither this page's flag nor the winch reports
                // running; in any other case the same button acts as Stop.
                if (!runPressed && !winch.isRunning()) {
                    try {
                        // Spinner values are turned from hundredths into metres and m/s. The
                        // arguments follow the winch method's order, where upcast comes before
                        // dwell, unlike the on-screen order.
                        winch.runProgram(length.getSelection() / 100.0d, downcast.getSelection() / 100.0d,
                                upcast.getSelection() / 100.0d, dwell.getSelection(), repeat.getSelection(),
                                interval.getSelection(), continuous.getSelection(), repetitions.getSelection());
                        // The controls switch to the running state only if runProgram returns; a
                        // NumberFormatException leaves the page idle.
                        enableControls(false);
                    } catch (final NumberFormatException e) {
                        // Swallow
                    }

                } else {
                    // Stops the winch and restores the idle state whether the run was started here
                    // or elsewhere.
                    winch.emergencyStop();
                    enableControls(true);
                }
            }

        });

        // Sets the starting state from whether the winch is already running when the tab is built.
        // These are the same steps as enableControls, repeated here because that method belongs to
        // the listener.
        boolean enabled = !winch.isRunning();
        jogIn.setEnabled(enabled);
        jogOut.setEnabled(enabled);
        length.setEnabled(enabled);
        downcast.setEnabled(enabled);
        dwell.setEnabled(enabled);
        upcast.setEnabled(enabled);
        repeat.setEnabled(enabled);
        interval.setEnabled(enabled && repeat.getSelection());
        continuous.setEnabled(enabled && repeat.getSelection());
        repetitions.setEnabled(enabled && repeat.getSelection() && !continuous.getSelection());
        runPressed = !enabled;
        run.setText(enabled ? "Run" : "Stop");
        run.pack();
        run.requestLayout();
        // Run is disabled until the preview runnable, called at the end of this method, finds the
        // timing valid.
        run.setEnabled(false);

        final Composite programPlotArea = toolkit.createComposite(programInfo, SWT.NONE);
        programPlotArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        programPlotArea.setLayout(new GridLayout(1, true));

        // Time goes on x and length on an inverted y axis, so a longer payout is drawn lower.
        // There are 15% margins, and the auto range is not forced to include zero.
        final NumberAxis domainAxis = new NumberAxis("Time (s)");
        final NumberAxis rangeAxis = new NumberAxis("Length (m)");
        rangeAxis.setUpperMargin(0.15);
        rangeAxis.setLowerMargin(0.15);
        rangeAxis.setInverted(true);
        rangeAxis.setMinorTickCount(0);
        domainAxis.setMinorTickCount(0);
        rangeAxis.setAutoRangeIncludesZero(false);
        rangeAxis.setAutoRangeStickyZero(false);

        programPlot = new XYPlot();
        programPlot.setDomainAxis(domainAxis);
        programPlot.setRangeAxis(rangeAxis);
        // Draws lines without point markers.
        final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        programPlot.setRenderer(renderer);
        programPlot.setDataset(programSimulationDataset);
        programChart = new JFreeChart(programPlot);
        programChart.setTitle("");
        programChart.removeLegend();
        programChart.setBackgroundPaint(new Color(255, 255, 255));

        final Label chartImage = toolkit.createLabel(programPlotArea, "", SWT.NONE);
        chartImage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // On each chart change, renders the chart at the label's current pixel size, converts it
        // to SWT image data and swaps it onto the label. The work is queued with asyncExec, so a
        // change from any thread ends on the UI thread. Any exception leaves the previous image in
        // place.
        final ChartChangeListener chartChangeListener = event -> {
            // Once the label is disposed, no further render is queued.
            if (chartImage == null || chartImage.isDisposed()) {
                return;
            }

            Display.getDefault().asyncExec(() -> {
                try {
                    final BufferedImage bufferedImage = programChart.createBufferedImage(chartImage.getSize().x, chartImage.getSize().y,
                            new ChartRenderingInfo());
                    programChartImageData = ImageUtils.convertToSWT(bufferedImage);
                    // The old image is disposed before the new one is set, because each SWT Image
                    // holds a native resource.
                    if (chartImage.getImage() != null) {
                        chartImage.getImage().dispose();
                    }
                    final Image image = new Image(chartImage.getDisplay(), programChartImageData);
                    chartImage.setImage(image);
                } catch (final Exception e) {
                    // Swallow
                }
            });
        };
        programChart.addChangeListener(chartChangeListener);
        // When the label goes away, it detaches from the chart and frees its last image, so later
        // chart changes do nothing.
        chartImage.addDisposeListener(event -> {
            if (programChart != null) {
                programChart.removeChangeListener(chartChangeListener);
            }
            if (chartImage.getImage() != null) {
                chartImage.getImage().dispose();
            }
        });

        // Recomputes the one-cycle preview and checks that a cycle fits in the interval. With the
        // defaults, len 0.5, dc 0.1, uc 0.1, dw 2 and in 24, it gets d = 5 and u = 5, so a cycle
        // takes 12 s. Since 24 ≥ 12, the line is drawn green and Run is enabled. With an interval
        // of 10 the line turns red and Run is disabled.
        final Runnable runnable = () -> {
            try {
                final double len = length.getSelection() / 100.0;
                final double dc = downcast.getSelection() / 100.0;
                final double uc = upcast.getSelection() / 100.0;
                final int dw = dwell.getSelection();
                // With Repeat off, the interval counts as 0, and the timing check below is
                // skipped.
                final int in = repeat.getSelection() ? interval.getSelection() : 0;

                // Seconds needed to pay out and haul in the length; the spinner minimums keep the
                // speeds at 0.01 or more.
                final double d = Math.abs(len / dc);
                final double u = Math.abs(len / uc);

                // Only a repeating program can be too slow: its interval must be at least downcast
                // + dwell + upcast seconds.
                if (in < u + d + dw && repeat.getSelection()) {
                    programPlot.getRenderer().setPaint(new Color(200, 0, 0));
                    run.setEnabled(false);
                } else {
                    programPlot.getRenderer().setPaint(new Color(0, 200, 0));
                    run.setEnabled(true);
                }

                // Points are start, bottom reached, end of dwell and back at zero; with the
                // defaults they are (0,0), (5,0.5), (7,0.5) and (12,0).
                final List<double[]> data = new ArrayList<>();
                data.add(new double[] { 0.0d, 0.0d });
                data.add(new double[] { d, len });
                data.add(new double[] { d + dw, len });
                data.add(new double[] { d + dw + u, 0.0d });
                if (repeat.getSelection()) {
                    // The repeat case adds an idle point at the interval's end, e.g. (24,0).
                    data.add(new double[] { in, 0.0d });
                }

                // A fresh array is built and then assigned in one step, so the dataset never sees
                // a half-filled array.
                final double[][] da = new double[data.size()][];
                for (int i = 0; i < da.length; i++) {
                    da[i] = data.get(i);
                }
                programSimulationData = da;
                // setNotify(true) fires a dataset change, which reaches the chart and then
                // chartChangeListener, so the image is rendered again.
                programSimulationDataset.setNotify(true);
            } catch (final NumberFormatException e) {
                // Swallow
            }

        };
        // Every spinner edit refreshes the preview and the Run check.
        final ModifyListener modified = event -> {
            runnable.run();
        };
        // Gaining or losing focus also refreshes, catching values that were typed but not yet
        // seen.
        final FocusListener focused = new FocusListener() {

            @Override
            public void focusGained(final FocusEvent e) {
                runnable.run();
            }

            @Override
            public void focusLost(final FocusEvent e) {
                runnable.run();
            }
        };
        // Repeat gates Interval and Continuous, and the profile count is gated by both. The
        // preview then changes because the interval point and the timing check depend on Repeat.
        repeat.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                continuous.setEnabled(((Button) e.widget).getSelection());
                interval.setEnabled(((Button) e.widget).getSelection());
                repetitions.setEnabled(((Button) e.widget).getSelection() && !continuous.getSelection());
                runnable.run();
            }
        });
        // Continuous disables the profile count; the preview is refreshed, although no preview
        // point depends on this box.
        continuous.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                repetitions.setEnabled(!((Button) e.widget).getSelection());
                runnable.run();
            }
        });

        length.addModifyListener(modified);
        length.addFocusListener(focused);
        downcast.addModifyListener(modified);
        downcast.addFocusListener(focused);
        upcast.addModifyListener(modified);
        upcast.addFocusListener(focused);
        dwell.addModifyListener(modified);
        dwell.addFocusListener(focused);
        interval.addModifyListener(modified);
        interval.addFocusListener(focused);
        // A move or resize of the plot area re-runs the preview, which fires a chart change and
        // renders the image at the label's new size.
        programPlotArea.addControlListener(new ControlListener() {

            @Override
            public void controlMoved(final ControlEvent e) {
                runnable.run();
            }

            @Override
            public void controlResized(final ControlEvent e) {
                runnable.run();
            }
        });
        content.addFocusListener(focused);
        // Layout runs before the first preview, so the label has a size when the first image is
        // rendered.
        content.pack();
        content.layout();
        runnable.run();

        return content;
    }

    /**
     * Builds the Debug tab: direct spool, home and move commands, plus a console whose left pane
     * sends raw lines to the winch and whose right pane shows what comes back.
     */
    private Control createDebugContent(final FormToolkit toolkit, final TabFolder folder) {
        final Composite content = toolkit.createComposite(folder);
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        content.setLayout(new GridLayout(1, true));

        final Composite buttonBar = toolkit.createComposite(content, SWT.NONE);
        buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        buttonBar.setLayout(new GridLayout(3, false));

        final Composite manualControl = toolkit.createComposite(buttonBar, SWT.NONE);
        manualControl.setLayout(new RowLayout(SWT.HORIZONTAL));
        manualControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        final Button spoolIn = toolkit.createButton(manualControl, "Spool In", SWT.PUSH);
        final Button spoolOut = toolkit.createButton(manualControl, "Spool Out", SWT.PUSH);
        final Button setHome = toolkit.createButton(manualControl, "Set Home", SWT.PUSH);

        final Composite initializeControl = toolkit.createComposite(buttonBar, SWT.NONE);
        initializeControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        initializeControl.setLayout(new RowLayout(SWT.HORIZONTAL));
        final Button initialize = toolkit.createButton(initializeControl, "Initialize", SWT.PUSH);
        final Button findHome = toolkit.createButton(initializeControl, "Find Home", SWT.PUSH);

        spoolIn.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Each debug button makes a single winch call, without touching the Control tab's
                // enabled state.
                winch.spoolIn();
            }
        });
        spoolOut.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                winch.spoolOut();
            }
        });
        setHome.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                winch.setHome();
            }
        });
        initialize.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                winch.initialize();
            }
        });
        findHome.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                winch.findHome();
            }
        });

        final Composite directMoveControl = toolkit.createComposite(buttonBar, SWT.NONE);
        directMoveControl.setLayout(new GridLayout(4, true));
        final Label moveLabel = toolkit.createLabel(directMoveControl, "Move (m)");
        moveLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Three digits mean thousandths: selection 1000 shows 1.000 and is read as 1000 / 1000.0 =
        // 1.0 m. The range is -100.000 to 100.000 m.
        final Spinner moveValue = new Spinner(directMoveControl, SWT.BORDER);
        moveValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        moveValue.setDigits(3);
        moveValue.setMinimum(-100000);
        moveValue.setMaximum(100000);
        moveValue.setSelection(1000);
        final Button moveAbsoluteGo = toolkit.createButton(directMoveControl, "Move Absolute", SWT.PUSH);
        moveAbsoluteGo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        moveAbsoluteGo.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The same value serves as a target position here and as an offset for Move
                // Relative.
                winch.moveAbsolute(moveValue.getSelection() / 1000.0d);
            }
        });
        final Button moveRelativeGo = toolkit.createButton(directMoveControl, "Move Relative", SWT.PUSH);
        moveRelativeGo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true));
        moveRelativeGo.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                winch.moveRelative(moveValue.getSelection() / 1000.0d);

            }
        });

        final Composite console = toolkit.createComposite(content, SWT.NONE);
        console.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two equal columns: the entry pane on the left and the debug output on the right, each
        // with a button row below it.
        console.setLayout(new GridLayout(2, true));

        final Text entry = toolkit.createText(console, "", SWT.V_SCROLL | SWT.MULTI);
        entry.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        debug = toolkit.createText(console, "", SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY);
        debug.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final Composite consoleButtons = toolkit.createComposite(console, SWT.NONE);
        consoleButtons.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, true));
        consoleButtons.setLayout(new RowLayout());
        final Button clearInput = toolkit.createButton(consoleButtons, "Clear", SWT.PUSH);
        clearInput.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                entry.setText("");
            }
        });
        final Button send = toolkit.createButton(consoleButtons, "Send", SWT.PUSH);
        send.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Empty text is ignored. Otherwise the text is trimmed and split at each CR or LF,
                // and the pieces go out in one call. "A\r\nB" gives "A", "" and "B", because the
                // CR and the LF each split.
                String text = entry.getText();
                if (!text.isEmpty()) {
                    final int index = previousEntries.indexOf(text);

                    if (index != -1) {
                        final String x = previousEntries.remove(index);
                        previousEntries.add(x);
                    }
                    text = text.trim();
                    final String[] strings = text.split("\r|\n");
                    winch.send(strings);
                }

            }
        });
        // Clears only the received output; the entry pane has its own Clear.
        final Button clear = toolkit.createButton(console, "Clear", SWT.PUSH);
        clear.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, true));
        clear.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                debug.setText("");
            }
        });

        return content;
    }

    @Override
    public void createFormContent(final IManagedForm form) {
        final FormToolkit toolkit = form.getToolkit();
        final Composite body = form.getForm().getBody();
        body.setLayout(new GridLayout(1, true));

        final Composite header = toolkit.createComposite(body);
        header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        header.setLayout(new GridLayout(3, false));

        final Button goHome = toolkit.createButton(header, "Return Home", SWT.PUSH);
        goHome.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        goHome.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                winch.goHome();
            }
        });

        final Composite infoSection = toolkit.createComposite(header, SWT.NONE);
        infoSection.setLayout(new GridLayout(2, true));
        infoSection.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));

        final Composite reportSection = toolkit.createComposite(infoSection, SWT.NONE);
        reportSection.setLayout(new GridLayout(2, false));
        reportSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        final Label positionLabel = toolkit.createLabel(reportSection, "Position: ");
        positionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Copies the label's font data at height 16 into one new Font shared by every header
        // readout. The font is freed when positionLabel is disposed.
        final FontData[] fontData = positionLabel.getFont().getFontData();
        for (final FontData element : fontData) {
            element.setHeight(16);
        }
        final Font newFont = new Font(positionLabel.getDisplay(), fontData);
        positionLabel.setFont(newFont);
        positionLabel.addDisposeListener(event -> newFont.dispose());
        position = toolkit.createLabel(reportSection, "");
        position.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        position.setFont(newFont);
        final Label velocityLabel = toolkit.createLabel(reportSection, "Velocity: ");
        velocityLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        velocityLabel.setFont(newFont);
        velocity = toolkit.createLabel(reportSection, "");
        velocity.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        velocity.setFont(newFont);

        final Composite eventSection = toolkit.createComposite(infoSection, SWT.NONE);
        eventSection.setLayout(new GridLayout(1, false));
        eventSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        eventSection.setFont(newFont);
        // Shows "Manual mode" until the first state event reports otherwise.
        busy = toolkit.createLabel(eventSection, "Manual mode");
        busy.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        busy.setFont(newFont);
        status = toolkit.createLabel(eventSection, "");
        status.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        status.setFont(newFont);

        final Button emergencyStop = toolkit.createButton(header, "Stop!", SWT.PUSH);
        emergencyStop.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        emergencyStop.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Only sends the stop; the Control tab's runPressed flag and widget states stay as
                // they were.
                winch.emergencyStop();
            }
        });

        // Tabs appear in the order they are created: Information, Control, Debug.
        final TabFolder folder = new TabFolder(body, SWT.NONE);
        folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final TabItem infoTab = new TabItem(folder, SWT.NONE);
        infoTab.setText("Information");
        infoTab.setControl(createInformationContent(toolkit, folder));

        final TabItem controlTab = new TabItem(folder, SWT.NONE);
        controlTab.setText("Control");
        controlTab.setControl(createControlContent(toolkit, folder));

        final TabItem debugTab = new TabItem(folder, SWT.NONE);
        debugTab.setText("Debug");
        debugTab.setControl(createDebugContent(toolkit, folder));

        // Disposing the form body disposes the page too, which releases the event manager.
        body.addDisposeListener(event -> dispose());
    }

    /**
     * Builds the Information tab: a time-stamped line chart of the winch's own dataset, redrawn
     * into a label image by the same scheme as the program preview.
     */
    private Control createInformationContent(final FormToolkit toolkit, final TabFolder folder) {
        final Composite content = toolkit.createComposite(folder);
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        content.setLayout(new GridLayout(1, true));

        final Composite plotSection = toolkit.createComposite(content, SWT.NONE);
        plotSection.setLayout(new FillLayout());
        plotSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final ValueAxis domainAxis = new DateAxis("Time");
        final ValueAxis rangeAxis = new NumberAxis("Length (m)");
        rangeAxis.setUpperMargin(0.15);
        rangeAxis.setLowerMargin(0.15);
        // Inverted as in the preview, so a longer payout plots lower.
        rangeAxis.setInverted(true);
        ((NumberAxis) rangeAxis).setAutoRangeIncludesZero(false);
        ((NumberAxis) rangeAxis).setAutoRangeStickyZero(false);

        winchPlot = new XYPlot();
        winchPlot.setDomainAxis(domainAxis);
        winchPlot.setRangeAxis(rangeAxis);
        winchPlot.setRenderer(new XYLineAndShapeRenderer(true, false));
        winchPlot.setDataset(winch.getDataset());
        winchChart = new JFreeChart(winchPlot);
        winchChart.setTitle("");
        winchChart.removeLegend();
        winchChart.setBackgroundPaint(new Color(255, 255, 255));

        final Label chartImage = toolkit.createLabel(plotSection, "", SWT.NONE);
        // Gives the label a starting size of 150 × 100 pixels, used by any render before
        // FillLayout resizes it.
        chartImage.setSize(150, 100);
        final ChartChangeListener chartChangeListener = event -> {
            if (chartImage == null || chartImage.isDisposed()) {
                return;
            }

            // Unlike the program preview, this render has no try/catch, so an exception here
            // reaches the display's event loop.
            Display.getDefault().asyncExec(() -> {
                final BufferedImage bufferedImage = winchChart.createBufferedImage(chartImage.getSize().x, chartImage.getSize().y,
                        new ChartRenderingInfo());
                winchChartImageData = ImageUtils.convertToSWT(bufferedImage);
                if (chartImage.getImage() != null) {
                    chartImage.getImage().dispose();
                }
                final Image image = new Image(chartImage.getDisplay(), winchChartImageData);
                chartImage.setImage(image);
            });
        };
        winchChart.addChangeListener(chartChangeListener);
        chartImage.addDisposeListener(event -> {
            if (winchChart != null) {
                winchChart.removeChangeListener(chartChangeListener);
            }
            if (chartImage.getImage() != null) {
                chartImage.getImage().dispose();
            }
        });

        return content;
    }

    @Override
    public void dispose() {
        eventManager.dispose();
        winchChart = null;
        winchPlot = null;
        super.dispose();
    }

    @Subscribe
    public void handleWinchDataEvent(final WinchDataReceivedEvent event) {
        if (event.getSource() != winch) {
            return;
        }

        final String data = event.getData();

        Display.getDefault().asyncExec(() -> {
            updateDebugText(data);
        });
    }

    @Subscribe
    public void handleWinchStateEvent(final WinchStateChangedEvent event) {
        if (event.getSource() != winch) {
            return;
        }

        Display.getDefault().asyncExec(() -> {
            if (busy == null || busy.isDisposed()) {
                return;
            }

            busy.setText(winch.isRunning() ? "Automatic mode" : "Manual mode");

            busy.pack();
            busy.requestLayout();

            // Three decimals, e.g. 12.3456 is shown as "12.346 m"; each label is packed because
            // the text width changes.
            position.setText(String.format("%.3f m", winch.getPosition()));
            position.pack();
            position.requestLayout();

            velocity.setText(String.format("%.3f m/s", winch.getVelocity()));
            velocity.pack();
            velocity.requestLayout();

            status.setText(winch.getState());
            status.pack();
            status.requestLayout();
        });
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
    }

    /**
     * Appends received text to the debug pane and keeps the pane bounded. Returns at once when the
     * pane has not been built yet or is disposed.
     */
    protected void updateDebugText(final String text) {
        if (debug == null || debug.isDisposed()) {
            return;
        }
        String s = debug.getText();

        // Windows text controls need CRLF line breaks
        s += RuntimeOptions.isWindows() ? text.replaceAll("\r|\n", "\r\n").replace("\r\n\r\n", "\r\n") : text;
        // Past 10240 characters, the first 1024 are cut, e.g. 10300 becomes 9276. Only one cut is
        // made per call, so a large append can leave the pane above the limit.
        if (s.length() > 10240) {
            s = s.substring(1024);
        }
        debug.setText(s);
    }
}
