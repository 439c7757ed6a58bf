package net.dorlavan.pki.signature.xml.keyselection;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;

/**
 * Common structure for all key resolvers. Provided are methods for verifying if
 * resolver supports a certain structure and extracting the key (and related
 * information, such as certificate) from the structure.
 */
public interface KeyResolver
{

	/**
	 * Resolve the key from the given structure, add the key to the given selector
	 * context
	 * 
	 * @param p_structure the XML structure from which to resolve the key
	 * @param p_context the context for cryptographic operations
	 * @param p_selectorContext the selector context to which to add the key
	 */
	public void resolveFrom(
		final XMLStructure p_structure,
		final XMLCryptoContext p_context,
		final KeyInfoKeySelector.KeySelectorContext p_selectorContext
	);

	/**
	 * Return {@code true} if the given XML structure is supported by the resolver,
	 * otherwise {@code false}
	 * 
	 * @param p_structure the structure to check
	 * @return {@code true} if supported, otherwise {@code false}
	 */
	public boolean supports(XMLStructure p_structure);
}
