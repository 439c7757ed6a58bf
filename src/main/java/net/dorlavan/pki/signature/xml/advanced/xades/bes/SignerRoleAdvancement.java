/*
 * Writes a XAdES 1.3.2 SignerRole element into the signature document and registers it with the
 * advanced signature context as a signed signature property. advance deep-imports each claimed
 * role element into the document and wraps it in a ClaimedRole. Each certified role certificate
 * has its encoded form Base64-encoded into a CertifiedRole. The ClaimedRoles and CertifiedRoles
 * containers are created only when their array is non-empty, and always in that order. Certificate
 * encoding runs through the nested EncodeCertificate callback, which is passed to
 * Handle.forGeneralSecurityException.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.signature.xml.SignatureContext;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.advanced.SignerRole;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancedSignatureContext;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancementUnmarshaller;
import net.dorlavan.pki.signature.xml.advanced.xades.SignedSignaturePropertyAdvancement;
import net.dorlavan.pki.util.DomUtil;
import net.dorlavan.pki.util.Handle;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Advancement for the <code>SignerRole</code> property.
 */
public final class SignerRoleAdvancement implements SignedSignaturePropertyAdvancement {
    /**
     * Adapts one certificate's getEncoded call, which declares CertificateEncodingException, to
     * the callback form that Handle.forGeneralSecurityException takes.
     */
    private final class EncodeCertificate implements Handle.Callback<byte[], GeneralSecurityException> {
        private final Certificate m_certificate;


        public EncodeCertificate(final Certificate p_certificate) {
            m_certificate = p_certificate;
        }


        public byte[] perform() throws GeneralSecurityException {
            return m_certificate.getEncoded();
        }
    }

    private static final String             CLASS_NAME = SignerRoleAdvancement.class.getName();
    private static final Logger LOG                   = Logger.getLogger(CLASS_NAME);
    private final SignerRole                m_signerRole;

    /**
     * Gets an unmarshaller for this property.
     *
     * @return the unmarshaller
     */
    public static AdvancementUnmarshaller unmarshaller() {
        return new SignerRoleUnmarshaller();
    }


    /**
     * Default constructor.
     *
     * @param p_signerRole signer role property
     */
    public SignerRoleAdvancement(final SignerRole p_signerRole) {
        LOG.entering(CLASS_NAME, "<init>", p_signerRole);
        m_signerRole = p_signerRole;
        LOG.exiting(CLASS_NAME, "<init>");
    }


    /** {@inheritDoc} */
    public void advance(
                final AdvancedSignatureContext p_advancedSignatureContext,
                final SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "advance", new Object[] {p_advancedSignatureContext, p_context});

        final Document doc = p_context.getSignatureDocument();
        final Element signerRole = SignatureNamespaces.XADES_1_3_2.element(doc, "SignerRole");
        final Element[] claimedRoles = m_signerRole.getClaimedRoles();

        // Both role arrays are dereferenced without a null check, so SignerRole must supply
        // arrays, empty when there are no roles; an empty claimed array means no ClaimedRoles
        // element at all.
        if (claimedRoles.length != 0) {
            LOG.fine("adding claimed roles");

            final Element claimedRolesElement = SignatureNamespaces.XADES_1_3_2.element(doc, "ClaimedRoles");

            signerRole.appendChild(claimedRolesElement);

            for (final Element givenClaimedRole : claimedRoles) {
                final Element claimedRoleElement = SignatureNamespaces.XADES_1_3_2.element(doc, "ClaimedRole");
                // The caller's element may belong to another document, so a deep copy is imported
                // into the signature document and the caller's node stays where it is.
                final Node importedClaimedRole = doc.importNode(givenClaimedRole, true);

                claimedRoleElement.appendChild(importedClaimedRole);
                claimedRolesElement.appendChild(claimedRoleElement);

                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "added claimed role element: {0}", DomUtil.toString(claimedRoleElement));
                }
            }
        }

        final Certificate[] certificates = m_signerRole.getCertifiedRoles();

        if (certificates.length != 0) {
            LOG.fine("adding certified roles");

            final Element certifiedRolesElement = SignatureNamespaces.XADES_1_3_2.element(doc, "CertifiedRoles");

            signerRole.appendChild(certifiedRolesElement);

            for (final Certificate certificate : certificates) {
                final Element certifiedRoleElement = SignatureNamespaces.XADES_1_3_2.element(doc, "CertifiedRole");
                final byte[] encoded = Handle.forGeneralSecurityException(new EncodeCertificate(certificate));
                // encodeBase64 yields only ASCII bytes and no line breaks, so building the String
                // with the platform charset reads them correctly; for example, 3 encoded bytes
                // become 4 characters.
                final String base64Certificate = new String(Base64.encodeBase64(encoded));

                certifiedRoleElement.setTextContent(base64Certificate);
                certifiedRolesElement.appendChild(certifiedRoleElement);

                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "added certified role element: {0}", DomUtil.toString(certifiedRoleElement));
                }
            }
        }

        // If both arrays are empty, the SignerRole element is still added, with no children.
        p_advancedSignatureContext.addSignedSignaturePropertyElement(signerRole);

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "added signature property: {0}", DomUtil.toString(signerRole));
        }

        LOG.exiting(CLASS_NAME, "advance");
    }


    /** {@inheritDoc} */
    public int order() {
        // Rank 4, one above SignatureProductionPlaceAdvancement's 3.
        return 4;
    }
}
