/*
 * Lists each known feature with its activation code, minimum Ruskin version, and whether developer
 * or factory runs enable it by default, plus a description and notes. Codes are upper-cased when
 * the constant is built, and lookups compare ignoring case, so a code typed in any case matches.
 * isEnabled on a constant delegates to FeatureService.
 */
package com.jalrivio.ruskin.feature;

import java.util.Arrays;
import java.util.Locale;

public enum Features {
    //        Enum Constant(featureCode, ruskinVersionRequired, isDeveloperEnabled, isFactoryEnabled, description, notes )
    ANNOTATION_COLLAPSING(  "ANNOTATIONS_2021", "2.15.0", true, false, "Collapsing Annotations", ""),
    CERVATA_INTEGRATION(    "CERVATA_INTEGRATION", "2.15.0", true, false, "Exposes button to generate cervata personality record from SF details", ""),
    GLISSANDO_V1(           "GLISSANDO", "2.18.0", true, false, "Exposes RBRglissando underway profiling winch controls", ""),
    GLISSANDO_V2(           "GLISSANDO_V2", "2.26.0", false, false, "Exposes RBRglissando v2", ""),
    MARKERS_TAB(            "MARKERS_TAB", "2.16.0", true, true, "View Markers Tab", ""),
    NETCDF(                 "NETCDF_2021", "2.15.0", true, false, "Export netCDF format files", ""),
    RSK_REPROCESS(          "RSK_PROCESSOR", "2.15.1", true, true, "Exposes tool to reprocess directories of RSK files", ""),
    TERMINAL(               "PTERMINAL_25", "2.25.0", true, false, "A terminal command line interface to the instrument", "Early Alpha phase"),
    SHOM_EXPORT(            "SHOM_EXPORT", "2.15.0", false, false, "Export format for SHOMM", ""),
    SL3_RADIOMETER(         "SL3_RADIOMETER", "2.17.0", true, true, "Exposes Instrument Simulations with PAR and rad channels", ""),
    SL4_2023(               "SL4_2023", "2.21.0", true, false, "Exposes instrument simulations and UI for SL4", ""),
    TRIDENTE_2022(          "TRIDENTE_2022", "2.18.0", true, true, "Exposes Tridente simulations", ""),
    UV_ANTIFOUL_21(         "UV_ANTIFOUL","2.14.0", true, true, "Exposes Instrument Simulations with UV and UV RUG", ""),
    WIFI(                   "FREE_WIFI_4_ALL", "2.22.0", false, false, "Prompts users to add the wifi permission to any instrument which is capable", "");

    private String featureCode;
    private String ruskinVersion;
    /**
     * Default-on flag, consulted only when RuntimeOptions reports a developer run.
     */
    private boolean isDeveloperEnabled;
    private boolean isFactoryEnabled;
    private String description;
    private String notes;

    private Features(String code, String ruskinVersion, boolean isDeveloper, boolean isFactory, String description, String notes) {
        // Upper-casing with Locale.ROOT keeps codes stable under locales with unusual case rules,
        // such as the Turkish dotted i.
        this.featureCode = code.toUpperCase(Locale.ROOT);
        this.ruskinVersion = ruskinVersion;
        this.isDeveloperEnabled = isDeveloper;
        this.isFactoryEnabled = isFactory;
        this.description = description;
        this.notes = notes;
    }

    public boolean isEnabled() {
        // Not a stored flag: this delegates to FeatureService, which also consults runtime modes
        // and stored codes.
        return FeatureService.isEnabled(this);
    }
    
    public String getFeatureCode() {
        return this.featureCode;
    }
    
    public String getDescription() {
        return this.description;
    }

    public String getNotes() {
        return this.notes;
    }
    
    public String getRuskinVersion() {
        return this.ruskinVersion;
    }

    public boolean isDeveloperEnabled() {
        return isDeveloperEnabled;
    }

    public boolean isFactoryEnabled() {
        return isFactoryEnabled;
    }
    
    /**
     * Valid means non-null and equal, ignoring case, to ALL_FEATURES or to some constant's code.
     * For example, "sl4_2023" matches SL4_2023 and returns true.
     */
    public static boolean isValidCode(String code) {
        if(code == null) {
            return false;
        }
        // ALL_FEATURES is tested separately because no constant carries that code.
        if(!code.equalsIgnoreCase(FeatureService.ALL_FEATURES) 
                && !Arrays.stream(Features.values())
                .anyMatch(f -> f.getFeatureCode().equalsIgnoreCase(code))) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the first constant whose code matches ignoring case, or null when none does. A null
     * argument yields null, because equalsIgnoreCase returns false for null.
     */
    public static Features findFeature(String featureCode) {
        return Arrays.stream(Features.values())
                .filter(f -> f.getFeatureCode().equalsIgnoreCase(featureCode))
                .findFirst().orElse(null);
    }
}
