// Stand-in for it.sauronsoftware.junique.AlreadyLockedException (JUnique), which no package
// registry serves: only the members the project calls.
package it.sauronsoftware.junique;

/**
 * Thrown by JUnique.acquireLock when the lock id is already held, by this or another process.
 */
public class AlreadyLockedException extends Exception {
    public AlreadyLockedException(String id) {
        super("Lock already held: " + id);
    }
}
