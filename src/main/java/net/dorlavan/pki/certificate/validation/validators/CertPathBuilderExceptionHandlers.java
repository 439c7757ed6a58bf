/*
 * Finds the handler for a CertPathBuilder failure by asking each registered handler in turn
 * whether it supports the builder and exception, and returns the first one that does.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.util.logging.Logger;

final class CertPathBuilderExceptionHandlers
{
	private static final String CLASS_NAME = CertPathBuilderExceptionHandlers.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * Order decides the match because the first supporter wins: the revocation-information handler
	 * is asked before the provider-specific handlers, and the generic one is asked last.
	 */
	private static final CertPathBuilderExceptionHandler[] KNOWN_HANDLERS =
	{
		new CrlNotFoundCertExceptionHandler(),
		new SunCertPathBuilderExceptionHandler(),
		new IbmCertPathBuilderExceptionHandler(),
		new GenericCertPathBuilderExceptionHandler()
	};//KNOWN_HANDLERS


	public static CertPathBuilderExceptionHandler appropriateHandlerFor(final CertPathBuilder p_builder, final CertPathBuilderException p_exception)
	{
		LOG.entering(CLASS_NAME, "appropriateHandlerFor", new Object[]{p_builder, p_exception});

		for (final CertPathBuilderExceptionHandler handler : KNOWN_HANDLERS)
		{
			if (handler.supports(p_builder, p_exception))
			{
				LOG.exiting(CLASS_NAME, "appropriateHandlerFor", handler);
				return handler;
			}//if
		}//for

		// Reached only when no handler supports the pair; the caller then gets an
		// IllegalStateException naming both.
		final IllegalStateException illegalStateException = new IllegalStateException(new StringBuilder("unable to find exception handler for builder: ").append(p_builder).append(" and exception: ").append(p_exception).toString());
		LOG.throwing(CLASS_NAME, "appropriateHandlerFor", illegalStateException);
		throw illegalStateException;
	}//appropriateHandlerFor


	private CertPathBuilderExceptionHandlers()
	{
		//nothing here...
	}//CertPathBuilderExceptionHandlers
}//class CertPathBuilderExceptionHandlers
