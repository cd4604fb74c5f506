/*
 * Keeps queues of Runnable requests that are meant to run on the MATLAB thread, plus static
 * wrappers around native hooks. Two static tables map a runtime id (a Long) to a Vector of
 * requests: one for non-interactive work and one for interactive work. Each instance looks up its
 * id when it is built and binds to that id's two queues. postMatlabRequest appends to one queue
 * and then tells the native side. dispatchMTRequests empties the queues for the id that
 * retrieveMCRID reports at that moment.
 */
package com.mathworks.jmi;

import com.mathworks.util.Log;
import com.mathworks.util.MatlabThreadException;

import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * MATLAB hooks from MATLAB JMI that need to run on the MATLAB thread.
 */

public class NativeMatlab {
    /**
     * Stays -1 unless the instance was built per-runtime under STANDALONE. The same value is the
     * key into both queue tables and the id passed to the native calls.
     */
    private long fMCRid = -1;
    private Vector fMrQueue = null;
    private Vector fMiQueue = null;
    /**
     * Shared by all instances. Instances with equal ids get the same Vector, so a request posted
     * through one is seen by the others.
     */
    private static Hashtable sMrQueues = new Hashtable();
    private static Hashtable sMiQueues = new Hashtable();

    static native long nativeRetrieveMCRID();

    /**
        Return the id to the MCR matlab thread is running on, or -1 if not MCR
     */  
    static long retrieveMCRID()
    {
        // Every non-STANDALONE variant maps to -1, the same key the constructor uses there, so
        // dispatch finds the queues that posts fill.
        if (Matlab.getRuntimeVariant() != Matlab.STANDALONE)
            return -1L;
        return nativeRetrieveMCRID();
    }

    /**
     * per_mcr false gives -1 even under STANDALONE, so such an instance shares the -1 queues.
     */
    NativeMatlab(boolean per_mcr) {
        if (per_mcr && (Matlab.getRuntimeVariant() == Matlab.STANDALONE))
            fMCRid = nativeRetrieveMCRID();
        else
            fMCRid = -1;

        // A fresh Long is used for each lookup. This works because Long equality compares values:
        // two instances with id 7 both receive the one Vector stored under 7.
        Vector q = (Vector)sMrQueues.get(new Long(fMCRid));
        if (q == null) {
            q = new Vector();
            sMrQueues.put(new Long(fMCRid), q);
        }
        fMrQueue = q;

        q = (Vector)sMiQueues.get(new Long(fMCRid));
        if (q == null) {
            q = new Vector();
            sMiQueues.put(new Long(fMCRid), q);
        }
        fMiQueue = q;
    }

    native Object nativeThreadMessage(Object message) throws Exception;
    native void nativeThreadRequest(long id, boolean interactive);
    native void nativeMessageReceived(Object message, long id);

    /**
     *  Tests whether the current thread is the MATLAB thread.
     *  @return true if and only if the current thread is the MATLAB thread.
     */
    public static native boolean nativeIsMatlabThread();
    public static native void restoreMatlabWindows();
    public static native void disableMatlabWindows();
    public static native void nativeKillSplashScreen();
    public static native void nativeLabCmdWinSetup(Writer out, Writer err);
    public static native void nativeLabCmdWinRemove();

    // Runs the queued requests for this MCR; the interactive queue only when asked.
    private static void dispatchMTRequests(boolean interactive) {
        // The non-interactive queue is always emptied first. A request added while it drains is
        // run in the same call, because the loop checks isEmpty again after each run.
        Vector q = (Vector)sMrQueues.get(new Long(retrieveMCRID()));
        if (q != null) {
            while (!q.isEmpty()) {
                Runnable cur = (Runnable)q.firstElement();
                if (null != cur) {
                    // The request is removed before it runs, so one that throws is logged and not
                    // retried. The next request still runs.
                    q.removeElement(cur);
                    try {
                        cur.run();
                    } catch(Exception ex) {
                        Log.logException(ex);
                    }
                }
            }
        }

        // When interactive is false this queue is left alone, and its requests wait for a later
        // interactive dispatch.
        q = (Vector)sMiQueues.get(new Long(retrieveMCRID()));
        if ((interactive) && (q != null)) {
            while (!q.isEmpty()) {
                Runnable cur = (Runnable)q.firstElement();
                if (null != cur) {
                    q.removeElement(cur);
                    try {
                        cur.run();
                    } catch(Exception ex) {
                        Log.logException(ex);
                    }
                }
            }
        }
    }

    void messageReceived(Object message)
    {
        nativeMessageReceived(message, fMCRid);
    }

    /**
     * The interactive flag picks the queue and is also passed on. The runnable is queued before
     * the native request is made.
     */
    public void postMatlabRequest(Runnable runnable, boolean interactive) {
        if (interactive) {
            fMiQueue.addElement(runnable);
        } else {
            fMrQueue.addElement(runnable);
        }
        nativeThreadRequest(fMCRid, interactive);
    }

    /**
     * Off the MATLAB thread this returns false without calling into native code.
     */
    public static boolean processExposeEvents() {
        boolean processed = false;
        if (nativeIsMatlabThread()) {
            processed = ProcessExposeEvents();
        }
        return processed;
    }

    public static boolean processPendingEvents() {
        boolean processed = false;
        if (nativeIsMatlabThread()) {
            processed = ProcessPendingEvents();
        }
        return processed;
    }

    /**
     * Unlike the event methods, this throws off the MATLAB thread instead of returning false.
     */
    public static boolean matlabWait() throws MatlabThreadException {
        boolean rc = false;
        if (nativeIsMatlabThread()) {
            rc = MatlabWait();
        } else {
            throw new MatlabThreadException("Must call matlabWait from MATLAB thread.");
        }
        return rc;
    }

    /**
     * Has no thread check, so it can be called from any thread.
     */
    public static void matlabNotify() {
        MatlabNotify();
    }

    private static native boolean ProcessExposeEvents();

    private static native boolean ProcessPendingEvents();

    private static native boolean MatlabWait();

    private static native void MatlabNotify();

    // JMI support functions.

    static synchronized native boolean useJava(int level);
    static synchronized native boolean wasJavaLevelRequested(int level);
    static native int platformIndex(long checksum);
    public static native String GetMatlabVersion();
    public static int getNameLengthMax() { return 63;}
    public static final native void postUserEventToMatlab(int eventId, long mcrId);

    /**
      * Posts a message to MATLAB to display the about box.
      */
    public static native void nativeDisplayAboutBox(long mcr_id);
}
