package com.mathworks.jmi;

import com.mathworks.services.message.MWHandler;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.QueueEvent;

import java.awt.EventQueue;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is the central entry point for dispatching requests to the MATLAB interpreter. 
 * MatlabMCR operates on the current MATLAB Compiler Runtime (MCR). 
 */
public class MatlabMCR {

    private int fNextHash = 0;
    private MatlabLooper fDispatcher;

    // See setThreadSafetyCheckLevel(int).  Default is none.
    private int fThreadSafetyCheckLevel = 0;

    private Hashtable fInterests;

    public MatlabMCR() {
        fDispatcher = new MatlabLooper();
    }

    private void checkThreadSafety() {
        if(fThreadSafetyCheckLevel>0) {
            if (EventQueue.isDispatchThread()) {
                throw new Error("Must not call synchronous eval from event dispatch thread");
            }
        }
    }
    
    // Synchronous Execution Methods

    /**
     * 
     * Evaluates a MATLAB command synchronously and returns the result as a trimmed string
     * (an empty string if there is no result).
     * If the reply reports an error, a MatlabException is thrown. 
     * 
     * @see evalConsoleOutput(java.lang.String)
     * @see evalNoOutput(java.lang.String)
     * @param string MATLAB command string to be evaluated.
     * @return the trimmed result of the evaluation.
     * @throws MatlabException 
     * @throws InterruptedException 
     */
    public String eval(String string)
        throws InterruptedException, MatlabException {
        
        // With a positive check level this throws before anything is posted, because postSync
        // would block the event dispatch thread until the reply arrives.
        checkThreadSafety();
        
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", string);
        message.addInteger("flags", Matlab.CAPTURE_OUTPUT);
        
        // postSync throws MatlabException for a negative reply status. A non-String result makes
        // this cast throw ClassCastException.
        String result = (String) postSync(message);
        // A reply without a "result" entry yields the empty string rather than null.
        if (result == null) {
            result = "";
        }
        
        return result.trim();
    }
    
    public Object feval(String string, Object[] arguments)
        throws InterruptedException, MatlabException {
        
        checkThreadSafety();
        
        MWMessage message = new MWMessage(Matlab.FEVAL);
        message.addData("string", string);
        // 516 is 0x204, the same low bits evalNoOutput(String, int) ORs in.
        message.addInteger("flags", 516);
        if (arguments != null) {
            message.addData("arguments", arguments);
        }
        
        return postSync(message);
    }
    
    public Object feval(String string, Object[] arguments, int nlhs) 
        throws InterruptedException, MatlabException
    {
        // Same as the two-argument feval, plus an "nlhs" entry with the requested number of
        // outputs.
        checkThreadSafety();
        
        MWMessage message = new MWMessage(Matlab.FEVAL);
        message.addData("string", string);
        message.addInteger("nlhs", nlhs);
        message.addInteger("flags", 516);
        if (arguments != null) {
            message.addData("arguments", arguments);
        }

        return postSync(message);

    }

    /**
     * 
     * Evaluates a MATLAB command asynchronously, without completion notification.
     * 
     * @see eval
     * @param command MATLAB command to be evaluated.
     */
    public void evalConsoleOutput(String command) {
        // No "flags" entry and no handler, so the reply is never routed anywhere.
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);

        Matlab.debugEcho(command);
        
        fDispatcher.postMatlabMessage(message);
    }

    /**
     * Evaluates a MATLAB command asynchronously.
     * Upon command completion, observer is informed.
     * 
     * @see eval
     * @see evalConsoleOutput(java.lang.String)
     * @param command MATLAB command to be evaluated.
     */
    public void evalConsoleOutput(String command, CompletionObserver observer) {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);

        Matlab.debugEcho(command);
        
        // postAsync echoes the whole message as well, so this path calls debugEcho twice.
        postAsync(message, observer, null);
    }

    public void evalConsoleOutput(String command, MatlabListener listener) {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);

        Matlab.debugEcho(command);
        
        postAsync(message, null, listener);
    }

    /**
     * Evaluates a MATLAB command asynchronously, passing the given flags
     * with the low byte cleared.
     * 
     * Upon command completion, observer is informed.
     * 
     */   
    public void evalConsoleOutput(String command,
                                  CompletionObserver observer, 
                                  int flags)
    {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);
        // Only bits above the low byte pass through: 0x1234 becomes 0x1200, and 0xff becomes 0.
        message.addInteger("flags", flags & ~0xff);

        Matlab.debugEcho(command);
        
        postAsync(message, observer, null);
    }
    
    /**
     * Evaluates a MATLAB command asynchronously; result is discarded.
     * 
     * @see feval
     * @see eval
     * @see evalConsoleOutput(java.lang.String)
     * @param command MATLAB command to be evaluated.
     */
    public void evalNoOutput(String command) {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);
        message.addInteger("flags", 516);

        Matlab.debugEcho(command);
        
        fDispatcher.postMatlabMessage(message);
    }

    public void evalNoOutput(String command, int flags)
    {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);
        // The fixed low bits 0x204 cannot be overridden; for flags 0x1203 the value sent is
        // 0x1204.
        message.addInteger("flags", 
            0x204 | 
            (flags & ~0xff)
        );

        Matlab.debugEcho(command);
        
        fDispatcher.postMatlabMessage(message);
    }

    /**
     * Posts a single character to MATLAB.
     */
    public void eval(char command) {
        MWMessage message = new MWMessage(Matlab.POST_KEY);
        // The char is widened to its int code before sending.
        message.addInteger("arguments", command);
        
        fDispatcher.postMatlabMessage(message);
    }

    public void evalStreamOutput(String command, CompletionObserver observer) {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);
        message.addInteger("flags", Matlab.STREAM_OUTPUT);
        // With a null observer the message goes straight to the dispatcher and skips postAsync's
        // debug echo. Either way no handler is attached.
        if (observer == null) {
            fDispatcher.postMatlabMessage(message);
        }
        else {
            postAsync(message, observer, null);
        }
    }

    public void evalStreamOutput(String command, CompletionObserver observer, int flags) {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);
        // Example: flags 0x1203 sends 0x1202.
        message.addInteger("flags", 
            Matlab.STREAM_OUTPUT | 
            (flags & ~0xff)
        );

        postAsync(message, observer, null);
    }
    
    public void evalStreamOutput(String command, CompletionObserver observer, MWMessage result) {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);
        message.addInteger("flags", Matlab.STREAM_OUTPUT);
        // A null result adds no "result" entry to the message.
        if (result != null) {
            message.addData("result", result);
        }

        postAsync(message, observer, null);
    }

    public void evalStreamOutput(
        String command, CompletionObserver observer, MWMessage result, int flags) 
    {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);
        message.addInteger("flags", 
            Matlab.STREAM_OUTPUT |
            (flags & ~0xff)
        );
        
        if (result != null) {
            message.addData("result", result);
        }

        postAsync(message, observer, null);
    }
    
    /**
     * Evaluates a MATLAB command asynchronously.
     * 
     * @see feval
     * @see fevalNoOutput(java.lang.String, java.lang.Object[])
     * @see evalConsoleOutput(java.lang.String)
     * @see feval(java.lang.String, java.lang.Object[], int)
     * @see feval(java.lang.String, java.lang.Object[], int, com.mathworks.jmi.CompletionObserver)
     * 
     * @param command MATLAB command.
     * @param observer Object to be informed upon command's completion.
     * 
     */
    public void eval(String command, CompletionObserver observer) {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);
        message.addInteger("flags", Matlab.CAPTURE_OUTPUT);
        
        postAsync(message, observer, null);
    }

    public void eval(String command, MatlabListener listener) 
    {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);
        message.addInteger("flags", Matlab.CAPTURE_OUTPUT);
        
        postAsync(message, null, listener);
    }

    public void eval(String command, CompletionObserver observer, int asynFlags)
    {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);

        // True exactly when the DEBUG_EVAL bit (bit 10) is set. Then no low bits are
        // sent, no handler is attached, and the observer is never called.
        if ((asynFlags & Matlab.DEBUG_EVAL) == Matlab.DEBUG_EVAL)
        {
            // posted without a completion handler; observer is not informed
            Matlab.debugEcho(message);
            message.addInteger("flags", asynFlags & ~0xff);
            fDispatcher.postMatlabMessage(message);
        }
        else
        {
            // Otherwise bit 0 is forced on and the low byte of asynFlags is dropped.
            message.addInteger("flags", 
                Matlab.CAPTURE_OUTPUT | 
                (asynFlags & ~0xff)
            );        
            postAsync(message, observer, null);
        }
    }

    public void eval(String command, MatlabListener listener, 
                     int asynFlags) {
        MWMessage message = new MWMessage(Matlab.EVAL);
        message.addData("string", command);

        // Unlike the observer overload, both branches still go through postAsync, so the listener
        // is notified either way.
        if ((asynFlags & Matlab.DEBUG_EVAL) == Matlab.DEBUG_EVAL)
        {
            message.addInteger("flags", asynFlags & ~0xff);
        }
        else
        {
            message.addInteger("flags",
                Matlab.CAPTURE_OUTPUT |
                (asynFlags & ~0xff)
            );
        }
            
        postAsync(message, null, listener); 
    }

    public void fevalNoOutput(String string, Object[] arguments) {
    
        MWMessage message = new MWMessage(Matlab.FEVAL);
        message.addData("string", string);
        message.addInteger("flags", 516);
        if (arguments != null) {
            message.addData("arguments", arguments);
        }
        
        // With neither observer nor listener, postAsync attaches no handler and the reply is
        // dropped.
        postAsync(message, null, null);
    }

    public void feval(String string, Object[] arguments, CompletionObserver observer) {
        MWMessage message = new MWMessage(Matlab.FEVAL);
        message.addData("string", string);
        message.addInteger("flags", 516);
        if (arguments != null) {
            message.addData("arguments", arguments);
        }
        
        postAsync(message, observer, null);
    }

    public void feval(String string, Object[] arguments, int numberOfArgumentsInFeval, 
            CompletionObserver observer) 
    {
        MWMessage message = new MWMessage(Matlab.FEVAL);
        message.addData("string", string);
        message.addInteger("nlhs", numberOfArgumentsInFeval);
        message.addInteger("flags", 516);
        if (arguments != null) {
            message.addData("arguments", arguments);
        }
        
        postAsync(message, observer, null);
    }

    public void feval(String string, Object[] arguments, int numberOfArgumentsInFeval, 
            MatlabListener listener) {
        MWMessage message = new MWMessage(Matlab.FEVAL);
        message.addData("string", string);
        message.addInteger("nlhs", numberOfArgumentsInFeval);
        message.addInteger("flags", 516);
        if (arguments != null) {
            message.addData("arguments", arguments);
        }
        
        postAsync(message, null, listener);
    }

    public void fevalConsoleOutput(String string, Object[] arguments, int nlhs, 
        CompletionObserver observer) 
    {
        // Unlike feval, no "flags" entry is added.
        MWMessage message = new MWMessage(Matlab.FEVAL);
        message.addData("string", string);
        message.addInteger("nlhs", nlhs);
        if (arguments != null) {
            message.addData("arguments", arguments);
        }
        
        postAsync(message, observer, null);
    }

    public void fevalConsoleOutput(String string, Object[] arguments, int nlhs, MatlabListener listener) 
    {
        MWMessage message = new MWMessage(Matlab.FEVAL);
        message.addData("string", string);
        message.addInteger("nlhs", nlhs);

        if (arguments != null) {
            message.addData("arguments", arguments);
        }
        
        postAsync(message, null, listener);
    }
    
    public void fevalConsoleOutput(String string, Object[] arguments) {
        MWMessage message = new MWMessage(Matlab.FEVAL);
        message.addData("string", string);
        if (arguments != null) {
            message.addData("arguments", arguments);
        }
        
        postAsync(message, null, null);
    }
    
    void stderrString(String stdErrString) {  
        MWMessage message = new MWMessage(Matlab.STD_ERR);
        message.addData("string", stdErrString);
        
        postAsync(message, null, null);
    }

    void stdoutString(String stdOutString) {
        MWMessage message = new MWMessage(Matlab.STD_OUT);
        message.addData("string", stdOutString);

        postAsync(message, null, null);
    }

    /**
     * Register to be informed when a particular event occurs within MATLAB.
     * Events are identified by EventFamilyID and EventID. 
     *
     * @see unregisterInterest(java.lang.Object)
     * @param eventFamilyID identifies MATLAB family of posible events. 
     * @param eventID identifies the event within the family.
     * @return An identifier to be used in a call to unregisterInterest(Object).
     * @param observer  an object that's to be notified when the event occurs.
     */
    public Object registerInterest(int eventFamilyID, int eventID, 
            CompletionObserver observer) {
            
        // Created lazily. unregisterAll sets it back to null, and the next registration starts a
        // new table.
        if (fInterests == null) {
            fInterests = new Hashtable(17);
        }
            
        MWMessage message = new MWMessage(Matlab.REGISTER_INTEREST);
        message.addInteger("familyid", eventFamilyID);
        message.addInteger("eventid", eventID);

        // Keys count up from 0 and are never reset, so a key from before unregisterAll never
        // matches a later registration.
        Integer keyInteger = new Integer(fNextHash++);
        InterestHandler handler = new InterestHandler(observer, null);

        // The handler is stored before the request is posted, so it is in the table by the time
        // any reply can arrive.
        fInterests.put(keyInteger, handler);

        fDispatcher.postMatlabMessage(message, handler);

        return keyInteger;
    }
    
    /**
     * Controls echoing of text commands.
     * 
     * @param echoTextExpressions the status desired.
     */
    public void setEchoEval(boolean echoTextExpressions) {
       Matlab.setEchoEval(echoTextExpressions);
    }

    /**
     * Cancel event notificafion registered through an earlier call to registerInterest.
     * 
     * @see registerInterest(int, int, com.mathworks.jmi.CompletionObserver)
     */
    public void unregisterInterest(Object keyObject) {
        if (fInterests == null) {
            return;
        }
        // Unknown or already removed keys are ignored.
        InterestHandler handler = (InterestHandler)fInterests.get(keyObject);

        if (handler == null) return;

        // A zero ID means no reply has arrived yet. cancelInterest marks the handler with -1 so
        // that messageReceived unsubscribes as soon as the ID comes in.
        releaseInterest(handler);
        // The entry is removed on both paths, so a second call with the same key does nothing.
        fInterests.remove(keyObject);
    }
    
    /**
     * Cancel all event notificafion registered.
     */
    public void unregisterAll() {
        // pitch all registered interests
        if (fInterests == null) {
            return;
        }
        Enumeration iter = fInterests.elements();
        InterestHandler handler;

        // The loop only sends cancellations and does not remove entries; the whole table is
        // dropped afterwards.
        while (iter.hasMoreElements()) {
            handler = (InterestHandler) iter.nextElement();
            releaseInterest(handler);
        }
        fInterests = null;
    }

    // Cancels a handler whose interest ID has not arrived yet, or asks the host to drop an
    // established one. The handler is locked so that a reply cannot store its ID between the
    // check and the cancel.
    private void releaseInterest(InterestHandler handler) {
        synchronized (handler) {
            if (handler.getInterestID() == 0) {
                // the interest hasn't been established yet
                handler.cancelInterest();
            }
            else {
                MWMessage message = new MWMessage(Matlab.UNREGISTER_INTEREST);
                message.addInteger("interest", handler.getInterestID());
                fDispatcher.postMatlabMessage(message);
            }
        }
    }
    
    /**
     * sends a message directly to the MATLAB side to interrupt execution
     *
     */
    public void interrupt() {
        // The event is fired before the interrupt message is sent.
        Matlab.fireEvent(new MatlabEvent(2));
        MatlabLooper.interruptMatlab(new MWMessage(Matlab.INTERRUPT));
    }

    /**
     * Tells MATLAB to change the size of its command window
     * @param noLines the registered number of lines in the window
     * @param columns the registered length of the lines in the window; sent only if positive
     */
    public void setWindowSize(int noLines, int columns) {
        MWMessage message = new MWMessage(Matlab.SET_WINDOW_SIZE);
        message.addInteger("lineno", noLines);
        // A zero or negative column count leaves "arguments" out, so only the line count is sent.
        if (columns > 0) {
            message.addInteger("arguments", columns);
        }
        
        fDispatcher.postMatlabMessage(message);
    }

    /**
     * When MATLAB becomes idle, perform runnable.run() 
     */
    public void whenMatlabIdle(Runnable runnable)
    {
        // The only difference from whenMatlabReady is the boolean passed to postMatlabRequest.
        fDispatcher.postMatlabRequest(runnable, true); 
    }
    
    public void whenMatlabReady(Runnable runnable)
    {
        fDispatcher.postMatlabRequest(runnable, false); 
    }

    /* ---------------------------------------- */
    /* MatlabThread interface                   */
    /* ---------------------------------------- */

    /**
     * Invoke feval synchronously.
     * 
     * @throws Exception
     *             A MATLAB-detected error or interruption.
     */
    public static Object mtFeval(String fcnName, Object[] args,
        int numberOfArgumentsInFeval) throws Exception {
        
        // These static calls delegate straight to Matlab and bypass this instance's dispatcher and
        // the thread check.
        return Matlab.mtFeval(fcnName, args, numberOfArgumentsInFeval);
        
    }

    public static Object mtFevalConsoleOutput(String fcnName, Object[] args,
        int numberOfArgumentsInFeval)  throws Exception {
        
        return Matlab.mtFevalConsoleOutput(fcnName, args,
            numberOfArgumentsInFeval);
        
    }

    /**
     * Obtain the value of a property of a MATLAB object entity.
     * 
     * @param handle
     *            The handle to the MATLAB object upon which the property is
     *            defined.
     * @param name
     *            The name of, or unique name-defining prefix to the property
     *            desired.
     * @return The current value of the property.
     * 
     * @throws Exception
     *             A MATLAB-detected error or interruption.
     */
    public static Object mtGet(double handle, String name[]) 
        throws Exception  {
        return Matlab.mtGet(handle, name);
    }
    
    public static Object mtGet(double handle, String name) 
        throws Exception {
        return Matlab.mtGet(handle, name);
    }

    /**
     * Set the value of a property on a MATLAB object entity.
     * 
     * @param handle
     *            The handle to the MATLAB object entity upon which the property
     *            is defined.
     * @param name
     *            The name of,or unique name-defining prefix to the property
     *            desired.
     * @param newValue
     *            The new value for the property.
     * 
     * @throws Exception
     *             A MATLAB-detected error or interruption.
     */
    public static void mtSet(double handle, String name[], 
            Object newValue[]) throws Exception {
        Matlab.mtSet(handle, name, newValue);
    }

    /**
     * Set the value of the specified property on the handle of a MATLAB
     * object entity.
     * 
     * @param handle
     *            The handle to a MATLAB object entity.
     * @param name
     *            The name, or a unique prefix to the name, of the property of
     *            interest and for which a new value will be assigned.
     * @param newValue
     *            The new value of the specified property.
     * 
     * @throws Exception
     *             A MATLAB-detected error or interruption.
     */
    public static void mtSet(double handle, String name, 
            Object newValue) throws Exception {
        Matlab.mtSet(handle, name, newValue);
    }
    
    /**
     * Return the maximum number of completions returned.
     */
    public int maxTabCompletions() {
        // The answer is read back from the request message itself, after interruptMatlab returns.
        // A missing "result" makes the cast and unboxing throw NullPointerException.
        MWMessage message = new MWMessage(Matlab.MAX_TAB_COMPLETIONS);
        
        MatlabLooper.interruptMatlab(message);
        return ((Integer)message.findData("result")).intValue();
    }

    public String[] mtFindAllTabCompletions1(String str) 
        throws Exception 
    {
        MWMessage message = new MWMessage(Matlab.SEND);
        message.addInteger("cmd", Matlab.MT_FIND_ALL_TAB_COMPLETIONS);
        message.addData("string", str);
        
        return (String[])MatlabLooper.sendThreadMessage(message);
    }
    
    public String[] mtFindAllTabCompletions(String str) 
        throws Exception 
    {
        // A flag of 0 is sent explicitly, unlike mtFindAllTabCompletions1, which sends no "value"
        // entry.
        return mtFindAllTabCompletions(str, 0);
    }
    
    /**
     * Retrieve the tab completions for a MATLAB input synchronously.
     * 
     * @param str
     *            String MATLAB input to retrieve TabCompletions
     * @param flag
     *            integer flag to indicate nature of tab completions requested
     * @return The completions to str.
     * 
     * @throws Exception
     *             
     */
    public String[] mtFindAllTabCompletions(String str, int flag) 
        throws Exception 
    {
        MWMessage message = new MWMessage(Matlab.SEND);
        message.addInteger("cmd", Matlab.MT_FIND_ALL_TAB_COMPLETIONS);
        message.addData("string", str);
        message.addData("value", new Integer(flag));
        
        return (String[])MatlabLooper.sendThreadMessage(message);
    }
    
    /**
     * Invoke MATLAB routine to build tab completion.
     * 
     * @param tabSeqNo
     *            integer index to the appropriate tab completion value to format
     * @return A string tab completion.
     * 
     */
    public String mtFormTabCompletion(int tabSeqNo) throws Exception 
    {
        MWMessage message = new MWMessage(Matlab.SEND); 
        message.addInteger("cmd", Matlab.MT_FORM_TAB_COMPLETIONS);
        message.addInteger("status", tabSeqNo);
        
        return (String)MatlabLooper.sendThreadMessage(message);
    }

    /* ------------------------------------------------------- */
    /* inner classes                                           */
    /* ------------------------------------------------------- */
    
    private final class BlockingObserver implements CompletionObserver {
    
        /**
         * fStatus and fResult are written before fCompleted is set. They are read only after
         * waitForReply has seen fCompleted under the same monitor, so the reads see the written
         * values.
         */
        private int fStatus;
        private Object fResult;
        private boolean fCompleted = false;
        
        BlockingObserver() {       
        }
        
        public synchronized void completed(int status, Object result) {
            fStatus = status;
            fResult = result;
            
            fCompleted = true;
            notifyAll();
        }
        
        synchronized void waitForReply() throws InterruptedException {
            // The loop guards against spurious wakeups and against completion happening before the
            // wait starts.
            while (!fCompleted) {
                wait();
            }            
        }
        
        int getStatus() {
            return fStatus;
        }
        
        Object getResult() {
            return fResult;
        }
        
    }

    private class InterestHandler extends MWHandler {
        private CompletionObserver fObserver;
        private MatlabListener fListener;
        /**
         * 0 until the subscriber reply arrives. -1 means it was cancelled while still pending.
         */
        private int fInterestID;     // set on MCR subscriber reply
        /**
         * Only the first -10 message records an ID. Later ones still reach the observer or
         * listener.
         */
        private boolean fHaveID = false;
        InterestHandler(CompletionObserver observer, MatlabListener listener) {
            fObserver = observer;
            fListener = listener;
        }

        @Override
        public void messageReceived(MWMessage message) {
            if (message.getType() == Matlab.INTEREST_REPLY) {
                if (!fHaveID) {
                    fHaveID = true;
                    Integer interestID = (Integer) message.findData("interest");    
                    if (interestID != null) {
                        // The interest was cancelled before this reply arrived, so the ID that
                        // just came in is unsubscribed at once instead of being stored.
                        synchronized (this) {
                            if (fInterestID == -1) {
                                // cancelled before the reply arrived; unregister right away
                                MWMessage cancelInterest = 
                                    new MWMessage(Matlab.UNREGISTER_INTEREST);
                                cancelInterest.addInteger("interest", interestID);

                                fDispatcher.postMatlabMessage(cancelInterest);
                            }
                            else {
                                fInterestID = interestID.intValue();
                            }
                        }
                    }
                }
                // Every -10 message is passed on with status 0 and the whole message as the
                // result. The observer takes precedence over the listener.
                if (fObserver != null) {
                    fObserver.completed(0, message);
                } else if (fListener != null) {
                    QueueEvent.postQueueEvent(new AWTReplyEvent(fListener, 0, message));
                }

            }
        }

        int getInterestID() {
            return fInterestID;
        }
        
        void cancelInterest() {
            fInterestID = -1;
        }
    }
    
    private class CompletionHandler extends MWHandler {
    
        private CompletionObserver fObserver;
        private MatlabListener fListener;
        
        CompletionHandler(CompletionObserver observer, MatlabListener listener) {
            fObserver = observer;
            fListener = listener;
        }
        @Override
        public void messageReceived(MWMessage message) {
             // Only replies of type -2 are acted on. Other message types, or a handler with no
             // observer and no listener, are ignored.
             if ((message.getType() == Matlab.RESULT) &&
                     ((fObserver != null) || (fListener != null))) {
                // A reply without a "status" entry counts as status 0, which postSync treats as
                // success.
                int status = 0;
                Object result = message.findData("result");
                Integer pStatus = (Integer) message.findData("status");
                if (pStatus != null) {
                    status = pStatus.intValue();
                }
                if (fObserver != null) {
                    // The observer is called on whichever thread delivers the reply. A listener is
                    // deferred through QueueEvent instead.
                    fObserver.completed(status, result);
                } else if (fListener != null) {
                    QueueEvent.postQueueEvent(new AWTReplyEvent(fListener, status, result));
                }
            }
        }
    }
    
    private class AWTReplyEvent extends QueueEvent {
        private MatlabListener fListener;
        private Object fResult;
        private int fStatus;
        
        public AWTReplyEvent(MatlabListener listener, int status, Object result) {
            fListener = listener;
            fResult = result;
            fStatus = status;
        }
        
        public void dispatch() {
            if (fListener != null) {
                // Status and result are copied into a MatlabEvent of type 3.
                fListener.matlabEvent(new MatlabEvent(3, fStatus, fResult));
            }
        }
    }

    private Object postSync(MWMessage message) 
        throws MatlabException, InterruptedException 
    {
        BlockingObserver observer = new BlockingObserver();
        // The observer is attached before posting, so a reply that arrives early is still
        // recorded.
        postAsync(message, observer, null);
        // This blocks until the reply arrives. If the wait is interrupted, the message stays
        // posted and its eventual reply is discarded.
        observer.waitForReply();

        // A negative status throws MatlabException and drops the result. Zero and positive
        // statuses return the result.
        if (observer.getStatus() < 0) {
            throw new MatlabException();
        }
        
        return observer.getResult();
    }

    private void postAsync(MWMessage message, 
            CompletionObserver observer, MatlabListener listener) {

        Matlab.debugEcho(message);        
        CompletionHandler handler = null;
        // A handler exists only when someone wants the reply. Otherwise the dispatcher gets null
        // and the reply goes nowhere.
        if (observer != null || listener != null) {
            handler = new CompletionHandler(observer, listener);
        }
                
        fDispatcher.postMatlabMessage(message, handler);
    }
    
    /**
     * Sets the level of enforcing of not calling a synchronous eval
     * from the event dispatch thread.
     * @param threadSafetyCheckType  0 (default) disables the check; any positive value
     *                               makes such calls throw an Error
     */
    public void setThreadSafetyCheckLevel(int threadSafetyCheckType) {
        // Any positive value enables the check in checkThreadSafety; zero or a negative value
        // disables it.
        fThreadSafetyCheckLevel=threadSafetyCheckType;
    }

}
