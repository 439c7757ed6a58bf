/*
 * Fallback handler for failed path building: it claims every builder and exception, and handling
 * rejects the validation context with the code "certificate.invalid.chain" and the exception's
 * message.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;

final class GenericCertPathBuilderExceptionHandler implements CertPathBuilderExceptionHandler {

    private static final String CLASS_NAME = GenericCertPathBuilderExceptionHandler.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    @Override
    public void handleIn(CertificateValidationContext p_context, CertPathBuilderException p_exception) {
        LOG.entering(CLASS_NAME, "handleIn", new Object[]{p_context, p_exception});
        p_context.reject("certificate.invalid.chain", p_exception.getMessage());
        LOG.exiting(CLASS_NAME, "handleIn");
    }

    @Override
    public boolean supports(CertPathBuilder p_builder, CertPathBuilderException p_exception) {
        LOG.entering(CLASS_NAME, "supports", new Object[]{p_builder, p_exception});
        LOG.exiting(CLASS_NAME, "supports", true);
        // Ignores both arguments and always answers true, unlike the provider-specific IBM
        // handler, which checks the builder's provider name.
        return true;
    }
}
