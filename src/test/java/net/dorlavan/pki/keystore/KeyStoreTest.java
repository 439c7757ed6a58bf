/*
 * Writes a key store holding one key entry, alias signer, as a PKCS12 file and as a JKS file in a
 * JUnit temporary directory. It then loads them through KeyStoreBuilderFactory, from a file or a
 * stream, with a password array or a PasswordCallback. The tests check that the entries come back
 * and that no descriptor points at the file after loading. They also check that a wrong password
 * is reported as a failed login and that a missing file is refused with IllegalArgumentException.
 */
package net.dorlavan.pki.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorlavan.pki.TestPki;

class KeyStoreTest {
    private static final char[] PASSWORD = "changeit".toCharArray();

    @TempDir
    Path m_directory;

    /**
     * Package-private so Pkcs11KeyStoreTest can reuse it; prompt returns the given password on
     * each call, and setPrompt ignores its text.
     */
    static PasswordCallback passwordCallback(final String p_password) {
        return new PasswordCallback() {
            @Override
            public char[] prompt() {
                return p_password.toCharArray();
            }

            @Override
            public void setPrompt(final String p_prompt) {
            }
        };
    }

    /**
     * Each call makes a new TestPki root and stores its private key with its certificate under
     * signer, with PASSWORD protecting both the entry and the file; the type in the file name
     * keeps the PKCS12 and JKS files apart.
     */
    private File keyStoreFile(final String p_type) throws Exception {
        final TestPki root = TestPki.root("CN=Key Store Test");
        final KeyStore keyStore = KeyStore.getInstance(p_type);
        keyStore.load(null, null);
        keyStore.setKeyEntry("signer", root.keys.getPrivate(), PASSWORD, new Certificate[] {root.certificate});
        final File file = m_directory.resolve("store." + p_type).toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSWORD);
        }
        return file;
    }

    @Test
    void keyStoresLoadFromFilesAndStreams() throws Exception {
        final File pkcs12 = keyStoreFile("PKCS12");
        final File jks = keyStoreFile("JKS");

        assertTrue(KeyStoreBuilderFactory.newKeyStoreBuilder("PKCS12").buildFromFile(pkcs12, PASSWORD).isKeyEntry("signer"));
        assertTrue(KeyStoreBuilderFactory.newKeyStoreBuilder("PKCS12").buildFromFile(pkcs12, passwordCallback("changeit"))
                .isKeyEntry("signer"));
        try (FileInputStream in = new FileInputStream(jks)) {
            assertEquals(Collections.singletonList("signer"),
                    Collections.list(KeyStoreBuilderFactory.newKeyStoreBuilder("JKS").buildFromStream(in, PASSWORD).aliases()));
        }

        // The file is closed once the key store is read: no descriptor of this process still points at it.
        for (int i = 0; i < 5; i++) {
            // Repeated loads, so any descriptor left open would show up in the listing below.
            KeyStoreBuilderFactory.newKeyStoreBuilder("PKCS12").buildFromFile(pkcs12, PASSWORD);
        }
        // Resolved to the real path because the links under /proc/self/fd, which exists on Linux,
        // hold resolved absolute paths.
        final Path file = pkcs12.toPath().toRealPath();
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            assertEquals(0, descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (final IOException e) {
                    return false; // closed while listed
                }
            }).count());
        }
    }

    @Test
    void wrongPasswordIsFailedLoginAndMissingFileIsRefused() throws Exception {
        final File pkcs12 = keyStoreFile("PKCS12");
        final File jks = keyStoreFile("JKS");

        // The wrong password comes through the callback here and as a char array below; both must
        // end in isFailedLogin.
        assertTrue(assertThrows(KeyStoreInitializationException.class, () -> KeyStoreBuilderFactory
                .newKeyStoreBuilder("PKCS12").buildFromFile(pkcs12, passwordCallback("wrong"))).isFailedLogin());
        try (FileInputStream in = new FileInputStream(jks)) {
            assertTrue(assertThrows(KeyStoreInitializationException.class, () -> KeyStoreBuilderFactory
                    .newKeyStoreBuilder("JKS").buildFromStream(in, "wrong".toCharArray())).isFailedLogin());
        }
        assertThrows(IllegalArgumentException.class, () -> KeyStoreBuilderFactory.newKeyStoreBuilder("PKCS12")
                .buildFromFile(m_directory.resolve("missing.p12").toFile(), PASSWORD));
    }
}
