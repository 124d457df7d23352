package common;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Each sign call builds a fresh Signature, so calls on one instance never share Signature state.
 */
public class DataSigner {

    private final PrivateKey privateKey;
    private final String signatureAlgorithm;

    /**
     * Constructor.
     *
     * @param privateKey             The private key that will be used to create the signature.
     * @param signatureAlgorithm     The algorithm to be used for signing.
     */
    public DataSigner(PrivateKey privateKey, String signatureAlgorithm) {
        this.privateKey = privateKey;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * Use the private key to sign the data.
     *
     * @param data    The data to be signed.
     * @return        Returns the resulting signature.
     * @throws SignatureException
     */
    public byte[] sign(byte[] data) throws SignatureException {
        Signature signature = getSignature();
        signature.update(data);
        return signature.sign();
    }

    public String getAlgorithm() {
        return this.signatureAlgorithm;
    }

    /**
     * Create a signature object initialized with the private key.
     *
     * @return Returns the configured signer.
     * @throws SignatureException
     */
    private Signature getSignature() throws SignatureException {
        try {
            Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initSign(this.privateKey);

            return signature;
        } catch (InvalidKeyException|NoSuchAlgorithmException ex) {
            // An unknown algorithm name or a key that does not fit the algorithm both surface as
            // SignatureException, so callers handle one exception type.
            throw new SignatureException("Failed to initialize Signature", ex);
        }
    }
}
