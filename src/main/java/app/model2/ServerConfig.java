/*
 * Serializable server entry with a name, country, host and protocol type. AdUnitStore finds these
 * by name and uses isAllowed, checked against the connection mode in SessionStore, to decide
 * whether to return the country field.
 */
package app.model2;

import java.io.Serializable;

public class ServerConfig implements Serializable {
    private String host = "";
    private String name = "";

    private String country = "";
    /**
     * Defaults to 3, the one type that isAllowed accepts in every mode.
     */
    private int protocolType = 3;


    public ServerConfig(String serverName, String country, String host, int protocolType) {
        this.name = serverName;
        this.country = country;
        this.host = host;
        this.protocolType = protocolType;
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }


    // Type 3 is allowed in every mode; mode -1 also allows type 2, any other mode type 1.
    public boolean isAllowed() {
        int vpnRule = SessionStore.getConnectionMode();
        if (vpnRule == -1) {
            return protocolType == 3 || protocolType == 2;
        } else {
            return protocolType == 3 || protocolType == 1;
        }
    }
}
