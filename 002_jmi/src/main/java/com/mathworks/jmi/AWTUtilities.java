package com.mathworks.jmi;

import com.mathworks.util.MatlabThreadException;

import java.awt.EventQueue;
import java.lang.reflect.Method;

/**
 * Utilities to facilitate use of java with the AWT event queue
 */
public class AWTUtilities  {

    /**
     * Can invoke any java method on the AWT thread.  The method to invoke is
     * expressed as a Java.lang.reflect.Method.  The return value is ignored.
     */
    public static void invokeLater(Object obj, Method method, Object[] args) {
	// Returns as soon as the call is queued. The result is dropped, and an exception from the
	// method is printed on the event thread, not thrown here.
	new Invoker(method, obj, args).invoke(false);
    }

    /**
     * Can invoke any java method on the AWT thread and waits for the result.
     * It is equivalent to Method.invoke(Object, Object[]) run on the AWT thread.
     */
    public static Object invokeAndWait(Object obj, Method method, Object[] args) {
	Invoker v = new Invoker(method, obj, args);
	v.invoke(true);
	return v.getResult();
    }

    /**
     * Run a runnable on the AWT thread, and wait until it is done.
     * @param runnable the runnable to run
     */
    public static void invokeAndWait(Runnable runnable) {
        new Invoker(runnable).invoke(true);
    }

    /**
     * Runs the given work on the event thread and hands back whatever runWithOutput returns.
     */
    public static Object invokeAndWait(InvocationRunnable runnable){
        Invoker v = new Invoker(runnable);
        v.invoke(true);
        return v.getResult();
    }

    /**
     * A utility class, internal to {@link AWTUtilities} for dispatching java methods on the java event dispatching thread.
     */
    private static class Invoker extends MatlabLatch
    {
	private Object fResult = null;
	private Runnable fRunnable;
	InvocationRunnable fInvocationRunnable = null;
	/**
	 * An invoker can be used in one of two ways. If "andWait" is false,
	 * this method will simply queue the given java method on the event
	 * queue. If "andWait" is true, it will first queue the method, and
	 * then block until it has been dispatched on the event-handling thread.
	 *
	 * If "andWait" is true, the MATLAB thread will also process events,
	 * locally, in-between waits.
	 */
	public void invoke(boolean andWait) 
	{
	    // Every constructor form goes through this one runnable: store the output first, then
	    // release the latch, so a waiting caller reads a filled result. The latch is released
	    // even when the work throws, so the caller is not left waiting.
	    fRunnable = new Runnable() 
		{
		    public void run()
		{
		    try {
			fResult = fInvocationRunnable.runWithOutput();
		    } finally {
			release();
		    }
		}
	    };
	    if (!andWait)  
	    {// Simplest case, just queue & return.
		EventQueue.invokeLater(fRunnable);
	    }
	    else
	    {
                // On the event thread the work runs inline, because queueing it and then waiting
                // would block the very thread that has to run it.
                if( EventQueue.isDispatchThread() )
                {
                    fRunnable.run();
                }
                else
                {
                    EventQueue.invokeLater(fRunnable);
                    try {
                        // fResult is written before release(), and both sides synchronize on this
                        // latch, so getResult sees the value once acquire returns.
                        acquire();     // blocks until the runnable has run
                    }
                    catch (InterruptedException e) {
                        // Interruption becomes an Error, so callers of invokeAndWait never handle
                        // a checked exception.
                        throw new Error("Thread interrupted during call to invokeAndWait.");
                    }
                }
	    }
	}

	public Invoker(final Method inmethod, final Object inobject, final Object inargs[]){
	    fInvocationRunnable = new InvocationRunnable() {
		public Object runWithOutput(){
			Object result = null;
		    	try {
		    		result = inmethod.invoke(inobject, inargs);
		    	} catch (Exception ex) {
				System.out.println("Exception while dispatching java method: ");
			    	ex.printStackTrace();
			} 
		    	return result;
		}
	    };
	}

	public Invoker(final Runnable runnable){
		fInvocationRunnable = new InvocationRunnable() {
			public Object runWithOutput(){
				Object result = null;
			try{
				runnable.run();
			}catch (Exception ex) {
				System.out.println("Exception while dispatching java runnable: ");
			    	ex.printStackTrace();
			}
			return result;
		    }
		};
	}

	public Invoker(final InvocationRunnable invocationRunnable){
	    this.fInvocationRunnable = invocationRunnable;
	}

	public Object getResult()
	{   return fResult;
	}
    }

    /**
     * A unit of work whose return value invokeAndWait hands back to the caller.
     */
    public static interface InvocationRunnable{
     	public Object runWithOutput();
     }

    public static interface Sync {

	/**
	   Wait (possibly forever) until successful passage.
	   Fail only upon interruption. All <em>acquire</em> methods
	   should be interruptible. That is, they should
	   <em>throw</em> InterruptedException upon interruption, rather
	   than returning normally.
	*/

	public void acquire()
	    throws InterruptedException;

	/**
	   Wait at most msecs milliseconds to pass; fail otherwise.
	   @return true if acquired; false if timed out.
	*/

	public boolean attempt(long msecs)
	    throws InterruptedException;

	/**
	   Potentially enable others to pass.
	*/

	public void    release();
    }

    /**
     * A one-shot gate. Once released it stays open, so every later acquire or attempt passes at
     * once. Nothing here resets latched_.
     */
    static public class Latch implements Sync
    {
	protected boolean latched_ = false;

	private static final long INFINITE = -1;

	public void acquire() throws InterruptedException
	{
	    // A plain Latch refuses to block the MATLAB thread. MatlabLatch overrides this check so
	    // that thread may wait.
	    String msg = threadCheckFcn();
	    if (msg != null)  throw new Error(msg);
	    if (Thread.interrupted())
		throw new InterruptedException();

	    synchronized(this) {
		while (!latched_ )  {
		    waitFcn(INFINITE);

		    // Checked after every wake-up, so an interrupt ends the wait even before release.
		    // Thread.interrupted also clears the flag.
		    if (Thread.interrupted())
			throw new InterruptedException();
		}
	    }
	}

	public boolean attempt(long msecs) throws InterruptedException
	{
	    String msg = threadCheckFcn();
	    if (msg != null)  throw new Error(msg);
	    if (Thread.interrupted()) throw new InterruptedException();

	    synchronized(this) {
		if (latched_ ) return true;
		else if (msecs <= 0) return false;
		else {

		    long waitTime = msecs;
		    long start = System.currentTimeMillis();

		    for (;;) {

			waitFcn(waitTime);

			if (latched_ )
			    return true;
			else {
			    // The remaining time is measured from the first start, so early wake-ups never
			    // stretch the total. For example, with msecs 100 and a wake-up after 30 ms, the
			    // next wait is 70 ms.
			    waitTime = msecs - (System.currentTimeMillis() - start);

			    if (waitTime <= 0)
				return false;
			    else if (Thread.interrupted())
				throw new InterruptedException();
			}
		    }
		}
	    }
	}

	protected void waitFcn(long waitTime) throws InterruptedException
	{
	    if (waitTime == INFINITE)
		wait();
	    else
		wait(waitTime);
	}

	protected String threadCheckFcn()
	{
            if( NativeMatlab.nativeIsMatlabThread() )
                return "Use MatlabLatch to synchronize with the MATLAB thread";
            else
                return null;
	}

	public synchronized void release()
	{
	    latched_ = true;
	    notifyAll();
	}
    }

    static public class MatlabLatch extends Latch
    {
	/**
	 * Length of each wait slice, in milliseconds.
	 */
	private static final int WAIT_TIME = 10;

	private void safeWait()
	{
            // Only the MATLAB thread enters matlabWait. MatlabThreadException is ignored, so the
            // caller simply re-checks the latch.
            if (NativeMatlab.nativeIsMatlabThread()) {
                try {
                    NativeMatlab.matlabWait();
                }
                catch (MatlabThreadException e) {
                }
            }
	}

        /**
         * waitTime is ignored. Both acquire and attempt loop in 10 ms slices and re-check latched_
         * after each one.
         */
        protected void waitFcn(long waitTime) throws InterruptedException
        {
            // Wait in short slices, letting the MATLAB thread do its own waiting in between.
            wait(WAIT_TIME);
            safeWait();
        }

        protected String threadCheckFcn()
        {
            return null;
        }

        public synchronized void release()
        {
            super.release();
            // Also wakes the MATLAB thread, which may be blocked in matlabWait rather than in
            // Object.wait.
            NativeMatlab.matlabNotify();
        }
    }
};
