package net.dorlavan.pki.certificate;

import net.dorlavan.pki.certificate.validation.CertificateValidatorBuilder;
import net.dorlavan.pki.certificate.validation.DefaultCertificateValidatorBuilder;

/** This class provides factory methods for construction of objects related to certificates. */
public final class CertificateFactory {

    /**
     * Creates a new, initially empty, instance of {@link CertificateValidatorBuilder}, ready to be configured.
     *
     * @return object able to construct {@link net.dorlavan.pki.certificate.validation.CertificateValidator certificate validators}
     */
    public static CertificateValidatorBuilder newCertificateValidatorBuilder() {
        // Each call returns a fresh builder. Builders keep mutable state, so one builder should
        // not be shared between unrelated validator configurations.
        return new DefaultCertificateValidatorBuilder();
    }

    private CertificateFactory() {
    }
}
