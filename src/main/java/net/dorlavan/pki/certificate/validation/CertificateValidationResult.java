package net.dorlavan.pki.certificate.validation;

import java.security.cert.CRL;
import java.security.cert.Certificate;

/** Represents result of the certificate validation operation. */
public interface CertificateValidationResult {

    /**
     * DefaultCertificateValidationContext only reports VALID, INVALID or INCOMPLETE, and
     * INCOMPLETE takes precedence over any recorded errors.
     */
    public enum CertificateValidity {
        /** Certificate is valid. */
        VALID,
        /** Certificate is invalid. */
        INVALID,
        /** Certificate validation result is incomplete due to error in computation. */
        INCOMPLETE,
        /** Certificate validity cannot be established. */
        UNDETERMINED
    }

    /**
     * Retrieves the certificate chain used for validation.
     *
     * <p>Note: the {@link CertificateValidationContext#setCertificateChain(Certificate...)} must be called before
     * certificate chain can be retrieved.</p>
     *
     * @return a copy of certificate chain used for validation
     */
    public Certificate[] getCertificateChain();

    /**
     * Tells the validity of a certificate.
     *
     * @return certificate validity
     */
    public CertificateValidity getCertificateValidity();

    /**
     * Retrieves the CRLs used for validation.
     *
     * <p>Note: the {@link CertificateValidationContext#setCrls(CRL...)} must be called before
     * CRLs can be retrieved.</p>
     *
     * @return a copy of CRLs used for validation
     */
    public CRL[] getCrls();

    /**
     * Retrieves the errors found in certificate chain.
     *
     * @return the errors
     */
    public CertificateValidationError[] getErrors();

}
