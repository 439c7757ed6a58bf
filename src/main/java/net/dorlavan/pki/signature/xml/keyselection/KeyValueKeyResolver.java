/*
 * Turns a KeyValue structure into a public key and adds it to the selector context. supports and
 * resolveFrom accept exactly the same structures: resolveFrom throws IllegalArgumentException for
 * anything else, and the key is added without any certificate.
 */
package net.dorlavan.pki.signature.xml.keyselection;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import net.dorlavan.pki.util.Handle;

/**
 * Resolves key from {@code KeyValue} element.
 */
final class KeyValueKeyResolver
	implements KeyResolver
{
	/**
	 * Adapts KeyValue.getPublicKey, which throws a checked security exception, to the Handle
	 * callback shape so that Handle.forGeneralSecurityException can run it and return the key.
	 */
	private final class FetchPublicKey
		implements Handle.Callback<Key, GeneralSecurityException>
	{
		private final KeyValue m_keyValue;

		/**
		 * Constructor for {@link FetchPublicKey}
		 * @param p_keyValue key value
		 */
		public FetchPublicKey(KeyValue p_keyValue)
		{
			m_keyValue = p_keyValue;
		}

		@Override
		public Key perform()
			throws GeneralSecurityException
		{
			return m_keyValue.getPublicKey();
		}
	}

	private static final String CLASS_NAME = KeyValueKeyResolver.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);


	@Override
	public void resolveFrom(
		final XMLStructure p_structure,
		final XMLCryptoContext p_context,
		final KeyInfoKeySelector.KeySelectorContext p_selectorContext
	)
	{
		LOG.entering(CLASS_NAME, "resolveFrom", new Object[] { p_structure, p_context, p_selectorContext });

		if (!(p_structure instanceof KeyValue))
		{
			throw new IllegalArgumentException("expecting structure of KeyValue type, given: " + p_structure);
		}

		final KeyValue keyValue = (KeyValue) p_structure;
		final Key key = Handle.forGeneralSecurityException(new FetchPublicKey(keyValue));
		LOG.log(Level.FINE, "added key: {0}", key);
		// Only the bare key is recorded here. The certificate-based resolvers instead call
		// addKeyWithAdditionalData with the certificate.
		p_selectorContext.addKey(key);

		LOG.exiting(CLASS_NAME, "resolveFrom");
	}

	@Override
	public boolean supports(final XMLStructure p_structure)
	{
		return p_structure instanceof KeyValue;
	}
}
