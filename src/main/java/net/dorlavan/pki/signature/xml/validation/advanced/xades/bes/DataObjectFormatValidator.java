/*
 * Checks a data-object-format property against the data it points to. validateInternal first
 * confirms that the property's reference is among the signature's references.
 * validateDataObjectFormat then dereferences that reference's URI through the validation context
 * and expects exactly one node, an XML-DSig Object element. That element's MimeType and Encoding
 * attributes are compared with the property's values, rejecting only when both sides are present
 * and differ. URI and dereferencing failures are thrown as SignatureException, while mismatches
 * are recorded as rejections on the context.
 */
package net.dorlavan.pki.signature.xml.validation.advanced.xades.bes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIReferenceException;

import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.UriReferenceImpl;
import net.dorlavan.pki.signature.xml.advanced.DataObjectFormat;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationContext;
import net.dorlavan.pki.signature.xml.validation.advanced.AbstractAdvancedSignatureValidator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DataObjectFormatValidator extends AbstractAdvancedSignatureValidator<DataObjectFormat> {
    private static final String DEREFERENCE_DATA_METHOD_NAME = "dereferenceData";

    private static final String CLASS_NAME = DataObjectFormatValidator.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    public DataObjectFormatValidator() {
        super(DataObjectFormat.class);
    }

    /**
     * The property encoding is compared by its URI string form. A missing property value, or a
     * missing or empty attribute, skips the check; DOM getAttribute returns an empty string for a
     * missing attribute. For example, property 'x' against attribute '' passes.
     */
    private void checkEncoding(SignatureValidationContext p_context, URI p_encodingInProperty, String p_encodingInObject) {
        LOG.entering(CLASS_NAME, "checkEncoding", new Object[]{p_context, p_encodingInProperty, p_encodingInObject});

        if ((p_encodingInProperty != null) && (p_encodingInObject != null) && !"".equals(p_encodingInObject)
                && !p_encodingInProperty.toString().equals(p_encodingInObject)) {
            LOG.log(Level.WARNING, "data object format's encoding ({0}) is not same as the one specified in property ({1})", new Object[]{p_encodingInObject,
                    p_encodingInProperty});
            p_context.reject("signature.invalid.advanced.property.data_object_format.encoding_invalid", p_encodingInProperty.toString(), p_encodingInObject);
        }

        LOG.exiting(CLASS_NAME, "checkEncoding");
    }

    /**
     * Same skip rule as checkEncoding, with a case-sensitive string comparison: 'text/xml' against
     * 'text/XML' rejects.
     */
    private void checkMimeType(SignatureValidationContext p_context, String p_mimeTypeInProperty, String p_mimeTypeInObject) {
        LOG.entering(CLASS_NAME, "checkMimeType", new Object[]{p_context, p_mimeTypeInProperty, p_mimeTypeInObject});

        if ((p_mimeTypeInProperty != null) && (p_mimeTypeInObject != null) && !"".equals(p_mimeTypeInObject)
                && !p_mimeTypeInProperty.equals(p_mimeTypeInObject)) {
            LOG.log(Level.WARNING, "data object format's mime-type ({0}) is not same as the one specified in property ({1})", new Object[]{p_mimeTypeInObject,
                    p_mimeTypeInProperty});
            p_context.reject("signature.invalid.advanced.property.data_object_format.mime_type_invalid", p_mimeTypeInProperty, p_mimeTypeInObject);
        }

        LOG.exiting(CLASS_NAME, "checkMimeType");
    }

    /**
     * A result that is not a node set, a URI that does not parse, and a failed dereference all
     * surface as SignatureException wrapping a MarshalException, so callers handle one exception
     * type.
     */
    protected NodeSetData dereferenceData(String p_dataUri, SignatureValidationContext p_context) {
        LOG.entering(CLASS_NAME, DEREFERENCE_DATA_METHOD_NAME, new Object[]{p_dataUri, p_context});

        try {
            UriReferenceImpl uriReference = new UriReferenceImpl(new URI(p_dataUri));
            Data dereferenced = p_context.dereference(uriReference);

            if (!(dereferenced instanceof NodeSetData)) {
                SignatureException signatureException = new SignatureException(new MarshalException(new StringBuilder("expecting NodeSetData not: ")
                        .append(dereferenced)
                        .toString()));

                LOG.throwing(CLASS_NAME, DEREFERENCE_DATA_METHOD_NAME, signatureException);

                throw signatureException;
            }

            @SuppressWarnings("unchecked")
            NodeSetData ret = (NodeSetData) dereferenced;

            LOG.exiting(CLASS_NAME, DEREFERENCE_DATA_METHOD_NAME, ret);

            return ret;
        } catch (URISyntaxException e) {
            SignatureException signatureException = new SignatureException(new MarshalException(new StringBuilder("unable to parse given uri reference: '")
                    .append(p_dataUri)
                    .append("'")
                    .toString(), e));

            LOG.throwing(CLASS_NAME, DEREFERENCE_DATA_METHOD_NAME, signatureException);

            throw signatureException;
        } catch (URIReferenceException e) {
            SignatureException signatureException = new SignatureException(new MarshalException(new StringBuilder("unable to dereference given uri reference: '")
                    .append(p_dataUri)
                    .append("'")
                    .toString(), e));

            LOG.throwing(CLASS_NAME, DEREFERENCE_DATA_METHOD_NAME, signatureException);

            throw signatureException;
        }
    }

    protected void validateDataObjectFormat(DataObjectFormat p_property, Reference p_referenced, SignatureValidationContext p_context) {
        LOG.entering(CLASS_NAME, "validateDataObjectFormat", new Object[]{p_property, p_referenced, p_context});

        String uri = p_referenced.getUri();
        NodeSetData data = dereferenceData(uri, p_context);
        Iterator<Node> dereferenced = data.iterator();
        int length = 0;
        boolean found = false;
        String mimeTypeInObject = null;
        String mimeTypeInProperty = null;
        String encodingInObject = null;
        URI encodingInProperty = null;

        // Counts every node. found is reassigned on each pass, so after the loop it reflects only
        // the last node, while the attribute values are those of the last Object element seen.
        while (dereferenced.hasNext()) {
            length++;

            Node node = dereferenced.next();
            String localName = node.getLocalName();

            found = ("Object".equals(localName)) && (SignatureNamespaces.XML_DSIG.nodeBelongsToNamespace(node));

            if (found) {
                Element objectElement = (Element) node;

                mimeTypeInObject = objectElement.getAttribute("MimeType");
                mimeTypeInProperty = p_property.getMimeType();
                encodingInObject = objectElement.getAttribute("Encoding");
                encodingInProperty = p_property.getEncoding();
            }
        }

        // A single ds:Object node passes both checks here; two nodes reject on count even if both
        // are Object elements.
        if (length != 1) {
            LOG.log(Level.WARNING, "found {0} nodes referenced by reference {1}, expecting 1", new Object[]{length, p_referenced});
            p_context.reject("signature.invalid.advanced.property.data_object_format.reference_count", p_referenced.getId(), String.valueOf(length));
        }

        if (!found) {
            LOG.log(Level.WARNING, "found no nodes referenced by reference {1}, expecting 1", new Object[]{length, p_referenced});
            p_context.reject("signature.invalid.advanced.property.data_object_format.reference_invalid", p_referenced.getId());
        }

        // These run even when no Object was found; the values then stay null and both checks pass
        // without rejecting.
        checkMimeType(p_context, mimeTypeInProperty, mimeTypeInObject);
        checkEncoding(p_context, encodingInProperty, encodingInObject);

        LOG.exiting(CLASS_NAME, "validateDataObjectFormat");
    }

    @Override
    protected void validateInternal(DataObjectFormat p_property, Signature p_signature, SignatureValidationContext p_context) {
        LOG.entering(CLASS_NAME, "validateInternal", new Object[]{p_property, p_signature, p_context});

        Reference[] references = p_signature.getReferences();
        Reference referenced = p_property.getReference();

        // Membership uses the list's contains method, so it depends on how Reference defines
        // equals.
        if (!Arrays.asList(references).contains(referenced)) {
            // Rejection arguments hold the property's reference id first, then each signature
            // reference id: references r1 and r2 give {property id, r1, r2}.
            String[] args = new String[references.length + 1];

            args[0] = referenced.getId();

            int count = 1;

            for (Reference reference : references) {
                args[count++] = reference.getId();
            }

            LOG.log(Level.WARNING, "found no reference that is referenced from date object format property, found ({0})", new Object[]{args});
            p_context.reject("signature.invalid.advanced.property.data_object_format.reference_not_found", args);
        } else {
            validateDataObjectFormat(p_property, referenced, p_context);
        }

        LOG.exiting(CLASS_NAME, "validateInternal");
    }
}
