package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.SignatureContext;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.advanced.DataObjectFormat;
import net.dorlavan.pki.signature.xml.advanced.ObjectIdentifier;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancedSignatureContext;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancementUnmarshaller;
import net.dorlavan.pki.signature.xml.advanced.xades.SignedDataObjectAdvancement;
import net.dorlavan.pki.signature.xml.util.ObjectIdentifierUtil;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of signature advancement for
 * <code>xades:DataObjectFormat</code> element.
 * <p>
 * The <code>DataObjectFormat</code> element is meant to be a signed
 * data object property.
 * 
 * @see DataObjectFormat
 * 
 */
public final class DataObjectFormatAdvancement implements SignedDataObjectAdvancement {

    /** Class name. */
    private static final String CLASS_NAME = DataObjectFormatAdvancement.class.getName();

    /** Class logger. */
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Data object format. */
    private final DataObjectFormat m_dataObjectFormat;

    /**
     * Creates unmarshaller object usable for unmarshalling data object formats.
     * 
     * @return unmarshaller usable for data object formats
     */
    public static AdvancementUnmarshaller unmarshaller() {
        return new DataObjectFormatUnmarshaller();
    }

    /**
     * Public constructor.
     * 
     * @param p_dataObjectFormat data to be marshalled
     */
    public DataObjectFormatAdvancement(final DataObjectFormat p_dataObjectFormat) {
        LOG.entering(CLASS_NAME, "<init>", p_dataObjectFormat);

        m_dataObjectFormat = p_dataObjectFormat;

        LOG.exiting(CLASS_NAME, "<init>");
    }

    /** {@inheritDoc} */
    @Override
    public void advance(final AdvancedSignatureContext p_advancedSignatureContext, final SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "advance", new Object[] { p_advancedSignatureContext, p_context });

        final Document doc = p_context.getSignatureDocument();
        final Element dataObjectFormat = SignatureNamespaces.XADES_1_3_2.element(doc, "DataObjectFormat");

        // The order of these append calls fixes the child order: Description, ObjectIdentifier,
        // MimeType, then Encoding. Reorder only together with the expected element sequence.
        appendIfGivenValue(doc, dataObjectFormat, m_dataObjectFormat.getDescription(), "Description");

        final ObjectIdentifier objectIdentifier = m_dataObjectFormat.getObjectIdentifier();
        // The ObjectIdentifier is optional and is left out entirely when null.
        if (objectIdentifier != null) {
            final Element objectIdentifierElement = SignatureNamespaces.XADES_1_3_2.element(doc, "ObjectIdentifier");
            ObjectIdentifierUtil.createIn(objectIdentifier, objectIdentifierElement);
            dataObjectFormat.appendChild(objectIdentifierElement);
        }

        appendIfGivenValue(doc, dataObjectFormat, m_dataObjectFormat.getMimeType(), "MimeType");
        appendIfGivenValue(doc, dataObjectFormat, m_dataObjectFormat.getEncoding(), "Encoding");

        final Reference reference = m_dataObjectFormat.getReference();
        // A reference is required, since its Id is read unconditionally. The attribute has no
        // namespace and holds a same-document fragment, e.g. Id "ref-1" gives "#ref-1".
        dataObjectFormat.setAttributeNS(null, "ObjectReference", "#" + reference.getId());

        p_advancedSignatureContext.addSignedDataObjectPropertyElement(dataObjectFormat);
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "added signature property: {0}", DomUtil.toString(dataObjectFormat));
        }

        LOG.exiting(CLASS_NAME, "advance");
    }

    /**
     * Appends given element to given parent with given name if given value is
     * not <code>null</code>. The element is created with given document.
     * 
     * @param p_doc document used to create element and set its text content
     * @param p_parent parent to which given element to be appended
     * @param p_value value to set to element text content
     * @param p_elementName name of element
     */
    protected void appendIfGivenValue(final Document p_doc, final Element p_parent, final Object p_value,
            final String p_elementName) {
        LOG.entering(CLASS_NAME, "appendIfGivenValue", new Object[] { p_doc, p_parent, p_value, p_elementName });

        // Only null omits the element. An empty string still yields an empty element, and other
        // objects are written via String.valueOf.
        if (p_value != null) {
            final Element element = SignatureNamespaces.XADES_1_3_2.element(p_doc, p_elementName);
            element.setTextContent(String.valueOf(p_value));
            p_parent.appendChild(element);
        }

        LOG.exiting(CLASS_NAME, "appendIfGivenValue");
    }

    /** {@inheritDoc} */
    @Override
    public int order() {
        return 0;
    }

}
