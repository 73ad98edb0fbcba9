/*
 * Base of the host tests that share one started host stack (host example and both remote
 * stand-ins) per test class: started before the class's tests, stopped after them.
 */
package site.melvitro.core;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.host.HostStack;

public abstract class HostStackTest {

    protected static HostStack stack;

    @BeforeAll
    static void startStack() {
        stack = HostStack.start(0, 0, 0);
    }

    @AfterAll
    static void stopStack() {
        stack.stop();
    }
}
