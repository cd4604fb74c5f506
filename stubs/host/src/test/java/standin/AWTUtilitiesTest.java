// AWTUtilities on the host stand-in, whose native side its latch waits through.
package standin;

import static org.junit.Assert.assertNull;

import com.mathworks.jmi.AWTUtilities;

import org.junit.Test;

public class AWTUtilitiesTest {
    // J7: called from a thread that is neither the event thread nor the host's, work that
    // throws on the event thread still lets the caller return.
    @Test(timeout = 10000)
    public void invokeAndWaitReturnsEvenWhenTheWorkThrows() {
        Host.startInProcess();
        assertNull(AWTUtilities.invokeAndWait((AWTUtilities.InvocationRunnable) () -> {
            throw new IllegalStateException("thrown on purpose by the test");
        }));
    }
}
