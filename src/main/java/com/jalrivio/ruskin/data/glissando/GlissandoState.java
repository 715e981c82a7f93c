/*
 * Holds the status reported for one Glissando winch on top of the shared winch state. The state
 * string, deployment details, remaining value, homing flag and error list live in fields here. The
 * bell-mouth and line-paid-out flags are stored in the inherited right and left limit switches.
 * Readiness and the mode label are derived from the state string and the inherited control code.
 */
package com.jalrivio.ruskin.data.glissando;

import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.winch.WinchState;

import java.util.Collections;
import java.util.List;

public class GlissandoState extends WinchState {

  /**
   * Never null, because setState replaces null with "idle". getReadyState and
   * getStateFormattedString rely on this.
   */
  private String state = "idle";
  private Integer activeDeploymentId;
  private String deploymentName;
  private String deploymentStage;
  private float remaining;
  private Double deploymentTimer;
  private int deploymentIteration;
  private boolean isHomed;
  /**
   * Never null, because setErrors swaps null for an empty list, so callers can iterate without
   * checking.
   */
  private List<String> errors = Collections.emptyList();

  public GlissandoState(final Winch winch) {
    super(winch);
  }

  public Integer getActiveDeploymentId() {
    return activeDeploymentId;
  }

  public int getDeploymentIteration() {
    return deploymentIteration;
  }

  public String getDeploymentName() {
    return deploymentName;
  }

  public String getDeploymentStage() {
    return deploymentStage;
  }

  public Double getDeploymentTimer() {
    return deploymentTimer;
  }

  public List<String> getErrors() {
    return errors;
  }

  @Override
  public String getMode() {
    // Control code 1 maps to the computer-controlled label and 2 to the manual label. Any other
    // code yields an empty string.
    if (getControlledBy() == 1) {
      return Messages.WinchState_COMPUTER_CONTROLLED;
    }
    else if (getControlledBy() == 2) {
      return Messages.GlissandoControlPage_MANUAL_CONTROLLED;
    }

    return "";
  }

  @Override
  public boolean getReadyState() {
    // Case-insensitive, so "IDLE" or "Idle" also count as ready.
    return getState().equalsIgnoreCase("idle");
  }

  public float getRemaining() {
    return remaining;
  }

  public String getState() {
    return state;
  }

  public String getStateFormattedString() {
    // Upper-cases only the first character, so "homing" becomes "Homing". The state must be
    // non-empty, or substring(0, 1) throws.
    return state.substring(0, 1).toUpperCase() + state.substring(1);
  }

  /**
   * Reads the inherited right limit switch, so setBellMouth and setLimitSwitchRight change the
   * same value.
   */
  public boolean isBellMouth() {
    return getLimitSwitchRight();
  }

  public boolean isHomed() {
    return isHomed;
  }

  /**
   * Reads the inherited left limit switch, which setLinePaidOut writes.
   */
  public boolean isLinePaidOut() {
    return getLimitSwitchLeft();
  }

  public void setActiveDeploymentId(final Integer activeDeploymentId) {
    this.activeDeploymentId = activeDeploymentId;
  }

  public void setBellMouth(final boolean bellMouth) {
    this.setLimitSwitchRight(bellMouth);
  }

  public void setDeploymentIteration(final int iteration) {
    deploymentIteration = iteration;
  }

  public void setDeploymentName(final String deploymentName) {
    this.deploymentName = deploymentName;
  }

  public void setDeploymentStage(final String deploymentStage) {
    this.deploymentStage = deploymentStage;
  }

  public void setDeploymentTimer(final Double deploymentTimer) {
    this.deploymentTimer = deploymentTimer;
  }

  public void setErrors(final List<String> errors) {
    this.errors = errors != null ? errors : Collections.emptyList();
  }

  public void setHomed(final boolean homed) {
    isHomed = homed;
  }

  public void setLinePaidOut(final boolean linePaidOut) {
    this.setLimitSwitchLeft(linePaidOut);
  }

  public void setRemaining(final float remaining) {
    this.remaining = remaining;
  }

  public void setState(final String glissandoState) {
    state = glissandoState != null ? glissandoState : "idle";
  }
}
