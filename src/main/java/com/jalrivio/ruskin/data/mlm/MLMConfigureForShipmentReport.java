package com.jalrivio.ruskin.data.mlm;

/**
 * Tracks a configure-for-shipment operation. The report starts in the running state until stop is
 * called. Status text accumulates through updateStatus, and the SSM list is held as a private
 * copy.
 */
public class MLMConfigureForShipmentReport implements IMLMReport {

    private final MLMConfigurationType type;

    private boolean isRunning = true;

    private String[] ssmList = new String[] {};
    private String status = ""; //$NON-NLS-1$

    public MLMConfigureForShipmentReport(MLMConfigurationType type) {
        this.type = type;
    }

    public String[] getSSMList() {
        return this.ssmList.clone();
    }

    public String getStatus() {
        return this.status;
    }

    public MLMConfigurationType getType() {
        return this.type;
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    public void setSSMList(String[] ssm) {
        // A null argument becomes an empty array, so getSSMList never returns null.
        this.ssmList = ssm == null ? new String[] {} : ssm.clone();
    }

    public void stop() {
        this.isRunning = false;
    }

    public void updateStatus(String status, boolean newLine) {
        // Appends rather than replaces, so getStatus returns all text since creation. A newline is
        // added only when requested.
        this.status += status + (newLine ? "\n" : ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
