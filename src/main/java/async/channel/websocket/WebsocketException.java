package async.channel.websocket;

/** Exception class should there be any exceptions while parsing the websocket data
 * In this case, it should be the cause of an improperly set parameter within the bytes of the websocket frame
 */
public class WebsocketException extends Exception {
	
	/** Constructor for the custom exception
	 * @param message the message to be displayed
	 */
	public WebsocketException(String message){
		// Only a message is kept, with no cause; callers log it as text.
		super(message);
	}
}
