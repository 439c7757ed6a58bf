package net.dorlavan.pki.signature.xml.validation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.DigestMethod;

/**
 * The algorithm policy validators use unless told otherwise: digests of the SHA-2 family of at
 * least 256 bits.
 */
public final class DefaultAlgorithmPolicy implements AlgorithmPolicy {

    private static final List<String> ACCEPTED_DIGEST_ALGORITHMS =
            Collections.unmodifiableList(Arrays.asList(DigestMethod.SHA256, DigestMethod.SHA384, DigestMethod.SHA512));

    @Override
    public boolean matchesDigestAlgorithm(final String p_digestAlgorithm) {
        return ACCEPTED_DIGEST_ALGORITHMS.contains(p_digestAlgorithm);
    }

    @Override
    public String digestAlgorithmPolicy() {
        return ACCEPTED_DIGEST_ALGORITHMS.toString();
    }
}
