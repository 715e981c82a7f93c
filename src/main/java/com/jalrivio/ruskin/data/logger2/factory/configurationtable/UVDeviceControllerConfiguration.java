/*
 * Holds one controller table (ID 0x0011) of one-byte command and status codes, a PWM level and
 * brightness step sizes, and converts it between several forms. toBytes builds a 32-byte
 * little-endian record, and the raw-data constructor reads that record back. The same values also
 * go out as two JSON layouts and a text dump, and update sets them from a nested map. The binary
 * writer and reader must agree byte for byte, so any field that is added or moved has to change
 * toBytes and parseBytes together.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class UVDeviceControllerConfiguration implements Configuration{

    /**
     * Filler byte written after several one-byte codes and in the trailing padding, so those codes
     * each keep a two-byte slot in the record.
     */
    private static final byte EMPTY = (byte) 0xFF;

    public static final int ID = 0x0011;
    /**
     * PWM bounds; the step limits below are computed from them, so changing either bound moves the
     * step limits too.
     */
    public static final int MAX_PWM_VALUE = 90;
    public static final int MIN_PWM_VALUE = 1;
    /**
     * Derived from the PWM limits: 90 - 1 gives a largest step of 89, and the smallest step equals
     * the smallest PWM value, 1.
     */
    public static final int MAX_STEP_VALUE = MAX_PWM_VALUE - 1;
    public static final int MIN_STEP_VALUE = MIN_PWM_VALUE;

    private short version = 0;
    /**
     * Record length in bytes, written into the record and used by toBytes to size its buffer; the
     * default 32 equals the number of bytes toBytes writes, and parseBytes replaces it with the
     * value read from raw data.
     */
    private byte size = 32;
    private int baud = 0;
    /**
     * Stored signed, so 0xFC is -4 as a byte; getDeviceCode and the JSON and text output widen it
     * back to 252.
     */
    private byte device = (byte) 0xFC;

    private byte statusReportLedsOff = (byte) 0x80;
    private byte statusReportLedsOn = (byte) 0x81;

    private byte commandDisableLeds = (byte) 0x20;
    private byte commandEnableLeds = (byte) 0x21;

    private byte ledsPwm = (byte) 1;

    private byte commandReportLedsStatus = (byte) 0x22;
    private byte commandReportLedDutyCycle = (byte) 0x23;
    private byte commandLedBrightnessIncrease = (byte) 0x24;
    private byte ledBrightnessIncreaseStepSize = (byte) 10;

    private byte commandLedBrightnessDecrease = (byte) 0x25;
    private byte ledBrightnessDecreaseStepSize = (byte) 10;

    public UVDeviceControllerConfiguration(){}

    /**
     * Reads the fields from a record laid out as toBytes writes it; input shorter than the 24
     * bytes parseBytes consumes throws BufferUnderflowException.
     */
    public UVDeviceControllerConfiguration(char[] rawData){
        parseBytes(rawData);
    }

    /**
     * Two tables are equal when every field that hashCode includes matches.
     */
    @Override
    public boolean equals(Object obj) {
        // Exact class check, so an instance of a subclass never equals an instance of this class.
        if(obj == null || (getClass() != obj.getClass())){
            return false;
        }

        final var other = (UVDeviceControllerConfiguration) obj;
        return version == other.version
                && size == other.size
                && baud == other.baud
                && device == other.device
                && statusReportLedsOff == other.statusReportLedsOff
                && statusReportLedsOn == other.statusReportLedsOn
                && commandDisableLeds == other.commandDisableLeds
                && commandEnableLeds == other.commandEnableLeds
                && commandLedBrightnessDecrease == other.commandLedBrightnessDecrease
                && commandLedBrightnessIncrease == other.commandLedBrightnessIncrease
                && commandReportLedDutyCycle == other.commandReportLedDutyCycle
                && commandReportLedsStatus == other.commandReportLedsStatus
                && ledsPwm == other.ledsPwm
                && ledBrightnessDecreaseStepSize == other.ledBrightnessDecreaseStepSize
                && ledBrightnessIncreaseStepSize == other.ledBrightnessIncreaseStepSize;
    }

    public int getBaud(){
        return baud;
    }

    public byte getDecreaseLedBrightnessCommand(){
        return commandLedBrightnessDecrease;
    }

    public byte getDecreaseLedBrightnessStepSize(){
        return ledBrightnessDecreaseStepSize;
    }

    /**
     * Widens the signed byte without sign extension, so a stored 0xFC gives 252, not -4.
     */
    public int getDeviceCode(){
        return Byte.toUnsignedInt(device);
    }

    public byte getIncreaseLedBrightnessCommand(){
        return commandLedBrightnessIncrease;
    }

    public byte getIncreaseLedBrightnessStepSize(){
        return ledBrightnessIncreaseStepSize;
    }

    public byte getLedDisableCommand(){
        return commandDisableLeds;
    }

    public byte getLedDutyCycleReportCommand(){
        return commandReportLedDutyCycle;
    }

    public byte getLedEnableCommand(){
        return commandEnableLeds;
    }

    public byte getLedPulseWidthmodulation(){
        return ledsPwm;
    }

    public byte getLedsOffStatusReportCommand(){
        return statusReportLedsOff;
    }

    public byte getLedsOnStatusReportCommand(){
        return statusReportLedsOn;
    }

    public byte getLedStatusReportCommand(){
        return commandReportLedsStatus;
    }

    @Override
    public int hashCode(){
        // Built from the same fields that equals compares, so equal tables always hash alike.
        return Objects.hash(
            version,
            size,
            baud,
            device,
            statusReportLedsOff,
            statusReportLedsOn,
            statusReportLedsOn,
            statusReportLedsOff,
            commandDisableLeds,
            commandEnableLeds,
            commandLedBrightnessDecrease,
            commandLedBrightnessIncrease,
            commandReportLedDutyCycle,
            commandReportLedsStatus,
            ledsPwm,
            ledBrightnessDecreaseStepSize,
            ledBrightnessIncreaseStepSize
        );
    }

    public void setBaud(int baud){
        this.baud = baud;
    }

    public void setDecreaseLedBrightnessCommand(byte decreaseBrightnessCommand){
        this.commandLedBrightnessDecrease = decreaseBrightnessCommand;
    }

    public void setDecreaseLedBrightnessStepSize(byte stepSize){
        this.ledBrightnessDecreaseStepSize = stepSize;
    }

    /**
     * Takes a raw byte; a code above 127 must be passed as its cast byte, for example (byte) 0xFC.
     */
    public void setDeviceId(byte id){
        device = id;
    }

    public void setIncreaseLedBrightnessCommand(byte increaseBrightnessCommand){
        this.commandLedBrightnessIncrease = increaseBrightnessCommand;
    }

    public void setIncreaseLedBrightnessStepSize(byte stepSize){
        this.ledBrightnessIncreaseStepSize = stepSize;
    }

    public void setLedDisableCommand(byte command){
        commandDisableLeds = command;
    }

    public void setLedDutyCycleReportCommand(byte dutyCycleCommand){
        commandReportLedDutyCycle = dutyCycleCommand;
    }

    public void setLedEnableCommand(byte command){
        commandEnableLeds = command;
    }

    public void setLedPulseWidthmodulation(byte pwm){
        ledsPwm = pwm;
    }

    public void setLedsOffStatusReportCommand(byte statusReportCommand){
        statusReportLedsOff = statusReportCommand;
    }

    public void setLedsOnStatusReportCommand(byte statusReportCommand){
        statusReportLedsOn = statusReportCommand;
    }

    public void setLedStatusReportCommand(byte statusReportCommand){
        this.commandReportLedsStatus = statusReportCommand;
    }

    public char[] toBytes() {
        // The writes below total 32 bytes: an 8-byte header, 12 bytes of codes and filler, 4
        // brightness bytes and 8 padding bytes. The size field must therefore be at least 32 for
        // them to fit, or ByteBuffer throws BufferOverflowException.
        final var buffer = java.nio.ByteBuffer.allocate(size);
        // Little-endian order puts the low byte first in the two-byte version and the four-byte
        // baud, which is the order parseBytes expects.
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(version);
        buffer.putInt(baud);
        buffer.put(size);
        buffer.put(device);
        // Each code followed by EMPTY fills a two-byte slot; parseBytes reads these slots with
        // getShort and keeps only the low, first byte.
        buffer.put(statusReportLedsOff);
        buffer.put(EMPTY);
        buffer.put(statusReportLedsOn);
        buffer.put(EMPTY);
        buffer.put(commandDisableLeds);
        buffer.put(EMPTY);
        // The enable code and the PWM level share one two-byte slot with no filler, so parseBytes
        // reads each of them with get.
        buffer.put(commandEnableLeds);
        buffer.put(ledsPwm);
        buffer.put(commandReportLedsStatus);
        buffer.put(EMPTY);
        buffer.put(commandReportLedDutyCycle);
        buffer.put(EMPTY);
        buffer.put(commandLedBrightnessIncrease);
        buffer.put(ledBrightnessIncreaseStepSize);
        buffer.put(commandLedBrightnessDecrease);
        buffer.put(ledBrightnessDecreaseStepSize);
        // Each of these four puts wraps 0xFF 0xFF, reads it as the short -1 and writes the same
        // two bytes back, which leaves eight bytes of 0xFF padding at offsets 24 to 31.
        buffer.putShort(
            java.nio.ByteBuffer.wrap(
                new byte[]{
                    EMPTY,
                    EMPTY
                }
            )
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .getShort()
        );
        buffer.putShort(
            java.nio.ByteBuffer.wrap(
                new byte[]{
                    EMPTY,
                    EMPTY
                }
            )
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .getShort()
        );
        buffer.putShort(
            java.nio.ByteBuffer.wrap(
                new byte[]{
                    EMPTY,
                    EMPTY
                }
            )
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .getShort()
        );
        buffer.putShort(
            java.nio.ByteBuffer.wrap(
                new byte[]{
                    EMPTY,
                    EMPTY
                }
            )
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .getShort()
        );

        // After 32 writes the position equals the limit; rewinding to zero lets decode see all 32
        // bytes instead of none.
        buffer.rewind();

        // ISO-8859-1 maps each byte from 0 to 255 to the char of the same value, so the char array
        // carries the raw record, one byte per char, into CRC16CCITT.addCRC.
        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(buffer).array());
    }

    @Override
    public JsonNode toJsonNode() {
        // Version-1 JSON includes the table ID and uses all-lowercase keys; byte codes are
        // widened, so 0xFC shows as 252 rather than -4.
        final var root = MAPPER.createObjectNode();

        root.put("id", ID);
        root.put("version", (int) version);
        // Unlike the codes, size is put without widening, so a value above 127 would appear
        // negative.
        root.put("size", size);
        root.put("baud", baud);
        root.put("deviceid", Byte.toUnsignedInt(device));

        final var report = root.putObject("report");
        report.put("ledoff", Byte.toUnsignedInt(statusReportLedsOff));
        report.put("ledon", Byte.toUnsignedInt(statusReportLedsOn));

        final var command = root.putObject("command");
        command.put("disableled", Byte.toUnsignedInt(commandDisableLeds));
        command.put("enableled", Byte.toUnsignedInt(commandEnableLeds));
        command.put("ledstatus", Byte.toUnsignedInt(commandReportLedsStatus));
        command.put("dutycycle", Byte.toUnsignedInt(commandReportLedDutyCycle));
        command.put("brightnessincrease", Byte.toUnsignedInt(commandLedBrightnessIncrease));
        command.put("brightnessdecrease", Byte.toUnsignedInt(commandLedBrightnessDecrease));

        final var value = root.putObject("value");
        value.put("pwm", Byte.toUnsignedInt(ledsPwm));
        value.put("brightnessdecreasestep", Byte.toUnsignedInt(ledBrightnessDecreaseStepSize));
        value.put("brightnessincreasestep", Byte.toUnsignedInt(ledBrightnessIncreaseStepSize));

        return root;
    }

    @Override
    public JsonNode toJsonNodeV2() {
        // Version-2 JSON carries the same values in the same groups as toJsonNode, but it has no
        // ID and uses camelCase keys.
        final var root = MAPPER.createObjectNode();

        root.put("version", (int) version);
        root.put("size", size);
        root.put("baud", baud);
        root.put("deviceId", Byte.toUnsignedInt(device));

        final var report = root.putObject("report");
        report.put("ledOff", Byte.toUnsignedInt(statusReportLedsOff));
        report.put("ledOn", Byte.toUnsignedInt(statusReportLedsOn));

        final var command = root.putObject("command");
        command.put("disableLed", Byte.toUnsignedInt(commandDisableLeds));
        command.put("enableLed", Byte.toUnsignedInt(commandEnableLeds));
        command.put("ledStatus", Byte.toUnsignedInt(commandReportLedsStatus));
        command.put("dutyCycle", Byte.toUnsignedInt(commandReportLedDutyCycle));
        command.put("brightnessIncrease", Byte.toUnsignedInt(commandLedBrightnessIncrease));
        command.put("brightnessDecrease", Byte.toUnsignedInt(commandLedBrightnessDecrease));

        final var value = root.putObject("value");
        value.put("pwm", Byte.toUnsignedInt(ledsPwm));
        value.put("brightnessDecreaseStep", Byte.toUnsignedInt(ledBrightnessDecreaseStepSize));
        value.put("brightnessIncreaseStep", Byte.toUnsignedInt(ledBrightnessIncreaseStepSize));

        return root;
    }

    @Override
    public String toString(){
        final var output = new StringBuilder();

        output.append("---- Table ")
                .append(ID)
                .append("----")
                .append("\n");

        output.append("Version:  ")
                .append(version)
                .append("\n");

        output.append("Baud:     ")
                .append(baud)
                .append("\n");

        // The number is widened, while UVDeviceConfiguration.getDeviceName receives the raw signed
        // byte.
        output.append("Device:   ")
                .append(Byte.toUnsignedInt(device))
                .append("(")
                .append(UVDeviceConfiguration.getDeviceName(device))
                .append(")")
                .append("\n");

        output.append("Status  - Off:          ")
                .append(Byte.toUnsignedInt(statusReportLedsOff))
                .append("\n");

        output.append("Status  - On:           ")
                .append(Byte.toUnsignedInt(statusReportLedsOn))
                .append("\n");

        output.append("Command - Enable:       ")
                .append(Byte.toUnsignedInt(commandEnableLeds))
                .append("\n");

        output.append("Command - Disable:      ")
                .append(Byte.toUnsignedInt(commandDisableLeds))
                .append("\n");

        output.append("Command - +Brightness:  ")
                .append(Byte.toUnsignedInt(commandLedBrightnessIncrease))
                .append("\n");

        output.append("Command - -Brightness:  ")
                .append(Byte.toUnsignedInt(commandLedBrightnessDecrease))
                .append("\n");

        output.append("Report  - Status:       ")
                .append(Byte.toUnsignedInt(commandReportLedsStatus))
                .append("\n");

        output.append("Report  - Duty cycle:   ")
                .append(Byte.toUnsignedInt(commandReportLedDutyCycle))
                .append("\n");

        output.append("Size    - +Brightness:  ")
                .append(Byte.toUnsignedInt(ledBrightnessIncreaseStepSize))
                .append("\n");

        output.append("Size    - -Brightness:  ")
                .append(Byte.toUnsignedInt(ledBrightnessDecreaseStepSize))
                .append("\n");

        output.append("Size    - PWM:  ")
                .append(Byte.toUnsignedInt(ledsPwm))
                .append("\n");

        return output.toString();
    }

    /**
     * Applies a nested map shaped like toJsonNode's output, except that the device comes from the
     * key "code", not "deviceid". Each value must be an Integer or the cast throws
     * ClassCastException, and each is cut to its low bits, so 300 becomes (byte) 44. The maps
     * under "report", "command" and "value" must be present, or NullPointerException is thrown.
     * Absent top-level keys fall back to version 1, baud 0 and device 0xFC.
     */
    public void update(Map<String, Object> values){
        version = ((Integer) values.getOrDefault("version", 1)).shortValue();
        baud = (int) values.getOrDefault("baud", 0x0000);
        device = ((Integer) values.getOrDefault("code", 0xFC)).byteValue();

        final var report = (Map<String, Object>) values.get("report");
        statusReportLedsOff = ((Integer) report.getOrDefault("ledoff", 1)).byteValue();
        statusReportLedsOn = ((Integer) report.getOrDefault("ledon", 1)).byteValue();

        final var command = (Map<String, Object>) values.get("command");
        commandDisableLeds = ((Integer) command.getOrDefault("disableled", 1)).byteValue();
        commandEnableLeds = ((Integer) command.getOrDefault("enableled", 1)).byteValue();
        commandReportLedsStatus = ((Integer) command.getOrDefault("ledstatus", 1)).byteValue();
        commandReportLedDutyCycle = ((Integer) command.getOrDefault("dutycycle", 1)).byteValue();
        commandLedBrightnessIncrease = ((Integer) command.getOrDefault("brightnessincrease", 1)).byteValue();
        commandLedBrightnessDecrease = ((Integer) command.getOrDefault("brightnessdecrease", 1)).byteValue();

        final var value = (Map<String, Object>) values.get("value");
        ledsPwm = ((Integer) value.getOrDefault("pwm", 1)).byteValue();
        ledBrightnessIncreaseStepSize = ((Integer) value.getOrDefault("brightnessincreasestep", 10)).byteValue();
        ledBrightnessDecreaseStepSize = ((Integer) value.getOrDefault("brightnessdecreasestep", 10)).byteValue();
    }

    /**
     * Reads the toBytes layout from offset 0 and stops after 24 bytes, so the padding and anything
     * after it, such as a CRC, are never read.
     */
    private void parseBytes(char[] rawData){
        // ISO-8859-1 turns each char back into one byte of the same value, reversing the decode in
        // toBytes.
        final var buffer = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(rawData));
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);

        version = buffer.getShort();
        baud = buffer.getInt();
        size = buffer.get();
        device = buffer.get();

        // getShort consumes a code together with its filler byte; with little-endian order the
        // code is the low byte, which the cast keeps.
        statusReportLedsOff = (byte) buffer.getShort();
        statusReportLedsOn = (byte) buffer.getShort();

        commandDisableLeds = (byte) buffer.getShort();
        // The enable code and PWM share a slot without filler, so each takes a single get.
        commandEnableLeds = buffer.get();

        ledsPwm = buffer.get();

        commandReportLedsStatus = (byte) buffer.getShort();
        commandReportLedDutyCycle = (byte) buffer.getShort();

        commandLedBrightnessIncrease = buffer.get();
        ledBrightnessIncreaseStepSize = buffer.get();
        commandLedBrightnessDecrease = buffer.get();
        ledBrightnessDecreaseStepSize = buffer.get();
    }
}
