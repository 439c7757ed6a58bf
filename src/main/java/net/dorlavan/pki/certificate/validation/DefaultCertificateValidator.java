package net.dorlavan.pki.certificate.validation;

import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.validation.validators.CertificateValidation;
import net.dorlavan.pki.util.Handle;

/**
 * Implements certificate validation by chaining the validation results of subsequent validators.
 *
 * @see    CertificateValidatorBuilder
 */
final class DefaultCertificateValidator implements CertificateValidator {

    /**
     * Wraps CertStore.getInstance, which throws the checked GeneralSecurityException, in a
     * callback passed to Handle.forGeneralSecurityException.
     */
    private static final class CreateCollectionCertStore implements Handle.Callback<CertStore, GeneralSecurityException> {

        private final CertStoreParameters m_params;

        public CreateCollectionCertStore(CertStoreParameters p_params) {
            m_params = p_params;
        }

        @Override
        public CertStore perform() throws GeneralSecurityException {
            // "Collection" is the standard CertStore type that serves certificates and CRLs from
            // the given collection.
            return CertStore.getInstance("Collection", m_params);
        }
    }

    private static final String CLASS_NAME = DefaultCertificateValidator.class.getName();

    /**
     * Validations run in insertion order. The builder's build() appends the PKIX path validation
     * last.
     */
    private final List<CertificateValidation> m_validations = new ArrayList<CertificateValidation>();

    private Date m_validationTime;

    private final List<CertStore> m_additionalCertStores = new ArrayList<CertStore>();

    private Integer m_maximumChainDepth = null;

    private static final Logger LOG = Logger.getLogger(DefaultCertificateValidator.CLASS_NAME);

    /**
     * Registers a certificate store to be used for validation of certificate chain and CRLs.
     *
     * Certificate stores may also contain CRLs which are exploited during certificate revocation status check.
     *
     * @param p_certStore the certificate store
     */
    public void addAdditionalCertStore(CertStore p_certStore) {
        m_additionalCertStores.add(p_certStore);
    }

    /**
     * Adds the specified CRLs in the collection used to validate certificates.
     *
     * @param p_crls CRLs to be used to check certificate revocation status
     */
    public void addCrls(CRL[] p_crls) {
        // p_crls must not be null. Each call creates a separate store rather than merging into an
        // earlier one.
        CertStoreParameters params = new CollectionCertStoreParameters(Arrays.asList(p_crls));
        CertStore certStore = Handle.forGeneralSecurityException(new CreateCollectionCertStore(params));
        m_additionalCertStores.add(certStore);
    }

    protected void addValidation(CertificateValidation p_validation) {
        m_validations.add(p_validation);
    }

    /**
     * Sets the limit to the maximum number of certificates in certificate paths.
     *
     * @param p_maximumDepth maximum number of certificates in certificate path
     */
    public void setMaximumChainDepth(int p_maximumDepth) {
        m_maximumChainDepth = p_maximumDepth;
    }

    /**
     * Defines the time at which certificate validation must be performed.
     *
     * @param p_time validation time
     */
    public void setValidationTime(Date p_time) {
        m_validationTime = p_time;
    }

    /**
     * Validates a certificate and collects the validation evidence to a result.
     *
     * @param p_certificate the certificate to be validated
     */
    @Override
    public CertificateValidationResult validate(X509Certificate p_certificate, X509Certificate... p_additionalCertificates) {
        LOG.entering(DefaultCertificateValidator.CLASS_NAME, "validate", new Object[]{p_certificate, p_additionalCertificates});

        // A fresh context per call keeps errors from separate validate calls apart; the
        // validator's own fields are only read.
        DefaultCertificateValidationContext context = new DefaultCertificateValidationContext();

        LOG.log(Level.FINE, "using validation time: {0}", m_validationTime);
        context.setValidationTime(m_validationTime);

        LOG.log(Level.FINE, "using additional cert stores: {0}", m_additionalCertStores);
        // The stores are copied into an array at validation time, so stores added later affect
        // only later calls.
        context.setAdditionalCertStores(m_additionalCertStores.toArray(new CertStore[m_additionalCertStores.size()]));

        // When no depth was configured, the context's limit stays null.
        if (m_maximumChainDepth != null) {
            LOG.log(Level.FINE, "maximum certificate chain limit is set to: {0}", m_maximumChainDepth);
            context.setMaximumCertificateChainLimit(m_maximumChainDepth);
        }
        // An empty error list would otherwise report VALID. build() always registers the path
        // validator, so validators made through the builder never reach this.
        if (m_validations.isEmpty()) {
            context.reject("certificate.validation.empty_validation");
        }
        // Every validation runs, and a rejection does not stop the loop, so errors from all checks
        // accumulate in one result.
        for (CertificateValidation validation : m_validations) {
            LOG.log(Level.FINE, "performing validation: {0}", validation);
            validation.performValidation(context, p_certificate, p_additionalCertificates);
        }
        LOG.exiting(DefaultCertificateValidator.CLASS_NAME, "validate", context);
        return context;
    }

}
