package net.dorlavan.pki.signature.xml.advanced;

/**
 * Marker interface representing object which can be used as a <code>SignedSignatureProperty</code> element of
 * ETSI-XAdES signatures.
 */
public interface SignedSignatureProperty extends SignedProperty {

}
