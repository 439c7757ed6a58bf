/*
 * Resolves keys from an X509Data structure. KeyInfoUtil collects its certificates, keeping only
 * those that match the element's issuer-serial, subject-name and SKI restrictions. Each remaining
 * certificate's public key is then added to the selector context together with the certificate.
 */
package net.dorlavan.pki.signature.xml.keyselection;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Resolves key from {@code X509Data} element.
 */
final class X509KeyResolver
	implements KeyResolver
{
	private static final String CLASS_NAME = X509KeyResolver.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);


	@Override
	public void resolveFrom(
		final XMLStructure p_structure,
		final XMLCryptoContext p_context,
		final KeyInfoKeySelector.KeySelectorContext p_selectorContext
	)
	{
		LOG.entering(CLASS_NAME, "resolveFrom", new Object[] { p_structure, p_context, p_selectorContext });

		if (!(p_structure instanceof X509Data))
		{
			throw new IllegalArgumentException("expecting structure of X509Data type, given: " + p_structure);
		}

		final X509Data x509Data = (X509Data) p_structure;
		// Duplicate restrictions throw a SignatureException here. If no certificate matches, the
		// array is empty and nothing is added. For example, two certificates plus a subject name
		// matching one of them add a single key.
		final X509Certificate[] certificates = KeyInfoUtil.gatherCertificatesFromX509Data(x509Data);

		for (int i = 0; i < certificates.length; i++)
		{
			final X509Certificate certificate = certificates[i];
			final PublicKey publicKey = certificate.getPublicKey();
			p_selectorContext.addKeyWithAdditionalData(publicKey, certificate);
		}

		LOG.exiting(CLASS_NAME, "resolveFrom");
	}

	@Override
	public boolean supports(final XMLStructure p_structure)
	{
		return p_structure instanceof X509Data;
	}
}
