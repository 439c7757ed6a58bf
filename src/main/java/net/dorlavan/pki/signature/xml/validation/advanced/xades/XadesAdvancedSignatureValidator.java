package net.dorlavan.pki.signature.xml.validation.advanced.xades;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.dsig.XMLSignature;

import net.dorlavan.pki.signature.xml.Reference;
import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.signature.xml.XmlDsigSignature;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.advanced.QualifiedPropertiesUtil;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationContext;
import net.dorlavan.pki.signature.xml.validation.advanced.AdvancedSignatureValidator;
import net.dorlavan.pki.signature.xml.validation.advanced.AdvancementValidator;
import net.dorlavan.pki.signature.xml.validation.advanced.xades.bes.DataObjectFormatValidator;
import net.dorlavan.pki.signature.xml.validation.advanced.xades.bes.SigningCertificateValidator;
import net.dorlavan.pki.signature.xml.validation.advanced.xades.bes.SigningTimeValidator;

import org.w3c.dom.Node;

/**
 * <p>Implements Base-Level and with more suitable validators it implements other
 * XAdES levels like: EPES, T, C, ... .</p>
 */
final class XadesAdvancedSignatureValidator implements AdvancedSignatureValidator {
    private static final String CLASS_NAME = XadesAdvancedSignatureValidator.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);
    
    /**
     * Built-in validators registered for every instance, ahead of any added through addValidators.
     */
    private final AdvancementValidator[] DEFAULT_VALIDATORS = new AdvancementValidator[] {
        new DataObjectFormatValidator(),
        new SigningTimeValidator(),
        new SigningCertificateValidator()
    };
    
    /**
     * Copied into an ArrayList because the list from Arrays.asList is fixed-size, and addAll on it
     * would throw UnsupportedOperationException.
     */
    private final List<AdvancementValidator> m_validators = 
        new ArrayList<AdvancementValidator>(Arrays.asList(DEFAULT_VALIDATORS));
    
    /**
     * <p>Adds the validators to the validator.</p>
     * 
     * @param p_validators
     *          list of validators to be added
     */
    protected void addValidators(AdvancementValidator... p_validators) {
        LOG.entering(CLASS_NAME, "addValidators", p_validators);
        
        List<AdvancementValidator> validators = Arrays.asList(p_validators);
        // Appends in call order without removing duplicates, so adding the same kind of validator
        // twice registers it twice.
        this.m_validators.addAll(validators);
        
        LOG.exiting(CLASS_NAME, "addValidators");
    }
    
    /**
     * <p>Checks that the signed properties of the signature are covered
     * by the signature's own references.</p>
     * 
     * @param p_signature
     *          is the signature with signed properties
     * @param p_context
     *          is the context where validation takes place
     * 
     * @throws IllegalArgumentException 
     *          if the given signature is not an {@link XmlDsigSignature}
     * @throws SignatureException
     *          if a signature reference URI cannot be parsed
     */
    protected void checkSignedPropertiesSignature(
        Signature p_signature, 
        SignatureValidationContext p_context) {
        
        if (!(p_signature instanceof XmlDsigSignature)) {
            throw new IllegalArgumentException(
                "only XmlDsigSignatures are supported, given: " + p_signature);
        }
        
        XmlDsigSignature xmlSignature = (XmlDsigSignature) p_signature;
        XMLSignature implementation = xmlSignature.implementation();
        
        List<Node> signedPropertyNodes = new ArrayList<Node>();
        String signedPropertiesId = 
            QualifiedPropertiesUtil.collectSignedPropertiesNodes(implementation, signedPropertyNodes);
        
        // A null id means no signed properties were found, so the reference check is skipped
        // entirely.
        if (signedPropertiesId != null) {
            this.checkSignedPropertiesSignature(p_signature, p_context, signedPropertyNodes, signedPropertiesId);
        }
    }

    /**
     * <p>Checks if all of the nodes representing signed properties are present and contained
     * in the signature signed nodes.</p>
     *
     * @param p_signature
     *            is the signature with signed properties
     * @param p_context
     *            is the validation context
     * @param p_signedNodes
     *            is the collection of signed nodes representing decorative information of the
     *            signature
     * @param p_signedPropertiesId
     *            is the identifier of signed nodes in the document
     */
    protected void checkSignedPropertiesSignature(
            Signature p_signature,
            SignatureValidationContext p_context,
            List<Node> p_signedNodes,
            String p_signedPropertiesId) {

        // Each node covered by a matching SignedProperties reference is removed from the collected
        // list. Whatever remains afterwards was never signed.
        Reference[] references = p_signature.getReferences();
        for (Reference reference : references) {
            String referenceType = reference.getType();
            String signedPropertiesUri = reference.getUri();
            // The URI is parsed for every reference, not only SignedProperties ones, so any
            // unparsable reference URI aborts with a SignatureException.
            String signedPropertiesFragment = this.relativeUriFragment(signedPropertiesUri);
            if (SignatureNamespaces.XADES_TYPE.type("SignedProperties").equals(referenceType)
                    && p_signedPropertiesId.equals(signedPropertiesFragment)) {
                Data data = reference.dereference();
                if (!(data instanceof NodeSetData)) {
                    p_context.reject("signature.invalid.advanced.reference");
                    continue;
                }

                NodeSetData referencedData = (NodeSetData) data;
                Iterator<Node> referencedDataIterator = referencedData.iterator();
                while (referencedDataIterator.hasNext()) {
                    Node signedNode = referencedDataIterator.next();
                    // List.remove matches by equals and removes only the first occurrence. A
                    // referenced node that was not collected as a signed property is rejected.
                    if (!p_signedNodes.remove(signedNode)) {
                        p_context.reject(
                                "signature.invalid.advanced.property.signed", signedNode.getPrefix(), signedNode.getLocalName());
                    }
                }
            }
        }

        this.rejectIfFoundUnsigned(p_signedNodes, p_context);
    }
    
    /**
     * <p>Gather the nodes that are signed with the given signature.</p>
     * 
     * @param p_references
     *          which contains the references of a signature signer
     * 
     * @return collection of signed nodes
     */
    protected Set<Node> gatherSignedNodes(Reference[] p_references) {
        // A set, so a node covered by several references is counted once. References that do not
        // dereference to a node set contribute nothing.
        Set<Node> signedNodes = new HashSet<Node>();
        for (Reference reference : p_references) {
            Data data = reference.dereference();
            if (data instanceof NodeSetData) {
                NodeSetData nodeSetData = (NodeSetData) data;
                for (Iterator<Node> nodes = nodeSetData.iterator(); nodes.hasNext();) {
                    signedNodes.add(nodes.next());
                }
            }
        }
        return signedNodes;
    }
    
    /**
     * <p>Determines if some unsigned nodes have been found during the decoration
     * validation on the XML document and reject the context if they are found.</p>
     * 
     * @param p_signedNodes
     *          is the list of XML nodes that have not been signed
     * @param p_context
     *          is the validation context
     */
    protected void rejectIfFoundUnsigned(
            List<Node> p_signedNodes,
            SignatureValidationContext p_context) {

        if (!p_signedNodes.isEmpty()) {
            // Produces a list such as "[xades:SigningTime, xades:SigningCertificate]". Nodes
            // without a prefix appear without the colon.
            StringBuilder buildy = new StringBuilder("[");
            int count = 0;
            for (Node node : p_signedNodes) {
                if (count++ > 0) {
                    buildy.append(", ");
                }

                String prefix = node.getPrefix();
                if (prefix != null) {
                    buildy.append(prefix);
                    buildy.append(":");
                }

                String localName = node.getLocalName();
                // Nodes created through DOM Level 1 methods have no local name, so the full node
                // name is used instead.
                if (localName == null) {
                    String nodeName = node.getNodeName();
                    buildy.append(nodeName);
                } else {
                    buildy.append(localName);
                }
            }

            buildy.append(']');
            p_context.reject("signature.invalid.advanced.property.unsigned", buildy.toString());
        }
    }
    
    /**
     * <p>Refactors the given {@link URI} reference into it's fragment part if 
     * it is a same-document reference.
     * <p>If the reference is absolute or names another document <code>null</code> will be returned.</p>
     * 
     * @param p_uri
     *          is the {@link String} representation of {@link URI}
     *  
     * @return fragment part of the given {@link URI} if it was a same-document reference,
     *         <code>null</code> otherwise
     */
    protected String relativeUriFragment(String p_uri) {
        try {
            URI uriReference = new URI(p_uri);
            String fragment;
            // Only same-document references can match a signed properties id. "#props" gives
            // "props", while any URI with a scheme or a path, such as "doc.xml#props", gives null,
            // which never equals the id.
            if (uriReference.isAbsolute() || !uriReference.getRawSchemeSpecificPart().isEmpty()) {
                fragment = null;
            } else {
                fragment = uriReference.getFragment();
            }
            return fragment;
        } catch (URISyntaxException e) {
            throw new SignatureException(
                new MarshalException("unable to parse reference uri: '" + p_uri + "'", e));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(Signature p_signature, SignatureValidationContext p_context) {
        // The signed property nodes are checked before the individual properties are validated.
        this.checkSignedPropertiesSignature(p_signature, p_context);

        Property[] properties = p_signature.getProperties();
        // Copied into an ArrayList so the iterator can remove handled properties; the array-backed
        // list does not support removal.
        List<Property> propertiesList = 
            new ArrayList<Property>(Arrays.asList(properties));
        
        for (Iterator<Property> i = propertiesList.iterator(); i.hasNext(); ) {
            Property property = i.next();
            
            // Every registered validator is consulted for each property; the loop does not stop at
            // the first match.
            boolean supported = false;
            for (AdvancementValidator validator : this.m_validators) {
                if (validator.supports(property)) {
                    // we have a validator for the given property
                    // so it is removed for further checking, once
                    supported = true;
                    
                    // lets validate the property
                    validator.validate(property, p_signature, p_context);
                }
            }
            if (supported) {
                i.remove();
            }
        }
        
        // we must check if all the properties have been validated
        // if not they are complaining to us
        if (!propertiesList.isEmpty()) {
            // Properties that no validator supported are left here and reported together by name.
            List<String> propertyNames = new ArrayList<String>();
            for (Property property : propertiesList) {
                propertyNames.add(property.getName());
            }
            
            p_context.reject(
                "signature.invalid.advanced.property.unverified", 
                propertyNames.toArray(new String[propertyNames.size()]));
        }
    }
}
