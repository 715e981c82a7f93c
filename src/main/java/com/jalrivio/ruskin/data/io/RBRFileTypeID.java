package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * An enum containing the different RBR File Types ID's
 */
public enum RBRFileTypeID {
	RML("rml", "Ruskin XML"), //$NON-NLS-2$ //$NON-NLS-1$
	HEX("hex", "Ruskin HEX"), //$NON-NLS-2$ //$NON-NLS-1$
	DAT("dat", "Ruskin DAT"), //$NON-NLS-2$ //$NON-NLS-1$
	MLHEX("mlhex", "ML HEX"), //$NON-NLS-2$ //$NON-NLS-1$
	MAT("mat", Messages.RBRFileTypeID_MATLAB), //$NON-NLS-2$
	XLS("xls", Messages.RBRFileTypeID_EXCEL), //$NON-NLS-2$
	XLSX("xlsx", Messages.RBRFileTypeID_XLSX), //$NON-NLS-2$
	NETCDF("nc", "netCDF"), // $NON-NLS-2$$NON-NLS-1$
	PNG("png", "PNG"), //$NON-NLS-2$ //$NON-NLS-1$
	PDF("pdf", "PDF"), //$NON-NLS-2$ //$NON-NLS-1$
	HISTORY("his", "Calibration history"),
	RTEXT_RAW("txt", Messages.RBRFileTypeID_RTEXT_RAW), //$NON-NLS-2$
	SAL("sal", "SAL"),
	RTEXT_EU("txt", Messages.RBRFileTypeID_RTEXT_EU), //$NON-NLS-2$
	RTEXT_PBURST("txt", Messages.RBRFileTypeID_RTEXT_PBURST), //$NON-NLS-2$
	RTEXT_PBURST_ENG("txt", Messages.RBRFileTypeID_RTEXT_PBURST_ENG), //$NON-NLS-2$
	RTEXT("zip", Messages.RBRFileTypeID_RTEXT), //$NON-NLS-2$
	WAVE("wave", Messages.RBRFileTypeID_TWRWAVE), //$NON-NLS-2$
	TIDE("tide", Messages.RBRFileTypeID_TWRTIDE), //$NON-NLS-2$
	ODV("txt", Messages.RBRFileTypeID_ODV), //$NON-NLS-2$
	RSK("rsk", "Ruskin RSK"), //$NON-NLS-2$ //$NON-NLS-1$
	TXT("txt", "txt"), //$NON-NLS-2$ //$NON-NLS-1$
	RBRFW("rbrfw", "RBR Firmware"), //$NON-NLS-2$ //$NON-NLS-1$
	RBRFW4("rbrfw4", "RBR Gen4 Firmware"), //$NON-NLS-2$ //$NON-NLS-1$
	GPS("gps", "GPS"), //$NON-NLS-2$ //$NON-NLS-1$
	BIN("bin", "BIN"), //$NON-NLS-2$ //$NON-NLS-1$
	CAA("caa", "Can act as"), //$NON-NLS-2$ //$NON-NLS-1$
	SCAA("scaa", "Secured Can act as"), //$NON-NLS-2$ //$NON-NLS-1$
	ZIP("zip", "Zip file"), //$NON-NLS-2$ //$NON-NLS-1$
	CSV("csv", "CSV"), //$NON-NLS-2$ //$NON-NLS-1$
	JSON("json", "JSON"), //$NON-NLS-1$
	POWER("txt", "L2 Power Values"),
	SHOM_EXPORT("SHOMRBR", "SHOM Export"),
	UNKNOWN("", ""); //$NON-NLS-2$ //$NON-NLS-1$
	
	/**
	 * Several types share "txt" and "zip"; lookup returns the first declared, so "txt" always
	 * gives RTEXT_RAW. Unmatched input gives UNKNOWN; null throws.
	 */
	public static RBRFileTypeID get(String s) {
		for (RBRFileTypeID t : RBRFileTypeID.values())
			if (t.getExtension().toLowerCase(Locale.ROOT).equals(s.toLowerCase(Locale.ROOT))) return t;
		return UNKNOWN;
	}
	
	/**
	 * Produces the joined filter form, e.g. RSK and CSV give "*.rsk;*.csv".
	 */
	public static String getFileFilterExtension(RBRFileTypeID... ids) {
		return Arrays.stream(ids)
				.map(RBRFileTypeID::getFilterExtension)
				.collect(Collectors.joining(";"));
	}
	
	private final String extension;
	private String filterLabel;
	
	private RBRFileTypeID(String extension, String readableName) {
		this.extension = extension;
		// Example: RSK gives the label "Ruskin RSK (*.rsk)".
		this.filterLabel = String.format("%s (*.%s)", readableName, extension);
	}
	
	public String getExtension() {
		return extension;
	}
	
	public String extentionDelimiter() {
		return ".";
	}
	
	public String getExtentionWithDelimiter() {
		return extentionDelimiter() + getExtension();
	}
	
	public String getFilterExtension() {
		return String.format("*.%s", extension);
	}
	
	public String getFilterLabel() {
		return this.filterLabel;
	}
}
