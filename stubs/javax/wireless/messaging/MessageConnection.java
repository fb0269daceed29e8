// Stand-in for WMA (JSR 120), which Maven Central does not serve: only what the game calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    Message newMessage(String type);
    void send(Message message) throws IOException;
}
