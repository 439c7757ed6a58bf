package net.dorlavan.pki.provider.pkcs11;

import java.security.AccessController;
import java.security.PrivilegedAction;

import net.dorlavan.pki.provider.ProviderBuilder;
import net.dorlavan.pki.provider.ProviderProfile;

/**
 * Profiling provider for PKCS#11 providers.
 */
public final class Pkcs11ProviderProfile implements ProviderProfile {
   /**
    * The delegate of this provider profile.
    */
   private final ProviderBuilder m_delegate;

   /**
    * Builds the PKCS#11 builder inside a privileged action, so its construction runs with this
    * code's permissions rather than its callers'.
    */
   private static final class InstantiateProviderBuilder implements PrivilegedAction<ProviderBuilder> {
      private final String m_pkcs11LibraryPath;

      public InstantiateProviderBuilder(String p_pkcs11LibraryPath) {
         m_pkcs11LibraryPath = p_pkcs11LibraryPath;
      }

      @Override
      public ProviderBuilder run() {
         return new Pkcs11ProviderBuilder(m_pkcs11LibraryPath);
      }
   }

   /**
    * Main constructor.
    *
    * @param p_pkcs11LibraryPath path to the PKCS#11 library in the local file system
    */
   public Pkcs11ProviderProfile(String p_pkcs11LibraryPath) {
      // Created once per profile. Every delegate() call returns this same builder, so settings
      // made through one caller carry over to the next.
      m_delegate = AccessController.doPrivileged(new InstantiateProviderBuilder(p_pkcs11LibraryPath));
   }

   /**
    * @see net.dorlavan.pki.provider.ProviderProfile#delegate()
    */
   @Override
   public ProviderBuilder delegate() {
      return m_delegate;
   }
}
