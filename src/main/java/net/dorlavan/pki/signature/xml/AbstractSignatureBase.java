/*
 * Resolves one shared XMLSignatureFactory and one KeyInfoFactory when the class loads. Each is
 * taken first from the platform default and, if that throws NoSuchMechanismException, as the DOM
 * mechanism of the provider that ProviderUtil supplies. Subclasses reach them only through
 * signatureFactory() and keyInfoFactory(), and digestMethod() builds DigestMethod objects from the
 * shared signature factory.
 */
package net.dorlavan.pki.signature.xml;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.logging.Logger;

import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import net.dorlavan.pki.util.Handle;
import net.dorlavan.pki.util.ProviderUtil;

/**
 * Provides foundation which links the DI of XML DSig with our building code.
 */
public abstract class AbstractSignatureBase {

	/**
	 * Static fields initialize in textual order, so CLASS_NAME and LOG must stay above the factory
	 * fields: the find methods log, and moving these below would leave LOG null while they run.
	 */
	private static final String CLASS_NAME = AbstractSignatureBase.class.getName();

	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/**
	 * The default canonicalization method (exclusive canonicalization, with comments).
	 */
	public static final String DEFAULT_CANONICALIZATION_METHOD = CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS;
	/**
	 * The default digest method used.
	 */
	public static final String DEFAULT_MESSAGE_DIGEST_METHOD = DigestMethod.SHA256;

	/**
	 * The signature factory used for all the signature work.
	 */
	private static final transient XMLSignatureFactory SIGNATURE_FACTORY = findSignatureFactory();

	/**
	 * Resolved once at class initialization; if even the explicit provider has no DOM mechanism,
	 * the exception escapes the initializer and the class fails to load.
	 */
	private static final transient KeyInfoFactory KEY_INFO_FACTORY = findKeyInfoFactory();
	
	protected static DigestMethod digestMethod(final String p_digestAlgorithm) {
		LOG.entering(CLASS_NAME, "digestMethod", p_digestAlgorithm);

		// The factory call throws the checked GeneralSecurityException, so it runs as a Handle
		// callback; this method itself declares no checked exception.
		final DigestMethod digestMethod = Handle.forGeneralSecurityException(new Handle.Callback<DigestMethod, GeneralSecurityException>() {

			@Override
			public DigestMethod perform() throws GeneralSecurityException {
				// A null parameter spec is passed, which suits digest algorithms such as the
				// default SHA-256 that take no parameters.
				return signatureFactory().newDigestMethod(p_digestAlgorithm, null);
			}

		});

		LOG.exiting(CLASS_NAME, "digestMethod", digestMethod);
		return digestMethod;
	}

	private static KeyInfoFactory findKeyInfoFactory() {
		LOG.entering(CLASS_NAME, "findKeyInfoFactory");

		KeyInfoFactory ret = null;
		try {
			ret = KeyInfoFactory.getInstance();
			LOG.exiting(CLASS_NAME, "findKeyInfoFactory", ret);
			return ret;
		} catch (NoSuchMechanismException e) {
			LOG.warning("did not get the KeyInfoFactory from defaults, trying via explicit provider");
			final Provider provider = ProviderUtil.xmlDsigProvider();
			ret = KeyInfoFactory.getInstance("DOM", provider);
			LOG.exiting(CLASS_NAME, "findKeyInfoFactory", ret);
			return ret;
		}
	}


	private static final XMLSignatureFactory findSignatureFactory() {
		LOG.entering(CLASS_NAME, "findSignatureFactory");

		XMLSignatureFactory ret = null;
		try {
			ret = XMLSignatureFactory.getInstance();
			LOG.exiting(CLASS_NAME, "findSignatureFactory", ret);
			return ret;
		} catch (NoSuchMechanismException e) {
			LOG.warning("did not get the XMLSignatureFactory from defaults, trying via explicit provider");

			final Provider provider = ProviderUtil.xmlDsigProvider();
			ret = XMLSignatureFactory.getInstance("DOM", provider);

			LOG.exiting(CLASS_NAME, "findSignatureFactory", ret);
			return ret;
		}
	}

	protected static KeyInfoFactory keyInfoFactory() {
		return KEY_INFO_FACTORY;
	}

	protected static XMLSignatureFactory signatureFactory() {
		return SIGNATURE_FACTORY;
	}
}
