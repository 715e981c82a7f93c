/*
 * Typed access to a key-value instrument description stored through the inherited store and read
 * methods. The required key set is the union of the MLMDKey and HEMDKey names. Each getter casts
 * the stored Object to the type its setter writes, so values loaded through the map constructor
 * must already have those runtime types. For example, an Integer stored under CHANNELTIMEOUT makes
 * getChannelTimeout throw ClassCastException.
 */
package com.jalrivio.ruskin.data.mlm;

import com.jalrivio.ruskin.data.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.data.instruments.InvalidKeyException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HEMDescription extends MLMDescription {

    /**
     * Filled once in the static block and shared by all instances, so every description reports
     * the same required keys.
     */
    private static final Set <String> REQUIRED_KEYS = new HashSet <>();

    //@formatter:off
    static { 
    	for (MLMDKey key : MLMDKey.values()) {
            REQUIRED_KEYS.add(key.toString());
        }
    	
    	for (HEMDKey key : HEMDKey.values()) {
            REQUIRED_KEYS.add(key.toString());
        } 
    }
    //@formatter:on

    public HEMDescription() {
    }

    /**
     * Stores every entry as given, with no conversion. An unrecognised key surfaces as
     * InvalidDescriptionException, which does not carry the InvalidKeyException as its cause.
     */
    public HEMDescription(Map <String, Object> mlmdProperties) throws InvalidDescriptionException {

        for (Map.Entry <String, Object> property : mlmdProperties.entrySet()) {
            try {
                this.store(property.getKey(), property.getValue());
            } catch (InvalidKeyException e) {
                throw new InvalidDescriptionException();
            }
        }
    }

    public String[] getChannels() {
        // The stored value must be a String array; anything else throws ClassCastException.
        return (String[]) this.read(HEMDKey.CHANNELS);
    }

    public double getChannelTimeout() {
        // The cast to double unboxes a Double, so other numeric wrappers fail here.
        return (double) this.read(HEMDKey.CHANNELTIMEOUT);
    }

    public boolean getHWFlowControl() {
        return (boolean) this.read(HEMDKey.HWFLOWCONTROL);
    }

    public int getPollAddress() {
        return (int) this.read(HEMDKey.POLLADDRESS);
    }

    public String[] getPollCommand() {
        return (String[]) this.read(HEMDKey.POLLCOMMAND);
    }

    public boolean getPollDisplayEnable() {
        return (boolean) this.read(HEMDKey.POLLDISPLAYENABLE);
    }

    public boolean getPollEnable() {
        return (boolean) this.read(HEMDKey.POLLENABLE);
    }

    public int getPollInterval() {
        return (int) this.read(HEMDKey.POLLINTERVAL);
    }

    public int getPollLatency() {
        return (int) this.read(HEMDKey.POLLLATENCY);
    }

    public boolean getPollSleepEnable() {
        return (boolean) this.read(HEMDKey.POLLSLEEPENABLE);
    }

    public String getPollWakeupCharacter() {
        return (String) this.read(HEMDKey.POLLWAKEUPCHARACTER);
    }

    public boolean getPollWakeupCharacterEnable() {
        return (boolean) this.read(HEMDKey.POLLWAKEUPCHARACTERENABLE);
    }

    /**
     * Returns a read-only view of the shared static set, not a copy.
     */
    @Override
    public Set <String> getRequiredKeys() {
        return Collections.unmodifiableSet(HEMDescription.REQUIRED_KEYS);
    }

    public boolean hasExtendedPollCommands() {
        return (boolean) this.read(HEMDKey.HASEXTENDEDPOLLCOMMANDS);
    }

    public void setChannels(String[] channels) {
        // The array is stored by reference, and getChannels returns that same object.
        this.store(HEMDKey.CHANNELS, channels);
    }

    public void setChannelTimeout(double channelTimeout) {
        this.store(HEMDKey.CHANNELTIMEOUT, channelTimeout);
    }

    public void setHasExtendedPollCommands(boolean hasExtendedPollCommands) {
        this.store(HEMDKey.HASEXTENDEDPOLLCOMMANDS, hasExtendedPollCommands);
    }

    public void setHWFlowControl(boolean hwFlowControl) {
        this.store(HEMDKey.HWFLOWCONTROL, hwFlowControl);
    }

    public void setPollAddress(int pollAddress) {
        this.store(HEMDKey.POLLADDRESS, pollAddress);
    }

    public void setPollCommand(String[] pollCommand) {
        this.store(HEMDKey.POLLCOMMAND, pollCommand);
    }

    public void setPollDisplayEnable(boolean pollDisplayEnable) {
        this.store(HEMDKey.POLLDISPLAYENABLE, pollDisplayEnable);
    }

    public void setPollEnable(boolean pollEnable) {
        this.store(HEMDKey.POLLENABLE, pollEnable);
    }

    public void setPollInterval(int pollInterval) {
        this.store(HEMDKey.POLLINTERVAL, pollInterval);
    }

    public void setPollLatency(int pollLatency) {
        this.store(HEMDKey.POLLLATENCY, pollLatency);
    }

    public void setPollSleepEnable(boolean pollSleepEnable) {
        this.store(HEMDKey.POLLSLEEPENABLE, pollSleepEnable);
    }

    public void setPollWakeupCharacter(String pollWakeupCharacter) {
        this.store(HEMDKey.POLLWAKEUPCHARACTER, pollWakeupCharacter);
    }

    public void setPollWakeupCharacterEnable(boolean pollWakeupCharacterEnable) {
        this.store(HEMDKey.POLLWAKEUPCHARACTERENABLE, pollWakeupCharacterEnable);
    }

}
