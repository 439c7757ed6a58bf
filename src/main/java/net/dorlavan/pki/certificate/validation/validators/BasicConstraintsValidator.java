/*
 * Checks whether a certificate is a CA or not, optionally under a path length ceiling, and rejects
 * the validation context on a mismatch. The stored expectation is compared with a CA flag derived
 * from getBasicConstraints, and only a disagreement between the two leads to rejection.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;

public final class BasicConstraintsValidator
implements CertificateValidation
{
	private static final String CLASS_NAME	= BasicConstraintsValidator.class.getName();
	private static final Logger LOG			= Logger.getLogger(CLASS_NAME);

	private final boolean m_isCertificateAuthority;
	/**
	 * Integer.MAX_VALUE marks construction through the boolean constructor, where any path length
	 * is accepted.
	 */
	private final int m_pathLengthConstraint;


	public BasicConstraintsValidator(final boolean p_isCertificateAuthority)
	{
		this(p_isCertificateAuthority, Integer.MAX_VALUE);
	}//BasicConstraintsValidator


	private BasicConstraintsValidator(final boolean p_isCertificateAuthority, final int p_pathLengthConstraint)
	{
		m_isCertificateAuthority	= p_isCertificateAuthority;
		m_pathLengthConstraint		= p_pathLengthConstraint;
	}//BasicConstraintsValidator


	/**
	 * Always expects a CA; passing Integer.MAX_VALUE behaves exactly like the boolean constructor
	 * with true.
	 */
	public BasicConstraintsValidator(final int p_pathLengthConstraint)
	{
		this(true, p_pathLengthConstraint);
	}//BasicConstraintsValidator


	public void performValidation(final CertificateValidationContext p_context, final X509Certificate p_certificate, final X509Certificate... p_additionalCertificates)
	{
		LOG.entering(CLASS_NAME, "performValidation", new Object[]{p_context, p_certificate, p_additionalCertificates});

		final int basicConstraints = p_certificate.getBasicConstraints();
		LOG.log(Level.FINE, "given certificate has basic constraints: {0}", basicConstraints);

		final boolean isCaCert;
		// getBasicConstraints gives -1 for a non-CA and otherwise the allowed path length; a CA
		// over the ceiling counts as not a CA, so with a ceiling of 2 a value of 5 gives false
		// while a value of 1 gives true.
		if (basicConstraints >= 0 && basicConstraints <= m_pathLengthConstraint)
		{
			isCaCert = true;
		}//if
		else
		{
			isCaCert = false;
		}//else

		// (A XOR B) where A = m_isCertificateAuthority and B = isCaCert
		if (m_isCertificateAuthority ^ isCaCert)
		{
			// Only the log message differs between the cases; both branches reject with the same
			// key and arguments.
			if (m_pathLengthConstraint == Integer.MAX_VALUE)
			{
				if (m_isCertificateAuthority)
				{
					LOG.warning("given certificate is end-user certificate whilst we require CA certificate");
				}//if
				else
				{
					LOG.warning("given certificate is ca certificate whilst we require end-user certificate");
				}//else

				p_context.reject("certificate.invalid.basic_constraints", String.valueOf(m_isCertificateAuthority), String.valueOf(m_pathLengthConstraint));
			}//if
			else
			{
				LOG.log(Level.WARNING, "given certificate violates given path length constraint of {0}, found {1}", new Object[]{m_pathLengthConstraint, basicConstraints});
				p_context.reject("certificate.invalid.basic_constraints", String.valueOf(m_isCertificateAuthority), String.valueOf(m_pathLengthConstraint));
			}//else
		}//if
	}//performValidation
}//class BasicConstraintsValidator
