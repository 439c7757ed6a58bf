/*
 * Checks an X.509 certificate against a fixed set of trust anchors in two steps: it builds a PKIX
 * certificate path, then validates that path. Revocation is checked by a CrlRevocationChecker
 * added to the parameters, not by the built-in PKIX revocation. If either step fails, a chosen
 * exception handler reports the failure into the validation context and the step returns null, so
 * performValidation stops without setting anything. On success, the context gets the full chain,
 * including the anchor's certificate, and the CRLs that were consulted. The online CRL flag, proxy
 * and authenticator are read only when performValidation creates the checker, so set them before
 * validating.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.math.BigInteger;
import java.net.Authenticator;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;
import net.dorlavan.pki.util.Handle;

public final class PkixCertificatePathValidator
    extends AbstractPkixCertificatePathValidatorBase
{

    /**
     * Builds the path as a callback for Handle.forGeneralSecurityException. A
     * CertPathBuilderException is passed to the handler picked for it and turned into a null
     * result. Any other GeneralSecurityException, such as an unknown algorithm from getInstance,
     * leaves perform uncaught.
     */
    private static final class CreateCertificatePath implements Handle.Callback<CertPath, GeneralSecurityException> {

        private final CertificateValidationContext m_context;

        private final CertPathParameters m_validationParams;
        
        public CreateCertificatePath(
            CertificateValidationContext p_context,
            CertPathParameters p_validationParams
        )
        {
            m_context = p_context;
            m_validationParams = p_validationParams;
        }

        @Override
        public CertPath perform()
            throws GeneralSecurityException
        {
            CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX");
            CertPath certPath = null;
            try {
                CertPathBuilderResult certPathResult = certPathBuilder.build(m_validationParams);
                certPath = certPathResult.getCertPath();
                // The exit is logged under validateCertificateChain because that method logs only
                // its entry and hands the rest of the work to this callback.
                LOG.exiting(CLASS_NAME, "validateCertificateChain", certPath);
            } catch (CertPathBuilderException e) {
                final CertPathBuilderExceptionHandler handler = CertPathBuilderExceptionHandlers
                    .appropriateHandlerFor(certPathBuilder, e);
                LOG.log(
                    Level.FINE,
                    new StringBuilder()
                        .append("caught CertPathBuilderException, handling with: ")
                        .append(handler)
                        .toString(),
                    e
                );
                // The handler records the failure in the context, and the null return tells
                // performValidation to stop.
                handler.handleIn(m_context, e);
                LOG.exiting(CLASS_NAME, "validateCertificateChain");
                return null;
            }

            return certPath;
        }

    }

    /**
     * Same pattern as CreateCertificatePath, but it validates an already built path and turns a
     * CertPathValidatorException into a handled rejection plus a null result.
     */
    private static final class ValidateCertificatePath implements Handle.Callback<PKIXCertPathValidatorResult, GeneralSecurityException> {

        private final CertPath m_certPath;

        private final CertPathParameters m_validationParams;

        private final CertificateValidationContext m_context;

        public ValidateCertificatePath(
            CertPath p_certPath,
            CertPathParameters p_validationParams,
            CertificateValidationContext p_context
        )
        {
            m_certPath = p_certPath;
            m_validationParams = p_validationParams;
            m_context = p_context;
        }

        @Override
        public PKIXCertPathValidatorResult perform()
            throws GeneralSecurityException
        {
            final PKIXCertPathValidatorResult validatorResult;
            final CertPathValidator certPathValidator;
            certPathValidator = CertPathValidator.getInstance("PKIX");
            try {
                // A PKIX CertPathValidator returns a PKIXCertPathValidatorResult, which makes this
                // cast hold for the "PKIX" instance.
                validatorResult = (PKIXCertPathValidatorResult) certPathValidator
                        .validate(m_certPath, m_validationParams);
                LOG.exiting(CLASS_NAME, "validateCertificate", validatorResult);
            } catch (CertPathValidatorException e) {
                final CertPathValidatorExceptionHandler handler = CertPathValidatorExceptionHandlers
                        .appropriateHandlerFor(certPathValidator, e);
                LOG.log(
                        Level.FINE,
                        new StringBuilder()
                            .append("caught CertPathValidatorException, handling with: ")
                            .append(handler)
                            .toString(),
                        e
                );
                handler.handleIn(m_context, e);
                LOG.exiting(CLASS_NAME, "validateCertificate");
                return null;
            }

            return validatorResult;
        }

    }


    private static final String CLASS_NAME = PkixCertificatePathValidator.class.getName();

    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Fixed at construction and shared by the builder parameters and every revocation checker
     * created in performValidation.
     */
    private final Set<TrustAnchor> m_trustAnchors;
    
    /**
     * Passed to each new CrlRevocationChecker, so calling disableOnlineCrlCheck affects only
     * validations that start after it.
     */
    private boolean m_onlineCrlCheckEnabled = true;

    private Authenticator m_authenticator;

    private Proxy m_proxy;

    /**
     * Each certificate becomes a TrustAnchor with no name constraints. With no certificates the
     * set stays empty, and PKIXBuilderParameters then rejects it with
     * InvalidAlgorithmParameterException when parameters are created.
     */
    public PkixCertificatePathValidator(X509Certificate... p_certificates)
    {
        m_trustAnchors = new HashSet<>(p_certificates.length);

        for (final X509Certificate trustedCertificate : p_certificates) {
            LOG.log(Level.FINE, "adding {0} as trusted certificate", trustedCertificate);
            m_trustAnchors.add(new TrustAnchor(trustedCertificate, null));
        }
    }

    /**
     * Builds parameters that pin the path target to exactly p_certificate through the selector. It
     * also applies the context's time and path length limit, and replaces the built-in revocation
     * check with the given checker.
     */
    protected PKIXParameters createParametersFor(
        final X509Certificate p_certificate,
        CertificateValidationContext p_context,
        List<CertStore> p_certStores,
        PKIXCertPathChecker p_crlRevocationChecker
    )
    {
        LOG.entering(CLASS_NAME, "createParametersFor", new Object[] {p_certificate, p_context, p_certStores, p_crlRevocationChecker});
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(p_certificate);
        LOG.log(Level.FINER, "created selector for certificate ({0}): {1}", new Object[] {p_certificate, selector});

        // The PKIXBuilderParameters constructor throws a checked exception, so it is wrapped in a
        // Handle callback. It reads the anchors from the enclosing instance.
        PKIXBuilderParameters validationParams = Handle.forGeneralSecurityException(
            new Handle.Callback<PKIXBuilderParameters, GeneralSecurityException>() {

                @Override
                public PKIXBuilderParameters perform()
                    throws GeneralSecurityException
                {
                    return new PKIXBuilderParameters(m_trustAnchors, selector);
                }

            }
        );
        LOG.log(Level.FINER, "created validation params for trust anchors ({0}) and selector ({1}): {2}", new Object[] {m_trustAnchors, selector, validationParams});
        validationParams.setCertStores(p_certStores);
        LOG.log(Level.FINER, "added cert stores to validation params: {0}", p_certStores);
        Date validationTime = p_context.getValidationTime();
        validationParams.setDate(validationTime);
        LOG.log(Level.FINER, "set validation date to validation params: {0}", validationTime);
        // A null limit leaves the PKIXBuilderParameters default maximum path length of 5 in place.
        Integer maximumCertificateChainLimit = p_context.getMaximumCertificateChainLimit();
        if (maximumCertificateChainLimit != null) {
            validationParams.setMaxPathLength(maximumCertificateChainLimit);
            LOG.log(Level.FINER, "set maximum certificate chain limit to validation params: {0}", maximumCertificateChainLimit);
        }
        // Built-in revocation is turned off so that only p_crlRevocationChecker decides
        // revocation. Otherwise the provider would also check revocation on its own and could
        // reject paths for which it finds no CRL.
        validationParams.setRevocationEnabled(false);
        validationParams.addCertPathChecker(p_crlRevocationChecker);
        LOG.log(Level.FINER, "added revocation checker to validation params: {0}", p_crlRevocationChecker);
        LOG.exiting(CLASS_NAME, "createParametersFor", validationParams);
        return validationParams;
    }

    public void disableOnlineCrlCheck()
    {
        m_onlineCrlCheckEnabled = false;
    }

    /**
     * Runs the build step and then the validate step with the same parameters and checker, and on
     * success writes the chain and consulted CRLs into the context.
     */
    @Override
    public void performValidation(
        final CertificateValidationContext p_context,
        final X509Certificate p_certificate,
        final X509Certificate... p_additionalCertificates
    )
    {
        LOG.entering(CLASS_NAME, "performValidation", new Object[] {p_context, p_certificate, p_additionalCertificates});
        // The target certificate and the extra certificates go into one store so the builder can
        // find intermediates that were supplied with the target.
        final CertStore additionalCertificatesStore = createCertStoreWith(p_certificate, p_additionalCertificates);
        final List<CertStore> certStores = createCertStoresFrom(p_context, additionalCertificatesStore);
        final Date validationTime = p_context.getValidationTime();
        // One checker is made per call and given the same anchors, stores and time as path
        // building. It is later asked which CRLs it used.
        final CrlRevocationChecker revocationChecker = new CrlRevocationChecker(
                m_trustAnchors, certStores, validationTime, m_onlineCrlCheckEnabled,
                m_proxy, m_authenticator
        );
        final PKIXParameters validationParams = createParametersFor(p_certificate, p_context, certStores, revocationChecker);
        final CertPath certPath = validateCertificateChain(p_context, p_certificate, validationParams);
        String subjectName = p_certificate.getSubjectX500Principal().getName();
        BigInteger serialNumber = p_certificate.getSerialNumber();
        String issuerName = p_certificate.getIssuerX500Principal().getName();
        // The handler has already recorded the reason, so only logging remains and the context
        // gets no chain or CRLs.
        if (certPath == null) {
            LOG.log(Level.WARNING, "certificate path creation failed for certificate subject: \'\'{0}\'\' and serial: {1}, issued by \'\'{2}\'\'", new Object[] {subjectName, serialNumber, issuerName});
            LOG.log(Level.FINE, "validation was performed with parameters: {0}, with validation time of: {1}, and trust anchors: {2}", new Object[] {validationParams, validationTime, m_trustAnchors});
            LOG.exiting(CLASS_NAME, "performValidation");
            return;
        }
        LOG.log(Level.FINER, "generated certificate path: {0}", certPath);

        // PKIXBuilderParameters is a PKIXParameters, so the same object, including the revocation
        // checker, also drives validation.
        final PKIXCertPathValidatorResult validatorResult =
                validateCertificate(p_context, certPath, validationParams);
        if (validatorResult == null) {
            LOG.log(Level.WARNING, "certificate path validation failed for certificate subject: \'\'{0}\'\' and serial: {1}, issued by \'\'{2}\'\'", new Object[] {subjectName, serialNumber, issuerName});
            LOG.log(Level.FINE, "validation was performed with parameters: {0}, with validation time of: {1}, trust anchors: {2}, and cert path {3}", new Object[] {validationParams, validationTime, m_trustAnchors, certPath});
            LOG.exiting(CLASS_NAME, "performValidation");
            return;
        }
        LOG.fine("successfuly performed certificate chain validation");

        final TrustAnchor trustAnchor = validatorResult.getTrustAnchor();
        final X509Certificate trustedCert = trustAnchor.getTrustedCert();
        // A PKIX CertPath does not contain the trust anchor, and its certificate list is
        // unmodifiable, so it is copied and the anchor's certificate is appended. For example, a
        // path of leaf and intermediate becomes leaf, intermediate, root.
        final List<Certificate> validationCertificateChain = new ArrayList<>(certPath.getCertificates());
        validationCertificateChain.add(trustedCert);

        p_context.setCertificateChain(
                validationCertificateChain.toArray(
                        new Certificate[validationCertificateChain.size()]));
        LOG.log(Level.FINER, "certificate chain used in validation: {0}", validationCertificateChain);
        // These are the CRLs the checker recorded while it ran inside the builder and validator.
        X509CRL[] consultedCrls = revocationChecker.getConsultedCrls();
        p_context.setCrls(consultedCrls);
        LOG.log(Level.FINER, "CRLs used in validation: {0}", consultedCrls);
    }

    /**
     * Stored only; it is passed to the CrlRevocationChecker made in the next performValidation
     * call.
     */
    public void setAuthenticator(Authenticator p_authenticator)
    {
        m_authenticator = p_authenticator;
    }

    /**
     * Stored only; like the authenticator, it takes effect in the next performValidation call.
     */
    public void setProxy(Proxy p_proxy)
    {
        m_proxy = p_proxy;
    }

    /**
     * Logs entry only. The matching exit is logged inside ValidateCertificatePath.perform, which
     * returns null after a handled failure.
     */
    protected PKIXCertPathValidatorResult validateCertificate(
        CertificateValidationContext p_context,
        CertPath p_certPath,
        CertPathParameters p_validationParams
    )
    {
        LOG.entering(CLASS_NAME, "validateCertificate", new Object[] {p_context, p_certPath, p_validationParams});
        return Handle.forGeneralSecurityException(new ValidateCertificatePath(p_certPath, p_validationParams, p_context));
    }

    /**
     * Logs entry only and returns the built path, or null once a handler has reported a build
     * failure.
     */
    protected CertPath validateCertificateChain(
        CertificateValidationContext p_context,
        X509Certificate p_certificate,
        CertPathParameters p_validationParams
    )
    {
        LOG.entering(CLASS_NAME, "validateCertificateChain", new Object[] {p_context, p_certificate, p_validationParams});
        return Handle.forGeneralSecurityException(new CreateCertificatePath(p_context, p_validationParams));
    }
}
