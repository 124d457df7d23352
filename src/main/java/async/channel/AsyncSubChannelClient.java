package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A client which has a single subChannelClient.
 * See {@link XMLConfiguredObject} for xml configuration.
 */
public abstract class AsyncSubChannelClient extends AsyncChannelClient
{
	protected AsyncChannelClient subClient;
	protected String address;

	@Override
	public void initialize(Element element, Map<String, Object> idMap)
	    throws XMLConfigurationException
	{
		final String TAG_SUBCLIENT = "subClient";
		final String ATTRIBUTE_ID = "id";
		final String TAG_ADDRESS = "address";

		// Reset first so a failed initialize leaves both fields null rather than values from an
		// earlier call.
		subClient = null;
		address = null;

		Element subElement = XMLConfigurationUtils
		    .getUniqueElement(element, TAG_SUBCLIENT);
		
		if (subElement == null)
		{
			throw new XMLConfigurationException(
			    "No subClient specified for client", element);
		}
		
		String subId = subElement.getAttribute(ATTRIBUTE_ID);
		// A missing id attribute reads as an empty string in DOM, which leaves subClient null and
		// triggers the error below.
		if (!subId.equals(""))
		{
			// Throws ClassCastException if the id refers to an object that is not an
			// AsyncChannelClient.
			subClient = (AsyncChannelClient)idMap.get(subId);
		}
		
		if (subClient == null)
		{
			throw new XMLConfigurationException(
			    "Client uses undefined subClient id: " + subId, subElement);
		}

		// The address is read from this client's own element, unlike the service, which reads its
		// binding inside the sub element.
		address = XMLConfigurationUtils.getUniqueElementText(element,
		    TAG_ADDRESS);

	}

	/**
	 * @return The implementing classes address to connect to.
	 */
	public String getAddress()
	{
		return address;
	}
	
	/**
	 * @return the sub channel client from which the impementing class is built upon.
	 */
	public AsyncChannelClient getSubClient(){
		return subClient;
	}
}
