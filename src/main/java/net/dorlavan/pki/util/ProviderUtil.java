package net.dorlavan.pki.util;

import java.security.Provider;
import java.security.Security;

/**
 * Security provider lookups.
 */
public final class ProviderUtil {

    /**
     * @return the installed provider of the XML digital signature "DOM" mechanism.
     *
     * @throws IllegalStateException
     *             if no installed provider offers it.
     */
    public static Provider xmlDsigProvider() {
        final Provider[] providers = Security.getProviders("XMLSignatureFactory.DOM");
        if (providers == null) {
            throw new IllegalStateException("no provider of the XML digital signature DOM mechanism is installed");
        }
        return providers[0];
    }

    /**
     * Not instantiable; all members are static.
     */
    private ProviderUtil() {
    }
}
