/*
 * Gathers validator settings and turns them into a configured DefaultCertificateValidator. Policy,
 * end-user role and key-usage calls append their checks to the shared validator at once, in call
 * order. Trust anchors, the online CRL flag, proxy and authenticator are only stored, and build()
 * reads them to create a PKIX path validation. build() appends that validation after every earlier
 * step and returns the same validator instance the with* calls have been changing.
 */
package net.dorlavan.pki.certificate.validation;

import java.net.Authenticator;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import net.dorlavan.pki.certificate.KeyUsage;
import net.dorlavan.pki.certificate.validation.validators.BasicConstraintsValidator;
import net.dorlavan.pki.certificate.validation.validators.CertificatePoliciesValidator;
import net.dorlavan.pki.certificate.validation.validators.PkixCertificatePathValidator;
import net.dorlavan.pki.certificate.validation.validators.RequiredKeyUsageValidator;
import net.dorlavan.pki.util.Handle;

/**
 * Holds parameters of {@link CertificateValidator} being constructed.
 *
 * Instances of this class can create a new certificate validator using default settings which are then configured by
 * invoking setters provided by this type.
 *
 * @see    CertificateValidator
 */
public final class DefaultCertificateValidatorBuilder implements CertificateValidatorBuilder {

    /**
     * One validator for the builder's whole life; each with* call that adds a step mutates it
     * directly, and build() hands back this very object.
     */
    private final DefaultCertificateValidator m_validator = new DefaultCertificateValidator();

    /**
     * A set, so a certificate supplied both directly and through a key store is kept once, by
     * X509Certificate equality.
     */
    private final Set<X509Certificate> m_trustAnchors = new HashSet<X509Certificate>();

    /**
     * Starts true; withoutOnlineCrlCheck is the only way to turn it off before build reads it.
     */
    private boolean m_onlineCrlCheckEnabled = true;

    private Proxy m_proxy;

    private Authenticator m_authenticator;

    @Override
    public CertificateValidator build() {
        // Anchors are copied into an array at build time, so certificates added after build are
        // not seen by this path validator.
        X509Certificate[] trustAnchorsAry = m_trustAnchors.toArray(new X509Certificate[m_trustAnchors.size()]);
        PkixCertificatePathValidator pkixValidator = new PkixCertificatePathValidator(trustAnchorsAry);
        if (!m_onlineCrlCheckEnabled) {
            pkixValidator.disableOnlineCrlCheck();
        }
        pkixValidator.setProxy(m_proxy);
        pkixValidator.setAuthenticator(m_authenticator);
        // Added last, so path validation runs after every policy, role and key-usage check
        // registered earlier.
        m_validator.addValidation(pkixValidator);
        return m_validator;
    }

    @Override
    public CertificateValidatorBuilder withAllowedCertificatePolicies(String... p_certificatePolicyOids) {
        m_validator.addValidation(new CertificatePoliciesValidator(p_certificatePolicyOids));
        return this;
    }

    @Override
    public CertificateValidatorBuilder withAuthenticator(Authenticator p_authenticator) {
        m_authenticator = p_authenticator;
        return this;
    }

    @Override
    public CertificateValidatorBuilder withCertificateValidationProfile(CertificateValidationProfile p_profile) {
        // The profile calls back into this builder; authentication(), for example, adds the
        // end-user step and then a key-usage step requiring two usages.
        p_profile.applyOn(this);
        return this;
    }

    @Override
    public CertificateValidatorBuilder withEndUserRole() {
        m_validator.addValidation(new BasicConstraintsValidator(false));
        return this;
    }

    @Override
    public CertificateValidatorBuilder withMaximumCertificateChainDepth(int p_maximumDepth) {
        // Kept in the validator and copied into each new context when validate runs.
        m_validator.setMaximumChainDepth(p_maximumDepth);
        return this;
    }

    @Override
    public CertificateValidatorBuilder withoutOnlineCrlCheck() {
        m_onlineCrlCheckEnabled = false;
        return this;
    }

    @Override
    public CertificateValidatorBuilder withPrefetchedCrls(CRL... p_crls) {
        // The CRLs are wrapped in a Collection CertStore and passed to every context as an
        // additional store.
        m_validator.addCrls(p_crls);
        return this;
    }

    @Override
    public CertificateValidatorBuilder withProxy(Proxy p_proxy) {
        m_proxy = p_proxy;
        return this;
    }

    @Override
    public CertificateValidatorBuilder withRequiredKeyUsages(KeyUsage... p_keyUsages) {
        m_validator.addValidation(new RequiredKeyUsageValidator(p_keyUsages));
        return this;
    }

    @Override
    public CertificateValidatorBuilder withTrustedCertificates(X509Certificate... p_certificates) {
        m_trustAnchors.addAll(Arrays.asList(p_certificates));
        return this;
    }

    @Override
    public CertificateValidatorBuilder withTrustedCertificatesIn(final KeyStore p_keyStore) {
        Handle.forGeneralSecurityException(new Handle.Callback<Void, GeneralSecurityException>() {
            @Override
            public Void perform() throws GeneralSecurityException {
                // Only trusted-certificate entries are taken, and each must be an X.509
                // certificate for the cast to hold; key entries are skipped.
                for (Enumeration<String> aliases = p_keyStore.aliases(); aliases.hasMoreElements(); ) {
                    String alias = aliases.nextElement();
                    boolean isCertificateEntry = p_keyStore.isCertificateEntry(alias);
                    if (isCertificateEntry) {
                        X509Certificate certificate = (X509Certificate) p_keyStore.getCertificate(alias);
                        m_trustAnchors.add(certificate);
                    }
                }
                return null;
            }

        });
        return this;
    }

    @Override
    public CertificateValidatorBuilder withValidationTime(Date p_time) {
        // The Date is stored without copying, so changing it later changes the time used by later
        // validations.
        m_validator.setValidationTime(p_time);
        return this;
    }

}
