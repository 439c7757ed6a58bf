/*
 * Validates DOM nodes against W3C XML Schemas that the constructor compiles once from one or more
 * input streams. The compiled Schema and an optional LSResourceResolver are kept. Each validate
 * call builds a fresh Validator from them, installs the resolver and an error handler from
 * FailFastErrorHandler.notFailingOnWarnings, and validates the node as a DOMSource. Schema compile
 * errors surface at construction as IllegalStateException.
 */
package net.dorlavan.pki.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Node;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Xml schema validator.
 */
public final class XmlSchemaValidator implements XmlValidator {

    private static final String     INIT_METHOD_NAME        = "<init>";
    private static final String     CLASS_NAME              = XmlSchemaValidator.class.getName();
    private static final Logger     LOG                     = Logger.getLogger(CLASS_NAME);


    private final Schema m_schema;
    private final LSResourceResolver m_resourceResolver;

    /**
     * Constructor.
     * @param p_schemaStreams input stream(s) of xml schema(s).
     */
    public XmlSchemaValidator(final InputStream... p_schemaStreams) {
        // A null resolver means neither the schema factory nor later validators get one.
        this(null, p_schemaStreams);
    }

    /**
     * Constructor.
     * @param p_resourceResolver resource resolver instance.
     * @param p_schemaStreams input stream(s) of xml schema(s).
     */
    public XmlSchemaValidator(final LSResourceResolver p_resourceResolver, final InputStream... p_schemaStreams) {
        LOG.entering(CLASS_NAME, INIT_METHOD_NAME, new Object[] {p_resourceResolver, p_schemaStreams});
        // A null or empty stream array is rejected before any factory is created.
        if (p_schemaStreams == null || p_schemaStreams.length == 0) {
            final IllegalArgumentException illegalArgumentException = new IllegalArgumentException("you must specify at least one schema");
            LOG.throwing(CLASS_NAME, INIT_METHOD_NAME, illegalArgumentException);
            throw illegalArgumentException;
        }

        final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        if (p_resourceResolver != null) {
            schemaFactory.setResourceResolver(p_resourceResolver);
        }

        // One StreamSource is built per stream, in the given order, and the streams are read by
        // newSchema during construction.
        final Source[] sources = new Source[p_schemaStreams.length];
        int count = 0;
        for (final InputStream schemaStream: p_schemaStreams) {
            sources[count++] = new StreamSource(schemaStream);
        }

        try {
            // All sources are compiled into one Schema, which every later validate call shares.
            m_schema = schemaFactory.newSchema(sources);
        } catch (final SAXException e) {
            final IllegalStateException illegalStateException =  new IllegalStateException("unable to create schema", e);
            LOG.throwing(CLASS_NAME, INIT_METHOD_NAME, illegalStateException);
            throw illegalStateException;
        }
        m_resourceResolver = p_resourceResolver;
        LOG.exiting(CLASS_NAME, INIT_METHOD_NAME);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(final Node p_signatureNode) throws SAXException, IOException {
        LOG.entering(CLASS_NAME, "validate", p_signatureNode);
        // A new Validator is made per call because a Validator is not thread-safe, while the
        // shared Schema is.
        final Validator schemaValidator = m_schema.newValidator();
        // The resolver is set again because the one given to the factory serves schema
        // compilation, not instance validation.
        if (m_resourceResolver != null) {
            schemaValidator.setResourceResolver(m_resourceResolver);
        }
        final ErrorHandler errorHandler = FailFastErrorHandler.notFailingOnWarnings();
        schemaValidator.setErrorHandler(errorHandler);
        schemaValidator.validate(new DOMSource(p_signatureNode));
        LOG.exiting(CLASS_NAME, "validate");
    }

}
