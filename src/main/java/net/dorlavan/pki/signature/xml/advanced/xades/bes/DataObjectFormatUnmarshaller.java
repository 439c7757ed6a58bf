/*
 * Reads a XAdES DataObjectFormat element from a DOM node into a DataObjectFormat property. The
 * ObjectReference attribute is parsed as a URI and matched through findReference against the
 * signature held by the unmarshaller context. The optional Description, ObjectIdentifier, MimeType
 * and Encoding children are then gathered with the inherited gatherXadesNodesInSequence and one
 * helpers. Text children are kept as read, the object identifier is parsed by
 * ObjectIdentifierUtil, and the encoding becomes a trimmed URI. A malformed reference or encoding
 * URI is logged at WARNING and thrown as a SignatureException that wraps a MarshalException.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;

import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.UnmarshallerContext;
import net.dorlavan.pki.signature.xml.advanced.DataObjectFormat;
import net.dorlavan.pki.signature.xml.advanced.ObjectIdentifier;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.xades.AbstractUnmarshaller;
import net.dorlavan.pki.signature.xml.util.ObjectIdentifierUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unmarshaller for the <code>DataObjectFormat</code> property.
 */
public final class DataObjectFormatUnmarshaller extends AbstractUnmarshaller {
    private static final String                UNMARSHAL_METHOD_NAME = "unmarshal";
    private static final String                CLASS_NAME            = DataObjectFormatUnmarshaller.class.getName();
    private static final Logger LOG                   = Logger.getLogger(CLASS_NAME);


    /**
     * Default constructor
     */
    public DataObjectFormatUnmarshaller() {
        super("DataObjectFormat");
    }


    /** {@inheritDoc} */
    public Property unmarshal(final UnmarshallerContext p_context, final Node p_node) {
        // Entry and exit are logged around the work; the exit record carries the built property,
        // while both failure paths end in LOG.throwing instead.
        LOG.entering(CLASS_NAME, UNMARSHAL_METHOD_NAME, new Object[] { p_context, p_node });
        final NodeList childNodes = p_node.getChildNodes();
        final NamedNodeMap attributes = p_node.getAttributes();
        final Node objectReference = attributes.getNamedItem("ObjectReference");
        // The attribute value is parsed untrimmed, unlike the encoding text below, so leading or
        // trailing whitespace in it makes the URI constructor throw.
        final String referenceText = objectReference.getNodeValue();
        final URI referenceUri;

        try {
            referenceUri = new URI(referenceText);
        } catch (final URISyntaxException e) {
            LOG.log(Level.WARNING, "unable to parse object reference uri: ''{0}''", referenceText);
            // The MarshalException keeps the URISyntaxException as its cause, and the
            // SignatureException wraps both so callers handle a single exception type.
            final SignatureException signatureException = new SignatureException(
                        new MarshalException("unable to parse reference: " + referenceText, e));

            LOG.throwing(CLASS_NAME, UNMARSHAL_METHOD_NAME, signatureException);
            throw signatureException;
        }

        final Signature signature = p_context.getSignature();
        // The reference is looked up against the signature taken from the context, so the parsed
        // URI must match one of that signature's references.
        final Reference reference = findReference(referenceUri, signature);
        // Description, ObjectIdentifier, MimeType and Encoding are optional here. Each becomes null
        // below when its element is missing.
        final Map<String, Node[]> nodes = gatherXadesNodesInSequence(childNodes, "Description", "ObjectIdentifier", "MimeType", "Encoding");
        final Node descriptionNode = one(nodes.get("Description"));
        final String description = (descriptionNode == null ? null : descriptionNode.getTextContent());
        final Element objectIdentifierElement = (Element)one(nodes.get("ObjectIdentifier"));
        final ObjectIdentifier objectIdentifier = (objectIdentifierElement == null ? null : ObjectIdentifierUtil.parseFrom(objectIdentifierElement));
        final Node mimeTypeNode = one(nodes.get("MimeType"));
        final String mimeType = (mimeTypeNode == null ? null : mimeTypeNode.getTextContent());
        final Node encodingNode = one(nodes.get("Encoding"));
        final URI encoding;

        try {
            // Trimming lets pretty-printed XML work: element text such as a newline and
            // indentation before the URI would otherwise fail to parse.
            encoding = (encodingNode == null ? null : new URI(encodingNode.getTextContent().trim()));
        } catch (final URISyntaxException e) {
            LOG.log(Level.WARNING, "unable to parse encoding uri: ''{0}''", encodingNode.getTextContent());
            final SignatureException signatureException = new SignatureException(
                        new MarshalException("unable to parse encodig URI: '" + encodingNode.getTextContent() + "'", e));

            LOG.throwing(CLASS_NAME, UNMARSHAL_METHOD_NAME, signatureException);
            throw signatureException;
        }

        // Any of the four optional values may be null here; only the reference comes from an
        // attribute that is read unconditionally.
        final DataObjectFormat dataObjectFormat = new DataObjectFormat(reference, description, objectIdentifier, mimeType, encoding);

        LOG.exiting(CLASS_NAME, UNMARSHAL_METHOD_NAME, dataObjectFormat);
        return dataObjectFormat;
    }

}
