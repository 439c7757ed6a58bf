package net.dorlavan.pki.signature.xml.advanced;

/**
 * Extends basic signature profile with additional support for signature policy configuration. Builder is created from
 * {@link AdvancedSignatureProfileBuilder} or any subsequent builder. All methods can be chained together as methods on
 * the object as they return reference to builder. Subsequent base builders can be accessed from any implementation
 * method. Last method from the chain is {@link #build()} which returns the signature profile.
 *
 *
 */
public interface ExplicitPolicyElectronicSignatureProfileBuilder extends BasicElectronicSignatureProfileBuilder {

	/**
	 * Implied signature policy.
	 *
	 * @return this for easier chaining.
	 */
	ExplicitPolicyElectronicSignatureProfileBuilder withImpliedSignaturePolicy();

	/**
	 * Sets custom signature policy.
	 *
	 * @param p_signaturePolicy
	 *            to be contained in signature.
	 * @return this for easier chaining.
	 */
	ExplicitPolicyElectronicSignatureProfileBuilder withSignaturePolicy(SignaturePolicy p_signaturePolicy);

	/**
	 * Sets signature policy and digest algorithm used to reference the policy. Standard Java names are accepted.
	 *
	 * @param p_signaturePolicy
	 *            to be contained in signature.
	 * @param p_digestAlgorithm
	 *            to be used to reference signature policy.
	 * @return this for easier chaining.
	 */
	ExplicitPolicyElectronicSignatureProfileBuilder withSignaturePolicyAndDigestAlgorithm(SignaturePolicy p_signaturePolicy,
			String p_digestAlgorithm);
}
