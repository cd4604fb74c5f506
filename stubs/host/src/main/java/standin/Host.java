// Stand-in for the host program that the jmi library runs in: its host thread, its start and
// command window, and the Java side of its native layer. libnativejmi forwards each native method
// of NativeMatlab, bean.UDDListener and bean.BeanFinalizeNotifier to the static method of the
// same name here.
package standin;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.jmi.Support;
import com.mathworks.jmi.bean.CallbackData;
import com.mathworks.jmi.bean.MatlabCallbackInterface;
import com.mathworks.jmi.bean.UDDListener;
import com.mathworks.jmi.bean.UDDObject;
import com.mathworks.services.message.MWHandler;
import com.mathworks.services.message.MWMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class Host {
    static final int MAX_TAB_COMPLETIONS = 100;

    private static Thread sThread;
    private static final ArrayDeque<Runnable> sQueue = new ArrayDeque<>();
    private static boolean sNotified;
    static volatile boolean sInterrupt;
    // The host's own console, where all its output and the jmi output streams end, even when
    // Java's System.out and System.err have been pointed at those streams.
    static volatile PrintStream sOut = System.out, sErr = System.err;
    /** The last posted key (-13), window size (-14) and keep-alive (-20) message. */
    static final Map<Integer, MWMessage> sKept = new ConcurrentSkipListMap<>();
    private static final Map<Integer, MWMessage> sInterests = new ConcurrentSkipListMap<>();
    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private static final Map<Long, Registration> sListeners = new ConcurrentSkipListMap<>();
    private static String[] sCompletions = new String[0];

    /** Host [-root DIR] [-r "commands"] [ProgramClass [args...]] */
    public static void main(String[] args) throws Exception {
        String root = System.getProperty("user.dir");
        String commands = null;
        int i = 0;
        for (; i + 1 < args.length && (args[i].equals("-root") || args[i].equals("-r")); i += 2) {
            if (args[i].equals("-root"))
                root = args[i + 1];
            else
                commands = args[i + 1];
        }
        final String program = i < args.length ? args[i] : null;
        final String[] programArgs = Arrays.copyOfRange(args, Math.min(i + 1, args.length), args.length);
        final String text = commands;
        start(root);
        runOnHost(() -> {
            if (text != null)
                console(text);
            if (program != null) {
                try {
                    Class.forName(program).getMethod("main", String[].class).invoke(null, (Object) programArgs);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        });
        new Thread(Host::commandWindow, "command window").start();
    }

    /** Starts the host in this JVM once, with the working folder as its root; for tests. */
    public static void startInProcess() {
        start(System.getProperty("user.dir"));
    }

    private static synchronized void start(String root) {
        if (sThread != null)
            return;
        sThread = new Thread(Host::loop, "host");
        sThread.setDaemon(true);
        sThread.start();
        runOnHost(() -> call(Matlab.class, "setMatlabAvailable",
                             new Class[] {boolean.class, int.class, int.class, String.class},
                             true, Matlab.COMMERCIAL, 63, root));
    }

    private static void loop() {
        for (;;) {
            Runnable r;
            synchronized (sQueue) {
                while (sQueue.isEmpty()) {
                    try {
                        sQueue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                r = sQueue.poll();
            }
            run(r);
        }
    }

    private static void run(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    static void post(Runnable r) {
        synchronized (sQueue) {
            sQueue.add(r);
            sQueue.notifyAll();
        }
    }

    private static void onHost(Runnable r) {
        if (nativeIsMatlabThread())
            r.run();
        else
            post(r);
    }

    private static boolean runQueued() {
        boolean ran = false;
        for (;;) {
            Runnable r;
            synchronized (sQueue) {
                r = sQueue.poll();
            }
            if (r == null)
                return ran;
            run(r);
            ran = true;
        }
    }

    private static void runOnHost(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        post(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object call(Class<?> c, String name, Class<?>[] types, Object... args) {
        try {
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void commandWindow() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (;;) {
                sOut.print(">> ");
                sOut.flush();
                String line = in.readLine();
                if (line == null)
                    break;
                runOnHost(() -> console(line));
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        quit();
    }

    private static void console(String text) {
        StringBuilder out = new StringBuilder();
        try {
            Evaluator.eval(text, out);
            sOut.print(out);
        } catch (RuntimeException e) {
            sOut.print(out);
            sErr.println(Evaluator.message(e));
        }
        sOut.flush();
    }

    /** Tells the jmi code that the host is quitting, on the host thread, then exits. */
    static void quit() {
        onHost(() -> {
            call(Matlab.class, "matlabQuitting", new Class[0]);
            System.exit(0);
        });
    }

    // Messages.

    static void nativeMessageReceived(Object message, long mcr) {
        MWMessage m = (MWMessage) message;
        switch (m.getType()) {
        case Matlab.EVAL:
        case Matlab.FEVAL:
            onHost(() -> evaluate(m));
            break;
        case Matlab.STD_OUT:
            sOut.print(m.findData(Matlab.STRING_STR));
            sOut.flush();
            break;
        case Matlab.STD_ERR:
            sErr.print(m.findData(Matlab.STRING_STR));
            sErr.flush();
            break;
        case Matlab.INTERRUPT:
            sInterrupt = true;
            break;
        case Matlab.REGISTER_INTEREST:
            onHost(() -> {
                int id = sNextId.getAndIncrement();
                sInterests.put(id, m);
                MWMessage reply = new MWMessage(Matlab.INTEREST_REPLY);
                reply.addInteger(Matlab.INTEREST_STR, id);
                reply.addInteger(Matlab.EVENTID_STR, Matlab.REGISTER_INTEREST);
                m.getHandler().messageReceived(reply);
            });
            break;
        case Matlab.UNREGISTER_INTEREST:
            sInterests.remove(m.findData(Matlab.INTEREST_STR));
            break;
        case -13: // a posted key
        case -14: // the window size
        case -20: // keep-alive
            sKept.put(m.getType(), m);
            break;
        case -17: // the current folder
            m.addData(Matlab.RESULT_STR, Evaluator.sCwd);
            break;
        case -18: // the maximum number of tab completions
            m.addData(Matlab.RESULT_STR, Integer.valueOf(MAX_TAB_COMPLETIONS));
            break;
        case -19: // Java support
            m.addData(Matlab.RESULT_STR, Boolean.TRUE);
            break;
        default:
        }
    }

    private static void evaluate(MWMessage m) {
        Integer flags = (Integer) m.findData(Matlab.FLAGS_STR);
        String text = (String) m.findData(Matlab.STRING_STR);
        StringBuilder out = new StringBuilder();
        Object result;
        int status = 0;
        try {
            if (m.getType() == Matlab.EVAL) {
                Evaluator.eval(text, out);
                result = out.toString();
            } else {
                result = Evaluator.call(text, (Object[]) m.findData(Matlab.ARGUMENTS_STR), out);
            }
        } catch (RuntimeException e) {
            result = Evaluator.message(e);
            status = Evaluator.status(e);
        }
        if (flags == null || (flags & (Matlab.CAPTURE_OUTPUT | Matlab.NO_OUTPUT)) == 0) {
            sOut.print(out);
            sOut.flush();
            if (status != 0)
                sErr.println(result);
        }
        MWHandler handler = m.getHandler();
        if (handler != null) {
            MWMessage reply = new MWMessage(Matlab.RESULT);
            reply.addData(Matlab.RESULT_STR, result);
            reply.addInteger(Matlab.STATUS_STR, status);
            handler.messageReceived(reply);
        }
    }

    /** Sends a path-family event (a folder or path change) to the interests that asked for it. */
    static void fireInterest(int eventId, String value) {
        post(() -> {
            for (Map.Entry<Integer, MWMessage> e : sInterests.entrySet()) {
                MWMessage m = e.getValue();
                if (Integer.valueOf(Matlab.PATH_FAMILY).equals(m.findData(Matlab.FAMILYID_STR))
                    && Integer.valueOf(eventId).equals(m.findData(Matlab.EVENTID_STR))) {
                    MWMessage event = new MWMessage(Matlab.INTEREST_REPLY);
                    event.addInteger(Matlab.INTEREST_STR, e.getKey());
                    event.addInteger(Matlab.EVENTID_STR, eventId);
                    event.addData(Matlab.STRING_STR, value);
                    m.getHandler().messageReceived(event);
                }
            }
        });
    }

    static Object nativeThreadMessage(Object message) throws Exception {
        MWMessage m = (MWMessage) message;
        Object[] args = (Object[]) m.findData(Matlab.ARGUMENTS_STR);
        StringBuilder out = new StringBuilder();
        Integer flags = (Integer) m.findData(Matlab.FLAGS_STR);
        try {
            switch ((Integer) m.findData(Matlab.CMD_STR)) {
            case 0: // feval
                Object value = Evaluator.call((String) m.findData(Matlab.STRING_STR), args,
                                              (Integer) m.findData(Matlab.NLHS_STR), out);
                if (flags == null || (flags & Matlab.NO_OUTPUT) == 0) {
                    sOut.print(out);
                    sOut.flush();
                }
                return value;
            case 1: // get
                return Evaluator.call("get", args, out);
            case 5: { // form a tab completion
                int key = (Integer) m.findData(Matlab.STATUS_STR);
                return key >= 0 && key < sCompletions.length ? sCompletions[key] : null;
            }
            case 6: // the licence check: always refused
                return Boolean.FALSE;
            case 8: // all tab completions
                sCompletions = Evaluator.completions((String) m.findData(Matlab.STRING_STR));
                return sCompletions;
            default:
                throw new Exception("Unknown host request " + m.findData(Matlab.CMD_STR));
            }
        } catch (RuntimeException e) {
            throw new Exception(Evaluator.message(e));
        }
    }

    // Requests, waits and events.

    static void nativeThreadRequest(long mcr, boolean interactive) {
        // Both arguments are ignored. Every request, interactive or not, makes the host thread run
        // NativeMatlab.dispatchMTRequests(true), directly when already on it and otherwise through
        // the queue.
        onHost(() -> call(NativeMatlab.class, "dispatchMTRequests", new Class[] {boolean.class}, true));
    }

    static boolean nativeIsMatlabThread() {
        return Thread.currentThread() == sThread;
    }

    /**
     * The wait here is a short poll. It runs the queued work, sleeps at most 10 ms only when
     * nothing ran, nothing was notified and the queue is empty, then runs the queue again. It
     * answers true if any work ran or MatlabNotify was called since the last wait.
     */
    static boolean MatlabWait() {
        boolean ran = runQueued();
        boolean notified;
        synchronized (sQueue) {
            if (!ran && !sNotified && sQueue.isEmpty()) {
                try {
                    sQueue.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            notified = sNotified;
            sNotified = false;
        }
        return runQueued() || ran || notified;
    }

    static void MatlabNotify() {
        synchronized (sQueue) {
            sNotified = true;
            sQueue.notifyAll();
        }
    }

    static boolean ProcessPendingEvents() {
        return runQueued();
    }

    static boolean ProcessExposeEvents() {
        return runQueued();
    }

    // Queries.

    static long nativeRetrieveMCRID() {
        return -1;
    }

    /**
     * Every Java level counts as available here, and the next method counts every level as
     * requested, whatever number is passed.
     */
    static boolean useJava(int level) {
        return true;
    }

    static boolean wasJavaLevelRequested(int level) {
        return true;
    }

    /** 64-bit Linux, on either processor, is glnxa64 in Support's tables. */
    static int platformIndex(long checksum) {
        // The checksum is ignored, so the answer is glnxa64's index on whatever machine the JVM
        // runs on, or -1 if Support lists no such arch.
        return Arrays.asList(Support.allArches()).indexOf("glnxa64");
    }

    static String GetMatlabVersion() {
        // This is a fixed text, whatever build is running.
        return "host stand-in 1.0";
    }

    static void postUserEventToMatlab(int eventId, long index) {
        post(() -> {
            Object data = MatlabCallbackInterface.getEventData((int) index);
            if (data instanceof CallbackData) {
                CallbackData c = (CallbackData) data;
                data = "bean " + c.beanIndex + " callback " + c.callbackIndex;
            }
            sOut.println("event " + eventId + ": " + data);
        });
    }

    // A collected bean frees its index; the stand-in keeps no bean table, so nothing to do.
    static void nativeBeanCollected(int beanIndex) {
    }

    // Windows, splash screen, about box and lab command window: nothing to do.

    static void restoreMatlabWindows() {
    }

    static void disableMatlabWindows() {
    }

    static void nativeKillSplashScreen() {
    }

    static void nativeLabCmdWinSetup(Writer out, Writer err) {
    }

    static void nativeLabCmdWinRemove() {
    }

    static void nativeDisplayAboutBox(long mcr) {
    }

    // UDD listeners.

    private static class Registration {
        final UDDListener listener;
        final String event;
        final Set<UDDObject> on = new HashSet<>();
        volatile boolean enabled = true;

        Registration(UDDListener listener, String event) {
            this.listener = listener;
            this.event = event;
        }
    }

    /**
     * autoDestroy is ignored. The id written into fJListenerPointer is a key into sListeners, not
     * a native pointer, and the later direct* calls find the registration by that key.
     */
    static void directConstructListener(UDDListener listener, UDDObject[] containers,
                                        UDDObject[] sources, String event, boolean autoDestroy) {
        Registration r = new Registration(listener, event);
        r.on.addAll(Arrays.asList(sources));
        r.on.addAll(Arrays.asList(containers));
        long id = sNextId.getAndIncrement();
        sListeners.put(id, r);
        try {
            java.lang.reflect.Field f = UDDListener.class.getDeclaredField("fJListenerPointer");
            f.setAccessible(true);
            f.setLong(listener, id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void directDisposeListener(UDDListener listener, long id) {
        sListeners.remove(id);
    }

    static void directEnableListener(UDDListener listener, long id, boolean enabled) {
        Registration r = sListeners.get(id);
        if (r != null)
            r.enabled = enabled;
    }

    static boolean directIsListenerEnabled(UDDListener listener, long id) {
        Registration r = sListeners.get(id);
        return r != null && r.enabled;
    }

    /** Runs the enabled listeners for this event on the object; called on the host thread. */
    static void fireUDD(UDDObject object, String event, UDDObject data) {
        // Each listener goes through run(), so one that throws has its trace printed and the
        // remaining listeners still run.
        for (Registration r : sListeners.values()) {
            if (r.enabled && r.event.equals(event) && r.on.contains(object))
                run(() -> r.listener.execute(object, data));
        }
    }
}
