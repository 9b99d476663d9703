/*
 * Stand-in for an SMS network, registered in MicroEmulator with
 * "--impl sms.SmsNetwork". It serves the sms:// scheme of javax.wireless.messaging: a sent text
 * message goes nowhere but into an outbox file, UTF-8, one record a message: the address (as
 * "sms://number"), a tab, the text, and a line feed. The system property kkj.outbox names the file
 * (default sms-outbox.txt in the working directory). Each message is printed on standard output
 * too.
 */
package sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return new SmsConnection(name);
    }

    static synchronized void deliver(String address, String text) throws IOException {
        Writer out = new OutputStreamWriter(
                new FileOutputStream(System.getProperty("kkj.outbox", "sms-outbox.txt"), true), "UTF-8");
        try {
            out.write(address + "\t" + text + "\n");
        } finally {
            out.close();
        }
        System.out.println("SMS to " + address + ": " + text);
    }

    static class SmsConnection implements MessageConnection {
        private final String address;

        SmsConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages: " + type);
            }
            return new Text(to);
        }

        /**
         * Always one segment in this stub, whatever the text length; JSR-120 counts the segments
         * the message would need.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("this stand-in receives nothing");
        }

        public void send(Message message) throws IOException {
            String text = ((TextMessage) message).getPayloadText();
            deliver(message.getAddress(), null == text ? "" : text);
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("this stand-in receives nothing");
        }

        public void close() {
        }
    }

    static class Text implements TextMessage {
        private String address, text;

        Text(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
