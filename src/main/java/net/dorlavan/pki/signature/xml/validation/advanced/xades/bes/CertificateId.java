/*
 * Identifies a certificate in one of two forms: by the certificate itself, or by a digest method,
 * digest value, issuer name and serial number, as taken from a signing-certificate property.
 * equals compares the two forms. Two digest-based ids compare all fields. Two certificate-based
 * ids compare the certificates. A mixed pair digests the certificate with the other id's method
 * through the nested Digester, which is run by Handle.forGeneralSecurityException. hashCode uses
 * only issuer name and serial number, so equal ids of either form hash alike.
 */
package net.dorlavan.pki.signature.xml.validation.advanced.xades.bes;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.DigestMethod;

import net.dorlavan.pki.signature.xml.AbstractSignatureBase;
import net.dorlavan.pki.signature.xml.advanced.SigningCertificate;
import net.dorlavan.pki.util.Algorithms;
import net.dorlavan.pki.util.Handle;

import org.apache.commons.codec.binary.Base64;

final class CertificateId {
    /**
     * Null for digest-based ids; whether it is null on each side chooses the branch taken in
     * equals.
     */
    private final X509Certificate m_cert;
    /**
     * Null for certificate-based ids; the method is then taken from the other id when the two are
     * compared.
     */
    private final String m_digestMethod;
    private byte[] m_digestValue;
    private X500Principal m_issuer;
    private BigInteger m_serialNumber;

    /**
     * Hashes the certificate's DER encoding with the digest algorithm resolved from the method
     * string by the inherited digestMethod helper.
     */
    private static class Digester extends AbstractSignatureBase implements Handle.Callback<byte[], GeneralSecurityException> {
        private final X509Certificate m_cert;
        private final String m_digestMethod;

        public Digester(X509Certificate p_cert, String p_digestMethod) {
            super();

            m_cert = p_cert;
            m_digestMethod = p_digestMethod;
        }

        @Override
        public byte[] perform() throws GeneralSecurityException {
            byte[] encoded = m_cert.getEncoded();
            DigestMethod digestMethod = digestMethod(m_digestMethod);

            return Algorithms.digestFor(digestMethod).digest(encoded);
        }
    }

    public CertificateId(SigningCertificate.Cert p_cert) {
        this(null, p_cert.getDigestMethod(), p_cert.getCertificateDigest(), p_cert.getIssuerName(), p_cert.getSerialNumber());
    }

    public CertificateId(String p_digestMethod, String p_digestValueBase64, String p_issuerName, String p_serialNumber) {
        // Decodes the Base64 digest and parses the serial as a decimal string, so a non-numeric
        // serial makes BigInteger throw NumberFormatException.
        this(null, p_digestMethod, Base64.decodeBase64(p_digestValueBase64), p_issuerName, new BigInteger(p_serialNumber));
    }

    public CertificateId(X509Certificate p_cert) {
        this(p_cert, null, null, null, null);
    }

    private CertificateId(X509Certificate p_cert, String p_digestMethod, byte[] p_digestValue, String p_issuerName, BigInteger p_serialNumber) {
        // A given certificate supplies issuer and serial itself; the certificate constructor
        // passes null for all the other arguments.
        if(null == p_cert) {
            m_issuer = new X500Principal(p_issuerName);
            m_serialNumber = p_serialNumber;
        } else {
            m_issuer = p_cert.getIssuerX500Principal();
            m_serialNumber = p_cert.getSerialNumber();
        }

        if(null == p_digestValue) {
            m_digestValue = null;
        } else {
            // Copied so later changes to the caller's array cannot alter equality.
            m_digestValue = p_digestValue.clone();
        }

        m_digestMethod = p_digestMethod;
        m_cert = p_cert;
    }

    private byte[] digest(X509Certificate p_cert, String p_digestMethod) {
        return Handle.forGeneralSecurityException(new Digester(p_cert, p_digestMethod));
    }

    @Override
    public boolean equals(Object p_obj) {
        if (p_obj == this) {
            return true;
        }

        if (!(p_obj instanceof CertificateId)) {
            return false;
        }

        CertificateId other = (CertificateId) p_obj;

        // Both digest-based: method, digest bytes, issuer and serial must all match; issuers are
        // compared by their RFC 2253 string form from getName().
        if ((m_cert == null) && (other.m_cert == null)) {
            boolean ret = m_digestMethod.equals(other.m_digestMethod);
            ret &= Arrays.equals(m_digestValue, other.m_digestValue);
            ret &= m_issuer.getName().equals(other.m_issuer.getName());

            if (ret && m_serialNumber.equals(other.m_serialNumber)) {
                return true;
            } else {
                return false;
            }
        }

        // Arranges the pair so left always holds a certificate; if this has none, other must have
        // one, since the case where both are null returned above.
        CertificateId left = (m_cert == null) ? other : this;
        CertificateId right = (m_cert == null) ? this : other;

        // Mixed pair: left's certificate is digested with right's method and compared with right's
        // stored digest.
        if (right.m_cert == null) {
            boolean ret = left.m_serialNumber.equals(right.m_serialNumber);
            ret &= left.m_issuer.getName().equals(right.m_issuer.getName());

            // the certificate is only digested when issuer and serial number already match
            if(ret && Arrays.equals(digest(left.m_cert, right.m_digestMethod), right.m_digestValue)) {
                return true;
            } else {
                return false;
            }
        }

        // Both certificate-based: equality is left to X509Certificate.
        return left.m_cert.equals(right.m_cert);
    }

    @Override
    public int hashCode() {
        // Both forms carry issuer and serial, so ids that equals matches across forms get the same
        // hash: for an issuer-name hash h and a serial hash s the result is 19h + 23s, with int
        // overflow wrapping.
        int ret = 19 * m_issuer.getName().hashCode();

        ret += 23 * m_serialNumber.hashCode();

        return ret;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("issuer: ").append(m_issuer.getName());
        ret.append("; serial number: ").append(m_serialNumber);

        // Digest fields are printed only for digest-based ids, and the subject only for
        // certificate-based ones.
        if (m_digestMethod != null) {
            ret.append("; digest method: ").append(m_digestMethod);
            ret.append("; digest: ").append(new String(Base64.encodeBase64(m_digestValue)));
        }

        if (m_cert != null) {
            ret.append("; subject: ").append(m_cert.getSubjectX500Principal().getName());
        }

        return ret.toString();
    }
}
