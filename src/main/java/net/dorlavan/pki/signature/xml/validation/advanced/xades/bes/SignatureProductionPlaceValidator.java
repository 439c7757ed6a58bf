/*
 * Accepts a signature production place only if it equals one of the places supplied at
 * construction; otherwise it records a rejection on the validation context.
 */
package net.dorlavan.pki.signature.xml.validation.advanced.xades.bes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.advanced.SignatureProductionPlace;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationContext;
import net.dorlavan.pki.signature.xml.validation.advanced.AbstractAdvancedSignatureValidator;

public class SignatureProductionPlaceValidator extends AbstractAdvancedSignatureValidator<SignatureProductionPlace> {
    private static final String CLASS_NAME = SignatureProductionPlaceValidator.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    private final Set<SignatureProductionPlace> m_acceptedSignatureProductionPlaces;

    public SignatureProductionPlaceValidator(SignatureProductionPlace... p_acceptedSignatureProductionPlaces) {
        super(SignatureProductionPlace.class);

        LOG.entering(CLASS_NAME, "<init>", p_acceptedSignatureProductionPlaces);

        // Held in a HashSet, so lookups depend on SignatureProductionPlace's equals and hashCode;
        // with no places supplied, every property is rejected.
        m_acceptedSignatureProductionPlaces = new HashSet<SignatureProductionPlace>(Arrays.asList(p_acceptedSignatureProductionPlaces));

        LOG.exiting(CLASS_NAME, "<init>");
    }

    @Override
    protected void validateInternal(SignatureProductionPlace p_property, Signature p_signature, SignatureValidationContext p_context) {
        LOG.entering(CLASS_NAME, "validateInternal", new Object[]{p_property, p_signature, p_context});

        // Membership is the only check; the signature argument is used only in the entry log.
        if (!m_acceptedSignatureProductionPlaces.contains(p_property)) {
            LOG.log(Level.WARNING, "signature production place in signature ({0}) does not match any of accepted signature production places ({1})", new Object[]{
                    p_property, m_acceptedSignatureProductionPlaces});
            p_context.reject("signature.invalid.advanced.property.signature_production_place");
        }

        LOG.exiting(CLASS_NAME, "validateInternal");
    }
}
