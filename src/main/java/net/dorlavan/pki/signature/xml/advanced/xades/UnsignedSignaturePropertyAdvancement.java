package net.dorlavan.pki.signature.xml.advanced.xades;

/**
 * Interface for signature unsigned property advancements.
 */
public interface UnsignedSignaturePropertyAdvancement extends UnsignedAdvancement {
}
