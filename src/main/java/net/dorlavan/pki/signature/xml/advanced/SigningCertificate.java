package net.dorlavan.pki.signature.xml.advanced;

import java.math.BigInteger;
import java.net.URI;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

/**
 * Simple representation of the <code>SigningCertificate</code> element of ETSI-XAdES signatures.
 */
public final class SigningCertificate implements SignedSignatureProperty {

    /** Container of the cert references/digests.*/
    private final Cert[] m_certs;

    /**
     * Container for basic cert information.
     */
    public static final class Cert {

        private final String m_digestMethod;

        private final byte[] m_certificateDigest;

        private final String m_issuerName;

        private final BigInteger m_serialNumber;

        private final URI m_certReference;

        /**
         * Constructor.
         * @param digestMethod digest method used
         * @param certificateDigest certificate digest
         * @param issuerName name of certificate issuer
         * @param serialNumber certificate serial number
         */
        public Cert(final String digestMethod, final byte[] certificateDigest, final String issuerName, final BigInteger serialNumber) {
            this(digestMethod, certificateDigest, issuerName, serialNumber, null);
        }

        /**
         * Constructor.
         * @param digestMethod digest method used
         * @param certificateDigest certificate digest
         * @param issuerName name of certificate issuer
         * @param serialNumber certificate serial number
         * @param certUri URI of this certificate
         */
        public Cert(final String digestMethod, final byte[] certificateDigest, final String issuerName, final BigInteger serialNumber, final URI certUri) {
            m_digestMethod = digestMethod;
            // The digest must be non-null. The copy keeps later changes to the caller's array out
            // of this Cert.
            m_certificateDigest = certificateDigest.clone();
            m_issuerName = issuerName;
            m_serialNumber = serialNumber;
            m_certReference = certUri;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Cert)) {
                return false;
            }

            final Cert other = (Cert)obj;
            // Non-short-circuit & runs every comparison, so digestMethod, issuerName and
            // serialNumber must be non-null. hashCode dereferences them as well.
            boolean ret = m_digestMethod.equals(other.m_digestMethod);
            ret = ret & Arrays.equals(m_certificateDigest, other.m_certificateDigest);
            ret = ret & m_issuerName.equals(other.m_issuerName);
            ret = ret & m_serialNumber.equals(other.m_serialNumber);
            // The certificate reference is the only optional field, and it is compared
            // null-safely.
            ret = ret & (m_certReference == null ? other.m_certReference == null : m_certReference.equals(other.m_certReference));

            return ret;
        }

        /**
         * Getter.
         * @return this certificate digest
         */
        public byte[] getCertificateDigest() {
            // Returns a copy, so the stored digest cannot be changed through the getter.
            return m_certificateDigest.clone();
        }

        /**
         * Getter.
         * @return reference URI, or null if none was given
         */
        public URI getCertReference() {
            return m_certReference;
        }

        /**
         * Getter.
         * @return digest method used for this certificate
         */
        public String getDigestMethod() {
            return m_digestMethod;
        }

        /**
         * Getter.
         * @return name of issuer who issued this certificate
         */
        public String getIssuerName() {
            return m_issuerName;
        }

        /**
         * Getter.
         * @return SerialNumber of this certificate
         */
        public BigInteger getSerialNumber() {
            return m_serialNumber;
        }

        @Override
        public int hashCode() {
            int ret = 7 * m_digestMethod.hashCode();
            ret += 11 * Arrays.hashCode(m_certificateDigest);
            ret += 17 * m_issuerName.hashCode();
            ret += 31 * m_serialNumber.hashCode();
            // A missing reference adds 0 while the other fields always contribute.
            ret += m_certReference == null ? 0 : 47 * m_certReference.hashCode();

            return ret;
        }

        @Override
        public String toString() {
            final StringBuilder ret = new StringBuilder();
            ret.append("issuer: ").append(m_issuerName).append("; ");
            ret.append("serial number: ").append(m_serialNumber).append("; ");
            ret.append("digest method: ").append(m_digestMethod).append("; ");
            // Base64 output is ASCII, so decoding it with the platform default charset gives the
            // same characters. The reference URI is not printed.
            ret.append("digest: ").append(new String(Base64.encodeBase64(m_certificateDigest)));

            return ret.toString();
        }
    }

    /**
     * Constructor.
     * @param certs array of cert references/digests
     */
    public SigningCertificate(final Cert... certs) {
        // An explicit null array throws NullPointerException, while passing no arguments gives an
        // empty array. The copy is shallow, so the Cert objects are shared.
        m_certs = certs.clone();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SigningCertificate)) {
            return false;
        }

        final SigningCertificate other = (SigningCertificate)obj;
        // The certs are compared pairwise with Cert.equals, and order matters.
        return Arrays.equals(m_certs, other.m_certs);
    }

    /**
     * Getter.
     * @return array of certs managed by this SigningCertificate
     */
    public Cert[] getCerts() {
        return m_certs.clone();
    }

    /**
     * Getter.
     * @return name of this SigningCertificate
     */
    public String getName() {
        return "SigningCertificate";
    }

    @Override
    public int hashCode() {
        return 7 * Arrays.hashCode(m_certs);
    }

    @Override
    public String toString() {
        final StringBuilder buildy = new StringBuilder("SigningCertificate: ");
        // Each Cert prints through its own toString.
        buildy.append("certs: ").append(Arrays.asList(m_certs));

        return buildy.toString();
    }
}
