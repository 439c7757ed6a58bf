/*
 * Accepts any signing-time property without checking it: validateInternal leaves the context
 * untouched, so this validator never rejects.
 */
package net.dorlavan.pki.signature.xml.validation.advanced.xades.bes;

import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.advanced.SigningTime;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationContext;
import net.dorlavan.pki.signature.xml.validation.advanced.AbstractAdvancedSignatureValidator;

public class SigningTimeValidator extends AbstractAdvancedSignatureValidator<SigningTime> {
    /**
     * Registers SigningTime as the property type this validator handles.
     */
    public SigningTimeValidator() {
        super(SigningTime.class);
    }

    /** {@inheritDoc} */
    @Override
    protected void validateInternal(final SigningTime p_property,
                                    final Signature p_signature,
                                    final SignatureValidationContext p_context) {
        // Nothing to do here. We don't care about signing time.
    }
}
