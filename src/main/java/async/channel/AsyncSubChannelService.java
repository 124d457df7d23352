/*
 * Holds the underlying service and binding that a wrapping service builds on, set either through
 * the setters or by initialize from an XML element. initialize requires one subService child whose
 * id attribute names an entry in idMap, and reads the binding text from inside that child.
 */
package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A basic asynchronous sub channel service. See
 * {@link XMLConfiguredObject} for xml configuration.
 */
public abstract class AsyncSubChannelService extends AsyncChannelService {
	/**
	 * The underlying service on which the implementing class is based
	 */
	protected AsyncChannelService subService = null;

	/**
	 * The implementing classes subbinding to "subService"
	 */
	protected String subBinding = null;

	public AsyncSubChannelService(Runnable completion) {
		super(completion);
	}

	public void setSubService(AsyncChannelService subService) {
		this.subService = subService;
	}

	public void setSubBinding(String subBinding) {
		this.subBinding = subBinding;
	}

	public AsyncChannelService getSubService() {
		return subService;
	}

	public String getSubBinding() {
		return subBinding;
	}

	public void initialize(Element element, Map<String, Object> idMap)
			throws XMLConfigurationException {
		final String TAG_SUBSERVICE = "subService";
		final String ATTRIBUTE_ID = "id";
		final String TAG_SUBBINDING = "binding";
		// Both fields are reset first, so a failed initialize leaves them null rather than keeping
		// earlier values.
		subService = null;
		subBinding = null;

		Element subElement = XMLConfigurationUtils.getUniqueElement(element,
				TAG_SUBSERVICE);

		if (subElement == null) {
			throw new XMLConfigurationException(
					"No subservice specified for service", element);
		}

		String subId = subElement.getAttribute(ATTRIBUTE_ID);
		// An empty id skips the lookup, leaving subService null so the next check throws.
		if (!subId.equals("")) {
			subService = (AsyncChannelService) idMap.get(subId);
		}

		if (subService == null) {
			throw new XMLConfigurationException(
					"Service uses undefined subService id " + subId, subElement);
		}

		// The binding is read from within the subService element, not from the service element
		// itself.
		subBinding = XMLConfigurationUtils.getUniqueElementText(subElement,
				TAG_SUBBINDING);
	}
}
