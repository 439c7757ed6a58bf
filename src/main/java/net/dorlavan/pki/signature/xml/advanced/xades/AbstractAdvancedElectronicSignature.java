package net.dorlavan.pki.signature.xml.advanced.xades;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;

import net.dorlavan.pki.signature.xml.AbstractSignatureBase;
import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.ReferenceBuilder;
import net.dorlavan.pki.signature.xml.SignatureBuilder;
import net.dorlavan.pki.signature.xml.SignatureContext;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureFactory;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.SignatureUnmarshaller;
import net.dorlavan.pki.signature.xml.UnmarshallerContext;
import net.dorlavan.pki.signature.xml.advanced.AdvancedSignatureProfile;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.QualifiedPropertiesUtil;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for all classes that implement XML advanced electronic signature profiles {@link AdvancedSignatureProfile}.
 * Provides implementations for {@link #advance(SignatureBuilder, SignatureContext)} and
 * {@link #unmarshal(SignatureUnmarshaller, UnmarshallerContext)} methods.
 * 
 */
abstract class AbstractAdvancedElectronicSignature extends AbstractSignatureBase implements AdvancedSignatureProfile {

    /**
     * Comparator for ordering advancements. Separates advancements into groups by their type (signed properties,
     * signed data objects, unsigned properties and unsigned data objects) and orders them by their
     * {@link Ordered order} within that grouping.
     * 
     * 
     */
    private static final class AdvancementOrderComparator implements Comparator<Advancement> {

        /**
         * Defines a group specific addition.
         *
         * @param p_advancement internal
         * @return based on internal
         */
        private int addition(Advancement p_advancement) {
            // Groups are 100 apart, and an advancement's order() is added to its group base. A
            // signed property with order 5 sorts at 105, ahead of a signed data object with order
            // 1 at 201. The groups stay apart only while order() values stay between 0 and 99. A
            // type matching none of the four gets base 0 and sorts before every group.
            int ret = 0;
            if (p_advancement instanceof SignedSignaturePropertyAdvancement) {
                ret = 100;
            } else if (p_advancement instanceof SignedDataObjectAdvancement) {
                ret = 200;
            } else if (p_advancement instanceof UnsignedSignaturePropertyAdvancement) {
                ret = 300;
            } else if (p_advancement instanceof UnsignedDataObjectAdvancement) {
                ret = 400;
            }
            return ret;
        }

        /**
         * Compares given advancements by using their {@link Ordered ordering} and adds proper addition to put them in
         * needed parts of the signature. The order to put advancement parts is: signed properties, signed generic data
         * objects, unsigned properties and unsigned generic data objects.
         *
         * @param p_advancement1 left
         * @param p_advancement2 right
         * @return result of comparison
         */
        @Override
        public int compare(Advancement p_advancement1, Advancement p_advancement2) {
            int left = p_advancement1.order() + addition(p_advancement1);
            int right = p_advancement2.order() + addition(p_advancement2);
            // A negative result means p_advancement1 is applied first. Equal sums give 0, and
            // Collections.sort is stable, so such advancements keep the order in which they were
            // added.
            return left - right;
        }

    }

    /** Needed object for method ordering */
    private static final AdvancementOrderComparator ADVANCEMENT_ORDER_COMPARATOR = new AdvancementOrderComparator();

    /** Class name (for logging) */
    private static final String CLASS_NAME = AbstractAdvancedElectronicSignature.class.getName();

    /** Logger for this class */
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /** Default value for signed properties Id */
    private static final String DEFAULT_SIGNED_PROPERTIES_ID = "SignedProperties-ID";

    /** Id value under which signed properties will be created */
    private String m_signedPropertiesId;

    /** Value for reference digest algorithm */
    private String m_referenceDigestAlgorithm = DigestMethod.SHA256;

    /** Advancements applied to signature. Will be used when signature advance is called */
    private final List<Advancement> m_advancements = new ArrayList<>();

    /** Collection containing all advancement unmarshallers */
    private final List<AdvancementUnmarshaller> m_unmarshallers = new ArrayList<>();

    /**
     * Method that stores specified advancement into {@link #m_advancements}.
     * 
     * @param p_advancement needed advancement that has to be applied to xml signature
     */
    protected final void addAdvancement(Advancement p_advancement) {
        // There is no null or duplicate check, so an advancement added twice is applied twice on
        // the next advance.
        LOG.entering(CLASS_NAME, "addAdvancement", p_advancement);
        m_advancements.add(p_advancement);
        LOG.exiting(CLASS_NAME, "addAdvancement");
    }

    /**
     * Method that adds signed properties to provided xml element.
     *
     * @param p_builder needed signature builder
     * @param p_qualifyingPropertiesElement qualifying properties element
     * @param p_context advanced signature context
     */
    protected final void addSignedProperties(SignatureBuilder p_builder, Element p_qualifyingPropertiesElement,
            AdvancedSignatureContext p_context) {
        LOG.entering(CLASS_NAME, "addSignedProperties", new Object[] { p_builder, p_qualifyingPropertiesElement,
                p_context });

        // The id is made unique against the document that owns the QualifyingProperties element.
        Document doc = p_qualifyingPropertiesElement.getOwnerDocument();

        boolean hasSignedSignatureProperties = p_context.hasSignedSignatureProperties();
        boolean hasSignedDataObjectProperties = p_context.hasSignedDataObjectProperties();

        // With neither kind of signed property, no SignedProperties element is written and no
        // reference is added to the builder.
        if (hasSignedSignatureProperties || hasSignedDataObjectProperties) {
            ReferenceBuilder referenceBuilder = SignatureFactory.newReferenceBuilder();

            // if there were set no signed properties id, use the default
            if (m_signedPropertiesId == null) {
                m_signedPropertiesId = DEFAULT_SIGNED_PROPERTIES_ID;
            }
            // ensure that signed properties has unique id
            m_signedPropertiesId = DomUtil.uniqueIdentifierWithin(doc, m_signedPropertiesId);
            LOG.log(Level.FINE, "signed properties id: ''{0}''", m_signedPropertiesId);

            // create reference to signed properties
            Reference signedPropertiesReference = referenceBuilder.ofType(
                    SignatureNamespaces.XADES_TYPE.uri() + "SignedProperties")
                    .references("#" + m_signedPropertiesId)
                    .withTransformations(CanonicalizationMethod.EXCLUSIVE)
                    .withDigestAlgorithm(m_referenceDigestAlgorithm)
                    .build();

            // add reference to signed properties
            LOG.log(Level.FINE, "created reference to signed properties: {0}", signedPropertiesReference);
            // The reference is "#" plus the id, with exclusive canonicalization. Its digest uses
            // m_referenceDigestAlgorithm, which is SHA-256 unless setReferenceDigestAlgorithm
            // changed it.
            p_builder.addReference(signedPropertiesReference);

            // create signed properties
            Element signedProperties = findOrCreate(p_qualifyingPropertiesElement, "SignedProperties");
            signedProperties.setAttributeNS(null, "Id", m_signedPropertiesId);
            // Marking Id as an ID attribute lets the same-document reference added above be
            // resolved by id lookup. Setting the attribute alone does not make it an ID in DOM.
            signedProperties.setIdAttribute("Id", true);

            // take existing signed signature and signed data object properties
            Element[] signedSignatureProperties = p_context.getSignedSignatureProperties();

            // create signed signature properties
            if (hasSignedSignatureProperties) {
                // appendChild moves an existing child to the end. Because signature properties are
                // appended before data object properties, they end up in that order even when
                // reused elements already existed.
                createParentWithChildren(signedProperties, "SignedSignatureProperties", signedSignatureProperties);
            }

            // take signed data objects properties
            Element[] signedDataObjectProperties = p_context.getSignedDataObjectProperties();

            // create signed data object properties
            if (hasSignedDataObjectProperties) {
                createParentWithChildren(signedProperties, "SignedDataObjectProperties", signedDataObjectProperties);
            }

            // add signed properties to given qualifying properties element
            p_qualifyingPropertiesElement.appendChild(signedProperties);
        }

        LOG.exiting(CLASS_NAME, "addSignedProperties");
    }

    /**
     * Method used for inheriting classes so they can register their unmarshallers that will be used to unmarshall sent
     * unmarshaller context.
     * 
     * @param p_unmarshallers collection of needed unmarshallers
     */
    protected final void addUnmarshallers(AdvancementUnmarshaller... p_unmarshallers) {
        LOG.entering(CLASS_NAME, "addUnmarshallers", (Object[]) p_unmarshallers);
        // Unmarshallers keep the order given and accumulate across calls. One registered twice
        // unmarshals every node it supports twice.
        List<AdvancementUnmarshaller> unmarshallers = Arrays.asList(p_unmarshallers);
        m_unmarshallers.addAll(unmarshallers);
        LOG.log(Level.FINE, "added unmarshallers from: {0}", unmarshallers);
        LOG.exiting(CLASS_NAME, "addUnmarshallers");
    }

    /**
     * Method that adds unsigned properties to given xml element.
     *
     * @param p_qualifyingPropertiesElement qualifying properties
     * @param p_context advanced signature context
     */
    protected final void addUnsignedProperties(Element p_qualifyingPropertiesElement,
            AdvancedSignatureContext p_context) {
        LOG.entering(CLASS_NAME, "addUnsignedProperties", new Object[] { p_qualifyingPropertiesElement, p_context });

        boolean hasUnsignedSignatureProperties = p_context.hasUnsignedSignatureProperties();
        boolean hasUnsignedDataObjectProperties = p_context.hasUnsignedDataObjectProperties();

        if (hasUnsignedDataObjectProperties || hasUnsignedSignatureProperties) {
            // create unsigned properties (if they do not exist)
            Element unsignedProperties = findOrCreate(p_qualifyingPropertiesElement, "UnsignedProperties");

            // take unsigned signature properties
            Element[] unsignedSignatureProperties = p_context.getUnsignedSignatureProperties();

            // create unsigned signature properties
            if (hasUnsignedSignatureProperties) {
                // Unsigned signature properties are appended before unsigned data object
                // properties, so they end in that order under UnsignedProperties, as in
                // addSignedProperties.
                createParentWithChildren(unsignedProperties, "UnsignedSignatureProperties",
                        unsignedSignatureProperties);
            }

            // take unsigned data object properties
            Element[] unsignedDataObjectProperties = p_context.getUnsignedDataObjectProperties();

            // create unsigned data object properties
            if (hasUnsignedDataObjectProperties) {
                createParentWithChildren(unsignedProperties, "UnsignedDataObjectProperties",
                        unsignedDataObjectProperties);
            }

            // add unsigned properties to given qualifying properties element
            p_qualifyingPropertiesElement.appendChild(unsignedProperties);
        }

        LOG.exiting(CLASS_NAME, "addUnsignedProperties");
    }

    /**
     * {@inheritDoc}
     * 
     * Implementation details:
     * 
     * First it creates specific signature context {@link AdvancedSignatureContext advanced context}.
     * 
     * After that it orders advancements {@link #orderAdvancements()} and applies them (one by one).
     * 
     * After all advancements have been applied, checks object ({@link AdvancedSignatureContext context}) for
     * advancement properties and if there are none throws exception, no point of advancing signature without
     * properties.
     * 
     * If advanced properties are there, tries to find, or creates if there are none, QualifyingProperties
     * elements.
     *
     * After that, it resets stored advancements, so the same instance can be used for advancing the same or another
     * signature again.
     * 
     * And after all, it adds QualifyingProperties element to builder and advances signature with it.
     * 
     * 
     * @param p_builder needed builder to gather generated signature for advance
     * @param p_signatureContext needed signature context to gather info from
     */
    @Override
    public final void advance(SignatureBuilder p_builder, SignatureContext p_signatureContext) {
        LOG.entering(CLASS_NAME, "advance", new Object[] { p_builder, p_signatureContext });
        // create advanced signature context
        AdvancedSignatureContext context = new Context(p_builder);

        // order configured advancements
        orderAdvancements();

        // iterate over them and advance signature
        for (Advancement advancement : m_advancements) {
            LOG.log(Level.FINE, "advancing signature with advancement: {0}", advancement);
            // Each advancement only fills the shared context. Nothing is written into the
            // signature until all of them have run, so later advancements cannot see the output of
            // earlier ones in the document.
            advancement.advance(context, p_signatureContext);
        }

        // The call fails here if no advancement contributed a property. In that case
        // m_advancements is not cleared, and the same advancements stay registered for the next
        // call.
        if (!context.hasAdvancedProperties()) {
            LOG.warning("unable to advance signature no advanced properties found");
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException("no signed or unsigned signature properties specified"
                    + " or unsigned data properties, nothing to advance");
            LOG.throwing(CLASS_NAME, "advance", illegalArgumentException);
            throw illegalArgumentException;
        }

        // get or create qualifying properties
        Element qualifyingPropertiesElement = findOrCreateQualifyingProperties(p_signatureContext);

        // add signed objects to signature
        addSignedProperties(p_builder, qualifyingPropertiesElement, context);

        // add unsigned objects to signature
        addUnsignedProperties(qualifyingPropertiesElement, context);

        // reset advancements, so same instance can be used for another signature
        m_advancements.clear();

        // add generated qualifying properties to signature
        p_builder.addObject(qualifyingPropertiesElement);

        LOG.exiting(CLASS_NAME, "advance");
    }

    /**
     * Method that finds or creates element in given {@link Element#getOwnerDocument() document} with provided name
     * inside {@link SignatureNamespaces#XADES_1_3_2 XAdES} namespace and adds all provided children elements to that
     * parent.
     * 
     * @param p_grandpa needed parent to which parent of children elements will be added
     * @param p_parentName needed name for creating new parent
     * @param p_children children elements that will be added to new parent
     */
    protected final void createParentWithChildren(Element p_grandpa, String p_parentName, Element[] p_children) {
        // Children are moved into parent in array order. An empty array still leaves an empty
        // parent element, and the parent is re-appended as the last child of p_grandpa.
        LOG.entering(CLASS_NAME, "createParentWithChildren", new Object[] { p_grandpa, p_parentName, p_children });

        // create or take parent with provided name
        Element parent = findOrCreate(p_grandpa, p_parentName);

        // add specified children to that parent
        for (Element child : p_children) {
            parent.appendChild(child);
        }

        // add parent with newly added children into given grandpa
        p_grandpa.appendChild(parent);

        LOG.exiting(CLASS_NAME, "createParentWithChildren");
    }

    /**
     * Searches for elements with the same name as provided name within {@link SignatureNamespaces#XADES_1_3_2 XAdES}
     * namespace have been created (so it does not create another one if there is already in place one) or creates new
     * one if there are none.
     * 
     * @param p_parent needed parent
     * @param p_name needed name for searching/creating element
     * @return element with provided name within XAdES namespace
     */
    protected final Element findOrCreate(Element p_parent, String p_name) {
        LOG.entering(CLASS_NAME, "findOrCreate", new Object[] { p_parent, p_name });
        Element ret;
        // take children with provided name
        NodeList childrenByName = p_parent.getElementsByTagNameNS(SignatureNamespaces.XADES_1_3_2.uri(), p_name);
        // if children named, as needed, do not exist
        if (childrenByName.getLength() == 0) {
            LOG.log(Level.FINE, "creating a new element for element named ''{0}'' under parent: {1}", new Object[] {
                    p_name, p_parent });
            // create element needed name (keep it in XAdES namespace)
            Document doc = p_parent.getOwnerDocument();

            // The new element is not attached to p_parent here. Callers append it themselves.
            ret = SignatureNamespaces.XADES_1_3_2.element(doc, p_name);
        } else {
            LOG.log(Level.FINE, "reusing already created for element named ''{0}'' under parent: {1}", new Object[] {
                    p_name, p_parent });
            // getElementsByTagNameNS searches all descendants, not only direct children. A
            // matching element deeper inside p_parent is therefore reused, and the first one in
            // document order wins.
            ret = (Element) childrenByName.item(0);
        }

        LOG.exiting(CLASS_NAME, "findOrCreate", ret);
        return ret;
    }

    /**
     * Locates any QualifyingProperties element in the document that has Target attribute referencing
     * the given signature. If such element is found it is returned, otherwise new one for given signature is created.
     *
     * @param p_signatureContext needed signature context to access signature document (to look for objects and their
     * contents)
     * @return found or newly created QualifyingProperties element
     */
    protected final Element findOrCreateQualifyingProperties(SignatureContext p_signatureContext) {
        LOG.entering(CLASS_NAME, "findOrCreateQualifyingProperties", p_signatureContext);
        // take abstract signature as document, we will iterate over his objects
        Document doc = p_signatureContext.getSignatureDocument();

        // take all elements
        Element[] objects = p_signatureContext.getObjects();

        // take signature identifier that we use for searching qualifying properties
        String signatureIdentifier = p_signatureContext.getSignatureIdentifier();

        boolean found = false;
        Element existingQualifyingPropertiesElement = null;
        // take qualifying properties or crete one
        for (Element object : objects) {
            // mostly it is just one, but it can be more
            String nodeName = object.getLocalName();

            // Only the objects held by the signature context are searched, not the whole document.
            boolean isInXadesNamespace = SignatureNamespaces.XADES_1_3_2.nodeBelongsToNamespace(object);
            boolean isQualifyingProperties = "QualifyingProperties".equals(nodeName);
            // if it is in proper namespace and named as properly
            if (isInXadesNamespace && isQualifyingProperties) {
                // take target of qualifying properties
                String target = object.getAttribute("Target");
                URI uri;
                try {
                    // try creating URI of qualifying properties target
                    uri = new URI(target);
                } catch (URISyntaxException e) {
                    // A Target that is not a URI fails the whole call, even when that element
                    // belongs to another signature.
                    LOG.log(Level.WARNING, "unable to parse given target uri: ''{0}''", target);
                    SignatureException signatureException = new SignatureException(new MarshalException("QualifyingProperties Target attribute value is not an URI, given: "
                            + target, e));
                    LOG.throwing(CLASS_NAME, "findOrCreateQualifyingProperties", signatureException);
                    throw signatureException;
                }
                // if uri is not absolute it can be fragment and can be used for reference searching
                if (!uri.isAbsolute()) {
                    // A URI without a scheme is not absolute. Both "#Sig-1" and "other.xml#Sig-1"
                    // give fragment "Sig-1" and match a signature with that identifier, while a
                    // Target with a scheme is skipped.
                    String uriFragment = uri.getFragment();
                    // compare if referenced is same as signature identifier (need to be added [or already are]
                    // qualifying properties for same signature)
                    if (uriFragment != null && uriFragment.equals(signatureIdentifier)) {
                        existingQualifyingPropertiesElement = object;
                        found = true;
                        break;
                    }
                }
            }
        }

        // found or create qualifying properties
        Element qualifyingPropertiesElement;
        if (found) {
            qualifyingPropertiesElement = existingQualifyingPropertiesElement;
        } else {
            // The new element is not attached to doc here. advance hands it to the builder as an
            // object.
            qualifyingPropertiesElement = SignatureNamespaces.XADES_1_3_2.element(doc, "QualifyingProperties");
            // add target to signature
            qualifyingPropertiesElement.setAttributeNS(null, "Target", "#" + signatureIdentifier);
            // ensure that namespace declaration attribute is set
            SignatureNamespaces.XADES_1_3_2.declareOn(qualifyingPropertiesElement);
        }

        LOG.exiting(CLASS_NAME, "findOrCreateQualifyingProperties", qualifyingPropertiesElement);
        return qualifyingPropertiesElement;
    }

    /**
     * Sorts the array of configured advancements in {@link #m_advancements} by their internal order.
     */
    protected final void orderAdvancements() {
        LOG.entering(CLASS_NAME, "orderAdvancements");
        // The list is sorted in place, so the new order persists in m_advancements.
        Collections.sort(m_advancements, ADVANCEMENT_ORDER_COMPARATOR);
        LOG.log(Level.FINE, "advancements in order: {0}", m_advancements);
        LOG.exiting(CLASS_NAME, "orderAdvancements");
    }

    /** {@inheritDoc} */
    public final void setReferenceDigestAlgorithm(String p_digestAlgorithm) {
        LOG.entering(CLASS_NAME, "setReferenceDigestAlgorithm", p_digestAlgorithm);
        // This algorithm applies only to the reference to SignedProperties.
        m_referenceDigestAlgorithm = p_digestAlgorithm;
        LOG.exiting(CLASS_NAME, "setReferenceDigestAlgorithm");
    }

    /**
     * {@inheritDoc}
     * 
     * Method is implemented as:
     * 
     * <ol>
     * <li>Checks for existence of signature id. If it is not there, throws SignatureException.</li>
     * <li>Collects qualified properties to be looped through.</li>
     * <li>Offers every collected node to all registered unmarshallers; each unmarshaller that supports the node
     * unmarshals it and the resulting property is added to the context.</li>
     * </ol>
     * 
     * 
     * @param p_unmarshaller signature unmarshaller
     * @param p_context needed context for unmarshalling properties
     * @throws SignatureException when the signature has no Id attribute or a property cannot be unmarshalled
     */
    @Override
    public final void unmarshal(SignatureUnmarshaller p_unmarshaller, UnmarshallerContext p_context) {
        LOG.entering(CLASS_NAME, "unmarshal", new Object[] { p_unmarshaller, p_context });
        XMLSignature signature = p_context.getSignatureImplementation();
        // check for mandatory signature id attribute
        String signatureId = signature.getId();
        // The Id is checked before any property is read, so nothing is unmarshalled from a
        // signature without one. QualifyingProperties point to the signature through this Id in
        // their Target.
        if (signatureId == null) {
            throw new SignatureException(new MarshalException("given ds:Signature element does not contain mandatory Id attribute"));
        }

        // collect all nodes of QualifyingProperties type nodes
        List<Node> collectedQualifiedProperties = QualifiedPropertiesUtil.collectQualifiedProperties(signature);

        // iterate over them and offer them to proper unmarshallers
        for (Node node : collectedQualifiedProperties) {

            // check unmarshallers after specific node
            for (AdvancementUnmarshaller unmarshaller : m_unmarshallers) {

                // if there is fitting unmarshaller for this node
                if (unmarshaller.supports(node)) {
                    // unmarshal property
                    Property unmarshalled = unmarshaller.unmarshal(p_context, node);
                    // Every unmarshaller that supports a node is applied, in registration order.
                    // Two that both accept a node add two properties.
                    LOG.log(Level.FINE, "unmarshaled property: {0}", unmarshalled);
                    // add this signature property
                    p_context.addSignatureProperty(unmarshalled);
                }
            }
        }
        LOG.exiting(CLASS_NAME, "unmarshal");
    }

    /** {@inheritDoc} */
    public void withSignedPropertiesId(String p_signedPropertiesId) {
        // null is accepted. The next advance then falls back to DEFAULT_SIGNED_PROPERTIES_ID.
        m_signedPropertiesId = p_signedPropertiesId;
    }
}
