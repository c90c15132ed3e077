/*
 * Stand-in for microemu-jsr-120 2.0.3's org.microemu.cldc.sms.Connection (the "sms:" protocol),
 * whose open() and newMessage() return null, so no SMS could be sent under MicroEmulator.
 * Same class name: target/classes is first on the class path, so this one is loaded.
 * send(TextMessage) prints "SMS to <number>: <text>" to stdout and appends that line to the file
 * named by system property sms.log (default sms-sent.log in the working directory).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text m = new Text();
        m.address = to;
        return m;
    }

    public int numberOfSegments(Message m) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void send(Message m) throws IOException {
        if (!(m instanceof TextMessage)) {
            throw new IOException("only text messages");
        }
        String to = m.getAddress();
        if (to != null && to.startsWith("sms://")) {
            to = to.substring(6);
        }
        String line = "SMS to " + to + ": " + ((TextMessage) m).getPayloadText();
        System.out.println(line);
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(System.getProperty("sms.log", "sms-sent.log"), true), StandardCharsets.UTF_8)) {
            w.write(line + System.lineSeparator());
        }
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    /** the TextMessage the jar lacks. */
    static final class Text implements TextMessage {
        String address, text;

        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return null; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }
}
