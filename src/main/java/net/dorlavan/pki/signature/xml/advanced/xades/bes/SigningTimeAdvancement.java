/*
 * Writes a fixed signing time as a xades:SigningTime signed signature property. The constructor
 * only stores the calendar. advance converts it to xsd:dateTime text through a DatatypeFactory,
 * puts that text into a new element of the signature document and hands the element to the
 * advanced signature context. SigningTimeUnmarshaller reads the same text back into a calendar.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import net.dorlavan.pki.signature.xml.SignatureContext;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancedSignatureContext;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancementUnmarshaller;
import net.dorlavan.pki.signature.xml.advanced.xades.SignedSignaturePropertyAdvancement;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the advancement and unmarshalling code of the {@code xades:SigningTime} property.
 * 
 */
public final class SigningTimeAdvancement implements SignedSignaturePropertyAdvancement {

    private static final String CLASS_NAME = SigningTimeAdvancement.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Creates the unmarshaller for this type of signature property.
     * 
     * @return the unmarshaller for this signature property
     */
    public static AdvancementUnmarshaller unmarshaller() {
        return new SigningTimeUnmarshaller();
    }

    /**
     * The calendar is stored as given, with no copy and no null check; a null value fails only
     * when advance converts it.
     */
    private final GregorianCalendar m_signingTime;

    /**
     * Creates a new signing time advancement for the given signing time.
     * 
     * @param p_signingTime time at which the signature is created
     */
    public SigningTimeAdvancement(GregorianCalendar p_signingTime) {
        super();
        LOG.entering(CLASS_NAME, "<init>", p_signingTime);

        m_signingTime = p_signingTime;

        LOG.exiting(CLASS_NAME, "<init>");
    }

    /** {@inheritDoc} */
    public void advance(AdvancedSignatureContext p_advancedSignatureContext, SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "advance", new Object[] { p_advancedSignatureContext, p_context });

        Document doc = p_context.getSignatureDocument();
        Element signingTimeElement = SignatureNamespaces.XADES_1_3_2.element(doc, "SigningTime");
        DatatypeFactory datatypeFactory;

        try {
            // A new factory is looked up on every advance call. A lookup failure is wrapped as an
            // unchecked IllegalStateException, since advance declares no checked exceptions.
            datatypeFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            LOG.warning("unable to get the instance of DatatypeFactory");

            IllegalStateException illegalStateException = new IllegalStateException(e);

            LOG.throwing(CLASS_NAME, "unmarshal", illegalStateException);
            throw illegalStateException;
        }

        LOG.log(Level.FINE, "setting signing time to: {0}", m_signingTime);

        // The conversion keeps the calendar's local date, time and zone offset, so toXMLFormat
        // emits the lexical xsd:dateTime form with that offset rather than a UTC time.
        XMLGregorianCalendar xmlGregorianCalendar = datatypeFactory.newXMLGregorianCalendar(m_signingTime);
        String xmlDateTimeFormat = xmlGregorianCalendar.toXMLFormat();

        // The text is filled in before the element is handed to the context, so the property is
        // complete when it is added.
        signingTimeElement.appendChild(doc.createTextNode(xmlDateTimeFormat));

        // add the signing time property to the advanced signature
        p_advancedSignatureContext.addSignedSignaturePropertyElement(signingTimeElement);

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "added signature property: {0}", DomUtil.toString(signingTimeElement));
        }

        LOG.exiting(CLASS_NAME, "advance");
    }

    /**
     * This is lower than the 1 returned by SigningCertificateAdvancement.
     */
    public int order() {
        return 0;
    }
}
