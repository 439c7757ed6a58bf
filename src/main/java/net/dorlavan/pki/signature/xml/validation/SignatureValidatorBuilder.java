package net.dorlavan.pki.signature.xml.validation;

import net.dorlavan.pki.signature.xml.validation.advanced.AdvancedSignatureValidator;

/**
 * Builds a {@link SignatureValidator}.
 */
public interface SignatureValidatorBuilder {

    public SignatureValidator build();

    /**
     * @param p_validator validator of the advanced (XAdES) properties, run after the signature itself.
     * @return this builder.
     */
    public SignatureValidatorBuilder withAdvancedSignatureValidator(AdvancedSignatureValidator p_validator);
}
