package async.channel.reflection.output;

import java.nio.CharBuffer;
import java.util.ArrayList;

/**
 * I am a ReflectionDataTable that creates an HTML table to represent
 * the passed along data
 */
public class HTMLReflectionDataTable extends ReflectionDataTable {
	
	/**
	 * Create an HTML table with the headers and links on-hand along with
	 * a title and start it off with a 200 OK message 
	 */
	@Override
	public CharBuffer createCharBuffer(String title) {
		StringBuffer sb = new StringBuffer();
		// The blank line after the status line ends the HTTP headers, so everything after it is
		// the body.
		sb.append("HTTP/1.1 200 OK\r\n\r\n");
		sb.append("<html>\r\n");
		sb.append("\t<head>\r\n");
		sb.append("\t\t<title>"+escapeHtml(title)+"</title>\r\n");
		sb.append("\t</head>\r\n");
		sb.append("\t<body>\r\n");
		sb.append("\t\t<h1>"+escapeHtml(title)+"</h1>\r\n");
		sb.append("\t\t<table border=\"1\" cellpadding=\"5\">\r\n");
		sb.append("\t\t\t<tr>\r\n");
		
		// Add HTML headers to the table
		for (String header : headers) {
			sb.append("\t\t\t\t<th align=\"left\">"+escapeHtml(header)+"</th>\r\n");
		}
		sb.append("\t\t\t</tr>\r\n");
		
		// Add HTML data to the table 
		for (ArrayList<String> row : dataStore) {
			sb.append("\t\t\t<tr>\r\n");
			for (String dataElem : row) {
				if (dataElem != null) {
					// If a link was noted, format the HTML to link to that resource
					if (dataElem.contains(">link=")) {
						// "web>link=/service/web" splits into "web" (the link text) and
						// "link=/service/web".
						String[] components = dataElem.split(">");
						String link = components[1];
						// Remove unnecessary "link=" text 
						link = link.replaceAll("link=", "");
						// "/html" is appended so the link asks for the HTML view, e.g.
						// /service/web/html.
						sb.append("\t\t\t\t<td><a href=\""+escapeHtml(link)+"/html\">"+escapeHtml(components[0])+"</a></td>\r\n");
					}
					else {
						sb.append("\t\t\t\t<td>"+escapeHtml(dataElem)+"</td>\r\n");
					}
				}
				else {
					// A null cell still emits an empty cell, keeping the columns aligned.
					sb.append("\t\t\t\t<td></td>\r\n");
				}
			}
			sb.append("\t\t\t</tr>\r\n");
		}
		
		sb.append("\t\t</table>\r\n");
		sb.append("\t</body>\t\n");
		sb.append("</html>");
		
		// Capacity equals the length, so after flip the buffer spans exactly the response, from
		// position 0 to the limit.
		CharBuffer cb = CharBuffer.allocate(sb.length());
		cb.put(sb.toString());
		cb.flip();
		
		return cb;
	}
	
	/**
	 * Escapes the five HTML-significant characters. A null becomes an empty string.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
