// Tests of the jmi jobs on the host program's stand-in (stubs/host).
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.jmi.AWTUtilities;
import com.mathworks.jmi.CompletionObserver;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabErrStream;
import com.mathworks.jmi.MatlabException;
import com.mathworks.jmi.MatlabOutStream;
import com.mathworks.jmi.MatlabWorker;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.jmi.Support;
import com.mathworks.jmi.bean.UDDObjectTreeModel;
import com.mathworks.services.message.MWMessage;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jmi jobs J1 to J7 and J15 on the host stand-in, started once in this JVM. */
public class HostJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startHost() {
        Host.startInProcess();
    }

    /** Records one completion and lets the test wait for it. */
    static class Reply implements CompletionObserver {
        final CountDownLatch done = new CountDownLatch(1);
        volatile int status;
        volatile Object result;

        public void completed(int status, Object result) {
            this.status = status;
            this.result = result;
            done.countDown();
        }

        Object get() throws InterruptedException {
            assertTrue("no reply", done.await(5, TimeUnit.SECONDS));
            return result;
        }
    }

    @Test(timeout = 10000)
    public void j1EvalSyncAsyncAndError() throws Exception {
        Matlab m = new Matlab();
        assertEquals("a = 5", m.eval("a = 2 + 3"));
        Reply r = new Reply();
        m.eval("disp(a * 2)", r);
        assertEquals("10\n", r.get());
        try {
            m.eval("nosuch(1)");
            fail();
        } catch (MatlabException e) {
        }
    }

    @Test(timeout = 10000)
    public void j2Feval() throws Exception {
        Matlab m = new Matlab();
        m.feval("set", new Object[] {7.0, "Name", "tank"});
        assertEquals("tank", m.feval("get", new Object[] {7.0, "Name"}, 1));
        Reply r = new Reply();
        m.feval("builtin", new Object[] {"get", 7.0, "Name"}, 1, r);
        assertEquals("tank", r.get());
        assertEquals(0, r.status);
    }

    @Test(timeout = 10000)
    public void j3MtFevalInMatlabWorkerAndRefusedOffTheHostThread() throws Exception {
        try {
            Matlab.mtFeval("cd", null, 1);
            fail();
        } catch (Exception e) {
            assertEquals("Must call this method from the MATLAB main thread", e.getMessage());
        }
        Reply r = new Reply();
        new MatlabWorker() {
            public Object runOnMatlabThread() throws Exception {
                assertTrue(NativeMatlab.nativeIsMatlabThread());
                Matlab.mtSet(3.0, "Level", "42");
                return Matlab.mtGet(3.0, "Level") + " " + eval("3 + 4", 1);
            }

            public void runOnAWTEventDispatchThread(Object value) {
                r.completed(EventQueue.isDispatchThread() ? 0 : -1, value);
            }
        }.start();
        assertEquals("42 7.0", r.get());
        assertEquals(0, r.status);
    }

    @Test(timeout = 10000)
    public void j4FolderInterestEvents() throws Exception {
        Matlab m = new Matlab();
        String home = m.eval("disp(cd)");
        String folder = tmp.getRoot().getCanonicalPath();
        CountDownLatch changed = new CountDownLatch(1);
        Reply registered = new Reply();
        Object key = m.registerInterest(Matlab.PATH_FAMILY, Matlab.PATH_CWD_CHANGE, (status, result) -> {
            MWMessage event = (MWMessage) result;
            if (registered.done.getCount() > 0)
                registered.completed(status, event.findData(Matlab.EVENTID_STR));
            else if (folder.equals(event.findData(Matlab.STRING_STR)))
                changed.countDown();
        });
        assertEquals(Matlab.REGISTER_INTEREST, registered.get());
        try {
            m.eval("cd('" + folder + "')");
            assertTrue(changed.await(5, TimeUnit.SECONDS));
        } finally {
            m.unregisterInterest(key);
            m.eval("cd('" + home + "')");
        }
    }

    @Test(timeout = 10000)
    public void j5LicenceCheckRefused() throws Exception {
        Reply r = new Reply();
        Matlab.whenMatlabReady(() -> {
            try {
                r.completed(0, Matlab.mtSendLicenseCheck(new Object[] {"feature"}));
            } catch (Exception e) {
                r.completed(-1, e);
            }
        });
        // FALSE comes from Host's fixed refusal of command 6. glnxa64 comes from platformIndex,
        // which answers that arch on every machine.
        assertEquals(Boolean.FALSE, r.get());
        assertEquals("glnxa64", Support.arch());
    }

    @Test(timeout = 10000)
    public void j6StreamsFlushToTheHostOutput() throws Exception {
        PrintStream out = Host.sOut, err = Host.sErr, javaOut = System.out;
        ByteArrayOutputStream got = new ByteArrayOutputStream(), gotErr = new ByteArrayOutputStream();
        try {
            Host.sOut = new PrintStream(got, true);
            Host.sErr = new PrintStream(gotErr, true);
            // Java's own output pointed at the host, as programs under the host do
            System.setOut(new PrintStream(new MatlabOutStream(), true));
            System.out.println("to output");
            MatlabErrStream e = new MatlabErrStream();
            e.write("to error\n".getBytes());
            e.flush();
        } finally {
            System.setOut(javaOut);
            Host.sOut = out;
            Host.sErr = err;
        }
        assertTrue(got.toString().contains("to output\n"));
        assertTrue(gotErr.toString().contains("to error\n"));
    }

    @Test(timeout = 10000)
    public void j7InvokeAndWaitFromTheHostThreadStillServesTheHost() throws Exception {
        Reply r = new Reply();
        // The event thread's work needs the host while the host thread waits for it.
        Matlab.whenMatlabReady(() -> AWTUtilities.invokeAndWait(() -> {
            try {
                r.completed(0, new Matlab().eval("disp('served')"));
            } catch (Exception e) {
                r.completed(-1, e);
            }
        }));
        assertEquals("served", r.get());
    }

    @Test(timeout = 10000)
    public void j15ChildAddedAndRemovedReachTheTreeModel() throws Exception {
        HostObject root = new HostObject("root");
        UDDObjectTreeModel model = new UDDObjectTreeModel(root);
        BlockingQueue<TreeModelEvent> inserted = new LinkedBlockingQueue<>(), removed = new LinkedBlockingQueue<>();
        model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesInserted(TreeModelEvent e) {
                inserted.add(e);
            }

            public void treeNodesChanged(TreeModelEvent e) {
            }

            public void treeNodesRemoved(TreeModelEvent e) {
                removed.add(e);
            }

            public void treeStructureChanged(TreeModelEvent e) {
            }
        });
        HostObject first = new HostObject("child"), second = new HostObject("child");
        root.add(first);
        root.add(second);
        TreeModelEvent e = inserted.poll(5, TimeUnit.SECONDS);
        assertEquals(first, e.getChildren()[0]);
        assertEquals(0, e.getChildIndices()[0]);
        // The second insertion reports index 1 because HostObject.add caches the child's index
        // from the list size before appending it.
        assertEquals(1, inserted.poll(5, TimeUnit.SECONDS).getChildIndices()[0]);
        assertEquals(2, model.getChildCount(root));
        root.remove(first);
        assertEquals(0, removed.poll(5, TimeUnit.SECONDS).getChildIndices()[0]);
        // the child that stays has moved up to the first place
        root.remove(second);
        e = removed.poll(5, TimeUnit.SECONDS);
        assertEquals(second, e.getChildren()[0]);
        assertEquals(0, e.getChildIndices()[0]);
        assertEquals(0, model.getChildCount(root));
    }
}
