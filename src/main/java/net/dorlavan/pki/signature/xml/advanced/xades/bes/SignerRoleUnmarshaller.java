/*
 * Reads a XAdES SignerRole element back into a SignerRole value, reversing SignerRoleAdvancement.
 * unmarshal gathers the optional ClaimedRoles and CertifiedRoles children and calls the matching
 * gather method only for a container that is present, using an empty list otherwise. Claimed roles
 * are the element children of each ClaimedRole, returned as the parsed document's own nodes rather
 * than copies. Certified roles are Base64-decoded and parsed by an X.509 CertificateFactory. Both
 * the factory lookup and the certificate parsing go through nested callbacks passed to
 * Handle.forGeneralSecurityException, and the two lists end up as arrays in the SignerRole
 * constructor.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.signature.xml.UnmarshallerContext;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.SignerRole;
import net.dorlavan.pki.signature.xml.advanced.xades.AbstractUnmarshaller;
import net.dorlavan.pki.util.DomUtil;
import net.dorlavan.pki.util.Handle;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unmarshaller of the <code>SignerRole</code> property.
 */
public final class SignerRoleUnmarshaller extends AbstractUnmarshaller {
    /**
     * Parses one encoded certificate with a factory shared across the loop, in the callback form
     * that Handle.forGeneralSecurityException takes.
     */
    private static final class CreateCertificate
            implements Handle.Callback<Certificate, GeneralSecurityException> {
        private final CertificateFactory m_certificateFactory;
        private final byte[]             m_encodedAttributeCertificate;


        public CreateCertificate(final CertificateFactory p_certificateFactory, final byte[] p_encodedAttributeCertificate) {
            m_certificateFactory = p_certificateFactory;
            // The bytes are cloned, so later changes to the caller's array cannot alter what
            // perform parses.
            m_encodedAttributeCertificate = p_encodedAttributeCertificate.clone();
        }


        public Certificate perform() throws GeneralSecurityException {
            return m_certificateFactory.generateCertificate(new ByteArrayInputStream(m_encodedAttributeCertificate));
        }
    }

    private static final class CreateCertificateFactory
            implements Handle.Callback<CertificateFactory, GeneralSecurityException> {
        /** {@inheritDoc} */
        public CertificateFactory perform() throws GeneralSecurityException {
            // A fresh X.509 factory is requested on each gatherCertifiedRolesFrom call and then
            // shared by every certificate in that container.
            return CertificateFactory.getInstance("X.509");
        }
    }

    private static final String                CLASS_NAME = SignerRoleUnmarshaller.class.getName();
    private static final Logger LOG        = Logger.getLogger(CLASS_NAME);

    /**
     * Default constructor.
     */
    public SignerRoleUnmarshaller() {
        super("SignerRole");
    }


    /**
     * Gathers certified roles from the specified roles.
     *
     * @param p_signerRoles     signer roles
     *
     * @return a list of gathered certified roles or an empty list
     */
    protected List<Certificate> gatherCertifiedRolesFrom(final Map<String, Node[]> p_signerRoles) {
        LOG.entering(CLASS_NAME, "gatherCertifiedRolesFrom", p_signerRoles);

        final List<Certificate> ret = new ArrayList<Certificate>();
        // Callers must check for the CertifiedRoles key first, because certifiedRoles is
        // dereferenced directly on the next line.
        final Node certifiedRoles = one(p_signerRoles.get("CertifiedRoles"));
        final Node[] certifiedRoleNodes = gatherXadesNodesInSequence(certifiedRoles.getChildNodes(), "CertifiedRole");
        final CertificateFactory certificateFactory = Handle.forGeneralSecurityException(new CreateCertificateFactory());

        for (final Node certifiedRole : certifiedRoleNodes) {
            final String base64AttributeCertificate = certifiedRole.getTextContent();
            // The text is decoded as read, so the text that the advancement writes with
            // encodeBase64 decodes back to the certificate's encoded bytes.
            final byte[] encodedAttributeCertificate = Base64.decodeBase64(base64AttributeCertificate);
            final Certificate certificate = Handle.forGeneralSecurityException(
                        new CreateCertificate(certificateFactory, encodedAttributeCertificate));

            // No isLoggable guard is used here because LOG.log formats the certificate parameter
            // only when FINER is enabled.
            LOG.log(Level.FINER, "adding certified role element: {0}", certificate);
            ret.add(certificate);
        }

        LOG.exiting(CLASS_NAME, "gatherCertifiedRolesFrom", ret);
        return ret;
    }


    /**
     * Gathers claimed roles from the specified roles.
     *
     * @param p_signerRoles     signer roles
     *
     * @return a list of gathered claimed roles or an empty list
     */
    protected List<Element> gatherClaimedRolesFrom(final Map<String, Node[]> p_signerRoles) {
        LOG.entering(CLASS_NAME, "gatherClaimedRolesFrom", p_signerRoles);

        final List<Element> ret = new ArrayList<Element>();
        // As with certified roles, this is only safe after unmarshal has confirmed the
        // ClaimedRoles key, because claimedRoles is dereferenced directly.
        final Node claimedRoles = one(p_signerRoles.get("ClaimedRoles"));
        final Node[] claimedRoleNodes = gatherXadesNodesInSequence(claimedRoles.getChildNodes(), "ClaimedRole");

        for (final Node claimedRole : claimedRoleNodes) {
            final NodeList children = claimedRole.getChildNodes();
            final int childCount = children.getLength();

            for (int j = 0; j < childCount; j++) {
                final Node child = children.item(j);

                // Text nodes such as indentation are skipped, and each element child becomes one
                // entry: a ClaimedRole with two elements adds two entries, and one holding only
                // text adds none.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "adding claimed role element: {0}", DomUtil.toString(child));
                    }

                    ret.add((Element)child);
                }
            }
        }

        LOG.exiting(CLASS_NAME, "gatherClaimedRolesFrom", ret);
        return ret;
    }


    /** {@inheritDoc} */
    public Property unmarshal(final UnmarshallerContext p_context, final Node p_node) {
        LOG.entering(CLASS_NAME, "unmarshal", new Object[] { p_context, p_node });

        final NodeList childNodes = p_node.getChildNodes();
        // Both containers are optional, which is why the map is tested with containsKey before
        // either gather method runs.
        final Map<String, Node[]> signerRoles = gatherXadesNodesInSequence(childNodes, "ClaimedRoles", "CertifiedRoles");
        final List<Element> collectedClaimedRoles;

        if (signerRoles.containsKey("ClaimedRoles")) {
            LOG.fine("found ClaimedRoles element");
            collectedClaimedRoles = gatherClaimedRolesFrom(signerRoles);
        } else {
            collectedClaimedRoles = Collections.emptyList();
        }

        final List<Certificate> collectedCertificates;

        if (signerRoles.containsKey("CertifiedRoles")) {
            LOG.fine("found CertifiedRoles element");
            collectedCertificates = gatherCertifiedRolesFrom(signerRoles);
        } else {
            collectedCertificates = Collections.emptyList();
        }

        // Empty lists become zero-length arrays, the same shape SignerRoleAdvancement reads when
        // it decides to skip a container.
        final SignerRole signerRole = new SignerRole(
                    collectedClaimedRoles.toArray(new Element[collectedClaimedRoles.size()]),
                    collectedCertificates.toArray(new Certificate[collectedCertificates.size()]));

        LOG.exiting(CLASS_NAME, "unmarshal", signerRole);
        return signerRole;
    }
}
