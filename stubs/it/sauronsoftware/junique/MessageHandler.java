// Stand-in for it.sauronsoftware.junique.MessageHandler (JUnique), which no package registry
// serves: only the members the project calls.
package it.sauronsoftware.junique;

/**
 * Called in the lock holder's process for each message another process sends with
 * JUnique.sendMessage; the returned text (may be null) goes back to the sender.
 */
public interface MessageHandler {
    String handle(String message);
}
