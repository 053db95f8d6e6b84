package elnotix.virtualapp.preference;

/**
 * Preference keys of the values that MainActivity restores and saves.
 */
public enum PreferenceEnum {
    IP("KEY_PREF_IP"),
    PORT("KEY_PREF_PORT");

    private final String value;

    PreferenceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
