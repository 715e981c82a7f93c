package com.jalrivio.ruskin.data.logger2.deployment;

/**
 * @brief Class to allow POJO deserialization for deployment data stream parameters.
 */
public class DeploymentStream
{
    private Boolean usb;
    private Boolean serial;
    private String format;

    /**
     * @return The format
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * @return The serial flag
     */
    public Boolean getSerial()
    {
        return serial;
    }

    /**
     * @return USB flag
     */
    public Boolean getUsb()
    {
        return usb;
    }

    /**
     * Sets the format to use for this stream.
     *
     * @param format The format
     */
    public void setFormat(String format)
    {
        this.format = format;
    }

    /**
     * Sets whether this stream should be sent along the serial port.
     *
     * @param serial Flag
     */
    public void setSerial(Boolean serial)
    {
        this.serial = serial;
    }

    /**
     * Sets whether this stream should be sent along the USB endpoint.
     *
     * @param usb Flag
     */
    public void setUsb(Boolean usb)
    {
        this.usb = usb;
    }

}
