package async.channel.http.injector;

/**
 * Exceptions relating to signed data
 */
public class SignedDataException extends Exception {

    /**
     * Thrown, for example, when an encoding name is not recognized.
     */
    public SignedDataException(String message) {
        super(message);
    }
}
