package net.dorlavan.pki.signature.xml.advanced;

/**
 * Marker interface representing object which can be used as a <code>UnsignedSignatureProperty</code> element of
 * ETSI-XAdES signatures:
 * <pre>
 * &lt;xades:UnsignedProperties&gt;
 *   &lt;xades:UnsignedSignatureProperties&gt;
 *      ...
 *   &lt;/xades:UnsignedSignatureProperties&gt;
 * &lt;/xades:UnsignedProperties&gt;
 * </pre>
 */
public interface UnsignedSignatureProperty extends UnsignedProperty {

}
