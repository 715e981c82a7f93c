package com.jalrivio.ruskin.data.database.salesforce;

/**
 * Each stage carries an explicit order, so that getNextStage compares progress by that order
 * rather than by declaration position.
 */
public enum SFCalibrationStage {
    NEW("New", 0),
    DRAFT("Draft", 1),
    STORED("Stored", 2),
    APPROVED("Approved", 3),
    /**
     * REJECTED has the highest order, so getNextStage lets it win over APPROVED and every other
     * stage.
     */
    REJECTED ("Rejected", 4);


    private final String stageName;

    private final int order;

    //the default will be 'new' and you can't go backwards from there...
    protected final static SFCalibrationStage DEFAULT_STAGE = NEW;

    SFCalibrationStage(String stageName, int order) {
        this.stageName = stageName;
        this.order = order;
    }

    /**
     * Matching ignores case. A null or unrecognised name never throws; it yields DEFAULT_STAGE.
     */
    public static SFCalibrationStage fromString(String stageName) {

        for (SFCalibrationStage stage : SFCalibrationStage.values()) {
            if (stage.getName().equalsIgnoreCase(stageName)) {
                return stage;
            }
        }

        //unknown stage name: fall back to the default
        return DEFAULT_STAGE;
    }

    public String getName() {
        return stageName;
    }

    private int getOrder() {
        return order;
    }

    //returns whichever of the two stages is further along
    public SFCalibrationStage getNextStage(SFCalibrationStage nextStage) {
        // On a tie the argument is returned, so an equal stage is never replaced. A null argument
        // throws NullPointerException.
        return (this.getOrder() > nextStage.getOrder()) ? this:nextStage;
    }

}
