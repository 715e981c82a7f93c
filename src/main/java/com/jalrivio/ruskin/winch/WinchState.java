package com.jalrivio.ruskin.winch;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.ChartableMarkerReceivedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchConfigurationReceivedEvent;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.winch.response.BaseWinchResponse;
import com.jalrivio.ruskin.winch.response.PingResponse;
import com.jalrivio.ruskin.winch.response.StatusWords;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * State representation for a Winch.
 */
public class WinchState {

    private boolean drumLimitOverrideActive;
    /**
     * These volatile fields may be read from threads other than the one that writes them. The
     * remaining fields carry no such guarantee.
     */
    private volatile boolean limitSwitchLeft;
    private volatile boolean limitSwitchRight;
    private boolean winchInitialized;
    private boolean configurationModeActive;
    private boolean spindleGoingLeft;
    /**
     * Starts as 1, so a new state reports PC control until told otherwise.
     */
    private int controlledBy = 1;
    private boolean wireError;
    private boolean genericError;
    private float spoolerOffset;
    private volatile float cableLength;
    private volatile float cableDiameter;
    private volatile float cableOffset;
    private float lowSpeedDown;
    private float lowSpeedUp;
    private float highSpeedDown;
    private float highSpeedUp;

    /**
     * Stored as a 16-bit value, matching the two bytes written in the ping reply.
     */
    private short statusWords = 0;
    private volatile float velocity = 0;
    private volatile float position = 0;

    private float creepDistance;
    private float creepSpeed;
    private float drumWidth;
    private int drumDiameter;
    private short minimumNumberOfWindings;
    private short winchType;
    private short winchVersion;
    private short protocolVersion;
    private short softwareVersion;
    private short spindleSpeed;
    private float spindlePosition;
    private int spindleOffset;
    private short commandTimeout;

    private boolean isConnected;
    private long lastPingResponse;
    private Winch winch;
    private volatile boolean cableLengthSet;
    private volatile boolean drumWidthSet;
    private volatile boolean manualSpeedsSet;
    private volatile boolean versionInfoSet;
    private boolean isSimulated;

    /**
     * Default constructor.
     */
    public WinchState() {
    }

    /**
     * Constructor with winch as parameter.
     * @param winch .
     */
    public WinchState(Winch winch) {
        // The winch may be null when the default constructor is used. It is passed as is in the
        // configuration event.
        this.winch = winch;
    }

    public void enableDrumLimitSwitchOverride(boolean enable) {
        drumLimitOverrideActive = enable;
    }

    /**
     * @return The cable diameter.
     */
    public float getCableDiameter() {
        return cableDiameter;
    }

    /**
     * @return The cable length.
     */
    public float getCableLength() {
        return cableLength;
    }

    /**
     * @return The cable offset.
     */
    public float getCableOffset() {
        return cableOffset;
    }

    /**
     * @return Timeout of the last command set by the winch.
     */
    public short getCommandTimeout() {
        return commandTimeout;
    }

    /**
     * @return The controlling agency of the winch.
     * 1 - PC
     * 2 - Manual
     * 3 - Hydraulics
     */
    public int getControlledBy() {
        return controlledBy;
    }

    /**
     * @return The CreepDistance.
     */
    public float getCreepDistance() {
        return creepDistance;
    }

    /**
     * @return The CreepSpeed.
     */
    public float getCreepSpeed() {
        return creepSpeed;
    }

    /**
     * @return The diameter of the drum.
     */
    public int getDrumDiameter() {
        return drumDiameter;
    }

    /**
     * @return The width of the drum.
     */
    public float getDrumWidth() {
        return drumWidth;
    }

    /**
     * @return The status of the error flag.
     */
    public byte getErrorFlags() {
          // Bit 0 is the generic error and bit 1 is the wire error, the same bits setErrorFlags
          // reads.
          BitSet bits = new BitSet(8);
          bits.set(0, genericError);
          bits.set(1, wireError);
      // Arrays.copyOf pads to one byte because toByteArray() returns an empty array when both
      // errors are false. In that case the result is 0.
      return Arrays.copyOf(bits.toByteArray(), 1)[0];
    }

    /**
     * @return The status of the Generic Error.
     */
    public boolean getGenricError() {
        return  genericError;
    }

    /**
     * @return The SpeedDown at high speed.
     */
    public float getHighSpeedDown() {
        return highSpeedDown;
    }

    /**
     * @return The SpeedUp at high speed.
     */
    public float getHighSpeedUp() {
        return highSpeedUp;
    }

    /**
     * @return Epoc time of last response for pingHandler was received.
     */
    public long getLastPingResponse() {
        return lastPingResponse;
    }

    /**
     * @return The Status of the left limit switch.
     */
    public boolean getLimitSwitchLeft() {
        return limitSwitchLeft;
    }

    /**
     * @return The Status of the right limit switch.
     */
    public boolean getLimitSwitchRight() {
        return limitSwitchRight;
    }

    /**
     * @return The SpeedDown at low speed.
     */
    public float getLowSpeedDown() {
        return lowSpeedDown;
    }

    /**
     * @return The SpeedUp at low speed.
     */
    public float getLowSpeedUp() {
        return lowSpeedUp;
    }

    /**
     * @return The minimum number of windings.
     */
    public short getMinimumNumberOfWindings() {
        return minimumNumberOfWindings;
    }

    /**
     * @return The controlling agency for the winch.
     * 1 - Pc
     * 2 - Manual
     * 3 - Hydraulics
     */
    public String getMode() {

        // Any value other than 1 or 2 is reported as hydraulics. setControlledBy only admits 3
        // beyond those.
        if (controlledBy == 1) {
            return Messages.WinchState_COMPUTER_CONTROLLED;
        } else if (controlledBy == 2) {
            return Messages.WinchState_MANUAL_CONTROLLED;
        } else {
            return Messages.WinchState_HYDRAULICS_CONTROLLED;
        }
    }

    /**
     * @return True if winch is controlled from Pc.
     */
    public boolean isPcControlled() {
        if (controlledBy == 1) {
            return true;
        }
        return false;
    }

    /**
     * Creates a base winch response message to ping command.
     * @return .
     */
    public BaseWinchResponse getPingResponse() {
        // Builds a 26-byte reply. Byte 0 and bytes 19 to 20 stay zero. Bytes 1 to 2 hold the
        // status and error flags, and 3 to 4 the status words. Bytes 5 to 8 hold velocity, 9 to 12
        // spindle position and 13 to 16 position. Bytes 17 to 18 hold spindle offset, and 21 to 24
        // hold position again. Byte 25 stays zero.
        byte[] bytes = new byte[26];
        bytes[1] = getStatusFlags();
        bytes[2] = getErrorFlags();
        // The status words go high byte first, so 0x1234 becomes 0x12 then 0x34.
        bytes[3] = (byte) (statusWords >> 8);
        bytes[4] = (byte) statusWords;
        // The signed velocity is sent here, not the absolute value returned by getVelocity.
        System.arraycopy(Datagram.getBytes(velocity), 0, bytes, 5, 4);
        System.arraycopy(Datagram.getBytes(spindlePosition), 0, bytes, 9, 4);
        System.arraycopy(Datagram.getBytes(position), 0, bytes, 13, 4);
        // Only the low 16 bits of spindleOffset are sent, high byte first. For example, 0x10203 is
        // sent as 0x02, 0x03.
        bytes[17] = (byte) (spindleOffset >> 8);
        bytes[18] = (byte) spindleOffset;
        System.arraycopy(Datagram.getBytes(position), 0, bytes, 21, 4);
        return new PingResponse(bytes);
    }

    /**@return position of the winch.*/
    public float getPosition()
    {
        return position;
    }

    /**
     * @return Protocol version.
     */
    public short getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Returns the ready state of the winch.
     * @return true if the winch is initialized and connected.
     */
    public boolean getReadyState() {
        // Both conditions are needed, so a winch that is connected but not initialized is not
        // ready.
        if (winchInitialized && isConnected) {
            return true;
        }
        return  false;
    }

    /**
     * @return Software version.
     */
    public short getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * @return Spindle position.
     */
    public float getSpindlePosition() {
        return spindlePosition;
    }

    /**
     * @return Spindle speed.
     */
    public short getSpindleSpeed() {
        return spindleSpeed;
    }

    /**
     * @return Spindle offset.
     */
    public int getSpindleOffset() {
        return spindleOffset;
    }

    /**
     * @return Spooling offset.
     */
    public float getSpoolerOffset() {
        return spoolerOffset;
    }

    /**
     * Creates status of various parameters.
     * @return Status bit.
     */
    public byte getStatusFlags() {
        // Layout, high to low: 7 override, 6 left switch, 5 inverted right switch, 4 initialized,
        // 3 configuration mode, 2 spindle going left, 1 and 0 controller. For example, PC control
        // (1) with every flag false gives bit 5 and bit 0, so the byte is 0x21.
        BitSet bits = new BitSet(8);
        bits.set(7, drumLimitOverrideActive);
        bits.set(6, limitSwitchLeft);
        bits.set(5, !limitSwitchRight);
        bits.set(4, winchInitialized);
        bits.set(3, configurationModeActive);
        bits.set(2, spindleGoingLeft);
        // Bits 1 and 0 together hold the controller number: 1 is 01, 2 is 10 and 3 is 11.
        // setStatusFlags reads them back with statusFlags & 0x03.
        bits.set(1, controlledBy == 2 || controlledBy == 3);
        bits.set(0, controlledBy == 1 || controlledBy == 3);
        // BitSet.toByteArray() drops trailing zero bytes, so the result is empty when no bit is
        // set. The first element exists only if at least one bit is set.
        return bits.toByteArray()[0];
    }

    /**
     * @return List of status words.
     */
    public List<String> getStatusWords() {
        return StatusWords.getStatusWords(statusWords);
    }

    /**
     * @return Absolute velocity of the Winch.
     */
    public float getVelocity() {
        // The sign of the stored velocity is dropped here, while toString and the ping reply keep
        // it.
        return Math.abs(velocity);
    }

    public Winch getWinch() {
        return winch;
    }

    /**
     * @return Winch type.
     */
    public short getWinchType() {
        return winchType;
    }

    /**
     * @return Winch version.
     */
    public short getWinchVersion() {
        return winchVersion;
    }

    /**
     * @return Status of wire error.
     */
    public boolean getWireError() {
        return wireError;
    }

    /**
     *
     * @return True if Configuration mode is active.
     */
    public boolean isConfigurationModeActive() {
        return configurationModeActive;
    }

    /**
     * @return True if all fields for winch configuration have been retrieved from ECU.
     */
    public boolean isConfigurationRetrieved() {
        // Only setCableLength, setDrumWidth, setHighSpeedDown and setWinchVersion mark their part
        // as retrieved. The other values do not affect this result.
        if (cableLengthSet && drumWidthSet && manualSpeedsSet && versionInfoSet) {
            return true;
        }
        return false;
    }

    /**
     * @return True if winch is connected.
     */
    public boolean isConnected() {
        return isConnected;
    }

    public boolean isDrumLimitOverrideActive() {
        return drumLimitOverrideActive;
    }

    /**
     *
     * @return State of Generic Error.
     */
    public boolean isGenericError() {
        return genericError;
    }

    /**
     * @return True if left limit switch is activated.
     */
    public boolean isLimitSwitchLeft() {
        return limitSwitchLeft;
    }

    /**
     * @return state of limit switch override switch.
     */
    public boolean isLimitSwitchOverrideEnabled() {
        return drumLimitOverrideActive;
    }

    /**
     * @return True if right limit switch is activated.
     */
    public boolean isLimitSwitchRight() {
        return limitSwitchRight;
    }

    /**
     * @return True if spindle is moving left.
     */
    public boolean isSpindleGoingLeft() {
        return spindleGoingLeft;
    }

    /**
     * @return True if winch is initialized.
     */
    public boolean isWinchInitialized() {
        return winchInitialized;
    }

    /**
     * @return True if error in wire raised.
     */
    public boolean isWireError() {
        return wireError;
    }

    /**
     * Sets the cable diameter.
     * @param cableDiameter .
     */
    public void setCableDiameter(float cableDiameter) {
        this.cableDiameter = cableDiameter;
    }

    /**
     * Set the cable length.
     * @param cableLength .
     */
    public void setCableLength(float cableLength) {
        this.cableLength = cableLength;
        // Marks the cable length part of the configuration as retrieved, then checks whether all
        // parts are now present.
        this.cableLengthSet = true;
        checkConfigState();
    }

    /**
     * Set the cable offset.
     * @param cableOffset .
     */
    public void setCableOffset(float cableOffset) {
        this.cableOffset = cableOffset;
    }

    /**
     * Sets the timeout of the last command.
     * @param timeout .
     */
    public void setCommandTimeout(short timeout) {
        this.commandTimeout = timeout;
    }

    /**
     * Sets whether configuration mode is active.
     * @param isActive .
     */
    public void setConfigurationModeActive(boolean isActive) {
        this.configurationModeActive = isActive;
    }

    /**
     * Set whether winch is connected.
     * @param isConnected .
     */
    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     * Set who is controlling the winch.
     * @param controller .
     *  1 - PC
     *  2 - Manual
     *  3 - Hydraulics
     */
    public void setControlledBy(int controller) {
        // Only 1, 2 and 3 are accepted, so a rejected value leaves the previous controller
        // unchanged.
        if (controller < 1 || controller > 3 ) {
            throw new IllegalArgumentException("Invalid controller id :" + controller);
        }
        this.controlledBy = controller;
    }

    /**
     * Set the speed and distance of creep motion.
     * @param creepSpeed .
     * @param creepDistance .
     */
    public void setCreepSpeedDistance(float creepSpeed, float creepDistance) {
        this.creepSpeed = creepSpeed;
        this.creepDistance = creepDistance;
    }
    /**
     * Set the diameter of the drum.
     * @param drumDiameter .
     */
    public void setDrumDiameter(int drumDiameter) {
        this.drumDiameter = drumDiameter;
    }

    /**
     * Enables or disables drum limit switch override.
     * @param drumLimitOverrideActive to override the switch.
     */
    public void setDrumLimitOverrideActive(boolean drumLimitOverrideActive) {
        this.drumLimitOverrideActive = drumLimitOverrideActive;
    }

    /**
     * Set the width of the drum.
     * @param drumWidth .
     */
    public void setDrumWidth(float drumWidth) {
        this.drumWidth = drumWidth;
        this.drumWidthSet = true;
        checkConfigState();
    }

    /**
     * Set whether there is a generic Error.
     * @param genericError .
     */
    public void setGenericError(boolean genericError) {
        this.genericError = genericError;
    }

    /**
     * Set the speed down at high speed.
     * @param highSpeedDown .
     */
    public void setHighSpeedDown(float highSpeedDown) {
        this.highSpeedDown = highSpeedDown;
        // This setter alone marks the manual speeds as set. The low speeds and the high speed up
        // do not.
        this.manualSpeedsSet = true;
        checkConfigState();
    }

    /**
     * Sets speed up at high speed.
     * @param highSpeedUp .
     */
    public void setHighSpeedUp(float highSpeedUp) {
        this.highSpeedUp = highSpeedUp;
    }

    /**
     * Set the Simulation state of the winch.
     * @param isSimulated .
     */
    public void setIsSimulated(boolean isSimulated) {
        this.isSimulated = isSimulated;
    }

    /**
     * This method sets the current epoc time.
     * @param lastPingResponse Epoc time.
     */
    public void setLastPingResponse(long lastPingResponse) {
        this.lastPingResponse = lastPingResponse;
    }

    /**
     * Set the state of the left limit switch, posting a chart marker when it changes.
     * @param limitSwitchLeft .
     */
    public void setLimitSwitchLeft(boolean limitSwitchLeft) {

        // Compares with the stored value before assigning it, so a marker is posted only on a real
        // change. The first call with false posts nothing because the field starts false.
        if (this.limitSwitchLeft != limitSwitchLeft) {
            L2EventType eventType;
            if (limitSwitchLeft) {
                eventType = L2EventType.WINCH_LEFT_LIMIT_SWITCH_ENABLED;
            } else {
                eventType = L2EventType.WINCH_LEFT_LIMIT_SWITCH_DISABLED;
            }
            // A new EventManager is created for each post. The marker carries the current
            // wall-clock time in milliseconds.
            new EventManager().post(new ChartableMarkerReceivedEvent(this, "999999",System.currentTimeMillis(),1,eventType,""));
        }

        this.limitSwitchLeft = limitSwitchLeft;
    }

    /**
     * Set the state of the right limit switch, posting a chart marker when it changes.
     * @param limitSwitchRight .
     */
    public void setLimitSwitchRight(boolean limitSwitchRight) {

        // Same rule as the left switch: a marker is posted only when the state differs from the
        // stored one.
        if (this.limitSwitchRight != limitSwitchRight) {
            L2EventType eventType;

            if (limitSwitchRight) {
                eventType = L2EventType.WINCH_RIGHT_LIMIT_SWITCH_ENABLED;
            } else {
                eventType = L2EventType.WINCH_RIGHT_LIMIT_SWITCH_DISABLED;
            }
            new EventManager().post(new ChartableMarkerReceivedEvent(this, "999999",System.currentTimeMillis(),1,eventType,""));
        }

        this.limitSwitchRight = limitSwitchRight;
    }

    /**
     * Set the speed down at low speed.
     * @param lowSpeedDown .
     */
    public void setLowSpeedDown(float lowSpeedDown) {
        this.lowSpeedDown = lowSpeedDown;
    }

    /**
     * Set the speed up at low speed.
     * @param lowSpeedUp .
     */
    public void setLowSpeedUp(float lowSpeedUp) {
        this.lowSpeedUp = lowSpeedUp;
    }

    /**
     * Set the minimum number of windings for the winch.
     * @param minimumNumberOfWindings .
     */
    public void setMinimumNumberOfWindings(short minimumNumberOfWindings) {
        this.minimumNumberOfWindings = minimumNumberOfWindings;
    }

    /**
     * Set position of winch.
     * @param position The position..
     */
    public void setPosition(float position) {
        this.position = position;
    }

    /**
     * Set the protocol version.
     * @param protocolVersion .
     */
    public void setProtocolVersion(short protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Set the Software version.
     * @param softwareVersion .
     */
    public void setSoftwareVersion(short softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    /**
     * Set the spindle position.
     * @param spindlePosition .
     */
    public void setSpindePosition(float spindlePosition) {
        this.spindlePosition = spindlePosition;
    }

    /**
     * Set the spindle offset.
     * @param spindleOffset .
     */
    public void setSpindleOffset(int spindleOffset) {
        this.spindleOffset = spindleOffset;
    }

    /**
     * Set the status words of the winch.
     * @param statusWords .
     */
    public void setStatusWords(int statusWords) {
      // The cast keeps only the low 16 bits. For example, 0x12345 is stored as 0x2345.
      this.statusWords = (short) statusWords;
    }

    /**
     * Set whether the spindle is moving left.
     * @param isGoingLeft .
     */
    public void setSpindleGoingLeft(boolean isGoingLeft) {
        this.spindleGoingLeft = isGoingLeft;
    }

    /**
     * Set spindle speed.
     * @param spindleSpeed .
     */
    public void setSpindleSpeed(short spindleSpeed) {
        this.spindleSpeed = spindleSpeed;
    }

    /**
     * Sets the spooling offset.
     * @param spoolerOffset .
     */
    public void setSpoolerOffset(float spoolerOffset) {
        this.spoolerOffset = spoolerOffset;
    }

    /**
     * Set velocity of winch.
     * @param velocity .
     */
    public void setVelocity(float velocity) {
        this.velocity = velocity;
    }

    /**
     * Set whether winch is initialized.
     * @param winchInitialized .
     */
    public void setWinchInitialized(boolean winchInitialized) {
        this.winchInitialized = winchInitialized;
    }

    /**
     * Set the operating winch type.
     * @param winchType .
     */
    public void setWinchType(short winchType) {
        this.winchType = winchType;
    }

    /**
     * Set the winch version to the number.
     * @param winchVersion .
     */
    public void setWinchVersion(short winchVersion) {
        this.winchVersion = winchVersion;
        // Only the winch version marks the version info as set. Protocol and software versions do
        // not.
        this.versionInfoSet = true;
        checkConfigState();
    }

    /**
     * Set the status of wire error.
     * @param wireError .
     */
    public void setWireError(boolean wireError) {
        this.wireError = wireError;
    }

    /**
     * Prints the velocity and position of the winch.
     * @return Prints the velocity and position of the winch in String format.
     */
    @Override
    public String toString() {
        // Prints the signed velocity, unlike getVelocity.
        return String.format("v == %f - pos == %f", velocity, position);
    }

    /**
     * Sets various status related flags.
     * @param statusFlags .
     */
    public void setStatusFlags(byte statusFlags) {
        // Decodes the byte in the same layout getStatusFlags builds. The setters run in order, so
        // a limit switch marker can already be posted before a later step fails.
        BitSet bitset = BitSet.valueOf(new byte[]{statusFlags});
        setDrumLimitOverrideActive(bitset.get(7));
        setLimitSwitchLeft(bitset.get(6));
        // Bit 5 holds the inverse of the right switch, matching the negation in getStatusFlags. A
        // set bit therefore means the right switch is not active.
        setLimitSwitchRight(!bitset.get(5));
        setWinchInitialized(bitset.get(4));
        setConfigurationModeActive(bitset.get(3));
        setSpindleGoingLeft(bitset.get(2));
        // The low two bits give the controller: 1 is PC, 2 is manual and 3 is hydraulics. A value
        // of 0 makes setControlledBy throw IllegalArgumentException. By then the earlier flags are
        // already stored, and controlledBy keeps its old value.
        int controlledBy = statusFlags & 0x03;
        setControlledBy(controlledBy);
    }

    /**
     * Sets the error flags.
     * @param errorFlags .
     */
    public void setErrorFlags(byte errorFlags) {
        // Reads only bits 0 and 1. The other bits of the byte are ignored.
        BitSet bitset = BitSet.valueOf(new byte[]{errorFlags});
        setWireError(bitset.get(1));
        setGenericError(bitset.get(0));
    }

    /**
     * Checks if the configuration is set. If it is set, a notification is sent to ruskinrcp.
     */
    private void checkConfigState() {
        // Posts again on every later call of one of the four completion setters once all four
        // flags are true. The flags are never cleared, and no event is posted while simulated.
        if (isConfigurationRetrieved() && !isSimulated) {
            new EventManager().post(new WinchConfigurationReceivedEvent(winch));
        }
    }
}
