package net.dorlavan.pki.signature.xml.advanced;

/**
 * <strong>xades:SignaturePolicyIdentifier.xades:SignaturePolicyID.xades:SigPolicyQualifiers</strong>
 * <p>
 * Since the contents of the {@code xades:SigPolicyQualifiers} can be anything, the only res useful and stable method
 * that we can provide here is for all xades:SigPolicyQualifier classes to implement this interface. In this way,
 * modification of any type of such qualifier does not modify the outside.
 * </p>
 */
public interface SignaturePolicyQualifier {
}
