/*
 * Routes each connection request to one of several configured channel clients, chosen by the third
 * colon-separated field of the address. initialize reads the availableClient elements into a
 * type-to-id map and checks that each id is present in the shared idMap. connect looks up the
 * type, removes that field from the address and delegates to the object stored under the id in
 * idMap. Addresses with exactly two parts go to the id from getFallback(), and other shapes or
 * unknown types return null. initialize must run before connect, because connect reads the maps it
 * sets.
 */
package async.channel.token;

import async.channel.AsyncChannelClient;
import async.channel.AsyncConnectOp;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * AsyncChannelClient that selects another AsyncChannelClient for establishing connections to a server,
 * based on the type given in the routing token. The different channel clients to which
 * this client may delegate connection requests are set using the &lt;availableClient&gt; elements.
 */
public class AsyncTokenChannelClient extends AsyncChannelClient {
    private final static Logger log = Logger.getLogger(AsyncTokenChannelClient.class.getName());
    /**
     * Shared map of configured objects by id, kept from initialize so connect can find the
     * delegate client.
     */
    private Map<String, Object> idMap;
    /**
     * Delegate picked by the most recent connect call, overwritten each time and shown by
     * toString.
     */
    private AsyncChannelClient client;
    /**
     * Maps a token type to an idMap key.
     */
    private Map<String, String> typeMap;

    @Override
    public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException {
        this.idMap = idMap;

        final String TAG_AVAILABLE = "availableClient";
        final String ATTRIBUTE_ID = "id";
        final String ATTRIBUTE_TYPE = "type";

        // Rebuilt on each initialize call; if two elements share a type, put makes the last one
        // win.
        typeMap = new HashMap<String, String>();
        ArrayList<Element> elements = XMLConfigurationUtils.getChildElementsByTagName(element, TAG_AVAILABLE);
        if (elements.size() == 0) {
            throw new XMLConfigurationException("No availableClients specified", element);
        }
        for (Element avail : elements) {
            String id = avail.getAttribute(ATTRIBUTE_ID);
            if (id == null || id.length() == 0) {
                throw new XMLConfigurationException("No id specified", avail);
            }
            String type = avail.getAttribute(ATTRIBUTE_TYPE);
            if (type == null || type.length() == 0) {
                throw new XMLConfigurationException("No type specified", avail);
            }
            // Only presence is checked here; connect later casts the value to AsyncChannelClient.
            if ((this.idMap.get(id)) == null) {
                throw new XMLConfigurationException("Client uses undefined availableClient id:" + id, avail);
            }
            typeMap.put(type, id);
        }
    }

    @Override
    public AsyncConnectOp connect(Runnable completion, String address) {
        // address = part0:part1[:type[:part3]]; the type part is removed before delegating
        log.log(Level.FINEST, "Client requested for connection to {0}", address);
        String clientName = null;
        // A null address yields zero parts and falls to the invalid branch. split drops trailing
        // empty strings, so "a:b:" gives two parts and uses the fallback.
        String[] addressParts = address != null ? address.split(":") : new String[0];
        // Example: "a:b:t:c" looks up type "t" and becomes "a:b:c"; "a:b:t" becomes "a:b".
        if (addressParts.length >= 3) {
            String type = addressParts[2];
            clientName = typeMap.get(type);
            if (clientName == null) {
                log.log(Level.SEVERE, "Token type does not map to an available client. {0}", type);
                return null;
            }
            StringBuilder updatedAddress = new StringBuilder();
            updatedAddress.append(addressParts[0]);
            updatedAddress.append(":");
            updatedAddress.append(addressParts[1]);
            // Only an address of exactly four parts keeps its fourth part; with five or more
            // parts, only the first two remain.
            if (addressParts.length == 4) {
                updatedAddress.append(":");
                updatedAddress.append(addressParts[3]);
            }
            address = updatedAddress.toString();
        } else if (addressParts.length == 2) {
            clientName = getFallback();
            if (clientName == null) {
                log.log(Level.SEVERE, "No fallback defined for this route");
                return null;
            }
            log.log(Level.FINEST, "No protocol specified in the routing token. Falling back to {0}", clientName);

        } else {
            log.log(Level.SEVERE, "Invalid address supplied in routing token {0}", address);
            return null;
        }
        // Storing the delegate in the field lets toString report which client handled the last
        // request.
        client = (AsyncChannelClient) idMap.get(clientName);
        log.log(Level.FINEST, "Selected client {0}", client);
        log.log(Level.FINEST, "With address {0}", address);
        return client.connect(completion, address);
    }

    @Override
    public String toString() {
        return "AsyncTokenChannelClient -> " + client;
    }
}
