/*
 * Handles path-building failures from the provider named "IBMCertPath". It walks the exception and
 * its chain of causes and marks the validation context incomplete when a message reports that
 * revocation status was not determined. It then rejects the context with
 * "certificate.invalid.chain" in every case.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;

public class IbmCertPathBuilderExceptionHandler implements CertPathBuilderExceptionHandler {

    private static final String CLASS_NAME = IbmCertPathBuilderExceptionHandler.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    @Override
    public void handleIn(CertificateValidationContext p_context, CertPathBuilderException p_exception) {
        LOG.entering(CLASS_NAME, "handleIn", new Object[]{p_context, p_exception});
        Throwable exception = p_exception;
        // The do-while visits the top exception first and then each cause until getCause returns
        // null; null messages are skipped, and several matching causes simply mark the context
        // incomplete again.
        do {
            final String message = exception.getMessage();
            if (message != null && message.startsWith("The revocation status of the certificate with subject") && message.endsWith("ould not be determined.")) {
                LOG.fine("marking validation context as incomplete");
                p_context.markAsIncomplete();
            }
            exception = exception.getCause();
        } while (exception != null);
        // Rejection follows whether or not a message matched, so marking incomplete adds
        // information and does not replace the rejection.
        p_context.reject("certificate.invalid.chain", p_exception.getMessage());
        LOG.exiting(CLASS_NAME, "handleIn");
    }

    @Override
    public boolean supports(CertPathBuilder p_builder, CertPathBuilderException p_exception) {
        LOG.entering(CLASS_NAME, "supports", new Object[]{p_builder, p_exception});
        final Provider provider = p_builder.getProvider();
        final String providerName = provider.getName();
        // Only the provider name decides the match; the exception itself is not examined.
        boolean ret = "IBMCertPath".equals(providerName);
        LOG.exiting(CLASS_NAME, "supports", ret);
        return ret;
    }
}
