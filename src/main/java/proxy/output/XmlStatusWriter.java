/*
 * Renders the same gateway status as XML through a StAX stream writer that writes into the
 * inherited buffer. The constructor writes the XML declaration. summary writes one summary
 * element, and connection calls add connection elements inside a single wrapper that the first
 * call opens. getOutputAsString closes the wrapper and the document, then re-parses the text
 * through a Transformer to indent it. Element names come from the bundle's XML_ keys, and stream
 * failures are not thrown but recorded in a flag that errored reports.
 */
package proxy.output;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XmlStatusWriter extends StatusWriter {

  public static final String XML_CONNECTIONS = "XML_CONNECTIONS";
  public static final String XML_CONNECTION = "XML_CONNECTION";
  public static final String XML_TOTAL_CONNS = "XML_TOTAL_CONNS";
  public static final String XML_TOTAL_SERVICED = "XML_TOTAL_SERVICED";
  public static final String XML_ENDPOINT = "XML_ENDPOINT";
  public static final String XML_ENDPOINTS = "XML_ENDPOINTS";
  public static final String XML_SERVER_UPTIME = "XML_SERVER_UPTIME";
  public static final String XML_CLIENTIP = "XML_CLIENTIP";
  public static final String XML_STARTTIME = "XML_STARTTIME";
  public static final String XML_UPTIME = "XML_UPTIME";
  public static final String XML_DESTINATION = "XML_DESTINATION";
  public static final String XML_TYPE = "XML_TYPE";
  public static final String XML_CLIENT_IN = "XML_CLIENT_IN";
  public static final String XML_CLIENT_OUT = "XML_CLIENT_OUT";
  public static final String XML_SUMMARY = "XML_SUMMARY";
  public static final String XML_COUNT = "XML_COUNT";
  public static final String XML_NAME = "XML_NAME";
  public static final String XML_SECURITY_IN = "XML_SECURITY_IN";
  public static final String XML_FREE_AIP = "XML_FREE_AIP";
  public static final String XML_FREE_HTTP = "XML_FREE_HTTP";
  public static final String XML_FREE_WS = "XML_FREE_WS";
  public static final String XML_HTTP_CONNS = "XML_HTTP_CONNS";
  public static final String XML_HTTP_CONN = "XML_HTTP_CONN";
  public static final String XML_AIP_CONNS = "XML_AIP_CONNS";
  public static final String XML_AIP_CONN = "XML_AIP_CONN";
  public static final String XML_WS_CONNS = "XML_WS_CONNS";
  public static final String XML_WS_CONN = "XML_WS_CONN";
  public static final String XML_TOKEN = "XML_TOKEN";
  public static final String XML_LAST_ACTIVITY = "XML_LAST_ACTIVITY";
  public static final String XML_ID = "XML_ID";

  public static final String CONN_TYPE_AIP = "TCC";
  public static final String CONN_TYPE_WS = "WS";

  private XMLStreamWriter m_xml;
  /**
   * This flag is set by the first connection call, so the wrapper element is opened once and
   * closed once in getOutputAsString.
   */
  private boolean m_openedConnections;
  /**
   * This flag is set when any stream write or the final transform fails. It is never cleared, so
   * one failure marks the whole output.
   */
  private boolean m_errored;
  /**
   * This flag stays false until summary or connection runs; until then getOutputAsString returns
   * an empty string instead of a document that holds only the declaration.
   */
  private boolean m_outputXML;

  public XmlStatusWriter() {
    try {
      // Initialize the XML writer
      XMLOutputFactory factory = XMLOutputFactory.newInstance();
      m_xml = factory.createXMLStreamWriter(m_writer);
      m_xml.writeStartDocument("UTF-8", "1.0");
      m_outputXML = false;
    } catch (XMLStreamException xse) {
      // A failure here is only recorded and construction still completes, so callers check
      // errored().
      m_errored = true;
    }
  }

  public boolean errored() {
    return m_errored;
  }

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

    // Only TCC and WS type keys are counted, and each count string is parsed as a decimal Integer,
    // which throws NumberFormatException when it is not numeric.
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

    // Removing the TYPE_ALL entry takes the overall HTTP total out of the caller's map, so it is
    // not listed per endpoint. A missing entry throws NullPointerException on unboxing.
    totalHttpConns = httpConnections.remove(GatewayStatus.TYPE_ALL);

    try {
      // The flag is set before writing, so getOutputAsString still tries to finish the document if
      // a write below fails partway.
      m_outputXML = true;

      // Open the summary
      m_xml.writeStartElement(getResourceString(XML_SUMMARY));
      m_xml.writeStartElement(getResourceString(XML_TOTAL_CONNS));
      m_xml.writeCharacters(Integer.toString(totalConns));
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_SECURITY_IN));
      // securityIn is written as raw text here; it is not looked up in the bundle.
      m_xml.writeCharacters(securityIn);
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_SERVER_UPTIME));
      m_xml.writeCharacters(serverUptime);
      m_xml.writeEndElement();

      // Each list holds one element per endpoint with a positive count, with name and count
      // children. The empty list element is still written when no endpoint qualifies.
      m_xml.writeStartElement(getResourceString(XML_AIP_CONNS));
      for (String endpoint : aipConns.keySet()) {
        if (aipConns.get(endpoint) > 0) {
          m_xml.writeStartElement(getResourceString(XML_AIP_CONN));
          m_xml.writeStartElement(getResourceString(XML_NAME));
          m_xml.writeCharacters(endpoint);
          m_xml.writeEndElement();
          m_xml.writeStartElement(getResourceString(XML_COUNT));
          m_xml.writeCharacters(aipConns.get(endpoint).toString());
          m_xml.writeEndElement();
          m_xml.writeEndElement();
        }
      }
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_WS_CONNS));
      for (String endpoint : wsConns.keySet()) {
        if (wsConns.get(endpoint) > 0) {
          m_xml.writeStartElement(getResourceString(XML_WS_CONN));
          m_xml.writeStartElement(getResourceString(XML_NAME));
          m_xml.writeCharacters(endpoint);
          m_xml.writeEndElement();
          m_xml.writeStartElement(getResourceString(XML_COUNT));
          m_xml.writeCharacters(wsConns.get(endpoint).toString());
          m_xml.writeEndElement();
          m_xml.writeEndElement();
        }
      }
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_HTTP_CONNS));
      for (String endpoint : httpConnections.keySet()) {
        if (httpConnections.get(endpoint) > 0) {
          m_xml.writeStartElement(getResourceString(XML_HTTP_CONN));
          m_xml.writeStartElement(getResourceString(XML_NAME));
          m_xml.writeCharacters(endpoint);
          m_xml.writeEndElement();
          m_xml.writeStartElement(getResourceString(XML_COUNT));
          m_xml.writeCharacters(httpConnections.get(endpoint).toString());
          m_xml.writeEndElement();
          m_xml.writeEndElement();
        }
      }
      m_xml.writeEndElement();

      // Free counts are written as their own elements; they are not added into a capacity figure.
      m_xml.writeStartElement(getResourceString(XML_FREE_AIP));
      m_xml.writeCharacters(Integer.toString(freeAipConns));
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_FREE_WS));
      m_xml.writeCharacters(Integer.toString(freeWsConns));
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_FREE_HTTP));
      m_xml.writeCharacters(Integer.toString(freeHttpConns));
      m_xml.writeEndElement();

      // Close the summary
      m_xml.writeEndElement();
    } catch (XMLStreamException xse) {
      m_errored = true;
    }
  }

  public void connection(RunningConnection conn, String routeService) {
    try {
      m_outputXML = true;

      // The wrapper is opened lazily, so a report with only a summary has no empty connections
      // element.
      if (!m_openedConnections) {
        m_xml.writeStartElement(getResourceString(XML_CONNECTIONS));
        m_openedConnections = true;
      }
      m_xml.writeStartElement(getResourceString(XML_CONNECTION));

      m_xml.writeStartElement(getResourceString(XML_ID));
      m_xml.writeCharacters(conn.getId());
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_CLIENTIP));
      m_xml.writeCharacters(conn.getClientIp());
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_DESTINATION));
      m_xml.writeCharacters(conn.getServerDns());
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_STARTTIME));
      // Start time and last activity are written as the raw long values from the connection; they
      // are not formatted with m_dateFormat.
      m_xml.writeCharacters(Long.toString(conn.getStartTime()));
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_UPTIME));
      m_xml.writeCharacters(conn.getUptime());
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_TYPE));
      m_xml.writeCharacters(routeService);
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_CLIENT_IN));
      // client-in holds getTotalBytesOut and client-out holds getTotalBytesIn.
      m_xml.writeCharacters(Long.toString(conn.getTotalBytesOut()));
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_CLIENT_OUT));
      m_xml.writeCharacters(Long.toString(conn.getTotalBytesIn()));
      m_xml.writeEndElement();

      m_xml.writeStartElement(getResourceString(XML_LAST_ACTIVITY));
      m_xml.writeCharacters(Long.toString(conn.getLastActivity()));
      m_xml.writeEndElement();

      ArrayList<String> infoList = conn.getInfo();
      if (infoList != null) {
        for (String info : infoList) {
          // Entries are split at the first '=' as "name=value". An entry without '=' throws
          // StringIndexOutOfBoundsException from substring.
          int divider = info.indexOf("=");
          String name = info.substring(0, divider);
          try {
            // The element name is the bundle value for "XML_" plus the entry name, for example the
            // key XML_codec for the entry "codec=h264". With no such key, the raw name itself
            // becomes the element name.
            m_xml.writeStartElement(getResourceString("XML_" + name));
          } catch (MissingResourceException mre) {
            m_xml.writeStartElement(name);
          }
          String value = info.substring(divider + 1, info.length());
          m_xml.writeCharacters(value);
          m_xml.writeEndElement();
        }
      }
      m_xml.writeEndElement();
    } catch (XMLStreamException xse) {
      m_errored = true;
    }
  }

  /**
   *  Tidies the output. If there is an error this will return
   *  null.
   */
  public String getOutputAsString() {

    // No summary or connection was written, so there is no document to finish.
    if (!m_outputXML) {
      return "";
    }

    // This finishes the stream, so it belongs after the last summary or connection call.
    try {
      if (m_openedConnections) {
        m_xml.writeEndElement();
      }
      // writeEndDocument also closes any start elements still open, such as those left by a failed
      // write.
      m_xml.writeEndDocument();
      String xml = super.getOutputAsString();

      // The buffered XML is parsed again by an identity Transformer only to add line breaks and
      // indentation. The indent-amount property asks for two spaces per level from transformers
      // that honour that key.
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(
                    "{http://xml.apache.org/xslt}indent-amount", "2");
      StreamSource source = new StreamSource(new StringReader(xml));
      StreamResult result = new StreamResult(new StringWriter());
      transformer.transform(source, result);
      return result.getWriter().toString();
    } catch (Exception e) {
      m_errored = true;
      return null;
    }
  }
}
