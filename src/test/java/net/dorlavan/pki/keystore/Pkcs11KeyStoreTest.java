/*
 * Creates a SoftHSM2 token in a fresh directory and puts an EC key pair on it with the JDK's
 * keytool through SunPKCS11. It then opens the token as a key store through a provider built from
 * Pkcs11ProviderProfile. The configuration file must be written, and the token and key must exist,
 * before that provider is built.
 */
package net.dorlavan.pki.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.dorlavan.pki.provider.ProviderBuilderFactory;
import net.dorlavan.pki.provider.pkcs11.Pkcs11ProviderProfile;

/**
 * Needs SoftHSM2 (Debian package softhsm2). Surefire points SOFTHSM2_CONF at target/softhsm2.conf,
 * which this test writes before the library is loaded.
 */
class Pkcs11KeyStoreTest {
    private static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

    private static void run(final String... p_command) throws Exception {
        // Runs an external command and discards its merged output; a non-zero exit fails the test
        // with the command line as message.
        final ProcessBuilder processBuilder = new ProcessBuilder(p_command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        assertEquals(0, processBuilder.start().waitFor(), String.join(" ", p_command));
    }

    @Test
    void tokenKeyStoreOpensWithPinAndRefusesWrongPin() throws Exception {
        final Path configuration = Paths.get(System.getenv("SOFTHSM2_CONF"));
        // nanoTime gives each run a token directory of its own, next to the configuration file.
        final Path tokens = configuration.resolveSibling("softhsm-tokens-" + System.nanoTime());
        Files.createDirectories(tokens);
        Files.writeString(configuration, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
        // Initialises a token labelled test in a free slot; the user PIN given here is the one the
        // key store accepts below.
        run("softhsm2-util", "--init-token", "--free", "--label", "test", "--so-pin", "0000", "--pin", "1234");
        final Path providerConfiguration = configuration.resolveSibling("keytool-pkcs11.cfg");
        Files.writeString(providerConfiguration, "name = keytool\nlibrary = " + LIBRARY + "\n");
        // keytool loads the library through its own provider configuration and generates the key
        // under the same PIN before the provider is built.
        run(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-storetype", "PKCS11",
                "-addprovider", "SunPKCS11", "-providerarg", providerConfiguration.toString(), "-storepass", "1234",
                "-alias", "token-key", "-keyalg", "EC", "-dname", "CN=Token Key");

        final Provider provider = ProviderBuilderFactory.newProviderBuilder(new Pkcs11ProviderProfile(LIBRARY))
                .withName("test-token").build();
        // Building the provider registers it in the JVM's Security provider list.
        assertTrue(List.of(Security.getProviders()).contains(provider));

        // A wrong PIN first: once logged in, the token stays logged in for the JVM.
        assertTrue(assertThrows(KeyStoreInitializationException.class, () -> KeyStoreBuilderFactory
                .newKeyStoreBuilder("PKCS11").withProvider(provider).build(KeyStoreTest.passwordCallback("9999")))
                .isFailedLogin());
        final KeyStore keyStore = KeyStoreBuilderFactory.newKeyStoreBuilder("PKCS11").withProvider(provider)
                .build(KeyStoreTest.passwordCallback("1234"));
        // The key made by keytool is the token's only alias.
        assertEquals(Collections.singletonList("token-key"), Collections.list(keyStore.aliases()));
    }
}
