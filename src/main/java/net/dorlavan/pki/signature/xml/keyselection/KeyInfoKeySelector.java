package net.dorlavan.pki.signature.xml.keyselection;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import net.dorlavan.pki.signature.xml.SignatureException;

/**
 * Generic ds:KeyInfo key selector
 * <p/>
 * This key selector disregards all other info during key selection except ds:KeyInfo which is the only permitted source
 * from which key can be extracted.
 */
public final class KeyInfoKeySelector extends KeySelector {

    /**
     * Supplemental context for key selection
     */
    protected static final class KeyContext {

        /**
         * Internal content
         */
        private final Set<Object> m_content = new HashSet<Object>();

        /**
         * Default constructor
         * <p/>
         * Only object initialization
         */
        public KeyContext() {
            /* do nothing */
        }

        /**
         * Constructs a new context using given first additional object
         *
         * @param p_additional first additional object
         */
        public KeyContext(final Object p_additional) {
            // Additions live in a set, so an addition equal to one already held is stored once.
            m_content.add(p_additional);
        }

        /**
         * Add additional information to the key
         *
         * @param p_additional additional information/object
         */
        public void addAddition(final Object p_additional) {
            m_content.add(p_additional);
        }

        /**
         * Gets all additions
         *
         * @return array of additions, never null
         */
        public Object[] getAdditions() {
            // The array order follows hash set iteration, not the order in which additions were
            // made.
            return m_content.toArray(new Object[m_content.size()]);
        }
    }

    /**
     * Supplemental context for key selection in the aid of selectors and key resolvers
     */
    protected interface KeySelectorContext {

        /**
         * Add key to gathered
         *
         * @param p_key key to be added
         */
        void addKey(final Key p_key);

        /**
         * Add key to gathered object with additional information
         *
         * @param p_key        key to be added
         * @param p_additional additional information to the key
         */
        void addKeyWithAdditionalData(final Key p_key, final Object p_additional);

        /**
         * Resolve from a key info
         *
         * @param p_keyInfo key info
         */
        void resolveFrom(final KeyInfo p_keyInfo);
    }

    /**
     * Implementation of the key selector context for the key info key selector
     */
    private static final class KeySelectorContextImpl implements KeySelectorContext {

        /**
         * Gathered keys
         */
        private final Map<Key, KeyContext> m_gathered;

        /**
         * The XmlCryptoContext that we use to resolve key info
         */
        private final XMLCryptoContext m_context;

        /**
         * key selector that resolves nested KeyInfo
         */
        private final KeyInfoKeySelector m_keySelector;

        /**
         * Constructor
         *
         * @param p_gathered gathered keys
         * @param p_context  underlying xml crypto context
         * @param p_keySelector the key selector whose select resolves nested KeyInfo
         */
        public KeySelectorContextImpl(final Map<Key, KeyContext> p_gathered, final XMLCryptoContext p_context,
                                      final KeyInfoKeySelector p_keySelector) {
            // This is the same map that select(KeyInfo, XMLCryptoContext) returns, so every key
            // the resolvers add here ends up in that result.
            m_gathered = p_gathered;
            m_context = p_context;
            m_keySelector = p_keySelector;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addKey(final Key p_key) {
            // Re-adding a known key keeps its existing additions instead of resetting them.
            if (!m_gathered.containsKey(p_key)) {
                m_gathered.put(p_key, new KeyContext());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addKeyWithAdditionalData(final Key p_key, final Object p_additional) {
            // Keys are matched by equals and hashCode, so the same key reported by two resolvers
            // merges into one entry and its additions accumulate.
            if (m_gathered.containsKey(p_key)) {
                final KeyContext context = m_gathered.get(p_key);
                context.addAddition(p_additional);
            } else {
                final KeyContext context = new KeyContext(p_additional);
                m_gathered.put(p_key, context);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void resolveFrom(final KeyInfo p_keyInfo) {
            // select gathers into a map of its own; its keys and additions are merged into this one.
            for (final Map.Entry<Key, KeyContext> resolved : m_keySelector.select(p_keyInfo, m_context).entrySet()) {
                addKey(resolved.getKey());
                for (final Object additional : resolved.getValue().getAdditions()) {
                    addKeyWithAdditionalData(resolved.getKey(), additional);
                }
            }
        }
    }

    /**
     * Implementation of the key selector result
     */
    private static final class KeySelectorResultWithX509DataImpl implements KeySelectorResultWithX509Data {

        /**
         * Key of the key selector
         */
        private final Key m_key;

        /**
         * Associated X509 certificate
         */
        private final X509Certificate m_signerCert;

        /**
         * Constructor
         *
         * @param p_key        key selector key
         * @param p_signerCert associated X509 signer certificate
         */
        public KeySelectorResultWithX509DataImpl(final Key p_key, final X509Certificate p_signerCert) {
            m_key = p_key;
            m_signerCert = p_signerCert;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public X509Certificate getCertificate() {
            return m_signerCert;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Key getKey() {
            return m_key;
        }
    }

    /**
     * Logger will use this class
     */
    private static final String CLASS_NAME = KeyInfoKeySelector.class.getName();

    /**
     * Logger for this class
     */
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Key for signature algorithm in the signing context
     */
    public static final String SIGNATURE_ALGORITHM_KEY = "net.dorlavan.pki.signature.xml.signature.algorithm";

    /**
     * Name of the select method
     */
    private static final String SELECT_METHOD_NAME = "select";

    /**
     * Name of the reduce method
     */
    private static final String REDUCE_METHOD_NAME = "reduce";

    /**
     * Resolvers applied to every ds:KeyInfo entry
     * <p/>
     * The following restriction are applied during key selection:
     * <p>1. only key info is permitted for key extraction (no attempt is made use any other data/element)</p>
     * <p>2. If key info contains more than one key, the end user certificate (basic constraints equal to -1, not a CA)
     * is used to pick the correct key</p>
     *
     * @see KeyValueKeyResolver
     * @see X509KeyResolver
     * @see RetrievalMethodKeyResolver
     */
    private static final KeyResolver[] RESOLVERS =
            new KeyResolver[] { new KeyValueKeyResolver(), new X509KeyResolver(), new RetrievalMethodKeyResolver() };

    /**
     * Gets all certificates provided by additions of the selected keys
     *
     * @param p_allResolvedKeys resolved keys and their information
     * @return all certificates
     */
    protected List<X509Certificate> certificates(final Map<Key, KeyContext> p_allResolvedKeys) {
        // Collects certificates across all keys. A certificate attached to two different keys
        // appears twice in the list.
        LOG.entering(CLASS_NAME, "certificates", p_allResolvedKeys);
        final List<X509Certificate> ret = new ArrayList<X509Certificate>();
        for (KeyContext context : p_allResolvedKeys.values()) {
            for (Object addition : context.getAdditions()) {
                if (addition instanceof X509Certificate) {
                    LOG.log(Level.FINE, "adding certificate {0}", addition);
                    ret.add((X509Certificate) addition);
                }
            }
        }
        LOG.exiting(CLASS_NAME, "certificates", ret);
        return ret;
    }

    /**
     * Reduce multiple keys to single key for usage
     *
     * @param p_allResolvedKeys all resolved keys
     * @param p_context         xml crypto context
     * @return reduced key
     * @throws SignatureException unable to determine the signer certificate
     */
    protected Key reduce(final Map<Key, KeyContext> p_allResolvedKeys, final XMLCryptoContext p_context) {
        LOG.entering(CLASS_NAME, REDUCE_METHOD_NAME, new Object[] { p_allResolvedKeys, p_context });
        /* trivial case, there is only one key present, so it must be the signing one */
        if (p_allResolvedKeys.size() == 1) {
            final Key ret = p_allResolvedKeys.keySet().iterator().next();
            LOG.exiting(CLASS_NAME, REDUCE_METHOD_NAME, ret);
            return ret;
        }

        /* pick key and associated certificates that are end user ones */
        final List<X509Certificate> endUserCertificates = certificates(p_allResolvedKeys);
        // getBasicConstraints returns -1 both for a certificate marked as non-CA and for one
        // without the extension, so both count as end user.
        for (Iterator<X509Certificate> i = endUserCertificates.iterator(); i.hasNext(); ) {
            final X509Certificate certificate = i.next();
            /* basic constraints of -1 mark an end user (non-CA) certificate, anything else is a CA */
            if (certificate.getBasicConstraints() >= 0) {
                LOG.log(Level.FINE, "removing non-end user certificate: {0}", certificate);
                i.remove();
            }
        }

        // Both zero and several end user certificates are rejected, even if one of several would
        // match the signature.
        if (endUserCertificates.size() != 1) {
            final int found = endUserCertificates.size();
            LOG.log(Level.WARNING,
                    "unable to determine signer, found more than one or zero end user certificates (expected 1 found : {0})", found);
            final SignatureException signatureException =
                    new SignatureException(new MarshalException("unable to determine signer, found more than one or zero end user certificates "
                            + "(expected 1 found : " + found + ")"));
            LOG.throwing(CLASS_NAME, REDUCE_METHOD_NAME, signatureException);
            throw signatureException;
        }

        /* get public key of the signer certificate */
        final X509Certificate signerCertificate = endUserCertificates.iterator().next();
        // The caller looks this key up in the resolved map, so it is expected to equal one of the
        // map's keys.
        final PublicKey ret = signerCertificate.getPublicKey();
        LOG.exiting(CLASS_NAME, REDUCE_METHOD_NAME, ret);
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KeySelectorResult select(final KeyInfo p_keyInfo, final Purpose p_purpose, final AlgorithmMethod p_method,
                                    final XMLCryptoContext p_context) throws KeySelectorException {
        LOG.entering(CLASS_NAME, SELECT_METHOD_NAME, new Object[] { p_keyInfo, p_purpose, p_method, p_context });
        // Purposes are compared by their string form. Anything but VERIFY is rejected with
        // IllegalArgumentException, not KeySelectorException.
        if (!Purpose.VERIFY.toString().equals(p_purpose.toString())) {
            LOG.warning("this key selector supports only selection of keys for verification,"
                    + " which is not the mode that was requested");
            final IllegalArgumentException illegalArgumentException =
                    new IllegalArgumentException("this key selector supports only keys needed in verification");
            LOG.throwing(CLASS_NAME, SELECT_METHOD_NAME, illegalArgumentException);
            throw illegalArgumentException;
        }

        // Keys are taken only from ds:KeyInfo, so a signature without one cannot be verified
        // through this selector.
        if (p_keyInfo == null) {
            LOG.warning("this key selector supports only keys found in ds:KeyInfo,"
                    + " which is not present in the given signature");
            final IllegalArgumentException illegalArgumentException =
                    new IllegalArgumentException("this key selector supports only keys found in ds:KeyInfo,"
                            + " which is not present in the given signature");
            LOG.throwing(CLASS_NAME, SELECT_METHOD_NAME, illegalArgumentException);
            throw illegalArgumentException;
        }

        final Map<Key, KeyContext> allResolvedKeys = select(p_keyInfo, p_context);
        /* store signature method in the context */
        p_context.put(SIGNATURE_ALGORITHM_KEY, p_method);
        final Key key = reduce(allResolvedKeys, p_context);
        final KeyContext keyContext = allResolvedKeys.get(key);
        Object[] additions = keyContext.getAdditions();
        X509Certificate signerCertificate = null;
        // Two distinct certificates for the chosen key are rejected. Equal certificates have
        // already collapsed in the key's addition set, so the same certificate given twice passes.
        for (Object addition : additions) {
            if (addition instanceof X509Certificate) {
                if (signerCertificate != null) {
                    LOG.warning("unable to determine signer certificate,"
                            + " multiple certificates found for the same signing key");
                    final SignatureException signatureException =
                            new SignatureException(new XMLSignatureException("unable to determine signer certificate,"
                                    + " multiple certificates found for the same signing key", new IllegalArgumentException()));
                    LOG.throwing(CLASS_NAME, SELECT_METHOD_NAME, signatureException);
                    throw signatureException;
                }
                signerCertificate = (X509Certificate) addition;
            }
        }

        // A certificate found for the key is returned together with it, so callers can read it
        // through KeySelectorResultWithX509Data.
        if (signerCertificate != null) {
            return new KeySelectorResultWithX509DataImpl(key, signerCertificate);
        }
        // Without a certificate the result carries only the key. KeySelector.singletonKeySelector
        // returns that key regardless of the KeyInfo passed to it.
        final KeySelector singletonKeySelector = singletonKeySelector(key);
        /* use non-X509 key selector */
        final KeySelectorResult ret = singletonKeySelector.select(p_keyInfo, p_purpose, p_method, p_context);
        LOG.exiting(CLASS_NAME, SELECT_METHOD_NAME, ret);
        return ret;
    }

    /**
     * Given a keyInfo element find all keys
     *
     * @param p_keyInfo the <code>KeyInfo</code> to be parsed
     * @param p_context the <code>XMLCryptoContext</code>
     * @return Map of all found keys and their supplementary information
     */
    protected Map<Key, KeyContext> select(final KeyInfo p_keyInfo, final XMLCryptoContext p_context) {
        // Every resolver is asked about every KeyInfo entry, so one entry may be resolved by
        // several resolvers, and all results merge into one map keyed by key.
        LOG.entering(CLASS_NAME, SELECT_METHOD_NAME, new Object[] { p_keyInfo, p_context });
        final Map<Key, KeyContext> gathered = new HashMap<Key, KeyContext>();
        final KeySelectorContext selectorContext = new KeySelectorContextImpl(gathered, p_context, this);
        for (XMLStructure structure : p_keyInfo.getContent()) {
            for (KeyResolver resolver : RESOLVERS) {
                if (resolver.supports(structure)) {
                    resolver.resolveFrom(structure, p_context, selectorContext);
                }
            }
        }
        LOG.exiting(CLASS_NAME, SELECT_METHOD_NAME, gathered);
        return gathered;
    }
}
