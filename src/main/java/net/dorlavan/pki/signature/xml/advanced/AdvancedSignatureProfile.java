package net.dorlavan.pki.signature.xml.advanced;

import net.dorlavan.pki.signature.xml.SignatureBuilder;
import net.dorlavan.pki.signature.xml.SignatureContext;
import net.dorlavan.pki.signature.xml.SignatureUnmarshaller;
import net.dorlavan.pki.signature.xml.UnmarshallerContext;

/**
 * Advanced signature profile applicable for XML digital signature framework. Provides implementation of signature creation and unmarshalling.
 *
 *
 */
public interface AdvancedSignatureProfile {

	/**
	 * Process signing of built signature.
	 *
	 * @param p_owner
	 *            signature.
	 * @param p_context
	 *            signing context.
	 */
	void advance(SignatureBuilder p_owner, SignatureContext p_context);

	/**
	 * Process unmarshalling of DOM based signature.
	 *
	 * @param p_owner
	 *            built signature.
	 * @param p_context
	 *            unmarshall context.
	 */
	void unmarshal(SignatureUnmarshaller p_owner, UnmarshallerContext p_context);
}
