/*
 * Turns a RetrievalMethod into keys for a selector context by dereferencing its URI through the
 * crypto context and branching on the data returned. Octet data typed as a raw X509 certificate is
 * parsed into a certificate, and its public key is added together with the certificate. Node set
 * data is walked for its topmost DSAKeyValue, RSAKeyValue or X509Data elements. Each of these is
 * wrapped in a fresh KeyInfo, unmarshalled with the inherited key info factory and handed back to
 * the selector context. A failed dereference, an unsupported type or element, or any other kind of
 * data ends in a SignatureException wrapping a MarshalException.
 */
package net.dorlavan.pki.signature.xml.keyselection;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

import net.dorlavan.pki.signature.xml.AbstractSignatureBase;
import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.signature.xml.SignatureNamespaces;
import net.dorlavan.pki.util.Handle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves key from {@code RetrievalMethod} element. Supported are raw X509
 * certificates and dereferenced {@code DSAKeyValue}, {@code RSAKeyValue} and
 * {@code X509Data} nodes.
 */
final class RetrievalMethodKeyResolver
	extends AbstractSignatureBase
	implements KeyResolver
{
	private static final String RESOLVE_FROM_NODE_SET_DATA_METHOD_NAME = "resolveFromNodeSetData";
	private static final String RESOLVE_FROM_METHOD_NAME = "resolveFrom";
	private static final String IS_EQUAL_TO_ANY_OF_METHOD_NAME = "isEqualToAnyOf";

	/**
	 * Reads one X.509 certificate from the dereferenced octet stream and adds its public key, with
	 * the certificate as additional data, to the selector context.
	 */
	private static final class ExtractCertificateAndPublicKey
		implements Handle.Callback<Void, GeneralSecurityException>
	{
		private final KeyInfoKeySelector.KeySelectorContext m_selectorContext;
		private final OctetStreamData m_dataStream;

		/**
		 * Constructor for {@link ExtractCertificateAndPublicKey}
		 * @param p_selectorContext selector context to associate with the (public)
		 * key
		 * @param p_dataStream input stream 
		 */
		public ExtractCertificateAndPublicKey(KeyInfoKeySelector.KeySelectorContext p_selectorContext, OctetStreamData p_dataStream)
		{
			m_selectorContext = p_selectorContext;
			m_dataStream = p_dataStream;
		}

		@Override
		public Void perform()
			throws GeneralSecurityException
		{
			final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			final InputStream stream = m_dataStream.getOctetStream();
			// generateCertificate parses a single certificate from the stream. Unreadable data
			// raises a CertificateException, which is a GeneralSecurityException and so fits the
			// callback's declared exception type.
			final Certificate certificate = certificateFactory.generateCertificate(stream);
			final PublicKey publicKey = certificate.getPublicKey();
			LOG.log(Level.FINE, "added public key {0} and certificate {1}", new Object[] { publicKey, certificate });
			m_selectorContext.addKeyWithAdditionalData(publicKey, certificate);
			return null; // nothing to return
		}
	}

	private static final String CLASS_NAME = RetrievalMethodKeyResolver.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * These strings are used twice: to check RetrievalMethod's Type attribute, and in
	 * resolveFromNodeSetData to check an element's namespace URI joined directly to its local
	 * name.
	 */
	private static final String RAW_CERTIFICATE_TYPE = SignatureNamespaces.XML_DSIG.type("rawX509Certificate");
	private static final String DSA_KEY_VALUE_TYPE = SignatureNamespaces.XML_DSIG.type("DSAKeyValue");
	private static final String RSA_KEY_VALUE_TYPE = SignatureNamespaces.XML_DSIG.type("RSAKeyValue");
	private static final String X509_DATA_TYPE = SignatureNamespaces.XML_DSIG.type("X509Data");

	/**
	 * Returns true when p_obj equals at least one value. A null p_obj or an empty value list gives
	 * false at once, and a null value never matches because equals is called on p_obj. Example:
	 * (X509_DATA_TYPE, DSA_KEY_VALUE_TYPE, X509_DATA_TYPE) returns true at the second value.
	 */
	protected static boolean isEqualToAnyOf(final String p_obj, final String... p_values)
	{
		LOG.entering(CLASS_NAME, IS_EQUAL_TO_ANY_OF_METHOD_NAME, new Object[] { p_obj, p_values });

		if (p_obj == null || p_values.length == 0)
		{
			LOG.exiting(CLASS_NAME, IS_EQUAL_TO_ANY_OF_METHOD_NAME, false);
			return false;
		}

		for (final Object obj : p_values)
		{
			if (p_obj.equals(obj))
			{
				LOG.exiting(CLASS_NAME, IS_EQUAL_TO_ANY_OF_METHOD_NAME, true);
				return true;
			}
		}

		LOG.exiting(CLASS_NAME, IS_EQUAL_TO_ANY_OF_METHOD_NAME, false);
		return false;
	}

	@Override
	public void resolveFrom(
		final XMLStructure p_structure,
		final XMLCryptoContext p_context,
		final KeyInfoKeySelector.KeySelectorContext p_selectorContext
	)
	{
		LOG.entering(CLASS_NAME, RESOLVE_FROM_METHOD_NAME, new Object[] { p_structure, p_context, p_selectorContext });

		if (!(p_structure instanceof RetrievalMethod))
		{
			throw new IllegalArgumentException("expecting structure of RetrievalMethod type, given: " + p_structure);
		}

		final RetrievalMethod retrievalMethod = (RetrievalMethod) p_structure;
		Data data;

		try
		{
			// A URIReferenceException from dereferencing is logged and rethrown as a
			// SignatureException around a MarshalException.
			data = retrievalMethod.dereference(p_context);
		} catch (URIReferenceException e)
		{
			LOG.log(Level.WARNING, "unable to dereference retrieval method: {0}", retrievalMethod);
			SignatureException signatureException = new SignatureException(new MarshalException(e));
			LOG.throwing(CLASS_NAME, RESOLVE_FROM_METHOD_NAME, signatureException);
			throw signatureException;
		}

		final String type = retrievalMethod.getType();

		// Raw certificate bytes are accepted only when the Type attribute names
		// rawX509Certificate. Calling equals on the constant also covers a missing Type, so
		// untyped octet data falls through to the final else and is rejected.
		if (data instanceof OctetStreamData && RAW_CERTIFICATE_TYPE.equals(type))
		{
			final OctetStreamData dataStream = (OctetStreamData) data;
			resolveFromOctetDataStream(p_selectorContext, dataStream);
		} else if (data instanceof NodeSetData)
		{
			// Type, if given, must be DSA_KEY_VALUE_TYPE, RSA_KEY_VALUE_TYPE or X509_DATA_TYPE
			if (type == null || isEqualToAnyOf(type, DSA_KEY_VALUE_TYPE, RSA_KEY_VALUE_TYPE, X509_DATA_TYPE))
			{
				final NodeSetData nodes = (NodeSetData) data;
				resolveFromNodeSetData(p_selectorContext, nodes);
			} else
			{
				LOG.log(Level.WARNING, "unsupported KeyInfo type found in retrieval: {0}", type);
				SignatureException signatureException = new SignatureException(
						new MarshalException(new IllegalArgumentException("unsupported KeyInfo type found in retrieval: " + type)));
				LOG.throwing(CLASS_NAME, RESOLVE_FROM_METHOD_NAME, signatureException);
				throw signatureException;
			}
		} else
		{
			// Reached for octet data with a missing or different type, and for any Data that is
			// neither an octet stream nor a node set. The URI is read only to identify the
			// reference in the log and the message.
			final String uri = retrievalMethod.getURI();
			LOG.log(
					Level.WARNING,
					"no supported retrieval key info found, dereferenced data (type: ''{0}'', uri: ''{1}'') was neither node set data "
					+ "nor raw octet data containing X509 certificate",
					new Object[] { type, uri });
			SignatureException signatureException = new SignatureException(
					new MarshalException(new IllegalArgumentException("no supported retrieval key info found, dereferenced data (type: "
																			+ type
																			+ ", uri: "
																			+ uri
																			+ ") was neither node set data "
																			+ "nor raw octet data containing X509 certificate")));
			LOG.throwing(CLASS_NAME, RESOLVE_FROM_METHOD_NAME, signatureException);
			throw signatureException;
		}
	}

	/**
	 * Every topmost element in the set must be a DSAKeyValue, RSAKeyValue or X509Data element. Any
	 * other element fails the whole resolution; text and other non-element nodes are skipped.
	 */
	private void resolveFromNodeSetData(final KeyInfoKeySelector.KeySelectorContext p_selectorContext, final NodeSetData p_nodes)
	{
		LOG.entering(CLASS_NAME, RESOLVE_FROM_NODE_SET_DATA_METHOD_NAME, new Object[] { p_selectorContext, p_nodes });

		/*
		 * Parse NodeSetData from KeyInfo Reference (RetrievalMethod)
		 */
		Node top = null;
		// top holds the last accepted element. A node is skipped as nested only if it lies inside
		// that element, so this relies on the set yielding each element before its contents.
		// Example: DSAKeyValue, then its child P, then a sibling X509Data: DSAKeyValue is
		// accepted, P is skipped, and X509Data is accepted.
		for (final Iterator<Node> nodesIterator = p_nodes.iterator(); nodesIterator.hasNext();)
		{
			Node node = nodesIterator.next();
			// A dereferenced element comes with its attributes and descendants: only the topmost
			// elements of the set are key information.
			if (node.getNodeType() != Node.ELEMENT_NODE
					|| (top != null && (top.compareDocumentPosition(node) & Node.DOCUMENT_POSITION_CONTAINED_BY) != 0))
			{
				continue;
			}
			top = node;

			// Get a X509Data, KeyValue or other reference
			String namespaceURI = node.getNamespaceURI();
			String localName = node.getLocalName();
			// An element with no namespace gives the text null before its local name under Java
			// string concatenation, so it matches no supported type and fails below.
			String givenType = namespaceURI + localName;

			// Must be one of supported types
			if (!isEqualToAnyOf(givenType, DSA_KEY_VALUE_TYPE, RSA_KEY_VALUE_TYPE, X509_DATA_TYPE))
			{
				LOG.log(Level.WARNING, "given node ({0}) is not one of supported nodes ({1})",
						new Object[] { givenType, new String[] { DSA_KEY_VALUE_TYPE, RSA_KEY_VALUE_TYPE, X509_DATA_TYPE } });
				// One unsupported topmost element aborts the rest of the walk. Elements accepted
				// before it have already been passed to the selector context.
				SignatureException signatureException = new SignatureException(
						new MarshalException(new IllegalArgumentException("unsupported KeyInfo node found in retrieval: " + node)));
				LOG.throwing(CLASS_NAME, RESOLVE_FROM_NODE_SET_DATA_METHOD_NAME, signatureException);
				throw signatureException;
			}

			// Build a KeyInfo element
			Document doc = node.getOwnerDocument();
			// The wrapper is made in the node's own document so the clone can be appended without
			// importing it. Neither element is inserted into the tree, and cloning leaves the
			// original in place, since appendChild would otherwise move it.
			Element keyInfo = SignatureNamespaces.XML_DSIG.element(doc, "KeyInfo");

			// Insert a clone of the dereferenced node into the KeyInfo element
			Node clonedNode = node.cloneNode(true);

			// In XML DSig, X509Data is a direct child of KeyInfo, while DSAKeyValue and
			// RSAKeyValue must sit inside a KeyValue element.
			if (X509_DATA_TYPE.equals(givenType))
			{
				keyInfo.appendChild(clonedNode);
			} else
			{ // Append KeyValue
				Element keyValue = SignatureNamespaces.XML_DSIG.element(doc, "KeyValue");
				keyValue.appendChild(clonedNode);
				keyInfo.appendChild(keyValue);
			}

			// Wrapping the element as an XMLStructure lets the factory unmarshal it like any other
			// KeyInfo. A MarshalException from that step is wrapped unchanged in a
			// SignatureException.
			XMLStructure keyInfoStructure = new DOMStructure(keyInfo);

			KeyInfo unmarshalledKeyInfo;
			try
			{
				unmarshalledKeyInfo = keyInfoFactory().unmarshalKeyInfo(keyInfoStructure);
			} catch (MarshalException e)
			{
				LOG.warning("unable to unmarshal given key info");
				SignatureException signatureException = new SignatureException(e);
				LOG.throwing(CLASS_NAME, RESOLVE_FROM_NODE_SET_DATA_METHOD_NAME, signatureException);
				throw signatureException;
			}

			// recursive
			p_selectorContext.resolveFrom(unmarshalledKeyInfo);
		}

		LOG.exiting(CLASS_NAME, RESOLVE_FROM_NODE_SET_DATA_METHOD_NAME);
	}

	/**
	 * Parse raw certificate InputStream into certificate and add it, together
	 * with its public key, to the given selector context.
	 * 
	 * @param p_selectorContext the selector context to which to add the public key
	 * of the extracted certificate
	 * @param p_dataStream the data stream from which the certificate can be
	 * extracted
	 */
	private void resolveFromOctetDataStream(final KeyInfoKeySelector.KeySelectorContext p_selectorContext, final OctetStreamData p_dataStream)
	{
		LOG.entering(CLASS_NAME, "resolveFromOctetDataStream", new Object[] { p_selectorContext, p_dataStream });

		// Certificate parsing throws the checked GeneralSecurityException, which this method does
		// not declare. Handle.forGeneralSecurityException runs the callback in its place.
		final Handle.Callback<Void, GeneralSecurityException> callback = new ExtractCertificateAndPublicKey(p_selectorContext, p_dataStream);

		Handle.forGeneralSecurityException(callback);

		LOG.exiting(CLASS_NAME, "resolveFromOctetDataStream");
	}

	@Override
	public boolean supports(final XMLStructure p_structure)
	{
		// Matches exactly the structures resolveFrom accepts without an IllegalArgumentException.
		// Whether the dereferenced data is usable is only known once resolveFrom runs.
		return p_structure instanceof RetrievalMethod;
	}
}
