package net.dorlavan.pki.signature.xml.advanced;

/**
 * Content of the <code>xades:SignatureProductionPlace</code> element. Describes the place where the signature
 * was produced.
 */
public final class SignatureProductionPlace implements SignedSignatureProperty {

    /**
     * All four parts are optional. Any of them may be null, and the constructor checks none.
     */
    private final String m_city;

    private final String m_stateOrProvince;

    private final String m_postalCode;

    private final String m_countryName;

    /**
     * Constructor. Provides information about production place of the signature.
     * @param city name of the city
     * @param stateOrProvince name of the state or province
     * @param postalCode postal code
     * @param countryName name of the country
     */
    public SignatureProductionPlace(final String city, final String stateOrProvince, final String postalCode, final String countryName) {
        m_city = city;
        m_stateOrProvince = stateOrProvince;
        m_postalCode = postalCode;
        m_countryName = countryName;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SignatureProductionPlace)) {
            return false;
        }

        final SignatureProductionPlace other = (SignatureProductionPlace)obj;
        boolean ret = m_city == null ? other.m_city == null : m_city.equals(other.m_city);
        // Every comparison is null-safe, so equals never throws on missing parts.
        ret &= m_stateOrProvince == null ? other.m_stateOrProvince == null : m_stateOrProvince.equals(other.m_stateOrProvince);
        ret &= m_postalCode == null ? other.m_postalCode == null : m_postalCode.equals(other.m_postalCode);
        ret &= m_countryName == null ? other.m_countryName == null : m_countryName.equals(other.m_countryName);

        return ret;
    }

    /**
     * Getter.
     * @return city name from this SignatureProductionPlace
     */
    public String getCity() {
        return m_city;
    }

    /**
     * Getter.
     * @return country name from this SignatureProductionPlace
     */
    public String getCountryName() {
        return m_countryName;
    }

    /**
     * Getter.
     * @return name of this SignatureProductionPlace
     */
    public String getName() {
        // This is a fixed element name, shared by all instances and not part of equals.
        return "SignatureProductionPlace";
    }

    /**
     * Getter.
     * @return postal code from this SignatureProductionPlace
     */
    public String getPostalCode() {
        return m_postalCode;
    }

    /**
     * Getter.
     * @return state or province name from this SignatureProductionPlace
     */
    public String getStateOrProvince() {
        return m_stateOrProvince;
    }

    @Override
    public int hashCode() {
        // Null parts add 0. Distinct multipliers keep swapped values apart: city "A" alone gives 7
        // * 65 = 455, country "A" alone gives 23 * 65 = 1495.
        int ret = m_city == null ? 0 : 7 * m_city.hashCode();
        ret += m_stateOrProvince == null ? 0 : 11 * m_stateOrProvince.hashCode();
        ret += m_postalCode == null ? 0 : 19 * m_postalCode.hashCode();
        ret += m_countryName == null ? 0 : 23 * m_countryName.hashCode();

        return ret;
    }

    @Override
    public String toString() {
        final StringBuilder buildy = new StringBuilder();
        buildy.append("SignatureProductionPlace: ");
        // A null part prints as 'null' inside the quotes.
        buildy.append("city: '").append(m_city).append("', ");
        buildy.append("state or province: '").append(m_stateOrProvince).append("', ");
        buildy.append("postal code: '").append(m_postalCode).append("', ");
        buildy.append("country name: '").append(m_countryName).append("'");

        return buildy.toString();
    }
}
