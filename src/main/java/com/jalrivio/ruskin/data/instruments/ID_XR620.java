/*
 * Describes an XR-620 whose channel keys are supplied by the caller. It follows the same steps as
 * the XR-420 description: generic defaults, then model, battery voltage, per-channel ranging rows,
 * container key, calibration history and a derived sample latency. It also stores profiling,
 * thresholding and high-rate sampling settings that are fixed for this model.
 */
package com.jalrivio.ruskin.data.instruments;

import static com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey.*;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_XR620 extends LoggerDescription {

    public ID_XR620(String[] channels, boolean isMinimumSamplingPeriodDefined, Boolean isConnectedViaMLM, Boolean[] rangingChannel ){

        super();
        
        // It will create a instrument with gen defaults, then we refine it with the values from the the Instrument Model
        LoggerDescription id = new CreateGenericInstrument();

        this.map = id.map;

        this.store(MODEL, "XR-620");

        this.store(CHANNELS, channels);

        this.store(BATTERYVOLTAGE, 12000);

        // Each rangingChannel entry is unboxed at the same index as channels, so a shorter array
        // or a null flag throws. Only fluorometer and turbidity keys with the flag set leave the
        // {3,0,0} default. Example: chlorophyll fluorometry with its flag true gives {0,3,2}, and
        // the same key with false gives {3,0,0}.
        Integer[][] rangingChannelInfo = new Integer[channels.length][3];
        for(int i = 0; i < channels.length; i++){
            
           // if any Fluorometer is set to Auto, default its ranging info to {0, 3, 2}
           if (rangingChannel[i] &&  ( channels[i].equals( ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey() ) || channels[i].equals( ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey() ) || channels[i].equals( ChannelKeyEnum.FLUOROMETRY_UV.getKey() )) ) {

               rangingChannelInfo[i] = new Integer[]{0, 3, 2};
           }
            // Turbidity (on a scale of 0-3) chooses 1 for its default gain mode
           else if (rangingChannel[i] &&  channels[i].equals( ChannelKeyEnum.TURBIDITY.getKey() )) { 

              rangingChannelInfo[i] = new Integer[]{0, 3, 1};

           } else {

               rangingChannelInfo[i] = new Integer[]{ 3 , 0, 0};
           }
        }

        this.store(AUTORANGINGINFO, rangingChannelInfo);

        String containerKey = "NO_CONTAINER";
        if(isConnectedViaMLM){
            containerKey = "MLM";
        }
        this.store(LoggerDescriptionKey.CONTAINERKEY, containerKey);

        Object[] history = generateGeneralCalibrationHistory(channels, 3);
        this.store(CALIBRATIONHISTORY, history);

        // Note: sometimes this is fix, others is not
        if(isMinimumSamplingPeriodDefined){
            // Applied only when isMinimumSamplingPeriodDefined is true.
            id.store(MINIMUMINTEGERSAMPLINGPERIOD, 2);
        }

        // Has Averaging is a global value on the instrument
        this.store(HASAVERAGING, true);

        // XR-620 ONLY
        this.store(HAS6HZPROFILING, true);
        // Thresholding, its value and sampling period, hysteresis and high-rate sampling are fixed
        // defaults that no constructor argument changes.
        this.store(HASTHRESHOLDING, true);
        this.store(THRESHOLDINGVALUE, 123.45);
        this.store(THRESHOLDINGSAMPLINGPERIOD, 10);
        this.store(HASTHRESHOLDINGHYSTERESIS, true);
        this.store(HASHIGHRATESAMPLINGFREQUENCY, true);

        // samplelatency, starting from the default value
        Integer latency = 300;

        // latency starts at 300 and each channel can only raise it through Math.max, so the order
        // of channels does not matter. An unmatched first character adds nothing, and an empty key
        // throws on charAt(0). Example: keys starting with 'L' and 'N' give max(300, 1700) = 1700,
        // then max(1700, 4860) = 4860.
        for(int e = 0; e < channels.length; e++){
            
            switch(channels[e].charAt(0)) {

                case '0': 
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '8':
                case '9':
                case ':':
                case ';':
                case 'F':
                case 'G':
                case 'Z': 
                        latency = Math.max(latency, 460);
                        break;
    
                case '7':
                case 'Y': 
                        latency = Math.max(latency, 860);
                        break;
    
                case 'I':   
                        // The ranging flag adds 1000 for this character, giving 5860 rather than
                        // 4860.
                        if(rangingChannel[e]){
                            latency = Math.max(latency, 5860);
                        }else{
                            latency = Math.max(latency, 4860);
                        }
                        break;
                
                case 'L':   
                        latency = Math.max(latency, 1700);
                        break;
    
                case 'N':   
                        latency = Math.max(latency, 4860);
                        break;
                
                case 'O':   
                        latency = Math.max(latency, 7000);
                        break;
    
            }
        }

        // Written once after the loop, when every channel's floor has been applied.
        this.store(LoggerDescriptionKey.SAMPLELATENCY, latency);
    }

}
