package net.dorlavan.pki.keystore;

/**
 * Factory class for creating
 * {@link net.dorlavan.pki.keystore.KeyStoreBuilder}s.
 */
public final class KeyStoreBuilderFactory {

    /**
     * Get a new keystore builder instance for given
     * keystore type.
     *
     * @param p_keyStoreType required keystore type
     *
     * @return keystore builder instance
     */
    public static KeyStoreBuilder newKeyStoreBuilder(final String p_keyStoreType) {
        // Always a new builder, so withProvider on one result never affects another.
        return new DefaultKeyStoreBuilder(p_keyStoreType);
    }

    private KeyStoreBuilderFactory() {
        super();
    }


}
