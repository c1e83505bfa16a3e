/*
 * Serializable mutable bean for a connection's host, port, retry count and remote id. A new object
 * starts with empty strings, port 400 and zero retries until the setters change them.
 */
package app.model2;

import java.io.Serializable;

public class ConnectionSettings implements Serializable {
    private String host = "";
    private int port = 400;
    private int retryCount = 0;
    private String remoteId = "";

    public int getRetryCount() {
        return retryCount;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    // Does nothing.
    public void setIp(String ip) {
    }
}
