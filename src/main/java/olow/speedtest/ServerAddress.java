package olow.speedtest;

/**
 * Where a speed-test server listens: the host and TCP port that the server list names.
 */
public class ServerAddress
{
	private String host = "";
	private int port = 0;

	public ServerAddress() { }

	public ServerAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public String getHost() { return host; }
	public int getPort() { return port; }

	@Override
	public String toString() { return host + ":" + port; }
}
