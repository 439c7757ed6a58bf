package net.dorlavan.pki.signature.xml.advanced.xades;

import net.dorlavan.pki.signature.xml.SignatureBuilder;

import org.w3c.dom.Element;

/**
 * Holder for all signature properties that has to be generated in signature. Used by every
 * {@link Advancement advancement}.
 * 
 */
public interface AdvancedSignatureContext {

    /**
     * Method that adds signed data object property.
     * 
     * @param p_element signed data object property
     */
    void addSignedDataObjectPropertyElement(Element p_element);

    /**
     * Method that adds signed signature property.
     * 
     * @param p_element signed signature property
     */
    void addSignedSignaturePropertyElement(Element p_element);

    /**
     * Method that adds unsigned signature property.
     * 
     * @param p_property unsigned signature property
     */
    void addUnsignedSignatureProperty(Element p_property);

    /**
     * Returns array of signed data object properties.
     * 
     * @return array of signed data object properties
     */
    Element[] getSignedDataObjectProperties();

    /**
     * Returns array of signed signature properties.
     * 
     * @return array of signed signature properties
     */
    Element[] getSignedSignatureProperties();

    /**
     * Returns array of unsigned data object properties.
     * 
     * @return array of unsigned data object properties
     */
    Element[] getUnsignedDataObjectProperties();

    /**
     * Returns array of unsigned signature properties.
     * 
     * @return array of unsigned signature properties
     */
    Element[] getUnsignedSignatureProperties();

    /**
     * Check for having advanced properties in this context.
     * 
     * @return true if there are advanced signature properties, false otherwise
     */
    boolean hasAdvancedProperties();

    /**
     * Returns ```true``` if there are signed data object properties, ```false``` otherwise.
     * 
     * @return ```true``` if there are signed data object properties, ```false``` otherwise
     */
    boolean hasSignedDataObjectProperties();

    /**
     * Returns ```true``` if there are signed signature properties, ```false``` otherwise.
     * 
     * @return ```true``` if there are signed signature properties, ```false``` otherwise
     */
    boolean hasSignedSignatureProperties();

    /**
     * Check for having unsigned data object properties.
     * 
     * @return true if there are unsigned data object properties in this context
     */
    boolean hasUnsignedDataObjectProperties();

    /**
     * Check for having unsigned signature properties.
     * 
     * @return true if there are unsigned signature properties
     */
    boolean hasUnsignedSignatureProperties();

    /**
     * Returns original {@link SignatureBuilder builder}, that advanced signature's properties will be applied to.
     * 
     * @return signature builder that signature will be created with
     */
    SignatureBuilder signatureBuilder();

}
