/*
 * Reads cipher settings from an XML configuration element: the text of each cipher child element
 * becomes an entry in the enabled list, and a required true/false flag says whether cipher suite
 * order is honoured.
 */
package common;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class CipherSuites {

    private static final String TAG_CIPHER = "cipher";
    private static final String TAG_USE_CIPHERSUITES_ORDER = "useCipherSuitesOrder";

    public static String[] getEnabled(Element suites) {

        // Returns null, not an empty array, when the helper gives no list; otherwise entries keep
        // the list's order, so three cipher children give an array of length 3.
        ArrayList<Element> configured = XMLConfigurationUtils.getChildElementsByTagName(suites,TAG_CIPHER);
        if(configured == null)
            return null;

        String[] cipherList = new String[configured.size()];
        for(int i = 0; i < cipherList.length; i++) {
            Element nextCipher = configured.get(i);
            cipherList[i] = nextCipher.getTextContent();
        }
        return cipherList;
    }

    public static boolean getUseCipherSuitesOrder(Element suites)
            throws XMLConfigurationException {

        if (suites == null)
            throw new XMLConfigurationException("No XML element provided.",suites);

        Element configured = XMLConfigurationUtils.getUniqueElement(suites,TAG_USE_CIPHERSUITES_ORDER);

        if (configured != null) {
            String textValue = configured.getTextContent();
            // Matching is exact and case-sensitive: only "true" or "false" is accepted, so "TRUE"
            // or " true" with spaces throws.
            if (Boolean.TRUE.toString().equals(textValue))
                return Boolean.TRUE;
            else if (Boolean.FALSE.toString().equals(textValue))
                return Boolean.FALSE;
            else
                throw new XMLConfigurationException("useCipherSuitesOrder does not contain either \"true\" or \"false\".",suites);
            
        }
        // A missing element is an error, not a default of false.
        throw new XMLConfigurationException("useCipherSuitesOrder is missing,",suites);
    }
}
