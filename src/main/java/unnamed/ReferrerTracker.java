package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public final class ReferrerTracker {

    public final ServiceHub service;

    public ReferrerTracker(ServiceHub service) {
        this.service = service;
    }

    public final boolean hasStoredReferrer() {
        return service.getPreferences().referrerTimestamp.get() > 0;
    }

    /** Builds the referrer URL from the given path and parameters and stores it with the current time.
     * @param referrerUri - Path of the referrer URL. When empty, 'auto' is set.
     * @param referrerStamp - Query parameters.
     */
    public final void storeReferrer(String referrerUri, Bundle referrerStamp) {

        service.getScheduler().checkOnWorkerThread();

        String cid = null;
        if (!service.isDisabled()) {
            if (!referrerStamp.isEmpty()) {
                if (true == referrerUri.isEmpty()) {
                    referrerUri = "auto";
                }
                Uri.Builder referrerUrl = new Uri.Builder();
                referrerUrl.path(referrerUri);
                for (String key : referrerStamp.keySet()) {
                    referrerUrl.appendQueryParameter(key, referrerStamp.getString(key));
                }
                cid = referrerUrl.build().toString();
            }
            if (!TextUtils.isEmpty(cid)) {
                service.getPreferences().referrerUrl.set(cid);
                service.getPreferences().referrerTimestamp.set(((DefaultClock) service.clock).currentTimeMillis());
            }
        }
    }

    /** Checks whether the certain delay has passed since the referrer was stored.
     * @return True, if the delay has passed, false otherwise.
     */
    public final boolean isDelayElapsed() {
        if (!hasStoredReferrer()) {
            return false;
        }
        return ((DefaultClock) service.clock).currentTimeMillis() - service.getPreferences().referrerTimestamp.get() >
                service.config.getLong(null, ConfigKeys.REFERRER_DELAY);
    }
}
