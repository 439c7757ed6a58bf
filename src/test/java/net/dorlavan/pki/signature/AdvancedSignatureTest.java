/*
 * Creates XAdES signatures with the library's signature builders and advanced profiles, reads them
 * back through the unmarshaller and validates them. The validator wraps the shared TestChain's
 * certificate validator together with an AdvancedSignatureValidator. Properties are compared after
 * a round trip through XML, so what a builder writes must unmarshal to equal objects. Some tests
 * edit the XML between creation and reading to reach rejected forms: reordered properties,
 * signed-properties references into another document and altered certificate digests. The HTTP
 * server and chain are made once and shared by every test.
 */
package net.dorlavan.pki.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static net.dorlavan.pki.TestChain.errorsOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import net.dorlavan.pki.TestChain;
import net.dorlavan.pki.TestHttpServer;
import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.SignatureBuilder;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureFactory;
import net.dorlavan.pki.signature.xml.advanced.AdvancedSignatureFactory;
import net.dorlavan.pki.signature.xml.advanced.AdvancedSignatureProfile;
import net.dorlavan.pki.signature.xml.advanced.BasicElectronicSignatureProfileBuilder;
import net.dorlavan.pki.signature.xml.advanced.CommitmentTypeIndication;
import net.dorlavan.pki.signature.xml.advanced.DataObjectFormat;
import net.dorlavan.pki.signature.xml.advanced.DigestAlgorithmAndValue;
import net.dorlavan.pki.signature.xml.advanced.ExplicitPolicyElectronicSignatureProfileBuilder;
import net.dorlavan.pki.signature.xml.advanced.ObjectIdentifier;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicy;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicyUri;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicyUserNotice;
import net.dorlavan.pki.signature.xml.advanced.SignatureProductionPlace;
import net.dorlavan.pki.signature.xml.advanced.SignerRole;
import net.dorlavan.pki.signature.xml.advanced.SigningCertificate;
import net.dorlavan.pki.signature.xml.advanced.SigningTime;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationResult;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationResult.SignatureValidity;
import net.dorlavan.pki.signature.xml.validation.advanced.AdvancedSignatureValidator;

class AdvancedSignatureTest {
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    private static TestHttpServer s_server;
    private static TestChain s_chain;
    /**
     * Namespace used to find qualifying property elements in the DOM.
     */
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    /**
     * Set once in UTC; setUp clears its milliseconds, and the tests compare it with signing times
     * read back from the XML.
     */
    private static final GregorianCalendar s_signingTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

    @BeforeAll
    static void setUp() throws Exception {
        s_server = new TestHttpServer();
        // TestChain is built on the server, so the server is created first.
        s_chain = new TestChain(s_server);
        s_signingTime.set(GregorianCalendar.MILLISECOND, 0);
    }

    @AfterAll
    static void tearDown() {
        s_server.close();
    }

    static Reference objectReference() {
        // Points at the ds:Object that sign gives the id object-1, with exclusive
        // canonicalisation; every call builds a new Reference with the same id and URI.
        return SignatureFactory.newReferenceBuilder().references("#object-1").withId("reference-1")
                .withTransformations(CanonicalizationMethod.EXCLUSIVE).build();
    }

    /** An enveloping signature of a ds:Object with MimeType text/xml, with the given profile. */
    static Signature sign(final Reference p_reference, final AdvancedSignatureProfile p_profile) throws Exception {
        final Document content = TestChain.newDocument("<order><item>book</item></order>");
        // Signed with the signer's private key, and the signer and intermediate certificates are
        // attached so validation can build the chain up to the root.
        return SignatureFactory.newSignatureBuilder(s_chain.signer.keys.getPrivate())
                .addReference(p_reference)
                .addObject(content.getDocumentElement()).withObjectId("object-1").withObjectMimeType("text/xml")
                .withCertificates(s_chain.signer.certificate, s_chain.intermediate.certificate)
                .withAdvancedProfile(p_profile)
                .build().create();
    }

    static Signature readBack(final Signature p_signature, final AdvancedSignatureProfile p_profile) throws Exception {
        // Unmarshals the node given by TestChain.reparsedSignature rather than the created node,
        // with the given profile.
        return SignatureFactory.newSignatureUnmarshaller(TestChain.reparsedSignature(p_signature.getSignature()))
                .withAdvancedProfile(p_profile).unmarshal();
    }

    static Map<String, Property> propertiesOf(final Signature p_signature) {
        // Keyed by property name; Collectors.toMap throws IllegalStateException if two properties
        // share a name, so a signature repeating a property fails here.
        return Arrays.stream(p_signature.getProperties()).collect(Collectors.toMap(Property::getName, Function.identity()));
    }

    static AdvancedSignatureProfile epesProfile() {
        return AdvancedSignatureFactory.newAdvancedSignatureProfileBuilder().explicitPolicyElectronicSignatureProfile().build();
    }

    private static ExplicitPolicyElectronicSignatureProfileBuilder epes() {
        return AdvancedSignatureFactory.newAdvancedSignatureProfileBuilder().explicitPolicyElectronicSignatureProfile();
    }

    static AdvancedSignatureProfile basicProfile() {
        return AdvancedSignatureFactory.newAdvancedSignatureProfileBuilder().basicElectronicSignatureProfile().build();
    }

    /** Signing time, signing certificate, data object format and production place. */
    private static BasicElectronicSignatureProfileBuilder basic(final Reference p_reference) throws Exception {
        // The data object format names the Reference passed in, which must be the same one that
        // sign signs, so tests pass one reference to both.
        return AdvancedSignatureFactory.newAdvancedSignatureProfileBuilder().basicElectronicSignatureProfile()
                .withSigningTime(s_signingTime)
                .withSignerCertificate(s_chain.signer.certificate, s_chain.intermediate.certificate)
                .withDataObjectFormats(DataObjectFormat.newDataObjectFormatWithMimeType(p_reference, "text/xml"))
                .withSignatureProductionPlace(PLACE);
    }

    private static SignatureValidationResult validate(final Signature p_signature, final AdvancedSignatureValidator p_validator) {
        // s_chain.validator() checks the certificates, and the given AdvancedSignatureValidator
        // checks the qualifying properties.
        return SignatureFactory.newSignatureValidatorBuilder(s_chain.validator()).withAdvancedSignatureValidator(p_validator)
                .build().validate(p_signature);
    }

    /**
     * Declared after the methods but still a static initialiser, so it is set before any test
     * runs.
     */
    private static final SignatureProductionPlace PLACE = new SignatureProductionPlace("Zagreb", null, "10000", "HR");

    @Test
    void basicElectronicSignatureIsCreatedAndReadBack() throws Exception {
        final Reference reference = objectReference();
        final BasicElectronicSignatureProfileBuilder builder = basic(reference);
        final Signature signature = sign(reference, builder
                .withCommitmentTypeIndications(new CommitmentTypeIndication(CommitmentTypeIndication.PROOF_OF_ORIGIN))
                .withSignerRole(new SignerRole(new Element[] {TestChain.newDocument("<role>buyer</role>").getDocumentElement()}))
                .build());
        // All properties sit in a single QualifyingProperties element.
        assertEquals(1, ((Element) signature.getSignature()).getElementsByTagNameNS(XADES, "QualifyingProperties").getLength());

        final Map<String, Property> properties = propertiesOf(readBack(signature, basicProfile()));

        assertEquals(new SigningTime(s_signingTime), properties.get("SigningTime"));
        assertEquals(DataObjectFormat.newDataObjectFormatWithMimeType(reference, "text/xml"), properties.get("DataObjectFormat"));
        assertEquals(new CommitmentTypeIndication(CommitmentTypeIndication.PROOF_OF_ORIGIN), properties.get("CommitmentTypeIndication"));
        assertEquals(PLACE, properties.get("SignatureProductionPlace"));
        assertEquals("buyer", ((SignerRole) properties.get("SignerRole")).getClaimedRoles()[0].getTextContent());
        // withSignerCertificate was given the signer and the intermediate, so two Cert entries
        // come back and the first one is the signer's.
        final SigningCertificate.Cert[] certs = ((SigningCertificate) properties.get("SigningCertificate")).getCerts();
        assertEquals(s_chain.signer.certificate.getSerialNumber(), certs[0].getSerialNumber());
        assertEquals(2, certs.length);
    }

    @Test
    void signerRoleFollowsSignatureProductionPlace() throws Exception {
        final Signature signature = sign(objectReference(), AdvancedSignatureFactory.newAdvancedSignatureProfileBuilder()
                .basicElectronicSignatureProfile()
                .withSignerRole(new SignerRole(new Element[] {TestChain.newDocument("<role>buyer</role>").getDocumentElement()}))
                .withSignatureProductionPlace(PLACE).build());

        final Element properties = (Element) ((Element) signature.getSignature())
                .getElementsByTagNameNS(XADES, "SignedSignatureProperties").item(0);
        // The builder set the role before the place, yet the place is the first child of
        // SignedSignatureProperties and the role the last.
        assertEquals("SignatureProductionPlace", properties.getFirstChild().getLocalName());
        assertEquals("SignerRole", properties.getLastChild().getLocalName());
    }

    @Test
    void twoSignaturesWithDefaultIdsInOneDocumentHaveTheirOwnProperties() throws Exception {
        // Both items get Id attributes, and setIdAttribute marks them as DOM IDs so that #first
        // and #second resolve.
        final Document document = TestChain.newDocument("<order><item Id=\"first\">book</item><item Id=\"second\">pen</item></order>");
        for (int i = 0; i < 2; i++) {
            final Element item = (Element) document.getElementsByTagName("item").item(i);
            item.setIdAttribute("Id", true);
            // Both signatures keep default ids and sit under the same root element; the loop below
            // checks that each reads back and validates with its own properties.
            SignatureFactory.newSignatureBuilder(s_chain.signer.keys.getPrivate())
                    .addReference(SignatureFactory.newReferenceBuilder().references("#" + item.getAttribute("Id"))
                            .withTransformations(CanonicalizationMethod.EXCLUSIVE).build())
                    .asChildOf(document.getDocumentElement())
                    .withCertificates(s_chain.signer.certificate, s_chain.intermediate.certificate)
                    .withAdvancedProfile(AdvancedSignatureFactory.newAdvancedSignatureProfileBuilder().basicElectronicSignatureProfile()
                            .withSigningTime(s_signingTime).build())
                    .build().create();
        }

        // Reparsing drops the ID marking, so it is set again on each item before unmarshalling.
        final Document reparsed = TestChain.newDocument(TestChain.serialise(document));
        for (int i = 0; i < 2; i++) {
            ((Element) reparsed.getElementsByTagName("item").item(i)).setIdAttribute("Id", true);
            // The i-th ds:Signature in document order is the one made for the i-th item.
            final Signature read = SignatureFactory.newSignatureUnmarshaller(reparsed.getElementsByTagNameNS(DSIG, "Signature").item(i))
                    .withAdvancedProfile(basicProfile()).unmarshal();
            assertEquals(new SigningTime(s_signingTime), propertiesOf(read).get("SigningTime"));
            final SignatureValidationResult result = validate(read, AdvancedSignatureFactory.newAdvancedSignatureValidatorBuilder().build());
            assertEquals(SignatureValidity.VALID, result.getSignatureValidity(), errorsOf(result).toString());
        }
    }

    @Test
    void basicElectronicSignatureIsValidatedWithItsRules() throws Exception {
        // Accepts PLACE as the only production place.
        final AdvancedSignatureValidator validator = AdvancedSignatureFactory.newAdvancedSignatureValidatorBuilder()
                .withAcceptedSignatureProductionPlaces(PLACE).build();
        final Reference reference = objectReference();
        final Signature signature = readBack(sign(reference, basic(reference).build()), basicProfile());
        final SignatureValidationResult valid = validate(signature, validator);
        assertEquals(SignatureValidity.VALID, valid.getSignatureValidity(), errorsOf(valid).toString());
        // Two validators of one property each validate it.
        final SignatureValidationResult twice = validate(signature, AdvancedSignatureFactory.newAdvancedSignatureValidatorBuilder()
                .withAcceptedSignatureProductionPlaces(PLACE).withAcceptedSignatureProductionPlaces(PLACE).build());
        assertEquals(SignatureValidity.VALID, twice.getSignatureValidity(), errorsOf(twice).toString());

        // Split differs from the place that basic writes, so only the production place error is
        // reported.
        final AdvancedSignatureValidator otherPlace = AdvancedSignatureFactory.newAdvancedSignatureValidatorBuilder()
                .withAcceptedSignatureProductionPlaces(new SignatureProductionPlace("Split", null, "21000", "HR")).build();
        assertEquals(List.of("signature.invalid.advanced.property.signature_production_place"),
                errorsOf(validate(readBack(sign(reference, basic(reference).build()), basicProfile()), otherPlace)));

        final Reference other = objectReference();
        // The data object format claims application/pdf while the ds:Object is text/xml, which
        // gives only the mime type error.
        final Signature wrongMimeType = sign(other, basic(other)
                .withDataObjectFormats(DataObjectFormat.newDataObjectFormatWithMimeType(other, "application/pdf")).build());
        assertEquals(List.of("signature.invalid.advanced.property.data_object_format.mime_type_invalid"),
                errorsOf(validate(readBack(wrongMimeType, basicProfile()), validator)));

        final Reference third = objectReference();
        // The DigestValue in each of the two CertDigest elements is replaced, and the signing
        // certificate mismatch is among the resulting errors.
        final Element changedDigest = TestChain.reparsedSignature(sign(third, basic(third).build()).getSignature());
        for (int i = 0; i < 2; i++) {
            ((Element) changedDigest.getElementsByTagNameNS(XADES, "CertDigest").item(i))
                    .getElementsByTagNameNS(DSIG, "DigestValue").item(0).setTextContent("AAAA");
        }
        final Signature wrongCertificate = SignatureFactory.newSignatureUnmarshaller(changedDigest)
                .withAdvancedProfile(basicProfile()).unmarshal();
        assertTrue(errorsOf(validate(wrongCertificate, validator))
                .contains("signature.invalid.advanced.property.signing_certificate.unmatched"));

        final Reference fourth = objectReference();
        // The validator has no rule for SignerRole, so that property is reported as unverified.
        final Signature withRole = sign(fourth, basic(fourth)
                .withSignerRole(new SignerRole(new Element[] {TestChain.newDocument("<role>buyer</role>").getDocumentElement()})).build());
        assertEquals(List.of("signature.invalid.advanced.property.unverified"),
                errorsOf(validate(readBack(withRole, basicProfile()), validator)));
    }

    @Test
    void propertiesAreReadBackInTheirXadesForm() throws Exception {
        // The number 12 is written as an int element inside the notice reference, and that
        // element's text is padded below.
        final SignaturePolicyUserNotice notice =
                new SignaturePolicyUserNotice(new SignaturePolicyUserNotice.NoticeReference("Test", BigInteger.valueOf(12)), "read");
        final Element signature = TestChain.reparsedSignature(sign(objectReference(), epes()
                .withSignaturePolicy(new SignaturePolicy(new ObjectIdentifier(URI.create("urn:oid:1.2.3.4")),
                        new DigestAlgorithmAndValue(DigestMethod.SHA256, new byte[32]), notice))
                .withSigningTime(s_signingTime).withSignatureProductionPlace(PLACE)
                .withCommitmentTypeIndications(new CommitmentTypeIndication(CommitmentTypeIndication.PROOF_OF_ORIGIN,
                        TestChain.newDocument("<qualifier/>").getDocumentElement()))
                .build()).getSignature());
        // Whitespace around a value, as a pretty-printer writes it, is allowed.
        for (final String name : List.of("SigningTime", "int")) {
            // Only the first element with each name is padded.
            final Element element = (Element) signature.getElementsByTagNameNS(XADES, name).item(0);
            element.setTextContent("\n    " + element.getTextContent() + "\n  ");
        }

        // The padded values still read back as the original signing time and notice.
        final Map<String, Property> properties = propertiesOf(SignatureFactory.newSignatureUnmarshaller(signature)
                .withAdvancedProfile(epesProfile()).unmarshal());
        assertEquals(new SigningTime(s_signingTime), properties.get("SigningTime"));
        assertEquals(List.of(notice), List.of(((SignaturePolicy) properties.get("SignaturePolicy")).getPolicyQualifiers()));
        assertEquals("qualifier", ((CommitmentTypeIndication) properties.get("CommitmentTypeIndication"))
                .getCommitmentTypeQualifiers()[0].getLocalName());

        final Element place = (Element) signature.getElementsByTagNameNS(XADES, "SignatureProductionPlace").item(0);
        // Moving the first child to the end puts the place's parts out of order, so unmarshalling
        // throws; the following insertBefore moves it back, and the next check starts from a valid
        // place.
        place.appendChild(place.getFirstChild());
        assertThrows(SignatureException.class,
                () -> SignatureFactory.newSignatureUnmarshaller(signature).withAdvancedProfile(epesProfile()).unmarshal());
        place.insertBefore(place.getLastChild(), place.getFirstChild());

        // Each Reference typed as SignedProperties gets other.xml put before its URI, so it points
        // into another document and unmarshalling refuses it.
        final NodeList references = signature.getElementsByTagNameNS(DSIG, "Reference");
        for (int i = 0; i < references.getLength(); i++) {
            final Element reference = (Element) references.item(i);
            if (reference.getAttribute("Type").endsWith("#SignedProperties")) {
                reference.setAttribute("URI", "other.xml" + reference.getAttribute("URI"));
            }
        }
        assertThrows(SignatureException.class,
                () -> SignatureFactory.newSignatureUnmarshaller(signature).withAdvancedProfile(epesProfile()).unmarshal());
    }

    @Test
    void explicitPolicyElectronicSignatureIsCreatedReadBackAndValidated() throws Exception {
        // The policy document is served by the test server at the URL given as the SPURI
        // qualifier.
        final byte[] policyDocument = "the signature policy".getBytes("UTF-8");
        final String policyUrl = s_server.newUrl("policy.txt");
        s_server.publish(policyUrl, policyDocument);
        final ObjectIdentifier identifier = new ObjectIdentifier(URI.create("urn:oid:1.2.3.4"), ObjectIdentifier.QualifierType.OIDAsURN,
                "test policy", URI.create("http://127.0.0.1/policy-documentation"));
        final SignaturePolicyUri spUri = new SignaturePolicyUri(URI.create(policyUrl));
        final SignaturePolicyUserNotice notice =
                new SignaturePolicyUserNotice(new SignaturePolicyUserNotice.NoticeReference("Test"), "read the policy");
        // No digest is given here; the read-back digest equals SHA-256 of the published bytes, so
        // it was taken from the document at the SPURI.
        final SignaturePolicy computed = new SignaturePolicy(identifier, spUri, notice);
        final AdvancedSignatureValidator validator = AdvancedSignatureFactory.newAdvancedSignatureValidatorBuilder()
                .withAcceptedSignaturePolicies(computed).build();

        final Reference reference = objectReference();
        final Signature signature = readBack(sign(reference, epes().withSignaturePolicy(computed)
                .withSignerCertificate(s_chain.signer.certificate).build()), epesProfile());
        final SignaturePolicy read = (SignaturePolicy) propertiesOf(signature).get("SignaturePolicy");
        assertEquals(identifier, read.getIdentifier());
        // The qualifiers come back in the order given: the SPURI first, the user notice second.
        assertEquals(List.of(spUri, notice), List.of(read.getPolicyQualifiers()));
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(policyDocument);
        assertArrayEquals(digest, read.getPolicyDigest().getValue());
        final SignatureValidationResult result = validate(signature, validator);
        assertEquals(SignatureValidity.VALID, result.getSignatureValidity(), errorsOf(result).toString());

        // This time the same digest value is supplied directly, and a validator accepting this
        // policy reports VALID.
        final SignaturePolicy given = new SignaturePolicy(identifier, new DigestAlgorithmAndValue(DigestMethod.SHA256, digest), spUri);
        final Reference other = objectReference();
        final Signature withGivenDigest = readBack(sign(other, epes().withSignaturePolicy(given).build()), epesProfile());
        assertEquals(SignatureValidity.VALID, validate(withGivenDigest, AdvancedSignatureFactory.newAdvancedSignatureValidatorBuilder()
                .withAcceptedSignaturePolicies(given).build()).getSignatureValidity());

        final AdvancedSignatureValidator otherPolicy = AdvancedSignatureFactory.newAdvancedSignatureValidatorBuilder()
                .withAcceptedSignaturePolicies(new SignaturePolicy(new ObjectIdentifier(URI.create("urn:oid:1.2.3.5")), spUri)).build();
        assertEquals(List.of("signature.invalid.advanced.property.signature_policy"), errorsOf(validate(withGivenDigest, otherPolicy)));

        final Reference third = objectReference();
        // An implied policy reads back as implied and does not match the explicit policy the
        // validator accepts.
        final Signature implied = readBack(sign(third, epes().withImpliedSignaturePolicy().build()), epesProfile());
        assertTrue(((SignaturePolicy) propertiesOf(implied).get("SignaturePolicy")).isImplied());
        assertEquals(List.of("signature.invalid.advanced.property.signature_policy"), errorsOf(validate(implied, validator)));
    }

    @Test
    void existingSignatureIsCounterSignedAndTheCounterSignatureIsValidated() throws Exception {
        // The signed order is outside the signature: the ds:Object holds only the qualifying
        // properties, which the counter signature changes.
        final Document document = TestChain.newDocument("<order Id=\"order\"><item>book</item></order>");
        // Marks Id as a DOM ID so #order resolves; the enveloped transform keeps the signature
        // itself out of the digest.
        document.getDocumentElement().setIdAttribute("Id", true);
        final Node created = SignatureFactory.newSignatureBuilder(s_chain.signer.keys.getPrivate())
                .addReference(SignatureFactory.newReferenceBuilder().references("#order")
                        .withTransformations(Transform.ENVELOPED, CanonicalizationMethod.EXCLUSIVE).build())
                .asChildOf(document.getDocumentElement())
                .withSignatureIdentifier("sig-main").withSignatureValueIdentifier("sigval-main")
                .withCertificates(s_chain.signer.certificate, s_chain.intermediate.certificate)
                .withAdvancedProfile(AdvancedSignatureFactory.newAdvancedSignatureProfileBuilder().basicElectronicSignatureProfile()
                        .withSigningTime(s_signingTime).build())
                .build().create().getSignature();
        // The signature is read back from a document indented inside its ds:Object.
        final Node object = ((Element) created).getElementsByTagNameNS(DSIG, "Object").item(0);
        // An indent goes before the first child of the ds:Object; the document is then serialised
        // and reparsed, and Id is marked again.
        object.insertBefore(document.createTextNode("\n  "), object.getFirstChild());
        final Document indented = TestChain.newDocument(TestChain.serialise(document));
        indented.getDocumentElement().setIdAttribute("Id", true);
        // Unmarshalled without a profile; the advanced profile comes with the builder below.
        final Signature signature = SignatureFactory.newSignatureUnmarshaller(indented.getElementsByTagNameNS(DSIG, "Signature").item(0))
                .unmarshal();
        // Has a key and certificates but no reference of its own; it is handed to the profile
        // below.
        final SignatureBuilder counterSignature = SignatureFactory.newSignatureBuilder(s_chain.signer.keys.getPrivate())
                .withCertificates(s_chain.signer.certificate, s_chain.intermediate.certificate);

        // The profile gets counterSignature before either is created. The outer create runs first,
        // then counterSignature's own create, after which the counter signature's reference
        // targets #sigval-main.
        SignatureFactory.newSignatureBuilder(signature).withAdvancedProfile(AdvancedSignatureFactory.newAdvancedSignatureProfileBuilder()
                .basicElectronicSignatureProfile().withCounterSignature(counterSignature).build()).build().create();
        counterSignature.build().create();

        final Element counterSignatureElement = (Element) ((Element) signature.getSignature())
                .getElementsByTagNameNS(XADES, "CounterSignature").item(0);
        final Element counterReference = (Element) counterSignatureElement.getElementsByTagNameNS(DSIG, "Reference").item(0);
        // The counter signature covers the SignatureValue, whose id was set to sigval-main.
        assertEquals("#sigval-main", counterReference.getAttribute("URI"));
        // The existing QualifyingProperties is kept rather than a second one added.
        assertEquals(1, ((Element) signature.getSignature()).getElementsByTagNameNS(XADES, "QualifyingProperties").getLength());

        // The counter signature was written into indented's DOM, so serialising indented carries
        // it, as the CounterSignature property read back shows.
        final Document reparsed = TestChain.newDocument(TestChain.serialise(indented));
        reparsed.getDocumentElement().setIdAttribute("Id", true);
        final Signature read = SignatureFactory.newSignatureUnmarshaller(reparsed.getElementsByTagNameNS(DSIG, "Signature").item(0))
                .withAdvancedProfile(basicProfile()).unmarshal();
        assertTrue(propertiesOf(read).containsKey("CounterSignature"));
        // The signature has no production place, yet a validator accepting PLACE still gives
        // VALID; the counter signature is checked with a signature validator of its own.
        final SignatureValidationResult result = validate(read, AdvancedSignatureFactory.newAdvancedSignatureValidatorBuilder()
                .withAcceptedSignatureProductionPlaces(PLACE)
                .withCounterSignatureSignatureValidator(SignatureFactory.newSignatureValidatorBuilder(s_chain.validator()).build())
                .build());
        assertEquals(SignatureValidity.VALID, result.getSignatureValidity(), errorsOf(result).toString());
        // A single report, for the counter signature, and it is VALID too.
        assertEquals(1, result.getReports().size());
        assertEquals(SignatureValidity.VALID, result.getReports().values().iterator().next().getSignatureValidity());
    }
}
