/*
 * Gson target for a geolocation lookup response. Each field is bound to the JSON name in its
 * SerializedName annotation and exposed read-only through a getter. Latitude and longitude are
 * kept as strings, as received.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

public class GeoIpInfo {
    @SerializedName("continent")
    private String continent;
    /**
     * Only country has an initializer, so it reads as "" when the response omits it; the other
     * fields stay null.
     */
    @SerializedName("country")
    private String country = "";
    @SerializedName("countryCode")
    private String countryCode;
    @SerializedName("isp")
    private String isp;
    @SerializedName("lat")
    private String lat;
    @SerializedName("lon")
    private String lon;
    @SerializedName("query")
    private String query;
    @SerializedName("region")
    private String region;
    @SerializedName("city")
    private String city;

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getIsp() {
        return isp;
    }

    public String getQuery() {
        return query;
    }

    public String getContinent() {
        return continent;
    }
}
