package net.dorlavan.pki.certificate.validation;

import net.dorlavan.pki.certificate.KeyUsage;

/**
 * Contains static methods which access to well-known validation profiles like authentication, digital signature and
 * non-repudiation profiles.
 *
 * <p>Profiles are reusable building blocks that configure the validation for common cases.</p>
 */
public final class CertificateValidationProfiles {

    /**
     * Creates a profile that enables certificate to be used for authentication, including client TLS authentication.
     *
     * <p>The returned profile has certificate validation configured in a following way:</p>
     * <ul>
     *   <li>certificate is required not to be a certification authority, see {@link CertificateValidatorBuilder#withEndUserRole()},</li>
     *   <li>certificate is required to have the following key usages:
     *       <ul>
     *         <li>{@link KeyUsage#DIGITAL_SIGNATURE},</li>
     *         <li>{@link KeyUsage#KEY_ENCIPHERMENT}.</li>
     *       </ul>
     *       see {@link CertificateValidatorBuilder#withRequiredKeyUsages(KeyUsage...)},
     *   </li>
     * </ul>
     *
     * @return profile enabling certificate to be used for authentication purposes
     */
    public static CertificateValidationProfile authentication() {
        // Each call returns a new stateless profile. Applying it appends two validations to the
        // builder, which run in the order they were added.
        return new CertificateValidationProfile() {
            @Override
            public void applyOn(CertificateValidatorBuilder p_builder) {
                // Every builder call appends a validation, so applying the same profile twice
                // registers each check twice and they run twice.
                p_builder.withEndUserRole();
                // Both usages go into a single call, so one validator checks both bits together.
                p_builder.withRequiredKeyUsages(KeyUsage.DIGITAL_SIGNATURE, KeyUsage.KEY_ENCIPHERMENT);
            }
        };
    }

    /**
     * Creates a profile that enables certificate to be used for digital signature.
     *
     * <p>The returned profile has certificate validation configured in a following way:</p>
     * <ul>
     *   <li>certificate is required not to be a certification authority, see {@link CertificateValidatorBuilder#withEndUserRole()},</li>
     *   <li>certificate is required to have the following key usage:
     *       <ul>
     *         <li>{@link KeyUsage#DIGITAL_SIGNATURE},</li>
     *       </ul>
     *       see {@link CertificateValidatorBuilder#withRequiredKeyUsages(KeyUsage...)},
     *   </li>
     * </ul>
     *
     * @return profile enabling certificate to be used for digital signature purposes
     */
    public static CertificateValidationProfile digitalSignature() {
        return new CertificateValidationProfile() {
            @Override
            public void applyOn(CertificateValidatorBuilder p_builder) {
                // Same end-user check as in authentication(), but only the digital signature bit
                // is required.
                p_builder.withEndUserRole();
                p_builder.withRequiredKeyUsages(KeyUsage.DIGITAL_SIGNATURE);
            }
        };
    }

    /**
     * Creates a profile that enables certificate to be used for non-repudiation.
     *
     * <p>The returned profile has certificate validation configured in a following way:</p>
     * <ul>
     *   <li>certificate is required not to be a certification authority, see {@link CertificateValidatorBuilder#withEndUserRole()},</li>
     *   <li>certificate is required to have the following key usage:
     *       <ul>
     *         <li>{@link KeyUsage#NON_REPUDIATION},</li>
     *       </ul>
     *       see {@link CertificateValidatorBuilder#withRequiredKeyUsages(KeyUsage...)},
     *   </li>
     * </ul>
     *
     * @return profile enabling certificate to be used for non-repudiation purposes
     */
    public static CertificateValidationProfile nonRepudiation() {
        return new CertificateValidationProfile() {
            @Override
            public void applyOn(CertificateValidatorBuilder p_builder) {
                // Same end-user check as in authentication(); only the non-repudiation bit is
                // required here, not digital signature.
                p_builder.withEndUserRole();
                p_builder.withRequiredKeyUsages(KeyUsage.NON_REPUDIATION);
            }
        };
    }

    /**
     * Only the static factory methods are meant to be used.
     */
    private CertificateValidationProfiles() {
    }
}
