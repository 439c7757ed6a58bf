package net.dorlavan.pki.signature.xml.validation;

import net.dorlavan.pki.signature.xml.Dereferencer;

/**
 * What validators of a signature and of its properties work with: the algorithm policy, a
 * dereferencer for the signature's document and for absolute URLs, and the place to put their
 * findings.
 */
public interface SignatureValidationContext extends Dereferencer {

    /**
     * @return the algorithm policy the signature must meet.
     */
    AlgorithmPolicy getAlgorithmPolicy();

    /**
     * Reject the signature.
     *
     * @param p_description key of the error.
     * @param p_parameters its parameters.
     */
    void reject(String p_description, String... p_parameters);

    /**
     * Record the result of a related validation, such as that of a counter signature.
     *
     * @param p_key what was validated.
     * @param p_result its result.
     */
    void report(String p_key, SignatureValidationResult p_result);
}
