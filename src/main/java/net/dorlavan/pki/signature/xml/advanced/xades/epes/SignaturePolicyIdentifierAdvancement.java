/*
 * Adds a SignaturePolicyIdentifier element in the XAdES namespace to the signed signature
 * properties of a signature. advance asks createSignaturePolicyIdentifierElement for the element,
 * which picks its content by policy type. An implied policy gives an empty SignaturePolicyImplied.
 * An explicit policy gives a SignaturePolicyId holding the policy's object identifier, its hash
 * and any URI or user notice qualifiers. The hash is either the digest stored in the policy or one
 * computed over the policy document, which the inherited helpers fetch with the signature context
 * acting as dereferencer; the policy and optional digest method live in final fields set only in
 * the constructor.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.epes;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.DigestMethod;

import net.dorlavan.pki.signature.xml.SignatureContext;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.advanced.DigestAlgorithmAndValue;
import net.dorlavan.pki.signature.xml.advanced.ObjectIdentifier;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicy;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicyQualifier;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicyUri;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicyUserNotice;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancedSignatureContext;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancementUnmarshaller;
import net.dorlavan.pki.signature.xml.advanced.xades.SignedSignaturePropertyAdvancement;
import net.dorlavan.pki.signature.xml.util.DigestAlgorithmAndValueUtil;
import net.dorlavan.pki.signature.xml.util.ObjectIdentifierUtil;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES signature policy identifier advancement.
 * 
 */
public final class SignaturePolicyIdentifierAdvancement extends AbstractSignaturePolicyIdentifierBase
    implements SignedSignaturePropertyAdvancement {

    private static final String CLASS_NAME = SignaturePolicyIdentifierAdvancement.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Signature policy. */
    private final SignaturePolicy m_signaturePolicy;

    /** Digest method, when digesting signature policy. */
    private final DigestMethod m_digestMethod;

    /** Get unmarshaller for this advancement. */
    public static AdvancementUnmarshaller unmarshaller() {
        // Returns a new unmarshaller instance on each call.
        return new SignaturePolicyIdentifierUnmarshaller();
    }

    /**
     * Create advancement with signature policy implied to true and no signature policy digestion
     * will be performed.
     */
    public SignaturePolicyIdentifierAdvancement() {
        // SignaturePolicy.implied() makes advance write an empty SignaturePolicyImplied element,
        // so no policy document is fetched or digested.
        this(SignaturePolicy.implied());
    }

    /**
     * Create advancement with specified signature policy.
     * @param p_signaturePolicy {@link SignaturePolicy} to be used with this advancement.
     */
    public SignaturePolicyIdentifierAdvancement(final SignaturePolicy p_signaturePolicy) {
        // A null digest algorithm leaves m_digestMethod null, and createSigPolicyHash then falls
        // back to the context's default digest method when it hashes.
        this(p_signaturePolicy, null);
    }

    /**
     * Create advancement with specified signature policy and digest method to use when digesting
     * signature policy.
     * @param p_signaturePolicy {@link SignaturePolicy} to be used with this advancement.
     * @param p_digestAlgorithm digest algorithm to use when digesting signature policy. If null,
     *        then default digest algorithm is used.
     */
    public SignaturePolicyIdentifierAdvancement(final SignaturePolicy p_signaturePolicy,
        final String p_digestAlgorithm) {
        LOG.entering(CLASS_NAME, "<init>", new Object[] {p_signaturePolicy, p_digestAlgorithm});

        m_signaturePolicy = p_signaturePolicy;

        if (p_digestAlgorithm == null) {
            m_digestMethod = null;
        } else {
            // The algorithm string is turned into a DigestMethod once, through the inherited
            // digestMethod helper, and reused by every later advance call.
            m_digestMethod = digestMethod(p_digestAlgorithm);
        }

        LOG.exiting(CLASS_NAME, "<init>");
    }

    /** {@inheritDoc} */
    @Override
    public void advance(final AdvancedSignatureContext p_advancedSignatureContext,
        final SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "advance", new Object[] {p_advancedSignatureContext, p_context});

        // The new element is created by the signature's own document, as DOM requires of nodes
        // that will be inserted into that document's tree.
        final Document doc = p_context.getSignatureDocument();
        final Element signaturePolicyIdentifier = createSignaturePolicyIdentifierElement(doc,
            p_context);

        p_advancedSignatureContext.addSignedSignaturePropertyElement(signaturePolicyIdentifier);

        // The level check avoids serializing the element with DomUtil.toString unless FINER
        // logging is on.
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "added signature property: {0}",
                DomUtil.toString(signaturePolicyIdentifier));
        }

        LOG.exiting(CLASS_NAME, "advance");
    }

    /** Create explicit signature policy element. */
    protected Element createExplicitSignaturePolicy(final Document p_doc,
        final SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "createExplicitSignaturePolicy", new Object[] {p_doc, p_context});

        // <xades:SignaturePolicyId>
        final Element signaturePolicyId = SignatureNamespaces.XADES_1_3_2.element(p_doc,
            "SignaturePolicyId");
        // <xades:SigPolicyId>
        final Element sigPolicyId = createSigPolicyId(p_doc);

        // Children are appended as SigPolicyId, SigPolicyHash, then SigPolicyQualifiers, and this
        // append order fixes their order in the output.
        signaturePolicyId.appendChild(sigPolicyId);

        // <xades:SigPolicyHash>
        final Element sigPolicyHash = createSigPolicyHash(p_doc, p_context);

        signaturePolicyId.appendChild(sigPolicyHash);

        final SignaturePolicyQualifier[] policyQualifiers = m_signaturePolicy.getPolicyQualifiers();

        // SigPolicyQualifiers is left out only when the policy has no qualifiers at all; if every
        // qualifier is of another type, an empty SigPolicyQualifiers element is still added.
        if (policyQualifiers.length != 0) {
            // <xades:SigPolicyQualifiers>
            final Element sigPolicyQualifiers =
                createSigPolicyQualifiers(p_doc, policyQualifiers);

            signaturePolicyId.appendChild(sigPolicyQualifiers);
        }

        LOG.exiting(CLASS_NAME, "createExplicitSignaturePolicy", signaturePolicyId);
        return signaturePolicyId;
    }

    /**
     * Create a XAdES SignaturePolicyIdentifier DOM element.
     * @param p_doc {@link Document} to be used when creating {@link org.w3c.dom.Element Elements}.
     * @param p_context {@link SignatureContext}.
     * @return {@link org.w3c.dom.Element Element}
     */
    protected Element createSignaturePolicyIdentifierElement(final Document p_doc,
        final SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "createSignaturePolicyIdentifierElement", new Object[] {p_doc,
            p_context});

        final SignaturePolicy.SignaturePolicyType signaturePolicyType = m_signaturePolicy.getType();

        // <xades:SignaturePolicyIdentifier>
        final Element signaturePolicyIdentifier = SignatureNamespaces.XADES_1_3_2.element(p_doc,
            "SignaturePolicyIdentifier");
        final Element signaturePolicy;

        // Any type other than implied or explicit, including null, falls through to the
        // IllegalArgumentException below, before the outer element gets a child.
        if (signaturePolicyType == SignaturePolicy.SignaturePolicyType.implied) {
        // <xades:SignaturePolicyImplied>
            signaturePolicy = createSignaturePolicyImplied(p_doc);
        } else if (signaturePolicyType == SignaturePolicy.SignaturePolicyType.explicit) {
            signaturePolicy = createExplicitSignaturePolicy(p_doc, p_context);
        } else {
            LOG.log(Level.WARNING, "unsupported signature policy type: {0}", signaturePolicyType);

            final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
                new StringBuilder("unsupported signature policy type: ")
                    .append(signaturePolicyType)
                    .toString());

            LOG.throwing(CLASS_NAME, "createSignaturePolicyIdentifierElement",
                illegalArgumentException);
            throw illegalArgumentException;
        }

        signaturePolicyIdentifier.appendChild(signaturePolicy);
        LOG.exiting(CLASS_NAME, "createSignaturePolicyIdentifierElement", signaturePolicyIdentifier);

        return signaturePolicyIdentifier;
    }

    /** Create <code>&lt;xades:SignaturePolicyImplied /&gt;</code> element. */
    protected Element createSignaturePolicyImplied(final Document p_doc) {
        LOG.entering(CLASS_NAME, "createSignaturePolicyImplied", p_doc);

        // <xades:SignaturePolicyImplied />
        final Element ret = SignatureNamespaces.XADES_1_3_2.element(p_doc,
            "SignaturePolicyImplied");

        LOG.exiting(CLASS_NAME, "createSignaturePolicyImplied", ret);
        return ret;
    }

    /** Create <code>&lt;xades:SigPolicyHash /&gt;</code> element. */
    protected Element createSigPolicyHash(final Document p_doc, final SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "createSigPolicyHash", new Object[] {p_doc, p_context});

        // <xades:SigPolicyHash>
        final Element sigPolicyHash = SignatureNamespaces.XADES_1_3_2.element(p_doc,
            "SigPolicyHash");
        // A digest stored in the policy takes precedence, and the policy document is fetched and
        // hashed only when it is null. For example, a policy built with a precomputed digest never
        // touches its URIs, while one without it is read from the first of its URIs that
        // dereferences.
        final DigestAlgorithmAndValue policyDigest = m_signaturePolicy.getPolicyDigest();

        if (policyDigest == null) {
            LOG.fine("digesting signature policy");

            // The signature context serves as the Dereferencer; a failure to fetch or canonicalize
            // the policy propagates out of advance as an exception.
            final InputStream toDigest = findPolicyStreamToDigest(m_signaturePolicy, p_context);
            // The digest method fixed at construction wins; otherwise the context's default is
            // used, so the same policy can be hashed differently under different contexts.
            final DigestMethod digestMethod = (m_digestMethod == null)
                ? p_context.defaultDigestMethod() : m_digestMethod;

            DigestAlgorithmAndValueUtil.createIn(toDigest, digestMethod, sigPolicyHash);
        } else {
            LOG.fine("using precomputed signature policy digest");

            DigestAlgorithmAndValueUtil.createIn(policyDigest, sigPolicyHash);
        }

        LOG.exiting(CLASS_NAME, "createSigPolicyHash", sigPolicyHash);
        return sigPolicyHash;
    }

    /** Create <code>&lt;xades:SigPolicyId /&gt;</code> element. */
    protected Element createSigPolicyId(final Document p_doc) {
        LOG.entering(CLASS_NAME, "createSigPolicyId", p_doc);

        // <xades:SigPolicyId>
        final Element sigPolicyId = SignatureNamespaces.XADES_1_3_2.element(p_doc, "SigPolicyId");
        final ObjectIdentifier objectIdentifier = m_signaturePolicy.getIdentifier();

        // The policy's object identifier is written inside SigPolicyId by ObjectIdentifierUtil.
        ObjectIdentifierUtil.createIn(objectIdentifier, sigPolicyId);
        LOG.exiting(CLASS_NAME, "createSigPolicyId", sigPolicyId);

        return sigPolicyId;
    }

    /** Create <code>&lt;xades:SigPolicyQualifiers /&gt;</code> element. */
    protected Element createSigPolicyQualifiers(final Document p_doc,
        final SignaturePolicyQualifier[] p_policyQualifiers) {
        LOG.entering(CLASS_NAME, "createSigPolicyQualifiers", new Object[] {p_doc,
            p_policyQualifiers});

        // <xades:SigPolicyQualifiers>
        final Element sigPolicyQualifiers = SignatureNamespaces.XADES_1_3_2.element(p_doc,
            "SigPolicyQualifiers");
        // Qualifiers other than URI and user notice are skipped without any log entry. Each URI
        // and each user notice gets a SigPolicyQualifier of its own.
        for (SignaturePolicyQualifier policyQualifier : p_policyQualifiers) {
            // <xades:SigPolicyQualifier>
            final Element sigPolicyQualifier = SignatureNamespaces.XADES_1_3_2.element(p_doc,
                "SigPolicyQualifier");

            // A SigPolicyQualifier element is made for every qualifier, but it is attached only in
            // the URI and user notice branches below.
            if (policyQualifier instanceof SignaturePolicyUri) {
                final URI uri = ((SignaturePolicyUri)policyQualifier).getUri();
                // <xades:SPURI>
                final Element spUri = SignatureNamespaces.XADES_1_3_2.element(p_doc, "SPURI");

                // The URI is written in its string form as the element text.
                spUri.setTextContent(uri.toString());
                sigPolicyQualifier.appendChild(spUri);
                sigPolicyQualifiers.appendChild(sigPolicyQualifier);

                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "created signature policy qualifier: {0}",
                        DomUtil.toString(spUri));
                }
            } else if (policyQualifier instanceof SignaturePolicyUserNotice) {
                final SignaturePolicyUserNotice userNotice = (SignaturePolicyUserNotice)
                    policyQualifier;
                // <xades:SPUserNotice>
                final Element spUserNotice = SignatureNamespaces.XADES_1_3_2.element(p_doc,
                    "SPUserNotice");
                final SignaturePolicyUserNotice.NoticeReference noticeReference =
                    userNotice.getNoticeReference();

                // NoticeRef is written only when the notice has a reference; a notice with only
                // explicit text gets just ExplicitText.
                if (noticeReference != null) {
                    // <xades:NoticeRef>
                    final Element noticeRef = SignatureNamespaces.XADES_1_3_2.element(p_doc,
                        "NoticeRef");
                    // <xades:Organization>
                    final Element organization = SignatureNamespaces.XADES_1_3_2.element(p_doc,
                        "Organization");

                    organization.setTextContent(noticeReference.getOrganization());
                    noticeRef.appendChild(organization);

                    // <xades:NoticeNumbers>
                    final Element noticeNumbers = SignatureNamespaces.XADES_1_3_2.element(p_doc,
                        "NoticeNumbers");

                    // NoticeNumbers is attached before it is filled, so it is present even when
                    // the array is empty; a reference with no numbers gives an empty NoticeNumbers
                    // after Organization.
                    noticeRef.appendChild(noticeNumbers);

                    final BigInteger[] noticeNumbersAry = noticeReference.getNoticeNumbers();

                    if (noticeNumbersAry.length != 0) {
                        for (BigInteger noticeNumber : noticeNumbersAry) {
                            // <xades:int>
                            final Element intElement = SignatureNamespaces.XADES_1_3_2.element(
                                p_doc, "int");

                            // Each number is written in decimal through BigInteger.toString, one
                            // int element per number, in array order.
                            intElement.setTextContent(noticeNumber.toString());
                            noticeNumbers.appendChild(intElement);
                        }

                        // Appending a node that is already a child moves it to the end;
                        // NoticeNumbers is already the last child of NoticeRef, so the order stays
                        // Organization, NoticeNumbers.
                        noticeRef.appendChild(noticeNumbers);
                    }

                    spUserNotice.appendChild(noticeRef);
                }

                // <xades:ExplicitText>
                final Element explicitText = SignatureNamespaces.XADES_1_3_2.element(p_doc,
                    "ExplicitText");

                // ExplicitText is always added, and it comes after NoticeRef when one is present.
                explicitText.setTextContent(userNotice.getExplicitText());
                spUserNotice.appendChild(explicitText);

                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "created signature policy qualifier: {0}",
                        DomUtil.toString(spUserNotice));
                }

                // The wrapper is attached only after its user notice content is complete.
                sigPolicyQualifier.appendChild(spUserNotice);
                sigPolicyQualifiers.appendChild(sigPolicyQualifier);
            }
        }

        return sigPolicyQualifiers;
    }

    /** Get order. */
    @Override
    public int order() {
        // Returns the constant 2 regardless of the policy or digest method.
        return 2;
    }
}
