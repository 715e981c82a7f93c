package com.jalrivio.ruskin.data.gen4.asn;

import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2Description;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * An {@link AsnDescription} instance represents a {@link L2Description}
 * specifically applied to an ASN/Gen IV sensor channel.
 */
public class AsnDescription extends L2Description {

    /** Configuration type (BPR/BPRzero) */
    private ConfigType configType;
    /** Data type (ASN00/CAL ASN00) */
    private DataFormat dataType;
    /** List of PCBAs */
    private List<PCBA> pcbaList = new ArrayList<PCBA>();
    /** Flag to set whether the valve should be reset */
    private boolean resetValve;
    /** Valve offset value */
    private String valveOffset;
    /** Valve status */
    private ValveStatus valveStatus;

    /**
     * Constructs a basic instance of this class.
     */
    public AsnDescription() {
        super();
    }

    /**
     * Constructs an instance of this class containing the same information as
     * the given instance; the reset valve flag is not copied.
     *
     * @param template an instance of this class to copy
     */

    public AsnDescription(AsnDescription template) {
        // A fresh EnumMap is filled with copies of the template entries, so later puts on either
        // map do not affect the other.
        this.map = new EnumMap<>(L2DKey.class);
        this.map.putAll(template.getMap());
        configType = template.configType;
        dataType = template.dataType;
        // The list reference is shared, not copied; adding a PCBA to the copy also changes the
        // template.
        pcbaList = template.getPcbaList();
        // The reset valve flag is deliberately not copied and starts false on every copy.
        valveOffset = template.valveOffset;
        valveStatus = template.valveStatus;
    }

    @Override
    public AsnDescription copy() {
        return new AsnDescription(this);
    }

    public ConfigType getConfigType() {
        return configType;
    }

    public DataFormat getDataType() {
        return dataType;
    }

    /**
     * Returns the list of PCBAs associated with this description.
     *
     * @return a list of PCBAs
     */

    public List<PCBA> getPcbaList() {
        return pcbaList;
    }

    /**
     * Returns an ASN instrument's valve offset value.
     *
     * @return an ASN instrument's valve offset
     */

    public String getValveOffset() {
        return valveOffset;
    }

    public ValveStatus getValveStatus() {
        return valveStatus;
    }

    public boolean isResetValve() {
        return resetValve;
    }

    /**
     * ASN descriptions always report USB streaming as disabled, regardless of the stored map.
     */
    @Override
    public boolean isUSBStreamingEnabled() {
        return false;
    }

    public void setConfigType(ConfigType configType) {
        this.configType = configType;
    }

    public void setDataType(DataFormat dataType) {
        this.dataType = dataType;
    }

    public void setPcbaList(List<PCBA> pcbaList) {
        this.pcbaList = pcbaList;
    }

    public void setResetValve(boolean resetValve) {
        this.resetValve = resetValve;
    }

    public void setValveOffset(String valveOffset) {
        this.valveOffset = valveOffset;
    }

    public void setValveStatus(ValveStatus valveStatus) {
        this.valveStatus = valveStatus;
    }

}
