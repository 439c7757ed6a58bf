package net.dorlavan.pki.certificate.validation;

/**
 * A reusable collection of certificate validation steps.
 *
 * A validation profile is a building block to build a {@link CertificateValidator} or the whole process of trust
 * establishment.
 *
 * <p>This interface designates the type to be used for custom profiles, whereas directly usable profiles are provided by
 * {@link CertificateValidationProfiles}.</p>
 *
 * @see    CertificateValidationProfiles
 */
public interface CertificateValidationProfile {

    /**
     * Applies this profile on specified certificate validator configuration.
     *
     * @param p_builder a certificate validator configuration
     */
    public void applyOn(CertificateValidatorBuilder p_builder);

}
