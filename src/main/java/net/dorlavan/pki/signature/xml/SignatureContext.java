package net.dorlavan.pki.signature.xml;

import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.DigestMethod;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * State shared while a signature is being built. It extends Dereferencer, so the same object also
 * resolves the URIs of the references being digested.
 */
public interface SignatureContext extends Dereferencer {

    /**
     * Default digest method instance for references.
     * 
     * @return the default signature digest method
     */
    DigestMethod defaultDigestMethod();
    
    /**
     * Returns the {@code objects} of the signature belonging to this
     * {@code SignatureContext}.
     * 
     * @return the object elements
     */
    Element[] getObjects();

    /**
     * Returns the document containing the signature.
     * 
     * @return The {@code Document} to which the signature element belongs.
     */
    Document getSignatureDocument();

    /**
     * Returns the signature unique identifier attached to the signature element
     * tag.
     *
     * @return The String representation of the signature identifier
     * @see Signature#getSignatureId()
     */
    String getSignatureIdentifier();
    
    /**
     * Returns the Id attribute to be used for {@code SignatureValue}.
     * 
     * @return String representing the Id attribute of the SignatureValue
     */
    String getSignatureValueIdentifier();
    
    /**
     * Returns signer's certificate.
     * 
     * @return The X509Certificate used for signing the data.
     */
    X509Certificate getSignerCertificate();
}
