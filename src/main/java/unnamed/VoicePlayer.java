/*
 * Builds the text to speak and speaks it through the application at once from the constructor. In
 * sum mode the currency is added to the text; otherwise the text is spoken as given.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Speaks a text through the app's voice: the sum of a finished order (with the currency) or a
 * voice text of a dialog.
 */
public class VoicePlayer {
    public OsmandApplication app;
    public String text;

    // the sum of a finished order
    public VoicePlayer(boolean isSum, String sum, OsmandApplication app) {
        this.app = app;
        // Example: sum "150" with currency "руб" gives "150 руб"; with an empty currency, trim
        // drops the trailing space and leaves "150".
        this.text = isSum ? (sum + " " + app.currency).trim() : sum;
        play();
    }

    public VoicePlayer(String text, OsmandApplication app, boolean isSum) {
        this(isSum, text, app);
    }

    public VoicePlayer(String text, OsmandApplication app, boolean isSum, boolean isVoice) {
        this(isSum, text, app);
    }

    public void play() {
        try {
            // An empty text speaks nothing. A null text makes equals throw, and the catch only
            // logs it, so construction never fails because of speaking.
            if (!text.equals("")) {
                app.speak(text);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
