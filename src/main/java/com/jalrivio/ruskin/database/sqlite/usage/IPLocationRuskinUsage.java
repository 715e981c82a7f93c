/*
 * Builds a usage record of network location, tagged LOCATION. The no-argument constructor sets
 * only the tag, and the other fills the inherited IP, country, region, city and coordinate fields.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

public class IPLocationRuskinUsage extends RuskinUsage {

    public IPLocationRuskinUsage() {
        super.ruskinUsageEnum = RuskinUsageEnum.LOCATION;
    }

    /**
     * Latitude and longitude arrive as strings and are stored without being parsed.
     */
    public IPLocationRuskinUsage(String publicIP, String privateIP, String country, String stateRegion, String city,
                                 String latitude, String longitude) {
        super.ruskinUsageEnum = RuskinUsageEnum.LOCATION;
        super.publicIP        = publicIP;
        super.privateIP       = privateIP;
        super.country         = country;
        super.stateRegion     = stateRegion;
        super.city            = city;
        super.latitude        = latitude;
        super.longitude       = longitude;
    }

}
