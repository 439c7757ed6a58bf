/*
 * Builds the XAdES 1.3.2 SignatureProductionPlace element from a SignatureProductionPlace value
 * and hands it to the advanced signature context as a signed signature property. advance reads the
 * four place fields and rejects the case where all are null. It then creates the parent element in
 * the signature document and appends one child per non-null field through addChildWithContent, in
 * the fixed order City, StateOrProvince, PostalCode, CountryName. The static unmarshaller factory
 * returns the SignatureProductionPlaceUnmarshaller that reads this element back, and order returns
 * 3.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.signature.xml.SignatureContext;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.advanced.SignatureProductionPlace;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancedSignatureContext;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancementUnmarshaller;
import net.dorlavan.pki.signature.xml.advanced.xades.SignedSignaturePropertyAdvancement;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Advancement for the <code>SignatureProductionPlace</code> property.
 */
public final class SignatureProductionPlaceAdvancement implements SignedSignaturePropertyAdvancement {
    private static final String CLASS_NAME = SignatureProductionPlaceAdvancement.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);
    private final SignatureProductionPlace m_signatureProductionPlace;


    /**
     * Gets an unmarshaller for this property.
     *
     * @return the unmarshaller
     */
    public static AdvancementUnmarshaller unmarshaller() {
        return new SignatureProductionPlaceUnmarshaller();
    }


    /**
     * Default constructor.
     *
     * @param p_signatureProductionPlace property offering information about the location where the signature was placed
     */
    public SignatureProductionPlaceAdvancement(final SignatureProductionPlace p_signatureProductionPlace) {
        LOG.entering(CLASS_NAME, "<init>", p_signatureProductionPlace);
        m_signatureProductionPlace = p_signatureProductionPlace;
        LOG.exiting(CLASS_NAME, "<init>");
    }


    /**
     * Adds a child to the signature production place property.
     *
     * @param p_doc     document to add the child to
     * @param p_parent  parent node to add the child to
     * @param p_name    name of the child/property
     * @param p_value   value of the child
     */
    protected void addChildWithContent(final Document p_doc, final Element p_parent, final String p_name, final String p_value) {
        LOG.entering(CLASS_NAME, "addChildWithContent", new Object[] {p_doc, p_parent, p_name, p_value});

        // Null values are skipped instead of being written as empty elements, so an absent field
        // stays absent and reads back as null; an empty string still produces an empty child
        // element.
        if (p_value != null) {
            final Element element = SignatureNamespaces.XADES_1_3_2.element(p_doc, p_name);

            element.setTextContent(p_value);

            // The guard keeps DomUtil.toString from serialising the element when FINER logging is
            // off.
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "created element: {0}", DomUtil.toString(element));
            }

            p_parent.appendChild(element);
        }

        LOG.exiting(CLASS_NAME, "addChildWithContent");
    }


    /** {@inheritDoc} */
    public void advance(
                final AdvancedSignatureContext p_advancedSignatureContext,
                final SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "advance", new Object[] {p_advancedSignatureContext, p_context});

        // Every element is created through the signature's own document, so it can be appended
        // there without importing.
        final Document doc = p_context.getSignatureDocument();
        final String city = m_signatureProductionPlace.getCity();
        final String stateOrProvince = m_signatureProductionPlace.getStateOrProvince();
        final String postalCode = m_signatureProductionPlace.getPostalCode();
        final String countryName = m_signatureProductionPlace.getCountryName();

        // At least one field must be set; for example, a place with only countryName passes and
        // yields a SignatureProductionPlace with a single CountryName child.
        if (city == null && stateOrProvince == null && postalCode == null && countryName == null) {
            throw new IllegalArgumentException(
                        "no property (city, stateOrProvince, postalCode, countryName) given, no point in adding this advancement");
        }

        final Element signatureProductionPlace = SignatureNamespaces.XADES_1_3_2.element(doc, "SignatureProductionPlace");

        // The call order fixes the child order in the output, and it is the same sequence the
        // unmarshaller gathers in.
        addChildWithContent(doc, signatureProductionPlace, "City", city);
        addChildWithContent(doc, signatureProductionPlace, "StateOrProvince", stateOrProvince);
        addChildWithContent(doc, signatureProductionPlace, "PostalCode", postalCode);
        addChildWithContent(doc, signatureProductionPlace, "CountryName", countryName);
        // The element is complete before it is handed over, so the context receives it with all
        // its children.
        p_advancedSignatureContext.addSignedSignaturePropertyElement(signatureProductionPlace);

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "added signature property: {0}", DomUtil.toString(signatureProductionPlace));
        }

        LOG.exiting(CLASS_NAME, "advance");
    }


    /** {@inheritDoc} */
    public int order() {
        // Fixed rank 3; SignerRoleAdvancement returns 4.
        return 3;
    }
}
