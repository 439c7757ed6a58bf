/*
 * Checks each certificate that a PKIX validator passes in reverse order against CRLs fetched
 * through a "CrlDistributionPoint" cert store. The constructors fold the trust anchors, extra
 * stores, validation date, proxy and authenticator into one parameter object. Each check call
 * builds a fresh store from that object, selects CRLs for the certificate, and passes them to
 * checkRevocation. checkRevocation tests every X.509 CRL and requires that together they cover all
 * revocation reasons. Every CRL it examines joins a list kept across calls and exposed by
 * getConsultedCrls.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.math.BigInteger;
import java.net.Authenticator;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import net.dorlavan.pki.provider.CrozProvider;
import net.dorlavan.pki.provider.certstore.CrlCertStoreParameters;
import net.dorlavan.pki.util.CrlImplementation;
import net.dorlavan.pki.util.CrlImplementations;
import net.dorlavan.pki.util.Handle;
import net.dorlavan.pki.util.IssuingDistributionPoint;
import net.dorlavan.pki.util.RevocationReason;

/**
 * Checks that X509 certificates are not revoked, using CRLs obtained through the
 * "CrlDistributionPoint" cert store. If a checked certificate is revoked, a
 * RevokedCertificateException is thrown; if no sufficient revocation information is
 * found, a RevocationInformationUnavailableException is thrown.
 * Only reverse checking is supported.
 */
public class CrlRevocationChecker extends PKIXCertPathChecker {

    private static final String CLASS_NAME = CrlRevocationChecker.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    // CRL distribution points extension
    private static final Set<String> SUPPORTED_EXTENSIONS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[]{"2.5.29.31"})));

    /**
     * Built once in the constructor and shared by every store created in check, so all checks use
     * the same anchors, stores, date, proxy and authenticator.
     */
    private final CertStoreParameters m_certStoreParameters;
    /**
     * Grows across all check calls, including across paths, because init does not reset it;
     * contains relies on X509CRL.equals, which compares encoded forms, so the same CRL fetched
     * twice is stored once.
     */
    private final Collection<X509CRL> m_consultedCrls = new ArrayList<X509CRL>();
    /**
     * Private copy of the caller's date; null means a listed revocation counts whatever its date.
     */
    private final Date m_validationDate;
    private final boolean m_onlineCrlCheckEnabled;

    /**
     * The set that the reasons gathered from one certificate's CRLs must reach; it is only read.
     */
    private static final Set<RevocationReason> ALL_REASONS = new HashSet<RevocationReason>(Arrays.asList(RevocationReason.values()));

    /**
     * Online CRL checks are enabled here, with no proxy and no authenticator.
     */
    public CrlRevocationChecker(Set<TrustAnchor> p_trustAnchors, Collection<? extends CertStore> p_certStores, Date p_validationDate) {
        this(p_trustAnchors, p_certStores, p_validationDate, true, null, null);
    }

    public CrlRevocationChecker(Set<TrustAnchor> p_trustAnchors, Collection<? extends CertStore> p_certStores, Date p_validationDate, boolean p_onlineCrlCheckEnabled) {
        this(p_trustAnchors, p_certStores, p_validationDate, p_onlineCrlCheckEnabled, null, null);
    }

    /**
     * All other constructors delegate here; a null validation date stays null rather than becoming
     * the current time.
     */
    public CrlRevocationChecker(Set<TrustAnchor> p_trustAnchors, Collection<? extends CertStore> p_certStores, Date p_validationDate, boolean p_onlineCrlCheckEnabled, Proxy p_proxy, Authenticator p_authenticator) {
        LOG.entering(CLASS_NAME, "<init>", new Object[]{p_trustAnchors, p_certStores, p_validationDate});
        m_certStoreParameters = new CrlCertStoreParameters(p_trustAnchors, p_certStores, p_validationDate, p_proxy, p_authenticator);
        if (p_validationDate == null) {
            m_validationDate = null;
        } else {
            // Cloned so that a later change to the caller's Date cannot move the revocation
            // cut-off used here.
            m_validationDate = (Date) p_validationDate.clone();
        }
        m_onlineCrlCheckEnabled = p_onlineCrlCheckEnabled;
    }

    public CrlRevocationChecker(Set<TrustAnchor> p_trustAnchors, Collection<? extends CertStore> p_certStores, Date p_validationDate, Proxy p_proxy) {
        this(p_trustAnchors, p_certStores, p_validationDate, true, p_proxy, null);
    }

    public CrlRevocationChecker(Set<TrustAnchor> p_trustAnchors, Collection<? extends CertStore> p_certStores, Date p_validationDate, Proxy p_proxy, Authenticator p_authenticator) {
        this(p_trustAnchors, p_certStores, p_validationDate, true, p_proxy, p_authenticator);
    }

    @Override
    public void check(Certificate p_certificate, Collection<String> p_unresolvedCritExts) throws CertPathValidatorException {
        LOG.entering(CLASS_NAME, "check", new Object[]{p_certificate, p_unresolvedCritExts});
        if (!(p_certificate instanceof X509Certificate)) {
            LOG.log(Level.FINE, "given certificate ({0}) is not instance of X509Certificate", p_certificate);
            CertPathValidatorException certPathValidatorException = new CertPathValidatorException(new IllegalArgumentException("this implementation supports only X509Certificate, but was given:" + p_certificate));
            LOG.throwing(CLASS_NAME, "check", certPathValidatorException);
            throw certPathValidatorException;
        }
        final X509Certificate certificate = (X509Certificate) p_certificate;
        // The helper always throws, so with online checks off no store is created and nothing is
        // fetched.
        if (!m_onlineCrlCheckEnabled) { // online checks disabled, no revocation information available
            throwRevocationInformationUnavailableFor(certificate);
        }
        final CertStore certStore = Handle.forGeneralSecurityException(new Handle.Callback<CertStore, GeneralSecurityException>() {
            @Override
            public CertStore perform() throws GeneralSecurityException {
                // Creates a new store instance from CrozProvider for each certificate; only the
                // parameter object is reused.
                return CertStore.getInstance("CrlDistributionPoint", m_certStoreParameters, new CrozProvider());
            }
        });
        final X509CRLSelector crlSelector = new X509CRLSelector();
        // Under the standard selector contract this is not a match criterion but a hint that lets
        // the store find CRLs relevant to this certificate.
        crlSelector.setCertificateChecking(certificate);
        final Collection<? extends CRL> crls;
        try {
            crls = certStore.getCRLs(crlSelector);
        } catch (CertStoreException e) {
            throw new CertPathValidatorException(e);
        }
        // An empty result ends the check as unavailable before any revocation test; a non-empty
        // one can still fail the coverage test in checkRevocation.
        throwIfNoCrlFound(certificate, crls);
        checkRevocation(certificate, crls);
    }

    @Override
    public boolean isForwardCheckingSupported() {
        // Returning false makes the PKIX validator pass certificates from the trust anchor side
        // toward the target.
        return false;
    }

    @Override
    public void init(boolean p_isForward) throws CertPathValidatorException {
        // init(false) does nothing, so the consulted CRL list carries over between paths.
        if (p_isForward) {
            throw new CertPathValidatorException(
                    new IllegalArgumentException("this implementation supports reverse checking only"));
        }
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    /**
     * Each X.509 CRL is recorded, adds its reasons to the mask and is tested in collection order,
     * and the first one showing the certificate revoked throws at once. Coverage is judged only
     * when no CRL shows a revocation. A CRL with no issuing distribution point, or whose point
     * lists no onlySomeReasons, covers every reason. For example, two CRLs each limited to a
     * different subset of reasons that together miss one reason end as unavailable, while one
     * unrestricted CRL completes the mask alone.
     */
    protected void checkRevocation(X509Certificate p_certificate, Collection<? extends CRL> p_crls) throws CertPathValidatorException {
        final Set<RevocationReason> reasonsMask = EnumSet.noneOf(RevocationReason.class);
        final CrlImplementation crlImplementation = CrlImplementations.implementation();
        for (CRL crl : p_crls) {
            if (!(crl instanceof X509CRL)) {
                continue;
            }
            X509CRL x509Crl = (X509CRL) crl;
            if (!m_consultedCrls.contains(x509Crl)) {
                m_consultedCrls.add(x509Crl);
            }
            IssuingDistributionPoint issuingDistributionPoint = crlImplementation.findIssuingDistributionPointIn(x509Crl);
            if (issuingDistributionPoint == null) {
                reasonsMask.addAll(ALL_REASONS);
            } else {
                final Set<RevocationReason> onlySomeReasons = issuingDistributionPoint.getOnlySomeReasons();
                reasonsMask.addAll(onlySomeReasons == null ? ALL_REASONS : onlySomeReasons);
            }
            checkRevocationOf(p_certificate, x509Crl);
        }
        if (!reasonsMask.containsAll(ALL_REASONS)) {
            LOG.log(Level.FINE, "gathered CRLs do not cover all revocation resons but: {0}", reasonsMask);
            throwRevocationInformationUnavailableFor(p_certificate);
        }
    }

    private void checkRevocationOf(X509Certificate p_certificate, X509CRL p_x509Crl) throws RevokedCertificateException {
        if (p_x509Crl.isRevoked(p_certificate)) {
            final X509CRLEntry crlEntry = p_x509Crl.getRevokedCertificate(p_certificate);
            final Date revocationDate = crlEntry.getRevocationDate();
            // Only a revocation strictly before the validation date counts; one dated exactly at
            // or after it is ignored, and the certificate passes this CRL.
            if (m_validationDate == null || m_validationDate.after(revocationDate)) {
                final String subjectName = p_certificate.getSubjectX500Principal().getName();
                final BigInteger serialNumber = p_certificate.getSerialNumber();
                final String issuerName = p_certificate.getIssuerX500Principal().getName();
                final String crlIssuerName = p_x509Crl.getIssuerX500Principal().getName();
                final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                // The 'Z' in the pattern marks UTC, so the date is formatted in UTC.
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                final String formattedRevocationDate = dateFormat.format(revocationDate);
                // With no validation date the log shows the current time instead.
                final String formattedValidationDate = dateFormat.format((m_validationDate == null) ? new Date() : m_validationDate);
                final CrlImplementation crlImplementation = CrlImplementations.implementation();
                final RevocationReason revocationReason = crlImplementation.findReasonCodeIn(crlEntry);
                LOG.log(Level.WARNING, "certificate identified by subject: ''{0}'' and serial number: {1} that was issued by ''{2}'' was revoked before {3} according to CRL issued by: ''{4}'' on {5} with revocation reason {6}", new Object[]{subjectName, serialNumber, issuerName, formattedValidationDate, crlIssuerName, formattedRevocationDate, revocationReason});
                // The warning is logged before the throw, so each revocation reaches the log even
                // if the caller catches the exception.
                throw new RevokedCertificateException(p_certificate, p_x509Crl);
            }
        }
    }

    /**
     * Returns a new array on each call, ordered by when each CRL was first consulted across all
     * checks.
     */
    public X509CRL[] getConsultedCrls() {
        return m_consultedCrls.toArray(new X509CRL[m_consultedCrls.size()]);
    }

    protected void throwIfNoCrlFound(X509Certificate p_certificate, Collection<? extends CRL> p_crls) throws RevocationInformationUnavailableException {
        if (p_crls.isEmpty()) {
            throwRevocationInformationUnavailableFor(p_certificate);
        }
    }

    /**
     * Always ends in a RevocationInformationUnavailableException. The logged warning depends on
     * whether online checks are enabled. The exception text is the same "unable to find CRL"
     * message whether no CRL was found, coverage was incomplete or checks were disabled.
     */
    protected void throwRevocationInformationUnavailableFor(X509Certificate p_certificate) throws RevocationInformationUnavailableException {
        final X500Principal subjectX500Principal = p_certificate.getSubjectX500Principal();
        final String subjectName = subjectX500Principal.getName();
        final BigInteger serialNumber = p_certificate.getSerialNumber();
        final X500Principal issuerX500Principal = p_certificate.getIssuerX500Principal();
        final String issuerName = issuerX500Principal.getName();
        if (m_onlineCrlCheckEnabled) {
            LOG.log(Level.WARNING, "no CRLs were found for certificate identified by subject: ''{0}'' and serial number: {1} that was issued by ''{2}'', validation will be at least incomplete", new Object[]{subjectName, serialNumber, issuerName});
        } else {
            LOG.log(Level.WARNING, "online CRL checks are disabled, no revocation information will be retrived for certificate identified by subject: ''{0}'' and serial number: {1} that was issued by ''{2}'', validation will be at least incomplete", new Object[]{subjectName, serialNumber, issuerName});
        }
        throw new RevocationInformationUnavailableException(new StringBuilder("unable to find CRL for subject: ").append(subjectName).append("; issuer: ").append(issuerName).append(", serial: ").append(serialNumber).toString());
    }
}
