package net.dorlavan.pki.signature.xml.advanced.xades;

/**
 * Interface for signature signed property advancements.
 */
public interface SignedSignaturePropertyAdvancement extends SignedAdvancement {
}
