package net.dorlavan.pki.signature.xml;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;

/**
 * Dereferencers dereference URI References identifying the data to be digested
 * and signed.
 *
 */
public interface Dereferencer {
    
    /**
     * Dereference a URI Reference to a concrete {@code Data} object.
     *
     * @param p_reference the URI References to dereference
     * @return a {@code Data} object representing the dereferenced data for the URI Reference.
     * @throws URIReferenceException if an error occurs during dereferencing of the {@code p_reference}
     */
    Data dereference( final URIReference p_reference ) throws URIReferenceException;
}
