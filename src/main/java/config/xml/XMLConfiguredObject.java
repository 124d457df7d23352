package config.xml;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Allow initialization of objects via XML.
 */
public interface XMLConfiguredObject {
	
	/**
	 * Initialize an object from an XML element.
	 * @param element Configuration to initialise object
	 * @param idMap A map of previously initialised objects indexed by their naming id
	 * @throws XMLConfigurationException If initialisation fails
	 */
	public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException;
}
