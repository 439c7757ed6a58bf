/*
 * Validates a counter-signature property. It unmarshals the embedded counter-signature and looks
 * for a reference of the counter-signature type whose URI fragment equals the enclosing
 * signature's value identifier. It then validates the counter-signature with a separate validator.
 * A reference URI that cannot be parsed, or that is absolute, rejects at once. Finding no matching
 * reference rejects after the loop. A match hands the nested result to the context under a key
 * naming the counter-signature.
 */
package net.dorlavan.pki.signature.xml.validation.advanced.xades.bes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.SignatureUnmarshaller;
import net.dorlavan.pki.signature.xml.advanced.CounterSignature;
import net.dorlavan.pki.signature.xml.advanced.xades.bes.CounterSignatureAdvancement;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationContext;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationResult;
import net.dorlavan.pki.signature.xml.validation.SignatureValidator;
import net.dorlavan.pki.signature.xml.validation.advanced.AbstractAdvancedSignatureValidator;

public class CounterSignatureValidator extends AbstractAdvancedSignatureValidator<CounterSignature> {
    private static final String VALIDATE_INTERNAL_METHOD_NAME = "validateInternal";

    private static final String CLASS_NAME = CounterSignatureValidator.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Applied to the unmarshalled counter-signature; its result goes to the context's report
     * method.
     */
    private final SignatureValidator m_signatureValidator;

    public CounterSignatureValidator(SignatureValidator p_signatureValidator) {
        super(CounterSignature.class);

        LOG.entering(CLASS_NAME, "<init>", p_signatureValidator);

        m_signatureValidator = p_signatureValidator;

        LOG.exiting(CLASS_NAME, "<init>");
    }

    @Override
    protected void validateInternal(CounterSignature p_property, Signature p_signature, SignatureValidationContext p_context) {
        LOG.entering(CLASS_NAME, VALIDATE_INTERNAL_METHOD_NAME, new Object[]{p_property, p_signature, p_context});

        String signatureValueIdentifier = p_signature.getSignatureValueIdentifier();
        SignatureUnmarshaller unmarshaller = p_property.getSignatureUnmarshaller();
        Signature counterSignature = unmarshaller.unmarshal();
        Reference[] references = counterSignature.getReferences();
        boolean found = false;

        // Stops at the first matching reference, but any earlier reference with an unparseable or
        // absolute URI aborts validation even if a later one would match.
        for (Reference reference : references) {
            String type = reference.getType();
            String uri = reference.getUri();
            URI referenceUri;

            try {
                referenceUri = new URI(uri);
            } catch (URISyntaxException e) {
                p_context.reject("signature.invalid.advanced.property.counter_signature.uri", uri);
                LOG.log(Level.WARNING, new StringBuilder("unable to parse counter signature reference uri: '").append(uri).append("'").toString(), e);
                LOG.exiting(CLASS_NAME, VALIDATE_INTERNAL_METHOD_NAME);

                return;
            }

            // Only same-document references pass: a value such as '#sv1' is relative, while any
            // URI with a scheme is absolute and rejected.
            if (referenceUri.isAbsolute()) {
                p_context.reject("signature.invalid.advanced.property.counter_signature.uri", uri);
                LOG.warning("counter signature reference uri is absolute");
                LOG.exiting(CLASS_NAME, VALIDATE_INTERNAL_METHOD_NAME);

                return;
            }

            String fragment = referenceUri.getFragment();

            // Type and fragment must both match; a URI with no fragment, such as an empty one,
            // yields null and never matches.
            if (CounterSignatureAdvancement.COUNTER_SIGNATURE_REFERENCE_TYPE.equals(type) && (fragment != null)
                    && (fragment.equals(signatureValueIdentifier))) {
                found = true;

                break;
            }
        }

        if (found) {
            SignatureValidationResult validationResult = m_signatureValidator.validate(counterSignature);
            String counterSignatureSignatureId = counterSignature.getSignatureId();
            String signatureId;

            // A counter-signature without an Id is reported as 'CounterSignature[<unknown>]', so
            // unnamed ones share that key.
            if (counterSignatureSignatureId == null) {
                signatureId = "<unknown>";
            } else {
                signatureId = counterSignatureSignatureId;
            }

            String counterSignatureKey = new StringBuilder("CounterSignature[").append(signatureId).append("]").toString();

            p_context.report(counterSignatureKey, validationResult);
        } else {
            p_context.reject("signature.invalid.advanced.property.counter_signature.reference");
        }

        LOG.exiting(CLASS_NAME, VALIDATE_INTERNAL_METHOD_NAME);
    }
}
