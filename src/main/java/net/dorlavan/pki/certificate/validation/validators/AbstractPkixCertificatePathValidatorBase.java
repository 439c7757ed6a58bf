/*
 * Builds the certificate stores used for PKIX path work in this package. createCertStoreWith puts
 * the certificate under test and any extra certificates into one in-memory "Collection" CertStore,
 * creating it through the inner callback handed to Handle.forGeneralSecurityException.
 * createCertStoresFrom then puts such a store first and appends the stores supplied by the
 * validation context.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;
import net.dorlavan.pki.util.Handle;

abstract class AbstractPkixCertificatePathValidatorBase
implements CertificateValidation
{
	/**
	 * Callback that creates the "Collection" CertStore, so that the checked
	 * GeneralSecurityException from CertStore.getInstance is raised inside perform and passed to
	 * Handle.
	 */
	private final class CreateCollectionCertStore
	implements Handle.Callback<CertStore, GeneralSecurityException>
	{
		private final CollectionCertStoreParameters m_collectionCertStoreParams;

		public CreateCollectionCertStore(final CollectionCertStoreParameters p_collectionCertStoreParams)
		{
			m_collectionCertStoreParams = p_collectionCertStoreParams;
		}

		public CertStore perform()
		throws GeneralSecurityException
		{
			return CertStore.getInstance("Collection", m_collectionCertStoreParams);
		}
	}

	protected List<CertStore> createCertStoresFrom(final CertificateValidationContext p_context, final CertStore p_additionalCertificatesStore)
	{
		final List<CertStore> certStores = new ArrayList<CertStore>();
		// The passed store always comes first; when the context has no stores, the list holds just
		// this one.
		certStores.add(p_additionalCertificatesStore);

		final CertStore[] additionalCertStores = p_context.getAdditionalCertStores();
		if (additionalCertStores != null)
		{
			certStores.addAll(Arrays.asList(additionalCertStores));
		}

		return certStores;
	}


	protected CertStore createCertStoreWith(final X509Certificate p_certificate, final X509Certificate... p_additionalCertificates)
	{
		// Copied into an ArrayList because Arrays.asList is fixed-size and add would fail; the
		// certificate lands last, so extras a1, a2 give [a1, a2, cert].
		final List<X509Certificate> additionalCertificates = new ArrayList<X509Certificate>(Arrays.asList(p_additionalCertificates));
		additionalCertificates.add(p_certificate);
		final CollectionCertStoreParameters collectionCertStoreParams = new CollectionCertStoreParameters(additionalCertificates);
		return Handle.forGeneralSecurityException(new CreateCollectionCertStore(collectionCertStoreParams));
	}//createCertStoreWith
}//class AbstractPkixCertificatePathValidatorBase
