/*
 * Adapts the instrument's IPortIO to the library's Transport interface so library commands travel
 * over the existing port. Only line-based receive is supported, and byte-count receive and stream
 * access throw UnsupportedOperationException. open and close do nothing and leave the port as it
 * is, and isOpen reflects the port's own state.
 */
package com.jalrivio.ruskin.server.gen4.oph;

import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.transport.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class PortIOTransport implements Transport {

    /**
     * Lazily matches text up to the first line ending, whether CR LF, CR or LF, so one read
     * returns one line.
     */
    private static final String LINE_PATTERN = ".*?(?:\r\n|\r|\n)";

    private final IPortIO portIO;
    private final String name;

    PortIOTransport(IPortIO portIO, String name) {
        this.portIO = portIO;
        this.name = name;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
        // Sends pending output before discarding unread input, so later reads see only replies to
        // new commands.
        portIO.drainTransmitter();
        portIO.purgeReceiver();
    }

    @Override
    public void transmit(byte[] data) {
        portIO.transmit(data);
    }

    @Override
    public void transmit(String data) {
        portIO.transmit(data);
    }

    @Override
    public String receiveLine(long timeout) throws IOException {
        // The long timeout is narrowed to int, so values beyond Integer.MAX_VALUE wrap.
        String line = portIO.readRegExp(LINE_PATTERN, (int) timeout);

        // A null match is treated as a timeout and surfaces as an IOException.
        if (line == null) {
            throw new IOException("Timed out waiting for response from passthrough sensor");
        }

        return line;
    }

    @Override
    public byte[] receive(int length, long timeout) {
        throw new UnsupportedOperationException(
                "byte-count receive not supported on PortIO-backed transport");
    }

    @Override
    public boolean isOpen() {
        return !portIO.isClosed();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InputStream getInputStream() {
        throw new UnsupportedOperationException(
                "stream access not supported on PortIO-backed transport");
    }

    @Override
    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException(
                "stream access not supported on PortIO-backed transport");
    }
}
