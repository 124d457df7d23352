/*
 * Configures and creates HTTP injector channels. initialize reads the dispatcher, data signer,
 * rule lists, gateway feature list, buffer size and signed-data encoding from the XML element and
 * id map. connect wraps each successful sub-connection in an AsyncHTTPInjectorChannel built from
 * whatever those fields hold when the sub-connection completes. As a DataSignerWatcher it replaces
 * its signer on update, which later connections pick up while channels already built keep the
 * signer they were given.
 */
package async.channel.http.injector;

import async.AsyncStatus;
import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;
import async.dispatch.AsyncDispatcher;

import common.DataSigner;
import common.GatewayFeatureList;
import common.InternalId;
import common.watch.DataSignerHandler;
import common.watch.DataSignerWatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class AsyncHTTPInjectorChannelClient
    extends AsyncSubChannelClient implements DataSignerWatcher {

    private static final Logger LOG
        = Logger.getLogger(AsyncHTTPInjectorChannelClient.class.getName());

    /**
     * Names of the configuration elements and rule attributes read by initialize and
     * getInjectionRulesFromConfig.
     */
    static final String TAG_MAX_BUFFER_SIZE = "maxBufferSize";
    static final String TAG_NO_INJECT = "noinject";
    static final String TAG_INJECT = "inject";
    private static final String TAG_DATA_ENCODING = "signedDataEncoding";
    static final String ATTR_PATH = "path";
    static final String ATTR_SRC = "src";
    static final String ATTR_NAME = "name";
    static final String ATTR_SIGNED_DATA = "signeddata";
    static final String ATTR_PLAIN_DATA = "plaindata";
    static final String ATTR_VALUE = "value";
    /**
     * Default size for the write and injection buffers when no maxBufferSize element is given or
     * its text is not a number.
     */
    public static final int MAX_WRITEBUFFER_SIZE = 8192;

    private DataSigner signer = null;
    private String signedDataEncoding = null;
    private AsyncDispatcher dispatcher = null;
    private List<HTTPInjectorRule> noInjectRules;
    private List<HTTPInjectorRule> injectRules;
    private GatewayFeatureList gatewayFeatureList;

    private int bufferSize = MAX_WRITEBUFFER_SIZE;

    /**
     * Passes itself as the completion of the sub-connect, so run() is called when the
     * sub-connection finishes.
     */
    private final class ConnectOp
        extends AsyncConnectOp implements Runnable {

        private final AsyncConnectOp subConnectOp;

        ConnectOp(Runnable completion, String address) {
            super(completion);
            subConnectOp = subClient.connect(this, address);
        }

        @Override
        public void start() {
            subConnectOp.start();
        }

        @Override
        public void cancel() {
            if(subConnectOp != null) {
                subConnectOp.cancel();
            }
        }

        @Override
        public Executor executor() {
            return subConnectOp.executor();
        }

        @Override
        public void run() {

            // Only an OK sub-connection produces a channel; on any other status connected is not
            // set, and the same status is reported to this op's completion.
            if(subConnectOp.status() == AsyncStatus.OK){
                connected = new AsyncHTTPInjectorChannel(
                    subConnectOp.result(), dispatcher, signer, signedDataEncoding,
                    bufferSize, injectRules, noInjectRules,
                    gatewayFeatureList);
            }

            complete(subConnectOp.status());
        }
    }

    @Override
    public AsyncConnectOp connect(Runnable completion, String address) {
        return new ConnectOp(completion, address);
    }

    @Override
    public void initialize(Element element, Map<String, Object> idMap)
        throws XMLConfigurationException   {

        super.initialize(element, idMap);

        // May be null here; a later dataSignerUpdated call can supply the signer.
        signer = (DataSigner) idMap.get(InternalId.DATA_SIGNER);

        final DataSignerHandler dsh
                = (DataSignerHandler) idMap.get(InternalId.DATASIGNER_HANDLER);

        // Registering lets dataSignerUpdated replace the signer used by later connections.
        if(dsh!= null){
            dsh.addListener(this);
        }

        dispatcher = (AsyncDispatcher) idMap.get(InternalId.DISPATCHER);

        // Unlike the other entries the dispatcher is required, since each channel op runs on its
        // executor.
        if (dispatcher == null) {
            throw new XMLConfigurationException("Internal error:" +
                " Can't find dispatcher", element);
        }

        noInjectRules = getInjectionRulesFromConfig(element,
                HTTPInjectorRule.RuleType.NO_INJECT);
        injectRules = getInjectionRulesFromConfig(element,
                HTTPInjectorRule.RuleType.INJECT);

        gatewayFeatureList = new GatewayFeatureList(element);

        String maxBufferSizeText = null;

        // Both reads share one try, so an invalid size is logged, the size stays at its default,
        // and signedDataEncoding is then not read.
        try{
            maxBufferSizeText = XMLConfigurationUtils.getUniqueElementText(
                element, TAG_MAX_BUFFER_SIZE);
            if (maxBufferSizeText != null) {
                bufferSize = Integer.parseInt(maxBufferSizeText);
            }

            signedDataEncoding = XMLConfigurationUtils.getUniqueElementText(
                    element, TAG_DATA_ENCODING);
        }
        catch(XMLConfigurationException eXml){
            LOG.log(Level.WARNING,
                "Invalid XML configuration", eXml);
        }
        catch(NumberFormatException eFormat){
            LOG.log(Level.WARNING, "Invalid number format " + TAG_MAX_BUFFER_SIZE
                + " in configuration: {0}", maxBufferSizeText);
        }
    }

    @Override
    public String toString() {
        return subClient + ((address != null)? ":" + address : "")
            + " -> HTTP Injector";
    }

    @Override
    public void dataSignerUpdated(DataSigner signer) {
        // Only this field changes; channels already built keep the signer passed to their
        // constructor.
        this.signer = signer;

        LOG.log(Level.FINEST, "Informed of an update to the DataSigner");
    }

    /**
     * Builds one rule per inject or noinject child element, in document order; empty attributes
     * become null, a rule the constructor rejects is logged and dropped, and a null element list
     * gives an empty list.
     */
    private List<HTTPInjectorRule> getInjectionRulesFromConfig(Element element,
            HTTPInjectorRule.RuleType type) throws XMLConfigurationException {

        List<Element> injectionElements = null;

        switch (type) {
            case INJECT:
                injectionElements = XMLConfigurationUtils.
                        getChildElementsByTagName(element, TAG_INJECT);
                break;
            case NO_INJECT:
                injectionElements = XMLConfigurationUtils.
                        getChildElementsByTagName(element, TAG_NO_INJECT);
                break;
            default:
                break;
        }

        List<HTTPInjectorRule> injectionRules;

        if(injectionElements != null) {

            injectionRules = injectionElements.stream()
                    .map(injectionElement -> {

                        String signedData = injectionElement.getAttribute(ATTR_SIGNED_DATA);

                        if(signedData == null || signedData.length() == 0){
                            signedData = null;
                        }

                        String plainData = injectionElement.getAttribute(ATTR_PLAIN_DATA);

                        if(plainData == null || plainData.length() == 0){
                            plainData = null;
                        }

                        String value = injectionElement.getAttribute(ATTR_VALUE);

                        // With src set to value the value attribute is kept even when empty, so
                        // such a rule can supply an empty string; otherwise an empty value becomes
                        // null.
                        if(!ATTR_VALUE.equals(injectionElement.getAttribute(ATTR_SRC)) &&
                                (value == null || value.length() == 0)) {
                            value = null;
                        }

                        String name = injectionElement.getAttribute(ATTR_NAME);

                        if(name == null || name.length() == 0){
                            name = null;
                        }

                        String src = injectionElement.getAttribute(ATTR_SRC);

                        if(src == null || src.length() == 0){
                            src = null;
                        }

                        try {
                            // path is passed as given, so a missing path attribute arrives as the
                            // empty string that DOM getAttribute returns.
                            return new HTTPInjectorRule(
                                    injectionElement.getAttribute(ATTR_PATH),
                                    name, src, signedData, plainData, value, type);
                        }
                        catch (HTTPInjectorRuleException e) {
                            LOG.log(Level.WARNING, "Invalid injection rule: {0}", e);
                            return null;
                        }
                    })
                    .filter(injectionRule -> injectionRule != null)
                    .collect(Collectors.toList());
        }
        else{
            injectionRules = new ArrayList<>();
        }

        return injectionRules;
    }
}
