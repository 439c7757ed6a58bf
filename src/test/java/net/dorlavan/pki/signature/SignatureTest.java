/*
 * Tests the creation, unmarshalling and validation of XML signatures against a test certificate
 * chain whose services run on a local HTTP server. The server and chain are built once before all
 * tests and shared, and the server is closed after them. Most tests build a signature with the
 * SignatureFactory builders. They then serialise or reparse it so that validation reads a fresh
 * DOM, and check the validity and the error codes returned by errorsOf. The helpers order,
 * enveloped and signedOrder produce a signed order document, and validateWithKeyInfo swaps its
 * KeyInfo before validating again.
 */
package net.dorlavan.pki.signature;

import static net.dorlavan.pki.TestChain.errorsOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import net.dorlavan.pki.TestChain;
import net.dorlavan.pki.TestHttpServer;
import net.dorlavan.pki.TestPki;
import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureFactory;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationResult;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationResult.SignatureValidity;

class SignatureTest {
    /**
     * Namespace used to find the Signature, KeyInfo, X509Data and Object elements, and bound to
     * the "ds" prefix when KeyInfo is marshalled.
     */
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Shared by every test: created in setUp and closed in tearDown.
     */
    private static TestHttpServer s_server;
    private static TestChain s_chain;

    @BeforeAll
    static void setUp() throws Exception {
        s_server = new TestHttpServer();
        // The chain is given the server, so it must be created after it.
        s_chain = new TestChain(s_server);
    }

    @AfterAll
    static void tearDown() {
        s_server.close();
    }

    /**
     * Unmarshals with no custom URI dereferencer, then validates with a validator that wraps the
     * chain's validator with default builder settings.
     */
    private static SignatureValidationResult validate(final Element p_signature) {
        final Signature signature = SignatureFactory.newSignatureUnmarshaller(p_signature).unmarshal();
        return SignatureFactory.newSignatureValidatorBuilder(s_chain.validator()).build().validate(signature);
    }

    /**
     * ID registrations are lost when text is parsed, so Id on the document element is registered
     * again; without this the "#order" reference cannot be resolved. Returns the first
     * ds:Signature.
     */
    private static Element reparsed(final String p_document) throws Exception {
        final Document document = TestChain.newDocument(p_document);
        document.getDocumentElement().setIdAttribute("Id", true);
        return (Element) document.getElementsByTagNameNS(DSIG, "Signature").item(0);
    }

    /** The document element has Id="order", registered as its ID; the signature references it. */
    private static Document order(final String p_item) throws Exception {
        // The empty urn:test certificates element gives the retrieval-method test a signed place
        // to put KeyInfo content.
        final Document document = TestChain.newDocument("<order Id=\"order\"><item>" + p_item
                + "</item><certificates xmlns=\"urn:test\"/></order>");
        document.getDocumentElement().setIdAttribute("Id", true);
        return document;
    }

    /**
     * The enveloped transform keeps the signature, which is placed inside the signed element, out
     * of the digest of "#order", before exclusive canonicalisation and SHA-256. The signer and
     * intermediate certificates are both embedded so a chain can be built from the KeyInfo.
     */
    private static Element enveloped(final Document p_document, final TestPki p_signer) {
        return (Element) SignatureFactory.newSignatureBuilder(p_signer.keys.getPrivate())
                .addReference(SignatureFactory.newReferenceBuilder().references("#order").withId("document")
                        .withTransformations(Transform.ENVELOPED, CanonicalizationMethod.EXCLUSIVE)
                        .withDigestAlgorithm(DigestMethod.SHA256).build())
                .asChildOf(p_document.getDocumentElement())
                .withCertificates(p_signer.certificate, s_chain.intermediate.certificate)
                .build().create().getSignature();
    }

    @Test
    void envelopedSignatureIsValidAndChangedContentIsInvalid() throws Exception {
        final Document document = order("book");
        final Element signature = enveloped(document, s_chain.signer);

        // Validates a serialised copy, so the check does not lean on the DOM state left by
        // signing.
        final SignatureValidationResult result = validate(reparsed(TestChain.serialise(document)));
        assertEquals(SignatureValidity.VALID, result.getSignatureValidity(), errorsOf(result).toString());

        // Changing "book" to "boot" alters only the signed content. The digest of "#order" no
        // longer matches, but SignedInfo and its signature value are intact, so the reference
        // error is the single error.
        final SignatureValidationResult changedResult =
                validate(reparsed(TestChain.serialise(document).replace(">book<", ">boot<")));
        assertEquals(SignatureValidity.INVALID, changedResult.getSignatureValidity());
        assertEquals(List.of("signature.invalid.reference"), errorsOf(changedResult));
    }

    @Test
    void signerThatIsNotTrustedIsInvalidWithCertificateErrors() throws Exception {
        // A separate root, CA and signer with digitalSignature key usage: the signature itself is
        // sound, but the chain ends at a root the validator does not trust.
        final TestPki stranger = TestPki.root("CN=Stranger").issueCa("CN=Stranger CA", null)
                .issue("CN=Stranger Signer", null, org.bouncycastle.asn1.x509.KeyUsage.digitalSignature);
        final Document document = order("book");
        enveloped(document, stranger);

        final SignatureValidationResult result = validate(reparsed(TestChain.serialise(document)));

        assertEquals(SignatureValidity.INVALID, result.getSignatureValidity());
        assertTrue(errorsOf(result).contains("certificate.invalid.chain_item"), errorsOf(result).toString());
    }

    /** The element signed inside a ds:Object with Id "object-1". */
    private static Signature enveloping(final Element p_content, final net.dorlavan.pki.signature.xml.Reference p_reference) {
        // The content is wrapped in a ds:Object with Id "object-1", so the caller's reference must
        // point at "#object-1" to cover it.
        return SignatureFactory.newSignatureBuilder(s_chain.signer.keys.getPrivate())
                .addReference(p_reference)
                .addObject(p_content)
                .withObjectId("object-1")
                .withCertificates(s_chain.signer.certificate, s_chain.intermediate.certificate)
                .build().create();
    }

    @Test
    void envelopingSignatureIsValid() throws Exception {
        final Document document = TestChain.newDocument("<content>signed inside</content>");

        final Signature signature = enveloping(document.getDocumentElement(), SignatureFactory.newReferenceBuilder()
                .references("#object-1").withTransformations(CanonicalizationMethod.EXCLUSIVE).build());

        final SignatureValidationResult result = validate(TestChain.reparsedSignature(signature.getSignature()));
        assertEquals(SignatureValidity.VALID, result.getSignatureValidity(), errorsOf(result).toString());
    }

    @Test
    void digestAlgorithmOutsideThePolicyIsRejected() throws Exception {
        // The signature is built with a SHA-1 reference digest, and the validator's policy is
        // expected to report exactly one digest-algorithm error.
        final Signature signature = enveloping(TestChain.newDocument("<content/>").getDocumentElement(),
                SignatureFactory.newReferenceBuilder().references("#object-1").withDigestAlgorithm(DigestMethod.SHA1).build());

        assertEquals(List.of("signature.invalid.algorithm.digest"), errorsOf(validate(TestChain.reparsedSignature(signature.getSignature()))));
    }

    @Test
    void detachedSignatureOfHttpDocumentIsValid() throws Exception {
        // The content is published at a URL on the test server, and the reference uses that
        // absolute URL, so validation fetches the bytes over HTTP.
        final String url = s_server.newUrl("detached.txt");
        s_server.publish(url, "detached content".getBytes("UTF-8"));

        final Signature signature = SignatureFactory.newSignatureBuilder(s_chain.signer.keys.getPrivate())
                .addReference(SignatureFactory.newReferenceBuilder().references(url).build())
                .withCertificates(s_chain.signer.certificate, s_chain.intermediate.certificate)
                .build().create();

        final SignatureValidationResult result = validate(TestChain.reparsedSignature(signature.getSignature()));
        assertEquals(SignatureValidity.VALID, result.getSignatureValidity(), errorsOf(result).toString());
    }

    @Test
    void referencesAreDereferencedWithTheUnmarshallersDereferencer() throws Exception {
        final List<String> dereferenced = new ArrayList<>();
        // Records each URI it is asked for and always returns the same bytes, so the digest
        // matches at signing and at validation.
        final URIDereferencer dereferencer = (reference, context) -> {
            dereferenced.add(reference.getURI());
            return new OctetStreamData(new ByteArrayInputStream("linked document".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        };
        final Signature signature = SignatureFactory.newSignatureBuilder(s_chain.signer.keys.getPrivate())
                .addReference(SignatureFactory.newReferenceBuilder().references("urn:bar:doc-1").build())
                .withCertificates(s_chain.signer.certificate, s_chain.intermediate.certificate)
                .withUriDereferencer(dereferencer)
                .build().create();
        // Drops any URIs recorded while creating the signature, so the final check counts only
        // what unmarshalling and validation asked for.
        dereferenced.clear();

        final Signature read = SignatureFactory.newSignatureUnmarshaller(TestChain.reparsedSignature(signature.getSignature()))
                .withUriDereferencer(dereferencer).unmarshal();
        final SignatureValidationResult result = SignatureFactory.newSignatureValidatorBuilder(s_chain.validator()).build().validate(read);

        assertEquals(SignatureValidity.VALID, result.getSignatureValidity(), errorsOf(result).toString());
        // Exactly one lookup of "urn:bar:doc-1" shows that validation used the dereferencer given
        // to the unmarshaller.
        assertEquals(List.of("urn:bar:doc-1"), dereferenced);
    }

    @Test
    void existingSignatureIsExtendedWithObject() throws Exception {
        final Document document = order("book");
        final Signature signature = SignatureFactory.newSignatureUnmarshaller(enveloped(document, s_chain.signer)).unmarshal();
        final Element note = document.createElementNS("urn:test", "note");

        // Building from an existing Signature changes that signature's element in place, which is
        // why the lookup below goes through the original signature object.
        SignatureFactory.newSignatureBuilder(signature).addObject(note).build().create();

        final Element object = (Element) ((Element) signature.getSignature()).getElementsByTagNameNS(DSIG, "Object").item(0);
        // The Object's first child is the very note element that was passed in, compared by
        // equals.
        assertEquals(note, object.getFirstChild());
    }

    /** Replaces the KeyInfo of the document's signature, then parses the document back and validates it. */
    private static SignatureValidationResult validateWithKeyInfo(final Document p_document, final List<XMLStructure> p_content)
            throws Exception {
        // Removes the first KeyInfo and marshals a new one with the given content into the
        // signature, using the "ds" prefix. Nothing is signed again: the signature sits inside
        // "#order" and is removed by the enveloped transform, so its KeyInfo is outside every
        // digest.
        final Element signature = (Element) p_document.getElementsByTagNameNS(DSIG, "Signature").item(0);
        signature.removeChild(signature.getElementsByTagNameNS(DSIG, "KeyInfo").item(0));
        final DOMSignContext context = new DOMSignContext(s_chain.signer.keys.getPrivate(), signature);
        context.putNamespacePrefix(DSIG, "ds");
        final KeyInfoFactory factory = KeyInfoFactory.getInstance();
        factory.newKeyInfo(p_content).marshal(new DOMStructure(signature), context);
        final Document reparsed = TestChain.newDocument(TestChain.serialise(p_document));
        reparsed.getDocumentElement().setIdAttribute("Id", true);
        // X509Data elements that carry an Id are registered as IDs so that a RetrievalMethod such
        // as "#signer-certificate" can be resolved after reparsing.
        final NodeList x509Data = reparsed.getElementsByTagNameNS(DSIG, "X509Data");
        for (int i = 0; i < x509Data.getLength(); i++) {
            if (((Element) x509Data.item(i)).hasAttribute("Id")) {
                ((Element) x509Data.item(i)).setIdAttribute("Id", true);
            }
        }
        return validate((Element) reparsed.getElementsByTagNameNS(DSIG, "Signature").item(0));
    }

    /**
     * A fresh order document signed by the trusted signer. Each call builds its own document, so
     * the KeyInfo variants below do not affect one another.
     */
    private static Document signedOrder(final String p_item) throws Exception {
        final Document document = order(p_item);
        enveloped(document, s_chain.signer);
        return document;
    }

    @Test
    void keyIsSelectedFromKeyValueX509DataAndRetrievalMethod() throws Exception {
        final KeyInfoFactory factory = KeyInfoFactory.getInstance();
        final X509Certificate signer = s_chain.signer.certificate;

        // A bare public key gives no certificate to check against the chain, so the expected
        // outcome is INCOMPLETE rather than VALID.
        final SignatureValidationResult keyValue = validateWithKeyInfo(signedOrder("key value"),
                List.of(factory.newKeyValue(signer.getPublicKey())));
        assertEquals(SignatureValidity.INCOMPLETE, keyValue.getSignatureValidity(), errorsOf(keyValue).toString());

        final byte[] subjectKeyIdentifier = SubjectKeyIdentifier.getInstance(
                JcaX509ExtensionUtils.parseExtensionValue(signer.getExtensionValue("2.5.29.14"))).getKeyIdentifier();
        // The first X509Data carries the key identifier, a subject name and the signer
        // certificate. The second supplies the intermediate, so the chain can be completed.
        final SignatureValidationResult x509Data = validateWithKeyInfo(signedOrder("x509 data"),
                List.of(factory.newX509Data(List.of(subjectKeyIdentifier, "cn=signer, o=test", signer)), factory.newX509Data(List.of(s_chain.intermediate.certificate))));
        assertEquals(SignatureValidity.VALID, x509Data.getSignatureValidity(), errorsOf(x509Data).toString());

        // The signer's X509Data is placed inside the document before signing, so the "#order"
        // digest covers it. Adding it after signing would change the signed content and break the
        // reference.
        final Document document = order("retrieval method");
        final Element certificates = (Element) document.getElementsByTagNameNS("urn:test", "certificates").item(0);
        factory.newKeyInfo(List.of(factory.newX509Data(List.of(signer))))
                .marshal(new DOMStructure(certificates), new DOMSignContext(s_chain.signer.keys.getPrivate(), certificates));
        ((Element) certificates.getFirstChild().getFirstChild()).setAttributeNS(null, "Id", "signer-certificate");
        enveloped(document, s_chain.signer);
        final SignatureValidationResult retrievalMethod = validateWithKeyInfo(document,
                List.of(factory.newRetrievalMethod("#signer-certificate", DSIG + "X509Data", null),
                        factory.newX509Data(List.of(s_chain.intermediate.certificate))));
        assertEquals(SignatureValidity.VALID, retrievalMethod.getSignatureValidity(), errorsOf(retrievalMethod).toString());
    }

    @Test
    void signatureBreakingTheSchemaIsRefused() throws Exception {
        final Element signature = TestChain.reparsedSignature(enveloped(order("book"), s_chain.signer));
        // An unexpected ds element as the first child of Signature breaks the schema, so
        // unmarshalling is expected to throw instead of returning a result.
        signature.insertBefore(signature.getOwnerDocument().createElementNS(DSIG, "ds:Unexpected"), signature.getFirstChild());

        assertThrows(SignatureException.class, () -> SignatureFactory.newSignatureUnmarshaller(signature).unmarshal());
    }
}
