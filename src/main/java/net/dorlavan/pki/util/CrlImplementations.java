/*
 * Picks, on each call, the first CRL implementation in a fixed list whose isApplicable check
 * passes, trying Sun before IBM; both are created once when the class loads. If neither applies,
 * an IllegalStateException is logged and thrown.
 */
package net.dorlavan.pki.util;

import java.util.logging.Logger;

/**
 * Chooses the CRL implementation for the running JDK.
 */
public final class CrlImplementations {

    private static final String     CLASS_NAME  = CrlImplementations.class.getName();
    private static final Logger     LOG         = Logger.getLogger(CLASS_NAME);

    /**
     * Order matters: when both report applicable, the Sun implementation wins.
     */
    private static final CrlImplementation[] IMPLEMENTATIONS = {new SunCrlImplementation(), new IbmCrlImplementation()};

    /**
     * @return the first applicable implementation.
     *
     * @throws IllegalStateException
     *             if none is applicable.
     */
    public static CrlImplementation implementation() {
        LOG.entering(CLASS_NAME, "implementation");
        // No result is cached, so isApplicable runs again on every call.
        for (final CrlImplementation implementation : IMPLEMENTATIONS) {
            if (implementation.isApplicable()) {
                LOG.exiting(CLASS_NAME, "implementation", implementation);
                return implementation;
            }
        }
        final IllegalStateException illegalStateException = new IllegalStateException("no CRL implementation for this JDK");
        LOG.throwing(CLASS_NAME, "implementation", illegalStateException);
        throw illegalStateException;
    }

    private CrlImplementations() {
    }
}
