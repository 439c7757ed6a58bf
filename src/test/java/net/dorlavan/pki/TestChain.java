/*
 * Builds a three-level test chain whose two CRLs are published on a TestHttpServer. It also offers
 * helpers for XML signature tests: a validator trusting the root, parsing and serialising through
 * UTF-8, and re-parsing a node to get its first ds:Signature element.
 */
package net.dorlavan.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.dorlavan.pki.certificate.CertificateFactory;
import net.dorlavan.pki.certificate.validation.CertificateValidator;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationResult;

/**
 * Test helper: a root, an intermediate and a signer certificate whose CRLs are served by the given
 * server, and the XML round trip a caller makes (serialise, parse back).
 */
public final class TestChain {
    public final TestPki root;
    public final TestPki intermediate;
    public final TestPki signer;

    public TestChain(final TestHttpServer p_server) throws Exception {
        root = TestPki.root("CN=Signature Root,O=Test");
        // Each CRL URL is made before the certificate that names it is issued, because the URL is
        // written into that certificate's CRL distribution point.
        final String rootCrl = p_server.newUrl("root.crl");
        intermediate = root.issueCa("CN=Signature CA,O=Test", rootCrl);
        final String intermediateCrl = p_server.newUrl("intermediate.crl");
        signer = intermediate.issue("CN=Signer,O=Test", intermediateCrl, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        // The CRLs are published after issuing and revoke nothing, so the chain validates unless a
        // test publishes other CRLs at these URLs, which replaces them.
        p_server.publish(rootCrl, root.crl().getEncoded());
        p_server.publish(intermediateCrl, intermediate.crl().getEncoded());
    }

    public CertificateValidator validator() {
        // Only the root is a trust anchor.
        return CertificateFactory.newCertificateValidatorBuilder().withTrustedCertificates(root.certificate).build();
    }

    public static Document newDocument(final String p_xml) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS in reparsedSignature to find
        // the element.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(p_xml.getBytes("UTF-8")));
    }

    public static String serialise(final Node p_node) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(p_node), new StreamResult(out));
        return out.toString("UTF-8");
    }

    /** The error descriptions of a signature validation result. */
    public static List<String> errorsOf(final SignatureValidationResult p_result) {
        return Arrays.stream(p_result.getErrors()).map(e -> e.getDescription()).collect(Collectors.toList());
    }

    /** The first ds:Signature of the document parsed back from the serialised node. */
    public static Element reparsedSignature(final Node p_node) throws Exception {
        // Serialising and parsing again drops DOM state that is not in the text, such as ID
        // attribute registrations, as for a caller receiving the XML; item(0) gives null when the
        // document has no Signature.
        return (Element) newDocument(serialise(p_node))
                .getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
    }
}
