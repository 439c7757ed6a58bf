/*
 * Extends the basic profile with a signature policy identifier. Its constructor adds the policy
 * advancement's unmarshaller after the seven inherited ones. Each method wraps a policy in a
 * SignaturePolicyIdentifierAdvancement: the implied method uses SignaturePolicy.implied(), and the
 * last overload also passes a digest algorithm.
 */
package net.dorlavan.pki.signature.xml.advanced.xades;

import net.dorlavan.pki.signature.xml.advanced.SignaturePolicy;
import net.dorlavan.pki.signature.xml.advanced.xades.epes.SignaturePolicyIdentifierAdvancement;

class ExplicitPolicyElectronicSignature extends BasicElectronicSignature {
    public ExplicitPolicyElectronicSignature() {
        addUnmarshallers(SignaturePolicyIdentifierAdvancement.unmarshaller());
    }

    public void withImpliedSignaturePolicy() {
        addAdvancement(new SignaturePolicyIdentifierAdvancement(SignaturePolicy.implied()));
    }

    public void withSignaturePolicy(SignaturePolicy p_signaturePolicy) {
        addAdvancement(new SignaturePolicyIdentifierAdvancement(p_signaturePolicy));
    }

    public void withSignaturePolicyAndDigestAlgorithm(SignaturePolicy p_signaturePolicy, String p_digestAlgorithm) {
        addAdvancement(new SignaturePolicyIdentifierAdvancement(p_signaturePolicy, p_digestAlgorithm));
    }
}
