package net.dorlavan.pki.certificate.validation;

import java.net.Authenticator;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import net.dorlavan.pki.certificate.KeyUsage;

/**
 * This interface designates a builder of {@link CertificateValidator}. Instances of this type are mutable by themselves,
 * but {@link #build()} method provides a new {@link CertificateValidator} object which is immutable.
 */
public interface CertificateValidatorBuilder {

    /**
     * Builds a {@link CertificateValidator} which is configured through {@link CertificateValidatorBuilder } settings.
     *
     * @return validator which can verify certificates as prescribed by settings
     */
    public CertificateValidator build();

    /**
     * Defines allowed certificate policies.
     *
     * What certificate to use for anchor if <em>qualified</em> root is required?
     * What if some peer uses CA1 while all the others use CA2?
     * Are we going to maintain the trust store with same entry for peers having certificate issued by different CAs?
     *
     * @param p_oids policy object identifiers
     * @return builder itself
     */
    public CertificateValidatorBuilder withAllowedCertificatePolicies(String... p_oids);

    /**
     * Sets an authenticator to be used to access CRL resources shielded by HTTP basic authentication.
     *
     * @param p_authenticator the authenticator or <code>null</code> to disable authentication
     * @return builder itself
     */
    public CertificateValidatorBuilder withAuthenticator(Authenticator p_authenticator);

    /**
     * Adds certificate validation profile to this certificate validation configuration.
     *
     * <p>A certificate validation profile is a collection of validations for the most frequent use cases like authentication,
     * digital signature and non-repudiation.</p>
     *
     * @param p_profile certificate validation profile
     * @return builder itself
     */
    public CertificateValidatorBuilder withCertificateValidationProfile(CertificateValidationProfile p_profile);

    /**
     * Requires certificate to be granted every right except the right to issue public key certificates.
     *
     * <p>X.509 certificates may be also be used as authority certificates which enable verification of ownership for other subjects.
     * Typically, end-user certificates are required only to have a right to use their own private key.</p>
     *
     * @return builder itself
     */
    public CertificateValidatorBuilder withEndUserRole();

    /**
     * Sets the limit of certificate chain length to the specified number.
     *
     * @param p_limit certificate chain length limit
     * @return builder itself
     */
    public CertificateValidatorBuilder withMaximumCertificateChainDepth(int p_limit);

    /**
     * Disables the online CRL retrieval.
     *
     * <p>Without an online CRL retrieval capability, revocation status information has to be acquired prior to validation.
     * Certification paths cannot be validated if any certification authority revokes its public key certificate and its own
     * certificate cannot be validated.</p>
     *
     * @return builder itself
     */
    public CertificateValidatorBuilder withoutOnlineCrlCheck();

    /**
     * Specifies the prefetched certificate revocation lists (CRLs) to gather evidence related to revocation status.
     *
     * <p>Certificate revocation lists are replaced by CRL issuers in short periods of time,
     * therefore clients with online CRL retrieval capability can stay up to date on revocation status.</p>
     *
     * @param p_crls certificate revocation lists
     * @return builder itself
     */
    public CertificateValidatorBuilder withPrefetchedCrls(CRL... p_crls);

    /**
     * Sets a proxy to be used to access HTTP resources.
     *
     * @param p_proxy the proxy or <code>null</code> to disable proxy
     * @return builder itself
     */
    public CertificateValidatorBuilder withProxy(Proxy p_proxy);

    /**
     * Requires certificate to have keyUsage bit corresponding to specified usages.
     *
     * <p><code>withRequiredKeyUsages(KeyUsage.DIGITAL_SIGNATURE)</code> validates that a certificate can be used for digital signatures.
     * <code>withRequiredKeyUsages(KeyUsage.CERTIFICATE_SIGNING)</code> validates that a certificate is enabled
     * to be certification authority.</p>
     *
     * <p>More than one key usage can be specified: for instance if a certificate is required to be used only
     * for digital signature and key encipherment, the call to this method can be performed as follow:</p>
     * <pre>
     * builder.withRequiredKeyUsages(KeyUsage.DIGITAL_SIGNATURE, KeyUsage.KEY_ENCIPHERMENT)
     * </pre>
     *
     * <p>Please note that the only requirement is a certificate to have the key usage bit set, no additional bit may be set.</p>
     *
     * @param p_keyUsages key usages to be verified
     * @return builder itself
     */
    public CertificateValidatorBuilder withRequiredKeyUsages(KeyUsage... p_keyUsages);

    /**
     * Specifies an array of certificates known to be reliable beyond any question.
     *
     * @param p_certificates trusted certificates
     * @return builder itself
     */
    public CertificateValidatorBuilder withTrustedCertificates(X509Certificate... p_certificates);

    /**
     * Specifies the key store that contains trusted certificates.
     *
     * @param p_keyStore a key store which contains trusted certificates
     * @return builder itself
     */
    public CertificateValidatorBuilder withTrustedCertificatesIn(KeyStore p_keyStore);

    /**
     * Sets a time to be used for date-related aspects of certificate validation.
     *
     * @param p_time a time that should be used for validation
     * @return builder itself
     */
    public CertificateValidatorBuilder withValidationTime(Date p_time);

}
