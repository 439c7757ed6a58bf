package net.dorlavan.pki.certificate.validation.validators;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;
import net.dorlavan.pki.util.Handle;

/**
 * This {@link CertificateValidation} implementation validates whether a given {@link X509Certificate} contains certificate policy OID from allowed set of certificate policy OIDs.
 * This validation implementation relies on the fact that {@link X509CertSelector} used internally by this class, considers that any policy is allowed if certificate policy OIDs
 * set is empty and considers any policy not allowed if set does not contain atleast one matching policy OID. In short, "empty" constructor means that any certificate policy is
 * permitted in {@link X509Certificate} given to validate, and construction with variable number of {@link String}s means that the given {@link X509Certificate} must contain atleast
 * one of them in its certificate policies extension.
 */
public class CertificatePoliciesValidator
implements CertificateValidation
{
	/**
	 * Private inner class used to filter certificates using a CollectionCertStore.
	 */
	private final class FilterCertificates
	implements Handle.Callback<Collection<? extends Certificate>, GeneralSecurityException>
	{
		private final X509CertSelector m_selector;
		private final X509Certificate m_certificate;


		/**
		 * Constructs an {@link FilterCertificates} object with given {@link X509CertSelector} and given {@link X509Certificate}.
		 *
		 * @param p_selector the selector to use for certificate filtering
		 * @param p_certificate the certificate to use as filterable collection
		 */
		public FilterCertificates(final X509CertSelector p_selector, final X509Certificate p_certificate)
		{
			m_selector = p_selector;
			m_certificate = p_certificate;
		}//FilterCertificates


		/**
		 * Puts the single certificate into a "Collection" store and returns what the selector lets
		 * through. That is one element if it matches and empty otherwise.
		 */
		public Collection<? extends Certificate> perform()
		throws GeneralSecurityException
		{
			//create CertStore
			final CertStoreParameters params = new CollectionCertStoreParameters(Collections.singleton(m_certificate));
			final CertStore certStore = CertStore.getInstance("Collection", params);
			//return filteres certificates
			return certStore.getCertificates(m_selector);
		}//perform
	}//class FilterCertificates


	private static final String CLASS_NAME	= CertificatePoliciesValidator.class.getName();
	private static final Logger LOG			= Logger.getLogger(CLASS_NAME);

	private final Set<String> m_allowedCertificatePolicyOids;


	/**
	 * Constructs an {@link CertificatePoliciesValidator} with given varags of certificate policy {@link String}s.
	 *
	 * @param p_certificatePolicyOids vararg of certificate policy OIDs allowd in validated certificate
	 */
	public CertificatePoliciesValidator(final String... p_certificatePolicyOids)
	{
		// Duplicate OIDs collapse into one set entry, and calling with no arguments gives an empty
		// set, which allows any policy. A null array throws NullPointerException from
		// Arrays.asList.
		m_allowedCertificatePolicyOids = new HashSet<String>(Arrays.asList(p_certificatePolicyOids));
	}//CertificatePoliciesValidator


	public void performValidation(final CertificateValidationContext p_context, final X509Certificate p_certificate, final X509Certificate... p_additionalCertificates)
	{
		LOG.entering(CLASS_NAME, "performValidation", new Object[]{p_context, p_certificate, p_additionalCertificates});

		//explicitely allow any certificate policy if no set for allowed ones is given
		if (m_allowedCertificatePolicyOids.isEmpty())
		{
			// Returning here also means X509CertSelector.setPolicy only ever receives a non-empty
			// set.
			LOG.fine("allowed certificate policies are explicitly set to empty, meaning any policy is allowed");
			LOG.exiting(CLASS_NAME, "performValidation");
			return;
		}//if

		//prepare the X509CertSelector for filtering certificates
		 final X509CertSelector selector = Handle.forIo(new Handle.Callback<X509CertSelector, IOException>()
		 {
			 public X509CertSelector perform()
			 throws IOException
			 {
				 final X509CertSelector selector = new X509CertSelector();
				 // setPolicy throws IOException if an entry is not a valid OID string. A
				 // certificate without a certificate policies extension does not match a non-empty
				 // set.
				 selector.setPolicy(m_allowedCertificatePolicyOids);
				 return selector;
			 }//perform
		 });

		//filter given certificate
		final Collection<? extends Certificate> found = Handle.<Collection<? extends Certificate>>forGeneralSecurityException(new FilterCertificates(selector, p_certificate));
		// An empty result means none of the certificate's policy OIDs is in the allowed set. The
		// rejection carries the allowed set in unspecified order, e.g. "[1.2.3, 1.2.4]".
		if (found.isEmpty())
		{
			LOG.log(Level.FINE, "allowed certificate policies ({0}) do not include certificate policy found in certificate ({1})", new Object[]{m_allowedCertificatePolicyOids, p_certificate});
			p_context.reject("certificate.invalid.policy", m_allowedCertificatePolicyOids.toString());
		}//if

		//debug
		LOG.exiting(CLASS_NAME, "performValidation");
	}//performValidation
}//class CertificatePoliciesValidator
