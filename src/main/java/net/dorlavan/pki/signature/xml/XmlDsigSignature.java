package net.dorlavan.pki.signature.xml;

import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignature;

/**
 * {@code Signature} backed by an {@code XMLSignature} implementation.
 *
 */
public interface XmlDsigSignature extends Signature {
    /**
     * Returns the implementation signature instance.
     *
     * @return the {@code XMLSignature} instance used within this special signature
     * instance
     */
    XMLSignature implementation();

    /**
     * Returns the {@code URIDereferencer} that dereferences the references of
     * this signature when it is validated.
     *
     * @return the {@code URIDereferencer} the signature was unmarshalled with
     */
    URIDereferencer uriDereferencer();
    
}
