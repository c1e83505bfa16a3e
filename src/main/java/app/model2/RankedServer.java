/*
 * Server entry with a name, country code, address, group id and priority. compareTo orders servers
 * by ascending priority, and RankedServerStore filters them by group id.
 */
package app.model2;

public class RankedServer implements Comparable<RankedServer> {
    private String address = "";
    private String country = "";
    private int groupId = 0;
    private String name = "";
    private int priority = 0;

    public RankedServer(int id, String name, String host, String countryCode, String address, int priority, int groupId) {
        this.name = name;
        this.country = countryCode;
        this.address = address;
        this.priority = priority;
        this.groupId = groupId;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return this.name;
    }

    public String getCountry() {
        return country;
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    public int compareTo(RankedServer rankedServer) {
        // Negative when this priority is lower; for example, priorities 1 and 5 sort with 1 first.
        return this.priority - rankedServer.priority;
    }
}
