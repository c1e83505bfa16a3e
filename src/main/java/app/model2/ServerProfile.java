/*
 * Serializable named host with a protocol type, stored and looked up by PresetServers. isAllowed
 * compares the type with SessionStore's connection mode each time it is called.
 */
package app.model2;

import java.io.Serializable;

public class ServerProfile implements Serializable {

    private String name = "";
    private String host = "";
    /**
     * The default of 3 passes isAllowed whatever the mode is.
     */
    private int protocolType = 3;


    public ServerProfile(String serverName, String host, int protocolType) {
        this.name = serverName;
        this.host = host;
        this.protocolType = protocolType;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    // Type 3 is allowed in every mode; mode -1 also allows type 2, any other mode type 1.
    public boolean isAllowed() {
        // Read on every call, so a change of mode affects the result at once; a new SessionData
        // starts with mode -1.
        int vpnRule = SessionStore.getConnectionMode();
        if (vpnRule == -1) {
            return protocolType == 3 || protocolType == 2;
        } else {
            return protocolType == 3 || protocolType == 1;
        }
    }
}
