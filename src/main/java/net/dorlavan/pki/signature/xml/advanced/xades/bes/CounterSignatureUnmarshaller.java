/*
 * Turns a xades:CounterSignature node into a CounterSignature property. unmarshal walks the node's
 * children and skips everything that is not an element. It requires the first element to be
 * ds:Signature in the XML-DSig namespace and creates a signature unmarshaller for it. A second
 * element of any kind raises a SignatureException that wraps a MarshalException. When there is no
 * element child, the unmarshaller stays null and CounterSignature receives the node together with
 * null.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;

import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureFactory;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.SignatureUnmarshaller;
import net.dorlavan.pki.signature.xml.UnmarshallerContext;
import net.dorlavan.pki.signature.xml.advanced.CounterSignature;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.xades.AbstractUnmarshaller;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of {@link AbstractUnmarshaller} that unmarshalls
 * <code>xades:CounterSignature</code> into a {@link CounterSignature} object.
 * <p>
 * The counter signature node may contain at most one element, which must be a
 * <code>ds:Signature</code> element; otherwise an exception is thrown.
 * 
 * @see CounterSignature
 * 
 */
public final class CounterSignatureUnmarshaller extends AbstractUnmarshaller {

    /** Fully Qualified class name. */
    private static final String CLASS_NAME = CounterSignatureUnmarshaller.class.getName();

    /** Class logger. */
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Default constructor. */
    public CounterSignatureUnmarshaller() {
        // The element name passed to the superclass identifies which XAdES element this
        // unmarshaller handles.
        super("CounterSignature");
    }

    /**
     * Unmarshalls counter signature node into {@link CounterSignature}.
     * 
     * @see AbstractUnmarshaller#unmarshal(UnmarshallerContext,
     *      Node)
     */
    @Override
    public Property unmarshal(final UnmarshallerContext p_context,
                              final Node p_node) {
        LOG.entering(CLASS_NAME, "unmarshal", new Object[] { p_context,
                                                             p_node });

        final NodeList childNodes = p_node.getChildNodes();
        final int length = childNodes.getLength();
        // A null value means no ds:Signature has been seen yet. The same variable serves as the
        // flag that detects a second element.
        SignatureUnmarshaller signatureUnmarshaller = null;

        for (int i = 0; i < length; i++) {
            final Node item = childNodes.item(i);
            // Whitespace text and comments between elements are skipped, so indentation is never
            // counted as an extra child.
            if (item.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            // This check runs before the name check, so any second element, whatever its name, is
            // reported as more than one Signature.
            if (signatureUnmarshaller != null) {
                LOG.warning("found more than one Signature element in counter signature");
                final SignatureException signatureException = new SignatureException(
                        new MarshalException("found more than one ds:Signature elements"));
                LOG.throwing(CLASS_NAME, "unmarshal", signatureException);

                throw signatureException;
            }
            // The element must be named Signature in the XML-DSig namespace before it reaches the
            // signature factory.
            DomUtil.assertNodeIsInNamespaceAndNamedOneOf(THROW_SIGNATURE_EXCEPTION,
                                                         item, SignatureNamespaces.XML_DSIG
                                                             .uri(), "Signature");

            signatureUnmarshaller = SignatureFactory.newSignatureUnmarshaller(item);
        }

        // The original node is kept alongside the unmarshaller, which is null when the
        // CounterSignature element had no element children.
        final Property ret = new CounterSignature(p_node, signatureUnmarshaller);

        LOG.exiting(CLASS_NAME, "unmarshal", ret);

        return ret;
    }
}
