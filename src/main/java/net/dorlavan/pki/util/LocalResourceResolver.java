/*
 * Resolves each resource a schema references by the last segment of its system identifier and
 * loads that file from one class path folder. The file's stream is wrapped in an LSInput. A
 * missing system identifier or file ends resolution with an IllegalArgumentException.
 */
package net.dorlavan.pki.util;

import java.io.InputStream;
import java.util.logging.Logger;

import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Serves the resources a schema asks for (imports, includes, DTDs) from the class path, next to
 * the schemas of this library, so that schema validation never touches the network.
 */
public final class LocalResourceResolver implements LSResourceResolver {

    private static final String     CLASS_NAME  = LocalResourceResolver.class.getName();
    private static final Logger     LOG         = Logger.getLogger(CLASS_NAME);

    private static final String     RESOURCE_PATH = "/net/dorlavan/pki/signature/xml/";

    @Override
    public LSInput resolveResource(final String p_type, final String p_namespaceUri, final String p_publicId,
            final String p_systemId, final String p_baseUri) {
        LOG.entering(CLASS_NAME, "resolveResource", new Object[] {p_type, p_namespaceUri, p_publicId, p_systemId, p_baseUri});
        // Only the file name counts: a system identifier of "a/b/types.xsd" gives "types.xsd",
        // looked up as RESOURCE_PATH + "types.xsd"; a null identifier or one ending in a slash
        // gives an empty name and so no resource.
        final String name = p_systemId == null ? "" : p_systemId.substring(p_systemId.lastIndexOf('/') + 1);
        final InputStream resource = name.isEmpty() ? null : ClassUtils.classpathResource(RESOURCE_PATH + name);
        if (resource == null) {
            final IllegalArgumentException illegalArgumentException =
                    new IllegalArgumentException("no local resource for: " + p_systemId);
            LOG.throwing(CLASS_NAME, "resolveResource", illegalArgumentException);
            throw illegalArgumentException;
        }
        final LSInput ret;
        try {
            // The LSInput comes from the LS feature of the registry's DOM implementation;
            // reflective failures while building the registry become an IllegalStateException.
            ret = ((DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS")).createLSInput();
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ret.setByteStream(resource);
        ret.setPublicId(p_publicId);
        ret.setSystemId(p_systemId);
        ret.setBaseURI(p_baseUri);
        LOG.exiting(CLASS_NAME, "resolveResource", ret);
        return ret;
    }
}
