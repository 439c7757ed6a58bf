package net.dorlavan.pki.signature.xml.advanced;

/**
 * Marker interface used to indicate types of objects which can be found in the
 * <code>UnsignedProperties</code> element of XAdES signatures.
 */
public interface UnsignedProperty extends Property {

}
