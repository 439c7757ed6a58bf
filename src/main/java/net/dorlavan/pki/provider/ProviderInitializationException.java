package net.dorlavan.pki.provider;

import java.security.ProviderException;

/**
 * Exception/class to mark any errors that may occur during the creation of the security provider instances.
 */
public final class ProviderInitializationException extends RuntimeException {
   /**
    * Constructor that fills-in the exception with the underlying cause and its message.
    *
    * @param p_cause originating cause
    */
   public ProviderInitializationException(ProviderException p_cause) {
      // With only a cause, the message becomes the cause's toString, which is its class name and
      // message.
      super(p_cause);
   }

   /**
    * Constructor that passes along a message and an originating cause.
    *
    * @param p_message meaningful message for the exception
    * @param p_cause originating cause
    */
   public ProviderInitializationException(String p_message, Throwable p_cause) {
      // Unchecked, so build() and its callers need no throws clause; the original failure stays
      // reachable through getCause().
      super(p_message, p_cause);
   }
}
