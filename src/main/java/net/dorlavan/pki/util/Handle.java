package net.dorlavan.pki.util;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import net.dorlavan.pki.keystore.KeyStoreInitializationException;

/**
 * Container for a suite of callback interfaces and
 * the handlers which run them.
 */
public final class Handle {
  /**
   * Something which can be run,
   * perhaps throwing an exception of some sort.
   * @param <T> the type of return value (if any) expected from this {@link Callback}
   * @param <X> the specific type of exception allowed to be thrown from this {@link Callback}
   */
  public static interface Callback<T, X extends Exception> {
    T perform()
      throws X;
    }

  /**
   * A special sort of {@link Callback}
   * designed to handle raw I/O in a nice-to-use container.
   * @param <T> the type of return value (if any) expected from this {@link Callback}
   */
  public static abstract class IoCallbackDecorator<T>
    implements Callback<T, IOException> {
    /**
     * Wraps a plain callback so that forIo treats it as a decorator. The wrapper registers
     * nothing, so only subclasses that call registerForClosure get any resources closed.
     */
    public static <T> IoCallbackDecorator<T> decorate(final Callback<T, IOException> p_callback) {
      return new IoCallbackDecorator<T>() {
        public T perform()
          throws IOException {
          return p_callback.perform();
        }
      };
    }

    /**
     * Resources are closed in the order they were registered. The list is never cleared, so
     * running the same decorator through forIo twice closes them all again.
     */
    private final List<Closeable> m_closeables = new ArrayList<Closeable>();

    /**
     * forIo calls this from its finally block, so it runs whether perform returned or threw. Each
     * close failure is swallowed so that one failing resource does not stop the rest from closing.
     */
    final void assuredClose() {
      for (Closeable closeable : m_closeables) {
        try {
          closeable.close();
        } catch (IOException ignore) {
        }
      }
    }

    /**
     * A null argument is skipped and returned as is, so a call that may yield null can be wrapped
     * inline. The argument is returned to allow assignment in the same expression.
     */
    protected final <S extends Closeable> S registerForClosure(final S p_closeable) {
      if (p_closeable != null)
        m_closeables.add(p_closeable);
      return p_closeable;
    }
  }

  private static final Logger LOG = Logger.getLogger(Handle.class.getName());

  /**
   * Runs the supplied {@link Callback},
   * accounting and cleaning up errors appropriately for crypto-related operations.
   * @param p_callback the work to be completed
   * @return the return value of the callback, if any
   */
  public static <T> T forGeneralSecurityException(final Callback<T, GeneralSecurityException> p_callback) {
    // The more specific subclasses must stay caught before GeneralSecurityException. Otherwise the
    // final catch takes them and they become IllegalStateException.
    try {
      return p_callback.perform();
    } catch (final NoSuchAlgorithmException e) {
      LOG.log(Level.WARNING, "handling NoSuchAlgorithmException thrown from callback", e);
      IllegalArgumentException illegalArgumentException = new IllegalArgumentException(e);
      LOG.throwing(Handle.class.getName(), FOR_GENERAL_SECURITY_EXCEPTION_METHOD_NAME, illegalArgumentException);
      throw illegalArgumentException;
    } catch (final InvalidAlgorithmParameterException e) {
      LOG.log(Level.WARNING, "handling InvalidAlgorithmParameterException thrown from callback", e);
      IllegalArgumentException illegalArgumentException = new IllegalArgumentException(e);
      LOG.throwing(Handle.class.getName(), FOR_GENERAL_SECURITY_EXCEPTION_METHOD_NAME, illegalArgumentException);
      throw illegalArgumentException;
    } catch (final KeyStoreException e) {
      LOG.log(Level.WARNING, "handling KeyStoreException thrown from callback", e);
      // A password failure is recognised only through an IOException cause. It is matched either
      // by its message text or by a LoginException or UnrecoverableKeyException one level further
      // down. Any other KeyStoreException falls through to the generic
      // KeyStoreInitializationException.
      final Throwable cause = e.getCause();
      LOG.log(Level.FINE, "cause of KeyStoreException thrown from callback is", cause);
      if (cause instanceof IOException) {
        final String message = cause.getMessage();
        LOG.log(Level.FINE, "message from cause of KeyStoreException thrown from callback is: {0}", message);
        if (message != null && message.contains("password was incorrect")) {
          KeyStoreInitializationException keyStoreInitializationException = new KeyStoreInitializationException(new FailedLoginException(message));
          LOG.throwing(Handle.class.getName(), FOR_GENERAL_SECURITY_EXCEPTION_METHOD_NAME, keyStoreInitializationException);
          throw keyStoreInitializationException;
        }
        final Throwable secondCause = cause.getCause();
        LOG.log(Level.FINE, "found another cause of KeyStoreException thrown from callback is", secondCause);
        if (secondCause instanceof LoginException || secondCause instanceof UnrecoverableKeyException) {
          KeyStoreInitializationException keyStoreInitializationException = new KeyStoreInitializationException(secondCause);
          LOG.throwing(Handle.class.getName(), FOR_GENERAL_SECURITY_EXCEPTION_METHOD_NAME, keyStoreInitializationException);
          throw keyStoreInitializationException;
        }
      }
      throw new KeyStoreInitializationException(e);
    } catch (final GeneralSecurityException e) {
      // Any other GeneralSecurityException becomes an unchecked IllegalStateException and is not
      // logged here.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Runs the callback supplied,
   * handling appropriately and semantically the common I/O-related
   * exceptions potentially thrown by the callback.
   * @param <T> whatever the callback might return, if anything
   * @param p_callback the work to be completed
   * @return whatever the callback might return, if anything
   */
  public static <T> T forIo(final Callback<T, IOException> p_callback) {
    try {
      return p_callback.perform();
    } catch (final IOException e) {
      LOG.log(Level.WARNING, "handling IOException thrown from callback", e);
      IllegalStateException illegalStateException = new IllegalStateException(e);
      LOG.throwing(Handle.class.getName(), "forIo", illegalStateException);
      throw illegalStateException;
    } finally {
      // This runs after the result has been computed or the exception wrapped. A decorator's
      // resources are therefore closed on both paths.
      if (p_callback instanceof IoCallbackDecorator) {
        LOG.log(Level.FINE, "callback is IoCallbackDecorator will assure closure of resources");
        ((IoCallbackDecorator<?>)p_callback).assuredClose();
      }
    }
  }

  /**
   * These strings are reported to LOG.throwing as the source method, so they must match the method
   * names.
   */
  private static final String FOR_REFLECTION_METHOD_NAME = "forReflection";
  private static final String FOR_GENERAL_SECURITY_EXCEPTION_METHOD_NAME = "forGeneralSecurityException";

  /**
   * Runs the callback supplied,
   * handling appropriately and semantically the common reflection-related
   * exceptions potentially thrown by the callback.
   * Should an {@link InvocationTargetException} wrap a
   * {@link RuntimeException} or an {@link Error}, that is simply
   * re-thrown, and no {@link InvocationTargetException} is propagated.
   * @param <T> whatever the callback might return, if anything
   * @param p_callback the work to be completed
   * @return whatever the callback might return, if anything
   */
  public static <T> T forReflection(final Callback<T, Exception> p_callback) {
    // The reflection-specific catches must precede the catch-all. Note that any RuntimeException
    // thrown directly by the callback also reaches the catch-all and comes back wrapped in
    // IllegalStateException. Only exceptions unwrapped from InvocationTargetException are rethrown
    // as they are.
    try {
      return p_callback.perform();
    } catch (final NoSuchMethodException e) {
      LOG.log(Level.WARNING, "handling NoSuchMethodException thrown from callback", e);
      IllegalArgumentException illegalArgumentException = new IllegalArgumentException(e);
      LOG.throwing(Handle.class.getName(), FOR_REFLECTION_METHOD_NAME, illegalArgumentException);
      throw illegalArgumentException;
    } catch (final IllegalAccessException e) {
      LOG.log(Level.WARNING, "handling IllegalAccessException thrown from callback", e);
      final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(e);
      LOG.throwing(Handle.class.getName(), FOR_REFLECTION_METHOD_NAME, illegalArgumentException);
      throw illegalArgumentException;
    } catch (final InvocationTargetException e) {
      LOG.log(Level.WARNING, "handling InvocationTargetException thrown from callback", e);
      // The invoked method's own unchecked failure is rethrown unchanged. A checked one is wrapped
      // together with the InvocationTargetException.
      final Throwable targetException = e.getTargetException();
      if (targetException instanceof RuntimeException) {
        final RuntimeException runtimeException = (RuntimeException)targetException;
        LOG.throwing(Handle.class.getName(), FOR_REFLECTION_METHOD_NAME, runtimeException);
        throw runtimeException;
      } else if (targetException instanceof Error) {
        final Error error = (Error)targetException;
        LOG.throwing(Handle.class.getName(), FOR_REFLECTION_METHOD_NAME, error);
        throw error;
      } else {
        final IllegalStateException illegalStateException = new IllegalStateException(e);
        LOG.throwing(Handle.class.getName(), FOR_REFLECTION_METHOD_NAME, illegalStateException);
        throw illegalStateException;
      }
    } catch (final Exception e) {
      final IllegalStateException illegalStateException = new IllegalStateException(e);
      LOG.throwing(Handle.class.getName(), FOR_REFLECTION_METHOD_NAME, illegalStateException);
      throw illegalStateException;
    }
  }

  /**
   * Not instantiable; all members are static.
   */
  private Handle() {
  }
}
