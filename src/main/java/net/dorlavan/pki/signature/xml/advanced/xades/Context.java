/*
 * Accumulates DOM elements for four groups of qualifying properties and keeps the SignatureBuilder
 * it was created with, which both getBuilder and signatureBuilder return. The groups are signed
 * and unsigned, each split into signature properties and data object properties. Callers append
 * through the add methods and later read each group back as an array in insertion order. The has
 * methods report which groups hold at least one element.
 */
package net.dorlavan.pki.signature.xml.advanced.xades;

import java.util.ArrayList;
import java.util.List;

import net.dorlavan.pki.signature.xml.SignatureBuilder;

import org.w3c.dom.Element;

public final class Context implements AdvancedSignatureContext {
    private final SignatureBuilder m_builder;
    /**
     * ArrayList keeps insertion order, which the getters return, and stores duplicates and nulls
     * as given.
     */
    private final List<Element> m_signedSignatureProperties = new ArrayList<Element>();
    private final List<Element> m_unsignedSignatureProperties = new ArrayList<Element>();
    private final List<Element> m_signedDataObjectProperties = new ArrayList<Element>();
    private final List<Element> m_unsignedDataObjectProperties = new ArrayList<Element>();

    /**
     * The builder is stored as given; nothing here checks it for null.
     */
    public Context(SignatureBuilder p_builder) {
        this.m_builder = p_builder;
    }

    public void addSignedDataObjectPropertyElement(Element p_element) {
        m_signedDataObjectProperties.add(p_element);
    }

    public void addSignedSignaturePropertyElement(Element p_element) {
        m_signedSignatureProperties.add(p_element);
    }

    public void addUnsignedSignatureProperty(Element p_element) {
        m_unsignedSignatureProperties.add(p_element);
    }

    public SignatureBuilder getBuilder() {
        return m_builder;
    }

    /**
     * Each getter returns a new array sized to the list, so editing it leaves the context
     * unchanged, while the Element objects inside are the same instances that were added.
     */
    public Element[] getSignedDataObjectProperties() {
        return m_signedDataObjectProperties.toArray(new Element[m_signedDataObjectProperties.size()]);
    }

    public Element[] getSignedSignatureProperties() {
        return m_signedSignatureProperties.toArray(new Element[m_signedSignatureProperties.size()]);
    }

    public Element[] getUnsignedDataObjectProperties() {
        return m_unsignedDataObjectProperties.toArray(new Element[m_unsignedDataObjectProperties.size()]);
    }

    public Element[] getUnsignedSignatureProperties() {
        return m_unsignedSignatureProperties.toArray(new Element[m_unsignedSignatureProperties.size()]);
    }

    /**
     * True when any of the four groups is non-empty; a freshly created context returns false.
     */
    public boolean hasAdvancedProperties() {
        if (hasSignedDataObjectProperties() || hasSignedSignatureProperties() ||
            hasUnsignedDataObjectProperties() || hasUnsignedSignatureProperties()) {
            return true;
        }
        return false;
    }

    public boolean hasSignedDataObjectProperties() {
        return !m_signedDataObjectProperties.isEmpty();
    }

    public boolean hasSignedSignatureProperties() {
        return !m_signedSignatureProperties.isEmpty();
    }

    public boolean hasUnsignedDataObjectProperties() {
        return !m_unsignedDataObjectProperties.isEmpty();
    }

    public boolean hasUnsignedSignatureProperties() {
        return !m_unsignedSignatureProperties.isEmpty();
    }

    public SignatureBuilder signatureBuilder() {
        return m_builder;
    }
}
