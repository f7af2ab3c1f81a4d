// Stand-in for the phone's messaging API (JSR 120), which no registry serves: only what Renderer calls.
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {
	void setPayloadText(String data);
}
