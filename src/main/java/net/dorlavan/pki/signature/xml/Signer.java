package net.dorlavan.pki.signature.xml;

import java.io.Serializable;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Information about the signer - simply encapsulate the relevant information
 * here used in signatures.
 * <p>
 * Implementing classes can hold additional information about the signer.
 *
 */
public interface Signer extends Serializable {
    /**
     * @return X509Certificate of this signer
     */
    X509Certificate getCertificate();

    /**
     * @return distinguished name of the signer; typically the subject
     * name of signer's X509Certificate
     */
    String getDistinguishedName();

    /**
     * @return public key of this signer
     */
    PublicKey getPublicKey();
}
