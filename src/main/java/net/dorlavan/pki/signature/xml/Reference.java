package net.dorlavan.pki.signature.xml;

import java.io.Serializable;

import javax.xml.crypto.Data;

/**
 * Reference to signature data to be digested and signed.
 *
 */
public interface Reference extends Serializable {

    /**
     * Dereference the URI Reference to a concrete instance of {@code Data}, thus identifying the data to be digested.
     *
     * @return The {@code Data} instance to be signed, as the result of dereferencing the URI Reference.
     */
    Data dereference();

    /**
     * The URI of this reference
     *
     * @return URI of this reference
     */
    String getUri();

    /**
     * The type of this reference
     *
     * @return type of this reference
     */
    String getType();

    /**
     * The digest algorithm of this reference
     *
     * @return digest algorithm of this reference
     */
    String getDigestAlgorithm();

    /**
     * Id of the reference element
     *
     * @return ID of this reference
     */
    String getId();
}
