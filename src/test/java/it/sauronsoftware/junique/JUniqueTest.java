package it.sauronsoftware.junique;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JUniqueTest {

    @Test
    void secondHolderIsRefusedAndItsMessageReachesTheFirst() throws Exception {
        String id = "junique_test_" + System.nanoTime();
        AtomicReference<String> received = new AtomicReference<>();
        JUnique.acquireLock(id, message -> {
            received.set(message);
            return "got " + message;
        });

        assertThrows(AlreadyLockedException.class, () -> JUnique.acquireLock(id, message -> null));
        assertEquals("got hello", JUnique.sendMessage(id, "hello"));
        assertEquals("hello", received.get());
    }

    @Test
    void messageToAnUnheldLockGetsNoAnswer() {
        assertNull(JUnique.sendMessage("junique_test_unheld_" + System.nanoTime(), "hello"));
    }
}
