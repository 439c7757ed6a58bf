package net.dorlavan.pki.util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers.
 */
public final class DomUtil {

    /**
     * Hands an exception back to the caller, who rethrows it in the form it needs.
     *
     * @param <E> the type of the exception handed back.
     */
    public interface Throwback<E extends Exception> {
        void rethrow(E p_exception) throws E;
    }

    private static final String     CLASS_NAME  = DomUtil.class.getName();
    private static final Logger     LOG         = Logger.getLogger(CLASS_NAME);

    /**
     * @return a new, empty, namespace aware document (DOM Core and Traversal 2.0).
     */
    public static Document newDocument() {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder().newDocument();
        } catch (final ParserConfigurationException e) {
            final IllegalStateException illegalStateException = new IllegalStateException(e);
            LOG.throwing(CLASS_NAME, "newDocument", illegalStateException);
            throw illegalStateException;
        }
    }

    /**
     * @param p_document document.
     * @param p_id wanted identifier.
     * @return the identifier itself when no element of the document has it as an Id attribute or
     *         as an ID, else the identifier with the first free numeric suffix ("id-1", "id-2", ...).
     */
    public static String uniqueIdentifierWithin(final Document p_document, final String p_id) {
        LOG.entering(CLASS_NAME, "uniqueIdentifierWithin", new Object[] {p_document, p_id});
        String ret = p_id;
        for (int i = 1; isIdentifierUsed(p_document, ret); i++) {
            ret = p_id + "-" + i;
        }
        LOG.exiting(CLASS_NAME, "uniqueIdentifierWithin", ret);
        return ret;
    }

    private static boolean isIdentifierUsed(final Document p_document, final String p_id) {
        final NodeList elements = p_document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            if (p_id.equals(((Element) elements.item(i)).getAttribute("Id"))) {
                return true;
            }
        }
        return p_document.getElementById(p_id) != null;
    }

    /**
     * @param p_node node.
     * @return the node serialised, for logs and toString.
     */
    public static String toString(final Node p_node) {
        if (p_node == null) {
            return "null";
        }
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            final StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(p_node), new StreamResult(writer));
            return writer.toString();
        } catch (final TransformerException e) {
            return String.valueOf(p_node);
        }
    }

    /**
     * @param p_nodes node list.
     * @return its nodes, in order.
     */
    public static Collection<Node> nodeListAsCollection(final NodeList p_nodes) {
        final List<Node> ret = new ArrayList<Node>(p_nodes.getLength());
        for (int i = 0; i < p_nodes.getLength(); i++) {
            ret.add(p_nodes.item(i));
        }
        return ret;
    }

    /**
     * Hands an IllegalArgumentException to the throwback unless the node is an element of the
     * namespace with one of the local names.
     */
    public static void assertNodeIsInNamespaceAndNamedOneOf(final Throwback<IllegalArgumentException> p_throwback,
            final Node p_node, final String p_namespaceUri, final String... p_localNames) {
        if (p_node == null || p_node.getNodeType() != Node.ELEMENT_NODE || !p_namespaceUri.equals(p_node.getNamespaceURI())
                || !Arrays.asList(p_localNames).contains(p_node.getLocalName())) {
            final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(new StringBuilder(
                    "expecting element of namespace '").append(p_namespaceUri).append("' named one of ")
                    .append(Arrays.asList(p_localNames)).append(", given: ").append(toString(p_node)).toString());
            LOG.throwing(CLASS_NAME, "assertNodeIsInNamespaceAndNamedOneOf", illegalArgumentException);
            p_throwback.rethrow(illegalArgumentException);
        }
    }

    /**
     * Not instantiable; all members are static.
     */
    private DomUtil() {
    }
}
