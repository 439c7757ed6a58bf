/*
 * Resolves signature references for the XML signature API. Absolute URIs are fetched through
 * java.net.URL and returned whole as an octet stream. Relative ones, including same-document "#id"
 * references, go to the default XMLSignatureFactory dereferencer with the caller's context. It
 * holds no state beyond its logger.
 */
package net.dorlavan.pki.signature.xml.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

/**
 * Dereferences absolute URLs by opening them and reading their content as octet data; it needs no
 * context for those. Any other URI is handed to the default dereferencer of the XML signature
 * factory with the given context.
 */
public final class UrlUriDereferencer implements URIDereferencer {

    private static final String     CLASS_NAME  = UrlUriDereferencer.class.getName();
    private static final Logger     LOG         = Logger.getLogger(CLASS_NAME);

    @Override
    public Data dereference(final URIReference p_uriReference, final XMLCryptoContext p_context) throws URIReferenceException {
        LOG.entering(CLASS_NAME, "dereference", new Object[] {p_uriReference, p_context});
        final URI uri;
        try {
            // A string that does not parse fails here as a URIReferenceException, before any fetch
            // is tried.
            uri = new URI(p_uriReference.getURI());
        } catch (final URISyntaxException e) {
            throw new URIReferenceException(e);
        }
        if (!uri.isAbsolute()) {
            // The context is used only on this path; the absolute-URL path ignores it.
            return XMLSignatureFactory.getInstance().getURIDereferencer().dereference(p_uriReference, p_context);
        }
        final Data ret;
        try (InputStream in = uri.toURL().openStream()) {
            // The whole body is read into memory before try-with-resources closes the connection,
            // so the returned data stays readable afterwards. The reference's Type goes in as the
            // MIME type argument.
            ret = new OctetStreamData(new ByteArrayInputStream(in.readAllBytes()), uri.toString(), p_uriReference.getType());
        } catch (final IOException | IllegalArgumentException e) {
            final URIReferenceException uriReferenceException = new URIReferenceException(e);
            LOG.throwing(CLASS_NAME, "dereference", uriReferenceException);
            throw uriReferenceException;
        }
        LOG.exiting(CLASS_NAME, "dereference", ret);
        return ret;
    }
}
