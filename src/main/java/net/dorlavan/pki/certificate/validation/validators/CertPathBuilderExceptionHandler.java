/*
 * Contract for one kind of path-building failure: supports tells whether this handler applies to a
 * builder and its exception, and handleIn records that failure in the validation context.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;

public interface CertPathBuilderExceptionHandler
{
	void handleIn(final CertificateValidationContext p_context, final CertPathBuilderException p_exception);

	boolean supports(final CertPathBuilder p_builder, final CertPathBuilderException p_exception);
}//interface CertPathBuilderExceptionHandler
