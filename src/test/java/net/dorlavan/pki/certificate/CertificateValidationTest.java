/*
 * Exercises certificate chain validation and CRL retrieval against a chain of root, intermediate
 * and end entity that is built fresh before each test. A TestHttpServer shared by the whole class
 * serves the CRLs. Each test publishes the bytes it needs at the URLs the certificates name, so
 * the outcome (VALID, INVALID or INCOMPLETE, and the error descriptions) follows from what was
 * published. Most validations go through CertificateFactory's validator builder, which trusts only
 * the root and is handed the intermediate as an extra certificate. Other tests query the
 * CrozProvider's CrlDistributionPoint CertStore directly, or serve the CRL from an in-memory LDAP
 * directory.
 */
package net.dorlavan.pki.certificate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import net.dorlavan.pki.TestHttpServer;
import net.dorlavan.pki.TestPki;
import net.dorlavan.pki.certificate.validation.CertificateValidationProfiles;
import net.dorlavan.pki.certificate.validation.CertificateValidationResult;
import net.dorlavan.pki.certificate.validation.CertificateValidationResult.CertificateValidity;
import net.dorlavan.pki.certificate.validation.CertificateValidatorBuilder;
import net.dorlavan.pki.certificate.validation.DefaultCertificateValidationContext;
import net.dorlavan.pki.certificate.validation.validators.RevokedCertificateException;
import net.dorlavan.pki.certificate.validation.validators.RevokedCertificateExceptionHandler;
import net.dorlavan.pki.provider.CrozProvider;
import net.dorlavan.pki.provider.certstore.CrlCache;
import net.dorlavan.pki.provider.certstore.CrlCertStoreParameters;

class CertificateValidationTest {
    /**
     * Bouncy Castle key usage bits, given to TestPki when issuing end entities; the validator
     * builder takes the library's own KeyUsage enum instead, as
     * restrictionsRejectCertificatesThatBreakThem shows.
     */
    private static final int SIGNING = KeyUsage.digitalSignature;

    /**
     * Started once for the class and closed after the last test, so URLs published by earlier
     * tests stay on the server while later tests run.
     */
    private static TestHttpServer s_server;

    private TestPki m_root;
    private TestPki m_intermediate;
    /**
     * URL written into each end entity that endEntity issues; tests that need another distribution
     * point reassign it before issuing, since only its current value is embedded.
     */
    private String m_intermediateCrlUrl;

    @BeforeAll
    static void startServer() throws Exception {
        s_server = new TestHttpServer();
    }

    @AfterAll
    static void stopServer() {
        s_server.close();
    }

    @BeforeEach
    void makeChain() throws Exception {
        // Runs before every test, so each test gets its own keys and certificates. The root's CRL
        // is published only after issuing the intermediate that names its URL. The intermediate's
        // CRL URL is reserved here but left unpublished, so each test decides what it serves
        // there.
        m_root = TestPki.root("CN=Root,O=Test");
        final String rootCrlUrl = s_server.newUrl("root.crl");
        m_intermediate = m_root.issueCa("CN=Intermediate,O=Test", rootCrlUrl);
        s_server.publish(rootCrlUrl, m_root.crl().getEncoded());
        m_intermediateCrlUrl = s_server.newUrl("intermediate.crl");
    }

    private TestPki endEntity(final int p_keyUsage, final String... p_policies) throws Exception {
        // Issues under the intermediate with the current m_intermediateCrlUrl as distribution
        // point, the given key usage bits and the given policy identifiers.
        return m_intermediate.issue("CN=End Entity,O=Test", m_intermediateCrlUrl, p_keyUsage, p_policies);
    }

    private CertificateValidatorBuilder builder() {
        // Trusts the root alone; the intermediate reaches the validator only through validate's
        // extra certificate argument.
        return CertificateFactory.newCertificateValidatorBuilder().withTrustedCertificates(m_root.certificate);
    }

    private CertificateValidationResult validate(final CertificateValidatorBuilder p_builder, final TestPki p_endEntity) {
        // The intermediate is passed alongside the end entity so the chain can be built up to the
        // trusted root.
        return p_builder.build().validate(p_endEntity.certificate, m_intermediate.certificate);
    }

    /** The CrozProvider's CrlDistributionPoint store, trusting the root, with the intermediate in a Collection store. */
    private CertStore crlDistributionPointStore(final Proxy p_proxy) throws Exception {
        // The root is the only trust anchor, and a Collection store supplies the intermediate so
        // CRLs issued by it can be checked; the proxy is handed on for the HTTP fetches.
        return CertStore.getInstance("CrlDistributionPoint", new CrlCertStoreParameters(
                Collections.singleton(new TrustAnchor(m_root.certificate, null)), List.of(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(List.of(m_intermediate.certificate)))), null, p_proxy), new CrozProvider());
    }

    private static List<String> errorsOf(final CertificateValidationResult p_result) {
        // Keeps the order of the result's errors, so comparisons with List.of check both which
        // descriptions appear and their order.
        return Arrays.stream(p_result.getErrors()).map(e -> e.getDescription()).collect(Collectors.toList());
    }

    @Test
    void chainToUntrustedRootIsInvalid() throws Exception {
        final TestPki endEntity = endEntity(SIGNING);
        // A published CRL rules out a fetch failure, leaving the foreign trust anchor as the
        // reason for the chain_item error.
        s_server.publish(m_intermediateCrlUrl, m_intermediate.crl().getEncoded());
        // The only trusted certificate is a newly made root that the chain does not lead to.
        final CertificateValidationResult result = validate(CertificateFactory.newCertificateValidatorBuilder()
                .withTrustedCertificates(TestPki.root("CN=Other Root").certificate), endEntity);

        assertEquals(CertificateValidity.INVALID, result.getCertificateValidity());
        assertTrue(errorsOf(result).contains("certificate.invalid.chain_item"), errorsOf(result).toString());
    }

    @Test
    void goodCertificateIsValidWithChainAndConsultedCrls() throws Exception {
        final TestPki endEntity = endEntity(SIGNING);
        final X509CRL crl = m_intermediate.crl();
        s_server.publish(m_intermediateCrlUrl, crl.getEncoded());

        final CertificateValidationResult result = validate(builder(), endEntity);

        assertEquals(CertificateValidity.VALID, result.getCertificateValidity(), errorsOf(result).toString());
        // The chain comes back ordered from the end entity up to the root, and the published CRL
        // is among those the validation consulted.
        assertArrayEquals(new Certificate[] {endEntity.certificate, m_intermediate.certificate, m_root.certificate},
                result.getCertificateChain());
        assertTrue(Arrays.asList(result.getCrls()).contains(crl));
    }

    @Test
    void revokedCertificateIsInvalid() throws Exception {
        final TestPki endEntity = endEntity(SIGNING);
        // The CRL is made with the end entity's certificate passed in, and the validation reports
        // that certificate as revoked.
        s_server.publish(m_intermediateCrlUrl, m_intermediate.crl(endEntity.certificate).getEncoded());

        final CertificateValidationResult result = validate(builder(), endEntity);

        assertEquals(CertificateValidity.INVALID, result.getCertificateValidity());
        assertTrue(errorsOf(result).contains("certificate.invalid.revoked"), errorsOf(result).toString());
    }

    @Test
    void revocationWrappedInCertPathValidatorExceptionIsRecognised() throws Exception {
        final TestPki endEntity = endEntity(SIGNING);
        final X509CRL crl = m_intermediate.crl(endEntity.certificate);
        // The default time zone is JVM-wide, so it is saved and restored in finally; GMT+05:00
        // makes any formatting that fell back on it differ from the UTC text expected below.
        final TimeZone timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            final RevokedCertificateException revoked = new RevokedCertificateException(endEntity.certificate, crl);
            final CertPathValidatorException wrapped = new CertPathValidatorException("wrapped", revoked);
            final RevokedCertificateExceptionHandler handler = new RevokedCertificateExceptionHandler();
            final DefaultCertificateValidationContext context = new DefaultCertificateValidationContext();

            // supports is given the wrapping exception, whose cause is the
            // RevokedCertificateException, so the handler has to look past the outer
            // CertPathValidatorException.
            assertTrue(handler.supports(null, wrapped));
            handler.handleIn(context, wrapped);

            // errorsOf accepts the context, so DefaultCertificateValidationContext is itself a
            // CertificateValidationResult and holds the errors the handler added.
            assertEquals(List.of("certificate.invalid.revoked"), errorsOf(context));
            // The revocation time is given in UTC, as its 'Z' says.
            final String revokedOn = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
                    .format(crl.getRevokedCertificate(endEntity.certificate).getRevocationDate().toInstant());
            // Parameter index 3 of the revoked error carries the revocation date as text.
            assertEquals(revokedOn, context.getErrors()[0].getParameters()[3]);
            assertTrue(revoked.getMessage().endsWith(" on: " + revokedOn) && revoked.toString().endsWith(" on: " + revokedOn));
        } finally {
            TimeZone.setDefault(timeZone);
        }
    }

    @Test
    void unreachableCrlOrNoOnlineCheckIsIncomplete() throws Exception {
        // The distribution point names port 1 on the loopback address, where the fetch fails, so
        // the result is INCOMPLETE with crl_not_found rather than INVALID.
        final TestPki endEntity = m_intermediate.issue("CN=End Entity,O=Test", "http://127.0.0.1:1/unreachable.crl", SIGNING);
        final CertificateValidationResult unreachable = validate(builder(), endEntity);
        assertEquals(CertificateValidity.INCOMPLETE, unreachable.getCertificateValidity());
        assertTrue(errorsOf(unreachable).contains("certificate.invalid.crl_not_found"), errorsOf(unreachable).toString());

        final TestPki published = endEntity(SIGNING);
        s_server.publish(m_intermediateCrlUrl, m_intermediate.crl().getEncoded());
        // Even with a valid CRL published, turning off online checks leaves revocation unknown and
        // the result INCOMPLETE.
        assertEquals(CertificateValidity.INCOMPLETE,
                validate(builder().withoutOnlineCrlCheck(), published).getCertificateValidity());
    }

    @Test
    void restrictionsRejectCertificatesThatBreakThem() throws Exception {
        final TestPki endEntity = endEntity(KeyUsage.keyEncipherment, "1.2.3.4");
        s_server.publish(m_intermediateCrlUrl, m_intermediate.crl().getEncoded());
        // The required usage, the allowed policy and the end user role all match the certificate.
        assertEquals(CertificateValidity.VALID, validate(builder()
                .withRequiredKeyUsages(net.dorlavan.pki.certificate.KeyUsage.KEY_ENCIPHERMENT)
                .withAllowedCertificatePolicies("1.2.3.4")
                .withEndUserRole(), endEntity).getCertificateValidity());

        // digitalSignature is absent from the certificate, so required_key_usage is the single
        // error.
        assertEquals(List.of("certificate.invalid.required_key_usage"), errorsOf(validate(builder()
                .withRequiredKeyUsages(net.dorlavan.pki.certificate.KeyUsage.DIGITAL_SIGNATURE), endEntity)));
        // The non-repudiation profile requires a usage this certificate lacks, giving the same
        // single error.
        assertEquals(List.of("certificate.invalid.required_key_usage"), errorsOf(validate(builder()
                .withCertificateValidationProfile(CertificateValidationProfiles.nonRepudiation()), endEntity)));
        assertEquals(List.of("certificate.invalid.policy"), errorsOf(validate(builder()
                .withAllowedCertificatePolicies("1.2.3.5"), endEntity)));
        // The intermediate, made by issueCa, fails basic constraints when validated for an end
        // user role.
        assertEquals(List.of("certificate.invalid.basic_constraints"), errorsOf(builder().withEndUserRole().build()
                .validate(m_intermediate.certificate)));

        // The chain of end entity, intermediate and root exceeds a maximum depth of 0, reported as
        // a chain_item error alone.
        final CertificateValidationResult tooDeep = validate(builder().withMaximumCertificateChainDepth(0), endEntity);
        assertEquals(List.of("certificate.invalid.chain_item"), errorsOf(tooDeep));
        // The validation time is moved 400 times TestPki.DAY past now, and the result lists
        // untrusted before chain_item, in that order.
        final CertificateValidationResult expired = validate(builder()
                .withValidationTime(new Date(System.currentTimeMillis() + 400 * TestPki.DAY)), endEntity);
        assertEquals(List.of("certificate.invalid.untrusted", "certificate.invalid.chain_item"), errorsOf(expired));
    }

    @Test
    void trustedCertificatesComeFromKeyStore() throws Exception {
        final TestPki endEntity = endEntity(SIGNING);
        s_server.publish(m_intermediateCrlUrl, m_intermediate.crl().getEncoded());
        // Loading a PKCS12 store with a null stream gives an empty store, so the root becomes its
        // only entry and the only trust.
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("root", m_root.certificate);

        final CertificateValidationResult result = CertificateFactory.newCertificateValidatorBuilder()
                .withTrustedCertificatesIn(keyStore).build().validate(endEntity.certificate, m_intermediate.certificate);

        assertEquals(CertificateValidity.VALID, result.getCertificateValidity(), errorsOf(result).toString());
    }

    @Test
    void prefetchedCrlIsUsedWithoutFetch() throws Exception {
        final TestPki endEntity = endEntity(SIGNING);

        // No CRL is published in this test, so VALID can come only from the prefetched CRL.
        final CertificateValidationResult result = validate(builder().withPrefetchedCrls(m_intermediate.crl()), endEntity);

        assertEquals(CertificateValidity.VALID, result.getCertificateValidity(), errorsOf(result).toString());
        // The server's hit counter has no entry for the intermediate CRL path, so the path was
        // never requested.
        assertNull(s_server.hits.get(java.net.URI.create(m_intermediateCrlUrl).getPath()));
    }

    @Test
    void expiredPrefetchedCrlIsNotUsedWithoutValidationTime() throws Exception {
        // The distribution point names port 1, where nothing can be fetched, so the prefetched
        // CRLs are all the validator has.
        final TestPki endEntity = m_intermediate.issue("CN=End Entity,O=Test", "http://127.0.0.1:1/none.crl", SIGNING);
        // Dated three TestPki.DAY units in the past. Prefetched without a validation time, it
        // still gives INCOMPLETE, so it is not used. The root's CRL is prefetched too, which
        // leaves only the intermediate's revocation status open.
        final X509CRL expired = m_intermediate.crl(new Date(System.currentTimeMillis() - 3 * TestPki.DAY), null);

        final CertificateValidationResult result = validate(builder().withPrefetchedCrls(m_root.crl(), expired), endEntity);

        assertEquals(CertificateValidity.INCOMPLETE, result.getCertificateValidity(), errorsOf(result).toString());
    }

    @Test
    void crlBehindBasicAuthenticationIsFetchedWithAuthenticator() throws Exception {
        final TestPki endEntity = endEntity(SIGNING);
        // The published CRL revokes the end entity and its URL is protected with the same
        // credentials the authenticator returns, so the revoked error appears only if those
        // credentials got the CRL through.
        s_server.publish(m_intermediateCrlUrl, m_intermediate.crl(endEntity.certificate).getEncoded());
        s_server.protect(m_intermediateCrlUrl, "crl", "secret");

        final CertificateValidationResult result = validate(builder().withAuthenticator(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("crl", "secret".toCharArray());
            }
        }), endEntity);

        assertTrue(errorsOf(result).contains("certificate.invalid.revoked"), errorsOf(result).toString());
    }

    @Test
    void crlsOfWholeChainAreFetchedThroughProxy() throws Exception {
        // Nothing listens on port 1: only the proxy, the test server, can serve these CRLs.
        final String rootCrlUrl = "http://127.0.0.1:1" + java.net.URI.create(s_server.newUrl("proxied-root.crl")).getPath();
        // The intermediate is reissued with a root CRL URL on port 1, so checking it against the
        // root's CRL also has to go through the proxy.
        m_intermediate = m_root.issueCa("CN=Intermediate,O=Test", rootCrlUrl);
        s_server.publish(rootCrlUrl, m_root.crl().getEncoded());
        m_intermediateCrlUrl = "http://127.0.0.1:1" + java.net.URI.create(s_server.newUrl("proxied.crl")).getPath();
        // Both end entities share the distribution point; the CRL is made with only the second
        // one's certificate.
        final TestPki good = endEntity(SIGNING);
        final TestPki revoked = endEntity(SIGNING);
        final X509CRL crl = m_intermediate.crl(revoked.certificate);
        s_server.publish(m_intermediateCrlUrl, crl.getEncoded());
        // The test server itself is the HTTP proxy, reached at its own address.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, s_server.address());
        final CertStore certStore = crlDistributionPointStore(proxy);
        final X509CRLSelector selector = new X509CRLSelector();
        selector.setCertificateChecking(good.certificate);

        // The CertStore, fetching through the proxy, returns exactly the published CRL.
        assertEquals(List.of(crl), List.copyOf(certStore.getCRLs(selector)));
        // The validator gets the same proxy: the good certificate validates and the other one gets
        // the revoked error.
        final CertificateValidationResult result = validate(builder().withProxy(proxy), good);
        assertEquals(CertificateValidity.VALID, result.getCertificateValidity(), errorsOf(result).toString());
        assertTrue(errorsOf(validate(builder().withProxy(proxy), revoked)).contains("certificate.invalid.revoked"));
    }

    @Test
    void crlsWithIssuingDistributionPointAreCollected() throws Exception {
        final TestPki endEntity = endEntity(SIGNING);
        // The CRL carries an issuing distribution point whose full name is this same URL and is
        // made with the end entity's certificate; the revoked error shows it was still collected.
        s_server.publish(m_intermediateCrlUrl, m_intermediate.crl(new IssuingDistributionPoint(new DistributionPointName(
                new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, m_intermediateCrlUrl))), false, false),
                endEntity.certificate).getEncoded());
        assertTrue(errorsOf(validate(builder(), endEntity)).contains("certificate.invalid.revoked"));

        // A new URL serves a CRL whose issuing distribution point has no name and true as its
        // second argument; a fresh end entity pointing there validates.
        s_server.publish(m_intermediateCrlUrl = s_server.newUrl("unnamed.crl"), m_intermediate.crl(
                new IssuingDistributionPoint(null, true, false)).getEncoded());
        assertEquals(CertificateValidity.VALID, validate(builder(), endEntity(SIGNING)).getCertificateValidity());
        // Reasons present in the distribution point but none set limit nothing, as absent ones.
        assertEquals(CertificateValidity.VALID, validate(builder(), m_intermediate.issue("CN=End Entity,O=Test",
                m_intermediateCrlUrl, new ReasonFlags(0), new Date(), SIGNING)).getCertificateValidity());
    }

    @Test
    void crlDistributionPointCertStoreGivesVerifiedCrl() throws Exception {
        final TestPki endEntity = endEntity(SIGNING);
        final X509CRL crl = m_intermediate.crl();
        s_server.publish(m_intermediateCrlUrl, crl.getEncoded());
        // No proxy: plain connections to the test server.
        final CertStore certStore = crlDistributionPointStore(Proxy.NO_PROXY);
        final X509CRLSelector selector = new X509CRLSelector();
        selector.setCertificateChecking(endEntity.certificate);

        final Collection<? extends java.security.cert.CRL> crls = certStore.getCRLs(selector);

        // Exactly the one published CRL is returned for the end entity.
        assertEquals(List.of(crl), List.copyOf(crls));
        // Each fetch releases its connection, also when the CRL file ends with a newline that the
        // parser leaves unread, so the next fetch reuses it.
        final byte[] withNewline = Arrays.copyOf(crl.getEncoded(), crl.getEncoded().length + 1);
        // The copy is one byte longer than the encoding, and that last byte is set to the newline.
        withNewline[withNewline.length - 1] = '\n';
        // A LinkedHashMap, so the lookups below run in the order the end entities were issued.
        final Map<String, TestPki> endEntities = new LinkedHashMap<>();
        for (int i = 0; i < 5; i++) {
            m_intermediateCrlUrl = s_server.newUrl("intermediate.crl");
            s_server.publish(m_intermediateCrlUrl, withNewline);
            endEntities.put(java.net.URI.create(m_intermediateCrlUrl).getPath(), endEntity(SIGNING));
        }
        // Each lookup goes to its own URL, and every one still yields the original CRL despite the
        // extra byte.
        for (final TestPki checked : endEntities.values()) {
            selector.setCertificateChecking(checked.certificate);
            assertEquals(List.of(crl), List.copyOf(certStore.getCRLs(selector)));
        }
        // Mapping every fetched path through clientPorts must give one distinct value for the
        // connection to count as reused.
        assertEquals(1, endEntities.keySet().stream().map(s_server.clientPorts::get).distinct().count());
    }

    @Test
    void crlWithoutNextUpdateIsFetchedAgainAndEvictedFromTheCache() throws Exception {
        // Made with a null date argument. Both lookups return the same CRL, yet the server counts
        // two hits, so it was fetched each time rather than served from a cache.
        final X509CRL crl = m_intermediate.crl((Date) null, null);
        s_server.publish(m_intermediateCrlUrl, crl.getEncoded());
        final CertStore certStore = crlDistributionPointStore(Proxy.NO_PROXY);
        final X509CRLSelector selector = new X509CRLSelector();
        selector.setCertificateChecking(endEntity(SIGNING).certificate);

        assertEquals(List.of(crl), List.copyOf(certStore.getCRLs(selector)));
        assertEquals(List.of(crl), List.copyOf(certStore.getCRLs(selector)));
        assertEquals(2, s_server.hits.get(java.net.URI.create(m_intermediateCrlUrl).getPath()).get());

        // After a CrlCache constructed with 1 has cached a second URI, retrieving the first one
        // gives an empty array.
        final CrlCache cache = new CrlCache(1);
        cache.cache(java.net.URI.create(m_intermediateCrlUrl), crl);
        cache.cache(java.net.URI.create("http://127.0.0.1/other.crl"), m_intermediate.crl());
        assertEquals(0, cache.retrieve(java.net.URI.create(m_intermediateCrlUrl)).length);
    }

    @Test
    void ldapDistributionPointIsReadThroughLdapCertStore() throws Exception {
        // An in-memory directory rooted at O=Test. A null schema means entries are not checked
        // against one, and port 0 lets the system pick a free port, read back through
        // getListenPort.
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("O=Test");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 0, null));
        final InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        try {
            // The distribution point is an ldap URL naming the directory entry that holds the CRL.
            final TestPki endEntity = m_intermediate.issue("CN=End Entity,O=Test",
                    "ldap://127.0.0.1:" + directory.getListenPort() + "/CN=Intermediate,O=Test", SIGNING);
            directory.add(new Entry("O=Test", new Attribute("objectClass", "organization"), new Attribute("o", "Test")));
            // The CRL, made with the end entity's certificate, sits in the
            // certificateRevocationList;binary attribute; the revoked error shows it was read over
            // LDAP.
            directory.add(new Entry("CN=Intermediate,O=Test", new Attribute("objectClass", "cRLDistributionPoint"),
                    new Attribute("cn", "Intermediate"),
                    new Attribute("certificateRevocationList;binary", m_intermediate.crl(endEntity.certificate).getEncoded())));

            final CertificateValidationResult result = validate(builder(), endEntity);

            assertTrue(errorsOf(result).contains("certificate.invalid.revoked"), errorsOf(result).toString());
        } finally {
            // Shut down in finally so that a failed assertion does not leave the listener running.
            directory.shutDown(true);
        }
    }
}
