/*
 * Collects power-supply enums and numeric constants. Source names where power comes from. Capacity
 * describes battery configurations, each with a nominal capacity, a derated capacity, a derating
 * figure, a voltage, a display name and an index.
 */
package com.jalrivio.ruskin.data.logger2;

import java.util.Locale;

public class L2Power
	{
		public static enum Source
			{
				INT("Internal"), EXT("External"), USB("USB");

				/**
				 * Compares against the constant names, not the display names, ignoring case. "ext"
				 * gives EXT, but "Internal" or any unknown text gives USB, and null throws
				 * NullPointerException.
				 */
				public static Source stringToSource(String string)
				{
					if (string.toLowerCase(Locale.ROOT).equals(INT.toString().toLowerCase(Locale.ROOT)))
					{
						return INT;
					}
					if (string.toLowerCase(Locale.ROOT).equals(EXT.toString().toLowerCase(Locale.ROOT)))
					{
						return EXT;
					}
					return USB;
				}

				String name;

				private
					Source(String name)
				{
					this.name = name;
				}

				public
					String getName()
				{
					return name;
				}
			}

		public static enum Capacity
			{
				/**
				 * cap24WH's literals equal L2_12V and L2_12v_DERATING_MWS, and cap48WH's equal
				 * L2_24V and L2_24v_DERATING_MWS. The two solo entries differ only in derated
				 * capacity and name. Index 0 is shared by three constants, so it does not identify
				 * a constant.
				 */
				cap24WH(31.200000000000003, 24.0, 25920000L, 12.0, "1 carriage (24WH)", 0), cap48WH(62.400000000000006, 48.0, 51840000L, 24.0, "2 carriages (48WH)", 1), capSoloOLD(9.36, 6.48, SOLO_DERATING_MWS, SOLO_3_6V, "solo (6.48WH)", 0), capSolo(9.36, 7.920000000000001, SOLO_DERATING_MWS, SOLO_3_6V, "solo (7.92WH)", 0);

				/**
				 * Requires an exact Double.equals match on the derated capacity: 24.0 gives
				 * cap24WH, 6.48 gives capSoloOLD. No match returns null, and a null value throws
				 * NullPointerException.
				 */
				public static Capacity doubleToCapacity(Double value)
				{
					for (Capacity capacity : Capacity.values())
					{
						if (value.equals(capacity.deratedCapacity))
						{
							return capacity;
						}
					}
					return null;
				}

				private final double capacity;

				private final double deratedCapacity;

				private final long derating;

				private final String name;

				private final double voltage;

				private final int index;

				/**
				 * Boxed arguments are unboxed into primitive fields, so a null argument would
				 * throw NullPointerException.
				 */
				private
					Capacity(Double nominalCapacityWH, Double nominalDeratedCapacityWH, Long derating, Double voltage, String name, Integer index)
				{
					this.capacity = nominalCapacityWH;
					this.deratedCapacity = nominalDeratedCapacityWH;
					this.derating = derating;
					this.voltage = voltage;

					this.name = name;
					this.index = index;
				}

				public
					double getDeratedCapacity()
				{
					return deratedCapacity;
				}

				public
					long getDerating()
				{
					return derating;
				}

				public
					Integer getIndex()
				{
					return this.index;
				}

				public
					String getName()
				{
					return this.name;
				}

				public
					double getNonDeratedCapacity()
				{
					return capacity;
				}

				public
					double getVoltage()
				{
					return voltage;
				}
			}

		private static final double L2_24V = 24d;
		private static final double L2_12V = 12d;

		private static final double SOLO_3_6V = 3.6d;

		private static final double L2_NOMINAL_BATTERY_CAPACITY = 2.6d;
		private static final double SOLO_NOMINAL_BATTERY_CAPACITY = 2.6d;

		private static final double L2_DERATING = 0.6d;
		private static final double SOLO_DERATING = 0.4d;

		/**
		 * Each 24V figure is exactly twice its 12V counterpart: 51,840,000 = 2 * 25,920,000 here,
		 * and 224,640,000 = 2 * 112,320,000 below.
		 */
		private static final long SOLO_DERATING_MWS = 5_184_000L;
		private static final long L2_12v_DERATING_MWS = 25_920_000L;
		private static final long L2_24v_DERATING_MWS = 51_840_000L;

		public static final long SOLO_NOMINAL_BATTERY_CAPACITY_MWS = 33_696_000L;

		public static final long L2_NOMINAL_12V_BATTERY_CAPACITY_MWS = 112_320_000L;
		public static final long L2_NOMINAL_24V_BATTERY_CAPACITY_MWS = 224_640_000L;
	}
