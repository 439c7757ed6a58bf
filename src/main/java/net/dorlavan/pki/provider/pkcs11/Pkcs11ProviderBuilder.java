package net.dorlavan.pki.provider.pkcs11;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.provider.ProviderBuilder;
import net.dorlavan.pki.provider.ProviderInitializationException;
import net.dorlavan.pki.util.ClassUtils;

/**
 * Builder object for PKCS#11 security providers.
 */
final class Pkcs11ProviderBuilder implements ProviderBuilder {
   /**
    * Declaration of the method name "instantiatePkcs11Provider".
    */
   private static final String INSTANTIATE_PKCS11_PROVIDER_METHOD_NAME = "instantiatePkcs11Provider";

   /**
    * Holds the value of this class' name.
    */
   private static final String CLASS_NAME = Pkcs11ProviderBuilder.class.getName();

   /**
    * The logger used by this builder.
    */
   private static final Logger LOG = Logger.getLogger(CLASS_NAME);

   /**
    * Priority value for ordering PKCS#11 providers after any other provider in the list.
    */
   private static final int PRIORITY_LAST = -1;

   /**
    * Path to the cryptographic provider library.
    */
   private final String m_libraryPath;

   /**
    * Provider's name.
    */
   private String m_providerName;

   /**
    * Priority index value of this provider.
    */
   private int m_priority;


   /*
    * Private constants for the JRE private PKCS#11 provider class.
    */

   /**
    * Fully qualified PKCS#11 provider (implementation) name.
    */
   private static final String SUN_PKCS11_PROVIDER = "sun.security.pkcs11.SunPKCS11";
   private static final String SUN_PKCS11_PROVIDER_NAME = "SunPKCS11";

   /**
    * Default constructor.
    *
    * @param p_libraryPath path to the cryptographic provider library
    */
   Pkcs11ProviderBuilder(String p_libraryPath) {
      // The library path is stored without any check; it is only read when build() writes the
      // configuration.
      LOG.entering(CLASS_NAME, "<init>", p_libraryPath);

      // Until topPriority() is called, the provider is appended after every installed provider.
      m_priority = Pkcs11ProviderBuilder.PRIORITY_LAST;
      m_libraryPath = p_libraryPath;

      LOG.exiting(CLASS_NAME, "<init>");
   }

   /**
    * {@inheritDoc}
    * <p/>
    * This particular implementation removes necessity for the
    * static configuration file to be put in place in order to
    * be able to load and use PKCS#11 providers. Instead, it creates
    * the configuration completely in-memory as a <code>String</code>
    * instance.
    */
   @Override
   public Provider build() {
      LOG.entering(CLASS_NAME, "build");

      // Must come before instantiation. It also fills in the default name, so withName() only
      // counts if it is called before build().
      String configuration = buildConfiguration();
      // Any failure here throws ProviderInitializationException before the provider list is
      // touched.
      final Provider pkcs11Provider = instantiatePkcs11Provider(configuration);
      // Runs privileged so that, under a SecurityManager, the permission to change the provider
      // list is checked against this code and not against every caller.
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
         @Override
         public Object run() {
            // -1 means append. Any other value is a one-based position, where 1 is the most
            // preferred.
            if (m_priority == PRIORITY_LAST) {
               LOG.fine("adding provider at the end of security providers list");
               Security.addProvider(pkcs11Provider);
            } else {
               LOG.log(Level.FINE, "adding provider at {0} place in security providers list", m_priority);
               // If a provider with the same name is already installed, both calls leave the list
               // unchanged and return -1; the return value is not used.
               Security.insertProviderAt(pkcs11Provider, m_priority);
            }

            return null; // irrelevant
         }
      });

      LOG.exiting(CLASS_NAME, "build", pkcs11Provider);
      return pkcs11Provider;
   }

   /**
    * Builds a string containing the configuration file as defined as a
    * parameter for the PKCS#11 provider.
    *
    * @return configuration file container bearing instance
    */
   protected String buildConfiguration() {
      LOG.entering(CLASS_NAME, "buildConfiguration");

      // A null or empty name falls back to "unnamed-pkcs11-provider". The name is stored, so later
      // builds reuse it.
      if (m_providerName == null || "".equals(m_providerName)) {
         m_providerName = "unnamed-pkcs11-provider";
      }

      StringBuilder buildy = new StringBuilder();
      // Produces three newline-terminated lines: a comment, library=<path> and name=<name>, with
      // values written unquoted.
      buildy.append("#");
      buildy.append("auto-generated coniguration");
      buildy.append("\n");

      buildy.append("library");
      buildy.append("=");
      buildy.append(m_libraryPath);
      buildy.append("\n");

      buildy.append("name");
      buildy.append("=");
      buildy.append(m_providerName);
      buildy.append("\n");

      String configuration = buildy.toString();
      LOG.log(Level.FINER, "created configuration: \n\n{0}\n\n", configuration);

      LOG.exiting(CLASS_NAME, "buildConfiguration", configuration);

      return configuration;
   }

   /**
    * Returns the PKCS#11 provider class from a specific implementation.
    * <p/>
    * Currently, only Sun JRE method is supported.
    *
    * @return JVM specific provider class
    *
    * @throws net.dorlavan.pki.provider.ProviderInitializationException
    *    if instantiating the provider fails
    */
   protected Class<Provider> findPkcs11ProviderClass() {
      LOG.entering(CLASS_NAME, "findPkcs11ProviderClass");

      try {
         // Loaded by name through reflection, so nothing here depends on the JRE-internal class at
         // compile time. A load failure arrives as IllegalArgumentException.
         Class<Provider> ret = ClassUtils.loadClass(SUN_PKCS11_PROVIDER);
         LOG.exiting(CLASS_NAME, "findPkcs11ProviderClass", ret);
         return ret;
      } catch (IllegalArgumentException e) {
         LOG.log(Level.WARNING, "unable to load PKCS11 provider class: {0}", SUN_PKCS11_PROVIDER);
         ProviderInitializationException providerInitializationException = new ProviderInitializationException(
               "unable to load: " + SUN_PKCS11_PROVIDER,
               e
         );

         LOG.throwing(CLASS_NAME, "findPkcs11ProviderClass", providerInitializationException);
         throw providerInitializationException;
      }
   }

   /**
    * Prepare instance for the PKCS#11 provider.
    *
    * @param p_configuration set of configuration parameters
    *
    * @return PKCS#11 security provider
    *
    * @throws ProviderInitializationException
    *    if a PKCS#11 provider cannot be obtained
    */
   protected Provider instantiatePkcs11Provider(String p_configuration) {
      LOG.entering(CLASS_NAME, INSTANTIATE_PKCS11_PROVIDER_METHOD_NAME, p_configuration);

      Class<Provider> pkcs11ProviderClass = findPkcs11ProviderClass();

      Provider pkcs11Provider;
      try {
         // Since Java 9 the installed provider of this class is configured through configure(String),
         // which returns a new provider; "--" marks the argument as the configuration text itself.
         Method configure = Provider.class.getMethod("configure", String.class);
         pkcs11Provider = pkcs11ProviderClass.cast(configure.invoke(Security.getProvider(SUN_PKCS11_PROVIDER_NAME), "--" + p_configuration));
      } catch (SecurityException e) {
         LOG.log(Level.WARNING, "unable to instantiate PKCS11 provider", e);
         ProviderInitializationException providerInitializationException = new ProviderInitializationException(
               "unable to instantiate provider",
               e
         );

         LOG.throwing(CLASS_NAME, INSTANTIATE_PKCS11_PROVIDER_METHOD_NAME, providerInitializationException);
         throw providerInitializationException;
      } catch (NoSuchMethodException e) {
         LOG.log(Level.WARNING, "unable to find configure method in provider class", e);
         ProviderInitializationException providerInitializationException = new ProviderInitializationException(
               "unable to find configure method in provider class", e);

         LOG.throwing(CLASS_NAME, INSTANTIATE_PKCS11_PROVIDER_METHOD_NAME, providerInitializationException);
         throw providerInitializationException;
      } catch (IllegalArgumentException e) {
         LOG.log(Level.WARNING, "unable to pass specified configuration to provider constructor", e);
         ProviderInitializationException providerInitializationException = new ProviderInitializationException(
               "unable to pass specified configuration to provider constructor", e);

         LOG.throwing(CLASS_NAME, INSTANTIATE_PKCS11_PROVIDER_METHOD_NAME, providerInitializationException);
         throw providerInitializationException;
      } catch (IllegalAccessException e) {
         LOG.log(Level.WARNING, "unable to instantiate provider, constructor is not accessible", e);
         ProviderInitializationException providerInitializationException = new ProviderInitializationException(
               "unable to instantiate provider, constructor is not accessible", e);

         LOG.throwing(CLASS_NAME, INSTANTIATE_PKCS11_PROVIDER_METHOD_NAME, providerInitializationException);
         throw providerInitializationException;
      } catch (InvocationTargetException e) {
         LOG.log(Level.WARNING, "unable to instantiate provider, constructor has thrown an exception", e);
         // A ProviderException raised by the provider's constructor is wrapped directly, so its
         // message becomes this exception's message. Any other cause is wrapped together with the
         // reflection exception.
         Throwable cause = e.getCause();
         if (cause instanceof ProviderException) {
            throw new ProviderInitializationException((ProviderException) cause);
         }

         ProviderInitializationException providerInitializationException = new ProviderInitializationException(
               "unable to instantiate provider, constructor has thrown an exception ", e);

         LOG.throwing(CLASS_NAME, INSTANTIATE_PKCS11_PROVIDER_METHOD_NAME, providerInitializationException);
         throw providerInitializationException;
      }

      LOG.exiting(CLASS_NAME, INSTANTIATE_PKCS11_PROVIDER_METHOD_NAME, pkcs11Provider);
      return pkcs11Provider;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ProviderBuilder topPriority() {
      // Position 1 is the head of the provider list, ahead of every platform provider.
      m_priority = 1;

      return this;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ProviderBuilder withName(String p_providerName) {
      // Read only when build() writes the configuration; null or empty falls back to the default
      // name.
      m_providerName = p_providerName;

      return this;
   }
}
