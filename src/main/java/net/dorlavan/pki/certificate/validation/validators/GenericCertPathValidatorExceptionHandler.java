/*
 * Fallback handler for failed path validation: it claims every validator and exception, and
 * handling rejects the validation context with the code "certificate.invalid.chain" and the
 * exception's message.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;

final class GenericCertPathValidatorExceptionHandler implements CertPathValidatorExceptionHandler {

    private static final String CLASS_NAME = GenericCertPathValidatorExceptionHandler.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    @Override
    public void handleIn(CertificateValidationContext p_context, CertPathValidatorException p_exception) {
        LOG.entering(CLASS_NAME, "handleIn", new Object[]{p_context, p_exception});
        p_context.reject("certificate.invalid.chain", p_exception.getMessage());
        LOG.exiting(CLASS_NAME, "handleIn");
    }

    @Override
    public boolean supports(CertPathValidator p_validator, CertPathValidatorException p_exception) {
        LOG.entering(CLASS_NAME, "supports", new Object[]{p_validator, p_exception});
        LOG.exiting(CLASS_NAME, "supports", true);
        // Ignores both arguments and always answers true, so this handler matches any validator
        // and any exception.
        return true;
    }
}
