/*
 * Reads a XAdES SignaturePolicyIdentifier DOM node into a SignaturePolicy property. unmarshal
 * first picks between the implied branch and the explicit SignaturePolicyId branch. For the
 * explicit branch it parses the optional SigPolicyId and SigPolicyHash through the utility
 * parsers, then hands the same child map to gatherSignaturePolicyQualifiers, which turns each
 * SigPolicyQualifier into a URI qualifier or a user-notice qualifier. Every child lookup goes
 * through the inherited gatherXadesNodesInSequence, whose map results are keyed by element name,
 * combined with one.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.epes;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;

import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.UnmarshallerContext;
import net.dorlavan.pki.signature.xml.advanced.DigestAlgorithmAndValue;
import net.dorlavan.pki.signature.xml.advanced.ObjectIdentifier;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicy;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicyQualifier;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicyUri;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicyUserNotice;
import net.dorlavan.pki.signature.xml.advanced.xades.AbstractUnmarshaller;
import net.dorlavan.pki.signature.xml.util.DigestAlgorithmAndValueUtil;
import net.dorlavan.pki.signature.xml.util.ObjectIdentifierUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XAdES signature policy unmarshallers of EPES signatures
 */
public final class SignaturePolicyIdentifierUnmarshaller extends AbstractUnmarshaller {

    /**
     * Logger will use this class
     */
    private static final String CLASS_NAME = SignaturePolicyIdentifierUnmarshaller.class.getName();

    /**
     * Logger for this class
     */
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Default constructor
     */
    public SignaturePolicyIdentifierUnmarshaller() {
        super("SignaturePolicyIdentifier");
    }

    /**
     * Gather all signature policy qualifiers from the xades signature policy node
     *
     * @param p_signaturePolicy sub nodes of the xades signature policy node
     * @return list of signature policy qualifiers, never null
     */
    protected List<SignaturePolicyQualifier> gatherSignaturePolicyQualifiers(Map<String, Node[]> p_signaturePolicy) {
        LOG.entering(CLASS_NAME, "gatherSignaturePolicyQualifiers", p_signaturePolicy);
        // Starts empty and is returned unchanged when SigPolicyQualifiers is absent, so unmarshal
        // always gets a list it can turn into an array, possibly of length zero.
        final List<SignaturePolicyQualifier> signaturePolicyQualifiers = new ArrayList<SignaturePolicyQualifier>();
        if (p_signaturePolicy.containsKey("SigPolicyQualifiers")) {
            LOG.fine("SignaurePolicy node contains SigPolicyQualifiers");
            final Node node = one(p_signaturePolicy.get("SigPolicyQualifiers"));
            final NodeList qualifierNodes = node.getChildNodes();
            // SPURI is tested before SPUserNotice, so a qualifier holding both yields only the
            // URI; a qualifier holding neither is skipped without error.
            for (Node qualifier : gatherXadesNodesInSequence(qualifierNodes, "SigPolicyQualifier")) {
                final Map<String, Node[]> supportedQualifiers = gatherXadesNodesInSequence(qualifier.getChildNodes(), "SPURI", "SPUserNotice");
                if (supportedQualifiers.containsKey("SPURI")) {
                    LOG.fine("SigPolicyQualifier contains SPURI");
                    final Node spUriNode = one(supportedQualifiers.get("SPURI"));
                    // Trimming lets indented or line-wrapped element text parse, since the URI
                    // constructor rejects leading or trailing spaces and newlines.
                    final String signaturePolicyUriValue = spUriNode.getTextContent().trim();
                    final URI signaturePolicyUri;
                    try {
                        signaturePolicyUri = new URI(signaturePolicyUriValue);
                    } catch (URISyntaxException e) {
                        LOG.log(Level.WARNING, "unable to parse signature policy URI: ''{0}''", signaturePolicyUriValue);
                        // The method declares no throws clause, so this SignatureException is
                        // unchecked; it wraps a MarshalException that keeps the parse error as its
                        // cause, and it is logged through throwing before it leaves the method.
                        final SignatureException signatureException =
                                new SignatureException(new MarshalException("unrecognized URI found in signature policy qualifier: '"
                                        + signaturePolicyUriValue + "'", e));
                        LOG.throwing(CLASS_NAME, "gatherSignaturePolicyQualifiers", signatureException);
                        throw signatureException;
                    }
                    final SignaturePolicyQualifier spUri = new SignaturePolicyUri(signaturePolicyUri);
                    LOG.log(Level.FINE, "adding qualifier: {0}", spUri);
                    signaturePolicyQualifiers.add(spUri);
                } else if (supportedQualifiers.containsKey("SPUserNotice")) {
                    LOG.fine("SigPolicyQualifier contains SPUserNotice");
                    final Node spUserNoticeNode = one(supportedQualifiers.get("SPUserNotice"));
                    final NodeList spUserNoticeNodes = spUserNoticeNode.getChildNodes();
                    final Map<String, Node[]> userNotices = gatherXadesNodesInSequence(spUserNoticeNodes, "NoticeRef", "ExplicitText");
                    // Stays null when NoticeRef is absent, so a user notice may carry only
                    // explicit text, only a reference, or neither.
                    SignaturePolicyUserNotice.NoticeReference reference = null;
                    if (userNotices.containsKey("NoticeRef")) {
                        final Node noticeRef = one(userNotices.get("NoticeRef"));
                        final NodeList noticeRefChildren = noticeRef.getChildNodes();
                        final Map<String, Node[]> noticeRefNodes = gatherXadesNodesInSequence(noticeRefChildren, "Organization", "NoticeNumbers");
                        // Inside a NoticeRef both Organization and NoticeNumbers are looked up
                        // unconditionally, unlike the optional checks used elsewhere in this
                        // method.
                        final Node organizationNode = one(noticeRefNodes.get("Organization"));
                        final Node noticeNumbersNode = one(noticeRefNodes.get("NoticeNumbers"));
                        // An empty NoticeNumbers gives no nodes (null).
                        final Node[] found = gatherXadesNodesInSequence(noticeNumbersNode.getChildNodes(), "int");
                        // With a zero-length array the loop below runs zero times, so the
                        // reference is built with an empty number array rather than null.
                        final Node[] numbers = found == null ? new Node[0] : found;
                        // Unlike the URI and the notice numbers, the organization text is kept as
                        // is, without trimming.
                        final String organizationValue = organizationNode.getTextContent();
                        final List<BigInteger> noticeNumbers = new ArrayList<BigInteger>();
                        for (Node number : numbers) {
                            // Surrounding whitespace, which xsd:integer collapses, is trimmed;
                            // non-decimal text makes BigInteger throw NumberFormatException, which
                            // is not wrapped in SignatureException. For example " 12" gives 12.
                            final BigInteger val = new BigInteger(number.getTextContent().trim());
                            noticeNumbers.add(val);
                        }
                        // Numbers keep document order; for example int elements 3 then 1 give the
                        // array {3, 1}.
                        reference = new SignaturePolicyUserNotice.NoticeReference(organizationValue,
                                noticeNumbers.toArray(new BigInteger[noticeNumbers.size()]));
                    }
                    String explicitText = null;
                    if (userNotices.containsKey("ExplicitText")) {
                        Node explicitTextNode = one(userNotices.get("ExplicitText"));
                        // Explicit text is also taken verbatim, including any surrounding
                        // whitespace.
                        explicitText = explicitTextNode.getTextContent();
                    }
                    final SignaturePolicyQualifier signaturePolicyUserNotice = new SignaturePolicyUserNotice(reference, explicitText);
                    LOG.log(Level.FINE, "adding qualifier: {0}", signaturePolicyUserNotice);
                    signaturePolicyQualifiers.add(signaturePolicyUserNotice);
                }
            }
        }
        LOG.exiting(CLASS_NAME, "gatherSignaturePolicyQualifiers");
        return signaturePolicyQualifiers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Property unmarshal(UnmarshallerContext p_context, Node p_node) {
        LOG.entering(CLASS_NAME, "unmarshal", new Object[] { p_context, p_node });
        final NodeList childNodes = p_node.getChildNodes();
        // Only these two choice children are gathered; any other child of the node is not
        // consulted here.
        final Map<String, Node[]> choiceNode = gatherXadesNodesInSequence(childNodes, "SignaturePolicyId", "SignaturePolicyImplied");
        // Checked first, so an implied marker short-circuits and any SignaturePolicyId sibling is
        // never read.
        if (choiceNode.containsKey("SignaturePolicyImplied")) {
            LOG.exiting(CLASS_NAME, "unmarshal", SignaturePolicy.implied());
            return SignaturePolicy.implied();
        }
        // Reaching here means the implied marker was absent, so the explicit SignaturePolicyId
        // branch is taken.
        final Node signaturePolicyIdNode = one(choiceNode.get("SignaturePolicyId"));
        final NodeList signaturePolicyNodes = signaturePolicyIdNode.getChildNodes();
        final Map<String, Node[]> signaturePolicy =
                gatherXadesNodesInSequence(signaturePolicyNodes, "SigPolicyId", "SigPolicyHash", "SigPolicyQualifiers");
        ObjectIdentifier identifier = null;
        if (signaturePolicy.containsKey("SigPolicyId")) {
            final Node node = one(signaturePolicy.get("SigPolicyId"));
            // The cast requires the DOM node to be an Element; identifier stays null when
            // SigPolicyId is missing.
            identifier = ObjectIdentifierUtil.parseFrom((Element) node);
        }
        DigestAlgorithmAndValue digestAlgorithmAndValue = null;
        if (signaturePolicy.containsKey("SigPolicyHash")) {
            final Node node = one(signaturePolicy.get("SigPolicyHash"));
            // Same pattern as the identifier: the hash is parsed only when present, otherwise the
            // digest stays null.
            digestAlgorithmAndValue = DigestAlgorithmAndValueUtil.parseFrom((Element) node);
        }
        // Qualifiers are parsed after id and hash, so a bad qualifier URI throws after those were
        // already parsed and no policy is returned.
        final List<SignaturePolicyQualifier> signaturePolicyQualifiers = gatherSignaturePolicyQualifiers(signaturePolicy);
        // The identifier and digest may be null here; the qualifier list is copied into an array
        // sized to its length, for example three qualifiers give a three-element array.
        final SignaturePolicy unmarshalledSignaturePolicy =
                new SignaturePolicy(identifier, digestAlgorithmAndValue,
                        signaturePolicyQualifiers.toArray(new SignaturePolicyQualifier[signaturePolicyQualifiers.size()]));
        LOG.exiting(CLASS_NAME, "unmarshal", unmarshalledSignaturePolicy);
        return unmarshalledSignaturePolicy;
    }
}
