/*
 * Defines a fixed set of deployment generation labels as public string constants, each one of the
 * words Early, Mid or Late followed by a four-digit year. Nothing in the class computes or checks
 * these values; code that uses them relies only on their exact text.
 */
package com.jalrivio.ruskin.data;

/**
 * <p>List of the different generation deployments.
 */
public class LoggerVintage
{
	/**
	 * Because these are compile-time String constants, callers get the text inlined, so changing a
	 * value needs those callers recompiled too.
	 */
	public static final String EARLY_2011 = "Early 2011";
	public static final String MID_2011 = "Mid 2011";
	public static final String LATE_2011 = "Late 2011";
	public static final String EARLY_2012 = "Early 2012";
	public static final String MID_2012 = "Mid 2012";
	public static final String LATE_2012 = "Late 2012";
	public static final String EARLY_2013 = "Early 2013";
	public static final String MID_2013 = "Mid 2013";
	public static final String LATE_2013 = "Late 2013";
	public static final String EARLY_2014 = "Early 2014";
	public static final String MID_2014 = "Mid 2014";
	public static final String LATE_2014 = "Late 2014";
	public static final String EARLY_2015 = "Early 2015";
	public static final String MID_2015 = "Mid 2015";
	public static final String LATE_2015 = "Late 2015";
	public static final String EARLY_2016 = "Early 2016";
	public static final String MID_2016 = "Mid 2016";
	public static final String LATE_2016 = "Late 2016";
	public static final String EARLY_2017 = "Early 2017";
	public static final String MID_2017 = "Mid 2017";
	public static final String LATE_2017 = "Late 2017";
	public static final String EARLY_2018 = "Early 2018";
	public static final String MID_2018 = "Mid 2018";
	public static final String LATE_2018 = "Late 2018";
	/**
	 * Not every period has a label; a generation absent here has no constant.
	 */
	public static final String MID_2020 = "Mid 2020";
	public static final String LATE_2021 = "Late 2021";
	public static final String LATE_2022 = "Late 2022";
	public static final String MID_2023 = "Mid 2023";
	public static final String MID_2024 = "Mid 2024";
	public static final String LATE_2024 = "Late 2024";
	public static final String EARLY_2025 = "Early 2025";
	public static final String MID_2025 = "Mid 2025";
	public static final String LATE_2025 = "Late 2025";
	/**
	 * Newest label; adding one after it keeps the list chronological.
	 */
	public static final String MID_2026 = "Mid 2026";

	// Unknown vintage
	public static final String UNKNOWN = "";
}
