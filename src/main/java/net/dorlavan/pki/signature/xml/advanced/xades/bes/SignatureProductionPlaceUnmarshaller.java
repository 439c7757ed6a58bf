/*
 * Reads a XAdES SignatureProductionPlace element back into a SignatureProductionPlace value,
 * reversing what SignatureProductionPlaceAdvancement writes. It gathers the City, StateOrProvince,
 * PostalCode and CountryName children in that sequence through the inherited helpers and keeps the
 * untrimmed text of each one that is present.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.util.Map;
import java.util.logging.Logger;

import net.dorlavan.pki.signature.xml.UnmarshallerContext;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.SignatureProductionPlace;
import net.dorlavan.pki.signature.xml.advanced.xades.AbstractUnmarshaller;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unmarshaller for the <code>SignatureProductionPlace</code> property.
 */
public final class SignatureProductionPlaceUnmarshaller extends AbstractUnmarshaller {
    private static final String CLASS_NAME = SignatureProductionPlaceUnmarshaller.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);


    /**
     * Default constructor.
     */
    public SignatureProductionPlaceUnmarshaller() {
        super("SignatureProductionPlace");
    }


    /** {@inheritDoc} */
    public Property unmarshal(final UnmarshallerContext p_context, final Node p_node) {
        LOG.entering(CLASS_NAME, "unmarshal", new Object[] {p_context, p_node});

        final NodeList childNodes = p_node.getChildNodes();
        // The names are listed in the same order in which the advancement writes the children.
        final Map<String, Node[]> nodes = gatherXadesNodesInSequence(childNodes, "City", "StateOrProvince", "PostalCode", "CountryName");
        String city = null;
        final Node cityElement = one(nodes.get("City"));

        // A missing child leaves its field null, the same null the advancement skips when writing,
        // so a round trip keeps absent fields absent.
        if (cityElement != null) {
            city = cityElement.getTextContent();
        }

        String stateOrProvince = null;
        final Node stateOrProvinceElement = one(nodes.get("StateOrProvince"));

        if (stateOrProvinceElement != null) {
            stateOrProvince = stateOrProvinceElement.getTextContent();
        }

        String postalCode = null;
        final Node postalCodeElement = one(nodes.get("PostalCode"));

        if (postalCodeElement != null) {
            postalCode = postalCodeElement.getTextContent();
        }

        String countryName = null;
        final Node countryNameElement = one(nodes.get("CountryName"));

        if (countryNameElement != null) {
            countryName = countryNameElement.getTextContent();
        }

        // Unlike advance, nothing here rejects the all-null case; an element with none of the four
        // children yields a place whose fields are all null.
        final SignatureProductionPlace signatureProductionPlace = new SignatureProductionPlace(city, stateOrProvince, postalCode, countryName);

        LOG.exiting(CLASS_NAME, "unmarshal", signatureProductionPlace);
        return signatureProductionPlace;
    }

}
