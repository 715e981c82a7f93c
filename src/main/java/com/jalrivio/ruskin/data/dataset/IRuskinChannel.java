/*
 * Defines a channel as a JFreeChart-style XY series of timestamp/value pairs, together with a
 * channel type that describes it. The add, item and key methods mirror XYSeries, which
 * RuskinChannel extends. The three default search methods run binary searches over getX, so they
 * need x values in ascending time order; RuskinChannel turns auto-sorting off, so items must be
 * added in that order. Nearly every other default forwards to getType(), so the name, unit and
 * is...Channel queries answer for the type object and throw NullPointerException when it is null.
 * Timing getters and setters default to zero and no-ops.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYDataItem;

public interface IRuskinChannel {
	
	void add(double x, double y);

	/**
	 * When notify is false, XYSeries adds the item without sending a SeriesChangeEvent, so
	 * listeners are not told of this add.
	 */
	void add(double x, Number y, boolean notify);

	void add(Number x, Number y);

	void add(XYDataItem item);
	XYDataItem getDataItem(int idx);
	int getItemCount();
	/**
	 * In RuskinChannel the key is the type's calibration name passed to the XYSeries constructor;
	 * setType does not change it afterwards.
	 */
	Comparable getKey();

    String getDeprecatedChartLabel();

    IChannelType getType();
	
	Number getX(int idx);
	
	Number getY(int idx);
	
	/**
	 * Find the index of the timestamp using a binary search.
	 * 
	 * @param timestampMS the time to find
	 * @return the index or -1 if not found
	 */
	default int indexOfTimestamp(long timestampMS) {
		// high starts at the last index, so an empty channel gives high = -1, skips the loop and
		// returns -1.
		int low = 0, mid, high = getItemCount() - 1;
		while (low <= high) {
			// Halving the sum as an unsigned value keeps the midpoint correct even when low + high
			// overflows int.
			mid = (low + high) >>> 1; // unsigned shift
			// With x = [10, 20, 30], a search for 20 matches at mid = 1 and returns 1. A search
			// for 25 moves low to 2, then high to 1, and ends with -1. When several items share
			// the time, whichever one a probe lands on first is returned, not necessarily the
			// first of them.
			final int cmp = Long.compare(getX(mid).longValue(), timestampMS);
			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // time found
		}
		return -1; // time not found
	}
	
	/**
	 * Find the first index whose timestamp is the same or just AFTER the search
	 * time, or return getItemCount() (which is out of bounds) if the timestamp
	 * cannot be found (i.e., it is past the end of the channel data).
	 * 
	 * @param timestampMS time to look for
	 * @return index equal to or after the search time, or getItemCount() if not
	 *         found
	 */
	default int indexAtOrAfterTimestamp(long timestampMS) {
		// high is exclusive (one past the last index), which lets the result be getItemCount()
		// when every timestamp is earlier than the target.
		int low = 0, mid, high = getItemCount();
		while (low < high) {
			mid = (low + high) >>> 1; // unsigned shift
			// Items strictly before the target push low right and all others pull high left, so
			// low converges on the first item not before the target. With x = [10, 20, 20, 30]: 20
			// gives 1, 25 gives 3, 5 gives 0 and 35 gives 4.
			if (getX(mid).longValue() < timestampMS)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	/**
	 * Find the last index whose timestamp is the same or just BEFORE the search
	 * time, or (-1) (which is out of bounds) if the timestamp cannot be found
	 * (i.e., it is before the start of the channel data).
	 * 
	 * @param timestampMS time to look for
	 * @return index equal to or before the search time, or (-1) if not found
	 */
	default int indexAtOrBeforeTimestamp(long timestampMS) {
		int low = 0, mid, high = getItemCount();
		while (low < high) {
			mid = (low + high) >>> 1; // unsigned shift
			// Using <= sends equal timestamps to the left half as well, so low ends one past the
			// last item at or before the target.
			if (getX(mid).longValue() <= timestampMS)
				low = mid + 1;
			else
				high = mid;
		}
		// With x = [10, 20, 20, 30]: 20 gives 2 (the last match), 25 gives 2, 35 gives 3 and 5
		// gives -1; an empty channel also gives -1.
		return low - 1;
	}

	boolean isEmpty();
	
	void removeChangeListener(SeriesChangeListener listener);
	
	void setKey(Comparable key);
	
	/**
	 * Once the count exceeds this maximum, XYSeries drops the oldest item on each add, which
	 * shifts every index the searches return.
	 */
	void setMaximumItemCount(int maximumItemCount);
	void setType(IChannelType channelType);
	
	/**
	 * In RuskinChannel, a key unknown to the channel map leaves the current type unchanged rather
	 * than clearing it.
	 */
	void setType(String channelType);

    default float getMaximumRangeAtUnityGain() {
        return 0;
    }

    /**
     * Every forwarding getter from here down reads the type object, so channels that share a type
     * instance report the same names, units and flags.
     */
    default String getName() {
        return getType().getCalibrationName();
    }

	default String getNamePlainText() {
		return getType().getCalibrationNamePlainText();
	}

    default String getNotes() {
        return getType().getNotes();
    }

    default String getSensorModel() {
        return getType().getSensorModel();
    }

	default String getShortName() {
		return getType().getShortName();
	}

	default String getTypeKey() {
		return getType().getKey();
	}

    default String getUnits() {
        return getType().getUnit();
    }

	default String getUnitsPlainText() {
		return getType().getUnitPlaintext();
	}

    default boolean isAnalogAADIChannel() {
        return getType().isAnalogAADIChannel();
    }

    default boolean isAltimeterDistanceChannel() {
        return getType().isAltimeterDistanceChannel();
    }

    default boolean isAltimeterEchoChannel() {
        return getType().isAltimeterEchoChannel();
    }

    default boolean isAsnBprChannel(){
		return getType().isAsnBprChannel();
	}
	
	default boolean isAsnBprTemperatureChannel() {
		return getType().isAsnBprTemperatureChannel();
	}
	
	default boolean isAsnBprPressureChannel() {
		return getType().isAsnBprPressureChannel();
	}
	
	default boolean isAsnBprBaroTemperatureChannel() {
		return getType().isAsnBprBaroTemperatureChannel();
	}
	
	default boolean isAsnBprBaroPressureChannel() {
		return getType().isAsnBprBaroPressureChannel();
	}

	default boolean isBackscatterChannel() {
		return getType().isBackscatterChannel();
	}
	
	default boolean isBarometerPressureChannel() {
		return getType().isBarometerPressureChannel();
	}
	
	default boolean isBPRChannel() {
		return getType().isBPRChannel();
	}
	
	default boolean isBPRPressurePeriodChannel() {
		return getType().isBPRPressurePeriodChannel();
	}
	
	default boolean isBPRTemperaturePeriodChannel() {
		return getType().isBPRTemperaturePeriodChannel();
	}

    default boolean isChlorophyllChannel() {
        return getType().isChlorophyllChannel();
    }

    default boolean isConductivityChannel() {
        return getType().isConductivityChannel();
    }

    default boolean isDensityAnomalyChannel() {
        return getType().isDensityAnomalyChannel();
    }

    default boolean isDepthChannel() {
		return getType().isDepthChannel();
	}

    default boolean isDerived() {
        return getType().isDerived();
    }

	default boolean isDerivedBPRPressureChannel() {
		return getType().isDerivedBPRPressureChannel();
	}

	default boolean isDerivedBPRTemperatureChannel() {
		return getType().isDerivedBPRTemperatureChannel();
	}

    default boolean isDissolvedOxygenChannel() {
        return getType().isDissolvedOxygenChannel();
    }
	
	default boolean isDriftChannel() {
		return getType().isDriftChannel();
	}

    default boolean isDynamicCorrectionChannel() {
        return getType().isDynamicCorrectionChannel();
    }

	
	default boolean isEchoChannel() {
		return getType().isEchoChannel();
	}
	
	default boolean isFDOMChannel() {
		return getType().isFDOMChannel();
	}
	
	default boolean isFluoresceinChannel() {
		return getType().isFluoresceinChannel();
	}

	default boolean isFluorometerChannel() {
		return getType().isFluorometerChannel();
	}

	default boolean isFoilAmplitudeChannel() { 
		return getType().isFoilAmplitudeChannel();
	}
	
	default boolean isFoilPhaseChannel() {
		return getType().isFoilPhaseChannel();
	}
	
	default boolean isFREQChannel() {
		return getType().isFREQChannel();
	}
	
	default boolean isFreshWaterConductivityChannel() {
		return getType().isFreshWaterConductivityChannel();
	}

    default boolean isGen4ConductivityChannel() {
        return getType().isGen4ConductivityChannel();
    }

    default boolean isGen4PressureChannel() {
        return getType().isGen4PressureChannel();
    }

	default boolean isGenericTurnerFluorometer() {
		return getType().isGenericTurnerFluorometer();
	}
	
	default boolean isMarineTemperatureChannel() {
		return getType().isMarineTemperatureChannel();
	}
	
	default boolean isOPTChannel() {
		return getType().isOPTChannel();
	}
	
	default boolean isOptodeOxygenConcentrationChannel() {
		return getType().isOptodeOxygenConcentrationChannel();
	}
	
	default boolean isOptodeOxygenSaturationChannel() {
		return getType().isOptodeOxygenSaturationChannel();
	}
	
	default boolean isOptodePhaseChannel() {
		return getType().isOptodePhaseChannel();
	}

	default boolean isOptodeTemperatureChannel() {
		return getType().isOptodeTemperatureChannel();
	}
	
	default boolean isORPChannel() {
		return getType().isORPChannel();
	}
	
	default boolean isOxyguardOxygenConcentrationChannel() {
		return getType().isOxyguardOxygenConcentrationChannel();
	}
	
	default boolean isOxyguardOxygenSaturationChannel() {
		return getType().isOxyguardOxygenSaturationChannel();
	}

    default boolean isPARChannel() {
        return getType().isPARChannel();
    }
	
	default boolean isPhaseChannel() {
		return getType().isPhaseChannel();
	}
	
	default boolean ispHChannel() {
		return getType().ispHChannel();
	}
	
	default boolean isPA10PressureChannel() {
		return getType().isPA10PressureChannel();
	}

	default boolean isPhytoflashChannel() {
		return getType().isPhytoflashChannel();
	}

	default boolean isPressureChannel() {
		return getType().isPressureChannel();
	}
	
	/**
	 * Unlike the flags around it, this one does not ask the type; it stays false unless an
	 * implementation overrides it.
	 */
	default boolean isQuartzPeriodChannel() {
		return false;
	}
	
	default boolean isRBROptodeOxygenConcentrationChannel() {
		return getType().isRBROptodeOxygenConcentrationChannel();
	}
	
	default boolean isRBROptodeOxygenSaturationChannel() {
		return getType().isRBROptodeOxygenSaturationChannel();
	}

	default boolean isReferencePhaseChannel() {
		return getType().isReferencePhaseChannel();
	}
	
	default boolean isRinkoOxygenConcentrationChannel() {
		return getType().isRinkoOxygenConcentrationChannel();
	}
	
	default boolean isRinkoOxygenSaturationChannel() {
		return getType().isRinkoOxygenSaturationChannel();
	}
	
	default boolean isRinkoTemperatureChannel() {
		return getType().isRinkoTemperatureChannel();
	}
	
	default boolean isSalinityChannel() {
		return getType().isSalinityChannel();
	}
	
	default boolean isSeapointChannel() {
		return getType().isSeapointChannel();
	}

    default boolean isSeapressureChannel() {
        return getType().isSeapressureChannel();
	}

	default boolean isSL3ODOConcentrationChannel() {
		return getType().isSL3ODOConcentrationChannel();
	}

	default boolean isSpecificConductivityChannel() {
		return getType().isSpecificConductivityChannel();
	}
	
	default boolean isSpeedOfSoundChannel() {
		return getType().isSpeedOfSoundChannel();
	}

    default boolean isTemperatureChannel() {
        return getType().isTemperatureChannel();
    }

	default boolean isTidalSlopeChannel() {
		return getType().isTidalSlopeChannel();
	}
	
	default boolean isTransmittanceChannel() {
		return getType().isTransmittanceChannel();
	}
	
	default boolean isTstring() {
		return getType().isTstring();
	}

	default boolean isTurbidityChannel() {
		return getType().isTurbidityChannel();
	}

	default boolean isCodaChlaChannel() {
		return getType().isCodaChlaChannel();
	}
	
	default boolean isCodaTuChannel() {
		return getType().isCodaTuChannel();
	}
	
	default boolean isCodaTuObsChannel() {
		return getType().isCodaTuObsChannel();
	}
	
	default boolean isTurnerC3Channel() {
		return getType().isTurnerC3Channel();
	}
	
	default boolean isUnknownChannel() {
		return getType().isUnknownChannel();
	}
	
	default boolean isValidForCastDetection() {
		return getType().isValidForCastDetection();
	}

    default boolean isVoltageCardChannel() {
        return getType().isVoltageCardChannel();
    }

	default boolean isVoltageChannel() {
		return getType().isVoltageChannel();
	}

	default boolean isWaveChannel() {
		return getType().isWaveChannel();
	}

	/**
	 * Notes are written into the type object, not the channel, so any other channel holding the
	 * same type instance sees the change too.
	 */
	default void setNotes(String channelNotes) {
		getType().setNotes(channelNotes);
	}
	/**
	 * RuskinChannel implements this by setting the unit on its type, with the same sharing effect
	 * as setNotes.
	 */
	void setUnits(String units);

    String toString(String indent);

	/**
	 * No-op by default; the parent is ignored unless an implementation overrides this.
	 */
	default void setParentChannel(L2RuskinChannel parentChannel) {
    }

	/**
	 * The settling, measuring and readout timings default to 0 and their setters discard the
	 * value, so a channel that does not override them reports 0 whatever was set.
	 */
	default int getSettlingTime() {
		return 0;
	}
	
	default void setSettlingTime(int settlingTime) { }

	default int getMeasuringTime() {
		return 0;
	}
	
	default void setMeasuringTime(int measuringTime) { }

	default int getReadoutTime() {
		return 0;
	}
	
	default void setReadoutTime(int readoutTime) { }
}
