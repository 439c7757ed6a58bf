package net.dorlavan.pki.signature.xml;

import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignature;

import net.dorlavan.pki.signature.xml.advanced.Property;

/**
 * Callback view handed to AdvancedSignatureProfile during unmarshalling.
 * DefaultSignatureUnmarshaller sets both the signature and its implementation before calling the
 * profile, so neither is null during that call.
 */
public interface UnmarshallerContext
{
    /**
     * Add a signature property which is available as an entry in the
     * unmarshalled signature
     * 
     * @param p_property
     *            new signature property
     */
    void addSignatureProperty( final Property p_property );
    
    /**
     * Returns the representation of the unmarshalled signature.
     * 
     * @return the unmarshalled signature, or null if not yet unmarshalled
     */
    Signature getSignature();
    
    /**
     * Returns the unmarshalled signature implementation by the used signature
     * factory
     * 
     * @return the unmarshalled XMLSignature object, or null if not yet
     *         unmarshalled
     */
    XMLSignature getSignatureImplementation();
    
    /**
     * Returns the {@code URIDereferencer} being used to dereference the
     * references within the signature.
     * 
     * @return the {@code URIDereferencer} used, by default
     *         {@code UrlUriDereferencer}.
     * @see net.dorlavan.pki.signature.xml.util.UrlUriDereferencer
     */
    URIDereferencer getUriDereferencer();
}
