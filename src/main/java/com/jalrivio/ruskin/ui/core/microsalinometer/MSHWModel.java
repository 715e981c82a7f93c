package com.jalrivio.ruskin.ui.core.microsalinometer;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.instruments.L1MSDescription;
import com.jalrivio.ruskin.ui.core.logger.L1Proxy;

import org.apache.log4j.Logger;

/**
 * Thin wrapper over the logger proxy for the micro salinometer. It caches one L1MSDescription
 * whose fields are unpacked from the logger's calibration and conductivity correction
 * coefficients.
 */
public class MSHWModel {
    
    private static final Logger LOG = Logger.getLogger(MSHWModel.class);
    
    // Reference to the interface with the serial port (package to the logger)
    protected L1Proxy proxy = null;
    
    protected L1MSDescription description;
    
    /** Constructor: sets the reference to the serial port */
    public MSHWModel(L1Proxy proxy) {
        this.proxy = proxy;
    }
    
    public void enableMS310StandardSampleValve(boolean standard) throws
    RBRFatalException, RBRWarningException, RBRErrorException {
        // The flag picks the standard side (true) or the sample side (false). The same convention
        // applies to fillChamber and flushChamber.
        proxy.enableMS310StandardSampleValve(standard);
    }
    
    public void enableSoftwarePumpControl(boolean enable) throws
    RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.enableSoftwarePumpControl(enable);
    }
    
    public void fillChamber(boolean standard) throws
    RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.fillChamber(standard);
    }
    
    public void flushChamber(boolean standard) throws
    RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.flushChamber(standard);
    }
    
    /**
     * Replaces the cached description rather than refreshing it. Callers still holding the old
     * object keep the stale values.
     */
    public L1MSDescription forceDescriptionReload() throws RBRInstrumentException {
        // create a fresh description and fill it with the values read from the logger
        description = new L1MSDescription();
        this.getValuesFromLogger();
        return description;
    }
    
    /**
     * @return a cached reference to the logger's description object. Therefore,
     * this method should be called with care since the proxy does not
     * keep track of whether the description has changed.
     * if you have reason to believe that the instrument's description
     * has changed then call forceDescriptionReload()
     * 
     * The setX methods also keep the proxy's description consistent.
     * 
     * @throws RBRInstrumentException
     */
    public L1MSDescription getDescription() throws RBRInstrumentException {
        // Loads the description lazily, once. The plain getters below read the cached description
        // directly and throw NullPointerException if neither this method nor
        // forceDescriptionReload has run.
        if (description == null) {
            description = new L1MSDescription();
            this.getValuesFromLogger();
        }
        return description;
    }
    
    public Double getAlpha() {
        return description.getAlpha();
    }
    
    public String getBottle() {
        return description.getBottle();
    }
    
    public ICalibration[] getCalibrationCoefficients() {
        return description.getCalibrationCoefficients();
    }
    
    public Double[] getConductivityCorrectionCoefficients() {
        return description.getConductivityCorrectionCoefficients();
    }
    
    public Double getK15Value() {
        return description.getK15Value();
    }
    
    /**
     * @return the reference to the logger's proxy.
     */
    public L1Proxy getProxy(){
        return proxy;
    }
    
    public Double getReferenceTemperature() {
        return description.getReferenceTemperature();
    }
    
    public Double getSampleEmpty() {
        return description.getSampleEmpty();
    }
    
    public Double getSampleFull() {
        return description.getSampleFull();
    }
    
    public Double getStandardEmpty() {
        return description.getStandardEmpty();
    }
    
    public Double getStandardFull() {
        return description.getStandardFull();
    }
    
    public Double getTempSlopeDriftConstant() {
        return description.getTempSlopeDriftConstant();
    }
    
    public Double getTempZeroDriftConstant() {
        return description.getTempZeroDriftConstant();
    }
    
    /**
     * Reads both coefficient sets from the logger and derives every description field from them.
     * The mapping must stay the exact inverse of MSUIModel.updateDescriptionCalibrations, or
     * values change on each round trip.
     */
    private void getValuesFromLogger() throws RBRInstrumentException {
        LOG.info("MicroSalinometer: Getting coefficients from logger");
        GenericCalibration condSample, condStandard;
        // retrieve the logger's current conductivity and temperature calibration coefficients
        // and store them in the description
        Double[] condCorrCoeffs;
        ICalibration[] calibcoeffs;
        // Both arrays are indexed without length checks. This needs at least four correction
        // coefficients and at least three calibrations, where 0 is the sample and 2 is the
        // standard.
        condCorrCoeffs = proxy.getCondCorrCoefficients();
        calibcoeffs = proxy.getCalibrationCoefficients();
        description.setConductivityCorrectionCoefficients(condCorrCoeffs);
        description.setCalibrationCoefficients(calibcoeffs);
        
        // the fourth conductivity correction coefficient holds the bottle label encoded in its raw bits
        Long bits = Double.doubleToLongBits(condCorrCoeffs[3].doubleValue());
        String hexString = Long.toHexString(bits.longValue());
        // Long.toHexString drops leading zeros, so the character count follows the significant hex
        // digits. A value of 0.0 gives "0", so c has length 0.
        char[] c = new char[hexString.length()/2];
        // the following loop extracts chars from the long, from the little endian side.
        for (int i=0; i < c.length; i++) {
            // Walks byte pairs from the right-hand end, so c[0] is the lowest byte. For example,
            // hex "41424344" gives c = {0x44, 0x43, 0x42, 0x41}.
            int indx = hexString.length()-(i*2);
            String newString = hexString.substring(indx-2,indx);
            c[i] = (char) Integer.parseInt(newString,16);
        }
        // store the bottle number in the description object 
        if (c.length == 0) {
            description.setBottle("P000");
        } else {
            // substring(0,4) needs at least four decoded characters, taken from the lowest bytes
            // up.
            description.setBottle(String.valueOf(c).substring(0,4));
        }
        
        // These casts assume the proxy returns GenericCalibration instances at these indices.
        condSample   = (GenericCalibration) calibcoeffs[0];
        condStandard = (GenericCalibration) calibcoeffs[2];
        
        // alpha is stored in the second coefficient of the first calibration (Conductivity Sample)
        description.setAlpha(condSample.getCoef(1));
        
        description.setK15Value(condCorrCoeffs[2]);
        
        // standard full value is the first conductivity correction coefficient of the description
        description.setStandardFull( condCorrCoeffs[0]);
        
        // sample full value is the second conductivity correction coefficient of the description
        description.setSampleFull(condCorrCoeffs[1]);
        
        // sample empty (conductivity) value is calculated from the first sample calibration
        // coefficient by dividing the coefficient by alpha and negating the result.
        description.setSampleEmpty( (-condSample.getCoef(0)) / description.getAlpha() );
        
        // standard empty value is the first standard calibration coefficient with the sign inverted.
        description.setStandardEmpty( -condStandard.getCoef(0));
        
        // reference temperature is stored in the third coefficient of the standard calibration.
        description.setReferenceTemperature( condStandard.getCoef(2));
        
        // temperature slope drift constant is stored in the fourth coefficient of the standard calibration.
        description.setTempSlopeDriftConstant( condStandard.getCoef(3));
        
        // temperature zero drift constant is stored in the fourth coefficient of the sample calibration.
        description.setTempZeroDriftConstant( condSample.getCoef(3));
    }
    
    /** sets the calibration coefficients on the logger */
    public void setCalibrationCoefficients(ICalibration coefficients[]) throws
    RBRFatalException, RBRWarningException, RBRErrorException {
        LOG.info("MicroSalinometer: Storing calibration coefficients");
        // Updates the cached description before the proxy call. If the proxy throws, the cache
        // already holds the new values even though the logger may not.
        description.setCalibrationCoefficients(coefficients);
        proxy.setCalibrationCoefficients(coefficients);
    }
    
    /** sets the conductivity correction coefficients on the logger */
    public void setCondCorrCoefficients(Double[] coefficients) throws
    RBRFatalException, RBRWarningException, RBRErrorException {
        LOG.info("MicroSalinometer: Storing conductivity correction coefficients");
        // Same ordering as setCalibrationCoefficients: the cache is updated first, then the logger
        // is written.
        description.setConductivityCorrectionCoefficients(coefficients);
        proxy.setCondCorrCoefficients(coefficients);
    }
    
    public void stopPump() throws
    RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.stopPump();
    }
    
}
