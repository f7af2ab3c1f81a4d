// Stand-in for the phone's messaging API (JSR 120), which no registry serves: only what Renderer calls.
package javax.wireless.messaging;

/** A message to send over a MessageConnection. */
public interface Message {
}
