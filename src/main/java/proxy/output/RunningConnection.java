/*
 * Holds one parsed row of the gateway's connection listing as plain fields with getters and
 * setters and no checks. GatewayStatus fills it while reading the listing and may replace
 * serverDns with a mapped name for localhost HTTP connections; status writers then read it to
 * format output.
 */
package proxy.output;

import java.util.ArrayList;

public class RunningConnection
{
	private String id;
	private String uptime;
	private String routeId;
	/**
	 * Parsed from a numeric column; GatewayStatus.filter treats it as milliseconds since the epoch
	 * through new Date(long).
	 */
	private long startTime;
	private String clientIp;
	private String serverIp;
	private String serverDns;
	private String serverPort;
	private long totalBytesIn;
	private long totalBytesOut;
	private long lastActivity;
	/**
	 * Entries are name=value strings; null when the row had no info column.
	 */
	private ArrayList<String> info;
	
	public void setId(String i)
	{
		id = i;
	}
	public void setUptime(String u)
	{
		uptime = u;
	}
	public void setRouteId(String r)
	{
		routeId = r;
	}
	public void setStartTime(long st)
	{
		startTime = st;
	}
	public void setClientIp(String c)
	{
		clientIp = c;
	}
	public void setServerIp(String s)
	{
		serverIp = s;
	}
	public void setServerDns(String s)
	{
		serverDns = s;
	}
	public void setServerPort(String p)
	{
		serverPort = p;
	}
	public void setTotalBytesIn(long i)
	{
		totalBytesIn = i;
	}
	public void setTotalBytesOut(long o)
	{
		totalBytesOut = o;
	}
	public void setLastActivity(long r)
	{
		lastActivity = r;
	}
	public void setInfo(ArrayList<String> i)
	{
		info = i;
	}	
	public String getId()
	{
		return id;
	}
	public String getUptime()
	{
		return uptime;
	}
	public String getRouteId()
	{
		return routeId;
	}
	public long getStartTime()
	{
		return startTime;
	}
	public String getClientIp()
	{
		return clientIp;
	}
	public String getServerIp()
	{
		return serverIp;
	}
	public String getServerDns()
	{
		return serverDns;
	}
	public String getServerPort()
	{
		return serverPort;
	}
	public long getTotalBytesIn()
	{
		return totalBytesIn;
	}
	public long getTotalBytesOut()
	{
		return totalBytesOut;
	}
	public long getLastActivity()
	{
		return lastActivity;
	}
	/**
	 * Returns the stored list itself, so removals by callers, such as the balanceid removal in
	 * GatewayStatus, change what writers see later.
	 */
	public ArrayList<String> getInfo()
	{
		return info;
	}
}
