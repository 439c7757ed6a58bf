package net.dorlavan.pki.signature.xml.advanced.xades;

/**
 * Interface for unsigned data object advancements.
 */
public interface UnsignedDataObjectAdvancement extends UnsignedAdvancement {
}
