/*
 * Holds the state of one signature validation and serves both as the context validators write to
 * and as the result callers read. Validators add errors with reject, store sub-results by key with
 * report, and resolve references through dereference. setCertificateValidationResult and
 * markAsIncomplete adjust the outcome. getSignatureValidity derives the verdict from the error
 * list and the incomplete flag on each call, so no status field has to be kept in step. Nothing
 * resets an instance, so each validation needs a new one.
 */
package net.dorlavan.pki.signature.xml.validation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.dorlavan.pki.certificate.validation.CertificateValidationError;
import net.dorlavan.pki.certificate.validation.CertificateValidationResult;
import net.dorlavan.pki.certificate.validation.CertificateValidationResult.CertificateValidity;

/**
 * Context of one signature validation, and its result.
 */
public class DefaultSignatureValidationContext implements SignatureValidationContext, SignatureValidationResult {

    private static final String CLASS_NAME = DefaultSignatureValidationContext.class.getName();

    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Filled by reject and by an INVALID certificate result; any entry makes the signature
     * INVALID.
     */
    private final List<CertificateValidationError> m_errors = new ArrayList<CertificateValidationError>();

    /**
     * A LinkedHashMap keeps reports in the order their keys were first reported. Reporting the
     * same key again replaces the result but keeps its position.
     */
    private final Map<String, SignatureValidationResult> m_reports = new LinkedHashMap<String, SignatureValidationResult>();

    private final Node m_signature;

    private final XMLCryptoContext m_cryptoContext;

    private final AlgorithmPolicy m_algorithmPolicy;

    /**
     * Stays null until setCertificateValidationResult runs, and getCertificateValidationResult
     * returns it as is.
     */
    private CertificateValidationResult m_certificateValidationResult;

    /**
     * Set by markAsIncomplete or by a certificate result that is neither VALID nor INVALID;
     * nothing clears it.
     */
    private boolean m_incomplete;

    /**
     * @param p_signature the signature node; same-document references are resolved in its document.
     * @param p_cryptoContext context whose URI dereferencer resolves the references that are not
     *            "#id".
     * @param p_algorithmPolicy the algorithm policy.
     */
    public DefaultSignatureValidationContext(final Node p_signature, final XMLCryptoContext p_cryptoContext,
            final AlgorithmPolicy p_algorithmPolicy) {
        m_signature = p_signature;
        m_cryptoContext = p_cryptoContext;
        m_algorithmPolicy = p_algorithmPolicy;
    }

    /**
     * A same-document "#id" reference gives a node set holding just the element with that id;
     * any other is handed to the crypto context's dereferencer.
     */
    @Override
    public Data dereference(final URIReference p_reference) throws URIReferenceException {
        LOG.entering(CLASS_NAME, "dereference", p_reference);
        final URI uri;
        try {
            // The URI is parsed before the branch, so a malformed one fails either way. The parsed
            // form is used only for its fragment.
            uri = new URI(p_reference.getURI());
        } catch (final URISyntaxException e) {
            throw new URIReferenceException(e);
        }
        // The test is on the raw string: "#props" is looked up in the document, while "" or
        // "doc.xml#props" go to the crypto context's dereferencer.
        if (!p_reference.getURI().startsWith("#")) {
            return m_cryptoContext.getURIDereferencer().dereference(p_reference, m_cryptoContext);
        }
        // DOM getElementById finds only attributes registered as IDs in the document. For "#props"
        // it looks up "props", and an unregistered id ends up in the exception below.
        final Element element = m_signature.getOwnerDocument().getElementById(uri.getFragment());
        if (element == null) {
            throw new URIReferenceException("no element with id: " + uri.getFragment());
        }
        // The set holds the element as a single node, not its descendants one by one. Each
        // iterator call builds a new iterator, so the data can be walked more than once.
        final Data ret = new NodeSetData() {
            @Override
            public Iterator<Node> iterator() {
                return Collections.<Node>singletonList(element).iterator();
            }
        };
        LOG.exiting(CLASS_NAME, "dereference", ret);
        return ret;
    }

    @Override
    public AlgorithmPolicy getAlgorithmPolicy() {
        return m_algorithmPolicy;
    }

    @Override
    public CertificateValidationResult getCertificateValidationResult() {
        return m_certificateValidationResult;
    }

    @Override
    public CertificateValidationError[] getErrors() {
        // Returns a fresh array, so changing it does not touch the recorded errors.
        return m_errors.toArray(new CertificateValidationError[m_errors.size()]);
    }

    @Override
    public Map<String, SignatureValidationResult> getReports() {
        // The view is read-only but live, so later reports show through it.
        return Collections.unmodifiableMap(m_reports);
    }

    @Override
    public SignatureValidity getSignatureValidity() {
        // Errors take precedence: a signature that is both rejected and incomplete is INVALID.
        if (!m_errors.isEmpty()) {
            return SignatureValidity.INVALID;
        }
        if (m_incomplete) {
            return SignatureValidity.INCOMPLETE;
        }
        return SignatureValidity.VALID;
    }

    /**
     * Nothing establishes who signed: the result can be no better than INCOMPLETE.
     */
    public void markAsIncomplete() {
        m_incomplete = true;
    }

    @Override
    public void reject(final String p_description, final String... p_parameters) {
        // The parameters array goes into the log record as one parameter.
        LOG.log(Level.WARNING, "rejecting signature, reason: {0} and parameters: {1}", new Object[] {p_description, p_parameters});
        m_errors.add(new CertificateValidationError(p_description, p_parameters));
    }

    @Override
    public void report(final String p_key, final SignatureValidationResult p_result) {
        LOG.log(Level.FINE, "reporting {0}: {1}", new Object[] {p_key, p_result});
        m_reports.put(p_key, p_result);
    }

    /**
     * An INVALID signer certificate makes the signature INVALID with the certificate's errors; an
     * INCOMPLETE one makes it at best INCOMPLETE.
     */
    public void setCertificateValidationResult(final CertificateValidationResult p_result) {
        m_certificateValidationResult = p_result;
        // An INVALID certificate adds its errors and leaves the flag as it was. VALID changes
        // nothing. Any other validity sets the flag. A second call adds its errors to those
        // already kept and replaces the stored result.
        if (p_result.getCertificateValidity() == CertificateValidity.INVALID) {
            m_errors.addAll(List.of(p_result.getErrors()));
        } else if (p_result.getCertificateValidity() != CertificateValidity.VALID) {
            m_incomplete = true;
        }
    }

    @Override
    public String toString() {
        // The verdict is computed on each call, so the text shows the state at that moment.
        return new StringBuilder("DefaultSignatureValidationContext: validity: ").append(getSignatureValidity())
                .append(", errors: ").append(m_errors).append(", reports: ").append(m_reports).toString();
    }
}
