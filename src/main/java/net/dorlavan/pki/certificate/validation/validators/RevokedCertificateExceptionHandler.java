/*
 * Turns a revocation failure from PKIX validation into a rejection in the validation context.
 * supports and handleIn both search the exception and its cause chain for a
 * RevokedCertificateException. handleIn reports that exception's subject, issuer, serial, UTC
 * revocation date and reason name under the key certificate.invalid.revoked.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;

public class RevokedCertificateExceptionHandler
    implements CertPathValidatorExceptionHandler
{

    private static final String CLASS_NAME = RevokedCertificateExceptionHandler.class.getName();

    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    @Override
    public void handleIn(CertificateValidationContext p_context, CertPathValidatorException p_exception)
    {
        LOG.entering(CLASS_NAME, "handleIn", new Object[] {p_context, p_exception});
        // Only meant to run after supports returned true. An exception that neither is nor wraps
        // a RevokedCertificateException throws IllegalArgumentException.
        final RevokedCertificateException revokedCertificateException = revokedCertificateExceptionIn(p_exception);
        if (revokedCertificateException == null) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("expecting exception of RevokedCertificateException type, given: ")
                    .append(p_exception)
                    .toString());
        }
        // The details come from the exception's getters, so the message text is never parsed here.
        final String subject = revokedCertificateException.getSubject();
        final String issuer = revokedCertificateException.getIssuer();
        final String serialNumber = revokedCertificateException.getSerialNumber().toString();
        final String revocationReason = revokedCertificateException.getRevocationReason().name();
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // The 'Z' in the pattern marks UTC, so the date is formatted in UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Date revocationDate = revokedCertificateException.getRevocationDate();
        final String formattedRevocationDate = dateFormat.format(revocationDate);

        // The argument order is subject, issuer, serial, date, reason; the message for this key
        // has to expect that order.
        p_context.reject(
                "certificate.invalid.revoked",
                subject,
                issuer,
                serialNumber,
                formattedRevocationDate,
                revocationReason
        );
        LOG.exiting(CLASS_NAME, "handleIn");
    }

    @Override
    public boolean supports(CertPathValidator p_validator, CertPathValidatorException p_exception)
    {
        LOG.entering(CLASS_NAME, "supports", new Object[] {p_validator, p_exception});
        // Matches on the exception or its causes (PKIX validation wraps what a checker threw); the
        // validator argument is never consulted.
        final boolean ret = revokedCertificateExceptionIn(p_exception) != null;
        LOG.exiting(CLASS_NAME, "supports", ret);
        return ret;
    }

    /**
     * Follows getCause until it reaches null and returns the first RevokedCertificateException
     * found, so a revocation wrapped at any depth is recognised. It returns null when no exception
     * in the chain has that type.
     */
    private static RevokedCertificateException revokedCertificateExceptionIn(final Throwable p_exception)
    {
        for (Throwable throwable = p_exception; throwable != null; throwable = throwable.getCause()) {
            if (throwable instanceof RevokedCertificateException) {
                return (RevokedCertificateException) throwable;
            }
        }
        return null;
    }

}
