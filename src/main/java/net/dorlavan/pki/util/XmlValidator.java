package net.dorlavan.pki.util;

import java.io.IOException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XmlValidator.
 */
public interface XmlValidator {

    /**
     * Validate xml requirements.
     *
     * @param p_signatureNode
     *            node to validate.
     *
     * @throws SAXException
     *             thrown.
     * @throws IOException
     *             thrown.
     */
    void validate(Node p_signatureNode) throws SAXException, IOException;

}
