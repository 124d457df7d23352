package async.channel;

import config.xml.XMLConfiguredObject;

import java.util.Vector;

/**
 * An asynchronous byte channel client
 */
public abstract class AsyncChannelClient implements XMLConfiguredObject
{
	/**
	 * Null until setProperties is called. The given vector is stored as is, not copied.
	 */
	private Vector<String[]> properties;
	private String fallback;
	
	/**
	 * @param completion A runnable to execute upon the operation completing
	 * @param address A implementation dependent address of the server
	 * @return an AsyncConnectOp
	 */
	public abstract  AsyncConnectOp connect(Runnable completion, String address);


	/**
	 * @param props the connection properties
	 */
	public void setProperties(Vector<String []> props)
	{
	 this.properties = props;
	}
	
	/**
	 * @return the connection properties
	 */
	public Vector<String []> getProperties()
	{
		return properties;
	}
	
	/**
	 * Sets the fallback
	 * @param f the fallback
	 */
	public void setFallback(String f)
	{
		// Stored and returned unchanged; nothing in this class interprets the value.
		this.fallback = f;
	}
	
	/**
	 * @return the fallback
	 */
	public String getFallback()
	{
		return fallback;
	}
}
