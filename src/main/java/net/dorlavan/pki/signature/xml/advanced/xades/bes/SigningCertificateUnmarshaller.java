/*
 * Turns a parsed xades:SigningCertificate element into a SigningCertificate property that holds
 * one Cert per Cert child element. For each element child it reads the Base64 digest value and the
 * digest algorithm URI, the issuer name, the decimal serial number and the optional URI attribute,
 * then builds a Cert from them. Text and comment children are skipped. Bad structure or a bad URI
 * ends in a SignatureException.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;

import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.UnmarshallerContext;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.SigningCertificate;
import net.dorlavan.pki.signature.xml.advanced.SigningCertificate.Cert;
import net.dorlavan.pki.signature.xml.advanced.xades.AbstractUnmarshaller;
import net.dorlavan.pki.util.DomUtil;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents the unmarshalling code of {@code SigningCertificate} property.
 * 
 */
public final class SigningCertificateUnmarshaller extends AbstractUnmarshaller {

    private static final String UNMARSHAL_METHOD_NAME = "unmarshal";

    private static final String CLASS_NAME = SigningCertificateUnmarshaller.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Passes the local name of the element this unmarshaller reads to the base class.
     */
    public SigningCertificateUnmarshaller() {
        super("SigningCertificate");
    }

    public Property unmarshal(UnmarshallerContext p_context, Node p_node) {
        LOG.entering(CLASS_NAME, UNMARSHAL_METHOD_NAME, new Object[] { p_context, p_node });

        NodeList certNodes = p_node.getChildNodes();
        int length = certNodes.getLength();

        // Only an element with no child nodes at all is rejected here. One that holds only
        // whitespace text passes this check, skips every child in the loop and yields a
        // SigningCertificate with zero Cert entries.
        if (length == 0) {
            LOG.warning("given SigningCertificate does not contain any child nodes");

            SignatureException signatureException = new SignatureException(new MarshalException(
                    "given xades:SigningCertificate contains no child nodes"));
            LOG.throwing(CLASS_NAME, UNMARSHAL_METHOD_NAME, signatureException);
            throw signatureException;
        }

        // The capacity is the count of all child nodes, an upper bound on the element children
        // actually added.
        List<Cert> certs = new ArrayList<Cert>(length);

        for (int i = 0; i < length; i++) {
            Node node = certNodes.item(i);

            // Text, comment and other non-element nodes between Cert elements are ignored; every
            // element child must be a Cert in the XAdES namespace.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                DomUtil.assertNodeIsInNamespaceAndNamedOneOf(THROW_SIGNATURE_EXCEPTION, node, SignatureNamespaces.XADES_1_3_2.uri(),
                        "Cert");

                Element certElement = (Element) node;

                // DOM getAttribute returns an empty string, not null, for an absent attribute,
                // which is why the empty case is handled below.
                String uri = certElement.getAttribute("URI");

                // get all the elements inside the Cert
                Element digestAlgAndValueTypeElement = (Element) one(certElement.getElementsByTagNameNS(
                        SignatureNamespaces.XADES_1_3_2.uri(), "CertDigest"));
                // getElementsByTagNameNS searches all descendants, not just direct children, so
                // each lookup may match an element nested at any depth below its parent. Each
                // result list goes through one before the cast to Element.
                Element digestMethodElement = (Element) one(digestAlgAndValueTypeElement.getElementsByTagNameNS(
                        SignatureNamespaces.XML_DSIG.uri(), "DigestMethod"));
                String digestMethod = digestMethodElement.getAttribute("Algorithm");
                Element digestValueElement = (Element) one(digestAlgAndValueTypeElement.getElementsByTagNameNS(
                        SignatureNamespaces.XML_DSIG.uri(), "DigestValue"));
                String digestValueBase64 = digestValueElement.getTextContent();
                Element issuerSerialElement = (Element) one(certElement.getElementsByTagNameNS(SignatureNamespaces.XADES_1_3_2.uri(),
                        "IssuerSerial"));
                Element x509IssuerNameElement = (Element) one(issuerSerialElement.getElementsByTagNameNS(
                        SignatureNamespaces.XML_DSIG.uri(), "X509IssuerName"));
                String issuerName = x509IssuerNameElement.getTextContent();
                Element x509SerialNumberElement = (Element) one(issuerSerialElement.getElementsByTagNameNS(
                        SignatureNamespaces.XML_DSIG.uri(), "X509SerialNumber"));
                String serialNumberString = x509SerialNumberElement.getTextContent();

                // The Base64 text from DigestValue becomes the raw digest bytes stored in the
                // Cert. The algorithm URI from DigestMethod is kept as a string and is not checked
                // here.
                byte[] certDigest = Base64.decodeBase64(digestValueBase64);
                // The text must be a decimal number; surrounding whitespace, which xsd:integer
                // collapses, is trimmed. Other text throws NumberFormatException, which is not
                // turned into a SignatureException.
                BigInteger serialNumber = new BigInteger(serialNumberString.trim());

                URI certificateReferenceUri;

                try {
                    // Both null and the empty string map to a null reference URI, so a Cert
                    // without a URI attribute gets null rather than an empty URI.
                    if (uri == null || "".equals(uri)) {
                        certificateReferenceUri = null;
                    } else {
                        certificateReferenceUri = new URI(uri);
                    }
                } catch (URISyntaxException e) {
                    LOG.log(Level.FINE, "unable to parse uri: ''{0}''", uri);

                    // A malformed URI aborts the whole unmarshal, so no Cert from this element or
                    // from any later one is kept.
                    SignatureException signatureException = new SignatureException(new MarshalException(
                            "unable to parse certificate reference URI", e));

                    LOG.throwing(CLASS_NAME, UNMARSHAL_METHOD_NAME, signatureException);
                    throw signatureException;
                }

                Cert cert = new Cert(digestMethod, certDigest, issuerName, serialNumber, certificateReferenceUri);

                certs.add(cert);

                LOG.log(Level.FINE, "added cert: {0}", cert);
            }
        }

        // Cert entries keep the document order of the Cert elements, which puts the signer's Cert
        // first when the element was written by SigningCertificateAdvancement.
        SigningCertificate signingCertificate = new SigningCertificate(certs.toArray(new Cert[certs.size()]));

        LOG.exiting(CLASS_NAME, UNMARSHAL_METHOD_NAME, signingCertificate);

        return signingCertificate;
    }
}
