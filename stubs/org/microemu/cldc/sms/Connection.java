// Billing stand-in: the SMS gateway MicroEmulator loads for sms:// addresses.
// Nothing is ever sent or paid: send() refuses with a SecurityException, as a phone
// does when the user denies the message, unless a test's own call sets paid.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection,ConnectionImplementation
{
    // Set only by a test's own call.
    public static boolean paid;

    public javax.microedition.io.Connection openConnection(String name,int mode,boolean timeouts)
    {
        return this;
    }
    public Message newMessage(String type)
    {
        return new Text();
    }
    public void send(Message message) throws IOException
    {
        if(!paid)
        {
            throw new SecurityException("sending SMS is not allowed");
        }
    }
    public void close()
    {
    }
    static final class Text implements TextMessage
    {
        /**
         * Address and payload are discarded, unlike a WMA message, which keeps them for getAddress
         * and getPayloadText.
         */
        public void setAddress(String address)
        {
        }
        public void setPayloadText(String text)
        {
        }
    }
}
