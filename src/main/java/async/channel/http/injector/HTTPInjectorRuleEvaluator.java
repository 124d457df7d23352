/*
 * Gathers injection values from one HTTP request by acting as both a predicate and a consumer over
 * rules. The constructor decodes the request buffer into a string once, as US-ASCII. test()
 * reports whether a rule's pattern matches that whole string. accept() pulls a value out for
 * INJECT rules and stores it under the rule's signed name, its plain name, or both. The two maps
 * grow across accept() calls, and the getters return them directly.
 */
package async.channel.http.injector;

import async.channel.AsyncChannel;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used with filter and forEach
 */
public class HTTPInjectorRuleEvaluator
        implements Consumer<HTTPInjectorRule>, Predicate<HTTPInjectorRule> {

    private static final Logger LOG
            = Logger.getLogger(HTTPInjectorRuleEvaluator.class.getName());

    /**
     * Keyed by target name. A later rule with the same name overwrites the earlier value, and the
     * same holds for the plain map.
     */
    private final Map<String, String> signedInjectionData = new HashMap<>();
    private final Map<String, String> plainInjectionData = new HashMap<>();
    private final AsyncChannel channel;
    private final String httpRequest;

    public HTTPInjectorRuleEvaluator(
            AsyncChannel channel,
            ByteBuffer httpRequestBuffer) {
        this.channel = channel;
        // Decode to string
        // (literal symbols are only allowed to have unicode points in range 
        //  [u+001f,u+007f] in headers)
        CharBuffer cb = StandardCharsets.US_ASCII.decode(httpRequestBuffer);

        // Charset.decode consumes the buffer's remaining bytes, so its position ends at its limit.
        this.httpRequest = cb.toString();
    }

    @Override
    public void accept(HTTPInjectorRule rule) {

        if (rule.getRuleType() != HTTPInjectorRule.RuleType.INJECT) {
            LOG.log(Level.FINE, "Unexpected accept() of a non inject rule {0}", rule);
            return;
        }

        Pattern pattern = rule.getPattern();
        Matcher matcher = pattern != null ? pattern.matcher(httpRequest) : null;

        // A rule without a pattern is applied unconditionally. A rule with a pattern needs the
        // entire request to match.
        if (matcher == null || matcher.matches()) {
            String paramName = rule.getName();
            String injectValue = null;
            // Validation gives every INJECT rule a non-null src, so this switch cannot receive
            // null.
            switch (rule.getSrc()) {
                case HTTPInjectorRule.COOKIE:
                case HTTPInjectorRule.HEADER:
                    if (matcher != null) {
                        // The src string equals the capture group's name, so this reads the
                        // matched cookie or header value.
                        injectValue = matcher.group(rule.getSrc());
                    }
                    break;
                case HTTPInjectorRule.CHANNEL_INFO:
                    injectValue = this.channel.input()
                            .getAdditionalInfo().get(paramName);
                    break;
                case HTTPInjectorRule.VALUE:
                    injectValue = rule.getValue();
                    break;
                default:
                    LOG.log(Level.FINE, "Unknown injection src for rule {0}", rule);
            }

            // When the source yields null, nothing is stored. One rule can fill both maps with the
            // same value.
            if (injectValue != null) {
                if (rule.getSignedInjectedName() != null) {
                    this.signedInjectionData.put(
                            rule.getSignedInjectedName(),
                            injectValue);
                }
                if (rule.getPlainInjectedName() != null) {
                    this.plainInjectionData.put(
                            rule.getPlainInjectedName(),
                            injectValue);
                }

            }
        }

    }

    @Override
    public boolean test(HTTPInjectorRule rule) {

        Pattern pattern = rule.getPattern();

        // A rule without a pattern never passes the filter.
        if (pattern == null) // error
        {
            return false;
        }

        return pattern.matcher(httpRequest).matches();
    }

    public String getHTTPRequest() {
        return this.httpRequest;
    }

    public Map<String, String> getSignedInjectionData() {
        return this.signedInjectionData;
    }

    public Map<String, String> getPlainInjectionData() {
        return this.plainInjectionData;
    }

}
