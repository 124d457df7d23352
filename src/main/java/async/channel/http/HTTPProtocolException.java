/*
 * Checked exception carrying a message for a malformed HTTP request.
 */
package async.channel.http;

public class HTTPProtocolException extends Exception{
        public HTTPProtocolException(String message) { 
            super(message); 
        }
}
