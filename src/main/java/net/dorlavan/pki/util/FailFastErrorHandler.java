/*
 * Makes an XML parser or validator stop at the first error: warnings are logged at WARNING level
 * and processing goes on, while errors and fatal errors rethrow the parse exception they were
 * given.
 */
package net.dorlavan.pki.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler that fails at the first error.
 */
public final class FailFastErrorHandler implements ErrorHandler {

    private static final String     CLASS_NAME  = FailFastErrorHandler.class.getName();
    private static final Logger     LOG         = Logger.getLogger(CLASS_NAME);

    /**
     * @return a handler that lets warnings pass and fails on errors.
     */
    public static ErrorHandler notFailingOnWarnings() {
        return new FailFastErrorHandler();
    }

    private FailFastErrorHandler() {
    }

    @Override
    public void warning(final SAXParseException p_exception) {
        LOG.log(Level.WARNING, "xml warning", p_exception);
    }

    @Override
    public void error(final SAXParseException p_exception) throws SAXException {
        // Rethrowing the given exception ends parsing here instead of collecting further errors.
        throw p_exception;
    }

    @Override
    public void fatalError(final SAXParseException p_exception) throws SAXException {
        throw p_exception;
    }
}
