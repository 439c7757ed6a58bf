package net.dorlavan.pki.signature.xml.advanced;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;

import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Collects and validates the XAdES qualifying properties (xades:QualifyingProperties, xades:SignedProperties and
 * xades:UnsignedProperties elements) of a {@code ds:Signature}.
 */
public final class QualifiedPropertiesUtil {

  private static final String IS_XADES_ELEMENT_NAMED_METHOD_NAME = "isXadesElementNamed";

  private static final String COLLECT_QUALIFIED_PROPERTIES_METHOD_NAME = "collectQualifiedProperties";

  // method has unchecked operations in it, yet those can't be removed...
  private static final String UNCHECKED_PMD_IS_BORING = "unchecked";

  private static final String CHECK_THAT_SIGNED_PROPERTIES_IS_SIGNED_METHOD_NAME =
    "checkThatSignedPropertiesIsSigned";

  private static final String CLASS_NAME = QualifiedPropertiesUtil.class.getName();

  private static final Logger LOG = Logger.getLogger(CLASS_NAME);

  /**
   * Checks the {@code ds:Reference}s of the given {@code ds:Signature} that reference the xades:SignedProperties;
   * such a reference is one in the given {@code ds:Signature} with:
   * <ul>
   * <li>a "Type" attribute with value of the xades:SignedProperties namespace: {@code
   * SignatureNamespaces.XADES_TYPE}</li>
   * <li>a "URI" attribute with value being an relative URI (that points to the signed properties; the uri has a
   * relative fragment part: e.g. "#id-345amdz"</li>
   * <li>a "Id" in the given p_signedProperties</li>
   * </ul>
   * @param p_signature used to get the list of references to be verified
   * @param p_signedProperties the actual DOM node of the xades:SignedProperties; used because some of the information
   * needs to be verified (e.g. that the reference is pointing to the xades:SignedProperties with the correct id)
   * @throws net.dorlavan.pki.signature.xml.SignatureException if there is no reference or more than one reference of the
   * xades:SignedProperties type, or if such a reference isn't a relative URI pointing to the given
   * xades:SignedProperties element
   * @throws NullPointerException if either of the arguments is null
   */
  protected static void checkThatSignedPropertiesIsSigned(final XMLSignature p_signature,
                                                          final Node p_signedProperties) {
    // Only references whose Type equals the SignedProperties type string are examined; all others,
    // including ones with no Type, are skipped. The loop does not stop at the first match, so a
    // second matching reference is still seen and rejected.
    LOG.entering(CLASS_NAME, CHECK_THAT_SIGNED_PROPERTIES_IS_SIGNED_METHOD_NAME,
      new Object[] {p_signature, p_signedProperties});

    // lets figure out if we have reference to the Signed Properties
    //  -> we get the reference
    //  -> first we want to check if it is to our liking:
    //    -> it has the correct type set
    //    -> it is relative, and properly formated
    //    -> we have a Signed Properties element we're interested in, check that reference points to it
    final SignedInfo signedInfo = p_signature.getSignedInfo();
    final List<Reference> references = signedInfo.getReferences();

    boolean foundReference = false;

    final String xadesSignedPropertiesType = SignatureNamespaces.XADES_TYPE.type("SignedProperties");

    for (final Reference reference : references) {

      // first examine type
      final String uri = reference.getURI();
      final String referenceType = reference.getType();
      LOG.log(Level.FINE, "trying reference with uri: {0}, and type: {1}", new Object[] {
        uri, referenceType
      });

      // The constant is the receiver, so a reference with a null Type compares as false instead of
      // throwing.
      if (xadesSignedPropertiesType.equals(referenceType)) {

        // A matching reference is fully checked before the flag is set, so reaching this branch
        // means one valid reference was already accepted.
        if (foundReference) {
          // already found - shouldn't be
          LOG.warning("found second reference that's referencing signed properties");

          final SignatureException signatureException = new SignatureException(new MarshalException(new StringBuilder(
            "reference of type: '").append(referenceType).append("', and uri: '").append(uri)
            .append("', is the second reference of type: ").append(xadesSignedPropertiesType)
            .append(". Expecting only one.").toString()));

          LOG.throwing(CLASS_NAME, CHECK_THAT_SIGNED_PROPERTIES_IS_SIGNED_METHOD_NAME, signatureException);
          throw signatureException;

        } else {

          // start with URI (as type is final string constant, it can't change)
          // for us to be able to check that it is relative
          // and we need fragment value
          URI referenceUri = null;
          // Reference.getURI() can be null when the reference has no URI attribute; new URI(null)
          // then throws NullPointerException, which is not wrapped in a SignatureException here.
          try {
            referenceUri = new URI(uri);
          } catch (final URISyntaxException e) {
            LOG.log(Level.WARNING, "reference uri: ''{0}'' is unparsable", uri);

            final SignatureException signatureException = new SignatureException(
              new MarshalException(new StringBuilder("unable to parse reference uri: '").append(uri)
                .append("'").toString(), e));
            LOG.throwing(CLASS_NAME, CHECK_THAT_SIGNED_PROPERTIES_IS_SIGNED_METHOD_NAME, signatureException);
            throw signatureException;
          }

          // A URI with a scheme, such as "file:/doc.xml#id-1", or with a path to another document,
          // such as "doc.xml#id-1", is rejected even when its fragment would match.
          if (referenceUri.isAbsolute() || !referenceUri.getRawSchemeSpecificPart().isEmpty()) {
            LOG.log(Level.WARNING, "reference uri (''{0}'') is not a same-document reference, expecting one", uri);

            final SignatureException signatureException = new SignatureException(new MarshalException(new StringBuilder(
              "reference of type: '").append(referenceType).append("', and uri: '").append(
              uri).append("', is not referencing data in this document").toString()));
            LOG.throwing(CLASS_NAME, CHECK_THAT_SIGNED_PROPERTIES_IS_SIGNED_METHOD_NAME, signatureException);
            throw signatureException;
          }

          // getFragment() decodes escapes: "#id-345amdz" gives "id-345amdz", and "#a%20b" gives "a
          // b". It is null when the URI has no '#', and the null check below then rejects the
          // reference.
          final String fragment = referenceUri.getFragment();

          final NamedNodeMap attributes = p_signedProperties.getAttributes();
          final Node idAttribute = attributes.getNamedItem("Id");

          // if Id isn't an attribute, this is invalid ("Id" XML attribute is mandatory for
          // xades:SignedProperties"); no fragment matches it and it is rejected below
          final String signedPropertiesId = idAttribute == null ? null : idAttribute.getTextContent();

          LOG.log(Level.FINE, "fragment from reference uri is: ''{0}'', signed properties element id is: ''{1}''", new Object[] {
            fragment, signedPropertiesId
          });

          // The comparison is exact and case-sensitive against the text of the Id attribute.
          if ((fragment != null) && fragment.equals(signedPropertiesId)) {
            // we have found what we're looking for, continue. A document parsed from bytes does
            // not know Id as an ID attribute, so it is marked as one, as signing does, for the
            // reference to resolve.
            ((Element) p_signedProperties).setIdAttribute("Id", true);
            foundReference = true;
          } else {
            LOG.log(Level.WARNING,
              "expecting that reference uri (''{0}'') references signed properties element identified by ''{1}''",
              new Object[] {
                uri, signedPropertiesId
              });

            final SignatureException signatureException = new SignatureException(new MarshalException(new StringBuilder(
              "reference of type: '").append(referenceType).append("', and uri: '").append(
              uri).append("', is not referencing xades:SignedProperties with id: '").append(signedPropertiesId)
              .append("', as it should").toString()));
            LOG.throwing(CLASS_NAME, CHECK_THAT_SIGNED_PROPERTIES_IS_SIGNED_METHOD_NAME, signatureException);
            throw signatureException;
          }

        }

      }

    }

    // Zero matches fail as well, so together with the check above exactly one SignedProperties
    // reference must exist.
    if (!foundReference) {
      LOG.warning("found no reference that's referencing signed properties");

      final SignatureException signatureException = new SignatureException(new MarshalException(new StringBuilder(
        "no reference of type: ").append(xadesSignedPropertiesType)
        .append(" found. Expecting exactly one.").toString()));
      LOG.throwing(CLASS_NAME, CHECK_THAT_SIGNED_PROPERTIES_IS_SIGNED_METHOD_NAME, signatureException);
      throw signatureException;
    }

    LOG.exiting(CLASS_NAME, CHECK_THAT_SIGNED_PROPERTIES_IS_SIGNED_METHOD_NAME);
  }

  /**
   * <em>(XAdES specific)</em>
   * <p>
   * Examines the given {@code p_signature} to collect all of its ("qualified properties" - as denoted by XAdES)
   * properties (<em>xades:SignedSignatureProperties, xades:SignedDataObjectProperties,
   * xades:UnsignedSignatureProperties and xades:UnsignedDataObjectProperties</em>). It also validates that the given
   * p_signature is in conformance with XAdES specification.
   * </p>
   * <p>
   * Keep in mind that this method is ultra strict to conform with XAdES. This means that the given p_signature must
   * have a valid XAdES structure for this method to succeed. If the document isn't formated properly, or some of the
   * data is invalid, this method will throw a {@link SignatureException}.
   * </p>
   * @param p_signature whose qualified properties are to be collected to a list
   * @return list of the child nodes of all found xades:SignedSignatureProperties, xades:SignedDataObjectProperties,
   * xades:UnsignedSignatureProperties and xades:UnsignedDataObjectProperties elements
   * @throws NullPointerException if {@code p_signature} is null
   * @throws SignatureException if given {@code p_signature} does not conform with XAdES standard
   */
  public static List<Node> collectQualifiedProperties(final XMLSignature p_signature) {
    // Only DOMStructure content of the ds:Object elements is looked at. Other XMLStructure types,
    // and QualifyingProperties whose Target names another signature, are skipped without error.
    // When nothing matches, the returned list is empty and no exception is thrown.
    LOG.entering(CLASS_NAME, COLLECT_QUALIFIED_PROPERTIES_METHOD_NAME, p_signature);

    boolean alreadyFoundQualifyingProperties = false;
    boolean alreadyFoundSignedProperties = false;
    final List<Node> collectedQualifiedProperties = new ArrayList<Node>();

    final List<XMLObject> objects = p_signature.getObjects();
    for (final XMLObject obj : objects) {

      final List<XMLStructure> content = obj.getContent();
      for (final XMLStructure structure : content) {
        LOG.log(Level.FINE, "examining structure {0} from object {1}", new Object[] {
          structure, obj
        });

        if (structure instanceof DOMStructure) {

          final DOMStructure domStructure = (DOMStructure) structure;
          final boolean isQualifyingProperties =
            QualifiedPropertiesUtil.isQualifyingPropertiesElement(p_signature, domStructure);
          // A second QualifyingProperties is rejected before its contents are gathered.
          if (isQualifyingProperties && alreadyFoundQualifyingProperties) {
            // second occurrence - illegal
            LOG.warning("found second qualifying properties element, expecting only one");

            final SignatureException signatureException = new SignatureException(new MarshalException(
              "found second xades:QualifyingProperties element targeting the same ds:Signature, this is not in accordance with 6.3 of XAdES specification"));
            LOG.throwing(CLASS_NAME, COLLECT_QUALIFIED_PROPERTIES_METHOD_NAME, signatureException);
            throw signatureException;
          }
          alreadyFoundQualifyingProperties |= isQualifyingProperties;

          // The gathering call may throw after adding some nodes. The list is local to this
          // method, so the caller never sees a partial result.
          if (isQualifyingProperties) {
            // xades:QualifyingProperties found, dig through that DOM structure
            final boolean foundSignedProperties =
              QualifiedPropertiesUtil.gatherQualifiedPropertiesFromStructure(p_signature,
                domStructure, collectedQualifiedProperties);

            if (foundSignedProperties && alreadyFoundSignedProperties) {
              // we've found another xades:SignedProperties, we should be finding only one
              LOG.warning("found second signed properties element, expecting only one");

              final SignatureException signatureException = new SignatureException(new MarshalException(
                "found second xades:SignedProperties element targeting the same ds:Signature, this is not in accordance with 6.3 of XAdES specification"));
              LOG.throwing(CLASS_NAME, COLLECT_QUALIFIED_PROPERTIES_METHOD_NAME, signatureException);
              throw signatureException;
            }
            // remember whether signed properties were found, a second one is lethal
            alreadyFoundSignedProperties |= foundSignedProperties;
          }

        }

      }

    }

    LOG.exiting(CLASS_NAME, COLLECT_QUALIFIED_PROPERTIES_METHOD_NAME, collectedQualifiedProperties);
    return collectedQualifiedProperties;
  }

  /**
   * Collects the given p_signature's xades:SignedProperties nodes (the elements, their descendants and attributes) to
   * the given p_collectedNodes list and returns the Id of the found xades:SignedProperties.
   * @param p_signature whose xades:SignedProperties subnodes are to be collected into the p_collectedNodes list
   * @param p_collectedNodes where the xades:SignedProperties nodes will be added (if any exist)
   * @return id of the found xades:SignedProperties element, or null if none was found
   * @throws SignatureException if multiple xades:QualifyingProperties target the given p_signature
   * @throws IllegalStateException if the DOM implementation does not support traversal
   */
  public static String collectSignedPropertiesNodes(final XMLSignature p_signature,
                                                    final List<Node> p_collectedNodes) {
    // Unlike collectQualifiedProperties, this path does not check that a ds:Reference covers the
    // SignedProperties, and it does not check which children it holds; it only collects nodes.
    // p_collectedNodes is appended to, never cleared, and it keeps whatever was added before an
    // exception.
    LOG.entering(CLASS_NAME, "collectSignedPropertiesNodes",
      new Object[] {p_signature, p_collectedNodes});

    boolean alreadyFoundQualifyingProperties = false;
    final List<XMLObject> objects = p_signature.getObjects();

    String signedPropertiesId = null;

    for (final XMLObject object : objects) {

      final List<XMLStructure> content = object.getContent();
      for (final XMLStructure structure : content) {
        LOG.log(Level.FINE, "examining structure {0} from object {1}", new Object[] {
          structure, object
        });

        if (structure instanceof DOMStructure) {

          final DOMStructure domStructure = (DOMStructure) structure;
          final boolean isQualifyingProperties =
            QualifiedPropertiesUtil.isQualifyingPropertiesElement(p_signature, domStructure);
          if (isQualifyingProperties && alreadyFoundQualifyingProperties) {
            // second occurrence - illegal
            LOG.warning("found second qualifying properties element, expecting only one");

            final SignatureException signatureException = new SignatureException(new MarshalException(
              "found second xades:QualifyingProperties element targeting the same ds:Signature, this is not in accordance with 6.3 of XAdES specification"));
            LOG.throwing(CLASS_NAME, "collectSignedPropertiesNodes", signatureException);
            throw signatureException;
          }
          alreadyFoundQualifyingProperties |= isQualifyingProperties;

          // Only one QualifyingProperties can reach this point, because a second one throws above.
          // Its SignedProperties Id becomes the return value.
          if (isQualifyingProperties) {
            // xades:QualifyingProperties found, gather signed properties
            signedPropertiesId =
              QualifiedPropertiesUtil.gatherAllSignedPropertyNodesFromStructure(domStructure, p_collectedNodes);
          }

        } // end if (is DOM structure?)

      }

    }

    LOG.exiting(CLASS_NAME, "collectSignedPropertiesNodes", signedPropertiesId);
    return signedPropertiesId;
  }

  /**
   * Adds every xades:SignedProperties element of the xades:QualifyingProperties held by the given p_domStructure,
   * together with all of its descendants and all of their attributes, to the given p_collectedNodes list.
   * @param p_domStructure holding the xades:QualifyingProperties element
   * @param p_collectedNodes where the nodes are collected to
   * @return Id of the first (in document order) xades:SignedProperties element, or null if there is none
   * @throws IllegalStateException if the DOM implementation does not support traversal
   */
  protected static String gatherAllSignedPropertyNodesFromStructure(final DOMStructure p_domStructure,
                                                                    final List<Node> p_collectedNodes) {
    LOG.entering(CLASS_NAME, "gatherAllSignedPropertyNodesFromStructure",
      new Object[] {p_domStructure, p_collectedNodes});

    final Node qualifyingProperties = p_domStructure.getNode();
    final NodeList childrenOfQualifyingProperties = qualifyingProperties.getChildNodes();

    String signedPropertiesId = null;

    // Children are visited last to first. When several SignedProperties exist, the final
    // assignment of signedPropertiesId therefore comes from the first one in document order, while
    // their nodes are appended with the last element first.
    for (int i = childrenOfQualifyingProperties.getLength() - 1;
      i >= 0; i--) {

      final Node qualifyingPropertiesChild = childrenOfQualifyingProperties.item(i);

      if (QualifiedPropertiesUtil.isXadesElementNamed(qualifyingPropertiesChild, "SignedProperties")) {

        final Element signedProperties = (Element) qualifyingPropertiesChild;
        signedPropertiesId = signedProperties.getAttribute("Id");

        final Document document = signedProperties.getOwnerDocument();
        final DOMImplementation domImplementation = document.getImplementation();
        // The Document is cast to DocumentTraversal below. This check turns an implementation
        // without Traversal 2.0 into IllegalStateException rather than ClassCastException. It runs
        // only once a SignedProperties element has been found.
        if (!domImplementation.hasFeature("Traversal", "2.0")) {
          LOG.warning("given element's DOM implementation does not support traversal");

          final IllegalStateException illegalStateException =
            new IllegalStateException("given element's DOM implementation does not support traversal");
          LOG.throwing(CLASS_NAME, "gatherAllSignedPropertyNodesFromStructure", illegalStateException);
          throw illegalStateException;
        }

        // walk through the whole subtree of xades:SignedProperties
        final DocumentTraversal documentTraversal = (DocumentTraversal) document;
        // The walker is rooted at the SignedProperties element, uses SHOW_ALL and an accept-all
        // filter, and expands entity references. It yields every descendant in document order,
        // text and comment nodes included, and nextNode() returns null once the subtree is
        // exhausted.
        final TreeWalker treeWalker = documentTraversal.createTreeWalker(signedProperties, NodeFilter.SHOW_ALL,
          new NodeFilter() {
            public short acceptNode(final Node p_node) {
              return NodeFilter.FILTER_ACCEPT;
            }
          }, true);

        // nextNode() never returns the root itself, so the loop adds the root before the first
        // advance. For <SignedProperties Id="p1"><A/></SignedProperties> the list gains
        // SignedProperties, then its Id attribute, then A.
        Node node = signedProperties;
        do {
          LOG.log(Level.FINER, "adding node {0} to collected nodes", node);
          p_collectedNodes.add(node);

          // attributes aren't visited by the tree walker, add them separately
          final NamedNodeMap attributes = node.getAttributes();
          // getAttributes() is null for non-element nodes such as text. In a namespace-aware DOM,
          // xmlns declarations are attributes too and are collected with the rest.
          if (attributes != null) {
            final int length = attributes.getLength();
            for (int j = 0; j < length; j++) {
              p_collectedNodes.add(attributes.item(j));
            }
          }

          node = treeWalker.nextNode();
        } while (node != null);

      }

    }

    LOG.exiting(CLASS_NAME, "gatherAllSignedPropertyNodesFromStructure", signedPropertiesId);
    return signedPropertiesId;
  }

  /**
   * Gathers the properties of the xades:SignedProperties and xades:UnsignedProperties contained in the
   * xades:QualifyingProperties of the given p_structure, using {@link #gatherQualifiedPropertiesFromNode}. The
   * properties are collected into the given p_collectedQualifiedProperties list.
   * @param p_signature whose DOM structure is given
   * @param p_structure to gather qualifying properties from
   * @param p_collectedQualifiedProperties to collect properties to
   * @return whether we've processed xades:SignedProperties
   * @throws SignatureException if the xades:SignedProperties isn't properly referenced by the given p_signature or
   * unsupported properties are found in the given p_structure
   */
  @SuppressWarnings(UNCHECKED_PMD_IS_BORING)
  protected static boolean gatherQualifiedPropertiesFromStructure(final XMLSignature p_signature,
                                                                  final DOMStructure p_structure,
                                                                  final List<Node> p_collectedQualifiedProperties) {
    // Children other than SignedProperties and UnsignedProperties, whitespace text included, are
    // ignored here. Children are walked last to first, so with SignedProperties placed before
    // UnsignedProperties, the UnsignedProperties contents are collected first.
    LOG.entering(CLASS_NAME, "gatherQualifiedPropertiesFromStructure",
      new Object[] {p_signature, p_structure, p_collectedQualifiedProperties});

    boolean foundSignedProperties = false;

    final Node qualifyingProperties = p_structure.getNode();
    final NodeList childrenOfQualifyingProperties = qualifyingProperties.getChildNodes();
    for (int i = childrenOfQualifyingProperties.getLength() - 1;
      i >= 0; i--) {

      final Node qualifyingPropertiesChild = childrenOfQualifyingProperties.item(i);

      if (QualifiedPropertiesUtil.isXadesElementNamed(qualifyingPropertiesChild, "SignedProperties")) {

        // xades:SignedProperties
        foundSignedProperties = true;
        // The reference check runs before collection, so a SignedProperties without a matching
        // ds:Reference contributes no nodes. An UnsignedProperties that follows it in the document
        // has already been collected by then.
        QualifiedPropertiesUtil.checkThatSignedPropertiesIsSigned(p_signature, qualifyingPropertiesChild);
        QualifiedPropertiesUtil.gatherQualifiedPropertiesFromNode(qualifyingPropertiesChild,
          p_collectedQualifiedProperties);

      } else if (QualifiedPropertiesUtil.isXadesElementNamed(qualifyingPropertiesChild,
        "UnsignedProperties")) {

        // xades:UnsignedProperties
        QualifiedPropertiesUtil.gatherQualifiedPropertiesFromNode(qualifyingPropertiesChild,
          p_collectedQualifiedProperties);

      }

    }

    LOG.exiting(CLASS_NAME, "gatherQualifiedPropertiesFromStructure", foundSignedProperties);
    return foundSignedProperties;
  }

  /**
   * Collects properties of the given p_node to the given p_collectedQualifiedProperties {@link List} while performing
   * appropriate cheks for conformance with XAdES specification.
   * @param p_node whose properties to collect
   * @param p_collectedQualifiedProperties where to collect properties
   * @throws SignatureException if unsupported (xades) properties are found (specific to our implementation)
   */
  @SuppressWarnings(UNCHECKED_PMD_IS_BORING)
  protected static void gatherQualifiedPropertiesFromNode(final Node p_node,
                                                          final List<Node> p_collectedQualifiedProperties) {
    // Every child must be one of the four property containers. Any other child, including
    // whitespace text or a comment, throws.
    LOG.entering(CLASS_NAME, "gatherQualifiedPropertiesFromNode",
      new Object[] {p_node, p_collectedQualifiedProperties});

    final NodeList children = p_node.getChildNodes();
    for (int j = children.getLength() - 1; j >= 0; j--) {
      final Node child = children.item(j);

      if (QualifiedPropertiesUtil.isXadesElementNamed(child, "SignedSignatureProperties")
        || QualifiedPropertiesUtil.isXadesElementNamed(child, "SignedDataObjectProperties")
        || QualifiedPropertiesUtil.isXadesElementNamed(child, "UnsignedSignatureProperties")
        || QualifiedPropertiesUtil.isXadesElementNamed(child,
        "UnsignedDataObjectProperties")) {

        // valid qualifying property, process its children
        final NodeList childNodes = child.getChildNodes();

        // Only the children of the container are added, not the container element itself.
        final Collection<Node> childNodesAsCollection = DomUtil.nodeListAsCollection(childNodes);
        LOG.log(Level.FINER, "adding all nodes in {0} to collected qualified properties", childNodesAsCollection);

        p_collectedQualifiedProperties.addAll(childNodesAsCollection);

      } else {

        LOG.log(Level.WARNING, "found unsupported qualifying property: {0}", child);
        final SignatureException signatureException = new SignatureException(new MarshalException(new StringBuilder(
          "found unsupported qualifying property: ").append(child).toString()));
        LOG.throwing(CLASS_NAME, "gatherQualifiedPropertiesFromNode", signatureException);
        throw signatureException;

      }

    }

    LOG.exiting(CLASS_NAME, "gatherQualifiedPropertiesFromNode");
  }

  /**
   * Determines if the enclosed {@link Node} in the given {@link DOMStructure} is a xades:QualifyingProperties {@link
   * Element} targeting the given p_signature.
   * @param p_signature whose DOM structure is given
   * @param p_domStructure to be examined
   * @return whether it is xades:QualifyingProperties or not
   * @throws SignatureException if it is a xades:QualifyingProperties element without a Target attribute
   */
  protected static boolean isQualifyingPropertiesElement(final XMLSignature p_signature,
                                                         final DOMStructure p_domStructure) {
    // The Target must equal "#" followed by the signature's Id, exactly. An Id of "sig-1" matches
    // only the Target "#sig-1", not "sig-1" or "doc.xml#sig-1".
    LOG.entering(CLASS_NAME, "isQualifyingPropertiesElement",
      new Object[] {p_signature, p_domStructure});

    final Node node = p_domStructure.getNode();

    if (!QualifiedPropertiesUtil.isXadesElementNamed(node, "QualifyingProperties")) {
      LOG.exiting(CLASS_NAME, "isQualifyingPropertiesElement", false);
      return false;
    } else {

      // The element check above guarantees that getAttributes() is non-null here.
      final NamedNodeMap attributes = node.getAttributes();
      final Node target = attributes.getNamedItem("Target");

      // Target is mandatory attribute, if it is not set, this is an
      // invalid xades:QualifyingProperties element
      if (target == null) {
        final SignatureException signatureException = new SignatureException(new MarshalException(
          "xades:QualifyingProperties element has no Target attribute"));
        LOG.throwing(CLASS_NAME, "isQualifyingPropertiesElement", signatureException);
        throw signatureException;
      }
      final String targetValue = target.getTextContent();

      final String signatureId = p_signature.getId();

      // the xades:QualifyingProperties' Target's value references the ds:Signature's id
      // construct a version of signature id with prefix "#"
      final String signatureTarget = new StringBuilder("#").append(signatureId).toString();

      LOG.log(Level.FINE, "signature id is: ''{0}'', signature target value is: ''{1}''", new Object[] {
        signatureId, targetValue
      });

      final boolean ret = signatureTarget.equals(targetValue);
      LOG.exiting(CLASS_NAME, "isQualifyingPropertiesElement", ret);
      return ret;

    }

  }

  /**
   * Checks whether the given p_node is an xades:p_elementName (e.g. the 'QualifyingProperties' for
   * xades:QualifyingProperties) element.
   * @param p_node to examine
   * @param p_elementName to check against
   * @return whether it is an XAdES element
   */
  protected static boolean isXadesElementNamed(final Node p_node, final String p_elementName) {
    // Only the namespace and the local name are compared, so the prefix does not matter.
    // x:SignedProperties matches just as xades:SignedProperties does when x is bound to the same
    // namespace.
    LOG.entering(CLASS_NAME, IS_XADES_ELEMENT_NAMED_METHOD_NAME,
      new Object[] {p_node, p_elementName});

    // first check if namespace URI is XAdES
    if (!SignatureNamespaces.XADES_1_3_2.nodeBelongsToNamespace(p_node)) {
      LOG.log(Level.FINE, "given node ({0}) is not in XAdES namespace ({1})", new Object[] {
        p_node, SignatureNamespaces.XADES_1_3_2
      });
      LOG.exiting(CLASS_NAME, IS_XADES_ELEMENT_NAMED_METHOD_NAME, false);
      return false;
    }

    // namespace is OK, now check if node is Element
    if (!(p_node.getNodeType() == Node.ELEMENT_NODE)) { // NOPMD
      LOG.log(Level.FINE, "given node ({0}) is an element", p_node);
      LOG.exiting(CLASS_NAME, IS_XADES_ELEMENT_NAMED_METHOD_NAME, false);
      return false;
    }

    // node is element in XAdES namespace, check if name is node name
    final String nodeName = p_node.getLocalName();

    final boolean ret = p_elementName.equals(nodeName);
    LOG.exiting(CLASS_NAME, IS_XADES_ELEMENT_NAMED_METHOD_NAME, ret);
    return ret;
  }

  /**
   * Private constructor to prevent construction attempts.
   */
  private QualifiedPropertiesUtil() {
    // to prevent instantiation
  }

}
