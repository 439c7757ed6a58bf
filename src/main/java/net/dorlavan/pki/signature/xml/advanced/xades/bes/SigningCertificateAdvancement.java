package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.DigestMethod;

import net.dorlavan.pki.signature.xml.AbstractSignatureBase;
import net.dorlavan.pki.signature.xml.SignatureBuilder;
import net.dorlavan.pki.signature.xml.SignatureContext;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancedSignatureContext;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancementUnmarshaller;
import net.dorlavan.pki.signature.xml.advanced.xades.SignedSignaturePropertyAdvancement;
import net.dorlavan.pki.signature.xml.util.DigestAlgorithmAndValueUtil;
import net.dorlavan.pki.util.DomUtil;
import net.dorlavan.pki.util.Handle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the advancement and unmarshalling code of the
 * {@code xades:SigningCertificate} property.
 * 
 */
public final class SigningCertificateAdvancement extends AbstractSignatureBase implements SignedSignaturePropertyAdvancement {

    /**
     * Packages the certificate digest step as a callback, so its checked GeneralSecurityException
     * goes through Handle.forGeneralSecurityException and createCertElement does not have to
     * declare it.
     */
    private final class CreateDigestAlgorithmAndValue implements Handle.Callback<Void, GeneralSecurityException> {

        private final Element m_certDigest;
        private final DigestMethod m_digestMethod;
        private final X509Certificate m_signerCertificate;

        /**
         * Creates the digest method and value for a certificate.
         * 
         * @param p_certDigest node in which the result will be put
         * @param p_digestMethod the digest method to use
         * @param p_signerCertificate certificate whose digest is put inside the node
         */
        public CreateDigestAlgorithmAndValue(Element p_certDigest, DigestMethod p_digestMethod, X509Certificate p_signerCertificate) {
            super();

            m_certDigest = p_certDigest;
            m_digestMethod = p_digestMethod;
            m_signerCertificate = p_signerCertificate;
        }

        public Void perform() throws GeneralSecurityException {
            // The digest covers the whole DER encoding of the certificate from getEncoded, not
            // only its public key, and the result is written into the CertDigest element.
            DigestAlgorithmAndValueUtil.createIn(new ByteArrayInputStream(m_signerCertificate.getEncoded()), m_digestMethod, m_certDigest);

            return null;
        }
    }

    private static final String CLASS_NAME = SigningCertificateAdvancement.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Creates the unmarshaller for this type of signature property.
     * 
     * @return the unmarshaller for this signature property
     */
    public static AdvancementUnmarshaller unmarshaller() {
        return new SigningCertificateUnmarshaller();
    }

    private final String m_signingCertificateDigestAlgorithm;
    private final X509Certificate m_signerCertificate;
    private final X509Certificate[] m_chain;

    /**
     * Creates the advancement for the signer certificate and full certificate chain.
     * 
     * @param p_signingCertificateDigestAlgorithm the algorithm used to create the digest of certificate and to be put inside the
     *            {@code xades:SigningCertificate} element
     * @param p_signerCertificate the signer certificate (end entity certificate, not a CA certificate)
     * @param p_chain the certificate chain belonging to the signer certificate
     */
    public SigningCertificateAdvancement(String p_signingCertificateDigestAlgorithm, X509Certificate p_signerCertificate,
            X509Certificate... p_chain) {
        super();
        LOG.entering(CLASS_NAME, "<init>", new Object[] { p_signingCertificateDigestAlgorithm, p_signerCertificate, p_chain });

        m_signingCertificateDigestAlgorithm = p_signingCertificateDigestAlgorithm;
        m_signerCertificate = p_signerCertificate;
        // Copies the array so later changes to the caller's array cannot alter the chain; the
        // certificates themselves are shared. A null array throws NullPointerException here.
        m_chain = p_chain.clone();

        LOG.exiting(CLASS_NAME, "<init>");
    }

    /** {@inheritDoc} */
    public void advance(AdvancedSignatureContext p_advancedSignatureContext, SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "advance", new Object[] { p_advancedSignatureContext, p_context });

        // Resolved before any element is built, so a missing signer certificate fails with
        // IllegalArgumentException and adds nothing to the document.
        X509Certificate signerCertificate = signerCertificate(p_context);

        // create the SigningCertificate property
        Document doc = p_context.getSignatureDocument();
        Element signingCertificate = SignatureNamespaces.XADES_1_3_2.element(doc, "SigningCertificate");

        // create the Cert element for the signer certificate
        Element certElement = createCertElement(signerCertificate, doc);
        // The signer's Cert always comes first, followed by the chain certificates in array order;
        // that order is what ends up in the property.
        signingCertificate.appendChild(certElement);

        LOG.log(Level.FINE, "added signer certificate: {0}", signerCertificate);

        // create the Cert element for each certificate in the chain
        for (X509Certificate chainCert : m_chain) {
            Element chainCertElement = createCertElement(chainCert, doc);
            signingCertificate.appendChild(chainCertElement);

            LOG.log(Level.FINE, "added chain certificate: {0}", chainCert);
        }

        // add the signing certificate property to the advanced signature
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "added signature property: {0}", DomUtil.toString(signingCertificate));
        }

        // Added only after every Cert element is complete.
        p_advancedSignatureContext.addSignedSignaturePropertyElement(signingCertificate);

        // Only when the base signature had no certificate is the one from this advancement,
        // together with m_chain, passed to the builder. If the context already has one, m_chain is
        // not given to the builder.
        if (p_context.getSignerCertificate() == null) {
            // set the signer certificate in the base signature
            SignatureBuilder signatureBuilder = p_advancedSignatureContext.signatureBuilder();

            signatureBuilder.withCertificates(signerCertificate, m_chain);
        }

        LOG.exiting(CLASS_NAME, "advance");
    }

    protected Element createCertElement(X509Certificate p_certificate, Document p_doc) {
        LOG.entering(CLASS_NAME, "createCertElement", new Object[] { p_certificate, p_doc });

        // create the signer certificate reference
        Element certDigest = SignatureNamespaces.XADES_1_3_2.element(p_doc, "CertDigest");
        // Every Cert element, signer and chain alike, uses the same digest algorithm.
        DigestMethod digestMethod = digestMethod(m_signingCertificateDigestAlgorithm);

        Handle.forGeneralSecurityException(new CreateDigestAlgorithmAndValue(certDigest, digestMethod, p_certificate));

        // create the signer certificate issuer serial number
        Element issuerSerial = SignatureNamespaces.XADES_1_3_2.element(p_doc, "IssuerSerial");

        Element x509IssuerName = SignatureNamespaces.XML_DSIG.element(p_doc, "X509IssuerName");
        X500Principal issuerX500Principal = p_certificate.getIssuerX500Principal();
        // X500Principal.getName() returns the RFC 2253 string form, so this exact text is what a
        // reader compares against.
        String signingCertificateIssuerDistinguishedName = issuerX500Principal.getName();

        x509IssuerName.appendChild(p_doc.createTextNode(signingCertificateIssuerDistinguishedName));
        issuerSerial.appendChild(x509IssuerName);

        Element x509SerialNumber = SignatureNamespaces.XML_DSIG.element(p_doc, "X509SerialNumber");
        // Written as a decimal string; for example, serial 0x1F becomes "31". The unmarshaller
        // reads it back with new BigInteger.
        String signingCertificateSerialNumber = p_certificate.getSerialNumber().toString();
        x509SerialNumber.appendChild(p_doc.createTextNode(signingCertificateSerialNumber));
        issuerSerial.appendChild(x509SerialNumber);

        // and put both into the Cert element
        Element cert = SignatureNamespaces.XADES_1_3_2.element(p_doc, "Cert");

        // XAdES defines Cert content as CertDigest followed by IssuerSerial, so this append order
        // must stay.
        cert.appendChild(certDigest);
        cert.appendChild(issuerSerial);

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "created Cert element: {0}", DomUtil.toString(cert));
        }

        LOG.exiting(CLASS_NAME, "createCertElement", cert);

        return cert;
    }

    /**
     * Ranks after SigningTimeAdvancement, which returns 0.
     */
    public int order() {
        return 1;
    }

    /**
     * Prefers the certificate already in the base signature and falls back to the one given to
     * this advancement. If both are null, it throws IllegalArgumentException.
     */
    protected X509Certificate signerCertificate(SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "signerCertificate", p_context);

        // if the base signature has a certificate, prefer that one, otherwise use the one specified with this advancement
        X509Certificate signerCertificate;
        X509Certificate signerCertificateInSignature = p_context.getSignerCertificate();

        if (signerCertificateInSignature == null) {
            if (m_signerCertificate == null) {
                LOG.warning("no signer certificate was given and no signer certificate found in signature context");

                IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
                        "you must specify the signer certificate, either in the signature or in the advanced signature profile");

                LOG.throwing(CLASS_NAME, "signerCertificate", illegalArgumentException);
                throw illegalArgumentException;
            }

            signerCertificate = m_signerCertificate;
        } else {
            signerCertificate = signerCertificateInSignature;
        }

        LOG.exiting(CLASS_NAME, "signerCertificate", signerCertificate);

        return signerCertificate;
    }
}
