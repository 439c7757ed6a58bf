package net.dorlavan.pki.certificate.validation.validators;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.validation.CertificateValidationContext;
import net.dorlavan.pki.util.ClassUtils;

/**
 * Handler for SUN-style CertPathBuilderExceptions.
 * 
 * @see net.dorlavan.pki.certificate.validation.validators.CertPathBuilderExceptionHandler
 */
final class SunCertPathBuilderExceptionHandler
	implements CertPathBuilderExceptionHandler
{
	private static final String CLASS_NAME =
		SunCertPathBuilderExceptionHandler.class.getName();

	/**
	 * Held as a Class so the internal exception type is only reached by reflection. It is null
	 * when loading failed, and supports() then always returns false.
	 */
	private final Class<? extends CertPathBuilderException> m_sunCertPathBuilderExceptionClass;
	
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Constructor.
	 */
	public SunCertPathBuilderExceptionHandler() {
		super();
		Class<? extends CertPathBuilderException> exceptionClass = null;
	    try {
	        // An IllegalArgumentException from loading leaves exceptionClass null, and construction
	        // still succeeds.
	        exceptionClass = ClassUtils.loadClass("sun.security.provider.certpath.SunCertPathBuilderException");
	        LOG.finer("successfully loaded sun.security.provider.certpath.SunCertPathBuilderException class");
	    } catch (IllegalArgumentException ex) {  // NOSONAR
	        // class is not available, the handler then supports nothing
	    }
	    m_sunCertPathBuilderExceptionClass = exceptionClass;
	}

	/**
	 * Get the build step iterator from given <code>
	 * CertPathBuilderException</code>.
	 * 
	 * @param p_exception CertPathBuilderException to be checked
	 *
	 * @return a build step iterator
	 */
	private Iterator<?> buildStepIterator(final CertPathBuilderException p_exception) {
		// Build steps are only reachable by reflection. A null adjacency list gives null here, and
		// handleIn then falls back to the generic chain rejection.
		final Object adjacencyList =
			ClassUtils.invokeMethodOn(p_exception, "getAdjacencyList");
		if (adjacencyList == null) {	    // NOSONAR: no symmetry needed here
			return null;
		}
		return (Iterator<?>) ClassUtils.invokeMethodOn(adjacencyList, "iterator");
	}
	
	/**
	 * Describe the build step onto given builder.
	 * 
	 * @param p_builder to add description to
	 * @param p_buildStep to be described
	 */
	protected void describeBuildStepTo(final StringBuilder p_builder, final Object p_buildStep) {
		// The result is read before the names. An unknown code prints as the number followed by "
		// ?", e.g. 7 gives "7 ?".
		final int result =
            (Integer) ClassUtils.invokeMethodOn(p_buildStep, "getResult");
	    p_builder.append("subject: ");
        final String subjectName = (String) ClassUtils.invokeMethodOn(p_buildStep, "getSubjectName");
        // A null name prints as a bare ?, otherwise it is quoted, e.g. "subject: 'CN=a', issuer:
        // ?".
        if (subjectName == null) {	    // NOSONAR: no symmetry needed here
            p_builder.append('?');
        } else {
            p_builder.append('\'');
        	p_builder.append(subjectName);
        	p_builder.append('\'');
        }
        p_builder.append(", issuer: ");
        final String issuerName = (String) ClassUtils.invokeMethodOn(p_buildStep, "getIssuerName");
        if (issuerName == null) {	    // NOSONAR: no symmetry needed here
            p_builder.append('?');
        } else {
	        p_builder.append('\'');
	        p_builder.append(issuerName);
	        p_builder.append('\'');
        }
        p_builder.append(", result: ");
        switch (result) {
        case 5:
        	p_builder.append("successful");
        	break;
        case 4:
        	p_builder.append("unsuccessful, ended");
        	break;
        case 3:
        	p_builder.append("continued");
        	break;
        case 2:
        	p_builder.append("unsuccessful, blocked");
        	break;
        case 1:
        	p_builder.append("might continue");
        	break;
        default:
        	p_builder.append(result);
        	p_builder.append(" ?");
        	break;
        }
	}
	
	/**
	 * @see
	 * net.dorlavan.pki.certificate.validation.validators.CertPathBuilderExceptionHandler#handleIn
	 * (
	 * net.dorlavan.pki.certificate.validation.CertificateValidationContext
	 * , 
	 * java.security.cert.CertPathBuilderException
	 * )
	 */
	@Override
	public void handleIn(final CertificateValidationContext p_context,
			final CertPathBuilderException p_exception)
	{
		LOG.entering(CLASS_NAME, "handleIn", new Object[]{p_context, p_exception});
		final Iterator<?> i = buildStepIterator(p_exception);
		// A missing list and an empty list both lead only to the generic chain rejection.
		if ((i == null) || (!i.hasNext())) {
			p_context.reject("certificate.invalid.chain");
		} else {
			reportChainError(p_context, i);
    		// this is the case if we have the browsable list

		}
		LOG.exiting(CLASS_NAME, "handleIn");
	}
	
	/**
	 * Handle the throwable, if any, from given build step.
	 * 
	 * @param p_context validation context
	 * @param p_buildStep build step considered
	 */
	protected void handleThrowable(final CertificateValidationContext p_context,
			final Object p_buildStep) {
		LOG.entering(CLASS_NAME, "handleThrowable", new Object[]{p_context, p_buildStep});
		final Throwable throwable =
		    (Throwable) ClassUtils.invokeMethodOn(p_buildStep, "getThrowable");
		LOG.log(Level.FINER, "throwable within build step ({0}): {1}", new Object[]{p_buildStep, throwable});
		// Only CertPathValidatorException causes are handed on. Any other throwable, or null, is
		// only logged.
		if (throwable instanceof CertPathValidatorException) {
			LOG.finer("throwable is instance of CertPathValidatorException, this I can work with");
			final CertPathValidatorException certPathValidatorException =
	    		(CertPathValidatorException) throwable;
			final CertPathValidatorExceptionHandler handler =
				CertPathValidatorExceptionHandlers.appropriateHandlerFor(null, certPathValidatorException);
			handler.handleIn(p_context, certPathValidatorException);
		}
	}
	
	
	/**
	 * Returns <code>true</code>, if given provider is SUN one.
	 * 
	 * @param p_provider to be checked
	 *
	 * @return <code>true</code> for yes, <code>false</code> for
	 * no
	 */
	protected boolean isSunProvider(final Provider p_provider) {
		final String providerName = p_provider.getName();
		// Exact, case-sensitive match on the provider name.
		return ("SUN".equals(providerName));
	}

	/**
	 * Report error of <code>CertPathBuilderException</code>.
	 * 
	 * @param p_context validating context
	 * @param p_buildStepIterator iterator over builder steps
	 */
	protected void reportChainError(final CertificateValidationContext p_context,
	    final Iterator<?> p_buildStepIterator)
	{
        final StringBuilder buildy = new StringBuilder();
        boolean first = true;
        while (p_buildStepIterator.hasNext()) {
            final Object buildStep = p_buildStepIterator.next();
            final int result =
                (Integer) ClassUtils.invokeMethodOn(buildStep, "getResult");
            // Leading steps with result 4 reject the chain as untrusted and are left out of the
            // description. Since first stays true, each such leading step adds its own rejection.
            // Later result-4 steps are described normally.
            if (first && (result == 4)) {
            	p_context.reject("certificate.invalid.untrusted");
            	continue;
            }
        	first = false;
        	describeBuildStepTo(buildy, buildStep);
        	// The arrow goes only between described steps, e.g. "subject: 'A', ... -> subject:
        	// 'B', ...".
        	if (p_buildStepIterator.hasNext()) {
        		buildy.append(" -> ");
        	}
        	// Each described step may add its own validator rejection ahead of the summary
        	// rejection below.
        	handleThrowable(p_context, buildStep);
        }
        // Always issued, even with an empty description when every step was a leading result-4
        // step.
        p_context.reject("certificate.invalid.chain_item", buildy.toString());
	}
	
	/**
	 * @see
	 * net.dorlavan.pki.certificate.validation.validators.CertPathBuilderExceptionHandler#supports
	 * (
	 * java.security.cert.CertPathBuilder
	 * ,
	 * java.security.cert.CertPathBuilderException
	 * )
	 */
	@Override
	public boolean supports(final CertPathBuilder p_builder,
	        final CertPathBuilderException p_exception)
	{
		final Provider provider = p_builder.getProvider();
		final Class<? extends CertPathBuilderException> exceptionClass = p_exception.getClass();
        // Matches the exact class, so subclasses of the loaded exception type are not supported.
        if (isSunProvider(provider)
        		&& m_sunCertPathBuilderExceptionClass != null
        		&& m_sunCertPathBuilderExceptionClass.equals(exceptionClass))
        {
        	return true;
        }
		return false;
	}

}
