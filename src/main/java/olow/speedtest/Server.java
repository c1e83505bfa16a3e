/*
 * Holds one test server's address and what the tests learned about it: latency, rank, reachability
 * and the great-circle distance from an origin point. Latency starts at 99999. updateLatency only
 * lowers it, while setLatency overwrites it. Distance is set once, in the constructor, with the
 * haversine formula.
 */
package olow.speedtest;

public class Server
{
	private int id = -1;
	private String name = "";
	private String sponsor = "";
	private ServerAddress location = new ServerAddress();
	private double latency = 99999.0d;

	private int rank = 0;

	/**
	 * Stays -1 for servers built with the no-argument constructor.
	 */
	private double distance = -1;
	private boolean reachable = false;
	
	public Server() { }

	public Server(int id, String name, String host, String sponsor, ServerAddress location, double originLatitude, double originLongitude, int rank, boolean reachable, double lat, double lon)
	{
		this.id = id;
		this.name = name;
		this.sponsor = sponsor;
		this.location = location;
		this.latency = 99999.0d;
		this.rank = rank;
		this.distance = calculateDistance(originLatitude, originLongitude, lat, lon);
		this.reachable = false;
	}

	public void setLatency(double latency) { this.latency = latency; }
	public void setRank(int rank) { this.rank = rank; }
	public void setReachable(boolean reachable) { this.reachable = reachable; }
	/**
	 * Keeps the minimum of all values passed, e.g. 40 then 35 then 50 leaves 35.
	 */
	public void updateLatency(double latency) { if(this.latency > latency) { this.latency = latency; } }

	/**
	 * Haversine distance in kilometres on a sphere of radius 6371 km. Example: two points one
	 * degree of latitude apart on the same meridian are about 111.2 km apart.
	 */
	private double calculateDistance(double lat1, double lon1, double lat2, double lon2)
	{
        double R = 6371; // km
        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lon2-lon1);
        
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
        Math.sin(dLon/2) * Math.sin(dLon/2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c;
        
        return d;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public String getSponsor() { return sponsor; }
	public ServerAddress getLocation() { return location; }
	public double getLatency() { return latency; }
	public int getRank() { return rank; }
	public double getDistance() { return distance; }
	public boolean isReachable() { return reachable; }

	@Override
	public String toString() { return location.toString(); }
}
