package net.dorlavan.pki.signature.xml.advanced;

import java.util.GregorianCalendar;

/**
 * Signing time element. Represents a point in time when the signing took place.
 */
public final class SigningTime implements SignedSignatureProperty {

    /**
     * Held as given. getSigningTime returns this same instance.
     */
    private final GregorianCalendar m_signingTime;

    /**
     * Constructor. Does not automatically get current system time, caller has to provide signing time.
     * @param signingTime GregorianCalendar instance representing signing time
     */
    public SigningTime(final GregorianCalendar signingTime) {
        m_signingTime = signingTime;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SigningTime)) {
            return false;
        }

        final SigningTime other = (SigningTime)obj;
        // Only the instant is compared, so calendars in different time zones that denote the same
        // moment are equal. Time zone and other calendar settings are ignored.
        return m_signingTime.getTime().equals(other.m_signingTime.getTime());
    }

    /**
     * Getter.
     * @return name of this SigningTime
     */
    public String getName() {
        return "SigningTime";
    }

    /**
     * Getter.
     * @return Gregorian calendar representing signing time stored in this SigningTime
     */
    public GregorianCalendar getSigningTime() {
        return m_signingTime;
    }

    @Override
    public int hashCode() {
        // based on the instant only, consistent with equals
        return 7 * m_signingTime.getTime().hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder buildy = new StringBuilder("SigningTime: ");
        // This appends Calendar.toString, which lists the calendar's internal fields rather than a
        // formatted date.
        buildy.append(m_signingTime);

        return buildy.toString();
    }
}
