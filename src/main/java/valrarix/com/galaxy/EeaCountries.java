package valrarix.com.galaxy;

/**
 * Upper-case ISO 3166 alpha-2 codes of the European Economic Area (the EU plus Iceland,
 * Liechtenstein and Norway), compared with Locale.getCountry().
 */
public class EeaCountries {
    public static final String[] countries = {
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO"
    };
}
