/*
 * Validates a XAdES signature-policy property against a fixed set of accepted policies given at
 * construction. Explicit accepted policies are indexed by their identifier URI, while any implied
 * one only switches on acceptance of implied policies in signatures. validate checks the property
 * type, rejects implied policies when none were accepted and explicit ones whose URI is unknown,
 * and otherwise calls verifyDigest. That method checks the given digest algorithm against the
 * context's algorithm policy, then compares the given digest either with the accepted policy's
 * stored digest or with one computed by PerformDigest over a policy document stream.
 */
package net.dorlavan.pki.signature.xml.validation.advanced.xades.epes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.DigestMethod;

import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.advanced.DigestAlgorithmAndValue;
import net.dorlavan.pki.signature.xml.advanced.ObjectIdentifier;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicy;
import net.dorlavan.pki.signature.xml.advanced.xades.epes.AbstractSignaturePolicyIdentifierBase;
import net.dorlavan.pki.signature.xml.validation.AlgorithmPolicy;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationContext;
import net.dorlavan.pki.signature.xml.validation.advanced.AdvancementValidator;
import net.dorlavan.pki.util.Algorithms;
import net.dorlavan.pki.util.Handle;

import org.apache.commons.codec.binary.Base64;

public final class SignaturePolicyValidator
        extends AbstractSignaturePolicyIdentifierBase
        implements AdvancementValidator {

    /**
     * Digests a stream with the given digest method.
     */
    private final class PerformDigest implements Handle.Callback<byte[], GeneralSecurityException> {
        /** Digest method to use. */
        private final DigestMethod m_digestMethod;
        /** Stream to digest. */
        private final InputStream  m_toDigest;

        /**
         * Constructor.
         *
         * @param p_digestMethod digest method to use.
         * @param p_toDigest stream to digest.
         */
        public PerformDigest(final DigestMethod p_digestMethod,
                             final InputStream p_toDigest) {
            m_digestMethod = p_digestMethod;
            m_toDigest     = p_toDigest;
        }

        /** {@inheritDoc} */
        @Override
        public byte[] perform() throws GeneralSecurityException {
            // The algorithm comes from the DigestMethod chosen by the caller, not from anything in
            // the stream.
            final MessageDigest messageDigest = Algorithms.digestFor(m_digestMethod);

            // The stream is fed in chunks of up to 2048 bytes, using only the count each read
            // returns; a 5000-byte document may arrive as 2048, 2048 and 904 bytes, and the digest
            // is the same however the reads are split.
            byte[] buffy = new byte[2048];
            int read = -1;

            // The stream is closed once read, or when reading fails.
            try (m_toDigest) {
                while ((read = m_toDigest.read(buffy)) != -1) {
                    messageDigest.update(buffy, 0, read);
                }
            }
            catch (final IOException e) {
                // I/O failures are rethrown wrapped in the imported SignatureException, with the
                // IOException kept as its cause.
                throw new SignatureException(e);
            }

            // digest() runs once after the last chunk and covers every byte read.
            return messageDigest.digest();
        }
    }

    private static final String CLASS_NAME = SignaturePolicyValidator.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Acceptable signature policies, indexed by policy URIs. */
    private final Map<URI, SignaturePolicy> m_acceptedPolicies;
    /** Whether to accept Implied type of polciy. */
    private final boolean                   m_acceptImpliedPolicies;

    /**
     * Constructor.
     *
     * @param p_acceptedPolicies valid policies in this account.
     */
    public SignaturePolicyValidator(final SignaturePolicy... p_acceptedPolicies) {
        LOG.entering(CLASS_NAME, "<init>", p_acceptedPolicies);

        // The map is sized to the argument count, but implied policies never enter it, so it can
        // hold fewer entries.
        m_acceptedPolicies = new HashMap<URI, SignaturePolicy>(p_acceptedPolicies.length);

        boolean foundImpliedPolicies = false;
        // An explicit policy whose URI repeats an earlier one replaces it, since put keeps the
        // last value for a key; two accepted policies sharing a URI leave only the second to
        // compare against.
        for (final SignaturePolicy policy : p_acceptedPolicies) {
            // A single implied policy among the arguments is enough to accept implied policies;
            // none of its other content is kept.
            if (policy.isImplied()) {
                foundImpliedPolicies = true;
            }
            else {
                final ObjectIdentifier objectIdentifier = policy.getIdentifier();
                final URI              policyUri        = objectIdentifier.getUri();
                m_acceptedPolicies.put(policyUri, policy);
            }
        }

        m_acceptImpliedPolicies = foundImpliedPolicies;

        LOG.exiting(CLASS_NAME, "<init>");
    }

    /**
     * Checks whether the given digest method matches validation policy.
     * This operation raises the rejection if digest method is contrary to policy the context has.
     *
     * @param p_context validation context containing policy (and encapsulating rejection).
     * @param p_digestMethod given digest method.
     */
    private void checkDigestMethodAgainstAlgorithmPolicy(final SignatureValidationContext p_context,
                                                         final String                     p_digestMethod) {
        LOG.entering(CLASS_NAME, "checkDigestMethodAgainstAlgorithmPolicy", new Object[]{p_context, p_digestMethod});

        final AlgorithmPolicy algorithmPolicy = p_context.getAlgorithmPolicy();
        // Nothing is returned, so callers go on after a rejection; verifyDigest still compares
        // digest values even when the algorithm was refused.
        if (!algorithmPolicy.matchesDigestAlgorithm(p_digestMethod)) {
            LOG.log(Level.WARNING,
                    "signature policy digest method ({0}), does not match algorithm policy: {1}",
                    new Object[]{p_digestMethod, algorithmPolicy}
            );

            p_context.reject(
                    "signature.invalid.advanced.property.signature_policy.algorithm.digest_algorithm",
                    p_digestMethod,
                    algorithmPolicy.digestAlgorithmPolicy()
            );
        }

        LOG.exiting(CLASS_NAME, "checkDigestMethodAgainstAlgorithmPolicy");
    }

    /** {@inheritDoc} */
    @Override
    public boolean supports(final Property p_property) {
        LOG.entering(CLASS_NAME, "supports", p_property);

        final boolean ret = p_property instanceof SignaturePolicy;

        LOG.exiting(CLASS_NAME, "supports", ret);
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public void validate(final Property               p_property,
                         final Signature              p_signature,
                         final SignatureValidationContext p_context) {
        LOG.entering(CLASS_NAME, "validate", new Object[]{p_property, p_signature, p_context});

        // The type is checked here again rather than assuming supports was called first.
        if (!(p_property instanceof SignaturePolicy)) {
            throw new IllegalArgumentException(
                    new StringBuilder("expecting property of SignaturePolicy type, given: ")
                            .append(p_property)
                            .toString()
            );
        }

        final SignaturePolicy signaturePolicy = (SignaturePolicy)p_property;

        if (signaturePolicy.isImplied()) {
            if (!m_acceptImpliedPolicies) {
                LOG.warning("signature policy in signature is implied but requirement is that it is explicit");

                // The two extra arguments name the kind of policy found and the kind expected.
                p_context.reject("signature.invalid.advanced.property.signature_policy", "implied", "explicit");
            }
            // else: All is OK, though, we're left with ambiguity between what was expected and what was in effect.
        }
        else {
            final ObjectIdentifier policyIdentifier = signaturePolicy.getIdentifier();
            final URI              policyUri        = policyIdentifier.getUri();
            if (!m_acceptedPolicies.containsKey(policyUri)) {
                // The rejection arguments put the URI from the signature first, followed by every
                // accepted URI in HashMap iteration order.
                final List<String> args = new ArrayList<String>();
                args.add(policyUri.toString());

                for (final URI uri : m_acceptedPolicies.keySet()) {
                    args.add(uri.toString());
                }

                LOG.log(Level.WARNING,
                        "signature policy in signature ({0}) does not match any of accepted policies ({1})",
                        new Object[]{signaturePolicy, args}
                );

                p_context.reject(
                        "signature.invalid.advanced.property.signature_policy",
                        args.toArray(new String[args.size()])
                );
            }
            else { /* the policy is known! */
                // verifyDigest depends on this branch, because it looks the URI up in the accepted
                // map and uses the result without a null check.
                verifyDigest(signaturePolicy, p_context);
            }
        }
        LOG.exiting(CLASS_NAME, "validate");
    }

    /**
     * Checks the policy digest given in the signature against the accepted policy's digest, or against a digest
     * calculated from the policy document when the accepted policy has no digest with the same algorithm.
     */
    protected void verifyDigest(final SignaturePolicy p_givenSignaturePolicy, final SignatureValidationContext p_context) {
        LOG.entering(CLASS_NAME, "verifyDigest", new Object[]{p_givenSignaturePolicy, p_context});

        final ObjectIdentifier given                  = p_givenSignaturePolicy.getIdentifier();
        final URI              givenPolicyUri         = given.getUri();
        // Precondition: givenPolicyUri must be a key of the accepted map, which validate ensures
        // before calling.
        final SignaturePolicy  acceptedSignaturePolicy= m_acceptedPolicies.get(givenPolicyUri);
        final DigestAlgorithmAndValue acceptedPolicyDigest = acceptedSignaturePolicy.getPolicyDigest();

        final String digestAlgorithmInAcceptedPolicyDigest;
        // An accepted policy without a stored digest leaves the algorithm null, which forces the
        // computed-digest branch below.
        if (acceptedPolicyDigest == null) {
            digestAlgorithmInAcceptedPolicyDigest = null;
        }
        else {
            digestAlgorithmInAcceptedPolicyDigest = acceptedPolicyDigest.getDigestAlgorithm();
        }

        final DigestAlgorithmAndValue givenPolicyDigest    = p_givenSignaturePolicy.getPolicyDigest();

        final String digestAlgorithmInGivenPolicyDigest = givenPolicyDigest.getDigestAlgorithm();
        // Only the algorithm named in the signature is checked against the algorithm policy; the
        // accepted policy's algorithm serves only for the comparison below.
        checkDigestMethodAgainstAlgorithmPolicy(p_context, digestAlgorithmInGivenPolicyDigest);

        final byte[] givenDigestValue = givenPolicyDigest.getValue();

        // Algorithm names are compared as exact strings, so a stored accepted digest is used only
        // when it was made with the same algorithm as the given one; an accepted digest under one
        // algorithm and a given digest under another falls through to computing the digest.
        if (digestAlgorithmInAcceptedPolicyDigest != null &&
                digestAlgorithmInAcceptedPolicyDigest.equals(digestAlgorithmInGivenPolicyDigest)) {
            final byte[] acceptedDigestValue = acceptedPolicyDigest.getValue();

            if (!Arrays.equals(acceptedDigestValue, givenDigestValue)) {
                final byte[] acceptedBase64 = Base64.encodeBase64(acceptedDigestValue);
                final byte[] givenBase64    = Base64.encodeBase64(givenDigestValue);

                LOG.log(Level.WARNING,
                        "signature policy digest given in signature ({0}) does not match digest of the accepted signature policy ({1})",
                        new Object[]{new String(givenBase64), new String(acceptedBase64)}
                );

                // The arguments are the accepted value, then the given value, both in Base64, then
                // the algorithm.
                p_context.reject(
                        "signature.invalid.advanced.property.signature_policy.digest",
                        new String(acceptedBase64),
                        new String(givenBase64),
                        digestAlgorithmInAcceptedPolicyDigest
                );
            }
        }
        else { /* Need to run the whole but lengthy process to calculate the digest... */
            // Only URIs listed by both the accepted and the given policy are candidates for the
            // document to digest; the intersection is passed on as an array in no fixed order.
            final Set<URI> acceptedPolicyUris = new HashSet<URI>(Arrays.asList(gatherPolicyUris(acceptedSignaturePolicy)));
            final Set<URI> givenPolicyUris    = new HashSet<URI>(Arrays.asList(gatherPolicyUris(p_givenSignaturePolicy)));

            acceptedPolicyUris.retainAll(givenPolicyUris);

            final InputStream toDigest = findPolicyStreamToDigest(
                    acceptedPolicyUris.toArray(new URI[acceptedPolicyUris.size()]),
                    p_context
            );

            // The digest is computed with the algorithm named in the signature, so it can be
            // compared with the given value byte for byte.
            final DigestMethod digestMethod = digestMethod(digestAlgorithmInGivenPolicyDigest);
            // Handle.forGeneralSecurityException runs the PerformDigest callback, which reads
            // toDigest to its end and closes it.
            final byte[] calculated = Handle.forGeneralSecurityException(new PerformDigest(digestMethod, toDigest));

            if (!Arrays.equals(calculated, givenDigestValue)) {
                final byte[] calculatedBase64 = Base64.encodeBase64(calculated);
                final byte[] givenBase64      = Base64.encodeBase64(givenDigestValue);

                final String calculatedDigest = new String(calculatedBase64);
                final String givenBase64Str    = new String(givenBase64);

                LOG.log(Level.WARNING,
                        "signature policy digest given in signature ({0}) does not match digest of the calculated signature policy ({1})",
                        new Object[]{givenBase64Str, calculatedDigest}
                );

                // Here the first argument is the calculated digest, and the algorithm is the one
                // from the signature because no accepted digest applied.
                p_context.reject(
                        "signature.invalid.advanced.property.signature_policy.digest",
                        calculatedDigest,
                        givenBase64Str,
                        digestAlgorithmInGivenPolicyDigest
                );
            }
        }

        LOG.exiting(CLASS_NAME, "verifyDigest");
    }
}
