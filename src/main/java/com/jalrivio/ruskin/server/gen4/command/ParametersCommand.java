/*
 * Reads and writes the logger's parameters settings, either all at once through L2Parameters or
 * one key at a time. Each single-value reader asks only for its key and parses the reply with
 * Double.parseDouble. A non-numeric value raises NumberFormatException, and a missing key passes
 * null, which raises NullPointerException. Each single-value writer goes through update(transport,
 * key, value, online), which sends a one-entry map with the double rendered by String.valueOf.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.List;
import java.util.Map;

public class ParametersCommand extends Gen4Command {

    public static L2Parameters read(final CommandTransport transport) throws InstrCommException {
        // Fetches every parameter in one request and leaves interpretation of the map to
        // L2Parameters.
        return new L2Parameters(transport.readMapFromLogger("parameters", true));
    }

    public static double readAltitude(final CommandTransport transport) throws NumberFormatException, InstrCommException {
        // A reply of altitude=12.5 returns 12.5. Here, as in every reader below, the key requested
        // and the key read back are the same string.
        return Double.parseDouble(transport.readMapFromLogger("parameters", List.of("altitude"), false).get("altitude"));
    }

    public static double readAtmosphere(final CommandTransport transport) throws NumberFormatException, InstrCommException {
        return Double.parseDouble(transport.readMapFromLogger("parameters", List.of("atmosphere"), false).get("atmosphere"));
    }

    public static double readAvgSoundSpeed(final CommandTransport transport) throws NumberFormatException, InstrCommException {
        return Double.parseDouble(transport.readMapFromLogger("parameters", List.of("avgsoundspeed"), false).get("avgsoundspeed"));
    }

    public static double readDensity(final CommandTransport transport) throws NumberFormatException, InstrCommException {
        return Double.parseDouble(transport.readMapFromLogger("parameters", List.of("density"), false).get("density"));
    }

    public static double readPressure(final CommandTransport transport) throws NumberFormatException, InstrCommException {
        return Double.parseDouble(transport.readMapFromLogger("parameters", List.of("pressure"), false).get("pressure"));
    }

    public static double readSalinity(final CommandTransport transport) throws NumberFormatException, InstrCommException {
        return Double.parseDouble(transport.readMapFromLogger("parameters", List.of("salinity"), false).get("salinity"));
    }

    public static double readSpecificConductivityTemperatureCoefficient(final CommandTransport transport)
            throws NumberFormatException, InstrCommException {
        // Uses the same speccondtempco key that updateSpecificConductivityTemperatureCorrection
        // writes.
        return Double
                .parseDouble(transport.readMapFromLogger("parameters", List.of("speccondtempco"), false).get("speccondtempco"));
    }

    public static double readTemperature(final CommandTransport transport) throws NumberFormatException, InstrCommException {
        return Double.parseDouble(transport.readMapFromLogger("parameters", List.of("temperature"), false).get("temperature"));
    }

    public static boolean update(final CommandTransport transport, final L2Parameters parameters, final boolean online)
            throws InstrCommException {
        // Sends whatever map getInstrumentParameters supplies as a single write and returns that
        // write's boolean.
        return transport.writeToLogger("parameters", parameters.getInstrumentParameters(), online, true);
    }

    public static boolean update(final CommandTransport transport, final String key, final String value, final boolean online)
            throws InstrCommException {
        // Map.of throws NullPointerException for a null key or value, before anything is sent.
        return transport.writeToLogger("parameters", Map.of(key, value), online, true);
    }

    public static boolean updateAltitude(final CommandTransport transport, final double altitude, final boolean online)
            throws InstrCommException {
        // String.valueOf formats the double: 12.5 becomes "12.5", while 10000000.0 becomes
        // "1.0E7".
        return update(transport, "altitude", String.valueOf(altitude), online);
    }

    public static boolean updateAtmosphere(final CommandTransport transport, final double atmosphere, final boolean online)
            throws InstrCommException {
        return update(transport, "atmosphere", String.valueOf(atmosphere), online);
    }

    public static boolean updateAvgSoundSpeed(final CommandTransport transport, final double avgSoundspeed, final boolean online)
            throws InstrCommException {
        return update(transport, "avgsoundspeed", String.valueOf(avgSoundspeed), online);
    }

    public static boolean updateDensity(final CommandTransport transport, final double density, final boolean online)
            throws InstrCommException {
        return update(transport, "density", String.valueOf(density), online);
    }

    public static boolean updatePressure(final CommandTransport transport, final double pressure, final boolean online)
            throws InstrCommException {
        return update(transport, "pressure", String.valueOf(pressure), online);
    }

    public static boolean updateSalinity(final CommandTransport transport, final double salinity, final boolean online)
            throws InstrCommException {
        return update(transport, "salinity", String.valueOf(salinity), online);
    }

    public static boolean updateSpecificConductivityTemperatureCorrection(final CommandTransport transport,
            final double speccondtempco, final boolean online) throws InstrCommException {
        // Writes speccondtempco, the key that readSpecificConductivityTemperatureCoefficient
        // reads.
        return update(transport, "speccondtempco", String.valueOf(speccondtempco), online);
    }

    public static boolean updateTemperature(final CommandTransport transport, final double temperature, final boolean online)
            throws InstrCommException {
        return update(transport, "temperature", String.valueOf(temperature), online);
    }
}
