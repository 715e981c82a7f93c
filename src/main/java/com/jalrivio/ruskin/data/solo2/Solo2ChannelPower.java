/*
 * Holds five current figures for each channel kind and picks one of them from the sampling setup
 * when power use is estimated. Each constant passes its figures to the constructor in field order:
 * magic, intermittent, 4 Hz, 8 Hz, 16 Hz. getActiveCurrent chooses among them, and the getters
 * expose each figure on its own.
 */
package com.jalrivio.ruskin.data.solo2;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.IChannelPower;
import com.jalrivio.ruskin.data.logger2.L2Power;

public enum Solo2ChannelPower implements IChannelPower {
    /**
     * UNKNOWN holds zero in every slot, so getActiveCurrent returns 0 for it in every case.
     */
    UNKNOWN(0,0,0,0,0),
    SOLO_D_L60_R290(2.67,1.58,2.15,2.25,2.45),
    SOLO_D_L50_R260(3.11,1.67,2.15,2.25,2.45),
    DUET(2.5,1.76,2.15,2.25,2.45),
    DUET_L50_R300(2.948,1.8,2.15,2.25,2.45),
    DUET_T_L50_R260(-1, -1, -1, -1, -1),
    DUET_D_L50_R260(1.67,1.67,2.15,2.25,2.45),
    SOLO_DO(2.66,1.58,2.15,2.25,2.45),
    SOLO_T_L100_R350(0.796,0.69, 0.4, 0.44,.61),
    VOLTAGE(5,5,5,5,5),
    TURBIDITY_SEAPOINT(12.18,12.18, 13.33,13.33,13.33),
    TURBIDITY_TURNER(5, 5, 5, 5, 5),
    SEAPOINT_PHYCOERYTHRIN(5, 5, 5, 5, 5),
    SEAPOINT_CHLOROPHYLL(5, 5, 5, 5, 5),
    SEAPOINT_RHODAMINE(5, 5, 5, 5, 5),
    SEAPOINT_UV(5, 5, 5, 5, 5),
    TURNER_FLUOROMETER(5, 5, 5, 5, 5),
    PAR_LICOR(1.28,1.28,0.92,1.1,1.1);
    
    private final double c_magic;
    private final double c_intermittent;
    private final double c_4hz_3V6;
    private final double c_8hz_3V6;
    private final double c_16hz_3V6;
    

    private Solo2ChannelPower(double c_magic, double c_intermittent, 
                              double c_4hz_3V6, double c_8hz_3V6, double c_16hz_3V6){
        this.c_magic = c_magic;
        this.c_intermittent = c_intermittent;
        this.c_4hz_3V6 = c_4hz_3V6;
        this.c_8hz_3V6 = c_8hz_3V6;
        this.c_16hz_3V6 = c_16hz_3V6;
    }
    
    /**
     * Only magicScheme and samplingPeriod decide the result; the other arguments are not read.
     * Magic wins over any period. Otherwise a period equal to the 4, 8 or 16 Hz sub-second period
     * picks that figure, and any other period falls back to the intermittent one. For example,
     * PAR_LICOR with magicScheme false and the EIGHT_HZ period returns 1.1.
     */
    @Override
    public double getActiveCurrent(int samplingPeriod, boolean powerCycle, 
                                   int systemLatency, int systemReadTime,
                                   int channelLatency, int channelReadTime,
                                   L2Power.Capacity capacity, boolean magicScheme){
        
       if (magicScheme){
           return c_magic;
       } else if (samplingPeriod == SubSecondPeriod.FOUR_HZ.getPeriod()){
           return c_4hz_3V6;
       } else if (samplingPeriod == SubSecondPeriod.EIGHT_HZ.getPeriod()){
           return c_8hz_3V6;
       } else if (samplingPeriod == SubSecondPeriod.SIXTEEN_HZ.getPeriod()){
           return c_16hz_3V6;
       }
        return c_intermittent;
    }

    public double getC_16hz_3V6() {
        return c_16hz_3V6;
    }

    public double getC_4hz_3V6() {
        return c_4hz_3V6;
    }

    public double getC_8hz_3V6() {
        return c_8hz_3V6;
    }

    public double getC_Intermittent() {
        return c_intermittent;
    }

    public double getC_Magic() {
        return c_magic;
    }
    
}
