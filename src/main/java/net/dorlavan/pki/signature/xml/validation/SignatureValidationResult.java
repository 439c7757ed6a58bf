package net.dorlavan.pki.signature.xml.validation;

import java.util.Map;

import net.dorlavan.pki.certificate.validation.CertificateValidationError;
import net.dorlavan.pki.certificate.validation.CertificateValidationResult;

/**
 * Result of a signature validation.
 */
public interface SignatureValidationResult {

    public enum SignatureValidity {
        VALID,
        INVALID,
        INCOMPLETE
    }

    /**
     * @return INVALID when there are errors, else INCOMPLETE when the signer could not be fully
     *         validated, else VALID.
     */
    public SignatureValidity getSignatureValidity();

    /**
     * @return the errors, those of the signer certificate included.
     */
    public CertificateValidationError[] getErrors();

    /**
     * @return the validation result of the signer certificate, or null when none was validated.
     */
    public CertificateValidationResult getCertificateValidationResult();

    /**
     * @return the reported results of related validations (counter signatures) by what was validated.
     */
    public Map<String, SignatureValidationResult> getReports();
}
