/*
 * Catalogues the reference instruments, standards and consumables used in calibration as enum
 * constants, each carrying a manufacturer, model number, description and serial identifier. The
 * static lookups either filter values() by description, manufacturer, serial or model-number text,
 * or return fixed hand-picked lists. Filtered results follow the constant declaration order and
 * are built fresh on each call, while the fixed lists come from List.of and are unmodifiable.
 * Adding a constant can change what getBarometer, getMensor and getRadEquipmentForWavelength
 * return without any edit to those methods.
 */
package com.jalrivio.ruskin.data.factory.calibration.reference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum ReferenceStandardEquipment {
    /**
     * Declaration order here is the order in which the filtered lookups return their matches, so
     * reordering constants reorders those results.
     */
    ALIGENT_FLUORESCENCE_SPECTROPHOTOMETER("Agilent", "G9800A Cary Eclipse", "Fluorescence Spectrophotometer", "MY2111CG02"),
    ALIGENT_UV_SPECTROPHOTOMETER("Agilent", "G9864A Cary 3500", "UV-Vis Spectrophotometer", "MY2144ZA02"),
    HACH_TURBIDITY_800FTU("Hach", "2660549", "800 FTU Stablecal turbidity standard", "Lot A4122"),
    /**
     * Several standards, such as these solutions, carry an empty or "N/A" serial identifier. The
     * serial lookups below filter by description or manufacturer first, so these entries never
     * appear in their results.
     */
    HANNA_HI7021L("HANNA instruments", "HI7021L", "240 mV @ 25°C ORP Test Solution", ""),
    HANNA_HI7022L("HANNA instruments", "HI7022L", "470 mV @ 25°C ORP Test Solution", ""),
    /**
     * The same serial string appears on both a pressure controller and a barometer, for example
     * 41000CAM here and in MENSOR_BAROMETER_41000CAM. This is why the serial lookups also split on
     * the description.
     */
    MENSOR_41000CAM("Mensor", "CPC6050", "Pressure controller", "41000CAM"),
    MENSOR_4100093Q("Mensor", "CPC6050", "Pressure controller", "4100093Q"),
    MENSOR_410018YM("Mensor", "CPC6050", "Pressure controller", "410018YM"),
    MENSOR_610014("Mensor", "CPC6000", "Pressure controller", "610014"),
    MENSOR_612676("Mensor", "CPC6000", "Pressure controller", "612676"),
    MENSOR_612000("Mensor", "CPR6050", "Pressure controller", "612000"),
    MENSOR_BAROMETER_41000CAM("Mensor", "CPR6050", "Barometer", "41000CAM"),
    MENSOR_BAROMETER_4100093Q("Mensor", "CPR6050", "Barometer", "4100093Q"),
    MENSOR_BAROMETER_612000("Mensor", "CPR6050", "Barometer", "612000"),
    MENSOR_BAROMETER_410018YM("Mensor", "CPR6050", "Barometer", "410018YM"),
    MENSOR_BAROMETER_612676("Mensor", "CPC6000", "Barometer", "612676"),
    MOLEKULA_RHODAMINE("Molekula Group", "90028160/CAS: 37299-86-8", "Rhodamine WT 20%, Primary standard", ""),
    OAKTON_UZ_05942_22("Oakton", "UZ-05942-22", "Buffer Solution, pH 4.01", ""),
    OAKTON_UZ_05942_42("Oakton", "UZ-05942-42", "Buffer Solution, pH 7.00", ""),
    OAKTON_UZ_05942_62("Oakton", "UZ-05942-62", "Buffer Solution, pH 10.01", ""),
    OPTRONIC_LABS_F1825_IRRADIANCE("Optronic Laboratories", "OL FEL-M 1000-Watt Standard", "Spectral irradiance lamp 250-1100 nm","F-1825"),
    OPTRONIC_LABS_F1891_IRRADIANCE("Optronic Laboratories", "OL FEL-M 1000-Watt Standard", "Spectral irradiance lamp 250-1100 nm","F-1891"),
    PAROSCIENTIFIC_145142("Paroscientific ", "415K-102", "Digiquartz® Pressure Transducer", "145142"),
    RBR_CODA_CHLA_240645("RBR", "RBRcoda chl-a/0019065","Secondary reference instrument", "240645"),
    RBR_CODA_CHLA_240646("RBR", "RBRcoda chl-a/0019065","Secondary reference instrument", "240646"),
    RBR_CODA_CHLA_240647("RBR", "RBRcoda chl-a/0019065","Secondary reference instrument", "240647"),
    RBR_CODA_TU_236461("RBR", "RBRcoda Tu/0016100","Secondary reference instrument", "236461"),
    RBR_CODA_TU_236462("RBR", "RBRcoda Tu/0016100","Secondary reference instrument", "236462"),
    RBR_CODA_TU_236463("RBR", "RBRcoda Tu/0016100","Secondary reference instrument", "236463"),
    RBR_FORMAZIN_4000FTU("RBR", "N/A","Formazin Turbidity Standard, 4000 FTU (ISO 7027-1:2016)", "N/A"),
    RBR_PAR_DEEP_208191("RBR", "RBRcoda³ PAR|deep","Single-channel PAR sensor", "208191"),
    RBR_PAR_DEEP_208848("RBR", "RBRcoda³ PAR|deep","Single-channel PAR sensor", "208848"),
    RBR_RAD_380("RBR","RBRcoda³ RAD 380/10nm","Single-channel radiometer", "239537"),
    RBR_RAD_DEEP_413("RBR","RBRcoda³ RAD|deep 413/10nm","Single-channel radiometer", "208599"),
    RBR_RAD_DEEP_445("RBR","RBRcoda³ RAD|deep 445/10nm","Single-channel radiometer", "208600"),
    RBR_RAD_DEEP_475_208193("RBR","RBRcoda³ RAD|deep 475/10nm","Single-channel radiometer", "208193"),
    RBR_RAD_DEEP_475_208194("RBR","RBRcoda³ RAD|deep 475/10nm","Single-channel radiometer", "208194"),
    RBR_RAD_DEEP_488_208195("RBR","RBRcoda³ RAD|deep 488/10nm","Single-channel radiometer", "208195"),
    RBR_RAD_DEEP_488_208196("RBR","RBRcoda³ RAD|deep 488/10nm","Single-channel radiometer", "208196"),
    RBR_RAD_DEEP_508("RBR","RBRcoda³ RAD|deep 508/10nm","Single-channel radiometer", "208846"),
    RBR_RAD_DEEP_532("RBR","RBRcoda³ RAD|deep 532/10nm","Single-channel radiometer", "209800"),
    RBR_RAD_DEEP_560("RBR","RBRcoda³ RAD|deep 560/10nm","Single-channel radiometer", "208847"),
    RBR_TRIDENTE_211711("RBR","RBRtridente / 12205","Three-channel fluorescence and backscatter sensor", "211711"),
    RBR_TRIDENTE_211712("RBR","RBRtridente / 12205","Three-channel fluorescence and backscatter sensor", "211712"),
    RBR_TRIDENTE_211713("RBR","RBRtridente / 12205","Three-channel fluorescence and backscatter sensor", "211713"),
    RBR_TRIDENTE_233999("RBR","RBRtridente / 17400","Three-channel fluorescence and backscatter sensor", "233999"),
    RBR_TRIDENTE_FLUORESCEIN_237327("RBR","RBRtridente / 17657","Secondary reference instrument", "237327"),
    RBR_TRIDENTE_FLUORESCEIN_237328("RBR","RBRtridente / 17659","Secondary reference instrument", "237328"),
    RBR_TRIDENTE_FLUORESCEIN_237388("RBR","RBRtridente / 17640","Secondary reference instrument", "237388"),
    RBR_TRIDENTE_FLUOROMETER_235038("RBR","RBRtridente / 16774","Secondary reference instrument", "235038"),
    RBR_TRIDENTE_FLUOROMETER_235039("RBR","RBRtridente / 16774","Secondary reference instrument", "235039"),
    RBR_TRIDENTE_FLUOROMETER_235040("RBR","RBRtridente / 16774","Secondary reference instrument", "235040"),
    RBR_TRIDENTE_BACKSCATTER_234770("RBR","RBRtridente / 17976","Secondary reference instrument", "234770"),
    RBR_TRIDENTE_BACKSCATTER_232560("RBR","RBRtridente / 17976","Secondary reference instrument", "232560"),
    RBR_TRIDENTE_BACKSCATTER_232561("RBR","RBRtridente / 17976","Secondary reference instrument", "232561"),
    RBR_TRIDENTE_BACKSCATTER_FLUOROMETER_233998("RBR","RBRtridente / 17400","Secondary reference instrument", "233998"),
    RBR_TU("RBR", "RBRduo³ T.Tu", "Turbidity measurement system", "237494"),
    SARTORIUS_ANALYTICAL_BALANCE("Sartorius", "SECURA225D-1S", "Analytical balance", "0034903849"),
    SEQUOIA_LISST_TRANSMISSOMETER("Sequoia", "LISST-Tau / SEQ-FP-LTAU-532NM", "Transmissometer", "1043"),
    SIGMA_ALDRICH_CHLOROPHYLL("Sigma Aldrich", "96145/CAS:479-61-8", "Chlorophyll a, Primary standard", ""),
    SIGMA_ALDRICH_PHYCOCYANIN("Sigma Aldrich", "52468/CAS: 11016-17-4", "C-Phycocyanin, Primary standard", "N/A"),
    SIGMA_ALDRICH_PHYCOERYTHRIN("Sigma Aldrich", "52412", "R-Phycoerythrin, Primary standard", ""),
    SIGMA_LIFE_SCIENCE_FLUORESCEIN("Sigma Life Science", "46960-100G-F/CAS: 518-47-8", "Fluorescein sodium salt, Primary standard", ""),
    MILLIPORE_SIGMA_SODIUM_SALICYLATE("Millipore Sigma", "S2679/CAS: 54-21-7", "Sodium salicylate", ""),
    MILLIPORE_SIGMA_TRYPTOPHAN("Millipore Sigma", "T8941/CAS: 73-22-3", "L-Tryptophan", ""),
    THERMO_FISHER_SCIENTIFIC_NILE_BLUE_A("Thermo Fisher Scientific", "A17174.14/CAS: 3625-57-8", "Nile Blue A, Calibration standard", ""),
    THERMO_FISHER_SCIENTIFIC_NANOSPHERES("Thermo Fisher Scientific", "3100A", "Nanosphere polystyrene size standard, size: 0.1 um", "3100-010"),
    THERMO_FISHER_SCIENTIFIC_QUININE("Thermo Fisher Scientific", "AC163710100/CAS: 6119-70-6", "Quinine sulfate dihydrate", ""),
    THERMO_FISHER_SCIENTIFIC_RHODAMINE("Thermo Fisher Scientific", "446971000", "Rhodamine, Calibration standard", "N/A"),
    TROEMNER_100G("Troemner", "7017-OT (Class U)", "100g Test Weight", "1000139797"),
    TROEMNER_200G("Troemner", "7016-OT (Class U)", "200g Test Weight", "1000139798");

    /**
     * All four are set once by the constructor and never change. The lookups compare them with
     * equals or contains, so their exact text, including spacing and case, decides what matches.
     */
    private final String manufacturer;
    private final String modelNo;
    private final String description;
    private final String serialId;

    /**
     * Returns every constant whose description is exactly "Barometer" and whose serial equals the
     * argument, whatever its manufacturer. For "41000CAM" that is a one-element list holding
     * MENSOR_BAROMETER_41000CAM. A serial that only a pressure controller has, such as "610014",
     * gives an empty list. A null serial also gives an empty list rather than an exception,
     * because equals is called on each constant's own serial.
     */
    public static List<ReferenceStandardEquipment> getBarometer(String serialId) {
        return Arrays.stream(ReferenceStandardEquipment.values())
                .filter(e -> e.getDescription().equals("Barometer"))
                .filter(e -> e.getSerialId().equals(serialId))
                .collect(Collectors.toList());
    }

    /**
     * Keeps the constants whose manufacturer equals the string tested here, drops those described
     * as barometers, then matches the serial exactly. For "41000CAM" only MENSOR_41000CAM remains,
     * although a barometer shares that serial. For "612000" the result is MENSOR_612000. An
     * unknown or null serial gives an empty list.
     */
    public static List<ReferenceStandardEquipment> getMensor(String serialId) {
        return Arrays.stream(ReferenceStandardEquipment.values())
                .filter(e -> e.getManufacturer().equals("Mensor"))
                .filter(e -> !e.getDescription().equals("Barometer"))
                .filter(e -> e.getSerialId().equals(serialId))
                .collect(Collectors.toList());
    }

    /**
     * Fixed selection of the two PAR sensors and both irradiance lamps, in this order. List.of
     * makes it unmodifiable, so a caller that needs to add entries must copy it first.
     */
    public static List<ReferenceStandardEquipment> getParEquipment() {
        return List.of(
                RBR_PAR_DEEP_208191,
                RBR_PAR_DEEP_208848,
                OPTRONIC_LABS_F1825_IRRADIANCE,
                OPTRONIC_LABS_F1891_IRRADIANCE);
    }

    /**
     * Collects, in declaration order, the radiometers whose model number contains ch, then appends
     * the two irradiance lamps, which are offered for every wavelength. For "475" the result is
     * RBR_RAD_DEEP_475_208193, RBR_RAD_DEEP_475_208194 and the two lamps. A ch that matches no
     * radiometer still yields the two lamps. A null ch throws NullPointerException from
     * String.contains as soon as a radiometer is tested.
     */
    public static List<ReferenceStandardEquipment> getRadEquipmentForWavelength(String ch) {
        List<ReferenceStandardEquipment> radEquipmentList = new ArrayList<>();
        radEquipmentList.addAll(
                Arrays.stream(ReferenceStandardEquipment.values())
                        .filter(ReferenceStandardEquipment::isRbrRadiometer)
                        .filter(equipment -> equipment.hasWavelength(ch))
                        .collect(Collectors.toList()));
        // Unlike the other list-returning helpers, this result is a mutable ArrayList. The lamps
        // always come last, after the matched radiometers.
        radEquipmentList.add(OPTRONIC_LABS_F1825_IRRADIANCE);
        radEquipmentList.add(OPTRONIC_LABS_F1891_IRRADIANCE);
        return radEquipmentList;
    }

    /**
     * Unmodifiable fixed list of the three secondary chlorophyll reference units, in ascending
     * serial order.
     */
    public static List<ReferenceStandardEquipment> getRbrCodaChlaEquipment() {
        return List.of(
                RBR_CODA_CHLA_240645,
                RBR_CODA_CHLA_240646,
                RBR_CODA_CHLA_240647);
    }

    public static List<ReferenceStandardEquipment> getRbrCodaTuEquipment() {
        return List.of(
                RBR_CODA_TU_236461,
                RBR_CODA_TU_236462,
                RBR_CODA_TU_236463);
    }

    /**
     * Hand-ordered, unmodifiable list of all fourteen RBR_TRIDENTE constants, mixing three-channel
     * sensors with secondary reference units. Its order is not declaration order; for example,
     * 232561 comes before 232560.
     */
    public static List<ReferenceStandardEquipment> getRbrTridenteEquipment() {
        return List.of(
                RBR_TRIDENTE_FLUOROMETER_235038,
                RBR_TRIDENTE_FLUOROMETER_235039,
                RBR_TRIDENTE_FLUOROMETER_235040,
                RBR_TRIDENTE_FLUORESCEIN_237327,
                RBR_TRIDENTE_FLUORESCEIN_237328,
                RBR_TRIDENTE_FLUORESCEIN_237388,
                RBR_TRIDENTE_211711,
                RBR_TRIDENTE_211712,
                RBR_TRIDENTE_211713,
                RBR_TRIDENTE_233999,
                RBR_TRIDENTE_BACKSCATTER_FLUOROMETER_233998,
                RBR_TRIDENTE_BACKSCATTER_232561,
                RBR_TRIDENTE_BACKSCATTER_232560,
                RBR_TRIDENTE_BACKSCATTER_234770);
    }

    /**
     * Enum constructors are implicitly private, so these four values come only from the constant
     * declarations above.
     */
    ReferenceStandardEquipment(String manufacturer, String modelNo, String description, String serialId) {
        this.manufacturer = manufacturer;
        this.modelNo = modelNo;
        this.description = description;
        this.serialId = serialId;
    }

    public String getDescription() {
        return description;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelNo() {
        return modelNo;
    }

    public String getSerialId() {
        return serialId;
    }

    /**
     * Tests the model-number text rather than the description. The RAD 380 constant and every
     * RAD|deep constant contain the tested prefix and so qualify, while the PAR|deep sensors do
     * not.
     */
    public boolean isRbrRadiometer() {
        return getModelNo().contains("RBRcoda³ RAD");
    }

    /**
     * Plain substring test on the model number. "488" selects the two 488 nm radiometers, while a
     * shorter text can match several wavelengths at once.
     */
    private boolean hasWavelength(String ch) {
        return getModelNo().contains(ch);
    }

}
