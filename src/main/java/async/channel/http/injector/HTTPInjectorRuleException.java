/*
 * Checked exception raised when a rule's field combination fails validation.
 */
package async.channel.http.injector;

public class HTTPInjectorRuleException extends Exception {

    public HTTPInjectorRuleException(String message) {
        super(message);
    }
}
