package com.mathworks.jmi;

import com.mathworks.mwt.window.WindowRegistry;
import com.mathworks.services.Prefs;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.ClassLoaderBridge;
import com.mathworks.util.ClassLoaderSupplier;
import com.mathworks.util.FactoryUtilAdapter;
import com.mathworks.util.FactoryUtilSupplier;
import com.mathworks.util.FactoryUtils;
import com.mathworks.util.Log;
import com.mathworks.util.MatlabThreadException;
import com.mathworks.util.NativeJava;
import com.mathworks.util.NativeJavaSwitch;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

/***************************************************************************
 * Class providing access to the MATLAB runtime.
 **************************************************************************/
public class Matlab
{
    // public marshaling constants
    public static final int EVAL                =   -1;
    /**
     * The output modes are 0, 1, 2 and 4, and the eval flags from 256 up sit in separate bits. So
     * a mode can be ORed with flags, as mtFeval sends BEEPLESS_EVAL | NO_OUTPUT = 516.
     */
    public static final int CONSOLE_OUTPUT      =    0;
    public static final int CAPTURE_OUTPUT      =    1;
    public static final int STREAM_OUTPUT       =    2;
    public static final int NO_OUTPUT           =    4;
    public static final int CELL_EVAL           =  256;
    public static final int BEEPLESS_EVAL       =  512;
    public static final int DEBUG_EVAL          = 1024;
    public static final int SIM_DEBUG_EVAL      = 2048;
    /**
     * Message type IDs are negative, which keeps them apart from the output modes above.
     */
    public static final int RESULT              =   -2;
    public static final int FEVAL               =   -3;
    public static final int STD_OUT             =   -4;
    public static final int STD_ERR             =   -5;
    public static final int SEND                =   -6;
    public static final int INTERRUPT           =   -7;
    public static final int REGISTER_INTEREST   =   -8;
    public static final int UNREGISTER_INTEREST =   -9;
    public static final int INTEREST_REPLY      =  -10;
    final static int POST_KEY                   =  -13;
    final static int SET_WINDOW_SIZE            =  -14;
    final static int GET_CWD                    =  -17;
    final static int MAX_TAB_COMPLETIONS        =  -18;
    final static int JAVA_SUPPORT_QUERY         =  -19;
    final static int KEEP_ALIVE                 =  -20;
    private final static int LAST_MESSAGE_ID    =  -21;
    final static int KEEP_ALIVE_PERIOD          =    5;

    public static final int DEBUG_FAMILY        =    1;
    /**
     * Each family's event IDs take one bit each, counting down from bit 31. -0x80000000 is bit 31
     * (0x80000000) written as a signed int.
     */
    public static final int DEBUG_BP_ADD        = -0x80000000;
    public static final int DEBUG_BP_CLEAR      =  0x40000000;
    public static final int DEBUG_BP_DELETE     =  0x20000000;
    public static final int DEBUG_EXIT          =  0x10000000;
    public static final int DEBUG_GO            =  0x08000000;
    public static final int DEBUG_STOP          =  0x04000000;
    public static final int DEBUG_STOPIF        =  0x02000000;
    public static final int DEBUG_UPDOWN        =  0x01000000;
    public static final int DEBUG_ALL_EVENTS    =  1;

    public static final int PATH_FAMILY         =    2;
    public static final int PATH_CHANGE         = -0x80000000;
    public static final int PATH_CWD_CHANGE     =  0x40000000;
    public static final int PATH_ALL_EVENTS     =    1;

    public static final int WORKSPACE_FAMILY    =    3;
    public static final int WS_SCOPE            = -0x80000000;
    public static final int WS_ADD              =  0x40000000;
    public static final int WS_CLEAR            =  0x20000000;
    public static final int WS_DELETE           =  0x10000000;
    public static final int WS_ARRAY_CHANGE     =  0x08000000;
    public static final int WS_ARRAY_ALL        =  1;

    public static final int GENERAL_FAMILY      =    5;
    public static final int GEN_CMD_TEXT        =    0;
    public static final int GEN_CMD_CLC         =   -1;
    public static final int GEN_CMD_HOME        =   -2;
    public static final int GEN_CMD_PROMPT      =   -3;
    public static final int GEN_CMD_STATUS_TEXT =   -4;

    /**
     * Each condition is a separate bit, so they can be combined; ERROR | WARNING is 0x0003.
     */
    public static final int DEBUG_STOPIF_ERROR      = 0x0001;
    public static final int DEBUG_STOPIF_WARNING    = 0x0002;
    public static final int DEBUG_STOPIF_CATCH      = 0x0004;
    public static final int DEBUG_STOPIF_NANINF     = 0x0008;
    public static final int DEBUG_STOPIF_ALLERROR   = 0x0010;

    // public marshaling keywords
    public static final String STRING_STR           =   "string";
    public static final String FLAGS_STR            =   "flags";
    public static final String RESULT_STR           =   "result";
    public static final String STATUS_STR           =   "status";
    public static final String ARGUMENTS_STR        =   "arguments";
    public static final String NLHS_STR             =   "nlhs";
    public static final String VALUE_STR            =   "value";
    public static final String ANONYMOUS_STR        =   "anonymous";
    public static final String HANDLE_STR           =   "handle";
    public static final String FAMILYID_STR         =   "familyid";
    public static final String EVENTID_STR          =   "eventid";
    public static final String INTEREST_STR         =   "interest";
    public static final String LEVEL_STR            =   "level";
    public static final String LINENO_STR           =   "lineno";
    public static final String CMD_STR              =   "cmd";
    public static final String PROMPT_STR           =   "prompt";

    // generic enums
    public static final int NO          =           0;
    public static final int YES         =           1;

    // EVAL_STATUS enums
    public static final int EXECUTION_SUCCESS   =   0;
    public static final int COMPILE_ERROR       =   1;
    public static final int RUNTIME_ERROR       =   2;
    public static final int EXECUTION_DBQUIT    =   3;
    public static final int EXECUTION_CTRLC     =   4;

    // extended EVAL_STATUS enums
    public static final int STREAM_STATUS       =  33;
    /**
     * The extended statuses start at 33, above the basic values 0 to 4.
     */
    public static final int EXECUTION_PARK      =  34;
    public static final int EXECUTION_UNPARK    =  35;

    // PROMPT constants
    public static final int NO_PROMPT                =    -1;
    public static final int BASE_PROMPT              =    0;
    public static final int DEBUG_PROMPT             =    1;
    public static final int INPUT_PROMPT             =    2;
    public static final int KEYBOARD_PROMPT          =    3;
    public static final int PAUSE_PROMPT             =    4;
    public static final int BANG_PROMPT              =    5;
    public static final int SIMULINK_DEBUG_PROMPT    =    6;
    public static final int INCOMPLETE_BLOCK_PROMPT  =    7;
    public static final int MORE_PROMPT              =    8;

    // CMD_STATUS constants
    public static final int COMPLETE_CODE_BLOCK      =    0;
    public static final int INCOMPLETE_CODE_BLOCK    =    1;
    public static final int INVALID_CODE_BLOCK       =    2;

    // HG statuses
    public static final int HG_FIGURE_CREATED   =  1;
    public static final int HG_RENDERING        =  2;
    public static final int HG_CALLBACK_RUNNING =  4;

    // Profiler status
    private static final int PROFILER_ON =  16;

    // MT_FEVAL forms
    static final int MT_FEVAL                    =   0;
    static final int MT_GET                      =   1;
    static final int MT_SET                      =   2;

    // MT_FORM_TAB_COMPLETION forms
    static final int MT_FORM_TAB_COMPLETIONS     =   5;
    static final int MT_LICENSE_CHECK            =   6;
    static final int MT_LICENSE_CHECKOUT         =   7;
    static final int MT_FIND_ALL_TAB_COMPLETIONS =   8;

    // Helper variables.
    private static Vector sListeners = new Vector();
    /**
     * Each Matlab instance owns its own MatlabMCR, and all instance eval and feval methods
     * delegate to it. The settings below are static and shared by every instance.
     */
    private MatlabMCR fMatlabMCR = null;

    // Runtime type enums
    public static final int COMMERCIAL  = 1;
    public static final int STUDENT     = 2;
    public static final int STANDALONE  = 3;
    public static final int DMLWORKER   = 4;

    // Validity flag which is set to true if MATLAB was found on the
    // the machine we're running on.
    private static boolean sMatlabAvailable = false;
    private static boolean sSimulinkAvailable = false;
    private static String sMatlabRoot = null;
    private static int sRuntimeVariant = Matlab.COMMERCIAL;
    /**
     * These defaults apply until setMatlabAvailable stores the runtime values.
     */
    private static int sNameLengthMax = 63;
    private static boolean sEchoEval = false;

    // Keep-alive Timer stuff
    private static MWMessage sKeepAliveMsg = null;
    private static Timer     sKeepAliveTimer = null;
    private static boolean   sItsAlive = false;

    // Dispatcher for requests and messages to the MATLAB thread.
    private static MatlabLooper sDispatcher = new MatlabLooper();

    /**
     * Constructor.
     */
    public Matlab()
    {
        // Make sure that all executing methods on this is given to the
        // MATLAB logic.
        fMatlabMCR = new MatlabMCR();
    }

    /**
     * Called when MATLAB reports its availability.
     * Install internal listeners that will listen for MATLAB events.
     * Initialize the factory registry.
     */
    private static void initMatlab()
    {
        // When MATLAB is not available, none of the listeners, suppliers or native hooks below are
        // installed.
        if (isMatlabAvailable()) {
            addListener(new MatlabQuitListener());
            FactoryUtils.setDirectorySeed(new MatlabDirSeed());
            FactoryUtils.setCSHelpViewer(new MatlabCSHelpViewer());

            // The window restore and disable suppliers are set only on Windows and X Windows; on
            // other platforms they stay unset.
            if (PlatformInfo.isWindows() || PlatformInfo.isXWindows()) {
                // Handle window restore and disable for win32 or motif jvm
                FactoryUtils.setRestoreMatlabWindows(new RestoreMatlabWindows());
                FactoryUtils.setDisableMatlabWindows(new DisableMatlabWindows());
            }

            FactoryUtils.setProcessPendingEvents(new ProcessPendingEvents());
            FactoryUtils.setProcessExposeEvents(new ProcessExposeEvents());
            FactoryUtils.setMatlabWait(new MatlabWait());
            FactoryUtils.setMatlabNotify(new MatlabNotify());
            FactoryUtils.setIsMatlabThread(new IsMatlabThread());
            FactoryUtils.setInvokeAndWait(new InvokeAndWait());

            // From here on, class lookups through ClassLoaderBridge go to ClassLoaderManager.
            ClassLoaderBridge.setSupplier(new ClassLoaderSupplier() {
                public Class findClass(String sClass)
                    throws ClassNotFoundException
                {
                    return ClassLoaderManager.findClass(sClass);
                }
            });

            // Tell the native layer that MATLAB is initialized
            if (NativeJava.nativeLibraryExists() &&
                PlatformInfo.getPlatform() == 1)
                NativeJava.MatlabInitialized();

            // A failed load shows a dialog and initialization still continues.
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; it is
            // not logged.
            if (NativeJavaSwitch.isLoadingEnabled()) {
                try {
                    System.loadLibrary("nativejmi");
                } catch (UnsatisfiedLinkError e) {
                    JOptionPane.showMessageDialog(null, "Failed to load nativejmi: unsatisfied link", "ERROR", JOptionPane.ERROR_MESSAGE);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null, "Failed to load nativejmi", "ERROR", JOptionPane.ERROR_MESSAGE);
                    Log.logException(e);
                }
            }

            // Only COMMERCIAL and STUDENT runtimes start the keep-alive timer. STANDALONE and
            // DMLWORKER never do.
            switch (Matlab.getRuntimeVariant()) {
                case Matlab.COMMERCIAL:
                case Matlab.STUDENT:
                    // Keep the MATLAB engine alive.
                    startKeepAliveTimer();
                    break;

                default:
            }
        }
    }

    /**
     * This timer task makes sure the MATLAB engine stays
     * alive in all cases, as long as we have it.
     */
    private static void startKeepAliveTimer()
    {
        // One message object is built here and reposted on every tick.
        sKeepAliveMsg = new MWMessage(Matlab.KEEP_ALIVE);
        sKeepAliveTimer = new Timer();
        // The task first runs after 300000 ms (5 minutes) and then every 300000 ms. The Timer owns
        // a non-daemon thread that keeps running until resetMatlab cancels it.
        sKeepAliveTimer.schedule(new TimerTask() {
            public void run() {
                // LMKeepAlive sets this flag and this task clears it. So at most one keep-alive
                // message is posted per period, and none if LMKeepAlive was not called since the
                // previous tick.
                if (sItsAlive) {
                    sDispatcher.postMatlabMessage(sKeepAliveMsg);
                    sItsAlive = false;
                }
            }
        }, 300000, 300000);
    }

    /**
     * This method is called to broadcast that MATLAB is ready to
     * go.  It stores the runtime settings, initializes the MATLAB
     * support and checks whether Simulink is installed.
     */
    private static void setMatlabAvailable(boolean matlabAvailable,
                                           int runtimeVariant,
                                           int nameLengthMax,
                                           String matlabRoot)
    {
        // Settings.
        sMatlabAvailable = matlabAvailable;
        // These fields are stored before initMatlab runs, because initMatlab reads
        // isMatlabAvailable and getRuntimeVariant.
        sRuntimeVariant = runtimeVariant;
        sNameLengthMax = nameLengthMax;
        // A null root leaves any earlier value in place.
        if (matlabRoot != null) {
            sMatlabRoot = new String(matlabRoot);
        }

        // Initialize.
        initMatlab();

        // Simulink?
        String matlabRootName = Matlab.matlabRoot();
        // matlabRoot() never returns null, so an unset root yields "/toolbox/simulink/simulink"
        // rather than a path starting with "null". Simulink counts as available only if that path
        // exists and is a directory.
        File fileSimulink = new File(matlabRootName + "/toolbox/simulink/simulink");
        sSimulinkAvailable = fileSimulink.exists() && fileSimulink.isDirectory();
    }

    /**
     * Gets a boolean flag letting the caller know if MATLAB was found
     * when the jmi bit was formed.
     *
     * @return true if MATLAB was found and is running, false if not.
     */
    public static boolean isMatlabAvailable() { return sMatlabAvailable; }

    /**
     * Gets a boolean flag letting the caller know if Simulink is
     * available on the system.
     *
     * @return true if Simulink was found, false if not.
     */
    public static boolean isSimulinkAvailable() { return sSimulinkAvailable; }

    /**
     * Retuns the running MATLAB runtime variant.  Student, Commercial, etc.
     *
     * @return one of the enum values specifiying the runtime found.
     */
    public static final boolean isStudentVersion() { return sRuntimeVariant == STUDENT; }
    public static final int getRuntimeVariant() { return sRuntimeVariant; }
    public static final int getNameLengthMax() { return sNameLengthMax; }

    /**
     * Returns the MATLAB root directory as set by the 'matlabroot'
     * MATLAB runtime command.
     *
     * @return the matlab root directory.
     */
    public static String matlabRoot()
    {
        // An unset root is replaced with an empty string, so callers never receive null.
        if (sMatlabRoot == null)
            sMatlabRoot = new String();
        return sMatlabRoot;
    }

    /**
     * Allows someone that's interested in events originating from the MATLAB
     * runtime to hook a listener up.  Some of the events can be generated on
     * the Matlab thread.
     *
     * @param aListener the custom handler.
     */
    public static void addListener(MatlabListener aListener)
    {
        // The Vector accepts duplicates. A listener added twice is called twice per event, and
        // removeListener drops only the first copy.
        sListeners.addElement(aListener);
    }

    /**
     * Clear the listeners and stop the keep-alive timer.
     */
    private static void resetMatlab()
    {
        // Rest the listnener list
        sListeners = new Vector();

        // Stop the keep-alive timer
        if (sKeepAliveTimer != null) {
            // Cancelling the timer stops its thread. Clearing sItsAlive means a later timer posts
            // nothing until LMKeepAlive is called again. The listener list was replaced just
            // above, which also drops the MatlabQuitListener added by initMatlab.
            sKeepAliveTimer.cancel();
            sKeepAliveTimer = null;
            sItsAlive = false;
        }
    }

    /**
     * Removes a particular listener from the list.
     *
     * @param aListener the listener to remove.
     */
    public static void removeListener(MatlabListener aListener)
    {
        sListeners.removeElement(aListener);
    }

    /**
     * Fires a particular event to all the listeners.
     *
     * @param event the event to fire.
     */
    public static void fireEvent(MatlabEvent event)
    {
        // The size is reread on every pass, so a listener added during dispatch is also called in
        // the same pass. An exception thrown by a listener stops delivery to the listeners after
        // it.
        for (int i = 0 ; i < sListeners.size(); ++i) {
            ((MatlabListener)sListeners.elementAt(i)).matlabEvent(event);
        }
    }

    /**
     * Control whether eval() and feval() requests are echoed to the
     * log file.
     */
    public static void setEchoEval(boolean echo) { sEchoEval = echo; }

    /**
     * Check to see if it is ok to exit. We do this by
     * invoking the canClose method in the
     * MLDesktop class in the com.mathworks.mde.desk
     * package.
     *
     * @return true if MATLAB can be closed, else false.
     */

    public static boolean isOkToExit() {
        try {
            // The desktop is reached by reflection, so this class has no compile-time link to it.
            // Any failure returns false after logging the exception: the class or either method is
            // absent, or canClose returns something other than a Boolean.
            Class mlDesktopClass = Class.forName("com.mathworks.mde.desk.MLDesktop");
            if (mlDesktopClass == null) {
                return false;
            }
            Class noClasses[] = {};
            Method getInstanceMethod = mlDesktopClass.getMethod("getInstance",
                                                                noClasses);
            if (getInstanceMethod == null) {
                return false;
            }
            Object noObjects[] = {};
            Object mlDesktop = getInstanceMethod.invoke(null, noObjects);
            if (mlDesktop == null) {
                return false;
            }
            Method canCloseMethod = mlDesktopClass.getMethod("canClose", noClasses);
            if (canCloseMethod == null) {
                return false;
            }
            Boolean result = (Boolean)canCloseMethod.invoke(mlDesktop, noObjects);
            return result.booleanValue();
        }
        catch (Exception exception) {
            Log.logException(exception);
        }
        return false;
    }


    /**
     * Notification that the MATLAB runtime is about to exit.  Ask a
     * particular class to close itself.
     */
    private static void matlabQuitting()
    {
        // A failure to close the desktop is logged and does not stop the closing of the other
        // windows below.
        try {
            // try to get MLDesktop
            Class mlDesktopClass = Class.forName("com.mathworks.mde.desk.MLDesktop");
            if (mlDesktopClass != null) {
                Class noClasses[] = {};
                Method getInstanceMethod = mlDesktopClass.getMethod("getInstance",
                                                                    noClasses);
                if (getInstanceMethod != null) {
                    Object noObjects[] = {};
                    Object mlDesktop = getInstanceMethod.invoke(null, noObjects);
                    if (mlDesktop != null) {
                        Method closeMethod = mlDesktopClass.getMethod("close", noClasses);
                        closeMethod.invoke(mlDesktop, noObjects);
                    }
                }
            }
        }
        catch (Exception exception) {
            Log.logException(exception);
        }

        // Close other windows.
        int result = WindowRegistry.getRegistry().closeAllJavaWindows();
        // The quit event (type 1) is fired and prefs are saved only when closeAllJavaWindows
        // returns 0. The MatlabQuitListener installed by initMatlab also saves prefs on this
        // event, so prefs get saved by both paths.
        if (result == 0) {
            fireEvent(new MatlabEvent(1));
            Prefs.save();
        }
    }

    /**
     * Extract the HG status from a 32-bit status.
     *
     * @return HG status if any received
     */
    public static final int getHGStatus(int aStatus)
    {
        // Bits 24 to 30 hold the HG flags. Bit 28 (PROFILER_ON once shifted) is masked out, and
        // bit 31 is dropped by 0x7f. For example 0x15000000 shifts to 0x15 (21), and clearing 16
        // leaves 5, which is HG_FIGURE_CREATED plus HG_CALLBACK_RUNNING.
        return (aStatus >>> 24) & 0x7f & ~PROFILER_ON;
    }

    /**
     * Extract the Profiler status from a 32-bit status.
     *
     * @return profiler status if any received
     */
    public static final int getProfilerStatus(int aStatus)
    {
        // Returns PROFILER_ON (16) when bit 28 of the status is set, otherwise 0. For example
        // 0x15000000 gives 16.
        return (aStatus >>> 24) & PROFILER_ON;
    }

    /**
     * Extract the execution status from a 32-bit status.
     *
     * @return the execution status
     */
    public static final int getExecutionStatus(int aStatus)
    {
        // Bits 16 to 22 carry the execution status, and bit 23 is not part of the result. For
        // example 0x00020000 gives 2 (RUNTIME_ERROR).
        return (aStatus >>> 16) & 0x7f;
    }

    /**
     * Extract an Integer value representing the running prompt from
     * a 32-bit status integer.
     *
     * @return integer value of PROMPT involved, NO_PROMPT (-1) if none
     */
    public static final int getInputRequester(int aStatus)
    {
        int val = (aStatus >>> 8) & 0xff;
        // A prompt byte of 255 means no prompt and is mapped to NO_PROMPT (-1). For example
        // 0x0000FF00 gives -1, and 0x00000100 gives 1 (DEBUG_PROMPT).
        return (val == 255) ? NO_PROMPT : val;
    }

    /**
     * Extract a CMD_STATUS value representing the state of the last
     * code block run from a 32-bit status integer.
     *
     * @return integer a member of the CMD_STATUS enumeration
     */
    public static final int getCodeBlockStatus(int aStatus)
    {
        // The low byte is the CMD_STATUS value. For example 0x00020101 gives 1
        // (INCOMPLETE_CODE_BLOCK).
        return (aStatus & 0xff);
    }

    /**
     * Eval something without any MATLAB UDD output, capture stdout,
     * stderr and keyboard.  Return a String containing any stdout
     * and stderr and keyboard output.  Respond asynchronously to an
     * eval request.
     *
     * @param aString the String of commands to eval.
     */
    public void evalConsoleOutput(String aString)
    {
        fMatlabMCR.evalConsoleOutput(aString);
    }

    /**
     * Eval something without any MATLAB UDD output, capture stdout,
     * stderr and keyboard.  Return a String containing any stdout
     * and stderr and keyboard output.  Respond asynchronously to an
     * eval request.
     *
     * @param aString the String of commands to eval.
     * @param observer an observer of the completion of the eval
     */
    public void evalConsoleOutput(String aString,
                                  CompletionObserver observer)
    {
        fMatlabMCR.evalConsoleOutput(aString, observer);
    }

    /**
     * Eval something without any MATLAB UDD output, capture stdout,
     * stderr and keyboard.  Return a String containing any stdout
     * and stderr and keyboard output.  Respond asynchronously to an
     * eval request.
     *
     * @param aString the String of commands to eval.
     * @param listener an asynchronous listener that will be run
     *                 when the eval completes.
     */
    public void evalConsoleOutput(String aString, MatlabListener listener)
    {
        fMatlabMCR.evalConsoleOutput(aString, listener);
    }

    /**
     * Eval something without any MATLAB UDD output, capture stdout,
     * stderr and keyboard.  Return a String containing any stdout
     * and stderr and keyboard output.  Respond asynchronously to an
     * eval request.
     *
     * @param aString the String of commands to eval.
     * @param observer an observer of the completion of the eval
     * @param flags to further control eval()
     */
    public void evalConsoleOutput(String aString,
                                  CompletionObserver observer,
                                  int flags)
    {
        fMatlabMCR.evalConsoleOutput(aString, observer, flags);
    }

    /**
     * Eval something without any MATLAB UDD output, and no output
     * shown on streams, stderr and keyboard.  Responds asynchronously
     * to an eval request.
     *
     * @param aString the String of commands to eval.
     */
    public void evalNoOutput(String aString)
    {
        fMatlabMCR.evalNoOutput(aString);
    }

    /**
     * Eval something without any MATLAB UDD output, and no output
     * shown on streams, stderr and keyboard.  Responds asynchronously
     * to an eval request.
     *
     * @param aString the String of commands to eval.
     * @param flags to further control eval()
     */
    public void evalNoOutput(String aString, int flags)
    {
        fMatlabMCR.evalNoOutput(aString, flags);
    }

    /**
     * Eval something without any MATLAB UDD output but print output
     * on streams stdout and stderr via newMLOutput() callbacks.
     * Respond asynchronously to an eval request.
     *
     * @param aString the String of commands to eval.
     * @param observer an observer of the completion of the eval
     */
    public void evalStreamOutput(String aString,
                                 CompletionObserver observer)
    {
        fMatlabMCR.evalStreamOutput(aString, observer);
    }

    /**
     * Eval something without any MATLAB UDD output but print output
     * on streams stdout and stderr via newMLOutput() callbacks.
     * Respond asynchronously to an eval request.
     *
     * @param aString the String of commands to eval.
     * @param observer an observer of the completion of the eval
     * @param flags to further control eval()
     */
    public void evalStreamOutput(String aString,
                                 CompletionObserver observer,
                                 int flags)
    {
        fMatlabMCR.evalStreamOutput(aString, observer, flags);
    }

    /**
     * Eval something without any MATLAB UDD output but print output
     * on streams stdout and stderr via newMLOutput() callbacks.
     * Respond asynchronously to an eval request.
     *
     * @param aString the String of commands to eval.
     * @param observer an observer of the completion of the eval
     * @param cmd the message passed along with the eval.
     */
    public void evalStreamOutput(String aString,
                                 CompletionObserver observer,
                                 MWMessage cmd)
    {
        fMatlabMCR.evalStreamOutput(aString, observer, cmd);
    }

    /**
     * Eval a *special* character immediately, with no return value
     * and no delay. It may not be executed in sequence with other evals.
     *
     * @param aChar the character to post
     */
    public void eval(char aChar)
    {
        fMatlabMCR.eval(aChar);
    }

    /**
     * Eval something that returns a String constructed from
     * the UDD output of the eval commands.  Respond asynchronously
     * to an eval request.
     *
     * @param aString the String of commands to eval.
     * @param observer an observer of the completion of the eval
     */
    public void eval(String aString,
                     CompletionObserver observer)
    {
        fMatlabMCR.eval(aString, observer);
    }

    /**
     * Eval something that returns a String constructed from
     * the UDD output of the eval commands.  Respond asynchronously
     * to an eval request.
     *
     * @param aString the String of commands to eval.
     * @param listener an asynchronous listener that will be run
     *                 when the eval completes.
     */
    public void eval(String aString,
                     MatlabListener listener)
    {
        fMatlabMCR.eval(aString, listener);
    }

    /**
     * Eval something that returns a String constructed from
     * the UDD output of the eval commands.  Respond asynchronously
     * to an eval request.
     *
     * @param aString the String of commands to eval.
     * @param observer an observer of the completion of the eval
     */
    public void eval(String aString,
                     CompletionObserver observer,
                     int flags)
    {
        fMatlabMCR.eval(aString, observer, flags);
    }

    /**
     * Eval something that returns a String constructed from
     * the UDD output of the eval commands.  Respond asynchronously
     * to an eval request.
     *
     * @param aString the String of commands to eval.
     * @param listener an asynchronous listener that will be run
     *                 when the eval completes.
     */
    public void eval(String aString,
                     MatlabListener listener,
                     int flags)
    {
        fMatlabMCR.eval(aString, listener, flags);
    }

    /**
     * Helper method - feval a MATLAB command outputting to no destinations.
     *
     * @param cmd a string containing the function name
     * @param args an array of all the mxArrays to pass.
     */
    public void fevalNoOutput(String cmd, Object[] args)
    {
        fMatlabMCR.fevalNoOutput(cmd, args);
    }

    /**
     * feval a MATLAB command.
     *
     * @param cmd a string containing the function name
     * @param args an array of all the mxArrays to pass.
     * @param observer an observer of the result of the feval
     */
    public void feval(String cmd, Object[] args, CompletionObserver observer)
    {
        fMatlabMCR.feval(cmd, args, observer);
    }

    /**
     * Asynch feval.
     *
     * @param cmd a string containing the function name
     * @param args an array of all the mxArrays to pass.
     * @param nlhs the number of mxArrays to return
     * @param observer an observer of the completion of the eval
     */
    public void feval(String cmd, Object[] args, int nlhs, CompletionObserver observer)
    {
        fMatlabMCR.feval(cmd, args, nlhs, observer);
    }

    /***********************************************************************
     * feval a MATLAB command, notifying a listener on completion.
     * 
     * @param cmd a string containing the function name
     * @param args an array of all the mxArrays to pass.
     * @param nlhs the number of mxArrays to return
     * @param listener the listener to notify
     **********************************************************************/
    public void feval(String cmd, Object[] args, int nlhs, MatlabListener listener)
    {
        fMatlabMCR.feval(cmd, args, nlhs, listener);
    }

    /***********************************************************************
     * Helper method - feval a MATLAB command with console output.
     *
     * @param cmd a string containing the function name
     * @param args an array of all the mxArrays to pass.
     * @param observer an observer of the result of the feval
     **********************************************************************/
    public void fevalConsoleOutput(String cmd, Object[] args, int nlhs, CompletionObserver observer)
    {
        fMatlabMCR.fevalConsoleOutput(cmd, args, nlhs, observer);
    }

    /***********************************************************************
     * Helper method - feval a MATLAB command with console output.
     * 
     * @param cmd a string containing the function name
     * @param args an array of all the mxArrays to pass.
     * @param listener the listener to notify
     **********************************************************************/
    public void fevalConsoleOutput(String cmd, Object[] args, int nlhs, MatlabListener listener)
    {
        fMatlabMCR.fevalConsoleOutput(cmd, args, nlhs, listener);
    }

    /***********************************************************************
     * Helper method - feval a MATLAB command with console output.
     * 
     * @param cmd a string containing the function name
     * @param args an array of all the mxArrays to pass.
     **********************************************************************/
    public void fevalConsoleOutput(String cmd, Object[] args)
    {
        fMatlabMCR.fevalConsoleOutput(cmd, args);
    }

    /***********************************************************************
     * eval a MATLAB command.  The command will not show up on
     * ML's command line.  This call synchronously waits for
     * the response from the remote call.  Returns the console
     * transcript.  The interaction is the same as ML's command
     * line when run from a terminal; MATLAB pauses and waits
     * on keyboard input.
     * 
     * @param cmd a string containing the function name
     * @return a string transcript of the events during the eval,
     *         including keyboard interactions.
     **********************************************************************/
    public String eval(String cmd) throws InterruptedException, MatlabException
    {
        return fMatlabMCR.eval(cmd);
    }

    /***********************************************************************
     * feval a MATLAB command.  The command will not show up on
     * ML's command line.
     * 
     * @param cmd a string containing the function name
     * @param args an array of all the mxArrays to pass.
     **********************************************************************/
    public Object feval(String cmd, Object[] args)
        throws InterruptedException, MatlabException
    {
        return fMatlabMCR.feval(cmd, args);
    }

    /***********************************************************************
     * feval a MATLAB command.  The command will not show up on
     * ML's command line.
     * 
     * @param cmd a string containing the function name
     * @param args an array of all the mxArrays to pass.
     **********************************************************************/
    public Object feval(String cmd, Object[] args, int nlhs)
        throws InterruptedException, MatlabException
    {
        return fMatlabMCR.feval(cmd, args, nlhs);
    }
    
    /**
     * RegisterInterest, you'll get a reply in the form of a feval.
     *
     * @return a Handle that references the interest.
     */
    public Object registerInterest(int familyID,
                                          int eventID,
                                          CompletionObserver observer)
    {
        return fMatlabMCR.registerInterest(familyID, eventID, observer);
    }

    /**
     * Unregister a particular item.
     */
    public void unregisterInterest(Object interestID)
    {
        fMatlabMCR.unregisterInterest(interestID);
    }

    /**
     * Clear all the interests.
     */
    public void unregisterAll()
    {
        fMatlabMCR.unregisterAll();
    }

    /**
     * Send an interrupt to the evaluating MATLAB code block.
     */
    public void interrupt()
    {
        fMatlabMCR.interrupt();
    }

    /**
     * Set the desktop window size.
     */
    public void setWindowSize(int x, int y)
    {
        fMatlabMCR.setWindowSize(x, y);
    }

    /**
     * Called periodically to keep MATLAB engine alive.
     */
    public static void LMKeepAlive()
    {
        // This marks activity for the keep-alive timer. The timer posts one KEEP_ALIVE message on
        // its next tick and then clears the flag.
        sItsAlive = true;
    }

    /**
     * Post a particular request to run in the MATLAB thread
     * at a particular time.
     */
    public static void whenMatlabIdle(Runnable aTask)
    {
        // This differs from whenMatlabReady only in passing true rather than false to the
        // dispatcher.
        sDispatcher.postMatlabRequest(aTask, true);
    }

    public static void whenMatlabReady(Runnable aTask)
    {
        sDispatcher.postMatlabRequest(aTask, false);
    }

    /**
     * feval a MATLAB command from the MATLAB thread without output.
     *
     * @param cmd a string containing the function name
     * @param args an array of all the arguments to pass.
     * @param nlhs the number of results to return
     *
     * @return the result of the feval.
     */
    public static Object mtFeval(String cmd, Object[] args, int nlhs)
        throws Exception
    {
        MWMessage message = new MWMessage(Matlab.SEND);
        message.addInteger(CMD_STR, MT_FEVAL);
        message.addData(STRING_STR, cmd);
        message.addInteger(NLHS_STR, nlhs);
        // The flags combine to 516 (512 + 4), meaning no beep and no output. mtFevalConsoleOutput
        // builds the same message but leaves this entry out.
        message.addInteger(FLAGS_STR,
                           Matlab.BEEPLESS_EVAL |
                           Matlab.NO_OUTPUT);
        // A null args omits the ARGUMENTS_STR entry entirely; no empty array is sent.
        if (args != null) {
            message.addData(ARGUMENTS_STR, args);
        }
        // The call is echoed before sending, so the log shows it even when sendThreadMessage
        // throws.
        Matlab.debugEcho(cmd, args);
        return MatlabLooper.sendThreadMessage(message);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Provide direct feval access from the MATLAB thread, with console output.
    ///////////////////////////////////////////////////////////////////////////

    public static Object mtFevalConsoleOutput(String cmd,
                                              Object[] args,
                                              int nlhs)
        throws Exception
    {
        // This is the same message as mtFeval but without FLAGS_STR.
        MWMessage message = new MWMessage(Matlab.SEND);
        message.addInteger(CMD_STR, MT_FEVAL);
        message.addData(STRING_STR, cmd);
        message.addInteger(NLHS_STR, nlhs);
        if (args != null) {
            message.addData(ARGUMENTS_STR, args);
        }
        Matlab.debugEcho(cmd, args);
        return MatlabLooper.sendThreadMessage(message);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Provide direct access to Get/Set handle properties from MATLAB thread.
    ///////////////////////////////////////////////////////////////////////////

    public static Object mtGet(double handle, String props[])
        throws Exception
    {
        MWMessage message = new MWMessage(Matlab.SEND);
        Object[] args;
        
        // args[0] is always the handle. The property list goes into args[1] only when given, so a
        // null list sends the handle alone.
        if (props == null) {
            args = new Object[1];
        } else {
            args = new Object[2];
            args[1] = props;
        }
        args[0] = new Double(handle);

        message.addInteger(CMD_STR, MT_GET);
        message.addData(STRING_STR, "get");
        message.addData(ARGUMENTS_STR, args);
        message.addInteger(NLHS_STR, 1);
        return MatlabLooper.sendThreadMessage(message);
    }
    
    public static Object mtGet(double handle, String prop)
        throws Exception
    {
        String props[];
        // A null property becomes a null list, which mtGet sends as a handle-only request.
        if (prop != null) {
            props = new String[1];
            props[0] = prop;
        } else {
            props = null;
        }
        return Matlab.mtGet(handle, props);
    }

    public static void mtSet(double handle, String props[], Object values[])
        throws Exception
    {
        Object[] args = new Object[3];
        args[0] = new Double(handle);
        args[1] = props;
        args[2] = values;
        // This goes through mtFeval as a plain feval of "set" with nlhs 0. So the message carries
        // MT_FEVAL, not MT_SET, and is echoed like any mtFeval.
        Matlab.mtFeval("set", args, 0);
    }

    public static void mtSet(double handle, String prop, Object value)
        throws Exception
    {
        // The single property and value are wrapped as one-element arrays. A null prop is passed
        // along as that element.
        String[] props = new String[1];
        Object[] values = new Object[1];
        props[0] = prop;
        values[0] = value;
        Matlab.mtSet(handle, props, values);
    }
    
    public static Object mtSendLicenseCheck(Object[] args)
        throws Exception
    {
        MWMessage message = new MWMessage(Matlab.SEND);
        // Only the command tag and args are sent; there is no STRING_STR or NLHS_STR entry.
        message.addInteger(CMD_STR, MT_LICENSE_CHECK);
        message.addData(ARGUMENTS_STR, args);
        return MatlabLooper.sendThreadMessage(message);
    }

    /**
     * Ask MATLAB whether Java is supported for the passed-in
     * model.  If MATLAB isn't available, return true without
     * asking.
     */
    public static boolean useJava(String modelName)
    {
        // Without MATLAB the answer is true and no message is sent.
        boolean result = true;
        if (Matlab.isMatlabAvailable()) {
            MWMessage msg = new MWMessage(Matlab.JAVA_SUPPORT_QUERY);
            msg.addData(Matlab.STRING_STR, modelName);

            // The reply is read back from the same message object under RESULT_STR, and it must be
            // a Boolean. A missing entry throws NullPointerException at booleanValue.
            MatlabLooper.interruptMatlab(msg);
            Boolean response = (Boolean)msg.findData(Matlab.RESULT_STR);

            result = response.booleanValue();
        }
        return result;
    }


    /**
     * Ask the listener of the particular mwmodel model
     * for all the command completion stringas that
     * it's willing to return.
     *
     * @return a list of all the completions.
     */
    public static String[] mtFindAllTabCompletions(String cmd)
        throws Exception
    {
        // Talk to MATLAB now.
        MWMessage msg = new MWMessage(Matlab.SEND);
        String[] completions = null;

        // Build up the tab completions.
        msg.addInteger(CMD_STR, MT_FIND_ALL_TAB_COMPLETIONS);
        msg.addData(Matlab.STRING_STR, cmd);

        // The reply is cast to String[]. Any other type throws ClassCastException to the caller.
        completions =
            (String[])MatlabLooper.sendThreadMessage(msg);

        return completions;
    }

    /**
     * Ask the listener of the particular mwmodel model
     * to form a completion for a particular command
     * and return string.
     *
     * @return the completion.
     */
    public static String mtFormTabCompletion(int key)
        throws Exception
    {
        // Talk to MATLAB now.
        MWMessage msg = new MWMessage(Matlab.SEND);
        String completions = null;

        // Build up the tab completions.
        msg.addInteger(CMD_STR, MT_FORM_TAB_COMPLETIONS);
        // The key code travels in the STATUS_STR slot.
        msg.addInteger(Matlab.STATUS_STR, key);

        completions =
            (String)MatlabLooper.sendThreadMessage(msg);

        return completions;
    }

    /**
     * Echo eval and feval requests to the log file if logging is on.
     */
    static void debugEcho(String str)
    {
        // Echoing depends only on sEchoEval, not on whether the log is already on. Null, empty and
        // lone-newline strings are skipped.
        if (sEchoEval &&
            str != null &&
            !str.equals("") &&
            !str.equals("\n")) {
            // Logging is forced on for this one line and then set back to its previous state.
            boolean logging = Log.isLogging();
            Log.setLogging(true);
            Log.printLn("eval: " + str);
            Log.setLogging(logging);
        }
    }

    /**
     * Echo eval and feval requests to the log file if logging is on.
     */
    static void debugEcho(MWMessage msg)
    {
        if (sEchoEval && msg != null) {
            boolean logging = Log.isLogging();
            Log.setLogging(true);
            // Only EVAL and FEVAL messages are echoed. For other message types, logging is only
            // switched on and restored.
            if (msg.getType() == EVAL || msg.getType() == FEVAL) {
                String str = (String)msg.findData(STRING_STR);
                if (str != null &&
                    !str.equals("") &&
                    !str.equals("\n")) {
                    if (msg.getType() == EVAL) {
                        Log.printLn("eval: " + str);
                    } else {
                        Log.printLn("feval: " + str);
                    }
                }
            }
            Log.setLogging(logging);
        }
    }

    /**
     * Echo mtFeval and mtFevalConsoleOutput requests to the log file
     * if logging is on.
     */
    static void debugEcho(String str, Object[] args)
    {
        if (sEchoEval) {
            boolean logging = Log.isLogging();
            Log.setLogging(true);

            // The call is written as one line, e.g. "mtFeval: disp(x, 2)" for cmd "disp" and args
            // {"x", 2}. Each argument goes through String.valueOf, and null or empty args print no
            // parentheses.
            Log.log("mtFeval: " + str);
            int argc = (args == null) ? 0 : args.length;
            if (argc > 0) {
                Log.log("(");
                for (int i = 0; i < argc; ++i) {
                    Log.log(String.valueOf(args[i]));
                    if (i < argc - 1) Log.log(", ");
                }
                Log.log(")");
            }
            Log.printLn("");
            Log.setLogging(logging);
        }
    }

    /**
     * A Matlab-specific directory seed allowing us to find out what the
     * MATLAB thread thinks that our default directory is.
     */
    private static class MatlabDirSeed extends FactoryUtilAdapter
    {
        public Object getValue()
        {
            // Ask the Matlab() thread for the default directory to start with.
            final MWMessage message = new MWMessage(Matlab.GET_CWD);
            // The current directory is read back from the same message under RESULT_STR once
            // interruptMatlab returns.
            MatlabLooper.interruptMatlab(message);
            return message.findData(Matlab.RESULT_STR);
        }
    }

    /**
     * A MATLAB-specific CSHelpViewer to handle starting without
     * linking in the Help Browser.
     */
    private static class MatlabCSHelpViewer extends FactoryUtilAdapter
    {
        FactoryUtilSupplier fTarget;
        public void callVoidMethod(Object aRef)
        {
            // The supplier is looked up on first use and retried on every call until found. While
            // it is missing, the call does nothing.
            if (fTarget == null) {
                fTarget = getSupplier("com.mathworks.ide.help.CSHelpViewer", "getTheViewer");
            }
            if (fTarget != null) {
                fTarget.callVoidMethod(aRef);
            }
        }
    }

    /**
     * Quit listener - saves the user prefs when MATLAB quits.
     */
    private static class MatlabQuitListener implements MatlabListener
    {
        public void matlabEvent(MatlabEvent event)
        {
            // Event type 1 is the event fired by matlabQuitting once all Java windows have closed.
            if (event.getEventType() == 1) {
                Prefs.save();
            }
        }
    }

    /**
     * Restores MATLAB windows.
     */
    static private class RestoreMatlabWindows extends FactoryUtilAdapter
                                              implements Runnable
    {
        /**
         * Restore MATLAB Windows defined onto the runnable queue.
         */
        public void callVoidMethod(Object aRef)
        {
            // The work is deferred to the MATLAB thread through whenMatlabReady unless the native
            // library exists, the platform is 1 and the vendor is 3. When all three hold, nothing
            // is done here.
            if (!NativeJava.nativeLibraryExists() ||
                PlatformInfo.getPlatform() != 1 ||
                PlatformInfo.getVendor() != 3) {
                Matlab.whenMatlabReady(this);
            }
        }

        /**
         * Defers running this code until later when it is executed in the MATLAB thread.
         */
        public void run()
        {
            NativeMatlab.restoreMatlabWindows();
        }
    }

    /**
     * Disables MATLAB windows.
     */
    static private class DisableMatlabWindows extends FactoryUtilAdapter
                                              implements Runnable
    {
        /**
         * Disable MATLAB Windows defined onto the runnable queue.
         */
        public void callVoidMethod(Object aRef)
        {
            // This uses the same test as RestoreMatlabWindows. The call is deferred unless all
            // three conditions hold, in which case it does nothing.
            if (!NativeJava.nativeLibraryExists() ||
                PlatformInfo.getPlatform() != 1 ||
                PlatformInfo.getVendor() != 3) {
                Matlab.whenMatlabReady(this);
            }
        }

        /**
         * Defers running this code until later when it is executed in the MATLAB thread.
         */
        public void run()
        {
            NativeMatlab.disableMatlabWindows();
        }
    }

    /**
     * Peek if any events are waiting.  Return true if so.
     */
    static private class ProcessPendingEvents extends FactoryUtilAdapter
    {
        public boolean callBooleanMethod(Object aRef)
        {
            return NativeMatlab.processPendingEvents();
        }
    }

    /**
     * Process any expose events waiting.  Return true if events were processed.
     */
    static private class ProcessExposeEvents extends FactoryUtilAdapter
    {
        public boolean callBooleanMethod(Object aRef)
        {
            return NativeMatlab.processExposeEvents();
        }
    }

    /**
     * Waits on the MATLAB thread through the native layer.
     * Returns true the MATLAB thread was notified of work needing to be done.
     * Otherwise, returns false; the error message, if any, is kept for getValue().
     */
    static private class MatlabWait extends FactoryUtilAdapter
    {
        private String msg;

        public Object getValue()
        {
            return msg;
        }

        public boolean callBooleanMethod(Object aRef)
        {
            // The message is cleared on every call, so getValue reports only the error from the
            // most recent wait.
            this.msg = null;

            boolean notified = false;
            try
            {
                notified = NativeMatlab.matlabWait();
            }
            catch (MatlabThreadException e)
            {
                // The exception is not rethrown. Its message is kept and false is returned.
                msg = e.getMessage();
            }

            return notified;
        }
    }

    /**
     * MATLAB notification of returned values or native call completion.
     */
    static private class MatlabNotify extends FactoryUtilAdapter
    {
        public void callVoidMethod(Object  aRef)
        {
            NativeMatlab.matlabNotify();
        }
    }

    /**
     * The accurate status of whether or not this is running on the MATLAB thread.
     * Do not use this if the native methods are not available - or just catch
     * the UnsatisfiedLinkError and return false.
     */
    static private class IsMatlabThread extends FactoryUtilAdapter
    {
        public boolean callBooleanMethod(Object aRef)
        {
            return NativeMatlab.nativeIsMatlabThread();
        }
    }

    /**
     * Makes sure a particular Runnable is executed on the AWT thread.
     */
    static private class InvokeAndWait extends FactoryUtilAdapter {
        public void callVoidMethod(Object aRef) {
            // aRef must be a Runnable; anything else throws ClassCastException.
            AWTUtilities.invokeAndWait((Runnable)aRef);
        }
    }
}
