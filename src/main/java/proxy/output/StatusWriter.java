/*
 * Provides the shared base for status report writers. The constructor loads the localized strings
 * bundle and a medium date-time format once, and keeps one in-memory buffer that subclasses fill
 * through summary and connection calls and that getOutputAsString returns. Labels are looked up by
 * key, so every key a subclass passes must exist in the bundle.
 */
package proxy.output;

import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class StatusWriter {

  public static final String OUTPUT_STRINGS = "proxy.output.StatusOutput";

  public static final String MISSING_SERVER = "MISSING_SERVER";
  public static final String MISSING_CLIENT = "MISSING_CLIENT";
  public static final String MISSING_TYPE = "MISSING_TYPE";
  public static final String MISSING_TIME = "MISSING_TIME";
  public static final String MISSING_DELIMITER = "MISSING_DELIMITER";
  public static final String MISSING_MAXCONNS = "MISSING_MAXCONNS";
  public static final String CONNECTION_FAILED = "CONNECTION_FAILED";
  public static final String ERROR = "ERROR";

  private ResourceBundle m_bundle;
  protected StringWriter m_writer = new StringWriter();
  protected DateFormat m_dateFormat;

  protected StatusWriter() {
    // The bundle is resolved once for the JVM default locale, and a missing bundle makes
    // construction throw MissingResourceException.
    m_bundle = ResourceBundle.getBundle(OUTPUT_STRINGS, Locale.getDefault());
    m_dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
  }

  public abstract void summary(int totalConns, String serverUptime,
                               HashMap<String, HashMap<String, String>> endPoints,
                               HashMap<String, String> handledConns,
                               ArrayList<String> sgdServers, String securityIn,
                               HashMap<String, Integer> httpConnections,
                               int freeAipConns, int freeHttpConns, int freeWsConns);

  public abstract void connection(RunningConnection conn, String routeService);

  public String getOutputAsString() {
    return m_writer.toString();
  }

  /**
   * The exception's message is itself used as a bundle key, such as MISSING_SERVER, so a message
   * that is not a key makes this throw MissingResourceException instead of returning text.
   */
  public String error(Exception e) {
    StringBuilder sb = new StringBuilder(getResourceString(ERROR));
    sb.append(getResourceString(e.getMessage()));
    return sb.toString();
  }

  protected void append(String data) {
    m_writer.append(data);
  }

  protected String getResourceString(String key) {
    return m_bundle.getString(key);
  }
}
