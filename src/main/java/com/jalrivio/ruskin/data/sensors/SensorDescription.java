/*
 * Description of a sensor that starts from a fixed set of defaults: continuous sampling at a 500
 * ms logging period, CALTEXT06 output, no stored data format, RS232 streaming on, USB streaming
 * off and a 9600 serial speed. The no-argument constructor applies these defaults, while the map
 * constructor leaves every value to the superclass parsing of the map.
 */
package com.jalrivio.ruskin.data.sensors;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.data.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.Map;

public class SensorDescription extends L2Description implements Cloneable {
  public SensorDescription() {
    setupDefaults();
  }
  public SensorDescription(Map<L2DKey, Object> map) throws InvalidDescriptionException {
    super(map);
  }
  private void setupDefaults() {
    setHasFastContinuous(true);
    setSamplingMode(SamplingMode.CONTINUOUS);
    setLoggingSamplingPeriod(500L);
    setMemoryCapacity(0L);
    setOutputFormat(L2OutputFormat.CALTEXT06);
    // Must follow setOutputFormat, since the supported list is built from the output format just
    // set.
    setSupportedOutputFormats(new L2OutputFormat[] { getOutputFormat() });
    setPCBVersion("A");
    setisConnectedViaNetwork(false);
    setHasDataFormat(false);
    setDataFormat(L2DataFormat.NONE);
    setSupportedDataFormats(new L2DataFormat[] { L2DataFormat.RAWBIN00, L2DataFormat.NONE });
    setHasPrompt(false);
    setHasConfirmation(false);
    setCPUVersion("");
    setParameters(new L2Parameters());
    setIsSimulated(false);
    setIsFirmwareUpdateAllowed(true);
    setHasTides(false);
    setHasFastTide(false);
    setHasWaves(false);
    setHasFastWave(false);
    setHasAveraging(false);
    setHasFastAverage(false);
    setHasBursting(false);
    setHasFastBurst(false);
    // Runs after the setHasFastAverage(false) call above, so fast averaging ends up enabled.
    setHasFastAverage(true);
    setThresholdingInformation(new L2ThresholdingInformation(false));
    setTwistActivationInformation(new L2TwistActivationInformation(false));
    setIsClockSync(ClockSync.NONE);
    setInternalPower(0.0);
    setExternalPower(0.0);
    setModel(Model.RBRSENSOR);
    // The deployment window spans the full range TimeUtils allows for logger times.
    setDeploymentStartTime(TimeUtils.getMinimumLoggerTime());
    setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
    setIsUSBStreamingEnabled(false);
    setMemoryHeaderLength(512);
    setHasRS232Streaming(true);
    setIsRS232StreamingEnabled(true);
    setHasUSBStreaming(false);
    setIsUSBStreamingEnabled(false);
    setUserPeriodLimit(500);
    setSerialConnectionSpeed(9600);
  }
}
