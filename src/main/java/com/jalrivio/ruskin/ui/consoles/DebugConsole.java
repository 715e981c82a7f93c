/*
 * Shows log4j output from the "com.jalrivio.ruskin" logger in a console, with one coloured stream
 * per level and an option to drop each line's prefix. The inner LevelAppender is attached in the
 * constructor and removed in dispose. It stores every accepted event in a buffer and forwards it
 * to the UI thread, where the event is formatted with the full or message-only layout and written
 * to the stream for its level. Changing the prefix option clears the console and replays the
 * buffered events with the new layout.
 */
package com.jalrivio.ruskin.ui.consoles;

import com.jalrivio.ruskin.common.Log4JLogger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class DebugConsole extends MessageConsole {

    public static final String ID = "com.jalrivio.ruskin.ui.console.debug";

    private static final Logger LOGGER = Logger.getLogger("com.jalrivio.ruskin");

    private static final int BUFFER_CAPACITY = 5000;

    private final Layout fullLayout = Log4JLogger.getApplicationLayout();
    private final Layout messageLayout = new EnhancedPatternLayout("%m%n");
    /**
     * Keeps accepted events so rerender can redraw them; it is built with a capacity of 5000.
     */
    private final ConsoleEventBuffer<LoggingEvent> buffer = new ConsoleEventBuffer<>(BUFFER_CAPACITY);

    private final Map<Level, MessageConsoleStream> streams = new HashMap<>();
    private final Map<Level, OutputStreamWriter> writers = new HashMap<>();

    private volatile boolean hidePrefix = false;

    private final LevelAppender appender = new LevelAppender();

    public DebugConsole() {
        super("Debug", null);
        // Bounds how much text the console document keeps: once it grows past the high mark, it is
        // trimmed back to the low mark.
        setWaterMarks(0x020000, 0x040000);

        // The two arrays pair by index, so TRACE is grey, DEBUG dark magenta and so on up to FATAL
        // in dark red. Events at any other level find no stream and are not shown.
        Level[] levels = new Level[] { Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL };
        int[] colours = new int[] { SWT.COLOR_GRAY, SWT.COLOR_DARK_MAGENTA, SWT.COLOR_BLUE, SWT.COLOR_DARK_YELLOW, SWT.COLOR_RED, SWT.COLOR_DARK_RED };

        for (int i = 0; i < levels.length; i++) {
            Level level = levels[i];
            int colour = colours[i];
            MessageConsoleStream stream = newMessageStream();
            streams.put(level, stream);
            writers.put(level, new OutputStreamWriter(stream, StandardCharsets.UTF_8));
            stream.setColor(Display.getDefault().getSystemColor(colour));
        }

        LOGGER.addAppender(appender);
    }

    public boolean isHidePrefix() {
        return hidePrefix;
    }

    public void setHidePrefix(boolean hide) {
        // Returning on an unchanged value avoids clearing and replaying the whole console for
        // nothing.
        if (hide == hidePrefix) {
            return;
        }
        hidePrefix = hide;
        rerender();
    }

    @Override
    protected void dispose() {
        LOGGER.removeAppender(appender);
        for (Map.Entry<Level, MessageConsoleStream> entry : streams.entrySet()) {
            try {
                writers.get(entry.getKey()).close();
                streams.get(entry.getKey()).close();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        writers.clear();
        streams.clear();
        super.dispose();
    }

    private void rerender() {
        // Runs on the UI thread, so each replayed dispatch writes at once and the replay follows
        // the clear in order.
        Display.getDefault().asyncExec(() -> {
            clearConsole();
            for (LoggingEvent event : buffer.snapshot()) {
                appender.dispatch(event);
            }
        });
    }

    private final class LevelAppender extends ConsoleAppender {

        LevelAppender() {
            super(Log4JLogger.getApplicationLayout());
        }

        @Override
        public void append(LoggingEvent event) {
            try {
                if (super.closed || !checkEntryConditions() || !isAsSevereAsThreshold(event.getLevel())) {
                    return;
                }

                // Events are buffered even before the workbench is running, so early events appear
                // after a later rerender.
                buffer.add(event);
                if (!PlatformUI.isWorkbenchRunning()) {
                    return;
                }
                dispatch(event);
            } catch (Exception e) {
                // ignored
            }
        }

        protected boolean shouldFlush(LoggingEvent event) {
            return true;
        }

        void dispatch(LoggingEvent event) {
            // Calls from non-UI threads are queued on the display; on the UI thread the event is
            // written straight away.
            if (Display.getCurrent() == null) {
                Display.getDefault().asyncExec(() -> streamAppend(event));
            } else {
                streamAppend(event);
            }
        }

        private void streamAppend(LoggingEvent event) {
            try {
                // isAttached is false once dispose has removed the appender, so queued writes that
                // arrive after disposal are dropped.
                if (super.closed || !LOGGER.isAttached(this) || !PlatformUI.isWorkbenchRunning()) {
                    return;
                }
                MessageConsoleStream stream = streams.get(event.getLevel());
                Writer writer = writers.get(event.getLevel());
                if (writer == null || stream == null || stream.isClosed()) {
                    return;
                }
                // The one appender is re-pointed at the level's writer and the current layout
                // before each event, which holds together because all writes happen on the UI
                // thread.
                setLayout(hidePrefix ? messageLayout : fullLayout);
                setWriter(writer);
                super.append(event);
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
