/*
 * Turns the URIs named by a signature policy into a byte stream whose digest can go into a
 * XAdES-EPES signature. gatherPolicyUris picks the URI qualifiers out of a SignaturePolicy.
 * dereferenceSignaturePolicy tries those URIs in order through a Dereferencer and keeps the first
 * Data that resolves. findPolicyStreamToDigest turns that Data into an InputStream, passing octet
 * streams through and canonicalizing node sets first. The class keeps no instance state, and
 * subclasses call these final helpers while building their signed properties.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.epes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.TransformException;

import net.dorlavan.pki.signature.xml.AbstractSignatureBase;
import net.dorlavan.pki.signature.xml.Dereferencer;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.UriReferenceImpl;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicy;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicyQualifier;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicyUri;
import net.dorlavan.pki.util.Algorithms;
import net.dorlavan.pki.util.Handle;

/**
 * Support for XAdES properties EPES.
 *
 */
public abstract class AbstractSignaturePolicyIdentifierBase extends AbstractSignatureBase {

    /**
     * Method names passed to the logger's entering, exiting and throwing calls, so trace records
     * carry the method they came from.
     */
    private static final String FIND_POLICY_STREAM_TO_DIGEST_METHOD_NAME = "findPolicyStreamToDigest";
    private static final String DEREFERENCE_SIGNATURE_POLICY_METHOD_NAME = "dereferenceSignaturePolicy";
    private static final String CLASS_NAME = AbstractSignaturePolicyIdentifierBase.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Dereference signature policy URI's dereferencer. */
    protected final Data dereferenceSignaturePolicy(final URI[] p_policyUris,
        final Dereferencer p_dereferencer) {

        LOG.entering(CLASS_NAME, DEREFERENCE_SIGNATURE_POLICY_METHOD_NAME,
            new Object[]{p_policyUris, p_dereferencer});

        // Holds the chain of failures from every URI tried so far; it stays null until a URI fails
        // and is only read if no URI succeeds.
        Exception gathered = null;

        // URIs are tried in array order and the first one that dereferences wins, so later URIs
        // are never tried once one works; for [a, b] where a fails, a's failure is logged and
        // chained and b's Data is returned.
        for (URI policyUri : p_policyUris) {
            final URIReference uriReference = new UriReferenceImpl(policyUri);

            LOG.log(Level.FINE, "trying to dereference policy uri: ''{0}''", policyUri);

            try {
                final Data ret = p_dereferencer.dereference(uriReference);

                LOG.exiting(CLASS_NAME, DEREFERENCE_SIGNATURE_POLICY_METHOD_NAME, ret);
                return ret;
            } catch (URIReferenceException e) {
                LOG.log(Level.WARNING,
                    new StringBuilder("unable to dereference policy uri '")
                        .append(policyUri)
                        .append("' ")
                        .toString(),
                    e);

                //set first gathered exception as initial exception, subsequent ones as cause
                final IllegalStateException toAdd = new IllegalStateException(
                    new StringBuilder("unable to dereference: ")
                        .append(policyUri)
                        .toString(),
                    e);

                // Chain layout for failing URIs a then b: IllegalStateException(a), then a's
                // URIReferenceException and its causes, then IllegalStateException(b) and b's
                // exception, so the first failure sits on top and each later one hangs off the
                // deepest cause.
                if (gathered == null) {
                    gathered = toAdd;
                } else {
                    Throwable last = gathered;

                    //safety - if we by some chance are our own cause
                    while ((last.getCause() != null) && (last != last.getCause())) {
                        last = last.getCause();
                    }

                    last.initCause(toAdd);
                }
            }
        }

        // Reached only when no URI succeeded; an empty array means the loop never ran and gathered
        // is still null, so this case gets its own message instead of an empty cause chain.
        if (p_policyUris.length == 0) {
            LOG.warning("no signature policies URI's found in signature policy");
            final SignatureException signatureException = new SignatureException(
                new IOException(
                    "unable to dereference signature policy, no signature policies URI's found "
                    + "in signature policy"));

            LOG.throwing(CLASS_NAME, DEREFERENCE_SIGNATURE_POLICY_METHOD_NAME, signatureException);
            throw signatureException;
        }

        LOG.warning("unable to dereference any signature policy");

        // The URIs that were tried are not in this message; they are in the cause chain built in
        // the loop.
        final IOException ioe = new IOException("unable to dereference signature policy, tried: ");

        ioe.initCause(gathered);

        final SignatureException signatureException = new SignatureException(ioe);

        LOG.throwing(CLASS_NAME, DEREFERENCE_SIGNATURE_POLICY_METHOD_NAME, signatureException);
        throw signatureException;
    }

    /** Find signature policy stream to digest from signature policy URI's. */
    protected final InputStream findPolicyStreamToDigest(final SignaturePolicy p_signaturePolicy,
        final Dereferencer p_dereferencer) {

        LOG.entering(CLASS_NAME, FIND_POLICY_STREAM_TO_DIGEST_METHOD_NAME,
            new Object[]{p_signaturePolicy, p_dereferencer});

        // The work runs as a Handle.forIo callback whose perform may throw IOException; URIs are
        // gathered and then resolved through the URI-array overload.
        final InputStream ret = Handle.forIo(new Handle.IoCallbackDecorator<InputStream>() {
            public InputStream perform()
                throws IOException {

                // An empty URI array is passed on as it is and ends in the SignatureException
                // raised by dereferenceSignaturePolicy.
                final URI[] policyUris = gatherPolicyUris(p_signaturePolicy);

                return findPolicyStreamToDigest(policyUris, p_dereferencer);
            }
        });

        LOG.exiting(CLASS_NAME, FIND_POLICY_STREAM_TO_DIGEST_METHOD_NAME, ret);
        return ret;
    }
    
    /** Find signature policy stream to digest from signature policy URI's. */
    protected final InputStream findPolicyStreamToDigest(final URI[] p_policyUris,
        final Dereferencer p_dereferencer) {

        LOG.entering(CLASS_NAME, FIND_POLICY_STREAM_TO_DIGEST_METHOD_NAME,
            new Object[]{p_policyUris, p_dereferencer});

        // Any dereferencing failure has already been thrown from here as a SignatureException, so
        // the branches below only see a resolved Data.
        final Data signaturePolicyData = dereferenceSignaturePolicy(p_policyUris, p_dereferencer);

        // Octet stream data is returned unchanged, so the digest covers exactly the bytes the
        // dereferencer produced.
        if (signaturePolicyData instanceof OctetStreamData) {
            final InputStream ret = ((OctetStreamData)signaturePolicyData).getOctetStream();

            LOG.exiting(CLASS_NAME, FIND_POLICY_STREAM_TO_DIGEST_METHOD_NAME, ret);
            return ret;
        } else if (signaturePolicyData instanceof NodeSetData) {
            try {
                // Node sets have no byte form of their own, so they are serialized with exclusive
                // canonicalization; the transform is called with a null XMLCryptoContext.
                final Data canonicalized = Algorithms.exclusiveCanonicalization()
                    .transform(signaturePolicyData, null);

                // Only an octet stream result can be handed back as a stream; any other Data type
                // from the transform is reported as a SignatureException.
                if (canonicalized instanceof OctetStreamData) {
                    final InputStream ret = ((OctetStreamData)canonicalized).getOctetStream();

                    LOG.exiting(CLASS_NAME, FIND_POLICY_STREAM_TO_DIGEST_METHOD_NAME, ret);
                    return ret;
                } else {
                    LOG.warning("data received from canonicalization of signature policy is not "
                        + "of octet stream data type");

                    final SignatureException signatureException = new SignatureException(
                        new IOException(new StringBuilder("unsupported canoncalized data received: ")
                            .append(canonicalized)
                            .toString()));

                    LOG.throwing(CLASS_NAME, FIND_POLICY_STREAM_TO_DIGEST_METHOD_NAME,
                        signatureException);
                    throw signatureException;
                }
            } catch (TransformException e) {
                LOG.warning("unable to perform canonicalization of signature policy");

                // A canonicalization failure is wrapped first as IOException and then as
                // SignatureException, keeping the TransformException as the root cause.
                final IOException ioe = new IOException("unable to canonicalize data");

                ioe.initCause(e);

                final SignatureException signatureException = new SignatureException(ioe);

                LOG.throwing(CLASS_NAME, FIND_POLICY_STREAM_TO_DIGEST_METHOD_NAME, signatureException);
                throw signatureException;
            }
        } else {
            LOG.warning("data received for canonicalization is neither NodeSetData nor "
                + "OctetStreamData");

            // Data that is neither an octet stream nor a node set raises IllegalStateException
            // rather than SignatureException, so a caller catching only SignatureException will
            // not catch it.
            final IllegalStateException illegalStateException = new IllegalStateException(
                new StringBuilder("unsupported signature policy data: ")
                    .append(signaturePolicyData)
                    .toString());

            LOG.throwing(CLASS_NAME, FIND_POLICY_STREAM_TO_DIGEST_METHOD_NAME, illegalStateException);
            throw illegalStateException;
        }
    }

    /** Gather policy URI's from {@link SignaturePolicy}. */
    protected final URI[] gatherPolicyUris(final SignaturePolicy p_signaturePolicy) {
        LOG.entering(CLASS_NAME, "gatherPolicyUris", p_signaturePolicy);

        final SignaturePolicyQualifier[] policyQualifiers = p_signaturePolicy.getPolicyQualifiers();
        final List<URI> policyUris = new ArrayList<URI>();

        // Only SignaturePolicyUri qualifiers contribute, in their original order; user notices and
        // other qualifier types are left out, so a policy without a URI qualifier yields an empty
        // array.
        for (SignaturePolicyQualifier policyQualifier : policyQualifiers) {
            if (policyQualifier instanceof SignaturePolicyUri) {
                final URI policyUri = ((SignaturePolicyUri)policyQualifier).getUri();

                policyUris.add(policyUri);
            }
        }

        final URI[] ret = policyUris.toArray(new URI[policyUris.size()]);

        LOG.exiting(CLASS_NAME, "gatherPolicyUris", ret);
        return ret;
    }
}
