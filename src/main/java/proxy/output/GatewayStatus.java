/*
 * Command-line tool that fetches a gateway's HTTPS status pages (connections, services, routes
 * and, for a summary, the root page and connection history), parses their tab-separated rows and
 * prints either a summary or a filtered list of connections through a StatusWriter. main runs the
 * calls in a fixed order: the constructor loads the server-id mapping, parseArguments sets the
 * mode and picks the writer, getData fills the shared maps, generateResults writes rows, and
 * printResults prints them. Within getData, services must be read before routes, because each
 * route row is mapped to TCC, WS or HTTP through m_serviceMappings. Connections to localhost are
 * kept apart as HTTP connections; all others are grouped by server name in m_endpoints.
 */
package proxy.output;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class GatewayStatus
{	
	public static final String CONNECTION 		= "connection";
	public static final String CONN_HISTORY 	= "connection/history";
 	public static final String ROUTE                = "route";
	
        public static final String LOCALHOST            = "localhost";
        
	public static final String SERVER_UPTIME_MSG = "Server Uptime: ";
        public static final String BALANCEID = "httpheader.balanceid";
        
	public static final String ARG_SERVER       	= "-server";
	public static final String ARG_CLIENT       	= "-client";
	public static final String ARG_TYPE       		= "-type";
	public static final String ARG_TIME       		= "-time";
	public static final String ARG_ALL       		= "-all";
	public static final String ARG_HELP       		= "-help";
	public static final String ARG_XML       		= "-xml";
	public static final String ARG_DELIMITER        = "-delimiter";
	public static final String ARG_MAXCONNS         = "-maxconns";
	
	public static final String SERVICE_SSL         	= "SSLService";
	public static final String SERVICE_ROUTER	= "RouterService";
	public static final String SERVICE_WEBSOCKET	= "WebsocketService";
	public static final String SERVICE_HTTP         = "HTTPFilterService";
	
	public static final String STD                 	= "STD";
	public static final String SSL                 	= "SSL";
	
	public static final String TOKEN               	= "Token defined";
	
	public static final String TYPE_WEBSOCKET 	= "WS";
	public static final String TYPE_HTTP 			= "HTTP";
	public static final String TYPE_TCC				= "TCC";
	
    public static final String TYPE_ALL                   = "ALL";

	
	/**
	 * Used with String.replace to turn each '*' in a -server or -client value into this character
	 * class; see generateResults.
	 */
	private final StringBuilder star = new StringBuilder("*");
	private final StringBuilder exp = new StringBuilder("[a-z0-9A-Z.:-]+");
	private static final String SQUARE_BRACKETS_EXP = "[\\[\\]]";
	private static final String PROP_IDMAPPING_FILE = "serverId.mapping.file";
	
	/**
	 * Filled by the constructor from args[0..2] and used to build every request URL.
	 */
	private int m_port;
	private String m_host;
	private ArrayList<String> m_sgdServers;
	private ArrayList<RunningConnection> m_conns;
	/**
	 * Non-localhost connections keyed by server name; this is what -server matches against and
	 * what the summary counts per endpoint.
	 */
	private HashMap<String, ArrayList<RunningConnection>> m_endpoints;
	private ArrayList<RunningConnection> m_httpConnections;
	/**
	 * Route id to TCC, WS or HTTP, or null when the route's service is known but of another kind.
	 */
	private HashMap<String, String> m_routeMappings;
	/**
	 * Service id to service name, from the service page; getRouteData and getTotalConnections
	 * depend on it.
	 */
	private HashMap<String, String> m_serviceMappings;
	private StatusWriter m_statusWriter;
	private String m_uptime;
	/**
	 * Connection-history count per type (TCC, WS or HTTP), kept as the raw string from the page.
	 */
	private HashMap<String,String> m_servicedConnections;
	/**
	 * SSL or STD, taken from the HTTP filter service row; stays null if there is no such row.
	 */
	private String m_securityIn;
	private PropertyResourceBundle m_bundle;
	
	private boolean m_all;
	private boolean m_summary;
	private boolean m_xml;
	private String m_namedServer;
	private String m_namedClient;
	private String m_namedType;
	private Date m_startTime;
	private Date m_endTime;
	/**
	 * -1 means not given or not numeric; a summary requires all three values.
	 */
	private int m_maxAipConnections = -1;
    private int m_maxHttpConnections = -1;
    private int m_maxWsConnections = -1;
	// delimiter of result file
	private String m_delimiter;
	
	public static void main(String[] args)
	{
		// args[0] is the host, args[1] the port and args[2] a space- or newline-separated server
		// list; options follow from index 3.
		if (args.length < 3) 
		{
			usage();
		}
		else
		{
			// accept only the host given on the command line, without IPv6 brackets, whose certificate holds
			// the name that host looks up to (127.0.0.1: localhost); called where the certificate lacks the host itself
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
			{
				
			    public boolean verify(String hostname, SSLSession session) 
			    {
			        try
			        {
			            // Resolves the name being connected to, then takes its canonical name for
			            // comparison with the certificate names.
			            String name = InetAddress.getByName(hostname).getCanonicalHostName();
			            X509Certificate cert = (X509Certificate)session.getPeerCertificates()[0];
			            ArrayList<String> names = new ArrayList<String>();
			            // Collects only subjectAltName entries of type 2, which X.509 defines as
			            // dNSName.
			            if (cert.getSubjectAlternativeNames() != null)
			                for (List<?> alt : cert.getSubjectAlternativeNames())
			                    if (alt.get(0).equals(2))
			                        names.add((String)alt.get(1));
			            // Subject CN values are used only when the certificate has no DNS
			            // subjectAltName.
			            if (names.isEmpty())
			                for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
			                    if (rdn.getType().equalsIgnoreCase("CN"))
			                        names.add(rdn.getValue().toString());
			            // The connection host must also equal args[0] with its brackets removed,
			            // e.g. "[::1]" becomes "::1".
			            return hostname.equals(args[0].replaceAll(SQUARE_BRACKETS_EXP, "")) && names.stream().anyMatch(name::equalsIgnoreCase);
			        }
			        catch (Exception e)
			        {
			            // Any failure while reading the certificate or resolving the host rejects
			            // the connection.
			            return false;
			        }
			    }
			});
			
			GatewayStatus gs = null;
			try
			{
				// A non-numeric port throws here while gs is still null, so the catch prints the
				// bare exception.
				gs = new GatewayStatus(args[0], Integer.parseInt(args[1]), args[2]);
				// false means -help was given and usage has been printed; nothing is fetched.
				if (gs.parseArguments(args)) 
				{
					gs.getData();
					gs.generateResults();
					gs.printResults();
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				if (gs != null)
				{
					// Formats the error through the chosen writer once parseArguments has set one.
					gs.error(e);
				}
				else
				{
					System.out.println(e);
				}
			}
		}
	}

	public GatewayStatus(String host, int port, String sgdServers) throws MalformedURLException, IOException
	{
		m_port = port;
		m_host = host;
		
		m_conns = new ArrayList<RunningConnection>();
		m_endpoints = new HashMap<String, ArrayList<RunningConnection>>();
		m_httpConnections = new ArrayList<RunningConnection>();
		m_routeMappings = new HashMap<String, String>();
                m_servicedConnections = new HashMap<String,String>();
                m_serviceMappings = new HashMap<String,String>();
                
                m_sgdServers = new ArrayList<String>();
        // Splits on a single space or newline, so "a b\nc" gives a, b and c.
        for (String server : sgdServers.split(" |\n")) {
            m_sgdServers.add(server);
        }
        
        // Runs before any writer exists, so an error from this call is printed as the plain
        // exception.
        loadServerIdMappings();
	}
	
	public static void usage() 
	{
		System.out.println("GatewayStatus <host> <port> <args>");
		System.out.println("where <args> are : ");
		System.out.println("  [-help|-all| ");
		System.out.println("  [-server <server>] [-client <client IP>]");
		System.out.println("  [-type [TCC|WS|HTTP]] [-time <start> <end>]");
		System.out.println("  [-maxconns <maxaip> <maxhttp> <maxws>]");
		System.out.println("");
		System.out.println("If no arguments are given a summary is provided.");
		System.out.println("-maxconns is mandatory when a summary is requested");
	}
	
	public void getData() throws MalformedURLException, IOException 
	{	
		try 
		{
			// Any ConnectException from these requests becomes the CONNECTION_FAILED IOException
			// below; other IOExceptions pass through unchanged.
			getConnectionData();	
			getServices();	
			getRouteData();	
		
			// Only the summary needs the uptime and history pages, so m_summary must already be
			// set by parseArguments.
			if (m_summary) 
			{
				getOverviewData();
				getTotalConnections();
			}
		}
		catch (ConnectException ce) 
		{
			throw new IOException(StatusWriter.CONNECTION_FAILED);
		}
	}
	
	public boolean parseArguments(final String[] args) throws Exception
	{
		// Unrecognised arguments are ignored; options that take values read them with ++i so the
		// loop skips past them.
		for (int i=3; i<args.length; i++)
		{
			if (args[i].equals(ARG_ALL)) 
			{
				m_all = true;
			}
			else if (args[i].equals(ARG_XML)) 
			{
				m_xml = true;
			}
			else if (args[i].equals(ARG_HELP)) 
			{
				usage();
				return false;
			}
			else if (args[i].equals(ARG_SERVER)) 
			{
				if (i+1<args.length) 
				{
					m_namedServer = args[++i];
				}
				else 
				{
					throw new Exception(StatusWriter.MISSING_SERVER);
				}
			}
			else if (args[i].equals(ARG_CLIENT)) 
			{
				if (i+1<args.length) 
				{
					m_namedClient = args[++i];
				}
				else 
				{
					throw new Exception(StatusWriter.MISSING_CLIENT);
				}
			}
			else if (args[i].equals(ARG_TYPE)) 
			{
				if (i+1<args.length) 
				{
					m_namedType = args[++i];
				}
				else 
				{
					throw new Exception(StatusWriter.MISSING_TYPE);
				}
			}
			else if (args[i].equals(ARG_TIME)) 
			{
				// Both dates must follow -time; a date that does not parse throws ParseException,
				// which reaches main.
				if (i+2<args.length) 
				{
					m_startTime = parseDate(args[++i]);
					m_endTime = parseDate(args[++i]);
				}
				else 
				{
					throw new Exception(StatusWriter.MISSING_TIME);
				}
			}
            else if (args[i].equals(ARG_MAXCONNS))
            {
                // i is not advanced here, so the three numbers are visited next and ignored as
                // unrecognised arguments.
                if (i + 3 < args.length)
                {
                    try
                    {
                        m_maxAipConnections = Integer.parseInt(args[i + 1]);
                        m_maxHttpConnections = Integer.parseInt(args[i + 2]);
                        m_maxWsConnections = Integer.parseInt(args[i + 3]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        // If any value is not a number, all three are reset, so a summary then
                        // fails with MISSING_MAXCONNS; e.g. "-maxconns 10 x 5".
                        m_maxAipConnections = -1;
                        m_maxHttpConnections = -1;
                        m_maxWsConnections = -1;
                    }
                }
                else
                {
                    throw new Exception(StatusWriter.MISSING_MAXCONNS);
                }
            }
			else if (args[i].equals(ARG_DELIMITER)) 
            {
                if (i + 1 < args.length)
                {
                	m_delimiter = args[++i];
                }
                else 
                {
                    throw new Exception(StatusWriter.MISSING_DELIMITER);
                }
            }
		}
	
        // Summary mode applies only when no filter and no -all were given, and it then requires
        // -maxconns.
        if ((!m_all) && m_namedServer == null && m_namedClient == null && m_namedType == null && m_startTime == null && m_endTime == null) 
        {
        	m_summary = true;	
        	
        	if (m_maxAipConnections == -1 || m_maxHttpConnections == -1 || m_maxWsConnections == -1)
        	{
        	    throw new Exception(StatusWriter.MISSING_MAXCONNS);
        	}
        }
        
        // -xml takes precedence over -delimiter; with neither, the writer produces plain text.
        if (m_xml) 
        {
        	m_statusWriter = new XmlStatusWriter();
        }
        else if (m_delimiter != null) 
        {
        	m_statusWriter = new DelimitedStatusWriter(m_delimiter);
        }
        else 
        {
        	m_statusWriter = new TextStatusWriter();
        }
        	
		return true;
	}
	
	public void generateResults()
	{
		// Checked in priority order: summary, then -all with no filtering, then filtered output.
		if (m_summary) 
		{
			summary();
			return;
		}	
		if (m_all) 
		{
			// no filtering required
			for (RunningConnection conn : m_conns) 
			{
					writeConnection(conn);
			}
			return;
		}
		
		if (m_namedServer != null)
		{
                    // A name without '*' is an exact lookup; a missing key gives null, which
                    // filter ignores.
                    if (m_namedServer.indexOf("*") == -1) 
                    {
                        filter(m_endpoints.get(m_namedServer));
                    }
                    else 
                    {	
                        // "gw*" becomes "gw[a-z0-9A-Z.:-]+"; the rest of the name is used as regex
                        // as it stands, so a '.' in it matches any character.
                        Pattern p = Pattern.compile(m_namedServer.replace(star, exp));
                        for (String key : m_endpoints.keySet()) 
                        {
                            Matcher m = p.matcher(key);
                            if (m.matches())
                            {
                                filter(m_endpoints.get(key));
                            }
                        }
                    }
		}
		else
		{
			// Without -server, the filters run over every connection, including the localhost HTTP
			// ones that m_endpoints does not hold.
			filter(m_conns);
		}
	}
	
	public void printResults() 
	{
		System.out.print(m_statusWriter.getOutputAsString());
	}
	
	public void error(Exception e) 
	{
		if (m_statusWriter != null) 
		{
			System.out.println(m_statusWriter.error(e));
		}
		else 
		{
			System.out.println(e);
		}
	}
	
	private void filter(ArrayList<RunningConnection> conns) 
	{
		if (conns == null || conns.size() == 0) 
		{
			return;
		}
		
		Pattern p = null;
		if (m_namedClient != null) 
		{		
			// Compiled once per call with the same '*' expansion as server names; matches() must
			// cover the whole client IP.
			p = Pattern.compile(m_namedClient.replace(star, exp));
		}

		for (RunningConnection conn : conns) 
		{
			if (m_namedType != null) 
			{
				// A route with no mapping gives null, which never equals the requested type, so
				// that connection is skipped.
				String mapping = m_routeMappings.get(conn.getRouteId());
				if (!m_namedType.equals(mapping)) 
				{
					continue;
				}
			}
			// Applies only when both bounds are set; before/after are strict, so a start time
			// equal to either bound is kept.
			if (m_startTime != null && m_endTime != null) 
			{
				Date connStartTime = new Date(conn.getStartTime());
				if (connStartTime.before(m_startTime) || connStartTime.after(m_endTime)) 
				{
					continue;
				}
			}
			if (m_namedClient != null) 
			{
				Matcher m = p.matcher(conn.getClientIp());
				if (!m.matches()) 
				{
					continue;
				}
			}
			
			writeConnection(conn);
		}
	}

	private void summary() 
	{
		int totaltcc = 0;
		int totalwebsocket = 0;

		HashMap<String, HashMap<String,String>> endpointsByType = new HashMap<String, HashMap<String,String>>();
		// Counts TCC and WS connections per endpoint by route type; connections whose route maps
		// to anything else are not counted.
		for (String end : m_endpoints.keySet()) 
		{
			int tcc = 0;
			int websocket = 0;
			HashMap<String,String> types = new HashMap<String,String>();
			ArrayList<RunningConnection> conns = m_endpoints.get(end);
			for (RunningConnection rc : conns) 
			{
				String routeType = m_routeMappings.get(rc.getRouteId());
				if (TYPE_TCC.equals(routeType)) 
				{
					tcc++;
				}
				else if (TYPE_WEBSOCKET.equals(routeType)) 
				{
					websocket++;
				}
			}
			types.put(TYPE_TCC, Integer.toString(tcc));
			types.put(TYPE_WEBSOCKET, Integer.toString(websocket));
			totaltcc+=tcc;
			totalwebsocket+=websocket;
			endpointsByType.put(end,types);
		}
		
		// HTTP connections are counted per server name after the balanceid mapping, plus an
		// overall TYPE_ALL entry.
		HashMap<String,Integer> httpByEndpoint = new HashMap<String,Integer>();
		for (RunningConnection rc : m_httpConnections) 
		{
			String key = rc.getServerDns();
			Integer count = httpByEndpoint.get(key);
			if (count == null) 
			{
				count = new Integer(1);
			}
			else 
			{
				count = new Integer(count.intValue()+1);
			}
			httpByEndpoint.put(key, count);
		}
		httpByEndpoint.put(TYPE_ALL, new Integer(m_httpConnections.size()));
		// Free capacity is the maximum minus current use and can go negative, e.g. max 100 with
		// 130 TCC connections gives -30.
		int freeAip = m_maxAipConnections - totaltcc;
		int freeHttp = m_maxHttpConnections - m_httpConnections.size();
		int freeWs = m_maxWsConnections - totalwebsocket;
		m_statusWriter.summary(m_conns.size(), m_uptime, endpointsByType, m_servicedConnections, m_sgdServers, m_securityIn,
		                       httpByEndpoint, freeAip, freeHttp, freeWs);
	}
	
	private void writeConnection(RunningConnection conn)
	{
		String routeService = m_routeMappings.get(conn.getRouteId());
		m_statusWriter.connection(conn, routeService);
	}

    private void getOverviewData() throws MalformedURLException, IOException
    {
    	// Fetches the root page; lines are joined without separators before searching.
    	BufferedReader reader = connectAndGetData("");
    	
    	String line = null;
    	StringBuilder data = new StringBuilder();
    	while ((line = reader.readLine()) != null) 
    	{
    		data.append(line);
    	}
    	
    	final String response = data.toString();
    	int start  = response.indexOf(SERVER_UPTIME_MSG);
        int end  = response.indexOf("<", start);
    	// Takes the text between the uptime label and the next '<', e.g. "Server Uptime: 3
    	// days<br>" gives "3 days".
    	m_uptime = response.substring(start+SERVER_UPTIME_MSG.length(), end);
    }

    private void getTotalConnections() throws MalformedURLException, IOException
    {
    	BufferedReader reader = connectAndGetData(CONN_HISTORY);
    	
    	String line = null;
    	boolean first = true;
    	while ((line = reader.readLine()) != null) 
    	{
    		// skip first line of output
            if (first)
            {
                first = false;
            }
            else
            {
                // Each history row is a service id and a count; rows of any other shape or with an
                // unknown service are skipped.
                String[] cols = line.split("\t");
                if (cols.length != 2) {
                    continue;
                }
                // A known service that is none of the three listed keeps the default TCC.
                String type = TYPE_TCC;
                String service = m_serviceMappings.get(cols[0]);
                if (service == null) {
                    continue;
                }
                if (service.equals(GatewayStatus.SERVICE_WEBSOCKET)) 
                {
	                type = TYPE_WEBSOCKET;
                }
                else if (service.equals(GatewayStatus.SERVICE_ROUTER)) 
                {
	                type = TYPE_TCC;
                }
                else if (service.equals(GatewayStatus.SERVICE_HTTP)) 
                {
	                type = TYPE_HTTP;
                }
            
                // A later row of the same type overwrites an earlier count rather than adding to
                // it.
                m_servicedConnections.put(type, cols[1]);
            }
    	}

    }

    private void getServices() throws MalformedURLException, IOException
    {
    	BufferedReader reader = connectAndGetData("service");
    	
    	String line = null;
    	boolean first = true;
    	while ((line = reader.readLine()) != null) 
    	{
    		// skip first line of output
            if (first)
            {
                first = false;
            }
            else
            {            
		    	String[] cols = line.split("\t");
		    	// Column 0 is the service id and column 1 its name; for the HTTP filter service,
		    	// column 5 decides SSL or STD, and the last such row wins.
		    	m_serviceMappings.put(cols[0], cols[1]);
		    	if (cols[1].equals(SERVICE_HTTP))
		    	{
		    		if (cols[5].equals(SERVICE_SSL))
		    		{
		    			m_securityIn = SSL;
		    		}
		    		else
		    		{
		    			m_securityIn = STD;
		    		}
		    	}
            }
    	}
    }

    private Date parseDate(final String str) throws ParseException
    {
        // Uses the default locale's medium date-time format, so -time values must be written in
        // that form.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).parse(str);
    }
    
	private void getConnectionData() throws MalformedURLException, IOException
	{
		BufferedReader reader = connectAndGetData(CONNECTION);
		
		String line = null;
    	boolean first = true;
    	DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL);
    	
		while ((line = reader.readLine()) != null) 
		{
            // skip first line of output
            if (first)
            {
                first = false;
            }
            else
            {
            	String[] cols = line.split("\t");
            	// Rows with fewer than 9 columns are skipped; column 9, if present, holds info
            	// entries separated by "###".
            	if (cols.length < 9) 
            	{
            		continue;
            	}
            	
                RunningConnection c = new RunningConnection();
                c.setId(cols[0]);
                // uptime
                c.setUptime(cols[1]);
                c.setRouteId(cols[2]);
                c.setStartTime(Long.parseLong(cols[3]));
                
                // cols[4] contains client ip
    	    	String[] clientData = cols[4].split("/");
                c.setClientIp(clientData[0]);
                
                // cols[5] contains server ip, name and port
                addServerData(c, cols[5]);
                // Column 6 is bytes out and column 7 bytes in, matching the setter names.
                c.setTotalBytesOut(Long.parseLong(cols[6]));
                c.setTotalBytesIn(Long.parseLong(cols[7]));
                c.setLastActivity(Long.parseLong(cols[8]));
                
                if (cols.length > 9) 
                {
                	ArrayList<String> info = new ArrayList<String>();
                	String[] data = cols[9].split("###");
                	for (String d : data) 
                	{
                		info.add(d);
                	}
                	c.setInfo(info);
                }
                m_conns.add(c);

                // Localhost connections are listed as HTTP connections; the balanceid value,
                // mapped through the server-id file, replaces the server name.
                if (c.getServerDns().equals(LOCALHOST))
                {
                    // connections to localhost are HTTP; the balanceid entry names the real server
                    ArrayList<String> info = c.getInfo();
                    String balanceid = null;
                    if (info != null) {
                        for (String id : info) {
                            if (id.startsWith(BALANCEID)) {
                                balanceid = id;
                                int i = balanceid.indexOf("=");
                                if (i != -1 && balanceid.length() > i + 1) {
                                    c.setServerDns(mapToServerName(balanceid.substring(i + 1)));
                                }
                            }
                        }
                        if (balanceid != null) {
                        	// The balanceid entry is removed from the info list so writers do not
                        	// print it.
                        	c.getInfo().remove(balanceid);
                        }
                    }
                    
                    m_httpConnections.add(c);
                }
                else
                {
    				// Groups the connection under its server name, creating the list on first use.
    				ArrayList<RunningConnection> endpointConnections = m_endpoints.get(c.getServerDns());
	                if (endpointConnections == null)
	                {
	                	endpointConnections = new ArrayList<RunningConnection>();
	                }
    				endpointConnections.add(c);
    				m_endpoints.put(c.getServerDns(), endpointConnections);
                }
            }
		}
	}

	private void getRouteData() throws MalformedURLException, IOException
	{
		BufferedReader reader = connectAndGetData(ROUTE);
		
		String line = null;
	    boolean first = true;
	    	
		while ((line = reader.readLine()) != null) 
		{
            // skip first line of output
            if (first)
            {
                first = false;
            }
            else
            {
		    	String[] cols = line.split("\t");
    
		    	String route = null;
		    	// Column 0 is the route id and column 2 its service id; routes with an unknown
		    	// service get no mapping at all.
		    	String service = m_serviceMappings.get(cols[2]);
		    	
		    	if (service == null) 
		    	{
		    		continue;
		    	}
		    	
		    	if (service.equals(SERVICE_ROUTER)) 
		    	{
	    			route = TYPE_TCC;
		    	}
		    	else if (service.equals(SERVICE_WEBSOCKET)) 
		    	{
	    			route = TYPE_WEBSOCKET;
		    	}
		    	else if (service.equals(SERVICE_HTTP)) 
		    	{
	    			route = TYPE_HTTP;
		    	}
		    	
	            m_routeMappings.put(cols[0], route);
            }
		}
	}
	
	private BufferedReader connectAndGetData(String uri) throws MalformedURLException, IOException 
	{
    	StringBuilder urlString = new StringBuilder("https://");
    	urlString.append(m_host);
    	urlString.append(":");
    	urlString.append(m_port);
    	urlString.append("/");
    	urlString.append(uri);
    	
    	HttpsURLConnection connection = (HttpsURLConnection)new URL(urlString.toString()).openConnection();
        connection.setConnectTimeout(30000); // 30 seconds
        connection.setReadTimeout(30000); 
        connection.setRequestMethod("GET");
        connection.setDoOutput(true);
        // Sends the request; getInputStream then throws an IOException if the server answers with
        // an error status.
        connection.getResponseMessage();
        return new BufferedReader(new InputStreamReader(connection.getInputStream()));
	}

	private void addServerData(RunningConnection conn, String data) 
	{
    	String[] elems = data.split("/|:");
        conn.setServerIp(elems[0]);
        conn.setServerDns(elems[1]);
        conn.setServerPort(elems[2]);
	}


    private void loadServerIdMappings()
    {
        try 
        {
            // The mapping file path comes only from this system property; if it is missing, an
            // error is printed and names stay unmapped.
            final String fileName = System.getProperty(PROP_IDMAPPING_FILE);
            if (fileName == null) 
            {
                error(new IllegalArgumentException("Missing property : " + PROP_IDMAPPING_FILE)); 
                return;
            }
			FileInputStream fis = new FileInputStream(fileName);
			try 
			{
				m_bundle = new PropertyResourceBundle(fis);
			} 
			finally 
			{
				fis.close();
			}
        } 
        catch (FileNotFoundException fnfe) 
        {
        	// the mapping file does not exist it's not an error
        	m_bundle = null;
        }
        catch (Exception e) 
        {
        	// Any other load failure leaves no mapping, so mapToServerName returns ids unchanged.
        	m_bundle = null;
        	error(e);  
        }
    }

    private String mapToServerName(final String serverId) 
    {
        // An id with no entry is returned as given.
        if (m_bundle != null && m_bundle.containsKey(serverId)) 
        {
            final String serverName = m_bundle.getString(serverId);
            if (serverName != null) 
            {
                // found mapping serverId - serverName
                return serverName;            		
            }
        }
        // none found
        return serverId;
    }    

}
