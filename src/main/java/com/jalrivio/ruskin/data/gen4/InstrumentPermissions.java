/*
 * Holds a device's sampling feature flags in one String-to-Boolean map: the presence of a key
 * means the feature is supported, and its value means the feature is switched on. The isCapable
 * methods only test for the key, and the is...Allowed methods need both the key and a true value.
 * The allow and set...Allowed methods change a value only for keys already present, while
 * setCapable adds a key (as false) or removes it. An empty map given to the constructor is filled
 * with defaults for eighteen features. The fast-mode operations throw
 * UnsupportedOperationException, except the fast is...Allowed queries, which return fixed answers.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.SamplingPermissions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents the instrument permissions.
 *
 */
public class InstrumentPermissions implements SamplingPermissions {
    /** Collection with all known Gen4 permissions. */
    private Map<String, Boolean> permissions = new HashMap<>();

    /**
     * Keeps a reference to the caller's map rather than a copy, so the default entries below are
     * written into that same map and later setter calls on this object show up in it too. A null
     * map fails at the isEmpty call with NullPointerException.
     */
    public InstrumentPermissions(Map<String, Boolean> permissions) {
        this.permissions = permissions;

        // Only an empty map gets defaults; a map with even one entry is used as is, so any feature
        // key it lacks reads as not capable. For example, a map holding just wifi=true makes
        // isCapableWifi and isWifiAllowed true, but isCapableTide and the other map-backed
        // capability checks false.
        if (permissions.isEmpty()) {
            permissions.put("aggregate", false);
            permissions.put("average", false);
            permissions.put("burst", false);
            // Four features default to enabled (confirmation, prompt, storage, twistactivation);
            // the other fourteen default to supported but disabled.
            permissions.put("confirmation", true);
            permissions.put("ddsampling", false);
            permissions.put("pauseresume", false);
            permissions.put("prompt", true);
            permissions.put("regimes", false);
            permissions.put("storage", true);
            permissions.put("streamserial", false);
            permissions.put("streamusb", false);
            permissions.put("thresholding", false);
            permissions.put("tide", false);
            permissions.put("twistactivation", true);
            permissions.put("wave", false);
            permissions.put("wetswitch", false);
            permissions.put("wifi", false);
            permissions.put("sensordiscover", false);
        }
    }

    /**
     * Copies the other instance's entries into a new HashMap so later changes to either object do
     * not reach the other's map. The copy then passes through the main constructor, so copying an
     * instance whose map is empty yields one filled with the defaults. A null argument throws
     * NullPointerException with the given message.
     */
    public InstrumentPermissions(InstrumentPermissions other) {
        this(new HashMap<>(Objects.requireNonNull(other, "Permissions cannot be null").permissions));
    }

    @Override
    public void allowAggregateSampling(boolean allow) {
        // Map.replace changes the value only when the key exists, so after
        // setCapableAggregateSampling(false) has removed the key, this call has no effect and does
        // not make the feature supported again; the other allow and set...Allowed methods behave
        // the same way for their keys.
        permissions.replace("aggregate", allow);
    }

    @Override
    public void allowAveraging(boolean allow) {
        permissions.replace("average", allow);
    }

    @Override
    public void allowBursting(boolean allow) {
        permissions.replace("burst", allow);
    }

    @Override
    public void allowDirectionalSampling(boolean allow) {
        permissions.replace("ddsampling", allow);
    }

    @Override
    public void allowFastAverage(boolean allow) {
        // The fast modes are not kept in the map; every fast-mode allow, setCapable and isCapable
        // method throws, so callers must not invoke them on this class.
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public void allowFastBurst(boolean allow) {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public void allowFastContinuous(boolean allow) {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public void allowFastTide(boolean allow) {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public void allowFastWave(boolean allow) {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public void allowRegimes(boolean allow) {
        permissions.replace("regimes", allow);
    }

    public void allowStorage(boolean allow) {
        permissions.replace("storage", allow);
    }

    public void allowSensorDiscovery(boolean allow) {
        permissions.replace("sensordiscover", allow);
    }

    public void allowStreamSerial(boolean allow) {
        permissions.replace("streamserial", allow);
    }

    @Override
    public void allowTide(boolean allow) {
        permissions.replace("tide", allow);
    }

    public void allowStreamUSB(boolean allow) {
        permissions.replace("streamusb", allow);
    }

    @Override
    public void allowWave(boolean allow) {
        permissions.replace("wave", allow);
    }

    public void allowWetswitch(boolean allow) {
        permissions.replace("wetswitch", allow);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstrumentPermissions)) {
            return false;
        }
        // Two instances are treated as equal when their permission maps hold the same entries.
        if (Objects.equals(this.permissions, ((InstrumentPermissions) obj).permissions)) {
            // Map equality ignores the map class and insertion order, so two instances with the
            // same keys and values compare equal whichever Map implementation backs them.
            return true;
        }

        return false;
    }

    /**
     * Returns all the permissions as a Map
     * 
     * @return A Map containing all the permissions
     */
    public Map<String, Boolean> getAll() {
        // Returns the live map, not a copy, so entries a caller adds, removes or changes through
        // it alter this object's capabilities and permissions directly.
        return permissions;
    }

    @Override
    public int hashCode() {
        // Hashes the same map that equals compares, so equal instances get equal hash codes;
        // changing the map after an instance is placed in a hash-based collection changes its
        // hash.
        return Objects.hash(permissions);
    }

    @Override
    public boolean isAggregateSamplingAllowed() {
        // The capability check runs first and && short-circuits, so a missing key returns false
        // instead of unboxing the null that get would return; a key present with a null value
        // would still throw NullPointerException on unboxing. Each is...Allowed method below
        // follows this pattern.
        if (isCapableAggregateSampling() && permissions.get("aggregate")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isAveragingAllowed() {
        if (isCapableAveraging() && permissions.get("average")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isBurstingAllowed() {
        if (isCapableBursting() && permissions.get("burst")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCapableAggregateSampling() {
        // Capability is the presence of the key alone, regardless of its value, so aggregate=false
        // still reports capable.
        return permissions.containsKey("aggregate");
    }

    @Override
    public boolean isCapableAveraging() {
        return permissions.containsKey("average");
    }

    @Override
    public boolean isCapableBursting() {
        return permissions.containsKey("burst");
    }

    public boolean isCapableConfirmation() {
        return permissions.containsKey("confirmation");
    }

    @Override
    public boolean isCapableDirectionalSampling() {
        return permissions.containsKey("ddsampling");
    }

    @Override
    public boolean isCapableFastAverage() {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public boolean isCapableFastBurst() {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public boolean isCapableFastContinuous() {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public boolean isCapableFastTide() {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public boolean isCapableFastWave() {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    public boolean isCapablePauseResume() {
        return this.permissions.containsKey("pauseresume");
    }

    public boolean isCapablePrompt() {
        return this.permissions.containsKey("prompt");
    }

    @Override
    public boolean isCapableRegimes() {
        return permissions.containsKey("regimes");
    }

    public boolean isCapableSensorDiscover() {
        return permissions.containsKey("sensordiscover");
    }

    public boolean isCapableStorage() {
        return permissions.containsKey("storage");
    }

    public boolean isCapableStreamSerial() {
        return permissions.containsKey("streamserial");
    }

    public boolean isCapableStreamUsb() {
        return permissions.containsKey("streamusb");
    }

    public boolean isCapableThresholding() {
        return permissions.containsKey("thresholding");
    }

    @Override
    public boolean isCapableTide() {
        return permissions.containsKey("tide");
    }

    public boolean isCapableTwistActivation() {
        return permissions.containsKey("twistactivation");
    }

    @Override
    public boolean isCapableWave() {
        return permissions.containsKey("wave");
    }

    @Override
    public boolean isCapableWetSwitch() {
        return permissions.containsKey("wetswitch");
    }

    public boolean isCapableWifi() {
        return permissions.containsKey("wifi");
    }

    public boolean isConfirmationAllowed() {
        if (isCapableConfirmation() && permissions.get("confirmation")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDirectionalSamplingAllowed() {
        if (isCapableDirectionalSampling() && permissions.get("ddsampling")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isFastAverageAllowed() {
        // The fast-mode permission queries return constants without reading the map: false here
        // and for burst, tide and wave, true for continuous.
        return false;
    }

    @Override
    public boolean isFastBurstAllowed() {
        return false;
    }

    @Override
    public boolean isFastContinuousAllowed() {
        return true;
    }

    @Override
    public boolean isFastTideAllowed() {
        return false;
    }

    @Override
    public boolean isFastWaveAllowed() {
        return false;
    }

    public boolean isPauseResumeAllowed() {
        if (isCapablePauseResume() && permissions.get("pauseresume")) {
            return true;
        }
        return false;
    }

    public boolean isPromptAllowed() {
        if (isCapablePrompt() && permissions.get("prompt")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRegimesAllowed() {
        if (isCapableRegimes() && permissions.get("regimes")) {
            return true;
        }
        return false;
    }

    public boolean isSensorDiscoveryAllowed() {
        if (isCapableSensorDiscover() && permissions.get("sensordiscover")) {
            return true;
        }
        return false;
    }

    public boolean isStorageAllowed() {
        if (isCapableStorage() && permissions.get("storage")) {
            return true;
        }
        return false;
    }

    public boolean isStreamSerialAllowed() {
        if (isCapableStreamSerial() && permissions.get("streamserial")) {
            return true;
        }
        return false;
    }

    public boolean isStreamUsbAllowed() {
        if (isCapableStreamUsb() && permissions.get("streamusb")) {
            return true;
        }
        return false;
    }

    public boolean isThresholdingAllowed() {
        if (isCapableThresholding() && permissions.get("thresholding")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTideAllowed() {
        if (isCapableTide() && permissions.get("tide")) {
            return true;
        }
        return false;
    }

    public boolean isTwistActivationAllowed() {
        if (isCapableTwistActivation() && permissions.get("twistactivation")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isWaveAllowed() {
        if (isCapableWave() && permissions.get("wave")) {
            return true;
        }
        return false;
    }

    public boolean isWetSwitchAllowed() {
        if (isCapableWetSwitch() && permissions.get("wetswitch")) {
            return true;
        }
        return false;
    }

    public boolean isWifiAllowed() {
        if (isCapableWifi() && permissions.get("wifi")) {
            return true;
        }
        return false;
    }

    public void setAll(Map<String, Boolean> permissions) {
        // Replaces the whole map by reference with no defaults applied and no copy made, so an
        // empty map here leaves every map-backed feature unsupported, and a null map makes the
        // later map queries throw NullPointerException.
        this.permissions = permissions;
    }

    @Override
    public void setCapableAggregateSampling(boolean can) {
        // Declaring the feature unsupported deletes the key and discards its on/off value;
        // declaring it supported uses putIfAbsent, so an existing value survives and a newly added
        // key starts disabled.
        if (!can) {
            this.permissions.remove("aggregate");
        } else {
            this.permissions.putIfAbsent("aggregate", false);
        }
    }

    @Override
    public void setCapableAveraging(boolean can) {
        if (!can) {
            this.permissions.remove("average");
        } else {
            this.permissions.putIfAbsent("average", false);
        }
    }

    @Override
    public void setCapableBursting(boolean can) {
        if (!can) {
            this.permissions.remove("burst");
        } else {
            this.permissions.putIfAbsent("burst", false);
        }
    }

    @Override
    public void setCapableDirectionalSampling(boolean can) {
        if (!can) {
            this.permissions.remove("ddsampling");
        } else {
            this.permissions.putIfAbsent("ddsampling", false);
        }
    }

    @Override
    public void setCapableFastAverage(boolean can) {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public void setCapableFastBurst(boolean can) {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public void setCapableFastContinuous(boolean can) {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public void setCapableFastTide(boolean can) {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public void setCapableFastWave(boolean can) {
        throw new UnsupportedOperationException("Not supporting for Gen4 ...");
    }

    @Override
    public void setCapableRegimes(boolean can) {
        if (!can) {
            this.permissions.remove("regimes");
        } else {
            this.permissions.putIfAbsent("regimes", false);
        }
    }

    @Override
    public void setCapableTide(boolean can) {
        // For example, with tide=true, setCapableTide(false) followed by setCapableTide(true)
        // leaves tide=false, because the removal lost the earlier value.
        if (!can) {
            this.permissions.remove("tide");
        } else {
            this.permissions.putIfAbsent("tide", false);
        }
    }

    @Override
    public void setCapableWave(boolean can) {
        if (!can) {
            this.permissions.remove("wave");
        } else {
            this.permissions.putIfAbsent("wave", false);
        }
    }

    public void setConfirmationAllowed(boolean confirmationAllowed) {
        // Like the allow methods, this only updates an existing key; confirmation has no
        // setCapable method here, so once its key is missing it can be restored only through
        // setAll or the map returned by getAll.
        permissions.replace("confirmation", confirmationAllowed);
    }

    public void setPauseResumeAllowed(boolean pauseresume) {
        this.permissions.replace("pauseresume", pauseresume);
    }

    public void setPromptAllowed(boolean promptAllowed) {
        permissions.replace("prompt", promptAllowed);
    }

    public void setStorageAllowed(boolean storageAllowed) {
        permissions.replace("storage", storageAllowed);
    }

    public void setStreamSerialAllowed(boolean streamAllowed) {
        permissions.replace("streamserial", streamAllowed);
    }

    public void setStreamUsbAllowed(boolean streamAllowed) {
        permissions.replace("streamusb", streamAllowed);
    }

    public void setThresholdingAllowed(boolean thresholdingAllowed) {
        this.permissions.replace("thresholding", thresholdingAllowed);
    }

    public void setTwistActivationAllowed(boolean twistAllowed) {
        this.permissions.replace("twistactivation", twistAllowed);
    }

    public void setWifiAllowed(boolean wifiAllowed) {
        permissions.replace("wifi", wifiAllowed);
    }

    @Override
    public String toString() {
        StringBuilder resultBuilder = new StringBuilder("Permissions").append(System.lineSeparator());
        // Entries come out in the backing map's iteration order, which a HashMap does not tie to
        // insertion or key order, one key:value pair per line after the Permissions heading.
        this.permissions.entrySet().forEach(map -> {
            resultBuilder.append(map.getKey()).append(":").append(map.getValue()).append(System.lineSeparator());
        });

        return resultBuilder.toString();
    }
}
