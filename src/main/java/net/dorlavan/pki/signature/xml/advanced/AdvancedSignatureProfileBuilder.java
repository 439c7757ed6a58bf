package net.dorlavan.pki.signature.xml.advanced;

/**
 * Advanced signature builder is starting point for every signing process. Creates basic or additional profiles for
 * signing process.
 *
 *
 */
public interface AdvancedSignatureProfileBuilder {

	/**
	 * Creates basic electronic signature profile builder.
	 *
	 * @return to create.
	 */
	BasicElectronicSignatureProfileBuilder basicElectronicSignatureProfile();

	/**
	 * Creates explicit policy electronic signature profile builder.
	 *
	 * @return to create.
	 */
	ExplicitPolicyElectronicSignatureProfileBuilder explicitPolicyElectronicSignatureProfile();
}
