package net.dorlavan.pki.signature.xml;

/**
 * Instances of this interface create signature instances.
 *
 */
public interface SignatureCreator {

    /**
     * Creates a {@code Signature} instance using the configuration of the
     * builder which built this creator.
     *
     * @return Signature instance
     */
    Signature create();
}
