/*
 * Parses the text of a xades:SigningTime element back into a SigningTime property that holds a
 * GregorianCalendar, the reverse of what SigningTimeAdvancement writes.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.util.GregorianCalendar;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import net.dorlavan.pki.signature.xml.UnmarshallerContext;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.SigningTime;
import net.dorlavan.pki.signature.xml.advanced.xades.AbstractUnmarshaller;

import org.w3c.dom.Node;

/**
 * Represents the unmarshalling code of {@code SigningTime} property.
 * 
 */
public final class SigningTimeUnmarshaller extends AbstractUnmarshaller {

    private static final String CLASS_NAME = SigningTimeUnmarshaller.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Passes the local name of the element this unmarshaller reads to the base class.
     */
    public SigningTimeUnmarshaller() {
        super("SigningTime");
    }

    public Property unmarshal(UnmarshallerContext p_context, Node p_node) {
        LOG.entering(CLASS_NAME, "unmarshal", new Object[] { p_context, p_node });

        // getTextContent returns all text below the node, including any whitespace around the
        // value, which xsd:dateTime collapses.
        String signingTimeValue = p_node.getTextContent().trim();
        DatatypeFactory datatypeFactory;

        try {
            // A factory lookup failure becomes an unchecked IllegalStateException rather than a
            // SignatureException.
            datatypeFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            LOG.warning("unable to get the instance of DatatypeFactory");

            IllegalStateException illegalStateException = new IllegalStateException(e);
            LOG.throwing(CLASS_NAME, "unmarshal", illegalStateException);
            throw illegalStateException;
        }

        // Text that is not a valid xsd:dateTime lexical value makes the factory throw
        // IllegalArgumentException, which is not turned into a SignatureException.
        XMLGregorianCalendar xmlGregorianCalendar = datatypeFactory.newXMLGregorianCalendar(signingTimeValue);
        // If the text carries no zone offset, toGregorianCalendar uses the JVM default time zone,
        // so the same text can yield different instants on different hosts.
        GregorianCalendar gregorianCalendar = xmlGregorianCalendar.toGregorianCalendar();

        SigningTime signingTime = new SigningTime(gregorianCalendar);

        LOG.exiting(CLASS_NAME, "unmarshal", signingTime);

        return signingTime;
    }
}
