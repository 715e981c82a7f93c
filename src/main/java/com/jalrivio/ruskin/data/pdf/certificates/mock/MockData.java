/*
 * Builds fixed sample objects for conductivity, turbidity and temperature calibration
 * certificates, for irradiance calibration and for an instrument factory description, and loads
 * two JSON templates from the classpath. Each public static method is independent, keeps no shared
 * state and builds fresh objects on every call, so callers may call them in any order. Values that
 * read System.currentTimeMillis differ from one call to the next. The temperature calibration
 * builds its eight markers through a private helper.
 */
package com.jalrivio.ruskin.data.pdf.certificates.mock;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.calibration.radiometer.CalibrationPoint;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationBathData;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationData;
import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.instruments.FactoryDescription;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.pdf.certificates.ConductivityCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.TurbidityCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.quadrante.IrradianceCalibrationData;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds only static factories; the private constructor at the end stops instances from being made.
 */
public final class MockData {
  /**
   * Builds two bath records, a block of per-point calibration arrays and three coefficients, then
   * attaches them all to a new certificate object.
   */
  public static ConductivityCalibrationCertificateInformation
        getConductivityCalibrationCertificateInformation() {
    ConductivityCalibrationCertificateInformation sensorInfo =
        new ConductivityCalibrationCertificateInformation();
    ArrayList<ConductivityCalibrationBathData> list = new ArrayList<>();
    // The name is the only string argument; the four numbers are passed in the bath data
    // constructor's parameter order, so changing a value means checking that order.
    list.add(
        new ConductivityCalibrationBathData(
            "bath1",
                0.2,
                15.2,
                2.2,
                1.4
        )
    );
    list.add(
        new ConductivityCalibrationBathData(
            "bath2",
                0.2,
                26.3,
                3.2,
                1.4
        )
    );


    sensorInfo.setBathData(list);
    ConductivityCalibrationData calibrationData = new ConductivityCalibrationData();
    // All five arrays hold the same six values, 0.1 to 0.6, in the same order, so index i carries
    // the same value in each array. Each array is allocated separately, so changing one of them
    // here leaves the others unchanged.
    double [] calibrationError = new double[] {0.1, 0.2, 0.3, 0.4, 0.5, 0.6};
    double [] referenceResistance = new double[] {0.1, 0.2, 0.3, 0.4, 0.5, 0.6};
    double [] referenceConductivity = new double[] {0.1, 0.2, 0.3, 0.4, 0.5, 0.6};
    double [] voltageRatio = new double[] {0.1, 0.2, 0.3, 0.4, 0.5, 0.6};
    double [] measuredConductivity = new double[] {0.1, 0.2, 0.3, 0.4, 0.5, 0.6};

    calibrationData.setCalibrationError(calibrationError);
    calibrationData.setReferenceResistance(referenceResistance);
    calibrationData.setReferenceConductivity(referenceConductivity);
    calibrationData.setVoltageRatio(voltageRatio);
    calibrationData.setMeasuredConductivity(measuredConductivity);



    sensorInfo.setData(calibrationData);
    double[] coeffs = new double[]{1d, 2d, 0.5d};
    sensorInfo.setCoefficients(coeffs);
    return sensorInfo;
  }

  /**
   * Builds a turbidity certificate with fixed sensor and operator fields, two reference points,
   * two coefficients and timestamps read from the clock.
   */
  public static TurbidityCalibrationCertificateInformation
        getTurbidityCalibrationCertificateInformation() {

    TurbidityCalibrationCertificateInformation turbidityCalibrationCertificateInformation =
        new TurbidityCalibrationCertificateInformation();
    turbidityCalibrationCertificateInformation.setTemperature(20.5);
    turbidityCalibrationCertificateInformation.setSensor ("Seapoint");
    turbidityCalibrationCertificateInformation.setSensorSerial ("15516");
    turbidityCalibrationCertificateInformation.setSerialNumber("203928");
    turbidityCalibrationCertificateInformation.setChannelIndex(10);
    turbidityCalibrationCertificateInformation.setChannelRanging("Auto");
    turbidityCalibrationCertificateInformation.setOperator("tester01");
    turbidityCalibrationCertificateInformation.setUnits("NTU");
    turbidityCalibrationCertificateInformation.setMarketingName("RBRmaestro ³");

    TurbidityCalibrationData calibrationData = new TurbidityCalibrationData();


    // The three arrays are aligned by index. Entry 0 pairs the first reference type with turbidity
    // 0.0 and voltage ratio 0.7326607; entry 1 pairs the second with 358.0 and 0.6461722. Adding a
    // reference point means extending all three arrays.
    String[] reference_type = new String[] {"distilled water", "Formazin"};
    calibrationData.setReferenceType(reference_type);
    double[] reference_turbidity = new double[] {0.0, 358.0};
    calibrationData.setReferenceTurbidity(reference_turbidity);
    double[] voltage_ratio = new double[] {0.7326607, 0.6461722};
    calibrationData.setVoltageRatio(voltage_ratio);

    turbidityCalibrationCertificateInformation.setData(calibrationData);

    // The issue and measurement times come from two separate clock reads, so they can differ by a
    // few milliseconds; code that compares them should not expect them to be equal.
    turbidityCalibrationCertificateInformation.setIssueDate(System.currentTimeMillis());
    turbidityCalibrationCertificateInformation.setMeasurementDate(System.currentTimeMillis());

    double[] coeffs = new double[] {3032.2964, -4138.7456};
    turbidityCalibrationCertificateInformation.setCoefficients(coeffs);


    return turbidityCalibrationCertificateInformation;
  }

  /**
   * Builds a temperature calibration from one immersion record, four coefficients and eight
   * markers that all point back to that immersion.
   */
  public static TcalCalibration getTcalCalibration() {
    TcalCalibration calibration = new TcalCalibration();
    calibration.setID(12345);

    double[] coeffs = new double[]{
        0.0034988595d, -0.00025158818d, 0.0000025571906d, -0.00000007893426d};
    calibration.setCoefficients(coeffs);

    TcalImmersion tcalImmersion = new TcalImmersion();
    tcalImmersion.setId(25);
    tcalImmersion.setLoggerID(14);
    tcalImmersion.setLoggerSerialNumber(99099);
    tcalImmersion.setChannelIndex(1);
    tcalImmersion.setChannelType("temp_01");
    tcalImmersion.setBathID(2);
    tcalImmersion.setSprtID(3);
    tcalImmersion.setBathName("Bath2");
    tcalImmersion.setSprtName("SPRT 3");
    // The start time is taken 26000 ms before one clock read and the end time from a later read,
    // so the immersion lasts at least 26000 ms plus the time between the two reads.
    tcalImmersion.setStartTime(System.currentTimeMillis() - 26000);
    tcalImmersion.setEndTime(System.currentTimeMillis());
    tcalImmersion.setLoggerModel("RBRsolo T");

    calibration.setImmersion(tcalImmersion);

    // This timestamp comes from a third clock read, taken after both immersion times have been
    // set.
    calibration.setTstamp(System.currentTimeMillis());

    // Every marker takes its immersion id from getId, so it is 25 for all of them, and changing
    // setId above moves all eight markers with it. Only the reference averages differ: -5, 0, 5,
    // 10, 15, 20, 25 and 35.
    TcalMarker marker1 = getTcalMarker(tcalImmersion.getId(), -5d);
    TcalMarker marker2 = getTcalMarker(tcalImmersion.getId(), 0d);
    TcalMarker marker3 = getTcalMarker(tcalImmersion.getId(), 5d);
    TcalMarker marker4 = getTcalMarker(tcalImmersion.getId(), 10d);
    TcalMarker marker5 = getTcalMarker(tcalImmersion.getId(), 15d);
    TcalMarker marker6 = getTcalMarker(tcalImmersion.getId(), 20d);
    TcalMarker marker7 = getTcalMarker(tcalImmersion.getId(), 25d);
    TcalMarker marker8 = getTcalMarker(tcalImmersion.getId(), 35d);

    // Collecting from Stream.of keeps the order given, so the markers stay sorted by ascending
    // reference average.
    List<TcalMarker> calMarkers = Stream.of(marker1, marker2, marker3,marker4,marker5,marker6, marker7,marker8)
        .collect(Collectors.toList());
    calibration.setMarkers(calMarkers);

    return calibration;
  }

  /**
   * Returns a marker with fixed duration, statistics and start time. Only the immersion id and the
   * reference average come from the arguments, and id and index are 1 for every marker.
   */
  private static TcalMarker getTcalMarker(int immersionId, double temp){
    TcalMarker tcalMarker = new TcalMarker();
    tcalMarker.setDuration(1000l);
    tcalMarker.setEnabled(true);
    tcalMarker.setId(1);
    tcalMarker.setImmersionID(immersionId);
    tcalMarker.setIndex(1);
    tcalMarker.setLoggerAverage(0.00012345);
    tcalMarker.setLoggerRMS(0.001);
    tcalMarker.setResidual(0.001);
    tcalMarker.setSprtAverage(temp);
    tcalMarker.setSprtRMS(0.0);
    tcalMarker.setStartTime(0l);
    return tcalMarker;
  }

  /**
   * Builds PAR irradiance data from eight calibration points, a core fit over the first two
   * points, six correction coefficients and a residual threshold of 0.125.
   */
  public static IrradianceCalibrationData getParCalibrationData(String deviceName) {
    
     IrradianceCalibrationData ird = new IrradianceCalibrationData();
      ird.setChannelIndex(1);
      // In each point the first argument runs 0 to 7 and the second rises from -4.972 to 34.999,
      // while the fifth and seventh arguments always hold the same value.
      CalibrationPoint cp0 = new CalibrationPoint(0, -4.972, 0.0, 0.7317269, 0.000004996, 0.0, 0.000004996,false, true);
      CalibrationPoint cp1 = new CalibrationPoint(1, 0.673, 0.0, 0.7317263, -0.000003179, 0.0, -0.000003179,false, true);
      CalibrationPoint cp2 = new CalibrationPoint(2, 6.899, 0.0, 0.7317252, -0.000008894, 0.0, -0.000008894,false, true);
      CalibrationPoint cp3 = new CalibrationPoint(3, 12.807, 0.0, 0.7317227, 0.000000627, 0.0, 0.000000627,false, true);
      CalibrationPoint cp4 = new CalibrationPoint(4, 18.575, 0.0, 0.7317202, 0.000009549, 0.0, 0.000009549,false, true);
      CalibrationPoint cp5 = new CalibrationPoint(5, 24.319, 0.0, 0.7317198, -0.000000679, 0.0, -0.000000679,false, true);
      CalibrationPoint cp6 = new CalibrationPoint(6, 30.113, 0.0, 0.7317183, -0.00000085, 0.0, -0.00000085,false, true);
      CalibrationPoint cp7 = new CalibrationPoint(7, 34.999, 0.0, 0.7317171, -0.000001574, 0.0, -0.000001574,false, true);
      
      List<CalibrationPoint> correctionCalibrationPoints = Stream.of(cp0, cp1, cp2, cp3, cp4, cp5, cp5, cp6, cp7)
        .collect(Collectors.toList());
      // The core list reuses the same point objects as the correction list, so changing cp0 or cp1
      // after construction shows up in both lists.
      List<CalibrationPoint> coreCalibrationPoints = Stream.of(cp0, cp1)
        .collect(Collectors.toList());
        
      ird.setCoreCalibrationPoints(coreCalibrationPoints);
      ird.setTemperatureCalibrationPoints(correctionCalibrationPoints);
      ird.setTemperatureResidualThreshold(0.125);
      double[] coreCoeffs = new double[] {0.0, 1d, 1d};
      ird.setCoreCoefficients(coreCoeffs);
      // Six correction coefficients here, against four in the radiometer variant; code that reads
      // this array must accept either length.
      double[] correctionCoeffs = new double[] {6.802195, -9.296296, 1d, 0.00014758146, -0.0000024818673, 0.0000000015486756};
      ird.setCorrectionCoefficients(correctionCoeffs);
      ird.setInstrumentSerialId("994269");
      ird.setMeasurementDate(1604667508);
      ird.setCalibrationDate(1604667508);
      ird.setFilename("994269_20200922_1735Rad.rsk");
      ird.setNominalRange(28d);


      // Calling equals on the literal works even when deviceName is null. A null name, or any name
      // other than the two checked here, leaves the instrument name unset.
      if("coda".equals(deviceName)) ird.setInstrumentName("RBRcoda³ PAR");
      else if ("quadrante".equals(deviceName)) ird.setInstrumentName("Sensor, Quadrante, 413nm, 445nm, PAR");

      ird.setStaticImmersionCoefficient(1d);
      ird.setCalibrationId("C-9912421");
      ird.setCalibrationEquationType("corr_irr2");

      return ird;
  }

  /**
   * Uses the same points, core coefficients, serial and file name as the PAR variant. It differs
   * in the residual threshold (0.001 instead of 0.125), has four correction coefficients, a
   * nominal range of 2.5 instead of 28, a wavelength and other instrument names.
   */
  public static IrradianceCalibrationData getRadiometerCalibrationData(String deviceName) {
    
     IrradianceCalibrationData ird = new IrradianceCalibrationData();
      ird.setChannelIndex(1);
      CalibrationPoint cp0 = new CalibrationPoint(0, -4.972, 0.0, 0.7317269, 0.000004996, 0.0, 0.000004996,false, true);
      CalibrationPoint cp1 = new CalibrationPoint(1, 0.673, 0.0, 0.7317263, -0.000003179, 0.0, -0.000003179,false, true);
      CalibrationPoint cp2 = new CalibrationPoint(2, 6.899, 0.0, 0.7317252, -0.000008894, 0.0, -0.000008894,false, true);
      CalibrationPoint cp3 = new CalibrationPoint(3, 12.807, 0.0, 0.7317227, 0.000000627, 0.0, 0.000000627,false, true);
      CalibrationPoint cp4 = new CalibrationPoint(4, 18.575, 0.0, 0.7317202, 0.000009549, 0.0, 0.000009549,false, true);
      CalibrationPoint cp5 = new CalibrationPoint(5, 24.319, 0.0, 0.7317198, -0.000000679, 0.0, -0.000000679,false, true);
      CalibrationPoint cp6 = new CalibrationPoint(6, 30.113, 0.0, 0.7317183, -0.00000085, 0.0, -0.00000085,false, true);
      CalibrationPoint cp7 = new CalibrationPoint(7, 34.999, 0.0, 0.7317171, -0.000001574, 0.0, -0.000001574,false, true);
      
      List<CalibrationPoint> correctionCalibrationPoints = Stream.of(cp0, cp1, cp2, cp3, cp4, cp5, cp5, cp6, cp7)
        .collect(Collectors.toList());
      List<CalibrationPoint> coreCalibrationPoints = Stream.of(cp0, cp1)
        .collect(Collectors.toList());
        
      ird.setCoreCalibrationPoints(coreCalibrationPoints);
      ird.setTemperatureCalibrationPoints(correctionCalibrationPoints);
      ird.setTemperatureResidualThreshold(0.001);
      double[] coreCoeffs = new double[] {0.0, 1d, 1d};
      ird.setCoreCoefficients(coreCoeffs);
      double[] correctionCoeffs = new double[] {6.802195, -9.296296, 1d, 0.00014758146};
      ird.setCorrectionCoefficients(correctionCoeffs);
      ird.setInstrumentSerialId("994269");
      ird.setMeasurementDate(1604667508);
      ird.setCalibrationDate(1604667508);
      ird.setFilename("994269_20200922_1735Rad.rsk");

      if("coda".equals(deviceName)) ird.setInstrumentName("RBRcoda³ RAD|deep 413/10nm");
      else if ("quadrante".equals(deviceName)) ird.setInstrumentName("RBRquadrante PAR.rad413.rad488.rad560");

      ird.setNominalRange(2.5);
      ird.setStaticImmersionCoefficient(1d);
      ird.setCalibrationId("C-9912421");
      ird.setWavelength("445/10nm");
      ird.setCalibrationEquationType("corr_irr2");

      return ird;
  }

  /**
   * Parses the classpath template into the JSON model with a new ObjectMapper. Try-with-resources
   * closes the stream even when parsing fails, and SneakyThrows lets a checked exception from
   * parsing reach the caller without being wrapped.
   */
  @SneakyThrows
  public static JsonFileTemplate getShippingRecordJson() throws IOException {
    try (InputStream resourceAsStream = MockData.class.getResourceAsStream("/mock/json/ShippingConfigurationTemplateGen4.json")) {
      return new ObjectMapper().readValue(resourceAsStream, JsonFileTemplate.class);
    }
  }

  /**
   * Fills every factory field with a fixed value. Channel addresses and names are aligned by
   * index, so address 0 pairs with "zero", 4 with "four" and 8 with "eight"; both arrays must keep
   * the same length, five here.
   */
  public static FactoryDescription getFactoryDescription() {
    FactoryDescription factoryDescription =  new FactoryDescription();
    factoryDescription.setAdvancedCommsLevel(3);
    factoryDescription.setAveragingLevel(5);
    Integer[] channelAddresses = new Integer[] {0, 1, 4, 6, 8};
    factoryDescription.setChannelAddresses(channelAddresses);
    String[] channelNames = new String[] {"zero", "one", "four", "six", "eight"};
    factoryDescription.setChannels(channelNames);
    factoryDescription.setCPUType("cpuType");
    factoryDescription.setDataFormat("bin");
    factoryDescription.setDefaultBaud(19820);
    factoryDescription.setEngUnitsEnabled(true);
    factoryDescription.setEngUnitsLevel(3);
    factoryDescription.setExternalPowerConnector(false);
    factoryDescription.setFirmwareVersion(FirmwareVersion.of("1.542"));
    factoryDescription.setHasBatteryReadout(false);
    factoryDescription.setHasFrontEndComms(true);
    factoryDescription.setHasHysteresis(true);
    factoryDescription.setHasProfiling(true);
    factoryDescription.setHasRealtimeOutput(true);
    factoryDescription.setHasUVComm(false);
    factoryDescription.setHiRateSamplingSupported(true);
    factoryDescription.setIsRS485(true);
    factoryDescription.setLatency(200);
    factoryDescription.setMBARIPuckSupported(false);
    factoryDescription.setMemorySize(2086475);
    factoryDescription.setMemoryTestSupported(true);
    factoryDescription.setMemoryType("MemType");
    factoryDescription.setMinWindowsVersion(10.0);
    factoryDescription.setModel("modelX");
    factoryDescription.setModemActiveLevel(1);
    factoryDescription.setModemBackPorch(0);
    factoryDescription.setModemFrontPorch(2);
    factoryDescription.setModemInactiveLevel(7);
    factoryDescription.setModemLevel(11);
    factoryDescription.setMultiDrop485(false);
    factoryDescription.setOEMCommsEnabled(false);
    factoryDescription.setOperator("operator");
    // An empty array gives the description zero range channel details, not a null value.
    Object[] rangeChannelDetails = new Object[] {};
    factoryDescription.setRangeChannelDetails(rangeChannelDetails);
    factoryDescription.setReadingTime(322);
    factoryDescription.setRSCommLevel(8);
    factoryDescription.setRuskinVersion("2.16.2");
    factoryDescription.setSerialNumber("995599");
    factoryDescription.setStartCharLevel(0);
    factoryDescription.setTempBaudRates(16800);
    factoryDescription.setThresholdingLevel(3);
    factoryDescription.setWavesSupported(true);

    return factoryDescription;
  }

  /**
   * Returns the raw bytes of the factory template so callers can parse it themselves, unlike
   * getShippingRecordJson, which returns a parsed model.
   */
  @SneakyThrows
  public static byte[] getTemplateJson() {
    try (final InputStream json =
             MockData.class.getResourceAsStream("/mock/json/FactoryConfigurationTemplate.json")) {
     return json.readAllBytes();
    } catch (IOException ioException) {
      // An IOException while reading or closing the stream yields a zero-length array, so callers
      // get no bytes instead of an exception.
      return new byte[0];
    }
  }

    private MockData() {
  }
}
