package net.dorlavan.pki.signature.xml.validation.advanced;

import java.util.logging.Logger;

import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationContext;

/**
 * <p>Implements Base-Level advanced signatures validation.</p>
 */
public abstract class AbstractAdvancedSignatureValidator<T extends Property> implements AdvancementValidator {
    /**
     * Class name is used both as the logger name and as the source class in entering/exiting trace
     * records.
     */
    private static final String CLASS_NAME = AbstractAdvancedSignatureValidator.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);
    
    /**
     * Runtime type token, needed because T is erased; it must not be null, or supports fails.
     */
    private final Class<T> m_propertyType;

    /**
     * <p>Default constructor.</p>
     * 
     * @param p_propertyType
     *          is the property type that is supported by the 
     *          advanced signature validator
     */
    protected AbstractAdvancedSignatureValidator(
        Class<T> p_propertyType) {    
        this.m_propertyType = p_propertyType;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public final boolean supports(Property p_property) {
        // A null property fails at getClass before any check is made.
        LOG.entering(CLASS_NAME, "supports", p_property);
        
        Class<? extends Property> givenType = p_property.getClass();
        // isAssignableFrom also accepts subclasses of T, so one validator covers a whole property
        // hierarchy.
        boolean ret = this.m_propertyType.isAssignableFrom(givenType);
        
        LOG.exiting(CLASS_NAME, "supports", ret);
        return ret;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void validate(
        Property p_property, 
        Signature p_signature, 
        SignatureValidationContext p_context) {
        LOG.entering(CLASS_NAME, "validate", new Object[]{p_property, p_signature, p_context});
        
        // The cast is unchecked, so callers must call supports first; otherwise a property of the
        // wrong type fails with a ClassCastException when it reaches validateInternal.
        @SuppressWarnings("unchecked")
        T property = (T) p_property;
        this.validateInternal(property, p_signature, p_context);
        
        LOG.exiting(CLASS_NAME, "validate");
    }
    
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
    protected abstract void validateInternal(
        T p_property, 
        Signature p_signature, 
        SignatureValidationContext p_context);
}
