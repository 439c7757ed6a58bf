/*
 * Collects what an XML signature needs (references, DOM objects to embed, signer certificate and
 * chain, signature ids, URI dereferencer, optional advanced profile) and turns it into an
 * XmlSignatureCreator. build() needs at least one reference. It makes both ids unique within the
 * target document, runs the profile, then assembles SignedInfo, KeyInfo, a DOMSignContext and the
 * XMLObject array. The builder also acts as the SignatureContext given to the profile, exposing
 * ids, document, objects and URI dereferencing. The sign context exists only after build(), so
 * getSignContext() and the context branch of dereference() depend on build() having run.
 */
package net.dorlavan.pki.signature.xml;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import net.dorlavan.pki.signature.xml.advanced.AdvancedSignatureProfile;
import net.dorlavan.pki.signature.xml.util.UrlUriDereferencer;
import net.dorlavan.pki.util.Algorithms;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Xml signature builder
 * 
 */
class XmlSignatureBuilder extends AbstractSignatureBuilder 
	implements SignatureBuilder, SignatureContext {
	
	private static final String CLASS_NAME = XmlSignatureBuilder.class.getName();
	private static final Logger LOG = Logger.getLogger( CLASS_NAME );	
	/**
	 * Default uri dereferencer (UrlUriDereferencer class)
	 */
	protected static final URIDereferencer DEFAULT_URI_DEREFERENCER = 
		new UrlUriDereferencer();
	/**
	 * Default signature id
	 */
	private static final String DEFAULT_SIGNATURE_ID = "Signature-ID";
	/**
	 * Default signature value id
	 */
	private static final String DEFAULT_SIGNATURE_VALUE_ID = "SignatureValue-ID";	
	/**
	 * Given references
	 */
	private final List<javax.xml.crypto.dsig.Reference> m_references =
		new ArrayList<javax.xml.crypto.dsig.Reference>();
	/**
	 * Given objects as d-o-m structures
	 */
	private final List<DOMStructure> m_objects = 
		new ArrayList<DOMStructure>();		
	/**
	 * Signing key
	 */
	private final Key m_signingKey;			
	/**
	 * Signer certificate
	 */
	private X509Certificate m_signerCertificate;
	/**
	 * Signature id
	 */
	private String m_signatureId = DEFAULT_SIGNATURE_ID;
	/**
	 * Signature value id
	 */
	private String m_signatureValueId = DEFAULT_SIGNATURE_VALUE_ID;
	/**
	 * Certificate chain
	 */
	private X509Certificate[] m_certificateChain;
	/**
	 * Signature context of this builder
	 */
	private XMLSignContext m_signatureContext;
	/**
	 * Uri dereferencer to be used during building/signing
	 */
	private URIDereferencer m_uriDereferencer;
	/**
	 * Advanced signature profile
	 */
	private AdvancedSignatureProfile m_advancedProfile;
	/**
	 * Object identifier (used if one given)
	 */
	private String m_objectId;
	/**
	 * Object mime type
	 */
	private String m_objectMimeType;
	/**
	 * Object encoding
	 */
	private String m_objectEncoding;	
	
	/**
	 * Creates new xml signature builder
	 * @param p_signingKey needed
	 */
	XmlSignatureBuilder( final Key p_signingKey ) {
		// Canonicalization is fixed to exclusive-with-comments. The signature method is derived
		// from the key only when one is given, so a null key leaves the method the superclass
		// already holds.
		super( CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS );
		LOG.entering( CLASS_NAME, "<init>", "[signing key]" );		
		if( p_signingKey != null ) {
			final SignatureMethod signatureMethod =
				Algorithms.signatureMethodFor( p_signingKey );
			LOG.log( Level.FINE, 
				"based upon key signature method is automaticaly selected " 
					+ "to be: {0}", signatureMethod );
			// Only the algorithm URI of the chosen SignatureMethod is kept; the superclass
			// rebuilds the method object from it when build() asks for signatureMethod().
			withSignatureMethod( signatureMethod.getAlgorithm() );
		}
		// The key may be null here; it is handed unchanged to the DOMSignContext created in
		// build().
		m_signingKey = p_signingKey;	
		LOG.exiting( CLASS_NAME, "<init>" );
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder addObject( final Element object ) {		
		LOG.entering( CLASS_NAME, "addObject", object );		
		// Every added element becomes content of one single XMLObject in build(), so all of them
		// share the same object id, mime type and encoding.
		final DOMStructure objectToAdd = 
			new DOMStructure( object );
		m_objects.add( objectToAdd );		
		LOG.exiting( CLASS_NAME, "addObject" );
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder addReference( final Reference reference ) {		
		LOG.entering( CLASS_NAME, "addReference", reference );
		// Only a DefaultReference can be unwrapped into the javax.xml.crypto.dsig.Reference that
		// newSignedInfo needs; a null argument also fails this instanceof test and gets the same
		// exception.
		if( ! ( reference instanceof DefaultReference ) ) {
			final IllegalArgumentException iae = 
				new IllegalArgumentException( "expecting only DefaultReference type given for " 
					+ "reference argument; got: " + reference );
			LOG.throwing( CLASS_NAME, "addReference", iae );
			throw iae;
		}
		final DefaultReference defaultReference = 
			( DefaultReference )reference;
		final javax.xml.crypto.dsig.Reference referenceToAdd =
			defaultReference.getReference();
		// References keep insertion order, which becomes their order inside SignedInfo.
		m_references.add( referenceToAdd );
		LOG.exiting( CLASS_NAME, "addReference" );
		return this;
	}

	/**
	 * Applies the advanced signature profile, if one is set
	 */
	protected void advanceSignature() {
		LOG.entering( CLASS_NAME, "advanceSignature" );
		if( m_advancedProfile != null ) {
			// The builder is passed in both positions because it implements both SignatureBuilder
			// and SignatureContext. This runs from build() before SignedInfo is created, so any
			// reference or object the profile adds through the builder is still included.
			m_advancedProfile.advance( this, this );
		}
		LOG.exiting( CLASS_NAME, "advanceSignature" );
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder asChildOf( Node parent ) {
		LOG.entering( CLASS_NAME, "asChildOf", parent );
		// The parent stored here is the one read back by parent() in build() as the node the
		// Signature element is inserted under.
		parent( parent );
		LOG.exiting( CLASS_NAME, "asChildOf" );
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 * @throws IllegalArgumentException in case no references were given
	 * to this builder
	 */
	@Override
	public SignatureCreator build() {		
		LOG.entering( CLASS_NAME, "build" );
		// A SignedInfo without references cannot be produced, so this fails before any ids are
		// changed or the profile runs.
		if( m_references.isEmpty() ) {
			final IllegalArgumentException iae =
				new IllegalArgumentException( "specify at least one reference" );
			LOG.throwing( CLASS_NAME, "build", iae );
			throw iae;
		}
		// The requested ids are made unique within the target document before the profile runs,
		// so that what the profile refers to (the QualifyingProperties Target) is the id the
		// signature gets. Written back so the getters report the ids actually used.
		final Document doc = getSignatureDocument();
		withSignatureIdentifier( DomUtil.uniqueIdentifierWithin( doc, m_signatureId ) );
		withSignatureValueIdentifier( DomUtil.uniqueIdentifierWithin( doc, m_signatureValueId ) );
		// Runs after the ids are final and before SignedInfo and the XMLObject array are
		// assembled, so the profile sees the ids the signature will carry and its additions land
		// in the signature.
		advanceSignature();
		final SignedInfo signedInfo =
			signatureFactory().newSignedInfo( canonicalizationMethod(),
				signatureMethod(), m_references );
		LOG.fine( "created signedInfo" );
		final KeyInfo keyInfo = 
			createKeyInfo();
		LOG.fine( "created keyInfo" );					
		// The context is created only here, so getSignContext() returns null before build().
		// Calling build() again replaces it, and an earlier creator reads the newer context
		// because it fetches it from this builder inside create().
		m_signatureContext = new DOMSignContext( m_signingKey, parent() );
		// Maps the XML-DSig namespace URI to the prefix from SignatureNamespaces, so the generated
		// signature elements are written with that prefix.
		m_signatureContext.putNamespacePrefix
			( SignatureNamespaces.XML_DSIG.uri(), SignatureNamespaces.XML_DSIG.prefix() );
		// Without a custom dereferencer the context's own dereferencer stays unset, which makes
		// dereference() fall through to the shared default.
		if( m_uriDereferencer != null ) {
			LOG.fine( "was given uri dereferencer, will set it on signature context" );
			m_signatureContext.setURIDereferencer( m_uriDereferencer );
		}
		LOG.fine( "created signature context" );
		XMLObject[] xmlObjects = 
			new XMLObject[]{};
		// Zero added objects give an empty array; any number of them give exactly one XMLObject,
		// e.g. three addObject calls yield an array of length 1.
		if( !m_objects.isEmpty() ) {
			xmlObjects = new XMLObject[]{
				signatureFactory().newXMLObject( 
					m_objects, m_objectId, m_objectMimeType, m_objectEncoding )
			};
		}		
		LOG.log( Level.FINE, "created {0} xmlObjects", 
			new Object[] { xmlObjects.length } );
		final XmlSignatureCreator ret = 
			new XmlSignatureCreator(this, signedInfo, keyInfo, xmlObjects );
		LOG.exiting( CLASS_NAME, "build", ret );
		return ret;
	}	
	
	/**
	 * Creates keyInfo or null
	 * @return key info
	 */
	protected KeyInfo createKeyInfo() {
		LOG.entering( CLASS_NAME, "createKeyInfo" );
		// Capacity 2 matches the at most two X509Data entries added below.
		final List<X509Data> x509Data = 
			new ArrayList<X509Data>( 2 );
		// A null signer certificate is skipped, so only the chain, if any, is included.
		if( m_signerCertificate != null ) {
			LOG.fine( "added signer certificate to keyInfo" );
			final X509Data signerCertificateX509Data = 
				keyInfoFactory().newX509Data( 
					Collections.singletonList( m_signerCertificate ) );
			x509Data.add( signerCertificateX509Data );
		}
		// The chain goes into a separate X509Data after the signer's; a signer certificate that is
		// also in the chain appears in both.
		if( m_certificateChain != null && 
				m_certificateChain.length != 0 ) {
			LOG.fine( "added certificate chain to keyInfo" );
			final X509Data certificateChainX509Data = 
				keyInfoFactory().newX509Data( Arrays.asList( m_certificateChain ) );
			x509Data.add( certificateChainX509Data );
		}
		// With neither a signer certificate nor a non-empty chain, null is returned instead of an
		// empty KeyInfo.
		if( x509Data.isEmpty() ) {
			LOG.exiting( CLASS_NAME, "createKeyInfo", null );
			return null;
		}
		final KeyInfo ret = 
			keyInfoFactory().newKeyInfo( x509Data );
		LOG.exiting( CLASS_NAME, "createKeyInfo", ret );
		return ret;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DigestMethod defaultDigestMethod() {
		LOG.entering( CLASS_NAME, "defaultDigestMethod" );
		final DigestMethod ret =
			digestMethod( DigestMethod.SHA256 );
		LOG.exiting( CLASS_NAME, "defaultDigestMethod", ret );
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Data dereference( final URIReference uriReference ) 
			throws URIReferenceException {
		LOG.entering( CLASS_NAME, "dereference", uriReference );		
		// Dereferencer priority is: the one given to the builder, then one already on the sign
		// context, then the shared UrlUriDereferencer. Since build() copies the builder's
		// dereferencer onto the context, the middle branch is reached only when the context's
		// dereferencer was set elsewhere, for example through getSignContext().
		final boolean hasCustomDereferencer = 
			m_uriDereferencer != null;
		final boolean contextHasDereferencer = 
			m_signatureContext != null && m_signatureContext.getURIDereferencer() != null;
		final URIDereferencer useDereferencer; 
		if( hasCustomDereferencer ) {
			LOG.finer( "using custom dereferencer given in build" );
			useDereferencer = m_uriDereferencer;
		}
		else if( contextHasDereferencer ) {
			LOG.finer( "using context dereferencer" );
			useDereferencer = m_signatureContext.getURIDereferencer();
		}
		else {
			LOG.finer( "using default dereferencer" );			
			useDereferencer = DEFAULT_URI_DEREFERENCER;
		}
		final Data ret = 
			useDereferencer.dereference( uriReference, m_signatureContext );
		LOG.exiting( CLASS_NAME, "dereference", ret );
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element[] getObjects() {
		LOG.entering( CLASS_NAME, "getObjects" );
		// Elements come back in the order they were added; the cast holds because every
		// DOMStructure was created from an Element in addObject.
		final Element[] ret = new Element[ m_objects.size() ];
		int count = 0;
		for( DOMStructure structure : m_objects ) {
			ret[count++] = ( Element )structure.getNode();
		}
		LOG.exiting( CLASS_NAME, "getObjects", ret );
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document getSignatureDocument() {
		LOG.entering( CLASS_NAME, "getSignatureDocument" );
		final Document ret = document();
		LOG.exiting( CLASS_NAME, "getSignatureDocument", ret );
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSignatureIdentifier() {
		LOG.entering( CLASS_NAME, "getSignatureIdentifier" );
		LOG.exiting( CLASS_NAME, "getSignatureIdentifier", m_signatureId );
		// Before build() this is the requested id; after build() it is the unique id actually
		// used.
		return m_signatureId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSignatureValueIdentifier() {
		LOG.entering( CLASS_NAME, "getSignatureValueIdentifier" );
		LOG.exiting( CLASS_NAME, "getSignatureValueIdentifier", m_signatureValueId );
		return m_signatureValueId;
	}

	/**
	 * {@inheritDoc}
	 */
	public XMLSignContext getSignContext() {
		LOG.entering( CLASS_NAME, "getSignContext" );
		LOG.exiting( CLASS_NAME, "getSignContext", m_signatureContext );
		return m_signatureContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public X509Certificate getSignerCertificate() {
		LOG.entering( CLASS_NAME, "getSignerCertificate" );
		LOG.exiting( CLASS_NAME, "getSignerCertificate", m_signerCertificate );
		return m_signerCertificate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder withAdvancedProfile( 
		final AdvancedSignatureProfile profile ) {
		LOG.entering( CLASS_NAME, "withAdvancedProfile", profile );
		m_advancedProfile = profile;
		LOG.exiting( CLASS_NAME, "withAdvancedProfile" );
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder withCertificates( 
		final X509Certificate signerCertificate, 
		final X509Certificate... certificateChain ) {
		LOG.entering( CLASS_NAME, "withCertificates", new Object[]{ 
			signerCertificate, certificateChain } );
		// Both values replace earlier ones rather than adding to them.
		m_signerCertificate = signerCertificate;
		// The varargs array is cloned so later changes to the caller's array do not reach the
		// builder; calling with no chain gives an empty array, which createKeyInfo skips.
		m_certificateChain = certificateChain.clone();
		LOG.exiting( CLASS_NAME, "withCertificates" );
		return this;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder withObjectEncoding( String encoding ) {
		LOG.entering( CLASS_NAME, "withObjectEncoding", encoding );
		m_objectEncoding = encoding;
		LOG.exiting( CLASS_NAME, "withObjectEncoding" );
		return this;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder withObjectId( String id ) {
		LOG.entering( CLASS_NAME, "withObjectId", id );
		m_objectId = id;
		LOG.exiting( CLASS_NAME, "withObjectId" );
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder withObjectMimeType( String mimeType ) {
		LOG.entering( CLASS_NAME, "withObjectMimeType", mimeType );
		m_objectMimeType = mimeType;
		LOG.exiting( CLASS_NAME, "withObjectMimeType" );
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder withSignatureIdentifier( String id ) {
		LOG.entering( CLASS_NAME, "withSignatureIdentifier", id );
		// build() overwrites this with the identifier it actually uses.
		m_signatureId = id;
		LOG.exiting( CLASS_NAME, "withSignatureIdentifier" );
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder withSignatureValueIdentifier( String id ) {
		LOG.entering( CLASS_NAME, "withSignatureValueIdentifier", id );
		// Like the signature id, build() overwrites this with the value made unique within the
		// target document.
		m_signatureValueId = id;
		LOG.exiting( CLASS_NAME, "withSignatureValueIdentifier" );
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SignatureBuilder withUriDereferencer( URIDereferencer uriDereferencer ) {
		LOG.entering( CLASS_NAME, "withUriDereferencer", uriDereferencer );
		// Passing null reverts dereference() and build() to the context or default dereferencer.
		m_uriDereferencer = uriDereferencer;		
		LOG.exiting( CLASS_NAME, "withUriDereferencer" );
		return this;
	}
	
}
