/*
 * Does nothing when the main screen is not open; any error while updating the menu is only logged.
 */
package unnamed;

/**
 * Posted to the main screen's handler: shows the number of new chat messages in the side menu.
 */
public class ChatCountUpdater implements Runnable {
    public ServerMessageHandler handler;
    public String count;

    public ChatCountUpdater(ServerMessageHandler handler, String count) {
        this.handler = handler;
        this.count = count;
    }

    @Override
    public void run() {
        try {
            // mainActivity is checked when the Runnable runs, since the screen may have closed
            // between posting and running.
            if (handler.connection.app.mainActivity != null) {
                handler.connection.app.mainActivity.setChatText(count);
            }
        } catch (Exception e) {
            handler.connection.app.logError(e);
        }
    }
}
