/*
 * Formats gateway status as delimiter-separated lines: either one summary row or one row per
 * connection, each ending in a newline and collected through the inherited append buffer. The
 * summary row adds up TCC, HTTP and WebSocket counts from the maps that GatewayStatus passes in.
 * Each connection row picks the token and user agent out of the connection's name=value info
 * entries.
 */
package proxy.output;

import java.util.ArrayList;
import java.util.HashMap;

public class DelimitedStatusWriter extends StatusWriter
{
    /**
     * Info entry names that connection() looks for; the text before an entry's first '=' must
     * match one of them exactly.
     */
    public static final String TOKEN = "TOKEN";
    public static final String USER_AGENT = "httpheader.user-agent";
    
    private String m_delimiter;
    
    public DelimitedStatusWriter(String delimiter)
    {
        m_delimiter = delimiter;
    }
    
    @Override
    public void summary(int totalConnections, String uptime, HashMap<String, HashMap<String,String>> connectionsByIp, HashMap<String,String> serviceTotals,
    					ArrayList<String> backends, String securityIn, HashMap<String,Integer> httpConnections,
                        int freeAipConnections, int freeHttpConnections, int freeWsConnections)
    {
    	append("0");
    	append(m_delimiter);
    	append(Integer.toString(totalConnections));
    	append(m_delimiter);

    	// Starts from the TYPE_ALL total, which must be present because unboxing a missing entry
    	// throws; GatewayStatus.summary always puts it. The per-endpoint maps that summary builds
    	// hold only TCC and WS keys, so the HTTP branch below adds nothing for them and http stays
    	// the overall HTTP count.
    	int http = httpConnections.get(GatewayStatus.TYPE_ALL);
    	int ws = 0;
    	int tcc = 0;
    	for (String end : connectionsByIp.keySet()) 
    	{
    		HashMap<String,String> types = connectionsByIp.get(end);
    		// Removes any TYPE_ALL entry from the caller's own map so it is not counted as a type;
    		// the remaining counts are decimal strings parsed with parseInt.
    		types.remove(GatewayStatus.TYPE_ALL);
	    	for (String type : types.keySet()) 
	    	{
	    		if (type.equals(GatewayStatus.TYPE_TCC)) 
	    		{
	    			tcc = tcc + Integer.parseInt(types.get(type));
	    		}
	    		else if (type.equals(GatewayStatus.TYPE_HTTP)) 
	    		{
	    			http = http + Integer.parseInt(types.get(type));
	    		}
	    		else if (type.equals(GatewayStatus.TYPE_WEBSOCKET)) 
	    		{
	    			ws = ws + Integer.parseInt(types.get(type));
	    		}
	    	}
    	}

    	append(Integer.toString(tcc));
    	append(m_delimiter);
    	append(Integer.toString(http));
    	append(m_delimiter);
    	append(Integer.toString(ws));
    	append(m_delimiter);
        append(Integer.toString(freeAipConnections));
    	append(m_delimiter);
        append(Integer.toString(freeHttpConnections));
    	append(m_delimiter);
        append(Integer.toString(freeWsConnections));
    	append(m_delimiter);
    	append(securityIn);
    	append("\n");
    }
	    
    @Override
    public void connection(RunningConnection connection, String type)
    {
        append(connection.getId());
    	append(m_delimiter);
    	append(connection.getClientIp());
    	append(m_delimiter);
    	append(connection.getServerDns());
    	append(m_delimiter);
        append(Long.toString(connection.getStartTime()));
    	append(m_delimiter);
        append(connection.getUptime());
    	append(m_delimiter);
    	append(type);
    	append(m_delimiter);
        append(Long.toString(connection.getTotalBytesOut()));
    	append(m_delimiter);
        append(Long.toString(connection.getTotalBytesIn()));
    	append(m_delimiter);
        append(Long.toString(connection.getLastActivity()));
    	append(m_delimiter);
        
    	String token = null;
    	String userAgent = null;
        ArrayList<String> infoList = connection.getInfo();
        if (infoList != null) 
        {
	        for (String info : infoList) 
	        {
		      	  // Each entry is split at its first '=', so "TOKEN=a=b" gives the name TOKEN and
		      	  // the value "a=b"; a later entry with the same name overwrites an earlier one.
		      	  int divider = info.indexOf("=");
		          String name = info.substring(0, divider);
		          String value = info.substring(divider+1,info.length());
		          if (name.equals(TOKEN)) 
		          {
		          	  token = value;
		          }
		          else if (name.equals(USER_AGENT)) 
		          {
		          	  userAgent = value;
		          }
	        }
        } 
    	// A missing token or user agent is written as n/a, so every connection row keeps the same
    	// number of fields.
    	if (token != null) 
    	{
    		append(token);
    	}
    	else 
    	{
    		append("n/a");
    	}
    	append(m_delimiter);
    	if (userAgent != null) 
    	{
    		append(userAgent);
    	}
    	else 
    	{
    		append("n/a");
    	}
    	append("\n");
    }

    @Override
    public String getOutputAsString() {
    	// drop a doubled trailing line break
    	String output = super.getOutputAsString();
    	// Only one newline is removed, so output that ends in three newlines still ends in two.
    	if (output.endsWith("\n\n")) {
    		return output.substring(0, output.length()-1);
    	}
    	return  output;
    }
}
