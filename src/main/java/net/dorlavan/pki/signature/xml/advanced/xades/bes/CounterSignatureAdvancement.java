package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.CanonicalizationMethod;

import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.ReferenceBuilder;
import net.dorlavan.pki.signature.xml.SignatureBuilder;
import net.dorlavan.pki.signature.xml.SignatureContext;
import net.dorlavan.pki.signature.xml.SignatureFactory;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancedSignatureContext;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancementUnmarshaller;
import net.dorlavan.pki.signature.xml.advanced.xades.UnsignedDataObjectAdvancement;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of signature advancement for
 * <code>xades:CounterSignature</code> element.
 * <p>
 * The <code>CounterSignature</code> element is meant to be an unsigned
 * signature property.
 * 
 * @see CounterSignature
 * 
 */
public final class CounterSignatureAdvancement implements UnsignedDataObjectAdvancement {

    /** Init method name. */
    private static final String INIT_METHOD_NAME = "<init>";

    /** Class name. */
    private static final String CLASS_NAME = CounterSignatureAdvancement.class.getName();

    /** Class logger. */
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Reference type of the reference to the countersigned signature value. */
    public static final String COUNTER_SIGNATURE_REFERENCE_TYPE = "http://uri.etsi.org/01903#CountersignedSignature";

    /** Counter signature builder. */
    private final SignatureBuilder m_counterSignatureBuilder;

    /** Reference digest algorithm. */
    private String m_referenceDigestAlgorithm;

    /**
     * Creates unmarshaller object usable for unmarshalling counter signatures.
     * 
     * @see CounterSignatureUnmarshaller
     *
     * @return unmarshaller usable for counter signatures
     */
    public static AdvancementUnmarshaller unmarshaller() {
        return new CounterSignatureUnmarshaller();
    }

    /**
     * Public constructor.
     * 
     * @param p_counterSignatureBuilder signature payload represented as signature builder
     */
    public CounterSignatureAdvancement(final SignatureBuilder p_counterSignatureBuilder) {
        LOG.entering(CLASS_NAME, INIT_METHOD_NAME, p_counterSignatureBuilder);

        m_counterSignatureBuilder = p_counterSignatureBuilder;

        LOG.exiting(CLASS_NAME, INIT_METHOD_NAME);
    }

    /**
     * Public constructor with reference digest algorithm for
     * <code>ds:Reference</code> element.
     * 
     * @param p_counterSignatureBuilder signature payload represented as signature builder
     * @param p_referenceDigestAlgorithm digest algorithm name
     */
    public CounterSignatureAdvancement(final SignatureBuilder p_counterSignatureBuilder,
                                       final String p_referenceDigestAlgorithm) {
        LOG.entering(CLASS_NAME, INIT_METHOD_NAME, new Object[] { p_counterSignatureBuilder,
                                                                  p_referenceDigestAlgorithm });

        m_counterSignatureBuilder = p_counterSignatureBuilder;
        m_referenceDigestAlgorithm = p_referenceDigestAlgorithm;

        LOG.exiting(CLASS_NAME, INIT_METHOD_NAME);
    }

    /** {@inheritDoc} */
    @Override
    public void advance(final AdvancedSignatureContext p_advancedSignatureContext, final SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "advance", new Object[] { p_advancedSignatureContext,
                                                           p_context });

        final Document doc = p_context.getSignatureDocument();
        final Element counterSignature = SignatureNamespaces.XADES_1_3_2.element(doc, "CounterSignature");
        // Same-document reference to the SignatureValue being countersigned. For example,
        // identifier "sig-1-value" gives "#sig-1-value".
        final String signatureValueUri = "#" + p_context.getSignatureValueIdentifier();

        // Exclusive canonicalisation with comments is applied to the signature value before
        // digesting.
        final ReferenceBuilder referenceBuilder = SignatureFactory.newReferenceBuilder()
                .ofType(COUNTER_SIGNATURE_REFERENCE_TYPE).references(signatureValueUri)
                .withTransformations(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS);

        // The reference builder's digest algorithm is overridden only when one was given.
        if (m_referenceDigestAlgorithm != null) {
            referenceBuilder.withDigestAlgorithm(m_referenceDigestAlgorithm);
        }

        final Reference signatureValueReference = referenceBuilder.build();

        LOG.log(Level.FINE, "created signature value reference: {0}", signatureValueReference);

        // The reference to the countersigned value is added to the counter-signature builder
        // before the signature is placed under the CounterSignature element.
        m_counterSignatureBuilder
                .addReference(signatureValueReference)
                .asChildOf(counterSignature);

        // Added as an unsigned property, so it is not covered by the signature it countersigns.
        p_advancedSignatureContext.addUnsignedSignatureProperty(counterSignature);
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "added signature property: {0}", DomUtil.toString(counterSignature));
        }

        LOG.exiting(CLASS_NAME, "advance");
    }

    /** {@inheritDoc} */
    @Override
    public int order() {
        return 0;
    }

}
