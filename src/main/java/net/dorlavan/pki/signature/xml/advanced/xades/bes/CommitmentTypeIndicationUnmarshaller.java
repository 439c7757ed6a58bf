package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;

import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.UnmarshallerContext;
import net.dorlavan.pki.signature.xml.advanced.CommitmentTypeIndication;
import net.dorlavan.pki.signature.xml.advanced.ObjectIdentifier;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.xades.AbstractUnmarshaller;
import net.dorlavan.pki.signature.xml.util.ObjectIdentifierUtil;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of {@link AbstractUnmarshaller} that unmarshalls
 * <code>xades:CommitmentTypeIndication</code> element into a
 * {@link CommitmentTypeIndication} object.
 * <p>
 * Elements are unmarshalled in the following way:
 * <dl>
 * <dt>CommitmentTypeId</dt>
 * <dd>unmarshalled to the commitment type</dd>
 * 
 * <dt>AllSignedDataObjects</dt>
 * <dd>
 * if present, the indication applies to all references and no references are
 * given</dd>
 * 
 * <dt>ObjectReference</dt>
 * <dd>resolved to the references that this ObjectReference is referencing.
 * If <code>AllSignedDataObjects</code> is present, then this list is not used.
 * </dd>
 * 
 * <dt>CommitmentTypeQualifiers</dt>
 * <dd>unmarshalled to the commitment type qualifiers
 * </dd>
 * </dl>
 * 
 * @see CommitmentTypeIndication
 * 
 */
public final class CommitmentTypeIndicationUnmarshaller extends AbstractUnmarshaller {

    /** Gather <code>ObjectReference</code> method name. */
    private static final String GATHER_OBJECT_REFERENCE_METHOD_NAME = "gatherObjectReference";

    /** Fully qualified class name. */
    private static final String CLASS_NAME = CommitmentTypeIndicationUnmarshaller.class.getName();

    /** Class logger. */
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Default constructor. */
    public CommitmentTypeIndicationUnmarshaller() {
        super("CommitmentTypeIndication");
    }

    /**
     * Creates {@link Property} from given commitment type indication components.
     * 
     * @param p_commitmentType commitment type indication type
     * @param p_allReferences includes all references
     * @param p_commitmentReferences list of references for this commitment type indication, should not be empty if allReferences is false
     * @param p_commitmentTypeQualifiers unmarshlled commitment type indication qualifiers
     * 
     * @return represented {@link CommitmentTypeIndication} instance
     */
    protected Property createCommitmentTypeIndication(final ObjectIdentifier p_commitmentType,
            final boolean p_allReferences, final List<Reference> p_commitmentReferences,
            final List<Element> p_commitmentTypeQualifiers) {

        // Builds the CommitmentTypeIndication. AllSignedDataObjects takes precedence: when it is
        // present, any resolved references are ignored. Otherwise at least one reference is
        // required, or a SignatureException wrapping a MarshalException is thrown.
        LOG.entering(CLASS_NAME, "createCommitmentTypeIndication", new Object[] { p_commitmentType, p_allReferences,
                p_commitmentReferences, p_commitmentTypeQualifiers });

        // The CommitmentTypeIndication constructors take arrays, so the lists are copied into
        // arrays of exact size.
        final Element[] qualifiers = p_commitmentTypeQualifiers.toArray(new Element[p_commitmentTypeQualifiers.size()]);
        final Reference[] references = p_commitmentReferences.toArray(new Reference[p_commitmentReferences.size()]);

        CommitmentTypeIndication commitmentTypeIndication;
        if (p_allReferences) {
            commitmentTypeIndication = new CommitmentTypeIndication(p_commitmentType, qualifiers);
        } else if (references.length != 0) {
            commitmentTypeIndication = new CommitmentTypeIndication(p_commitmentType, references, qualifiers);
        } else {
            // Neither AllSignedDataObjects nor any ObjectReference was present.
            LOG.warning("all references is not present, nor a signle reference is present");
            final SignatureException signatureException = new SignatureException(
                    new MarshalException("expecting either AllSignedDataObjects element or ObjectReference's, but found neither"));
            LOG.throwing(CLASS_NAME, "createCommitmentTypeIndication", signatureException);
            throw signatureException;
        }

        LOG.exiting(CLASS_NAME, "createCommitmentTypeIndication", commitmentTypeIndication);

        return commitmentTypeIndication;
    }

    /**
     * Gathers qualifiers for commitment type indication into a list.
     * 
     * @param p_item <code>qualifier</code> node
     * 
     * @return list of elements represented by given node
     */
    protected List<Element> gatherCommitmentTypeQualifiers(final Node p_item) {
        LOG.entering(CLASS_NAME, "gatherCommitmentTypeQualifiers", p_item);

        final List<Element> ret;

        // A null node means CommitmentTypeQualifiers was absent. This yields an immutable empty
        // list, so callers must not add to the result.
        if (p_item == null) {
            LOG.exiting(CLASS_NAME, "gatherCommitmentTypeQualifiers", "[]");
            return Collections.emptyList();
        }
        
        
        ret = new ArrayList<Element>();
        final NodeList qualifiers = p_item.getChildNodes();
        final int qualifiersLength = qualifiers.getLength();
        for (int i = 0; i < qualifiersLength; i++) {
            final Node qualifier = qualifiers.item(i);
            // Whitespace text, comments and other non-element children between qualifiers are
            // skipped. Each CommitmentTypeQualifier wraps the qualifier as the advancement wrote it,
            // and the element children of the wrapper are the qualifiers.
            for (Node child = qualifier.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "adding qualifier: {0}", DomUtil.toString(child));
                }
                // Elements are returned as found, still attached to the signature document, not
                // copied.
                ret.add((Element) child);
            }
        }

        LOG.exiting(CLASS_NAME, "gatherCommitmentTypeQualifiers", ret);

        return ret;
    }

    /**
     * Gathers <code>ObjectReference</code>s into a list of references.
     * 
     * @param p_nodes <code>ObjectReference</code>s to be unmarshalld
     * @param p_context used for resolving references from object reference elements
     * 
     * @return list of references unmarshalld from object reference nodes
     */
    protected List<Reference> gatherObjectReference(final Node[] p_nodes, final UnmarshallerContext p_context) {
        LOG.entering(CLASS_NAME, GATHER_OBJECT_REFERENCE_METHOD_NAME, new Object[] { p_nodes, p_context });

        final List<Reference> ret;

        // A null array means no ObjectReference was present. The empty list is then rejected by
        // createCommitmentTypeIndication unless AllSignedDataObjects is present.
        if (p_nodes == null) {
            LOG.exiting(CLASS_NAME, GATHER_OBJECT_REFERENCE_METHOD_NAME, "[]");
            return Collections.emptyList();
        }
        
        ret = new ArrayList<Reference>();
        for (final Node node : p_nodes) {
            // Whitespace around the value, which xsd:anyURI collapses, is trimmed. A value like
            // "#ref-1" parses as a fragment-only URI.
            final String referenceText = node.getTextContent().trim();
            final URI referenceUri;
            try {
                referenceUri = new URI(referenceText);
            } catch (final URISyntaxException e) {
                LOG.log(Level.WARNING, "unable to parse object reference uri: ''{0}''", referenceText);
                final SignatureException signatureException = new SignatureException(
                        new MarshalException("unable to parse reference: " + referenceText, e));
                LOG.throwing(CLASS_NAME, GATHER_OBJECT_REFERENCE_METHOD_NAME, signatureException);
                throw signatureException;
            }
            final Signature signature = p_context.getSignature();
            final Reference reference = findReference(referenceUri, signature);
            ret.add(reference);
        }

        LOG.exiting(CLASS_NAME, GATHER_OBJECT_REFERENCE_METHOD_NAME, ret);

        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public Property unmarshal(final UnmarshallerContext p_context, final Node p_node) {
        LOG.entering(CLASS_NAME, "unmarshal", new Object[] { p_context, p_node });

        final Property ret;

        final NodeList childNodes = p_node.getChildNodes();

        // Names are given in the order the advancement writes the children.
        final Map<String, Node[]> nodes = gatherXadesNodesInSequence(childNodes, "CommitmentTypeId",
                "AllSignedDataObjects", "ObjectReference", "CommitmentTypeQualifiers");

        final ObjectIdentifier commitmentType = ObjectIdentifierUtil
                .parseFrom((Element) one(nodes.get("CommitmentTypeId")));

        // Only presence matters. The content of AllSignedDataObjects is not read.
        final boolean allReferences = nodes.containsKey("AllSignedDataObjects");

        // ObjectReferences are resolved even when AllSignedDataObjects is present, so an
        // unparsable reference still throws although the list is then ignored.
        final List<Reference> commitmentReferences = gatherObjectReference(nodes.get("ObjectReference"), p_context);

        final List<Element> commitmentTypeQualifiers = gatherCommitmentTypeQualifiers(one(nodes
                .get("CommitmentTypeQualifiers")));

        ret = createCommitmentTypeIndication(commitmentType, allReferences, commitmentReferences,
                commitmentTypeQualifiers);

        LOG.exiting(CLASS_NAME, "unmarshal", ret);

        return ret;
    }

}
