// Declaration for the orphan ReferrerTracker: stands in for the config keys of Google Analytics for Firebase.
package unnamed;

public enum ConfigKeys {
    REFERRER_DELAY
}
