/*
 * Writes an ObjectIdentifier as XAdES 1.3.2 child elements of a parent the caller gives, and reads
 * it back. createIn appends Identifier, then the optional Description, then the optional
 * DocumentationReferences, in that order. parseFrom looks each of these up among the direct
 * children by local name and rebuilds the identifier. A URI that does not parse becomes a
 * SignatureException wrapping a MarshalException. The two methods share only the element and
 * attribute names, so a change to one side has to be made on the other too.
 */
package net.dorlavan.pki.signature.xml.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.advanced.ObjectIdentifier;

/**
 * Writes and reads the content of the XAdES ObjectIdentifierType: Identifier (with its Qualifier),
 * Description and DocumentationReferences.
 */
public final class ObjectIdentifierUtil {

    /**
     * Appends the identifier's elements to the given element (an ObjectIdentifier, SigPolicyId,
     * CommitmentTypeId...).
     */
    public static void createIn(final ObjectIdentifier p_objectIdentifier, final Element p_parent) {
        final Document doc = p_parent.getOwnerDocument();
        final Element identifier = SignatureNamespaces.XADES_1_3_2.element(doc, "Identifier");
        // The text is the URI's string form, which parseFrom trims and parses back with new URI.
        identifier.setTextContent(p_objectIdentifier.getUri().toString());
        // Qualifier is written only when set, as the enum constant's name; parseFrom passes that
        // name to valueOf and reads a missing attribute back as null.
        if (p_objectIdentifier.getQualifier() != null) {
            identifier.setAttributeNS(null, "Qualifier", p_objectIdentifier.getQualifier().name());
        }
        p_parent.appendChild(identifier);
        if (p_objectIdentifier.getDescription() != null) {
            final Element description = SignatureNamespaces.XADES_1_3_2.element(doc, "Description");
            description.setTextContent(p_objectIdentifier.getDescription());
            p_parent.appendChild(description);
        }
        final URI[] documentationReferences = p_objectIdentifier.getDocumentationReferences();
        // A zero-length array adds no wrapper element, and parseFrom reads a missing wrapper back
        // as a zero-length array, so the round trip keeps it.
        if (documentationReferences.length > 0) {
            final Element references = SignatureNamespaces.XADES_1_3_2.element(doc, "DocumentationReferences");
            for (final URI uri : documentationReferences) {
                final Element reference = SignatureNamespaces.XADES_1_3_2.element(doc, "DocumentationReference");
                reference.setTextContent(uri.toString());
                references.appendChild(reference);
            }
            // The wrapper is appended once it holds every reference, after Identifier and
            // Description, which fixes the element order.
            p_parent.appendChild(references);
        }
    }

    /**
     * Reads the identifier written by createIn from the given element.
     */
    public static ObjectIdentifier parseFrom(final Element p_parent) {
        try {
            // child matches by local name among direct children only, without checking the
            // namespace.
            final Element identifier = child(p_parent, "Identifier");
            if (identifier == null) {
                throw new SignatureException(new MarshalException("missing xades:Identifier in " + p_parent.getLocalName()));
            }
            // DOM returns an empty string for an absent attribute, hence the isEmpty test below.
            // An unknown name makes valueOf throw IllegalArgumentException, which the
            // URISyntaxException catch does not convert.
            final String qualifier = identifier.getAttributeNS(null, "Qualifier");
            final Element description = child(p_parent, "Description");
            final List<URI> references = new ArrayList<URI>();
            final Element documentationReferences = child(p_parent, "DocumentationReferences");
            if (documentationReferences != null) {
                // Unlike child, this searches every descendant of the wrapper in document order
                // and does check the XAdES namespace.
                final NodeList nodes = documentationReferences.getElementsByTagNameNS(SignatureNamespaces.XADES_1_3_2.uri(),
                        "DocumentationReference");
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Each reference is trimmed before parsing. One malformed URI ends the whole
                    // parse through the catch below.
                    references.add(new URI(nodes.item(i).getTextContent().trim()));
                }
            }
            // The identifier URI is trimmed, but the description text is kept exactly as found.
            return new ObjectIdentifier(new URI(identifier.getTextContent().trim()),
                    qualifier.isEmpty() ? null : ObjectIdentifier.QualifierType.valueOf(qualifier),
                    description == null ? null : description.getTextContent(), references.toArray(new URI[references.size()]));
        } catch (final URISyntaxException e) {
            // The message names the parent's local name, as in the missing-Identifier case.
            throw new SignatureException(new MarshalException("invalid URI in " + p_parent.getLocalName(), e));
        }
    }

    /**
     * @return the first child element of the given XAdES name, or null.
     */
    private static Element child(final Element p_parent, final String p_localName) {
        // Non-element nodes such as text and comments are skipped. The first match wins, so a
        // second element with the same name is ignored.
        final NodeList nodes = p_parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && p_localName.equals(nodes.item(i).getLocalName())) {
                return (Element) nodes.item(i);
            }
        }
        return null;
    }

    private ObjectIdentifierUtil() {
    }
}
