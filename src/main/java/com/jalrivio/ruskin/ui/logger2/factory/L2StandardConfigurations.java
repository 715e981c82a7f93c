/*
 * Lists the standard factory configurations for several instrument families. Each constant bundles
 * a display name, a model family and a full model name. It also holds default on/off selections
 * for streaming, averaging, bursting, tide, wave and fast-sampling options, plus parallel arrays
 * of channel keys and channel addresses. In every constant the two arrays have the same length,
 * and index i in one belongs with index i in the other. Latency and read-time values are not
 * stored; they are looked up from L2ChannelKeyEnum each time they are asked for.
 */
package com.jalrivio.ruskin.ui.logger2.factory;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.Locale;

public enum L2StandardConfigurations {
    /**
     * Boolean arguments follow the constructor's order, not the field order: USB streaming, serial
     * streaming, averaging, bursting, tide, waves, fast sampling, fast averaging, fast bursting,
     * fast tide, fast wave. For example, VIRTUOSO_WAVE turns on tide, waves, fast sampling, fast
     * tide and fast wave, while CONCERTO_CTD_FAST turns on averaging, fast sampling and fast
     * averaging.
     */
    SOLO_T( "Solo T",  "RBRsolo", "RBRsolo T", false, false, false, false, false, false, false, false, false, false, false,
            new String[] { L2ChannelKeyEnum.TEMPERATURE_SOLO.getKey() }, new int[] { 1 } ),
    VIRTUOSO_T( "Virtuoso T",  "RBRvirtuoso", "RBRvirtuoso T" , false, false, false, false, false, false, false, false, false, false, false,
            new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey() }, new int[] { 1 } ),
    VIRTUOSO_DO( "Virtuoso DO",  "RBRvirtuoso", "RBRvirtuoso DO", false, false, false, false, false, false, false, false, false, false, false,
            new String[] { L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey() }, new int[] { 2 } ),
    VIRTUOSO_D( "Virtuoso D",  "RBRvirtuoso", "RBRvirtuoso D", false, false, false, false, false, false, false, false, false, false, false,
            new String[] { L2ChannelKeyEnum.PRESSURE.getKey() }, new int[] { 2 } ),
    VIRTUOSO_WAVE( "Virtuoso D|wave",  "RBRvirtuoso", "RBRvirtuoso D|wave", false, false, false, false, true, true, true, false, false, true, true,
            new String[] { L2ChannelKeyEnum.PRESSURE.getKey() }, new int[] { 2 } ),
    VIRTUOSO_TIDE( "Virtuoso D|tide",  "RBRvirtuoso", "RBRvirtuoso D|tide", false, false, false, false, true, false, false, false, false, true, false,
            new String[] { L2ChannelKeyEnum.PRESSURE.getKey() }, new int[] { 2 } ),
    
    DUO_CT( "Duo C.T",  "RBRduo", "RBRduo C.T", false, false, false, false, false, false, false, false, false, false, false, 
            new String[] { L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST.getKey(), L2ChannelKeyEnum.TEMPERATURE.getKey() },
            new int[] { 32, 1 } ),
    DUO_TDO( "Duo T.DO",  "RBRduo", "RBRduo T.DO", false, false, false, false, false, false, false, false, false, false, false, 
            new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey() }, 
            new int[] { 1, 2 } ),
    DUO_TD( "Duo T.D",  "RBRduo", "RBRduo T.D", false, false, false, false, false, false, false, false, false, false, false, 
            new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() },
            new int[] { 1, 2 } ),
    DUO_TD_WAVE( "Duo T.D|wave",  "RBRduo", "RBRduo T.D|wave", false, false, false, false, true, true, true, false, false, true, true, 
            new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() },
            new int[] { 1, 2 } ),
    DUO_TD_TIDE( "Duo T.D|tide",  "RBRduo", "RBRduo T.D|tide", false, false, false, false, true, false, false, false, false, true, false, 
            new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() },
            new int[] { 1, 2 } ),

    CONCERTO_CTD( "Concerto C.T.D",  "RBRconcerto", "RBRconcerto C.T.D", false, false, false, false, false, false, false, false, false, false, false, 
            new String[] { L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST.getKey(), L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() },
            new int[] { 32, 1, 2 } ),
    CONCERTO_CTD_FAST( "Concerto C.T.D|fast",  "RBRconcerto", "RBRconcerto C.T.D|fast", false, false, true, false, false, false, true, true, false, false, false, 
            new String[] { L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST.getKey(), L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() },
            new int[] { 32, 1, 2 } );
    
    private String name;
    private String model;
    /**
     * Full model name, which in every constant is the model family followed by the configuration
     * suffix, e.g. "RBRduo T.D" for model "RBRduo".
     */
    private String sfModel;
    private boolean usbStreaming;
    private boolean serialStreaming;
    private String[] channels;
    /**
     * Channel addresses, parallel to channels; for example, DUO_CT places the conductivity key at
     * 32 and temperature at 1.
     */
    private int[] address;
    private boolean averaging;
    private boolean bursting;
    private boolean fastSampling;
    private boolean fastAVG;
    private boolean fastBST;
    private boolean fastTIDE;
    private boolean fastWAVE;
    private boolean waves;
    private boolean tide;
    
    /**
     * Stores each argument as given; the arrays are kept by reference, so the literal arrays in
     * the constant list become the enum's own state.
     */
    L2StandardConfigurations (String name, String model, String sfModel, boolean enableUSBStreaming, boolean enableSerialStreaming, boolean averaging, boolean bursting, boolean tide, boolean waves, boolean fastSampling, boolean fastAVG, boolean fastBST, boolean fastTIDE, boolean fastWAVE, String[] channels, int[] address) {
        this.name = name;
        this.model = model;
        this.sfModel = sfModel;
        usbStreaming = enableUSBStreaming;
        this.serialStreaming = enableSerialStreaming;
        this.channels = channels;
        this.address = address;
        this.averaging =  averaging;
        this.bursting = bursting;
        this.fastSampling = fastSampling;
        this.fastAVG = fastAVG;
        this.fastBST = fastBST;
        this.fastTIDE = fastTIDE;
        this.fastWAVE = fastWAVE;
        this.waves = waves;
        this.tide = tide;
    }
    
    /**
     * Builds one latency per channel, in channel order, by scanning L2ChannelKeyEnum for the first
     * constant whose lower-cased key equals the stored channel string. A channel with no matching
     * constant keeps the array default of 0.
     */
    public int[] getChannelLatencies() {
        int[] latencies = new int[channels.length];  
        for (int i = 0; i < channels.length; i++) {
            for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
                // Keys are lower-cased with Locale.ROOT so the match does not depend on the
                // default locale; the stored channel string is compared as it is.
                if (channel.getKey().toLowerCase(Locale.ROOT).equals(channels[i])) {
                    latencies[i] = channel.getLatency();
                    break;
                }
            }
        }
        return latencies; 
    }
    
    /**
     * Uses the same lookup as getChannelLatencies but takes each matched constant's read time; a
     * channel with no match stays 0.
     */
    public int[] getChannelReadTimes() {
        int[] readTimes = new int[channels.length];
        for (int i = 0; i < channels.length; i++) {   
            for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {  
                if (channel.getKey().toLowerCase(Locale.ROOT).equals(channels[i])) {
                    readTimes[i] = channel.getReadTime();
                    break;
                }
            }
        }
        return readTimes;  
    }
    
    public boolean getDefaultAveragingSelection () {
        return averaging;
    }
    
    public boolean getDefaultBurstingSelection ()   {
        return bursting;
    }
    
    public int[] getDefaultChannelAddresses () {
        // A copy is returned, so changes made by callers cannot reach the constant's shared
        // addresses.
        return address.clone();
    }
    
    /**
     * Returns the constant's own array, not a copy; any write to it would be seen by every later
     * user of this constant.
     */
    public String[] getDefaultChannels () {
        return channels;
    }
    
    public boolean getDefaultFastAveragingSelection ()   {
        return fastAVG;
    }
    
    public boolean getDefaultFastBurstingSelection ()   {
        return fastBST;
    }
    
    public boolean getDefaultFastSamplingSelection ()   {
        return fastSampling;
    }
    
    public boolean getDefaultFastTideSelection ()   {
        return fastTIDE;
    }
    
    public boolean getDefaultFastWaveSelection ()   {
        return fastWAVE;
    }
    
    public boolean getDefaultSerialstreamingSelection () {
        return serialStreaming;
    }
    
    public boolean getDefaultTideSelection () {
        return tide;
    }
    
    public boolean getDefaultUSBstreamingSelection () {
        return usbStreaming;
    }
    
    public boolean getDefaultWaveSelection () {
        return waves;
    }

    public String getModel() {
        return model;
    }
    
    public String getName() {
        return name;
    }
    
    public String getSFModel() {
        return sfModel;
    }
}
