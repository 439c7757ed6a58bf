/*
 * Contract for one kind of path-validation failure: supports tells whether this handler applies to
 * a validator and its exception, and handleIn records that failure in the validation context.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;

public interface CertPathValidatorExceptionHandler
{
	void handleIn(final CertificateValidationContext p_context, final CertPathValidatorException p_exception);

	boolean supports(final CertPathValidator p_validator, final CertPathValidatorException p_exception);
}//interface CertPathValidatorExceptionHandler
