/*
 * Shows a window that records each event delivered through EventManager's post and send while this
 * dialog is the registered monitor, keeping the newest 200 in memory. logEvent adds an EventEntry
 * at the head, drops the oldest past the cap and schedules refreshDisplay on the UI thread.
 * refreshDisplay filters the list by the search text and passes a new list to the table viewer.
 * Rows are coloured by delivery type and by time taken, and a double-click shows the payload's
 * text in a modal window. The monitor is held in a static field of EventManager, so a newly
 * registered dialog replaces the previous one.
 */
package com.jalrivio.ruskin.common.events;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * GUI debugging tool for the event manager.
 */
public class EventMonitorDialog implements EventMonitor {

    // Maximum number of events stored in memory.
    private static final int MAX_EVENTS = 200;

    /**
     * Font for the Time cell of entries that took more than 250 ms.
     */
    private Font boldFont = new Font(Display.getDefault(), "Arial", 10, SWT.BOLD);
    /**
     * Newest entry first; after each logEvent it holds at most MAX_EVENTS entries.
     */
    private final LinkedList<EventEntry> events = new LinkedList<>();
    private Text filterBox;
    private Font font = new Font(Display.getDefault(), "Arial", 10, SWT.NORMAL);
    /**
     * Background for asynchronous entries of 250 ms or less; released by the shell's dispose
     * listener.
     */
    private Color paleGreen = new Color(Display.getDefault(), 200, 255, 200);
    /**
     * Background for synchronous entries of 250 ms or less.
     */
    private Color paleOrange = new Color(Display.getDefault(), 255, 230, 180);
    private final Shell shell;
    private TableViewer viewer;

    /**
     * Lays out the filter box, the table and the button bar top to bottom in one grid column. It
     * registers as the monitor only after the viewer and filter box exist, because logEvent
     * schedules refreshDisplay, which reads both.
     */
    public EventMonitorDialog(Display display, Point point) {
        shell = new Shell(display, SWT.SHELL_TRIM);
        // Reuses the icons of the active workbench window, so this constructor expects such a
        // window to be open.
        shell.setImages(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getImages());
        shell.setText("Event Monitor");
        shell.setLayout(new GridLayout(1, false));
        shell.setSize(1000, 500);

        shell.addListener(SWT.Dispose, e -> {
            paleGreen.dispose();
            paleOrange.dispose();
        });

        // Filter box
        filterBox = new Text(shell, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH);
        filterBox.setMessage("Filter by topic or data...");
        filterBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        viewer = new TableViewer(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        // The table is the only control that grabs vertical space, so it fills whatever height the
        // filter box and button bar leave.
        viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createColumns();
        // Lets refreshDisplay pass a plain List to setInput.
        viewer.setContentProvider(ArrayContentProvider.getInstance());

        // Every change to the search text filters the stored entries again.
        filterBox.addModifyListener(e -> refreshDisplay());

        // Click an entry to display the payload onscreen.
        viewer.addDoubleClickListener(e -> {
            IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
            // getFirstElement gives null when nothing is selected, hence the check below.
            EventEntry entry = (EventEntry) sel.getFirstElement();
            if (entry != null) {
                showEventDetails(entry);
            }
        });

        Composite buttonBar = new Composite(shell, 0);
        buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Clear grabs the spare width and aligns right, which pushes both buttons to the right
        // edge.
        buttonBar.setLayout(new GridLayout(2, false));

        Button clearBtn = new Button(buttonBar, SWT.PUSH);
        clearBtn.setText("Clear");
        clearBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        clearBtn.addListener(SWT.Selection, e -> clearEvents());

        Button closeBtn = new Button(buttonBar, SWT.PUSH);
        closeBtn.setText("Close");
        closeBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        closeBtn.addListener(SWT.Selection, e -> close());

        // Register as the current event monitor.
        EventManager.setEventMonitor(this);

        shell.open();
    }

    /**
     * Clears EventManager's static monitor, so later post and send calls no longer reach logEvent.
     */
    public void close() {
        EventManager.setEventMonitor(null);
    }

    /**
     * Drops all stored entries and redraws an empty table.
     */
    private void clearEvents() {
        events.clear();
        refreshDisplay();
    }

    /**
     * EventManager calls this after each post or send returns, with timeTaken being the
     * milliseconds spent in that call. A null topic falls back to the event's class name. With 200
     * entries already stored, the new entry becomes the first and the oldest is removed, which
     * leaves 200.
     */
    @Override
    public void logEvent(Object event, String topic, boolean isSynchronous, long timeTaken) {
        EventEntry e = new EventEntry();
        e.timestamp = System.currentTimeMillis();
        e.sync = isSynchronous;
        // Strip the path prefix from the topic - it's irrelevant.
        e.topic = (topic != null ? topic.substring(28) : event.getClass().getSimpleName());
        e.payload = event;
        e.timeTaken = timeTaken;
        events.addFirst(e); // newest first
        if (events.size() > MAX_EVENTS) {
            events.removeLast();
        }
        // Queued with asyncExec because the caller may not be on the UI thread, and the viewer
        // must only be touched there.
        Display.getDefault().asyncExec(this::refreshDisplay);
    }

    /**
     * All five columns use getBackgroundColour, so each row gets one colour across the whole
     * table.
     */
    private void createColumns() {
        {
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
            col.getColumn().setText("Timestamp");
            col.getColumn().setWidth(150);
            col.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public Color getBackground(Object element) {
                    return getBackgroundColour((EventEntry) element);
                }

                @Override
                public String getText(Object element) {
                    // Shows raw milliseconds since the epoch, without formatting.
                    return String.valueOf(((EventEntry) element).timestamp);
                }
            });
        }

        {
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE); // TODO: center horizontal
            col.getColumn().setText("Type");
            col.getColumn().setWidth(60);
            col.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public Color getBackground(Object element) {
                    return getBackgroundColour((EventEntry) element);
                }

                @Override
                public String getText(Object element) {
                    return ((EventEntry) element).sync ? "sync" : "async";
                }
            });
        }

        {
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
            col.getColumn().setText("Topic");
            col.getColumn().setWidth(300);
            col.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public Color getBackground(Object element) {
                    return getBackgroundColour((EventEntry) element);
                }

                @Override
                public String getText(Object element) {
                    return ((EventEntry) element).topic;
                }
            });
        }

        {
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
            col.getColumn().setText("Data");
            col.getColumn().setWidth(300);
            col.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public Color getBackground(Object element) {
                    return getBackgroundColour((EventEntry) element);
                }

                @Override
                public String getText(Object element) {
                    // Shows only the payload's class name; double-clicking the row shows its full
                    // text.
                    return ((EventEntry) element).payload.getClass().getSimpleName();
                }
            });
        }

        {
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
            col.getColumn().setText("Time");
            col.getColumn().setWidth(80);
            col.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public Color getBackground(Object element) {
                    return getBackgroundColour((EventEntry) element);
                }

                @Override
                public Font getFont(Object element) {
                    // Uses the same 250 ms threshold that turns the row background red.
                    return ((EventEntry) element).timeTaken > 250L ? boldFont : font;
                }

                @Override
                public String getText(Object element) {
                    return (((EventEntry) element).timeTaken + " ms");
                }
            });
        }
    }

    /**
     * Update the viewer with the current set of data.
     */
    private void refreshDisplay() {
        // Refreshes still queued after the shell is disposed return here without touching widgets.
        if (viewer.getControl().isDisposed()) {
            return;
        }
        // Matching ignores case and an empty filter keeps every entry. For example, "cal" matches
        // any entry whose topic or payload text contains "Cal" or "CAL".
        String filteredText = filterBox.getText().trim().toLowerCase();
        // The stream keeps the newest-first order of events.
        final List<EventEntry> filtered = events.stream()
                .filter(e -> (filteredText.isEmpty() ||
                		e.topic.toLowerCase().contains(filteredText) ||
                        String.valueOf(e.payload).toLowerCase().contains(filteredText)
                		))
                .collect(Collectors.toList());
        // Queued again so that setInput and refresh run on the UI thread.
        Display.getDefault().asyncExec(() -> {
            viewer.setInput(filtered);
            viewer.refresh();
        });
    }

    private void showEventDetails(EventEntry e) {
        // The detail window is modal to this dialog. String.valueOf turns a null payload into the
        // text "null".
        Shell detail = new Shell(shell, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
        detail.setText("Event Details - " + e.topic);
        detail.setLayout(new FillLayout());

        StyledText st = new StyledText(detail, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        st.setText(String.valueOf(e.payload)); // TODO find a better way to display
        detail.setSize(600, 400);

        detail.open();
    }

    /**
     * Time is checked before delivery type. A synchronous event taking 300 ms is shown red, while
     * one taking 100 ms is pale orange.
     */
    protected Color getBackgroundColour(EventEntry entry) {
        if (entry.timeTaken > 250L) {
            return Display.getDefault().getSystemColor(SWT.COLOR_RED);
        } else {
            return entry.sync ? paleOrange : paleGreen;
        }
    }

    /**
     * Internal class for storing event and typing data.
     */
    public static class EventEntry {
        /**
         * The event object that EventManager passed to logEvent.
         */
        public Object payload;
        public boolean sync;
        public long timestamp;
        public long timeTaken;

        public String topic;

        public EventEntry() {
        }

        /**
         * Strips the topic prefix in the same way as logEvent, but has no fallback for a null
         * topic.
         */
        public EventEntry(long timestamp, boolean async, String topic, Object payload, long timeTaken) {
            this.timestamp = timestamp;
            this.sync = async;
            this.topic = topic.substring(28);
            this.payload = payload;
            this.timeTaken = timeTaken;
        }
    }
}
