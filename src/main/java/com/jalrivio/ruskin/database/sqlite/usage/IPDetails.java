package com.jalrivio.ruskin.database.sqlite.usage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Network location of this computer, as answered by the IP geolocation service (JSON fields
 * "query", "country", "regionName", "city", "lat" and "lon"). The private IP is the local host
 * address. An instance built empty reports the offline address and no location.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IPDetails {

    /**
     * Not one of the service's fields; it is set through setPrivateIP.
     */
    private String privateIP = RuskinUsageUtils.OFFLINE_IP_ADDRESS;
    @JsonProperty("query")
    private String publicIP = RuskinUsageUtils.OFFLINE_IP_ADDRESS;
    @JsonProperty("country")
    private String country = "";
    @JsonProperty("regionName")
    private String region = "";
    @JsonProperty("city")
    private String city = "";
    @JsonProperty("lat")
    private double latitude;
    @JsonProperty("lon")
    private double longitude;

    public String getPrivateIP() {
        return privateIP;
    }

    public void setPrivateIP(String privateIP) {
        this.privateIP = privateIP;
    }

    public String getPublicIP() {
        return publicIP;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
