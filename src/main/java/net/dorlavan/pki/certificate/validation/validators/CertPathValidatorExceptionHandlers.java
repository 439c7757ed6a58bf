/*
 * Finds the handler for a CertPathValidator failure by asking each registered handler in turn
 * whether it supports the validator and exception, and returns the first one that does.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.util.logging.Logger;

final class CertPathValidatorExceptionHandlers
{
	private static final String CLASS_NAME = CertPathValidatorExceptionHandlers.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * Order decides the match because the first supporter wins: the revocation-information handler
	 * comes before the revoked-certificate one, and the generic handler is asked last.
	 */
	private static final CertPathValidatorExceptionHandler[] KNOWN_HANDLERS =
	{
		new CrlNotFoundCertExceptionHandler(),
		new RevokedCertificateExceptionHandler(),
		new GenericCertPathValidatorExceptionHandler()
	};//KNOWN_HANDLERS


	public static CertPathValidatorExceptionHandler appropriateHandlerFor(final CertPathValidator p_validator, final CertPathValidatorException p_exception)
	{
		LOG.entering(CLASS_NAME, "appropriateHandlerFor", new Object[]{p_validator, p_exception});

		for (final CertPathValidatorExceptionHandler handler : KNOWN_HANDLERS)
		{
			if (handler.supports(p_validator, p_exception))
			{
				LOG.exiting(CLASS_NAME, "appropriateHandlerFor", handler);
				return handler;
			}//if
		}//for

		// Reached only when no handler supports the pair; the caller then gets an
		// IllegalStateException naming both.
		final IllegalStateException illegalStateException = new IllegalStateException(new StringBuilder("unable to find exception handler for validator: ").append(p_validator).append(" and exception: ").append(p_exception).toString());
		LOG.throwing(CLASS_NAME, "appropriateHandlerFor", illegalStateException);
		throw illegalStateException;
	}//appropriateHandlerFor


	private CertPathValidatorExceptionHandlers()
	{
		//nothing here...
	}//CertPathValidatorExceptionHandlers
}//class CertPathValidatorExceptionHandlers
