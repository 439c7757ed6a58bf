/*
 * Signs the parts prepared by XmlSignatureBuilder. create() builds an XMLSignature with the
 * builder's current ids, signs it into the builder's DOMSignContext inside a privileged block,
 * then finds the inserted Signature element in the DOM and wraps it with the signature in a
 * DefaultSignature. The builder must have run build(), since the sign context comes from it.
 */
package net.dorlavan.pki.signature.xml;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

/**
 * Xml signature creator
 * 
 */
class XmlSignatureCreator extends AbstractSignatureBase 
	implements SignatureCreator {

	private static final String CREATE_METHOD_NAME = "create";
	private static final String CLASS_NAME = 
		XmlSignatureCreator.class.getName();
	private static final Logger LOG = Logger.getLogger( CLASS_NAME );		
	/**
	 * Key info to be used during signing
	 */
	private final KeyInfo m_keyInfo;
	/**
	 * Signed info to be used during signing
	 */
	private final SignedInfo m_signedInfo;
	/**
	 * Builder
	 */
	private final XmlSignatureBuilder m_builder;
	/**
	 * Objects to be signed
	 */
	private final XMLObject[] m_objects;	
	
	/**
	 * Creates new signature creator
	 * @param builder
	 * @param signedInfo
	 * @param keyInfo
	 * @param xmlObjects
	 */
	public XmlSignatureCreator( 
		final XmlSignatureBuilder builder, final SignedInfo signedInfo, 
		final KeyInfo keyInfo, final XMLObject[] xmlObjects ) {
		LOG.entering( CLASS_NAME, "<init>", new Object[]{
			builder, signedInfo, keyInfo, xmlObjects } );
		m_builder = builder;
		m_signedInfo = signedInfo;
		m_keyInfo = keyInfo;		
		// The array is cloned so the caller cannot change which objects are signed after
		// construction.
		m_objects = xmlObjects.clone();		
		LOG.exiting( CLASS_NAME, "<init>" );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Signature create() {
		LOG.entering( CLASS_NAME, CREATE_METHOD_NAME );
		// The context is taken from the builder at call time, so it is whatever the builder's
		// latest build() created.
		final XMLSignContext signatureContext = 
			m_builder.getSignContext();
		final XMLSignature xmlSignature = 
			AccessController.doPrivileged( new PrivilegedAction<XMLSignature>() {
				@Override
				public XMLSignature run() {
					// build() has made both ids unique within the target document.
					final XMLSignature signature = signatureFactory().newXMLSignature(
						m_signedInfo, m_keyInfo, Arrays.asList( m_objects ), 
						m_builder.getSignatureIdentifier(), m_builder.getSignatureValueIdentifier() );
					try {
						LOG.fine( "signing" );
						// Signing inserts the Signature element under the context's parent, before
						// its next sibling when one is set.
						signature.sign( signatureContext );
						LOG.fine( "successfully signed" );
					}
					catch( final MarshalException me ) {
						LOG.log( Level.WARNING, "caught MarshalException while trying to sign", me );
						final IllegalStateException ise = 
							new IllegalStateException( me );
						LOG.throwing( CLASS_NAME, CREATE_METHOD_NAME, ise );
						throw ise;
					}
					catch( final XMLSignatureException xse ) {
						LOG.log( Level.WARNING, "caught XMLSignatureException while trying to sign", 
							xse );
						final IllegalStateException ise = 
							new IllegalStateException( xse );
						LOG.throwing( CLASS_NAME, CREATE_METHOD_NAME, ise );
						throw ise;
					}
					return signature;
				}																				
			});
		// The inserted element is found from the insertion point: with a next sibling it sits
		// directly before that node, so its previous sibling is taken; without one it was
		// appended, so the parent's last child is taken.
		Node signatureElement = 
			( ( DOMSignContext )signatureContext ).getNextSibling();		
		if( signatureElement == null ) {
			final Node parent = 
				( ( DOMSignContext )signatureContext ).getParent();
			signatureElement = parent.getLastChild();
		}
		else {
			signatureElement = signatureElement.getPreviousSibling();
		}
		final DefaultSignature ret =
			new DefaultSignature( signatureElement, xmlSignature, XmlSignatureBuilder.DEFAULT_URI_DEREFERENCER );
		LOG.exiting( CLASS_NAME, CREATE_METHOD_NAME, ret );		
		return ret;
	}
		
}
