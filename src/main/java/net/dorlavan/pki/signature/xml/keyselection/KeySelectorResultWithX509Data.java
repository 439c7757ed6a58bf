package net.dorlavan.pki.signature.xml.keyselection;

import java.security.cert.X509Certificate;

import javax.xml.crypto.KeySelectorResult;

/**
 * Extension to the {@link KeySelectorResult} used adding the {@link #getCertificate()}
 * method. Useful if we need additional data about the key, otherwise the
 * {@link KeySelectorResult} should be used.
 */
public interface KeySelectorResultWithX509Data extends KeySelectorResult
{
	/**
	 * Get the certificate associated with this key
	 * @return the associated certificate
	 */
	public X509Certificate getCertificate();
}
