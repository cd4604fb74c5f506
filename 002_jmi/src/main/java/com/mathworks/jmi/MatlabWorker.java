package com.mathworks.jmi;

import java.awt.EventQueue;

/**
 * MatlabWorker implements a reusable follow-up task comprised of 3 steps:
 * <ol>
 *   <li>Task evaluation on the MATLAB thread ({@link MatlabWorker#runOnMatlabThread()})</li>
 *   <li>Task evaluation on the AWT event-dispatch thread ({@link MatlabWorker#runOnAWTEventDispatchThread(Object)})</li>
 *   <li>Task registration ({@link MatlabWorker#start()})</li>
 * </ol>
 */
public abstract class MatlabWorker {
    /**
     * Written on the MATLAB thread and read on the event-dispatch thread. The synchronized
     * accessors make the write visible to the reader.
     */
    private Object fValue;

    private synchronized Object getValue()
    {
        return fValue;
    }

    private synchronized void setValue(Object value)
    {
        fValue = value;
    }

    /**
     * The value is kept per instance, so starting again before this runs may let it see the newer
     * result.
     */
    private final Runnable fRunOnEDT = new Runnable() {
        public void run()
        {
            try {
                // Exceptions from the second step are printed, not rethrown, so they never reach
                // the event queue.
                runOnAWTEventDispatchThread(getValue());
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    };

    private final Runnable fRunOnMT = new Runnable() {
        public void run()
        {
            boolean queueForEDT = false;

            try {
                setValue(runOnMatlabThread());
                queueForEDT = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // The second step is queued only if runOnMatlabThread returned normally. After an
            // exception it never runs. The value is set before queuing.
            if (queueForEDT) {
                EventQueue.invokeLater(fRunOnEDT);
            }
        }
    };

    /**
     * Execute the specified MATLAB script with 0 output arguments.
     * 
     * @exception Exception if the evaluation throws an Exception
     */
    protected static void eval(String script) throws Exception
    {
        feval("eval", new Object[] {script}, 0);
    }

    /**
     * Execute the specified MATLAB script.
     * 
     * @exception Exception if the evaluation throws an Exception
     */
    protected static Object eval(String script, int nargout) throws Exception
    {
        return feval("eval", new Object[] {script}, nargout);
    }

    /**
     * Execute the specified MATLAB function
     * 
     * @exception Exception if the evaluation throws an Exception
     */
    protected static Object feval(String function, Object[] args, int nargout) throws Exception
    {
        return feval(function, args, nargout, true);
    }


    /**
     * Execute the specified MATLAB function.
     * This overloaded method allows the console output to be suppressed.
     * 
     * @exception Exception if the evaluation throws an Exception
     */
    protected static Object feval(String function, Object[] args, int nargout,
                                  boolean doISwantTextFeval) throws Exception
    {
        // The shorter overloads pass true, so output goes to the console unless a caller asks
        // otherwise.
        if (doISwantTextFeval) {
            return Matlab.mtFevalConsoleOutput(function, args, nargout);
        } else {
            return Matlab.mtFeval(function, args, nargout);
        }
    }

    /**
     * Operation to execute on the MATLAB thread
     * 
     * @return result of the operation
     * 
     * @exception Exception if work cannot be performed.
     */
    public abstract Object runOnMatlabThread() throws Exception;

    /**
     * Called on the AWT event-dispatch thread with the result
     * 
     * @param value result of the operation executed on the MATLAB thread
     */
    public abstract void runOnAWTEventDispatchThread(Object value);

    /**
     * Perform the work.
     */
    public void start()
    {
        // On the MATLAB thread the first step runs at once. From any other thread it waits until
        // MATLAB is idle. Either way the second step is posted with invokeLater.
        if (NativeMatlab.nativeIsMatlabThread()) {
            // Execute the work immediately
            fRunOnMT.run();
        } else {
            // Run the work when MATLAB is idle
            Matlab.whenMatlabIdle(fRunOnMT);
        }
    }
}
