package net.dorlavan.pki.signature.xml;

import java.io.Serializable;

import net.dorlavan.pki.signature.xml.advanced.Property;

import org.w3c.dom.Node;

/**
 * Read-side view of an XML signature, as returned by SignatureUnmarshaller#unmarshal and
 * SignatureCreator#create. It extends Serializable, so implementing classes are expected to
 * serialize as well.
 */
public interface Signature extends Serializable {
    /**
     * Returns the canonicalization algorithm identifier (URI) used in signing
     * the Signature.
     *
     * @return String representation of the canonicalization algorithm used in
     *         the SignatureValue computation process.
     */
    String getCanonicalizationAlgorithm();

    /**
     * Returns the list of signature properties contained in this signature.
     *
     * @return Array of signature properties
     */
    Property[] getProperties();

    /**
     * Returns the {@code Reference}s of this signature.
     * 
     * @return a {@code Reference} array
     */
    Reference[] getReferences();

    /**
     * Returns the Signature node within the {@code Document}.
     * 
     * @return Returns the node corresponding to the implementing
     *         {@code Signature}
     */
    Node getSignature();

    /**
     * Returns the algorithm identifier (URI) used in the Signature (found under
     * SignatureMethod attribute).
     * 
     * @return String representation of the signature algorithm used in the
     *         verification process.
     */
    String getSignatureAlgorithm();

    /**
     * Returns unique signature identifier (the ID).
     * 
     * @return String representing the signature identifier
     */
    String getSignatureId();

    /**
     * Returns the Id attribute to be used for {@code SignatureValue}.
     * 
     * @return String representing the Id attribute of the SignatureValue
     */
    String getSignatureValueIdentifier();
}
