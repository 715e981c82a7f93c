/*
 * Wraps a logger capability word given at construction and answers each feature query by testing
 * one bit of it. Separately, it builds a write mask that starts with every bit set, which the
 * clear and set methods narrow or restore one feature at a time. Each feature's bit index is its
 * Caps constant's Address() minus one, so an Address of 1 means bit 0. The two masks never affect
 * each other: clearing or setting a bit changes only what getNewMask returns, never what an
 * isCapable method reports. The extended data range flag lives in its own field instead of either
 * mask.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;

public class RBRInstrCapabilitiesBitmask {

  /**
   * Capability word tested by every isCapable method except isCapableExtendedDataRange; if the
   * constructor is given null, those tests throw NullPointerException when the value is unboxed.
   */
  Integer bitMask = 0;
  /**
   * All 32 bits set (-1 as an int), so every feature stays enabled in the outgoing mask until its
   * clear method is called.
   */
  Integer newMask = 0xFFFFFFFF;
  /**
   * Starts at 1; setExtendedDataRangeBit stores 0 and clearExtendedDataRangeBit stores 1, and
   * callers read it back through getExtendedDataRangeBit.
   */
  Integer extendedCapability = 1;


  /**
   * Only the read mask comes from the argument; newMask keeps its all-ones start and does not
   * reflect the instrument's reported capabilities.
   */
  public RBRInstrCapabilitiesBitmask(Integer inCAPS) {
    bitMask = inCAPS;
  }

  public void clearAdvancedFeaturesBit() {
    // Shifts by Address() minus one, so for a constant with Address 1 the mask goes from
    // 0xFFFFFFFF to 0xFFFFFFFE; clearing an already clear bit changes nothing.
    newMask = RBRUtilities.clearBit(newMask, Caps.ADVANCED.Address() - 1);
  }

  public void clearAveragingBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.BURST.Address() - 1);
  }

  public void clearDiagnosticTestsBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.TEST.Address() - 1);
  }

  public void clearEngUnitsBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.ENGUNITS.Address() - 1);
  }

  public void clearExtendedDataRangeBit() {
    // Touches only extendedCapability, not newMask, so this flag never appears in getNewMask's
    // value.
    extendedCapability = 1;
  }

  public void clearExtPowerBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.EXTPOWER.Address() - 1);
  }

  public void clearFrontEndCommsBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.FEOPEN.Address() - 1);
  }

  public void clearHFsamplingBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.HI_RATE.Address() - 1);
  }

  public void clearHysteresisBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.HYSTERESIS.Address() - 1);
  }

  public void clearModemCtrBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.MODEM.Address() - 1);
  }

  public void clearMulti485Bit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.MULTIDROP.Address() - 1);
  }

  public void clearProfilingBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.PROFILING.Address() - 1);
  }

  public void clearPuckBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.MBARI_PUCK.Address() - 1);
  }

  public void clearRealtimeBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.REALTIME.Address() - 1);
  }

  public void clearThresholdingBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.THRESHOLDING.Address() - 1);
  }

  public void clearWavesBit() {
    newMask = RBRUtilities.clearBit(newMask, Caps.WAVES.Address() - 1);
  }

  public Integer getExtendedDataRangeBit() {
    return extendedCapability;
  }

  /**
   * Holds every clear and set applied so far, in call order; with bit 31 still set the value is
   * negative.
   */
  public Integer getNewMask() {
    return newMask;
  }

  public boolean isCapableAdvancedFeatures() {
    return RBRUtilities.testBit(bitMask, Caps.ADVANCED.Address() - 1);
  }

  public boolean isCapableAveraging() {
    return RBRUtilities.testBit(bitMask, Caps.BURST.Address() - 1);
  }

  /**
   * Battery readout can be queried but has no set or clear pair, so its bit in newMask always
   * stays 1.
   */
  public boolean isCapableBatteryReadout() {
    return RBRUtilities.testBit(bitMask, Caps.BATTERY.Address() - 1);
  }

  public boolean isCapableDiagnosticTests() {
    return RBRUtilities.testBit(bitMask, Caps.TEST.Address() - 1);
  }

  public boolean isCapableEngUnits() {
    return RBRUtilities.testBit(bitMask, Caps.ENGUNITS.Address() - 1);
  }

  /**
   * Ignores bitMask and reports the feature as present for every instrument.
   */
  public boolean isCapableExtendedDataRange() {
    return true;
  }

  public boolean isCapableExtPower() {
    return RBRUtilities.testBit(bitMask, Caps.EXTPOWER.Address() - 1);
  }

  public boolean isCapableFrontEndComms() {
    return RBRUtilities.testBit(bitMask, Caps.FEOPEN.Address() - 1);
  }

  public boolean isCapableHFsampling() {
    return RBRUtilities.testBit(bitMask, Caps.HI_RATE.Address() - 1);
  }

  public boolean isCapableHysteresis() {
    return RBRUtilities.testBit(bitMask, Caps.HYSTERESIS.Address() - 1);
  }

  public boolean isCapableModemCtr() {
    return RBRUtilities.testBit(bitMask, Caps.MODEM.Address() - 1);
  }

  public boolean isCapableMulti485() {
    return RBRUtilities.testBit(bitMask, Caps.MULTIDROP.Address() - 1);
  }

  public boolean isCapableProfiling() {
    return RBRUtilities.testBit(bitMask, Caps.PROFILING.Address() - 1);
  }

  public boolean isCapablePuck() {
    return RBRUtilities.testBit(bitMask, Caps.MBARI_PUCK.Address() - 1);
  }

  public boolean isCapableRealtime() {
    return RBRUtilities.testBit(bitMask, Caps.REALTIME.Address() - 1);
  }

  public boolean isCapableThresholding() {
    return RBRUtilities.testBit(bitMask, Caps.THRESHOLDING.Address() - 1);
  }

  public boolean isCapableWaves() {
    return RBRUtilities.testBit(bitMask, Caps.WAVES.Address() - 1);
  }

  /**
   * Because newMask starts all ones, a set call changes the mask only after the matching clear
   * call has run.
   */
  public void setAdvancedFeaturesBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.ADVANCED.Address() - 1);
  }

  public void setAveragingBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.BURST.Address() - 1);
  }

  public void setDiagnosticTestsBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.TEST.Address() - 1);
  }

  public void setEngUnitsBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.ENGUNITS.Address() - 1);
  }

  public void setExtendedDataRangeBit() {
    extendedCapability = 0;
  }

  public void setExtPowerBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.EXTPOWER.Address() - 1);
  }

  public void setFrontEndCommsBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.FEOPEN.Address() - 1);
  }

  public void setHFsamplingBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.HI_RATE.Address() - 1);
  }

  public void setHysteresisBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.HYSTERESIS.Address() - 1);
  }

  public void setModemCtrBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.MODEM.Address() - 1);
  }

  public void setMulti485Bit() {
    newMask = RBRUtilities.setBit(newMask, Caps.MULTIDROP.Address() - 1);
  }

  public void setProfilingBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.PROFILING.Address() - 1);
  }

  public void setPuckBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.MBARI_PUCK.Address() - 1);
  }

  public void setRealtimeBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.REALTIME.Address() - 1);
  }

  public void setThresholdingBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.THRESHOLDING.Address() - 1);
  }

  public void setWavesBit() {
    newMask = RBRUtilities.setBit(newMask, Caps.WAVES.Address() - 1);
  }
}
