package common;

import async.channel.AsyncChannel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Outbound gateway capabilities/feature information  being sent to clients.
 *
 */
public class GatewayFeatureList {
    private static final Logger LOG = Logger.getLogger(GatewayFeatureList.class.getName());

    public static final String CONFIG_TAG_ID = "featurelist";
    public static final String CONFIG_ENABLED = "enabled";
    public static final String CONFIG_NAME = "name";
    public static final String DEFAULT_LIST_NAME = "gateway-features";

    public static final String FEATURE_AIP_HTTP_UPGRADE = "gateway-http-upgrade";
    public static final String LIST_SEPARATOR = ",";

    public static final String FEATURE_TOKEN_NOCERT = "routing-token-nocert";

    private final boolean isEnabled;

    private final String listName;

    public GatewayFeatureList(Element configElement) throws XMLConfigurationException {

        final Element
                featureListElement = XMLConfigurationUtils.getUniqueElement(configElement, CONFIG_TAG_ID);

        // Enabled only when the element exists and its enabled attribute parses as true, ignoring
        // case. A missing element or attribute, or any other value, means disabled.
        this.isEnabled = featureListElement != null &&
                (featureListElement.hasAttribute(CONFIG_ENABLED) &&
                Boolean.parseBoolean(featureListElement.getAttribute(CONFIG_ENABLED)));

        // An empty name attribute still counts as present and gives an empty list name, not the
        // default.
        if (featureListElement != null && featureListElement.hasAttribute(CONFIG_NAME))
            this.listName = featureListElement.getAttribute(CONFIG_NAME);
        else
            this.listName = DEFAULT_LIST_NAME;

        LOG.log(Level.FINE, "Gateway feature list enabled={0} name={1}", new Object[] {this.isEnabled, this.listName});

    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public String getListName() {
        return listName;
    }

    /**
     * Create the comma-separated string representation of the list of gateway features.
     * @param channel
     * @return The list of gateway features as a comma-separated string.
     */
    public String getAsString(AsyncChannel channel) {
        // The result is always "routing-token-nocert,gateway-http-upgrade". The channel is used
        // only in the log message.
        final StringJoiner features = new StringJoiner(LIST_SEPARATOR);

        // Check for X-Routing token header/feature
        // (NO Client Certificate)
        features.add(FEATURE_TOKEN_NOCERT);

        // Gateway HTTP Upgrade to AIP leveraging WebSockets implementation, feature, end-to-end
        features.add(FEATURE_AIP_HTTP_UPGRADE);

        // Always returns the global settings, independent of the channel.
        LOG.log(Level.FINEST, "Gateway feature list for {0} is {1}", new Object[] {channel, features});

        return(features.toString());
    }

}
