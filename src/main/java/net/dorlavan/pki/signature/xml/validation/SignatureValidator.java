package net.dorlavan.pki.signature.xml.validation;

import net.dorlavan.pki.signature.xml.Signature;

/**
 * Validates signatures.
 */
public interface SignatureValidator {

    /**
     * @param p_signature the signature.
     * @return the result; failures are rejections on it, not exceptions.
     */
    SignatureValidationResult validate(Signature p_signature);
}
