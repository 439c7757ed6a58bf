package net.dorlavan.pki.keystore;

import java.security.UnrecoverableKeyException;
import java.util.concurrent.CancellationException;

import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Error wrapping the cause of a failed keystore
 * initialization. It has methods to examine the
 * account state.
 */
public final class KeyStoreInitializationException
    extends RuntimeException
{

    /**
     * Constructor.
     *
     * @param p_cause cause of the exception
     */
    public KeyStoreInitializationException(final Throwable p_cause) {
        super(p_cause);
    }

    /**
     * @return <code>true</code> if cause is
     * <code>AccountLockedException</code> or a child
     * of it.
     */
    public boolean isAccountLocked() {
        // Only the direct cause is checked, so a lock nested deeper is not detected. A null cause
        // makes all three queries return false.
        return (getCause() instanceof AccountLockedException);
    }

    /**
     * @return <code>true</code> if cause is
     * <code>FailedLoginException</code> or <code>UnrecoverableKeyException</code>
     * or a child of it.
     */
    public boolean isFailedLogin() {
        if (getCause() instanceof FailedLoginException) {
            return true;
        }
        // A key that cannot be recovered counts as a failed login too.
        if (getCause() instanceof UnrecoverableKeyException) {
            return true;
        }
        return false;
    }

    /**
     * @return <code>true</code> if cause is
     * <code>LoginException</code> or a child
     * of it, but containing cause of
     * <code>CancellationException</code>
     * or a child of it
     */
    public boolean isLoginCanceled() {
        final Throwable cause = getCause();
        if (cause instanceof LoginException) {
            final LoginException loginException =
                (LoginException) cause;
            final Throwable loginCause = loginException.getCause();
            // Exactly two levels: a LoginException whose own direct cause is a
            // CancellationException. Deeper nesting returns false.
            if (loginCause instanceof CancellationException) {
                return true;
            }
        }
        return false;
    }


}
