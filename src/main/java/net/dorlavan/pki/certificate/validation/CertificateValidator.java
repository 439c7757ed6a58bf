package net.dorlavan.pki.certificate.validation;

import java.security.cert.X509Certificate;

/** Responsible for validating X.509 certificates and certificate chains. */
public interface CertificateValidator {

    /**
     * Validate the certificate and certificate chain.
     *
     * @param p_certificate           the certificate to be validated
     * @param p_additionalCertificate the additional context properties
     * @return result containing context information relative to validation operation
     */
    public CertificateValidationResult validate(X509Certificate p_certificate, X509Certificate... p_additionalCertificate);

}
