/*
 * Renders gateway status as plain localized text into the inherited buffer. summary writes the
 * total, the security mode and the uptime, then three sections of per-endpoint counts for AIP,
 * WebSocket and HTTP. connection writes one block of labelled fields per connection. Each block
 * ends with a blank line, which getOutputAsString trims at the very end, and bundle labels go
 * directly before their values, so the labels carry their own separators.
 */
package proxy.output;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.MissingResourceException;

public class TextStatusWriter extends StatusWriter {

  public static final String TOTAL_CONNS = "TOTAL_CONNS";
  public static final String TOTAL_SERVICED = "TOTAL_SERVICED";
  public static final String ENDPOINT = "ENDPOINT";
  public static final String SERVER_UPTIME = "SERVER_UPTIME";
  public static final String CLIENTIP = "CLIENTIP";
  public static final String STARTTIME = "STARTTIME";
  public static final String UPTIME = "UPTIME";
  public static final String DESTINATION = "DESTINATION";
  public static final String TYPE = "TYPE";
  public static final String CLIENT_IN = "CLIENT_IN";
  public static final String CLIENT_OUT = "CLIENT_OUT";
  public static final String UNAVAILABLE = "UNAVAILABLE";
  public static final String FREE_AIP = "FREE_AIP";
  public static final String FREE_HTTP = "FREE_HTTP";
  public static final String FREE_WS = "FREE_WS";
  public static final String HTTP_CONNECTIONS = "HTTP_CONNECTIONS";
  public static final String TOKEN = "TOKEN";
  public static final String LAST_ACTIVITY = "LAST_ACTIVITY";
  public static final String ID = "ID";

  /**
   * These are the type keys in the inner endPoints maps that summary counts; any other type key is
   * ignored.
   */
  public static final String CONN_TYPE_AIP = "TCC";
  public static final String CONN_TYPE_WS = "WS";

  public static final String UNITS_BYTES = " bytes";
  public static final String UNITS_MEGABYTES = " MB";
  public static final String UNITS_GIGABYTES = " GB";

  public void summary(int totalConns, String serverUptime,
                      HashMap<String, HashMap<String, String>> endPoints,
                      HashMap<String, String> handledConns,
                      ArrayList<String> sgdServers, String securityIn,
                      HashMap<String, Integer> httpConnections,
                      int freeAipConns, int freeHttpConns, int freeWsConns) {

    int totalAipConns = 0;
    int totalWsConns = 0;
    int totalHttpConns = 0;
    HashMap<String, Integer> aipConns = new HashMap<String, Integer>();
    HashMap<String, Integer> wsConns = new HashMap<String, Integer>();

    // endPoints maps an endpoint name to a map of connection type to a decimal count string, so
    // {"hostA": {"TCC": "3", "WS": "1"}} puts 3 in aipConns and 1 in wsConns. A non-numeric count
    // throws NumberFormatException.
    for (String end : endPoints.keySet()) {
      HashMap<String, String> types = endPoints.get(end);
      for (String type : types.keySet()) {
        String total = types.get(type);
        switch (type) {
          case CONN_TYPE_AIP:
            aipConns.put(end, new Integer(total));
            totalAipConns += new Integer(total);
            break;
          case CONN_TYPE_WS:
            wsConns.put(end, new Integer(total));
            totalWsConns += new Integer(total);
            break;
        }
      }
    }

    // The TYPE_ALL entry holds the overall HTTP total, and removing it from the caller's map keeps
    // it out of the per-endpoint list below. If the entry is absent, unboxing the null result
    // throws NullPointerException.
    totalHttpConns = httpConnections.remove(GatewayStatus.TYPE_ALL);

    append("\n");
    append(getResourceString(TOTAL_CONNS));
    append(Integer.toString(totalConns));

    append("\n");
    // securityIn is itself a bundle key, and null writes an empty line.
    append(securityIn == null ? "" : getResourceString(securityIn));

    append("\n");
    append(getResourceString(SERVER_UPTIME));
    append(serverUptime);

    append("\n\n");

    // The count is shown as in use over capacity, where capacity is free plus in use, so 3 in use
    // with 7 free prints "AIP Connections (3/10)". Endpoints with a count of zero or less are left
    // out of the list.
    append("AIP Connections (");
    append(Integer.toString(totalAipConns));
    append("/");
    append(Integer.toString(freeAipConns + totalAipConns));
    append(")");
    for (String endpoint : aipConns.keySet()) {
      if (aipConns.get(endpoint) > 0) {
        append("\n - ");
        append(endpoint);
        append(" (");
        append(aipConns.get(endpoint).toString());
        append(")");
      }
    }
    append("\n\n");

    append("WebSocket Connections (");
    append(Integer.toString(totalWsConns));
    append("/");
    append(Integer.toString(freeWsConns + totalWsConns));
    append(")");
    for (String endpoint : wsConns.keySet()) {
      if (wsConns.get(endpoint) > 0) {
        append("\n - ");
        append(endpoint);
        append(" (");
        append(wsConns.get(endpoint).toString());
        append(")");
      }
    }
    append("\n\n");

    append("HTTP Connections (");
    append(Integer.toString(totalHttpConns));
    append("/");
    append(Integer.toString(freeHttpConns + totalHttpConns));
    append(")");
    for (String endpoint : httpConnections.keySet()) {
      if (httpConnections.get(endpoint) > 0) {
        append("\n - ");
        append(endpoint);
        append(" (");
        append(httpConnections.get(endpoint).toString());
        append(")");
      }
    }
    append("\n\n");
  }

  public void connection(RunningConnection conn, String routeService) {

    append(getResourceString(ID));
    append(conn.getId());
    append("\n");
    append(getResourceString(CLIENTIP));
    append(conn.getClientIp());
    append("\n");
    append(getResourceString(DESTINATION));
    append(conn.getServerDns());
    append("\n");
    append(getResourceString(STARTTIME));
    append(m_dateFormat.format(new Date(conn.getStartTime())));
    append("\n");
    append(getResourceString(LAST_ACTIVITY));
    append(m_dateFormat.format(new Date(conn.getLastActivity())));
    append("\n");
    append(getResourceString(UPTIME));
    append(conn.getUptime());
    append("\n");
    append(getResourceString(TYPE));
    // When routeService is not null, it must be a bundle key that names the route type.
    append(routeService == null ? "" : getResourceString(routeService));
    append("\n");
    // The client-in line shows the connection's bytes-out total, and the client-out line shows its
    // bytes-in total.
    append(getResourceString(CLIENT_IN));
    append(convertBytes(conn.getTotalBytesOut()));
    append("\n");
    append(getResourceString(CLIENT_OUT));
    append(convertBytes(conn.getTotalBytesIn()));
    append("\n");

    ArrayList<String> infoList = conn.getInfo();
    if (infoList != null) {
      for (String info : infoList) {
        // Each info entry is "name=value", split at the first '=', so "a=b=c" gives name "a" and
        // value "b=c". An entry with no '=' leaves divider at -1, and substring then throws
        // StringIndexOutOfBoundsException.
        int divider = info.indexOf("=");
        String name = info.substring(0, divider);
        try {
          // A name with a bundle entry uses its localized label; otherwise the raw name is
          // printed, followed by ": ".
          append(getResourceString(name));
        } catch (MissingResourceException mre) {
          append(name);
          append(": ");
        }
        String value = info.substring(divider + 1, info.length());
        append(value);
        append("\n");
      }
    }
    // This extra newline leaves a blank line between connection blocks.
    append("\n");
  }

  /**
   *  Trims the extra trailing newline off the output.
   */
  public String getOutputAsString() {
    String output = super.getOutputAsString();
    // Both summary and connection end with "\n\n". Only one newline is removed, so output that
    // ends in a blank line ends in a single newline instead.
    if (output.endsWith("\n\n")) {
      output = output.substring(0, output.length() - 1);
    }
    return output;
  }

  /**
   * Byte counts are printed as a plain decimal number with no unit suffix.
   */
  private String convertBytes(long bytes) {

    return Long.toString(bytes);
  }
}
