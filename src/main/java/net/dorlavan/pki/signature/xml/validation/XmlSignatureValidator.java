/*
 * Validates one XmlDsigSignature in a fixed order. First the SignatureValue, then each SignedInfo
 * reference with its digest algorithm checked against the policy, then the signer certificate from
 * the KeySelectorResult, and last the optional advanced validator. Every outcome is collected on a
 * DefaultSignatureValidationContext that is returned as the result. A false check only adds a
 * rejection, and validation goes on. If the core checks throw, the method returns at once,
 * skipping the signer and advanced checks. Only a non-XmlDsigSignature argument comes out as an
 * exception.
 */
package net.dorlavan.pki.signature.xml.validation;

import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import net.dorlavan.pki.certificate.validation.CertificateValidator;
import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.XmlDsigSignature;
import net.dorlavan.pki.signature.xml.keyselection.KeyInfoKeySelector;
import net.dorlavan.pki.signature.xml.keyselection.KeyInfoUtil;
import net.dorlavan.pki.signature.xml.keyselection.KeySelectorResultWithX509Data;
import net.dorlavan.pki.signature.xml.validation.advanced.AdvancedSignatureValidator;

/**
 * Validates XML-DSig signatures: the signature value with the key found in KeyInfo, each
 * reference, the digest algorithms against the algorithm policy, the signer certificate, and the
 * advanced properties when an advanced validator is given.
 */
final class XmlSignatureValidator implements SignatureValidator {

    private static final String CLASS_NAME = XmlSignatureValidator.class.getName();

    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Without it a Reference keeps no dereferenced data, and the advanced validators need it. */
    private static final String CACHE_REFERENCE_PROPERTY = "javax.xml.crypto.dsig.cacheReference";

    private final CertificateValidator m_certificateValidator;

    private final AlgorithmPolicy m_algorithmPolicy;

    private final AdvancedSignatureValidator m_advancedSignatureValidator;

    XmlSignatureValidator(final CertificateValidator p_certificateValidator, final AlgorithmPolicy p_algorithmPolicy,
            final AdvancedSignatureValidator p_advancedSignatureValidator) {
        m_certificateValidator = p_certificateValidator;
        m_algorithmPolicy = p_algorithmPolicy;
        m_advancedSignatureValidator = p_advancedSignatureValidator;
    }

    @Override
    public SignatureValidationResult validate(final Signature p_signature) {
        LOG.entering(CLASS_NAME, "validate", p_signature);
        if (!(p_signature instanceof XmlDsigSignature)) {
            throw new IllegalArgumentException("only XmlDsigSignature signatures are supported");
        }
        final XmlDsigSignature xmlDsigSignature = (XmlDsigSignature) p_signature;
        final XMLSignature xmlSignature = xmlDsigSignature.implementation();
        // KeyInfoKeySelector supplies the validation key; the signature node is the context's
        // starting node.
        final DOMValidateContext validateContext = new DOMValidateContext(new KeyInfoKeySelector(), p_signature.getSignature());
        validateContext.setProperty(CACHE_REFERENCE_PROPERTY, Boolean.TRUE);
        // References are resolved by the signature's own dereferencer, not the factory default.
        validateContext.setURIDereferencer(xmlDsigSignature.uriDereferencer());
        // The wrapper shares validateContext, so references it passes on, those not starting with
        // "#", use the same dereferencer.
        final DefaultSignatureValidationContext context =
                new DefaultSignatureValidationContext(p_signature.getSignature(), validateContext, m_algorithmPolicy);
        try {
            // A bad value is recorded and the references are still checked, so one result can list
            // several failures.
            if (!xmlSignature.getSignatureValue().validate(validateContext)) {
                context.reject("signature.invalid.value");
            }
            for (final Reference reference : xmlSignature.getSignedInfo().getReferences()) {
                // With caching on, each reference keeps its dereferenced data for the advanced
                // validator, whether or not its digest matched.
                if (!reference.validate(validateContext)) {
                    context.reject("signature.invalid.reference", reference.getURI());
                }
                final String digestAlgorithm = reference.getDigestMethod().getAlgorithm();
                // The policy check does not depend on the digest being correct. Under the default
                // policy a reference with a matching DigestMethod.SHA1 digest is still rejected,
                // with its URI, the algorithm and the list of accepted algorithms.
                if (!m_algorithmPolicy.matchesDigestAlgorithm(digestAlgorithm)) {
                    context.reject("signature.invalid.algorithm.digest", reference.getURI(), digestAlgorithm,
                            m_algorithmPolicy.digestAlgorithmPolicy());
                }
            }
        } catch (final XMLSignatureException | SignatureException | IllegalArgumentException e) {
            // String.valueOf turns a null message into "null". The single rejection makes the
            // early-returned result INVALID.
            LOG.log(Level.WARNING, "unable to validate signature", e);
            context.reject("signature.invalid.validation", String.valueOf(e.getMessage()));
            LOG.exiting(CLASS_NAME, "validate", context);
            return context;
        }
        // Runs even after rejections above, so a certificate result is recorded whenever the core
        // checks did not throw.
        validateSigner(xmlSignature, context);
        // With no advanced validator, the XAdES properties are not checked at all.
        if (m_advancedSignatureValidator != null) {
            try {
                m_advancedSignatureValidator.validate(p_signature, context);
            } catch (final SignatureException | IllegalArgumentException | IllegalStateException e) {
                LOG.log(Level.WARNING, "unable to validate advanced signature properties", e);
                // Only these three exception types are turned into a rejection, and the signer
                // result already recorded is kept.
                context.reject("signature.invalid.advanced", String.valueOf(e.getMessage()));
            }
        }
        LOG.exiting(CLASS_NAME, "validate", context);
        return context;
    }

    private void validateSigner(final XMLSignature p_xmlSignature, final DefaultSignatureValidationContext p_context) {
        final KeySelectorResult keySelectorResult = p_xmlSignature.getKeySelectorResult();
        // A null result also fails this test. Without a certificate the outcome can be at best
        // INCOMPLETE.
        if (!(keySelectorResult instanceof KeySelectorResultWithX509Data)) {
            LOG.warning("no signer certificate in KeyInfo, the signer cannot be validated");
            p_context.markAsIncomplete();
            return;
        }
        final X509Certificate signerCertificate = ((KeySelectorResultWithX509Data) keySelectorResult).getCertificate();
        // Every certificate found in KeyInfo is passed along with the signer certificate to build
        // its chain.
        final X509Certificate[] certificates = KeyInfoUtil.gatherCertificatesFromKeyInfo(p_xmlSignature.getKeyInfo());
        // The certificate validity then maps onto the signature: INVALID adds its errors, and
        // anything but VALID marks the result incomplete.
        p_context.setCertificateValidationResult(m_certificateValidator.validate(signerCertificate, certificates));
    }
}
