package net.dorlavan.pki.signature.xml.advanced;

import java.security.cert.Certificate;
import java.util.Arrays;

import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Element;

/**
 * Content of the <code>xades:SignerRole</code> element. This information can be used to describe position of an
 * individual in some organization, and/or assign roles to certificates.
 */
public final class SignerRole implements SignedSignatureProperty {

    /**
     * Never null; it holds an empty array when no claimed roles are given.
     */
    private Element[] m_claimedRoles;

    private Certificate[] m_certifiedRoles;

    /**
     * Constructor. At least one of <code>claimedRoles</code> and <code>certifiedRoles</code> must be non-empty.
     * @param claimedRoles Array of claimed roles which can be used to convey information about title, position, etc
     * @param certifiedRoles Array of certificates containing certified role attributes
     */
    public SignerRole(final Element[] claimedRoles, final Certificate... certifiedRoles) {
        // Null and empty both count as absent. For example, new Element[0] with no certificates
        // throws.
        if ((claimedRoles == null || claimedRoles.length == 0) && (certifiedRoles == null || certifiedRoles.length == 0)) {
            throw new IllegalArgumentException("at least one of claimed roles and certified roles must be present");
        } else {
            if (claimedRoles == null) {
                m_claimedRoles = new Element[0];
            } else {
                // An array clone is shallow, so the Element nodes stay shared with the caller's
                // DOM.
                m_claimedRoles = claimedRoles.clone();
            }
            if (certifiedRoles == null) {
                m_certifiedRoles = new Certificate[0];
            } else {
                m_certifiedRoles = certifiedRoles.clone();
            }
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SignerRole)) {
            return false;
        }

        final SignerRole other = (SignerRole)obj;
        // Both arrays are compared element by element with each element's own equals, and order
        // matters.
        boolean ret = Arrays.equals(m_claimedRoles, other.m_claimedRoles);
        ret = ret && Arrays.equals(m_certifiedRoles, other.m_certifiedRoles);

        return ret;
    }

    /**
     * Getter.
     * @return array of certified roles stored in this SignerRole
     */
    public Certificate[] getCertifiedRoles() {
        return m_certifiedRoles.clone();
    }

    /**
     * Getter.
     * @return array of claimed roles stored in this SignerRole
     */
    public Element[] getClaimedRoles() {
        return m_claimedRoles.clone();
    }

    /**
     * Getter.
     * @return name of this SignerRole
     */
    public String getName() {
        return "SignerRole";
    }

    @Override
    public int hashCode() {
        return 7 * Arrays.hashCode(m_claimedRoles) + 23 * Arrays.hashCode(m_certifiedRoles);
    }

    @Override
    public String toString() {
        final StringBuilder buildy = new StringBuilder("SignerRole: ");
        buildy.append("claimed roles: ");
        // Each claimed role is serialized on its own line with its index as a prefix. With no
        // claimed roles the loop adds nothing.
        for (int i = 0; i < m_claimedRoles.length; ++i) {
            buildy.append("\n[").append(i).append("]: ");

            final String claimedRoleSerialized = DomUtil.toString(m_claimedRoles[i]);
            buildy.append(claimedRoleSerialized);
        }
        buildy.append("certified roles: ").append(Arrays.asList(m_certifiedRoles));

        return buildy.toString();
    }
}
