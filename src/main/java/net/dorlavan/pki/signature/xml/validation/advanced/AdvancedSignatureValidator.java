/*
 * Declares the contract for checking a signature's advanced properties within a validation
 * context.
 */
package net.dorlavan.pki.signature.xml.validation.advanced;

import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationContext;

public interface AdvancedSignatureValidator {
    void validate(Signature p_signature, SignatureValidationContext p_context);
}
