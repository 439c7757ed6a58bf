package net.dorlavan.pki.keystore;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;

/**
 * Builder to create instance of keystore.
 */
public interface KeyStoreBuilder {

    /**
     * Build keystore instance.
     * 
     * @param p_passwordCallback callback to get the password
     *
     * @return keystore instance
     */
    KeyStore build(PasswordCallback p_passwordCallback);
    
    /**
     * Convenience method. Like
     * <code>
     * {@link #buildFromStream(InputStream, PasswordCallback)}
     * </code> 
     *
     * @param p_keyStoreFile file where the keystore is
     * @param p_keyStorePassword password for the keystore
     *
     * @return keystore instance
     * 
     * @throws IllegalArgumentException if given file does not exist
     * for various reasons
     */
    KeyStore buildFromFile(File p_keyStoreFile,
            char[] p_keyStorePassword);

    /**
     * Convenience method. Like
     * <code>
     * {@link #buildFromStream(InputStream, PasswordCallback)}
     * </code> 
     *
     * @param p_keyStoreFile file where the keystore is
     * @param p_passwordCallback password callback for keystore
     *
     * @return keystore instance
     * 
     * @throws IllegalArgumentException if given file does not exist
     * for various reasons
     */
    KeyStore buildFromFile(File p_keyStoreFile,
            PasswordCallback p_passwordCallback);
    
    /**
     * Convenience method. Like
     * <code>
     * {@link #buildFromStream(InputStream, PasswordCallback)}
     * </code> 
     *
     * @param p_keyStoreStream keystore stream
     * @param p_keyStorePassword password for the keystore
     *
     * @return keystore instance
     */
    KeyStore buildFromStream(InputStream p_keyStoreStream, char[] p_keyStorePassword);

    /**
     * Build keystore instance from given stream.
     *
     * @param p_keyStoreStream keystore stream
     * @param p_passwordCallback password callback for keystore
     *
     * @return keystore instance
     */
    KeyStore buildFromStream(InputStream p_keyStoreStream, PasswordCallback p_passwordCallback); 

    /**
     * Set the provider to be used.
     * 
     * @param p_provider to be used
     * 
     * @return builder instance with changed provider
     */
    KeyStoreBuilder withProvider(Provider p_provider);
}
