package net.dorlavan.pki.signature.xml.validation;

/**
 * Which algorithms a signature may use.
 */
public interface AlgorithmPolicy {

    /**
     * @param p_digestAlgorithm URI of an XML-DSig digest method.
     * @return true if the policy accepts it.
     */
    boolean matchesDigestAlgorithm(String p_digestAlgorithm);

    /**
     * @return a description of the accepted digest algorithms, for messages.
     */
    String digestAlgorithmPolicy();
}
