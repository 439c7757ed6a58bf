/*
 * Single operation shared by the validators here: check a certificate, with optional extra
 * certificates, and report any rejection through the given context.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.X509Certificate;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;

public interface CertificateValidation
{
	void performValidation(final CertificateValidationContext p_context, final X509Certificate p_certificateToValidate, final X509Certificate... p_additionalCertificates);
}//interface CertificateValidation
