package com.jalrivio.ruskin.data.gen4.header;

/**
 * A class representing the Permissions that the user has in order to access Ruskin features.
 *<p>
 * The class contains boolean flags for each feature, and whether or not this user can config them.
 *</p>
 */
public class Permissions {
    /** Flag for whether or not the user has Prompt permission. */
    private final boolean prompt;
    /** Flag for whether or not the user has Confirmation permission. */
    private final boolean confirmation;
    /** Flag for whether or not the user has Stream USB permission. */
    private final boolean streamUsb;
    /** Flag for whether or not the user has Stream Serial permission. */
    private final boolean streamSerial;
    /** Flag for whether or not the user has Average permission. */
    private final boolean average;
    /** Flag for whether or not the user has Burst permission. */
    private final boolean burst;
    /** Flag for whether or not the user has Tide permission. */
    private final boolean tide;
    /** Flag for whether or not the user has Wave permission. */
    private final boolean wave;
    /** Flag for whether or not the user has Thresholding permission. */
    private final boolean thresholding;
    /** Flag for whether or not the user has Twist Activation permission. */
    private final boolean twistActivation;
    /** Flag for whether or not the user has Regimes permission. */
    private final boolean regimes;
    /** Flag for whether or not the user has D&D Sampling permission. */
    private final boolean ddsampling;
    /** Flag for whether or not the user has Wi-Fi permission. */
    private final boolean wifi;
    /** Flag for whether or not the user has Pause-Resume permission. */
    private final boolean pauseResume;

    /**
     * Creates a Permission object.
     *
     * @param prompt            flag for prompt permission
     * @param confirmation      flag for confirmation permission
     * @param streamUsb         flag for stream usb permission
     * @param streamSerial      flag for stream serial permission
     * @param average           flag for average permission
     * @param burst             flag for burst permission
     * @param tide              flag for tide permission
     * @param wave              flag for wave permission
     * @param thresholding      flag for thresholding permission
     * @param twistActivation   flag for twist activation permission
     * @param regimes           flag for regimes permission
     * @param ddsampling        flag for d&d sampling permission
     * @param wifi              flag for wifi permission
     * @param pauseResume       flag for pause-resume permission
     */
    public Permissions(boolean prompt, boolean confirmation, boolean streamUsb, boolean streamSerial,
                       boolean average, boolean burst, boolean tide, boolean wave, boolean thresholding,
                       boolean twistActivation, boolean regimes, boolean ddsampling, boolean wifi,
                       boolean pauseResume) {
        // Every flag is copied as given, so the object is immutable and no permission can change
        // after construction.
        this.prompt = prompt;
        // The constructor takes fourteen booleans in a fixed order, so a caller that swaps two
        // arguments compiles and silently grants the wrong permission.
        this.confirmation = confirmation;
        this.streamUsb = streamUsb;
        this.streamSerial = streamSerial;
        this.average = average;
        this.burst = burst;
        this.tide = tide;
        this.wave = wave;
        this.thresholding = thresholding;
        this.twistActivation = twistActivation;
        this.regimes = regimes;
        this.ddsampling = ddsampling;
        this.wifi = wifi;
        this.pauseResume = pauseResume;
    }

    /** @return if this user has average permission */
    public boolean hasAverage() {
        // Each getter returns only the value fixed at construction, and no permission is derived
        // from another.
        return average;
    }

    /** @return if this user has burst permission */
    public boolean hasBurst() {
        return burst;
    }

    /** @return if this user has confirmation permission */
    public boolean hasConfirmation() {
        return confirmation;
    }

    /** @return if this user has d&d sampling permission */
    public boolean hasDdsampling() {
        return ddsampling;
    }

    /** @return if this user has pause-resume permission */
    public boolean hasPauseResume() {
        return pauseResume;
    }

    /** @return if this user has prompt permission */
    public boolean hasPrompt() {
        return prompt;
    }

    /** @return if this user has regimes permission */
    public boolean hasRegimes() {
        return regimes;
    }

    /** @return if this user has stream serial permission */
    public boolean hasStreamSerial() {
        return streamSerial;
    }

    /** @return if this user has stream usb permission */
    public boolean hasStreamUsb() {
        return streamUsb;
    }

    /** @return if this user has thresholding permission */
    public boolean hasThresholding() {
        return thresholding;
    }

    /** @return if this user has tide permission */
    public boolean hasTide() {
        return tide;
    }

    /** @return if this user has twist activation permission */
    public boolean hasTwistActivation() {
        return twistActivation;
    }

    /** @return if this user has wave permission */
    public boolean hasWave() {
        return wave;
    }

    /** @return if this user has wifi permission */
    public boolean hasWifi() {
        return wifi;
    }
}
