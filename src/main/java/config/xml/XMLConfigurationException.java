package config.xml;

import org.w3c.dom.Node;

/**
 * Simple return class for initialize errors, containing an error message and XML node
 * where error occurred.
 */
public class XMLConfigurationException extends Exception {

	private Node errorNode;

	/**
	 * Standard constructor.
	 * @param message Exception message
	 * @param errorNode XML node where error occurred
	 */
	public XMLConfigurationException(String message, Node errorNode) {
		super(message);
		this.errorNode = errorNode;
	}
	
	/**
	 * Get node where error occurred.
	 * @return XML node
	 */
	public Node getErrorNode() {
		return errorNode;
	}

	/**
	 * Return string representation of exception
	 */
	public String toString() {
		// The node name is appended only when a node was given; a null node leaves the standard
		// exception text unchanged.
		if (errorNode != null)
			return super.toString() + "\nAt " + errorNode.getNodeName();
		else
			return super.toString();
	}
}
