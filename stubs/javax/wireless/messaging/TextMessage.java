// Stand-in for WMA (JSR 120), which Maven Central does not serve: only what the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    void setPayloadText(String text);
}
