package net.dorlavan.pki.signature.xml.validation.advanced;

import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationContext;

/**
 * Validates one kind of signature property. Callers should ask supports first and pass only
 * supported properties to validate. The XAdES validator offers every property to each registered
 * validator in turn. Failures are reported through the context.
 */
public interface AdvancementValidator {
    /**
     * <p>Checks if the {@link AdvancedSignatureValidator} supports the given 
     * {@link Property}.</p>
     * 
     * @param p_property
     *          to be checked if it is supported
     * 
     * @return <code>true</code> if the given property is supported, 
     *         <code>false</code> otherwise  
     */
    public abstract boolean supports(Property p_property);
    
    /**
     * Perform the validation of the given {@link Property} against the {@link Signature}.
     * 
     * @param p_property
     *          contains the unverified property
     * @param p_signature
     *          contains the signature
     * @param p_context
     *          is the validation context within which the advanced signature
     *          validator is used 
     */
    public abstract void validate(
        Property p_property, 
        Signature p_signature, 
        SignatureValidationContext p_context);
}
