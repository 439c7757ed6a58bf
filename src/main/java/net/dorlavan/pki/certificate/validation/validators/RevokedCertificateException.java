/*
 * Describes a certificate found revoked in a CRL: it carries the subject, issuer, serial,
 * revocation reason and revocation date, and puts them in both its message and its toString. The
 * helpers are static so the message can be built in the super call before any field is set. They
 * require the CRL to list the certificate, because the entry is used without a null check. The
 * reason is decoded by the current CrlImplementation, and dates are printed in UTC.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.math.BigInteger;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import net.dorlavan.pki.util.CrlImplementation;
import net.dorlavan.pki.util.CrlImplementations;
import net.dorlavan.pki.util.RevocationReason;

public final class RevokedCertificateException extends CertPathValidatorException {

    /**
     * Returns the issuer DN in the default RFC 2253 form of X500Principal.getName.
     */
    protected static String issuer(X509Certificate p_certificate)
    {
        final X500Principal issuerX500Principal = p_certificate.getIssuerX500Principal();
        return issuerX500Principal.getName();
    }

    /**
     * Builds the message in the form subject, issuer, serial, reason name, then the UTC date. For
     * example it ends with "is revoked with reason: X on: 2001-02-03T04:05:06Z".
     */
    protected static String message(X509Certificate p_certificate, X509CRL p_crl)
    {
        final StringBuilder buildy = new StringBuilder();
        buildy
            .append("Certificate: subject: ")
            .append(subject(p_certificate))
            .append(", issuer: ")
            .append(issuer(p_certificate))
            .append(", serial: ")
            .append(p_certificate.getSerialNumber())
            .append(" is revoked with reason: ");
        // The reason and the date each look up the CRL entry again, and the constructor looks them
        // up once more when it fills the fields.
        final RevocationReason revocationReason = revocationReason(p_certificate, p_crl);
        buildy.append(revocationReason.name());
        final Date revocationDate = revocationDate(p_certificate, p_crl);
        buildy.append(" on: ");
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // The 'Z' in the pattern marks UTC, so the date is formatted in UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String formattedRevocationDate = dateFormat.format(revocationDate);

        buildy.append(formattedRevocationDate);
        return buildy.toString();

    }

    protected static Date revocationDate(X509Certificate p_certificate, X509CRL p_crl)
    {
        // Returns null when the CRL does not list the certificate, which then ends in a
        // NullPointerException.
        final X509CRLEntry crlEntry = p_crl.getRevokedCertificate(p_certificate);
        return crlEntry.getRevocationDate();
    }

    protected static RevocationReason revocationReason(X509Certificate p_certificate, X509CRL p_crl)
    {
        final X509CRLEntry crlEntry = p_crl.getRevokedCertificate(p_certificate);
        // The reason code is decoded by whichever CrlImplementation CrlImplementations returns,
        // not read here.
        final CrlImplementation implementation = CrlImplementations.implementation();
        return implementation.findReasonCodeIn(crlEntry);
    }

    protected static String subject(X509Certificate p_certificate)
    {
        final X500Principal subjectX500Principal = p_certificate.getSubjectX500Principal();
        return subjectX500Principal.getName();
    }

    private final String m_subject;

    private final String m_issuer;

    private final BigInteger m_serialNumber;

    private final RevocationReason m_revocationReason;

    private final Date m_revocationDate;

    /**
     * Exposes the same data through getters, so handlers do not have to parse the message.
     */
    public RevokedCertificateException(X509Certificate p_certificate, X509CRL p_crl)
    {
        super(message(p_certificate, p_crl));
        m_subject = subject(p_certificate);
        m_issuer = issuer(p_certificate);
        m_serialNumber = p_certificate.getSerialNumber();
        m_revocationReason = revocationReason(p_certificate, p_crl);
        m_revocationDate = revocationDate(p_certificate, p_crl);
    }

    public String getIssuer() {
        return m_issuer;
    }

    public Date getRevocationDate() {
        // Returns a copy, so callers cannot change the stored date.
        return (Date) m_revocationDate.clone();
    }

    public RevocationReason getRevocationReason() {
        return m_revocationReason;
    }

    public BigInteger getSerialNumber() {
        return m_serialNumber;
    }

    public String getSubject() {
        return m_subject;
    }

    /**
     * Uses the same data as the message, in a quoted form prefixed with the class name.
     */
    @Override
    public String toString() {
        final StringBuilder buildy = new StringBuilder();
        buildy
            .append("RevokedCertificateException: the certificate identified by subject: \'")
            .append(m_subject)
            .append("\', issuer: \'")
            .append(m_issuer)
            .append("\' and serial serial: ")
            .append(m_serialNumber)
            .append(" is revoked with reason: ")
            .append(m_revocationReason.name())
            .append(" on: ");
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // The 'Z' in the pattern marks UTC, so the date is formatted in UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String formattedRevocationDate = dateFormat.format(m_revocationDate);

        buildy.append(formattedRevocationDate);
        return buildy.toString();
    }

}
