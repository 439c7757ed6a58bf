package net.dorlavan.pki.signature.xml.advanced.xades;

/**
 * Interface for signed data object advancements.
 */
public interface SignedDataObjectAdvancement extends SignedAdvancement {
}
