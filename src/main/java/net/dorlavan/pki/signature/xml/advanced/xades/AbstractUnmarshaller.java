package net.dorlavan.pki.signature.xml.advanced.xades;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;

import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Default 'template' implementation of XAdES {@link AdvancementUnmarshaller} interface. It contains common methods and
 * handlers needed for {@link AdvancementUnmarshaller}.
 * 
 */
public abstract class AbstractUnmarshaller implements AdvancementUnmarshaller {

    /**
     * Throws SignatureException from MarshalException made from given IllegalArgumentException, used in DOM util helper
     * classes.
     * 
     * 
     */
    private static final class ThrowSignatureException implements DomUtil.Throwback<IllegalArgumentException> {

        /**
         * Rethrow given IllegalArgumentException as SignatureException created from MarshalException.
         *
         * @param p_exception needed thrown exception
         */
        @Override
        public void rethrow(IllegalArgumentException p_exception) {
            // This lets DomUtil assertion failures surface as the SignatureException that the
            // unmarshal methods throw. The IllegalArgumentException is kept as the cause of the
            // MarshalException.
            throw new SignatureException(new MarshalException(p_exception));
        }

    }

    /** Handler for IAEs */
    public static final ThrowSignatureException THROW_SIGNATURE_EXCEPTION = new ThrowSignatureException();

    /** Method name */
    private static final String GATHER_XADES_NODES_IN_SEQUENCE_METHOD_NAME = "gatherXadesNodesInSequence";

    /** Class name (for logging) */
    private static final String CLASS_NAME = AbstractUnmarshaller.class.getName();

    /** Logger */
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Method name */
    private static final String FIND_REFERENCE_METHOD_NAME = "findReference";

    /** Name of this node */
    private final String m_nodeName;

    /**
     * Constructor needed for subclasses (since this class also serves as template class).
     * 
     * @param p_nodeName needed name for node on which unmarshaller will be applied
     */
    protected AbstractUnmarshaller(String p_nodeName) {
        // Must not be null, because supports calls equals on it for every node.
        m_nodeName = p_nodeName;
    }

    /**
     * Additional check for some nested implementations.
     * 
     * @param p_node check node
     * @return true by default
     */
    protected boolean additionalSupportChecks(Node p_node) {
        // This runs for every node offered to supports, including ones with another name or
        // namespace, so an override must accept any node.
        return true;
    }

    /**
     * Searches given signature for {@link Reference} with specified reference uri.
     * 
     * @param p_referenceUri needed reference uri to which reference will be resolved
     * @param p_signature needed signature to search for reference uri
     * @return found reference
     * @throws SignatureException when reference uri is not found in enclosing signature or it is absolute, while
     * expecting relative
     */
    protected Reference findReference(URI p_referenceUri, Signature p_signature) {
        LOG.entering(CLASS_NAME, FIND_REFERENCE_METHOD_NAME, new Object[] { p_referenceUri, p_signature });
        // Only same-document style references without a scheme are looked up. Any absolute URI
        // fails at once.
        if (p_referenceUri.isAbsolute()) {
            LOG.log(Level.WARNING, "given reference uri: ''{0}'' is absolute, expecting relative", p_referenceUri);
            SignatureException signatureException = new SignatureException(new MarshalException(
                    "invalid reference found: '" + p_referenceUri + "'"));
            LOG.throwing(CLASS_NAME, FIND_REFERENCE_METHOD_NAME, signatureException);
            throw signatureException;
        }
        // take fragment
        String fragment = p_referenceUri.getRawFragment();

        // iterate over signature's references
        for (Reference reference : p_signature.getReferences()) {
            // take reference id
            String referenceId = reference.getId();
            // if they match, reference found
            if (fragment != null && fragment.equals(referenceId)) {
                // The raw, still percent-encoded fragment is compared, so "#Ref%201" matches only
                // a reference whose id is literally "Ref%201". References without an id never
                // match, and the first match wins.
                LOG.exiting(CLASS_NAME, FIND_REFERENCE_METHOD_NAME, reference);
                return reference;
            }
        }
        // reference not resolved throw exception
        SignatureException signatureException = new SignatureException(new MarshalException("unable to resolve reference: '"
                + p_referenceUri + "', it was not found in enclosing signature"));
        LOG.throwing(CLASS_NAME, FIND_REFERENCE_METHOD_NAME, signatureException);
        throw signatureException;
    }

    /**
     * Filter method is used to gather specific nodes from given list of Nodes.
     * <p/>
     * It loops through given node list and checks each node for its: 1.) ownership of namespace that has to be {@link SignatureNamespaces#XADES_1_3_2}
     * 2.) check for its proper name (specified as second parameter) and if both are OK adds it to list of nodes that
     * belongs as children of specified node (parent node).
     * <p/>
     * If there was no node with specified name, null is returned.
     *
     * @param p_nodes node list holding all children to filter
     * @param p_localName local name that child has to have
     * @return array of nodes under provided node
     * @throws SignatureException when a node is not in XAdES namespace or not named as given name
     */
    protected Node[] gatherXadesNodesInSequence(NodeList p_nodes, String p_localName) {
        LOG.entering(CLASS_NAME, GATHER_XADES_NODES_IN_SEQUENCE_METHOD_NAME, new Object[] { p_nodes, p_localName });
        Map<String, Node[]> gathered = gatherXadesNodesInSequence(p_nodes, new String[] { p_localName });
        // This is null when no node had that name. one(Node...) passes null through, so an absent
        // optional element stays null.
        Node[] nodes = gathered.get(p_localName);
        LOG.exiting(CLASS_NAME, GATHER_XADES_NODES_IN_SEQUENCE_METHOD_NAME, nodes);
        return nodes;
    }

    /**
     * Filter method is used to gather specific nodes from given list of Nodes.
     * <p/>
     * It loops through given node list and checks each node for its: 1.) ownership of namespace that has to be {@link SignatureNamespaces#XADES_1_3_2}
     * 2.) check for its proper name (specified as second parameter) and if both are OK adds it to list of nodes that
     * belongs as children of specified node (parent node).
     * <p/>
     * It returns unmodifiable map of names with array of nodes that belong to each name. If there was no node with
     * specified name, the map has no entry for it.
     *
     * @param p_nodes node list holding all children to filter
     * @param p_localNamesInSequence sequence of local names that children of provided node has to has
     * @return map of gathered nodes by their local names
     * @throws SignatureException when a node is not in XAdES namespace, not named as one of given names or out of their
     * order
     */
    protected Map<String, Node[]> gatherXadesNodesInSequence(NodeList p_nodes, String... p_localNamesInSequence) {
        LOG.entering(CLASS_NAME, GATHER_XADES_NODES_IN_SEQUENCE_METHOD_NAME, new Object[] { p_nodes,
                p_localNamesInSequence });

        final int length = p_nodes.getLength();

        // index used on names for comparing them fast
        int position = 0;

        // internal map holding nodes grouped by its name
        Map<String, List<Node>> nodesByName = new HashMap<>();

        // loop through specified children of parent node
        for (int i = 0; i < length; i++) {
            // Every node must be a XAdES element with one of the given names, or the assertion
            // throws.
            Node item = p_nodes.item(i);

            // check specified node for its belonging to XAdES namespace (also check against proper names of target
            // nodes)
            DomUtil.assertNodeIsInNamespaceAndNamedOneOf(THROW_SIGNATURE_EXCEPTION, item,
                    SignatureNamespaces.XADES_1_3_2.uri(), p_localNamesInSequence);
            // node name
            String localName = item.getLocalName();

            // from index of current element until end of specific names
            while (position < p_localNamesInSequence.length) {
                // take current element name
                String potential = p_localNamesInSequence[position];
                // if they are not matching go to next element name
                if (!potential.equals(localName)) {
                    // position only moves forward, so nodes must follow the order of the names,
                    // and repeats of the current name are allowed. With names A, B, the nodes A,
                    // A, B give A=[A, A] and B=[B]. The nodes A, B, A push position past the end
                    // on the last A, which is rejected below.
                    position++;
                    continue;
                }
                // take gathered nodes with given name string
                List<Node> gathered = nodesByName.get(localName);
                // if there are none
                if (gathered == null) {
                    // create new list of nodes
                    gathered = new ArrayList<>();
                    // and add it to internal node gathering map
                    nodesByName.put(localName, gathered);
                }
                // add current child to gathered nodes with its name
                gathered.add(item);

                // node found, continue with next child
                break;
            }
            // no name is left for this node: it comes after a node of a later name
            if (position == p_localNamesInSequence.length) {
                SignatureException signatureException = new SignatureException(new MarshalException("element: '"
                        + localName + "' is out of the order: " + Arrays.toString(p_localNamesInSequence)));
                LOG.throwing(CLASS_NAME, GATHER_XADES_NODES_IN_SEQUENCE_METHOD_NAME, signatureException);
                throw signatureException;
            }
        }

        // create possible return collection of gathered nodes
        Map<String, Node[]> ret = new HashMap<>();

        // and fill it with internal data, transformed
        for (final Map.Entry<String, List<Node>> entry : nodesByName.entrySet()) {
            // get key from entry
            String key = entry.getKey();
            // get gathered values from entry

            List<Node> gathered = entry.getValue();
            // transform them to array

            Node[] ary = gathered.toArray(new Node[gathered.size()]);
            // add transformed entry into returning collection
            ret.put(key, ary);
        }
        LOG.exiting(CLASS_NAME, GATHER_XADES_NODES_IN_SEQUENCE_METHOD_NAME, ret);
        return Collections.unmodifiableMap(ret);
    }

    /**
     * Returns the single node of provided array, null for null array, or throws signature exception.
     *
     * @param p_nodes nodes to check
     * @return one node from set
     */
    protected Node one(Node... p_nodes) {
        if (p_nodes == null) {
            LOG.exiting(CLASS_NAME, ONE_METHOD_NAME, null);
            return null;
        }
        // Any length other than one throws, including an empty array.
        if (p_nodes.length != 1) {
            SignatureException signatureException = new SignatureException(new MarshalException("found more than one elements in: "
                    + Arrays.asList(p_nodes)));
            LOG.throwing(CLASS_NAME, ONE_METHOD_NAME, signatureException);
            throw signatureException;
        }
        LOG.exiting(CLASS_NAME, ONE_METHOD_NAME, p_nodes[0]);
        return p_nodes[0];
    }

    private static final String ONE_METHOD_NAME = "one";

    /**
     * Returns the single node of provided list, null for null list, or throws signature exception.
     *
     * @param p_nodes nodes to check
     * @return one node from set
     */
    protected Node one(NodeList p_nodes) {
        if (p_nodes == null) {
            LOG.exiting(CLASS_NAME, ONE_METHOD_NAME, null);
            return null;
        }
        // Unlike one(Node...), an empty list throws here instead of being treated as absent.
        if (p_nodes.getLength() == 0) {
            SignatureException signatureException = new SignatureException(new MarshalException("expected 1 element in: "
                    + p_nodes + ", found none"));
            LOG.throwing(CLASS_NAME, ONE_METHOD_NAME, signatureException);
            throw signatureException;
        }
        if (p_nodes.getLength() > 1) {
            SignatureException signatureException = new SignatureException(new MarshalException("found more than one elements in: "
                    + p_nodes));
            LOG.throwing(CLASS_NAME, ONE_METHOD_NAME, signatureException);
            throw signatureException;
        }
        Node ret = p_nodes.item(0);
        LOG.exiting(CLASS_NAME, ONE_METHOD_NAME, ret);
        return ret;

    }

    /**
     * Method that tells if this unmarshaller supports provided node.
     * 
     * @param p_node node to test
     * 
     * @return true if this unmarshaller supports given node, false otherwise
     */
    @Override
    public final boolean supports(Node p_node) {
        String namespaceURI = p_node.getNamespaceURI();
        String nodeName = p_node.getLocalName();

        // A node without a namespace gives null, which never matches.
        boolean matchesNamespace = SignatureNamespaces.XADES_1_3_2.uri().equals(namespaceURI);

        boolean matchesName = m_nodeName.equals(nodeName);
        // This is evaluated before the combined test, so additionalSupportChecks runs even when
        // the name or namespace has already failed.
        final boolean additionalChecks = additionalSupportChecks(p_node);
        LOG.log(Level.FINE, "matches namespace: {0}, matches name: {1}, additional checks: {2}", new Object[] {
                matchesNamespace, matchesName, additionalChecks });
        if (matchesNamespace && matchesName && additionalChecks) {
            return true;
        }

        return false;
    }

}
