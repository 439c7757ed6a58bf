package net.dorlavan.pki.signature.xml.keyselection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import net.dorlavan.pki.signature.xml.SignatureException;
import net.dorlavan.pki.util.Handle;

/**
 * Utility operations related to the {@code KeyInfo} XML element.
 */
public final class KeyInfoUtil
{
	/**
	 * Not read anywhere in this class.
	 */
	private static final String GATHER_CERTIFICATES_FROM_X509_DATA_METHOD_NAME = "gatherCertificatesFromX509Data";
	
	private static final String CLASS_NAME = KeyInfoUtil.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);


	/**
	 * Remove from the given list all certificates not matching the given filter information
	 * @param p_certificates the list of certificates to filter
	 * @param p_issuerSerial the {@code X509IssuerSerial} filter
	 * @param p_subjectName the {@code X509SubjectName} filter
	 * @param p_subjectKeyIdentifier the {@code X509SKI} filter
	 */
	protected static void filterByRestrictions(
		final List<X509Certificate> p_certificates,
		final X509IssuerSerial p_issuerSerial,
		final String p_subjectName,
		final byte[] p_subjectKeyIdentifier
	)
	{
		// Null filters mean "no restriction". The list is pruned in place and keeps its original
		// order.
		LOG.entering(CLASS_NAME, "filterByRestrictions", new Object[] { p_certificates, p_issuerSerial, p_subjectName, p_subjectKeyIdentifier });

		// X509CertSelector and CertStore throw checked GeneralSecurityExceptions, so this
		// filtering runs as a callback handed to Handle.forGeneralSecurityException.
		Handle.Callback<Void, GeneralSecurityException> callback = new Handle.Callback<Void, GeneralSecurityException>()
		{
			@Override
			public Void perform()
				throws GeneralSecurityException
			{
				// A selector with no criteria set matches every certificate, so this pass removes
				// nothing when neither issuer/serial nor SKI is given.
				final X509CertSelector certSelector = new X509CertSelector();

				if (p_issuerSerial != null)
				{
					String issuerName = p_issuerSerial.getIssuerName();

					try
					{
						// An IOException means the name could not be parsed. It is rethrown as a
						// CertificateParsingException so that it fits the callback's
						// GeneralSecurityException signature.
						certSelector.setIssuer(issuerName);
					} catch (IOException e)
					{
						LOG.log(Level.WARNING, "unable to parse issuer name: ''{0}''", issuerName);
						CertificateParsingException certificateParsingException = new CertificateParsingException(
								"unable to parse issuer name, given: '" + issuerName + "'", e);
						LOG.throwing(CLASS_NAME, "filterByRestrictions", certificateParsingException);
						throw certificateParsingException;
					}

					// Issuer and serial are both set, so a certificate must match both, and any
					// SKI as well.
					BigInteger serialNumber = p_issuerSerial.getSerialNumber();
					certSelector.setSerialNumber(serialNumber);
				}

				if (p_subjectKeyIdentifier != null)
				{
					// The selector wants the identifier DER-encoded as an OCTET STRING.
					certSelector.setSubjectKeyIdentifier(derOctetString(p_subjectKeyIdentifier));
				}

				// The store is used only to evaluate the selector. Its result decides membership,
				// while removal happens on the caller's list so that order is preserved.
				final CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(p_certificates));
				final Collection<? extends Certificate> selected = certStore.getCertificates(certSelector);

				for (final Iterator<X509Certificate> i = p_certificates.iterator(); i.hasNext();)
				{
					X509Certificate certificate = i.next();

					// Membership relies on Certificate.equals, which compares encoded forms.
					if (!selected.contains(certificate))
					{
						LOG.log(Level.FINE, "removing certificate: {0}", certificate);
						// Removing through the iterator avoids a ConcurrentModificationException
						// on the list being walked.
						i.remove();
					}
				}

				return null; // this is to morph anonymous class to Callback<Void>
			}
		};

		Handle.forGeneralSecurityException(callback);
		// Subject name is checked separately, after the selector pass.
		filterBySubjectName(p_certificates, p_subjectName);

		LOG.exiting(CLASS_NAME, "filterByRestrictions");
	}

	/**
	 * Filter the list of certificates by their subject name
	 * @param p_certificates the list of certificates to filter
	 * @param p_subjectName the filter
	 */
	private static void filterBySubjectName(final List<X509Certificate> p_certificates, final String p_subjectName)
	{
		LOG.entering(CLASS_NAME, "filterBySubjectName", new Object[] { p_certificates, p_subjectName });

		// A null subject name leaves the list untouched.
		if (p_subjectName != null)
		{
			for (final Iterator<X509Certificate> i = p_certificates.iterator(); i.hasNext();)
			{
				final X509Certificate certificate = i.next();
				final X500Principal subject = certificate.getSubjectX500Principal();

				// The name is in RFC 2253 form; X500Principal compares the canonical forms, so a
				// filter naming the same subject with different spacing or case keeps the
				// certificate.
				if (!subject.equals(new X500Principal(p_subjectName)))
				{
					LOG.log(Level.FINE, "removing certificate: {0}", certificate);
					i.remove();
				}
			}
		}

		LOG.exiting(CLASS_NAME, "filterBySubjectName");
	}

	/**
	 * Return all certificates from the given {@code KeyInfo} element.
	 * 
	 * @param p_keyInfo the {@code KeyInfo} in which to look for certificates
	 * @return the list of certificates ({@link X509Certificate} objects)
	 */
	public static X509Certificate[] gatherCertificatesFromKeyInfo(final KeyInfo p_keyInfo)
	{
		LOG.entering(CLASS_NAME, "gatherCertificatesFromKeyInfo", p_keyInfo);

		final List<XMLStructure> keyInfoContent = p_keyInfo.getContent();
		final List<X509Certificate> certificates = new ArrayList<X509Certificate>();

		for (XMLStructure xmlStructure : keyInfoContent)
		{
			// Only X509Data children contribute. KeyValue, RetrievalMethod and other content is
			// ignored. Each X509Data is filtered by its own restrictions only.
			if (xmlStructure instanceof X509Data)
			{
				X509Data x509Data = (X509Data) xmlStructure;
				// Certificates are appended in document order. A KeyInfo without X509Data yields
				// an empty array.
				List<X509Certificate> certificatesFromX509Data = Arrays.asList(gatherCertificatesFromX509Data(x509Data));
				certificates.addAll(certificatesFromX509Data);
			}
		}

		X509Certificate[] ret = certificates.toArray(new X509Certificate[certificates.size()]);
		LOG.exiting(CLASS_NAME, "gatherCertificatesFromKeyInfo", ret);
		return ret;
	}

	/**
	 * Return all certificates from the given {@code X509Data} element that match
	 * the {@code X509IssuerSerial}, {@code X509SubjectName} and {@code X509SKI}
	 * restrictions found in the same element, in their original order. Each
	 * restriction may be present at most once.
	 */
	public static X509Certificate[] gatherCertificatesFromX509Data(final X509Data p_x509Data)
	{
		LOG.entering(CLASS_NAME, GATHER_CERTIFICATES_FROM_X509_DATA_METHOD_NAME, p_x509Data);

		final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		final List<?> data = p_x509Data.getContent();

		X509IssuerSerial issuerSerial = null;
		String subjectName = null;
		byte[] subjectKeyIdentifier = null;

		// Content that is none of the four handled types, such as a CRL or an XMLStructure, is
		// silently skipped.
		for (Object obj : data)
		{
			if (obj instanceof X509Certificate)
			{
				final X509Certificate cert = (X509Certificate) obj;
				certificates.add(cert);
			}

			if (obj instanceof X509IssuerSerial)
			{
				// A second restriction of the same kind is rejected rather than overriding the
				// first.
				if (issuerSerial != null)
				{
					LOG.warning("found more than one X509IssuerSerial element within the same X509Data element");
					SignatureException signatureException = new SignatureException(new MarshalException(
							"found multiple ds:X509IssuerSerial elements within the same ds:X509Data element"));
					LOG.throwing(CLASS_NAME, GATHER_CERTIFICATES_FROM_X509_DATA_METHOD_NAME, signatureException);
					throw signatureException;
				}

				issuerSerial = (X509IssuerSerial) obj;
			}

			// In X509Data content a String is the X509SubjectName.
			if (obj instanceof String)
			{
				if (subjectName != null)
				{
					LOG.warning("found more than one X509SubjectName element within the same X509Data element");
					SignatureException signatureException = new SignatureException(new MarshalException(
							"found multiple ds:X509SubjectName elements within the same ds:X509Data element"));
					LOG.throwing(CLASS_NAME, GATHER_CERTIFICATES_FROM_X509_DATA_METHOD_NAME, signatureException);
					throw signatureException;
				}

				subjectName = (String) obj;
			}

			// In X509Data content a byte array is the X509SKI value.
			if (obj instanceof byte[])
			{
				if (subjectKeyIdentifier != null)
				{
					LOG.warning("found more than one X509SKI element within the same X509Data element");
					SignatureException signatureException = new SignatureException(new MarshalException(
							"found multiple ds:X509SKI elements within the same ds:X509Data element"));
					LOG.throwing(CLASS_NAME, GATHER_CERTIFICATES_FROM_X509_DATA_METHOD_NAME, signatureException);
					throw signatureException;
				}

				subjectKeyIdentifier = (byte[]) obj;
			}
		}

		// Restrictions are applied after all content is read, so their position relative to the
		// certificates in the XML does not matter. Without certificates the result is empty
		// regardless.
		filterByRestrictions(certificates, issuerSerial, subjectName, subjectKeyIdentifier);

		final X509Certificate[] ret = certificates.toArray(new X509Certificate[certificates.size()]);
		LOG.exiting(CLASS_NAME, GATHER_CERTIFICATES_FROM_X509_DATA_METHOD_NAME, ret);
		return ret;
	}

	private static byte[] derOctetString(final byte[] p_content)
	{
		final ByteArrayOutputStream ret = new ByteArrayOutputStream();
		ret.write(0x04);
		if (p_content.length < 0x80)
		{
			ret.write(p_content.length);
		} else
		{
			final byte[] length = BigInteger.valueOf(p_content.length).toByteArray();
			final int start = length[0] == 0 ? 1 : 0;
			ret.write(0x80 | (length.length - start));
			ret.write(length, start, length.length - start);
		}
		ret.write(p_content, 0, p_content.length);
		return ret.toByteArray();
	}

	/**
	 * Restrict creation.
	 */
	private KeyInfoUtil()
	{
	}
}
