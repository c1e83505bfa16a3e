/*
 * A serializable bean of one server, filled through setters; getConfig, getPort, getServerId and
 * getFlagUrl read address, timeout, code and url. Resolver looks servers up by id in the list
 * CacheEvictor loads, and its getName and getFlagUrl fall back when none matches.
 */
package ss.data;

import android.text.TextUtils;

import app.settings2.CacheEvictor;

import java.io.Serializable;

/**
 * One VPN server as JsonParser reads it from a server document. The connection profile is kept in
 * address, the port in timeout and the server's id in code.
 */
public class LatencyResult implements Serializable {
    private int index;
    private int ping;
    /**
     * String fields start as empty strings, so getters return "" rather than null until a setter
     * passes null.
     */
    private String host = "";
    private String url = "";
    private int status;
    private int timeout;
    private String name = "";
    private int rank;
    private String country = "";
    private String address = "";
    private int code;
    private String region = "";
    private String countryCode = "";
    private boolean enabled;
    private int loss;
    private long lastUpdate;
    private long duration;

    public int getIndex() {
        return index;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public int getPing() {
        return ping;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLoss(int loss) {
        this.loss = loss;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getConfig() {
        return address;
    }

    public long getPort() {
        return timeout;
    }

    /**
     * code is widened to long; Resolver compares String.valueOf of it, so id "42" matches code 42
     * but "042" does not.
     */
    public long getServerId() {
        return code;
    }

    public String getFlagUrl() {
        return url;
    }

    // The name, with the region when the server has one.
    public String getDisplayName() {
        // TextUtils.isEmpty treats null and "" alike; name "Paris" with region "North" gives
        // "Paris - North", with no region just "Paris".
        return TextUtils.isEmpty(region) ? name : name + " - " + region;
    }

    public boolean isSameAs(LatencyResult other) {
        // Only the id counts: entries with equal code and different names are the same, and null
        // is never the same.
        return other != null && other.code == code;
    }

    /**
     * Resolves a server id, as the server lists keep it, against the saved servers.
     */
    public static class Resolver {
        public static String getName(String serverId) {
            LatencyResult server = find(serverId);
            // An unknown id is shown as the id text itself.
            return server == null ? serverId : server.getDisplayName();
        }

        public static String getFlagUrl(String serverId) {
            LatencyResult server = find(serverId);
            return server == null ? "" : server.getFlagUrl();
        }

        public static LatencyResult find(String serverId) {
            // Each call reloads the saved list and scans it in order, so with duplicate ids the
            // first one wins.
            for (LatencyResult server : CacheEvictor.loadItems()) {
                if (TextUtils.equals(String.valueOf(server.getServerId()), serverId)) {
                    return server;
                }
            }
            // null when no saved server has this id, including a null serverId, since
            // TextUtils.equals matches null only to null and String.valueOf never gives null.
            return null;
        }
    }
}
