/*
 * Lists the named preset configurations with their display names and maps each preset to the SL
 * configuration table built by its own factory class. getNames returns the display names in
 * declaration order, and getTable picks the factory with a switch.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import java.util.ArrayList;

public enum StandardConfigurations {
    
    /**
     * Each constant carries a display string, which may hold non-ASCII characters such as a
     * superscript three.
     */
    SOLOT("RBRcoda\u00b3 T"), 
    SOLOTFAST8("RBRcoda\u00b3 T|fast8"), 
    SOLOD("RBRcoda D"), 
    SOLODFAST("RBRcoda D|fast"), 
    DUETTD("RBRcoda T.D"), 
    OPTODE("RBRcoda T.ODO"),
    OPTODE_LOWLIGHT("RBRcoda T.ODO|slow"),
    OPTODE_FAST("RBRcoda T.ODO|fast"),
    ALTIMETER("RBRalti"),
    SOLO3ODO("RBRsolo\u00b3 T.ODO"),
    SOLO3ODO_FAST("RBRsolo\u00b3 T.ODO|fast"),
    SOLO3ODO_SLOW("RBRsolo\u00b3 T.ODO|slow"),
    NONSTANDARD("Non Standard");
    
    /**
     * The result includes the Non Standard entry, in declaration order.
     */
    public static String[] getNames() {
        ArrayList<String> list = new ArrayList<String>();
        for (StandardConfigurations sc : values()) {
            list.add(sc.getName());
        }
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * NONSTANDARD has no factory and reaches the default branch, so callers get null and must
     * check for it; a null argument makes the switch throw a NullPointerException.
     */
    public static SerialSLConfigurationTable getTable(StandardConfigurations standardConfiguration) {
        SerialSLConfigurationTable table;
        switch (standardConfiguration) {
        case SOLOT:
            table = SerialSLSoloTStandardConfigurationTable.getTable();
            break;
        case SOLOTFAST8:
            table = SerialSLSoloTFastStandardConfigurationTable.getTable();
            break;
        case SOLOD:
            table = SerialSLSoloDStandardConfigurationTable.getTable();
            break;
        case SOLODFAST:
            table = SerialSLSoloDFastStandardConfigurationTable.getTable();
            break;
        case DUETTD:
            table = SerialSLDuetTDStandardConfigurationTable.getTable();
            break;
        case OPTODE:
            table = SerialOptodeStandardConfigurationTable.getTable();
            break;
        case OPTODE_LOWLIGHT:
            table = SerialOptodeLowLightStandardConfigurationTable.getTable();
            break;
        case OPTODE_FAST:
            table = SerialOptodeFastStandardConfigurationTable.getTable();
            break;
        case ALTIMETER:
            table = SerialAltimeterStandardConfigurationTable.getTable();
            break;
        case SOLO3ODO:
            table = SL3SerialOptodeStandardConfigurationTable.getTable();
            break;
        case SOLO3ODO_FAST:
            table = SL3SerialOptodeFastStandardConfigurationTable.getTable();
            break;
        case SOLO3ODO_SLOW:
            table = SL3SerialOptodeSlowStandardConfigurationTable.getTable();
            break;
        default:
            table = null;
            break;
        }
        return table;
    }
    
    /**
     * Display text returned by getName and getNames; it differs from the constant name, so valueOf
     * cannot look it up.
     */
    private final String name;
    
    private StandardConfigurations(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
}
