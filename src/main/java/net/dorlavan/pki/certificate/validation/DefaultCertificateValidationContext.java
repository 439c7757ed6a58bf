package net.dorlavan.pki.certificate.validation;

import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Represents a context for certificate validation operation. */
public class DefaultCertificateValidationContext implements CertificateValidationContext, CertificateValidationResult {

    /**
     * Errors are kept in the order reject was called. Any entry makes the result INVALID unless
     * the context is marked incomplete.
     */
    private final List<CertificateValidationError> m_errors = new ArrayList<CertificateValidationError>();

    private CertStore[] m_additionalCertStores;

    /**
     * Stays null until a limit is set; the validator sets it only when a depth was configured.
     */
    private Integer m_maximumCertificateChainLimit = null;

    private Date m_validationTime;

    private Certificate[] m_certificateChain;

    private CRL[] m_crls;

    private boolean m_incomplete;

    private static final Logger LOG = Logger.getLogger(DefaultCertificateValidationContext.class.getName());

    /**
     * Gets a collection of additional certificate stores that must be used during certificate validation.
     *
     * @return additional certificate stores
     * @see #setAdditionalCertStores(CertStore[])
     */
    @Override
    public CertStore[] getAdditionalCertStores() {
        // Unset arrays come back empty rather than null, and set ones as clones, so callers cannot
        // alter the context's arrays.
        if (m_additionalCertStores == null) {
            return new CertStore[0];
        }
        return m_additionalCertStores.clone();
    }

    @Override
    public Certificate[] getCertificateChain() {
        if (m_certificateChain == null) {
            return new Certificate[0];
        }
        return m_certificateChain.clone();
    }

    @Override
    public CertificateValidity getCertificateValidity() {
        // Incomplete wins over errors. One rejection plus markAsIncomplete yields INCOMPLETE, not
        // INVALID.
        if (m_incomplete) {
            return CertificateValidity.INCOMPLETE;
        }
        if (m_errors.isEmpty()) {
            return CertificateValidity.VALID;
        }
        return CertificateValidity.INVALID;
    }

    @Override
    public CRL[] getCrls() {
        if (m_crls == null) {
            return new CRL[0];
        }
        return m_crls.clone();
    }

    @Override
    public CertificateValidationError[] getErrors() {
        // A new array is built on each call, so the caller's copy does not follow later
        // rejections.
        return m_errors.toArray(new CertificateValidationError[m_errors.size()]);
    }

    /**
     * Gets a limit to the number of non self-issued intermediate certificates that may be present in certificer chain.
     *
     * @return the limit
     */
    @Override
    public Integer getMaximumCertificateChainLimit() {
        return m_maximumCertificateChainLimit;
    }

    /**
     * Gets a time at which certificate is validated.
     *
     * @return validation time
     * @see #setValidationTime(java.util.Date)
     */
    @Override
    public Date getValidationTime() {
        // Null means no validation time was set and is passed through unchanged.
        if (m_validationTime == null) {
            return null;
        }
        return (Date) m_validationTime.clone();
    }

    @Override
    public void markAsIncomplete() {
        this.m_incomplete = true;
    }

    @Override
    public void reject(String p_description, String... p_parameters) {
        // Every rejection is logged at WARNING before it is recorded.
        LOG.log(Level.WARNING, "rejecting certificate, reason: {0} and parameters: {1}", new Object[]{p_description, p_parameters});
        CertificateValidationError error = new CertificateValidationError(p_description, p_parameters);
        m_errors.add(error);
    }

    /**
     * Registers a certificate store to be used for validation of certificate chain and CRLs.
     *
     * @param p_additionalCertStores the certificate store
     */
    public void setAdditionalCertStores(CertStore[] p_additionalCertStores) {
        // The argument must not be null; the clone keeps the caller's later changes out of the
        // context.
        m_additionalCertStores = p_additionalCertStores.clone();
    }

    @Override
    public void setCertificateChain(Certificate... p_certificateChain) {
        // An explicit null array throws NullPointerException here; an empty varargs call stores an
        // empty chain.
        m_certificateChain = p_certificateChain.clone();
    }

    @Override
    public void setCrls(CRL... p_crls) {
        m_crls = p_crls.clone();
    }

    /**
     * Sets the maximum number of non self-issued intermediate certificates in certificate chain.
     *
     * @param p_maximumCertificateChainLimit maximum number of non self-issued intermediate certificates in certificate chain
     */
    public void setMaximumCertificateChainLimit(int p_maximumCertificateChainLimit) {
        m_maximumCertificateChainLimit = p_maximumCertificateChainLimit;
    }

    /**
     * Sets a time to be used for date-related aspects of certificate validation.
     *
     * @param p_validationTime a time that should be used for validation
     */
    public void setValidationTime(Date p_validationTime) {
        if (p_validationTime == null) {
            m_validationTime = null;
        } else {
            // Date is mutable, so a copy is stored.
            m_validationTime = (Date) p_validationTime.clone();
        }
    }

}
