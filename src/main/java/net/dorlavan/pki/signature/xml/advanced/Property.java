package net.dorlavan.pki.signature.xml.advanced;

import java.io.Serializable;

/**
 * General properties applicable to {@link AdvancedSignature}.
 *
 *
 */
public interface Property extends Serializable {

	/**
	 * Names the property kind. The implementations shown return their simple class name, for
	 * example "DataObjectFormat".
	 */
	String getName();
}
