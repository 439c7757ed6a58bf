package net.dorlavan.pki.signature.xml.validation.advanced;

import net.dorlavan.pki.signature.xml.advanced.SignaturePolicy;
import net.dorlavan.pki.signature.xml.advanced.SignatureProductionPlace;
import net.dorlavan.pki.signature.xml.validation.SignatureValidator;

/**
 * <p>Advanced signature validator builder contract.</p>
 */
public interface AdvancedSignatureValidatorBuilder {
    /**
     * <p>Builds a new advanced signature validator.</p>
     * 
     * @return configured advanced signature validator
     */
    public abstract AdvancedSignatureValidator build();

    /**
     * <p>Sets signature policies that are accepted by the validator.</p>
     * 
     * @param p_policies
     *          list of accepted signature policies
     *  
     * @return current instance of advanced signature builder
     */
    public abstract AdvancedSignatureValidatorBuilder withAcceptedSignaturePolicies(
        SignaturePolicy... p_policies);
    
    /**
     * <p>Sets signature production places that are accepted by the validator.</p>
     * 
     * @param p_places
     *          list of accepted signature production places
     *  
     * @return current instance of advanced signature builder
     */
    public abstract AdvancedSignatureValidatorBuilder 
        withAcceptedSignatureProductionPlaces(
            SignatureProductionPlace... p_places);

    /**
     * <p>Sets a {@link SignatureValidator} that is used to validate
     * the Counter Signature signatures.</p>
     * 
     * @param p_signatureValidator
     *          is the signature validator used to validate
     *          Counter Signature signatures
     * 
     * @return current instance of advanced signature builder
     */
    public abstract AdvancedSignatureValidatorBuilder 
        withCounterSignatureSignatureValidator(
            SignatureValidator p_signatureValidator);
}
