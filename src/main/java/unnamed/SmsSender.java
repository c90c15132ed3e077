package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS on its own thread. Callers poll done and then read success.
 */
public final class SmsSender extends Thread {
    /** url to send the SMS to. */
    private final String url;
    /** text to send. */
    private final String text;
    /** done flag. */
    public  boolean      done = false;
    /** success flag. */
    public  boolean      success = false;
    
    /** constructor.
     * @param to the recipient of the SMS.
     * @param m the text message to send.
     * */
    public SmsSender(final String to, final String m) {
        url = "sms://" + to;
        text = m;
    }
    
    /** start sending the text message on a separate thread. 
     * */
    public final void startSending() {
        // Thread.start may be called only once, so each instance sends at most one message.
        this.start();
    }
    
    /** run.
     * Create a connection to the given URL. Then send the given text.
     */
    public final void run() {
        boolean       res = true;
        MessageConnection s = null;
        TextMessage   msg;
        try {
            // send message
            s = (MessageConnection) Connector.open(url);
            msg = (TextMessage) s.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(url);
            msg.setPayloadText(text);
            s.send(msg);
        } catch (Throwable e) {
            res = false;
        }
        // The connection is closed only if it was opened. A failing close does not change success.
        if (s != null) { 
            try { 
                s.close(); 
            } catch (IOException ioe) { 
            } 
        }
        // success is set before done is raised.
        success = res;
        done = true;
    }
}
