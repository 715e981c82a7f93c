/*
 * Estimates the current drawn by the channels at one module address. Channels are added one by one
 * through addChannel, which picks a starting PowerProfileMap from each channel's key.
 * getActiveCurrent may then replace that profile using the L2Description (model, serial,
 * configured modules, firmware, PCB version). It either returns a Tridente or Quadrante figure
 * directly, or adds the first channel's user-supplied draw to the profile's active current. The
 * chosen profile stays in the power field, so the sleep-current methods and getPower return
 * different results depending on whether getActiveCurrent ran first.
 */
package com.jalrivio.ruskin.data.logger2.power;

import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.channel.QuadrantePowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.TridentePowerValues;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.List;

public class ChannelPowerModule  {

	private final List<L2RuskinChannel> channels = new ArrayList<>();
	private int address = -1;
	/**
	 * Starts as UNKNOWN. It is set by addChannel and may be overwritten by getActiveCurrent, so
	 * later calls see the last profile chosen.
	 */
	private PowerProfileMap power = PowerProfileMap.UNKNOWN;
	
		
	public ChannelPowerModule(int address) {
		this.address = address;
	}

	public void addChannel(L2RuskinChannel channel) {
		channels.add(channel);
		// An SL3 ODO concentration channel always takes over the profile from its own key, even if
		// earlier channels already set one.
		if (channel.isSL3ODOConcentrationChannel()) {
			power = L2ChannelKeyEnum.get(channel.getTypeKey()).getPower();
		}
		// Otherwise the profile comes from the first channel's key. Once it is known, later
		// channels leave it alone; while it is still UNKNOWN, it is looked up again on each add.
		if (power.equals(PowerProfileMap.UNKNOWN))
			power = L2ChannelKeyEnum.get(channels.get(0).getTypeKey()).getPower();
	}
	
	private L2RuskinChannel[] getChannelArray() {
		return channels.toArray(size -> new L2RuskinChannel[size]);
	}
	
	/**
	 * Active current drawn by this module's channels, including any user supplied current draw.
	 * @param description {@link L2Description} to use as reference for active current calculations.
	 * @return current as a double in <b>milliamps</b>.
	 */
	public double getActiveCurrent(L2Description description) {

		// An empty group returns 0. So does a group whose first channel is derived, unless the
		// group is Tridente, where a derived first slot is expected.
		if (channels.isEmpty() || (channels.get(0).isDerived() && !isExpectedFirstSlotDerived()))
			return 0.0;
		
		final L2RuskinChannel[] array = getChannelArray();
		
		final int delay = description.getLatency(array);
		final int sampleTime = description.calculateReadTime(array);
		
		// The user-supplied draw is taken from the first channel only, at the description's
		// nominal system voltage.
		final double userSuppliedCurrentDraw = channels.get(0).getCurrentDraw(description.getNominalSystemVoltage());

		// Branches are tested in order and the first match wins. The duet profile with two or more
		// visible channels is switched to the T_D profile, and this change persists in the field.
		// The Tridente and Quadrante branches return without adding the user-supplied draw.
		if (power.equals(PowerProfileMap.SYSTEM_SL2_DUET_T_L50_R260) && getVisibleChannelSize() > 1)
			power = PowerProfileMap.SYSTEM_SL2_T_D_L50_R300;		
		else if (description.getModel().isSmall() && power.equals(PowerProfileMap.RADIOMETER_RBR_SOLO) && description.hasSerial()) {
			power = PowerProfileMap.RADIOMETER_RBR_SERIAL;
		} else if (isFeSerial3Channel(description, address)) {
			power = PowerProfileMap.FE_SERIAL3;
		} else if (isTridente()) {
			return getTridentePower(description);
		} else if (isQuadrante()) {
			return getQuadrantePower(description);
		} else if (isOdoSensor()) {
			power = getOdoSensorPower(description);
		} else if (address == 0) {
			power = setupMainBoardPower(description.getFirmwareType(), description.getPCBVersion());
		} else {
			// At other addresses, a group with no enabled channels draws nothing. Address 32 picks
			// a conductivity profile, and any other address keeps the profile set by addChannel.
			if (getSampledChannelSize() < 1) {
				return 0.0;
			} else if (address == 32) {
				power = setupConductivityPower(description.getFirmwareType());
			}
		}
		
		// The profile is resolved for the description's internal power module, and the latency and
		// read time computed above feed its active-current formula.
		return userSuppliedCurrentDraw + power.get(description.getInternalPowerModule()).getActiveCurrentInMilliamps(description, delay, sampleTime);
	}

	private double getTridentePower(L2Description description) {
		final int numberOfLowPowerChannels = description.countTridenteLowPowerChannels();
		final int numberOfHighPowerChannels = description.countTridenteHighPowerChannels();
		final int numberOfUltraHighPowerChannels = description.countTridenteUltraHighPowerChannels();
		return TridentePowerValues.getActiveCurrent(numberOfLowPowerChannels, numberOfHighPowerChannels, numberOfUltraHighPowerChannels, description.getNominalSystemVoltage(), description.getFirmwareVersion());
	}

	private double getQuadrantePower(L2Description description) {
		return QuadrantePowerValues.getActiveCurrentInMilliamps(description.isPowerAlwaysOn(), description.getNominalSystemVoltage());
	}
	
	public int getAddress() {
		return address;
	}

	public List<L2RuskinChannel> getChannels() {return channels; }
	
	/**
	 * Tridente and Quadrante firmware bypass the stored profile. The check uses the description's
	 * firmware type, not the channels.
	 */
	public double getDeepSleepCurrent(L2Description description) {	
		if (description.getFirmwareType().isTridente())
			return TridentePowerValues.getSleepCurrent(description.getNominalSystemVoltage(), description.getFirmwareVersion());
		else if (description.getFirmwareType().isQuadrante())
			return QuadrantePowerValues.getSleepPowerInWatts();
		return power.get(description.getInternalPowerModule()).getDeepSleepCurrentInMilliAmps(description);
	}
	
	public double getFastInterSampleSleepCurrent(L2Description description) {
		return power.get(description.getInternalPowerModule()).getFastSamplingSleepCurrentInMilliAmps(description);
	}
	
	public PowerProfileMap getPower() {
		return power;
	}
	
	/**
	 * The profile is chosen by visible channel count. One gives the first channel's key profile,
	 * two gives the main-board profile for the firmware and PCB version, and zero or three or more
	 * give PROCESSOR.
	 */
	public PowerProfileMap getPowerProfileMap(FirmwareType firmwareType, String pcbVersion) {
		if (getVisibleChannelSize() == 1)
			return L2ChannelKeyEnum.get(channels.get(0).getTypeKey()).getPower();
		else if (getVisibleChannelSize() == 2)
			return getMainPowerFromTypeAndVersion(firmwareType, pcbVersion);
		else
			return PowerProfileMap.PROCESSOR;
	}

	private int getSampledChannelSize() {
		return (int) channels.stream().filter(L2RuskinChannel::isStatusEnabled).count();
	}
	
	/**
	 * A channel counts as visible only when it is enabled, visible and measured. Sampled channels
	 * need only be enabled.
	 */
	private int getVisibleChannelSize() {
		return (int) channels.stream().filter(L2RuskinChannel::isStatusEnabled).filter(L2RuskinChannel::isStatusVisible).filter(L2RuskinChannel::isMeasured).count();
	}
	
	private boolean hasDissolvedOxygen() {
		return channels.stream().anyMatch(IRuskinChannel::isDissolvedOxygenChannel);
	}
	
	/**
	 * Only Tridente groups may have a derived channel in the first slot without being skipped by
	 * getActiveCurrent.
	 */
	private boolean isExpectedFirstSlotDerived() {
		return isTridente();
	}
	
	private boolean isFeSerial3Channel(L2Description description, int address) {
		return description.getConfiguredModulesAsList().stream().filter(AbstractFEModule::isFeSerial3).anyMatch(m -> m.getAddress() == address);
	}
	
	private boolean isTridente() {
		return channels.stream().anyMatch(L2RuskinChannel::isTridenteChannel); 
	}
	
	private boolean isQuadrante() {
		return channels.stream().anyMatch(L2RuskinChannel::isQuadranteChannel);
	}
	
	private boolean isOdoSensor() {
		return channels.stream().anyMatch(L2RuskinChannel::isOdoChannel);
	}
	
	/**
	 * For the L2 family, PCB "F" (L2, L2_REV_C_EASY) or "I" (L2_REVG) selects that board's
	 * profile; other versions fall back to A or G. Any dissolved-oxygen channel switches TD to
	 * TDO. For the L2 family, pcbVersion must be non-null.
	 */
	private PowerProfileMap getMainPowerFromTypeAndVersion(FirmwareType firmwareType, String pcbVersion) {
		switch (firmwareType) {
		case L2:
		case L2_REV_C_EASY:
			if (pcbVersion.equals("F"))
				return hasDissolvedOxygen() ? PowerProfileMap.SYSTEM_L2_TDO_F : PowerProfileMap.SYSTEM_L2_TD_F;
			return hasDissolvedOxygen() ? PowerProfileMap.SYSTEM_L2_TDO_A : PowerProfileMap.SYSTEM_L2_TD_A;
		case L2_REVG:
			if (pcbVersion.equals("I"))
				return hasDissolvedOxygen() ? PowerProfileMap.SYSTEM_L2_TDO_I : PowerProfileMap.SYSTEM_L2_TD_I;
			return hasDissolvedOxygen() ? PowerProfileMap.SYSTEM_L2_TDO_G : PowerProfileMap.SYSTEM_L2_TD_G;
		case L3:
			return hasDissolvedOxygen() ? PowerProfileMap.SYSTEM_L3_TDO : PowerProfileMap.SYSTEM_L3_TD;
		default:
			return PowerProfileMap.PROCESSOR;
		}
	}
	
	/**
	 * Only the first channel is inspected. HW1 inductive conductivity uses CONDUCTIVITY_HW1_CPU_F
	 * under plain L2 firmware and CONDUCTIVITY_HW0 under any other firmware; other keys use their
	 * own profile.
	 */
	private PowerProfileMap setupConductivityPower(FirmwareType firmwareType) {
		if (L2ChannelKeyEnum.get(channels.get(0).getTypeKey()).equals(L2ChannelKeyEnum.CONDUCTIVITY_IND_CORR_HW1)) {
			if (firmwareType.equals(FirmwareType.L2)) return PowerProfileMap.CONDUCTIVITY_HW1_CPU_F;
			else return PowerProfileMap.CONDUCTIVITY_HW0;
		} else return L2ChannelKeyEnum.get(channels.get(0).getTypeKey()).getPower();
	}
	
	private PowerProfileMap getOdoSensorPower(L2Description description) {
		// The profile comes from the most recently added channel's key.
		return L2ChannelKeyEnum.get(channels.get(channels.size() - 1).getTypeKey()).getPower();
	}
	
	/**
	 * L2-family and L3 firmware resolve through getPowerProfileMap; any other firmware keeps the
	 * current profile.
	 */
	private PowerProfileMap setupMainBoardPower(FirmwareType firmwareType, String pcbVersion) {
		switch (firmwareType) {
		case L2:
		case L2_REV_C_EASY:
		case L2_REVG:
		case L3:
			return getPowerProfileMap(firmwareType, pcbVersion);
		default:
			return power;
		}
	}
}
