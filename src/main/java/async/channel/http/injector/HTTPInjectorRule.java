/*
 * Holds one validated rule that matches an HTTP request and can name a value to extract from it.
 * isValidRule allows two shapes. NO_INJECT rules only match, by path, by cookie name, or by both.
 * INJECT rules draw a value from a cookie, a header, channel info or a literal, and store it under
 * a signed name, a plain name, or both. The constructor rejects any other combination with
 * HTTPInjectorRuleException. It then builds a single DOTALL regex from the path and the cookie or
 * header name, and leaves the pattern null when neither applies. HTTPInjectorRuleEvaluator uses
 * this pattern and its named group.
 */
package async.channel.http.injector;

import java.text.MessageFormat;
import java.util.regex.Pattern;

public class HTTPInjectorRule {

    public static enum RuleType {
        INJECT, NO_INJECT
    };

    /**
     * The accepted src values. COOKIE and HEADER are also the group names in the regexes below,
     * which lets the evaluator read a capture by src.
     */
    public static final String HEADER = "header";

    public static final String COOKIE = "cookie";

    public static final String CHANNEL_INFO = "info";

    public static final String VALUE = "value";

    /**
     * MessageFormat puts the path in at {0} as raw regex, not quoted. It matches as a prefix of
     * the request target: path /api matches "GET /api/x HTTP/1.1".
     */
    private static final String REGEX_REQUEST_LINE
            = "^[A-Z]+ {0}.* HTTP/1.[01](\r\n)?";
    /**
     * Captures a header value case-insensitively into the group header, skipping leading spaces
     * and optional surrounding double quotes. For example, "\r\nX-Id: \"abc\"\r\n" gives abc. The
     * value must be followed by CRLF.
     */
    private static final String REGEX_GET_HEADER
            = "\r\n(?i:{0}):\\s*\"?(?<header>.*?)\"?\r\n";
    /**
     * The cookie name must come right after ':', ';' or a space, so id does not match inside
     * userid. The value ends at the next ';' or at CRLF: in "Cookie: a=1; id=2\r\n", the name id
     * gives 2.
     */
    private static final String REGEX_GET_COOKIE
            = "\r\n(?i:Cookie):[^\r\n]*?(?<=[:; ]){0}=\"?(?<cookie>.*?)\"?(?:;.*|\r\n)";

    private static boolean isValidRule(String path, String name, String src, String signedName, String plainName, String value, RuleType ruleType) {

        // what we are matching against
        boolean validRule = false;

        // A NO_INJECT rule must carry no literal and no injected names. What it matches on decides
        // which of the three cases below applies.
        if (ruleType == RuleType.NO_INJECT && value == null && signedName == null && plainName == null) {
            // this is only used to match something

            // case 1) Evaluate a cookie name against cookie header
            // (the cookie header is a special one)
            if (path == null || path.length() == 0) {

                // With no path, the only valid rule is a name whose src is cookie.
                if (name != null && src != null && src.equals(COOKIE)) {
                    // a name specified with cookie src
                    validRule = true;
                }
            } // case 2) Evaluate a path
            else if (name == null) {
                // no more conditions needed
                validRule = true;
            } // case 3) Evaluate a cookie name against path
            else if (src != null) {

                // A path combined with a name is accepted only when that name is a cookie.
                if (src.equals(COOKIE)) {
                    // a name specified with cookie src
                    validRule = true;
                }
            }
        } else if (ruleType == RuleType.INJECT && (signedName != null || plainName != null) && src != null) {

            // An INJECT rule needs a source and at least one target name. Cookie, info and header
            // sources take a name but no literal, while the value source takes a literal but no
            // name.
            switch (src) {
                case COOKIE:
                case CHANNEL_INFO:
                case HEADER:
                    // a name specified 
                    if (name != null && value == null) {
                        validRule = true;
                    }
                    break;
                case VALUE:
                    // a value specified
                    if (name == null && value != null) {
                        validRule = true;
                    }
                    break;
                // Any other src leaves the rule invalid.
                default:
                    break;
            }
        }
        return validRule;
    }

    private final String path;
    private final String name;
    private final String src;
    private final String signedName;
    private final String value;
    private final String plainName;
    private final RuleType ruleType;
    private final Pattern regexPattern;

    public HTTPInjectorRule(String path, String name, String src, String signedName, String plainName, String value, RuleType ruleType)
            throws HTTPInjectorRuleException {

        this.path = path;
        this.name = name;
        this.src = src;
        this.signedName = signedName;
        this.plainName = plainName;
        this.value = value;
        this.ruleType = ruleType;

        // Verify rule combo
        if (!isValidRule(path, name, src, signedName, plainName, value, ruleType)) {
            // The message lists every field, so any rejected combination can be spotted.
            throw new HTTPInjectorRuleException("Failed to create rule with "
                    + "path=" + path
                    + ", name = " + name
                    + ", src = " + src
                    + ", signedName = " + signedName
                    + ", plainName = " + plainName
                    + ", value = " + value
                    + ", ruleType = " + ruleType
            );
        }

        // Construct Regex
        // Depends on whether Cookie or Header is extracted
        // and must also succeed evaluation in the custom REGEX.
        String regLine = (this.path != null)
                ? MessageFormat.format(REGEX_REQUEST_LINE, this.path)
                : null;
        String headersRegex = null;

        // Only cookie and header sources add a header regex. Info and value rules get a pattern
        // only when a path is set.
        if (this.src != null) {
            switch (this.src) {
                case COOKIE:
                    headersRegex = MessageFormat.format(REGEX_GET_COOKIE, this.name);
                    break;
                case HEADER:
                    headersRegex = MessageFormat.format(REGEX_GET_HEADER, this.name);
                    break;
            }
        }

        // The parts are joined with .* so that matches() covers the whole request. A path plus a
        // header gives the request-line regex, then .*, then the header regex, then .*.
        StringBuilder regexBuilder = new StringBuilder();
        if (regLine != null) {
            regexBuilder.append(regLine).append(".*");
        }
        if (headersRegex != null) {
            // Without a request line, a leading .* lets the header regex sit anywhere after the
            // start of the request.
            if (regLine == null) {
                regexBuilder.append(".*");
            }
            regexBuilder.append(headersRegex).append(".*");
        }

        // compile
        if (regexBuilder.length() > 0) {
            // DOTALL lets .* cross the CRLFs between the request line, the headers and the body.
            this.regexPattern = Pattern.compile(regexBuilder.toString(), Pattern.DOTALL);
        } else {
            // With a null pattern, the evaluator's test() rejects the rule, while accept() applies
            // it without matching.
            this.regexPattern = null;
        }
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }

    public String getSrc() {
        return this.src;
    }

    public String getSignedInjectedName() {
        return this.signedName;
    }

    public RuleType getRuleType() {
        return this.ruleType;
    }

    public Pattern getPattern() {
        return this.regexPattern;
    }

    public String getValue() {
        return this.value;
    }

    public String getPlainInjectedName() {
        return this.plainName;
    }

}
