package net.dorlavan.pki.signature.xml;

import javax.xml.crypto.URIDereferencer;

import net.dorlavan.pki.signature.xml.advanced.AdvancedSignatureProfile;
import net.dorlavan.pki.util.XmlValidator;

/**
 * A {@code SignatureUnmarshaller} unmarshals an XML signature element into a
 * {@code Signature}.
 */
public interface SignatureUnmarshaller
{
    /**
     * Optional. Sets the advanced signature profile used while unmarshalling.
     * 
     * @param p_profile
     *            advanced profile
     * @return this signature unmarshaller
     */
    SignatureUnmarshaller withAdvancedProfile( final AdvancedSignatureProfile p_profile );
    
    /**
     * Optional. Sets the dereferencer for finding the data targeted by the
     * signature.
     * 
     * @param p_dereferencer
     *            a |Dereferencer| instance for finding the data targeted by the
     *            signature
     * @return this signature unmarshaller
     * @see Dereferencer
     */
    SignatureUnmarshaller withUriDereferencer( final URIDereferencer p_dereferencer );
    
    /**
     * Defines the validator for the XML which will be unmarshalled. If the validator
     * throws an exception, the unmarshalling fails.<br>
     * <p>
     * If you don't set this, the XMLDSIG schema validator will be used.
     * 
     * @param p_xmlValidator
     *            XML validator instance
     * @return this signature unmarshaller
     */
    SignatureUnmarshaller withXmlValidator( final XmlValidator p_xmlValidator );
    
    /**
     * Validates and unmarshals the given XML Signature element.
     *
     * @return the unmarshalled {@code Signature}
     */
    Signature unmarshal();
}
