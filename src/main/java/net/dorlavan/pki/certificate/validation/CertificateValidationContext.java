package net.dorlavan.pki.certificate.validation;

import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * Represents a context for certificate validation.
 *
 * Contains configuration for certificate validation and collected evidence.
 */
public interface CertificateValidationContext {

    /**
     * Gets a collection of additional certificate stores that may be used during certificate validation.
     *
     * @return additional certificate stores
     */
    public CertStore[] getAdditionalCertStores();

    /**
     * Gets a limit to the number of non self-issued intermediate certificates that may be present in certificer chain.
     *
     * @return the limit
     */
    public Integer getMaximumCertificateChainLimit();

    /**
     * Gets a time at which certificate is validated.
     *
     * @return validation time
     */
    public Date getValidationTime();

    /** Marks the {@link CertificateValidationResult#getCertificateValidity() certificate validity result} as incomplete. */
    public void markAsIncomplete();

    /**
     * Rejects certificate being validated and marks the {@link CertificateValidationResult#getCertificateValidity() certificate validity result} as invalid.
     *
     * @param p_message reason of certificate rejection
     * @param p_params  context parameters to the certificate rejection reason
     */
    public void reject(String p_message, String... p_params);

    /**
     * Provides the certificate chain that was used for certificate validation.
     *
     * @param p_certificateChain the certificate chain
     */
    public void setCertificateChain(Certificate... p_certificateChain);

    /**
     * Provides CRLs that may be used during certificate validation.
     *
     * @param p_crls the CRLs
     */
    public void setCrls(CRL... p_crls);

}
