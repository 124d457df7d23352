package config.xml;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLConfigurationUtils {
	
	/**
	 * Fetch all child elements with a given tag name
	 * @param parent Parent element
	 * @param tag Tag name
	 * @return List of matching child elements
	 */
	public static ArrayList<Element> getChildElementsByTagName(Element parent, String tag) {
		
		ArrayList<Element> elements = new ArrayList<Element>();

		NodeList children = parent.getChildNodes();

		// Only direct children are scanned, not deeper descendants, and the result keeps document
		// order.
		for (int i = 0; i < children.getLength(); i++) {
			// Text, comment and other non-element children are skipped before the cast to Element.
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) children.item(i);
			if (e.getTagName().equals(tag)) {
				elements.add(e);
			}
		}
		
		return elements;
	}
	
	/**
	 * Fetch a unique child element, ensuring it appears only once in parent element.
	 * @param parent Parent element
	 * @param tag Tag name
	 * @return A unique child element with tag
	 * @throws XMLConfigurationException if multiple elements found with matching tag name
	 */
	public static Element getUniqueElement(Element parent, String tag) throws XMLConfigurationException {
		
		ArrayList<Element> elements = getChildElementsByTagName(parent, tag);
		
		// A missing element is not an error here; callers get null and decide whether the element
		// is required.
		if (elements.isEmpty())
			return null;

		// The error is reported at the parent, since it holds all the duplicates.
		if (elements.size() > 1)
			throw new XMLConfigurationException("Multiple " + tag + "s specified", parent);
		
		return elements.get(0);
	}

	/**
	 * Fetch text value of a unique child element, ensuring it appears only once in parent element.
	 * @param parent Parent element
	 * @param tag Tag name
	 * @return The text value of a unique child element with tag
	 * @throws XMLConfigurationException if multiple elements found with matching tag name
	 */
	public static String getUniqueElementText(Element parent, String tag) throws XMLConfigurationException {

		Element element = getUniqueElement(parent, tag);

		if (element == null)
			return null;

		// A DOMException from getTextContent leaves null, the same result as an absent element.
		String ret = null;
		try {
			ret = element.getTextContent();
		}
		catch (DOMException e) {}
		
		return ret;
	}
	
	/**
	 * Fetch text of all child elements with a given tag name.
	 * @param parent Parent element
	 * @param tag Tag name
	 * @return List of text values belonging to elements with matching tag name
	 * @throws XMLConfigurationException 
	 */
	public static String[] getElementTexts(Element parent, String tag) throws XMLConfigurationException {
		
		ArrayList<String> texts = new ArrayList<String>();
		ArrayList<Element> elements = getChildElementsByTagName(parent, tag);

		for (Element e : elements) {
			texts.add(e.getTextContent());
		}
		
		// With no matching children this is an empty array, never null.
		return texts.toArray(new String[0]);
	}
}
