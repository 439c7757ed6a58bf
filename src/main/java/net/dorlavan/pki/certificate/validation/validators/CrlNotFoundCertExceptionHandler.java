/*
 * Handles path-building and path-validation failures whose exception, or any exception in its
 * cause chain, is a RevocationInformationUnavailableException. Both supports methods rely on the
 * same cause-chain walk. Both handleIn methods mark the context incomplete before rejecting it
 * under the crl_not_found key, and the validator variant adds details of the certificate at the
 * failing index when one is known.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;

public final class CrlNotFoundCertExceptionHandler
implements CertPathValidatorExceptionHandler, CertPathBuilderExceptionHandler
{
	private static final String HANDLE_IN_METHOD_NAME	= "handleIn";
	private static final String SUPPORTS_METHOD_NAME	= "supports";

	private static final String CLASS_NAME	= CrlNotFoundCertExceptionHandler.class.getName();
	private static final Logger LOG			= Logger.getLogger(CLASS_NAME);


    public void handleIn(final CertificateValidationContext p_context, final CertPathBuilderException p_exception)
    {
		LOG.entering(CLASS_NAME, HANDLE_IN_METHOD_NAME, new Object[]{p_context, p_exception});

		//mark the validation context as incomplete and only reject then...
		LOG.fine("marking validation context as incomplete");
		p_context.markAsIncomplete();
		// A builder exception carries no certificate index, so this rejection is sent without
		// certificate details.
		p_context.reject("certificate.invalid.crl_not_found");

		//debug
		LOG.exiting(CLASS_NAME, HANDLE_IN_METHOD_NAME);
	}//handleIn


	public void handleIn(final CertificateValidationContext p_context, final CertPathValidatorException p_exception)
	{
		LOG.entering(CLASS_NAME, HANDLE_IN_METHOD_NAME, new Object[]{p_context, p_exception});

		//mark the validation context as incomplete and only reject then...
		LOG.fine("marking validation context as incomplete");
		p_context.markAsIncomplete();
		final CertPath certPath		= p_exception.getCertPath();
		// getIndex is -1 when the exception names no certificate, and getCertPath may be null; in
		// either case the detail text stays empty.
		final int index				= p_exception.getIndex();
		final StringBuilder additional = new StringBuilder();
		if (certPath != null)
		{
			final List<? extends Certificate> certificates = certPath.getCertificates();
			if (certificates != null && index >= 0 && index < certificates.size())
			{
				// The cast requires the path to hold X.509 certificates.
				final X509Certificate certificate = (X509Certificate)certificates.get(index);

				additional.append("subject: '");
				additional.append(certificate.getSubjectX500Principal().getName());
				additional.append("', issuer: '");
				additional.append(certificate.getIssuerX500Principal().getName());
				additional.append("', serialNumber: ");
				additional.append(certificate.getSerialNumber());
				additional.append("; crlDistributionPoint: ");

				// Only whether the extension is present is reported, never its bytes.
				final byte[] crlDistributionPoint = certificate.getExtensionValue("2.5.29.31");
				if (crlDistributionPoint == null)
				{
					additional.append("not present");
				}//if
				else
				{
					additional.append("present");
				}//else
			}//if
		}//if

		// A filled detail text reads like: subject: 'CN=A', issuer: 'CN=B', serialNumber: 42;
		// crlDistributionPoint: present.
		p_context.reject("certificate.invalid.crl_not_found", additional.toString());

		//debug
		LOG.exiting(CLASS_NAME, HANDLE_IN_METHOD_NAME);
	}//handleIn


    protected boolean isOrContainsRevocationInformationUnavailableException(final Exception p_exception)
    {
		LOG.entering(CLASS_NAME, "isOrContainsRevocationInformationUnavailableException", p_exception);

		Throwable throwable = p_exception;
		// A do-while loop, so the given exception itself is tested before its causes; it must be
		// non-null, since getCause is called on it when it does not match.
		do
		{
			if (throwable instanceof RevocationInformationUnavailableException)
			{
				LOG.exiting(CLASS_NAME, "isOrContainsRevocationInformationUnavailableException", Boolean.valueOf(true));
				return true;
			}//if

			// The walk ends at the root cause, whose getCause is null; for example, a builder
			// exception wrapping an exception that wraps the target matches on the third step.
			throwable = throwable.getCause();
		} while (throwable != null);

		LOG.exiting(CLASS_NAME, "isOrContainsRevocationInformationUnavailableException", Boolean.valueOf(false));
		return false;
	}//isOrContainsRevocationInformationUnavailableException


	public boolean supports(final CertPathBuilder p_builder, final CertPathBuilderException p_exception)
	{
		LOG.entering(CLASS_NAME, SUPPORTS_METHOD_NAME, new Object[]{p_builder, p_exception});

		final boolean ret = isOrContainsRevocationInformationUnavailableException(p_exception);
		LOG.exiting(CLASS_NAME, SUPPORTS_METHOD_NAME, Boolean.valueOf(ret));
		return ret;
	}//supports


	public boolean supports(final CertPathValidator p_validator, final CertPathValidatorException p_exception)
	{
		LOG.entering(CLASS_NAME, SUPPORTS_METHOD_NAME, new Object[]{p_validator, p_exception});

		final boolean ret = isOrContainsRevocationInformationUnavailableException(p_exception);
		LOG.exiting(CLASS_NAME, SUPPORTS_METHOD_NAME, Boolean.valueOf(ret));
		return ret;
	}//supports
}//CrlNotFoundCertExceptionHandler
