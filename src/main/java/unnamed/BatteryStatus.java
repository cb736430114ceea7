/*
 * Result of BatteryOptimization.getStatus; UNKNOWN covers old systems and a missing PowerManager.
 */
package unnamed;

/**
 * Whether the app is exempt from battery optimisation.
 */
public enum BatteryStatus {
    WHITE_LISTED,
    NOT_WHITE_LISTED,
    UNKNOWN
}
