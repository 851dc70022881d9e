package valrarix.com.galaxy;

/**
 * The user's choice for ads. Stored in prefs by name and read back with valueOf.
 */
public enum ConsentStatus {
    UNKNOWN, PERSONAL_CONSENT, NON_PERSONAL_CONSENT_ONLY, NOT_EEA
}
