/*
 * Builds a XAdES 1.3.2 CommitmentTypeIndication element from a CommitmentTypeIndication value and
 * hands it to the advanced signature context as a signed data object property. advance creates the
 * element in the signature document and fills it in a fixed order: CommitmentTypeId from the
 * object identifier, then either one ObjectReference per reference or a single
 * AllSignedDataObjects marker, then optional qualifiers copied into the document. The static
 * unmarshaller method supplies the reverse path through CommitmentTypeIndicationUnmarshaller,
 * which reads the children back in that same sequence. order reports 1, while the other
 * advancements in this package shown here report 0.
 */
package net.dorlavan.pki.signature.xml.advanced.xades.bes;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.SignatureContext;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.advanced.CommitmentTypeIndication;
import net.dorlavan.pki.signature.xml.advanced.ObjectIdentifier;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancedSignatureContext;
import net.dorlavan.pki.signature.xml.advanced.xades.AdvancementUnmarshaller;
import net.dorlavan.pki.signature.xml.advanced.xades.SignedDataObjectAdvancement;
import net.dorlavan.pki.signature.xml.util.ObjectIdentifierUtil;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of signature advancement for
 * <code>xades:CommitmentTypeIndication</code> element.
 * <p>
 * The <code>CommitmentTypeIndication</code> element is meant to be a signed
 * data object property.
 * 
 * @see CommitmentTypeIndication
 * 
 */
public final class CommitmentTypeIndicationAdvancement implements SignedDataObjectAdvancement {

    /** Class name. */
    private static final String CLASS_NAME = CommitmentTypeIndicationAdvancement.class.getName();

    /** Class logger. */
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Commitment type indication. */
    private final CommitmentTypeIndication m_commitmentTypeIndication;

    /**
     * Creates unmarshaller object usable for unmarshalling commitment type indications.
     * 
     * @see CommitmentTypeIndicationUnmarshaller
     * 
     * @return unmarshaller useful for commitment type indications.
     */
    public static AdvancementUnmarshaller unmarshaller() {
        return new CommitmentTypeIndicationUnmarshaller();
    }

    /**
     * Public constructor.
     * 
     * @param p_commitmentTypeIndication
     *            contains data to be marshalled
     */
    public CommitmentTypeIndicationAdvancement(final CommitmentTypeIndication p_commitmentTypeIndication) {
        LOG.entering(CLASS_NAME, "<init>", p_commitmentTypeIndication);

        m_commitmentTypeIndication = p_commitmentTypeIndication;

        LOG.exiting(CLASS_NAME, "<init>");
    }

    /** {@inheritDoc} */
    @Override
    public void advance(final AdvancedSignatureContext p_advancedSignatureContext, final SignatureContext p_context) {
        LOG.entering(CLASS_NAME, "advance", new Object[] { p_advancedSignatureContext, p_context });

        final Document doc = p_context.getSignatureDocument();
        // The element and all of its children are created by the signature document, so they can
        // be appended to one another directly. The element reaches the context only at the end,
        // after every child is built.
        final Element commitmentTypeIndication = SignatureNamespaces.XADES_1_3_2.element(doc, "CommitmentTypeIndication");

        final Element commitmentTypeId = SignatureNamespaces.XADES_1_3_2.element(doc, "CommitmentTypeId");
        // The child order here is CommitmentTypeId, then the references or AllSignedDataObjects,
        // then the qualifiers. This is the sequence the unmarshaller requests from
        // gatherXadesNodesInSequence.
        commitmentTypeIndication.appendChild(commitmentTypeId);
        final ObjectIdentifier commitmentType = m_commitmentTypeIndication.getCommitmentType();
        ObjectIdentifierUtil.createIn(commitmentType, commitmentTypeId);

        if (!m_commitmentTypeIndication.isAppliedToAllReferences()) {
            // With an empty array the loop writes no ObjectReference. The unmarshaller rejects an
            // element that has neither ObjectReference nor AllSignedDataObjects.
            final Reference[] references = m_commitmentTypeIndication.getReferences();
            LOG.log(Level.FINE, "commitment type indication is applied only to references: ", references);
            
            for (final Reference reference: references) {
                final Element objectReference = SignatureNamespaces.XADES_1_3_2.element(doc,
                        "ObjectReference");

                // An ObjectReference addresses the ds:Reference through its Id, so a reference
                // without an Id cannot be written. The exception leaves the partly built element
                // unattached, because it has not yet been added to the context.
                final String identifier = reference.getId();
                if (identifier == null) {
                    LOG.log(Level.WARNING, "reference for commitment type that references uri: ''{0}'' does not have Id attribute", reference.getUri());
                    final IllegalArgumentException illegalArgumentException =
                            new IllegalArgumentException("reference: " + reference + " should have id");
                    LOG.throwing(CLASS_NAME, "advance", illegalArgumentException);
                    throw illegalArgumentException;
                }

                // For example, Id "ref-1" becomes the text "#ref-1". The unmarshaller trims this
                // value and parses it as a fragment-only URI.
                objectReference.setTextContent("#" + identifier);

                commitmentTypeIndication.appendChild(objectReference);
            }
        } else {
            LOG.fine("commitment type indication is applied to all references");
            final Element allSignedDataObjects = SignatureNamespaces.XADES_1_3_2.element(doc,
                    "AllSignedDataObjects");
            commitmentTypeIndication.appendChild(allSignedDataObjects);
        }

        final Element[] commitmentTypeQualifiers = m_commitmentTypeIndication.getCommitmentTypeQualifiers();
        // With an empty qualifier array no CommitmentTypeQualifiers wrapper is written at all,
        // rather than an empty one.
        if (commitmentTypeQualifiers.length != 0) {
            final Element commitmentTypeQualifiersElement = SignatureNamespaces.XADES_1_3_2.element(doc,
                    "CommitmentTypeQualifiers");
            commitmentTypeIndication.appendChild(commitmentTypeQualifiersElement);

            for (final Element givenCommitmentTypeQualifier: commitmentTypeQualifiers) {
                final Element commitmentTypeQualifierElement = SignatureNamespaces.XADES_1_3_2.element(doc,
                        "CommitmentTypeQualifier");
                // The deep import copies the caller's qualifier and its whole subtree into the
                // signature document, so the given element is not moved out of its own document.
                final Node importedCommitmentTypeQualifier = doc.importNode(givenCommitmentTypeQualifier, true);
                // Each qualifier gets its own CommitmentTypeQualifier wrapper. The unmarshaller
                // takes the element children of each wrapper back out as the qualifiers.
                commitmentTypeQualifierElement.appendChild(importedCommitmentTypeQualifier);
                commitmentTypeQualifiersElement.appendChild(commitmentTypeQualifierElement);
            }
        }

        p_advancedSignatureContext.addSignedDataObjectPropertyElement(commitmentTypeIndication);
        // The element is serialised to a string only when FINER logging is enabled.
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "added signature property: {0}", DomUtil.toString(commitmentTypeIndication));
        }

        LOG.exiting(CLASS_NAME, "advance");
    }

    /** {@inheritDoc} */
    @Override
    public int order() {
        return 1;
    }

}
