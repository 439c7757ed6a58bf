package net.dorlavan.pki.signature.xml.advanced.xades;

/**
 * Interface for ordered objects.
 */
public interface Ordered {
    /**
     * Return order.
     *
     * @return order
     */
    int order();
}
