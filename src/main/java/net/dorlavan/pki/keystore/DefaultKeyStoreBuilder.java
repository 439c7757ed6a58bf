/*
 * Creates KeyStore instances of the one type fixed at construction, using the provider set through
 * withProvider or, when none is set, the JCA default lookup. The stream variants call
 * KeyStore.getInstance and load the stream with a char[] password. The file variants open the file
 * and pass its stream on, and the callback variants prompt once and then delegate to the char[]
 * forms. build instead goes through KeyStore.Builder with a CallbackHandlerProtection, whose
 * Authenticate handler forwards the JCA password request to this package's PasswordCallback. Since
 * m_provider is read only when a keystore is created, withProvider must be called before the build
 * it should affect.
 */
package net.dorlavan.pki.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import net.dorlavan.pki.util.Handle;

/**
 * This implementation uses Java's default SPI for getting a
 * KeyStore instance.
 */
final class DefaultKeyStoreBuilder
    implements KeyStoreBuilder
{
    /**
     * Used as the method name in the entering, exiting and throwing log records of
     * buildFromStream, so all of them match.
     */
    private static final String BUILD_FROM_STREAM_METHOD_NAME =
        "buildFromStream";

    /**
     * Logged in place of the password callback argument, so the callback object itself never
     * appears in log records.
     */
    private static final String PASSWORD_CALLBACK_STRING = "[password callback]";

    private static final String BUILD_FROM_FILE_METHOD_NAME =
        "buildFromFile";

    /**
     * Gets the keystore from the given keystore builder.
     */
    private static final class CreateKeyStore
        implements Handle.Callback<KeyStore, GeneralSecurityException> {
        /**
         * KeyStore.Builder whose getKeyStore runs only when perform is called inside
         * Handle.forGeneralSecurityException.
         */
        private final KeyStore.Builder m_builder;

        public CreateKeyStore(final KeyStore.Builder p_builder) {
            super();
            m_builder = p_builder;
        }

        public KeyStore perform()
            throws GeneralSecurityException
        {
            // For the builder made in build, this may call Authenticate.handle to obtain the
            // password before the keystore is loaded.
            return m_builder.getKeyStore();
        }
    }

    /**
     * Adapts this package's PasswordCallback to the JCA CallbackHandler that
     * KeyStore.CallbackHandlerProtection needs.
     */
    private static final class Authenticate
        implements CallbackHandler {

        private final PasswordCallback m_passwordCallback;

        /**
         * @param p_passwordCallback callback to prompt for the password
         */
        public Authenticate(final PasswordCallback p_passwordCallback) {
            super();
            m_passwordCallback = p_passwordCallback;
        }

        /**
         * @see
         * javax.security.auth.callback.CallbackHandler#handle
         * (
         * javax.security.auth.callback.Callback[]
         * )
         */
        @Override
        public void handle(final Callback[] p_callbacks)
            throws IOException, UnsupportedCallbackException
        {
            // Callbacks of any other type are skipped without an UnsupportedCallbackException.
            for (final Callback callback : p_callbacks) {
                // The fully qualified name is needed because the simple name PasswordCallback
                // resolves to this package's interface.
                if (callback instanceof javax.security.auth.callback.PasswordCallback) {
                    LOG.fine("trying to authenticate using given password callback");
                    final javax.security.auth.callback.PasswordCallback
                    passwordCallback = (javax.security.auth.callback.PasswordCallback) callback;
                    // With a null callback no password is set on the JCA callback, and the
                    // keystore load then gets whatever that callback holds.
                    if (m_passwordCallback != null) {
                        final String prompt = passwordCallback.getPrompt();
                        // The prompt text is copied before prompt() runs, so the user sees the
                        // text the keystore implementation asked with.
                        m_passwordCallback.setPrompt(prompt);
                        final char[] password =
                            m_passwordCallback.prompt();
                        passwordCallback.setPassword(password);
                    }
                }
            }
        }

    }

    private static final String CLASS_NAME = DefaultKeyStoreBuilder.class.getName();

    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    private final String m_keyStoreType;

    /**
     * Not final because withProvider replaces it; null means the provider is chosen by the JCA
     * from the keystore type alone.
     */
    private Provider m_provider;

    /**
     * Constructor.
     *
     * @param p_keyStoreType keystore type to be returned
     */
    DefaultKeyStoreBuilder(final String p_keyStoreType) {
        super();
        LOG.entering(CLASS_NAME, "<init>", p_keyStoreType);
        m_keyStoreType = p_keyStoreType;
        LOG.exiting(CLASS_NAME, "<init>");
    }

    /**
     * @see net.dorlavan.pki.keystore.KeyStoreBuilder#build
     * (
     * net.dorlavan.pki.keystore.PasswordCallback
     * )
     */
    @Override
    public KeyStore build(final PasswordCallback p_passwordCallback) {
        LOG.entering(CLASS_NAME, "build", PASSWORD_CALLBACK_STRING);
        final KeyStore.CallbackHandlerProtection keyStoreProtection =
                createKeyStoreProtection(p_passwordCallback);
        // KeyStore.Builder.newInstance accepts a null provider, so an unset m_provider needs no
        // separate branch here.
        final KeyStore.Builder builder =
                KeyStore.Builder.newInstance(m_keyStoreType,
                        m_provider, keyStoreProtection);
        // The keystore is created, and the password requested, only when Handle runs the
        // CreateKeyStore callback.
        final KeyStore ret =
                Handle.forGeneralSecurityException(new CreateKeyStore(builder));
        LOG.exiting(CLASS_NAME, "build", ret);
        return ret;
    }

    /**
     * @see net.dorlavan.pki.keystore.KeyStoreBuilder#buildFromFile
     * (
     * java.io.File
     * ,
     * char[]
     * )
     */
    @Override
    public KeyStore buildFromFile(final File p_keyStoreFile,
            final char[] p_keyStorePassword)
    {
        LOG.entering(CLASS_NAME,
                BUILD_FROM_FILE_METHOD_NAME,
                new Object[] {
                        p_keyStoreFile,
                        "[password]"
        });
        final KeyStore ret;
        try {
            // A null file passes a null stream on, and KeyStore.load with a null stream
            // initializes an empty keystore instead of reading one.
            if (p_keyStoreFile == null) {
            	ret = buildFromStream(null, p_keyStorePassword);
            } else {
                // The file is closed once the key store is read from it, or reading fails.
                try (FileInputStream keyStoreStream = new FileInputStream(p_keyStoreFile)) {
                    ret = buildFromStream(keyStoreStream, p_keyStorePassword);
                }
            }
        }
        catch (final IOException ex) {
            // Only the file branch can throw IOException here, because buildFromStream wraps its
            // own IOException in KeyStoreException, so p_keyStoreFile is non-null at this point;
            // the rethrow as IllegalArgumentException matches the interface contract.
            LOG.log(Level.WARNING, new StringBuilder("given file: '")
                .append(p_keyStoreFile.getAbsolutePath()).append("' cannot be opened").toString(), ex);
            final IllegalArgumentException illegalArgumentException =
                new IllegalArgumentException("keystore file cannot be opened: ", ex);
            LOG.throwing(CLASS_NAME, BUILD_FROM_FILE_METHOD_NAME, illegalArgumentException);
            throw illegalArgumentException;
        }
        LOG.exiting(CLASS_NAME, BUILD_FROM_FILE_METHOD_NAME, ret);
        return ret;
    }

    /**
     * @see net.dorlavan.pki.keystore.KeyStoreBuilder#buildFromFile
     * (
     * java.io.File
     * ,
     * net.dorlavan.pki.keystore.PasswordCallback
     * )
     */
    @Override
    public KeyStore buildFromFile(final File p_keyStoreFile,
            final PasswordCallback p_passwordCallback)
    {
        LOG.entering(CLASS_NAME, BUILD_FROM_FILE_METHOD_NAME, new Object[] {p_keyStoreFile, PASSWORD_CALLBACK_STRING});
        // The password is prompted for once, before the file is opened, and no prompt text is set
        // first.
        final KeyStore ret = buildFromFile(p_keyStoreFile, p_passwordCallback.prompt());
        LOG.exiting(CLASS_NAME, BUILD_FROM_FILE_METHOD_NAME, ret);
        return ret;
    }

    /**
     * @see net.dorlavan.pki.keystore.KeyStoreBuilder#buildFromStream
     * (
     * java.io.InputStream
     * ,
     * char[]
     * )
     */
    @Override
    public KeyStore buildFromStream(final InputStream p_keyStoreStream,
            final char[] p_keyStorePassword)
    {
        LOG.entering(CLASS_NAME,
                BUILD_FROM_STREAM_METHOD_NAME,
                new Object[] {
                        p_keyStoreStream,
                        "[password]"
        });
        // The anonymous callback reads m_provider when Handle runs it, not when buildFromStream is
        // entered.
        return Handle.forGeneralSecurityException(new Handle.Callback<KeyStore, GeneralSecurityException>() {

            @Override
            public KeyStore perform()
                throws GeneralSecurityException
            {
                LOG.log(Level.FINER, "keystore type is: {0}", m_keyStoreType);
                final KeyStore keyStore;
                if (m_provider == null) {
                    keyStore =
                            KeyStore.getInstance(m_keyStoreType);
                } else {
                    LOG.log(Level.FINER, "using provider: {0}", m_provider);
                    keyStore =
                            KeyStore.getInstance(m_keyStoreType,
                                    m_provider);
                }
                try {
                    // A wrong password usually surfaces here as an IOException, which the catch
                    // below turns into a KeyStoreException.
                    keyStore.load(p_keyStoreStream,
                            p_keyStorePassword);
                } catch (final IOException ex) {
                    LOG.log(Level.WARNING, "unable to load keystore", ex);
                    // Wrapping keeps the failure within the GeneralSecurityException type that
                    // perform declares and Handle.forGeneralSecurityException receives.
                    final KeyStoreException keyStoreException = new KeyStoreException(ex);
                    LOG.throwing(CLASS_NAME, BUILD_FROM_STREAM_METHOD_NAME, keyStoreException);
                    throw keyStoreException;
                }
                // The exiting record is written only on success; a failure leaves the throwing
                // record logged in the catch above instead.
                LOG.exiting(CLASS_NAME, BUILD_FROM_STREAM_METHOD_NAME, keyStore);
                return keyStore;
            }
        });
    }

    /**
     * @see net.dorlavan.pki.keystore.KeyStoreBuilder#buildFromStream
     * (
     * java.io.InputStream
     * ,
     * net.dorlavan.pki.keystore.PasswordCallback
     * )
     */
    @Override
    public KeyStore buildFromStream(final InputStream p_keyStoreStream,
            final PasswordCallback p_passwordCallback)
    {
        LOG.entering(CLASS_NAME, BUILD_FROM_STREAM_METHOD_NAME, new Object[] {p_keyStoreStream, PASSWORD_CALLBACK_STRING});
        // Prompting happens here, so the char[] overload never sees the callback and the prompt
        // text is not set.
        final char[] password = p_passwordCallback.prompt();
        final KeyStore ret = buildFromStream(p_keyStoreStream, password);
        LOG.exiting(CLASS_NAME, BUILD_FROM_STREAM_METHOD_NAME, ret);
        return ret;
    }

    /**
     * Creates the keystore protection that asks the given
     * password callback for the password.
     *
     * @param p_passwordCallback to use
     *
     * @return keystore callback handler protection
     */
    protected KeyStore.CallbackHandlerProtection createKeyStoreProtection(final PasswordCallback p_passwordCallback) {
        LOG.entering(CLASS_NAME, "createKeyStoreProtection", new Object[] {PASSWORD_CALLBACK_STRING});
        // build calls this once per keystore it creates, so each build gets its own handler around
        // the given callback.
        final KeyStore.CallbackHandlerProtection ret =
            new KeyStore.CallbackHandlerProtection(new Authenticate(p_passwordCallback));
        LOG.exiting(CLASS_NAME, "createKeyStoreProtection", ret);
        return ret;
    }

    /**
     * @see net.dorlavan.pki.keystore.KeyStoreBuilder#withProvider
     * (
     * java.security.Provider
     * )
     */
    @Override
    public KeyStoreBuilder withProvider(final Provider p_provider) {
        // Returns this instance for chaining, and the new provider applies to every later build on
        // it.
        m_provider = p_provider;
        return this;
    }




}
