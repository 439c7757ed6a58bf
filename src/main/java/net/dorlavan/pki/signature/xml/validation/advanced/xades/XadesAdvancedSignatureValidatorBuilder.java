/*
 * Configures one XAdES validator by appending property validators to it. Each with-method wraps
 * its argument in a policy, production-place or counter-signature validator and adds it after the
 * three default ones, in call order. The with-methods chain because each returns this.
 */
package net.dorlavan.pki.signature.xml.validation.advanced.xades;

import net.dorlavan.pki.signature.xml.advanced.SignaturePolicy;
import net.dorlavan.pki.signature.xml.advanced.SignatureProductionPlace;
import net.dorlavan.pki.signature.xml.validation.SignatureValidator;
import net.dorlavan.pki.signature.xml.validation.advanced.AdvancedSignatureValidator;
import net.dorlavan.pki.signature.xml.validation.advanced.AdvancedSignatureValidatorBuilder;
import net.dorlavan.pki.signature.xml.validation.advanced.xades.bes.CounterSignatureValidator;
import net.dorlavan.pki.signature.xml.validation.advanced.xades.bes.SignatureProductionPlaceValidator;
import net.dorlavan.pki.signature.xml.validation.advanced.xades.epes.SignaturePolicyValidator;

/**
 * <p>Builds XAdES Advanced Signature Validator.</p>
 */
public class XadesAdvancedSignatureValidatorBuilder implements
        AdvancedSignatureValidatorBuilder {
    /**
     * Created once per builder; every with-call changes this same instance.
     */
    private final XadesAdvancedSignatureValidator m_validator = 
        new XadesAdvancedSignatureValidator();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public AdvancedSignatureValidator build() {
        // Returns the shared instance, not a copy, so with-calls made after build still change a
        // validator already returned, and repeated build calls give the same object.
        return this.m_validator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AdvancedSignatureValidatorBuilder withAcceptedSignaturePolicies(
            SignaturePolicy... p_policies) {
        // Calling this twice adds two policy validators. Validate runs every validator that
        // supports a property, so both would check it.
        this.m_validator.addValidators(
            new SignaturePolicyValidator(p_policies));
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AdvancedSignatureValidatorBuilder withAcceptedSignatureProductionPlaces(
            SignatureProductionPlace... p_places) {
        this.m_validator.addValidators(
            new SignatureProductionPlaceValidator(p_places));
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AdvancedSignatureValidatorBuilder withCounterSignatureSignatureValidator(
            SignatureValidator p_signatureValidator) {
        this.m_validator.addValidators(
                new CounterSignatureValidator(p_signatureValidator));
        return this;
    }
}
