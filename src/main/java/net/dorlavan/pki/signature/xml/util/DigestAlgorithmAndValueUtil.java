package net.dorlavan.pki.signature.xml.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.DigestMethod;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.advanced.DigestAlgorithmAndValue;
import net.dorlavan.pki.util.Algorithms;

/**
 * Writes and reads the content of the XAdES DigestAlgAndValueType: ds:DigestMethod with its
 * Algorithm and ds:DigestValue in Base64.
 */
public final class DigestAlgorithmAndValueUtil {

    /**
     * Digests the stream with the digest method, closes it and appends the result to the given element.
     */
    public static void createIn(final InputStream p_toDigest, final DigestMethod p_digestMethod, final Element p_parent) {
        final MessageDigest digest = Algorithms.digestFor(p_digestMethod);
        try (p_toDigest) {
            digest.update(p_toDigest.readAllBytes());
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        createIn(new DigestAlgorithmAndValue(p_digestMethod.getAlgorithm(), digest.digest()), p_parent);
    }

    /**
     * Appends the digest algorithm and value to the given element.
     */
    public static void createIn(final DigestAlgorithmAndValue p_digest, final Element p_parent) {
        final Document doc = p_parent.getOwnerDocument();
        final Element digestMethod = SignatureNamespaces.XML_DSIG.element(doc, "DigestMethod");
        digestMethod.setAttributeNS(null, "Algorithm", p_digest.getDigestAlgorithm());
        p_parent.appendChild(digestMethod);
        final Element digestValue = SignatureNamespaces.XML_DSIG.element(doc, "DigestValue");
        digestValue.setTextContent(Base64.encodeBase64String(p_digest.getValue()));
        p_parent.appendChild(digestValue);
    }

    /**
     * Reads the digest algorithm and value written by createIn from the given element.
     */
    public static DigestAlgorithmAndValue parseFrom(final Element p_parent) {
        final NodeList digestMethod = p_parent.getElementsByTagNameNS(SignatureNamespaces.XML_DSIG.uri(), "DigestMethod");
        final NodeList digestValue = p_parent.getElementsByTagNameNS(SignatureNamespaces.XML_DSIG.uri(), "DigestValue");
        if (digestMethod.getLength() != 1 || digestValue.getLength() != 1) {
            throw new SignatureException(new MarshalException("expecting one ds:DigestMethod and one ds:DigestValue in "
                    + p_parent.getLocalName()));
        }
        return new DigestAlgorithmAndValue(((Element) digestMethod.item(0)).getAttribute("Algorithm"),
                Base64.decodeBase64(digestValue.item(0).getTextContent()));
    }

    private DigestAlgorithmAndValueUtil() {
    }
}
