/*
 * Builds a complete HTTP/1.1 error response, a status line plus a small HTML page, as a CharBuffer
 * ready for reading.
 */
package async.channel.reflection.output;

import java.nio.CharBuffer;

/**
 * I represent a reporting utility for HTTP error messages.
 */
public class HTTPErrorReporter {
	public static CharBuffer createErrorReport(int errCode, String reason, String message) {
		StringBuffer sb = new StringBuffer();
		sb.append("HTTP/1.1 "+errCode+" "+reason+"\r\n\r\n");
		sb.append("<html><head><title>"+errCode+" - "+escapeHtml(reason)+"</title>"+
				"<body><h1>"+escapeHtml(reason)+"</h1>"+
				"<p>"+escapeHtml(message)+"</p>" +
				"<hr><address>Routing Proxy Server</address>");
		
		// Sized to the exact text length; flip() sets the position back to 0 so the caller reads
		// from the start.
		CharBuffer cb = CharBuffer.allocate(sb.length());
		cb.put(sb.toString());
		cb.flip();
		
		return cb;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; null becomes
	 * an empty string.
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
