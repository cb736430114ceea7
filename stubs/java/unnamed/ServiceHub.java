// Declaration for the orphan ReferrerTracker: stands in for the service hub of Google Analytics for Firebase
// (its preferences, worker scheduler, clock and remote config).
package unnamed;

public abstract class ServiceHub {

    public interface Scheduler {
        void checkOnWorkerThread();
    }

    public interface Config {
        long getLong(String appId, ConfigKeys key);
    }

    public interface LongPreference {
        long get();

        void set(long value);
    }

    public interface StringPreference {
        void set(String value);
    }

    public static class Preferences {
        public LongPreference referrerTimestamp;
        public StringPreference referrerUrl;
    }

    public Object clock;
    public Config config;

    public abstract Preferences getPreferences();

    public abstract Scheduler getScheduler();

    public abstract boolean isDisabled();
}
