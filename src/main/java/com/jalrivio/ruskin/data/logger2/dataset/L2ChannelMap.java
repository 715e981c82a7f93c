/*
 * Builds one shared lookup table from every channel key enum constant to its channel type, and
 * records for each derived channel the channels it is computed from. The private constructor fills
 * the table in enum declaration order, and each parent is fetched through the map's own
 * case-insensitive get. That means a parent is only attached if its constant comes earlier in the
 * enum than the derived channel. Callers reach the table through getInstance and resolve keys with
 * get, which never fails over to null while an unknown entry exists.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.dataset.IChannelMap;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import java.util.HashMap;
import java.util.Locale;

public class L2ChannelMap extends HashMap<String, L2ChannelType> implements IChannelMap {

    private static final long serialVersionUID = -7823458008963765554L;

    /** Singleton instance */
    private static L2ChannelMap instance;

    /**
     * Singleton instance getter
     *
     * @return Singleton instance
     */
    public static L2ChannelMap getInstance() {
        // The map is built on the first call and the same object is returned afterwards.
        if (instance == null) {
            instance = new L2ChannelMap();
        }
        return instance;
    }

    /**
     * Constructor
     *
     * Populate the map with keys from the enum
     */
    private L2ChannelMap() {
        L2ChannelType tmp;
        // Order matters here: when a derived channel is reached, get finds a parent only if that
        // parent was already put. Otherwise get returns the UNKNOWN entry, or null if UNKNOWN has
        // not been added yet.
        for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
            tmp = new L2ChannelType(channel);
            // If it's a derived channel set up the parents
            switch (channel) {
                case DENSITY_ANOMALY:
                case SALINITY:
                case SPEED_OF_SOUND:
                case SPECIFIC_CONDUCTIVITY:
                    // All seven conductivity variants are added as C parents of each of the four
                    // channels above, so any one of them can serve as a source.
                    tmp.addCParent(this.get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST_DISC.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FW.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR0.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1.getKey()));
                    break;
                case DEPTH:
                case HYDROSTATIC_PRESSURE:
                    // Depth and hydrostatic pressure receive R parents rather than C parents,
                    // drawn from every pressure variant.
                    tmp.addRParent(this.get(L2ChannelKeyEnum.PRESSURE.getKey()));
                    tmp.addRParent(this.get(L2ChannelKeyEnum.PRESSURE_CORRECTED0.getKey()));
                    tmp.addRParent(this.get(L2ChannelKeyEnum.PRESSURE_CORRECTED.getKey()));
                    tmp.addRParent(this.get(L2ChannelKeyEnum.PRESSURE_CPU_D.getKey()));
                    tmp.addRParent(this.get(L2ChannelKeyEnum.PRESSURE_PARO.getKey()));
                    tmp.addRParent(this.get(L2ChannelKeyEnum.BPR_PRESSURE.getKey()));
                    tmp.addRParent(this.get(L2ChannelKeyEnum.BPR_PRESSURE_CPU_G.getKey()));
                    tmp.addRParent(this.get(L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_D.getKey()));
                    tmp.addRParent(this.get(L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_G.getKey()));
                    break;
                // The bottom pressure derived channel takes both pressure period and temperature
                // period channels, while the temperature derived channel below takes only the
                // temperature periods.
                case BPR_PRESSURE_DERIVED:
                    tmp.addCParent(this.get(L2ChannelKeyEnum.PERIOD_BPR_PRES.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.PERIOD_Q_PRES.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.PERIOD_BPR_TEMP.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.PERIOD_Q_TEMP.getKey()));
                    break;
                case BPR_TEMPERATURE_DERIVED:
                    tmp.addCParent(this.get(L2ChannelKeyEnum.PERIOD_BPR_TEMP.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.PERIOD_Q_TEMP.getKey()));
                    break;
                case DISSOLVED_O2_OPTODE_CON_DERIVED:
                    tmp.addCParent(this.get(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT.getKey()));
                    break;
                case DISSOLVED_O2_OXYGUARD_CON_DERIVED:
                    tmp.addCParent(this.get(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()));
                    break;
                case DISSOLVED_O2_RINKO_CON_DERIVED:
                    tmp.addCParent(this.get(L2ChannelKeyEnum.DISSOLVED_O2_RINKO.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_RBR_TEMP.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B.getKey()));
                    tmp.addCParent(this.get(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B_RBRT.getKey()));
                    break;
                default:
                    break;
            }
            // The entry is stored under getKey() unchanged, but lookups lower-case the query, so
            // an entry can only be found through get if its key is already lower-case.
            this.put(tmp.getKey(), tmp);
        }
    }

    /**
     * Case-insensitive lookup by key; falls back to the unknown channel type
     */
    @Override
    public IChannelType get(String key) {
        // Lower-casing with Locale.ENGLISH keeps the mapping independent of the default locale.
        // For example, "Salinity" and "SALINITY" both look up "salinity". A null key throws here.
        L2ChannelType cType = super.get(key.toLowerCase(Locale.ENGLISH));
        if (cType == null) {
            // An unrecognised key resolves to the UNKNOWN channel type, so null comes back only if
            // that entry is missing too.
            cType = super.get(L2ChannelKeyEnum.UNKNOWN.getKey());
        }
        return cType;
    }
}
