package net.dorlavan.pki.signature.xml.advanced;

import net.dorlavan.pki.signature.xml.advanced.xades.XadesAdvancedSignatureProfileBuilder;
import net.dorlavan.pki.signature.xml.validation.advanced.AdvancedSignatureValidatorBuilder;
import net.dorlavan.pki.signature.xml.validation.advanced.xades.XadesAdvancedSignatureValidatorBuilder;

/**
 * Xades signature factory.
 *
 *
 */
public final class AdvancedSignatureFactory {

	/**
	 * Returns {@link AdvancedSignatureProfileBuilder} for signing.
	 *
	 * @return profile to build.
	 */
	public static AdvancedSignatureProfileBuilder newAdvancedSignatureProfileBuilder() {
		// Every signing builder handed out is the XAdES implementation; callers only ever see the
		// interface.
		return new XadesAdvancedSignatureProfileBuilder();
	}

	/**
	 * Returns {@link AdvancedSignatureValidatorBuilder} for validation.
	 *
	 * @return validator to build.
	 */
	public static AdvancedSignatureValidatorBuilder newAdvancedSignatureValidatorBuilder() {
		return new XadesAdvancedSignatureValidatorBuilder();
	}

	/**
	 * The private constructor keeps this class to its static factory methods, so it is never
	 * instantiated.
	 */
	private AdvancedSignatureFactory() {
		// factory class
	}

}
