/*
 * Keeps a copy of MATLAB's current folder and search path in static fields and builds MATLAB
 * command text that changes them. When MATLAB is available, the static block registers two
 * PathCallback objects. On the register-interest event they query MATLAB with disp(cd) or
 * disp(matlabpath); later change events carry the new value directly, so sCwdPath and sPathStrings
 * are refreshed and registered ActionListeners are notified through QueueEvent. The mutators
 * (setCWD, setPath, prepend, append, remove and the recursive variants) compose cd, addpath,
 * rmpath or matlabpath calls and pass them to sMatlab, either with a CompletionObserver or with a
 * no-output eval. getDefaultPath collects phl files under the toolbox folder, reads the folders
 * they list, orders them as matlab, simulink, stateflow, rtw and then the rest, and drops
 * case-insensitive duplicates.
 */
package com.mathworks.jmi;

import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.FileUtils;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.QueueEvent;
import com.mathworks.util.StringUtils;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This provides a number of general path info methods related to its MATLAB
 * counterpart, as well as a number of MATLAB specific method implementations.
 */
public final class MatlabPath
{
    /**
     * Action command of events fired after a path reply or path-change event, including replies
     * that failed.
     */
    public static final String PATH_EVENT = "PATH_CHANGE";

    /**
     * Action command of events fired after a cwd reply or cwd-change event, including replies that
     * failed.
     */
    public static final String CWD_EVENT = "CWD_CHANGE";

    // Reply types
    private static final int SAVE_PATH_REPLY = 200;
    /**
     * These reply types and the register IDs below are only compared with each other in
     * PathCallback.completed, so they just have to differ; SAVE_PATH_REPLY makes the callback do
     * nothing.
     */
    private static final int NEW_PATH_REPLY  = 201;
    private static final int NEW_CWD_REPLY   = 202;

    // Register IDs
    private static final int CWD_REGISTER  = 203;
    /**
     * Any reply type other than the three reply constants takes the final branch of completed,
     * which casts the return value to MWMessage.
     */
    private static final int PATH_REGISTER = 204;

    // Category IDs (groups of path categories)
    private static final int UNKNOWN_GROUP = 0;
    /**
     * A folder named matlab, simulink, stateflow or rtw under an UNKNOWN_GROUP parent sets the
     * group, and getNewGroup passes that group down to every folder below it.
     */
    private static final int MATLAB_GROUP = 1;
    private static final int SIMULINK_GROUP = 2;
    private static final int STATEFLOW_GROUP = 3;
    private static final int RTW_GROUP = 4;

    // Path categories
    private static final String MATLAB = "matlab";
    /**
     * Used as exact folder names in getNewGroup and as file-name prefixes in getPhlFiles.
     */
    private static final String SIMULINK = "simulink";
    private static final String STATEFLOW = "stateflow";
    private static final String RTW = "rtw";

    // Path category Lists (vectors, actually)
    private static List sMatlabPhls;
    /**
     * Each list is recreated on every getAllData call and filled by getPhlFiles; the order in
     * which getAllData reads these lists fixes the order of the default path.
     */
    private static List sSimulinkPhls;
    private static List sStateflowPhls;
    private static List sRtwPhls;
    private static List sUnknownPhls;

    /**
     * Read once at class load; readPhlFile resolves every phl line against this root.
     */
    private static final String MATLABROOT = Matlab.matlabRoot();
    private static final File sToolboxDir = new File(MATLABROOT, "toolbox");    
    /**
     * If toolbox/local/path exists, only its phl files are read; otherwise getDeepPhlFiles walks
     * the toolbox folder.
     */
    private static final File sPathDir = new File(new File(sToolboxDir, "local"), "path");

    /**
     * One shared instance runs every command and is also the source of every ActionEvent fired
     * here.
     */
    private static final Matlab sMatlab = new Matlab();

    /**
     * Stays null until the first cwd reply or event; getCWD reports "" until then, and
     * addActionListener uses null to decide whether to replay events.
     */
    private static String sCwdPath = null;

    /**
     * Stays null until setInitialPath or the first path reply; updatePathArray replaces it with a
     * new array, and getPath returns that array itself.
     */
    private static String[] sPathStrings = null;

    private static final ResourceBundle sRes = java.util.ResourceBundle.getBundle("com.mathworks.jmi.resources.RES_JMI");
    /**
     * AWTEventMulticaster chain of all listeners, null when none are registered, in which case
     * fireActionListener posts nothing.
     */
    private static ActionListener sListener;

    // Register callbacks to listen and update the cwd and path when they
    // change.
    static {
        // Without MATLAB no callbacks exist, so sCwdPath stays null and sPathStrings can only be
        // set by setInitialPath.
        if (Matlab.isMatlabAvailable()) {
            // Event type 2 with the cd event ID
            sMatlab.registerInterest(Matlab.PATH_FAMILY,
                                     Matlab.PATH_CWD_CHANGE,
                                     new PathCallback(CWD_REGISTER));
            // Event type 2 with the set path event ID
            sMatlab.registerInterest(Matlab.PATH_FAMILY,
                                     Matlab.PATH_CHANGE,
                                     new PathCallback(PATH_REGISTER));
        }
    }

    private MatlabPath() 
    {
    }

    // ACTION LISTENER SUPPORT

    public static void addActionListener(ActionListener l)
    {
        // If the cwd is already known, the new listener alone gets both a CWD_EVENT and a
        // PATH_EVENT queued so it can read the current values; listeners added earlier are not
        // notified again.
        sListener = AWTEventMulticaster.add(sListener, l);
        if (sCwdPath != null) {
            fireActionListener(l, CWD_EVENT);
            fireActionListener(l, PATH_EVENT);
        }
    }

    public static void removeActionListener(ActionListener l)
    {
        // The chain becomes null once the last listener is removed.
        sListener = AWTEventMulticaster.remove(sListener, l);
    }

    private static void fireActionListener(ActionListener listener, String command)
    {
        if (listener != null) {
            // The listener call is deferred through QueueEvent rather than made inline, so the
            // caller returns before any listener runs.
            QueueEvent.postQueueEvent(new DeferredActionEvent(listener, command));
        }
    }


    // Do actionPerformed on the EDT
    private static class DeferredActionEvent extends QueueEvent
    {
        private ActionListener fListener;
        private String fCommand;

        DeferredActionEvent(ActionListener l, String command)
        {
            fListener = l;
            fCommand = command;
        }

        public void dispatch() {
            // All events share sMatlab as their source, so listeners tell path events from cwd
            // events only by the action command.
            fListener.actionPerformed(new ActionEvent(sMatlab, ActionEvent.ACTION_PERFORMED, fCommand));
        }
    }

    // Sets the path only if it has not been set yet.
    public static void setInitialPath(String initPathString)
    {
        // Once a path is known, later initial strings are ignored; from then on only PathCallback
        // replies and events overwrite it.
        if (sPathStrings == null) {
            // stripTrailingNewLines keeps only the text before the first line break, so "/a:/b\n"
            // is stored as "/a" and "/b".
            updatePathArray(stripTrailingNewLines(initPathString));
            if (sListener != null) {
                fireActionListener(sListener, PATH_EVENT);
            }
        }
    }

    public static String getCWD()
    {
        // Never returns null, so callers such as getSearchPath can use the value directly.
        return (sCwdPath == null) ? "" : sCwdPath;
    }
    
    
    public static void setCWD(String path) {
        setCWD(path, null);
    }

    public static void setCWD(String path, CompletionObserver observer)
    {
        if (Matlab.isMatlabAvailable() && path != null) {
            // The folder becomes a single-quoted MATLAB char literal after going through
            // StringUtils.quoteSingleQuotes, and builtin calls MATLAB's built-in cd. sCwdPath is
            // not changed here; it changes only when MATLAB reports the new folder to the CWD
            // callback.
            String cmd = "builtin('cd','" + StringUtils.quoteSingleQuotes(path) + "');";
            if (observer != null) {
                sMatlab.eval(cmd, observer);
            } else {
                // Without an observer the command runs with console output, whereas the path
                // mutators below use evalNoOutput.
                sMatlab.evalConsoleOutput(cmd);
            }
        }
    }

    public static String[] getPath()
    {
        // Before any path is known this returns a single empty entry, so getSearchPath still
        // yields two elements.
        return (sPathStrings == null) ? new String[] {""} : sPathStrings;
    }

    public static String[] getSearchPath() 
    {
        // The result is always the cwd ("" if unknown) followed by the path entries; for example,
        // cwd "/w" and path {"/a","/b"} give {"/w","/a","/b"}.
        String impl_path[] = MatlabPath.getPath();
        String search_path[] = new String[impl_path.length + 1];
        search_path[0] = MatlabPath.getCWD();
        System.arraycopy(impl_path, 0, search_path, 1, impl_path.length);
        return search_path;
    }

    public static void setPath(String[] pathArray, CompletionObserver observer)
    {
        if (pathArray != null) {
            StringBuffer pathString = new StringBuffer();
            for (int i = 0 ; i < pathArray.length ; i++) {
                // Every entry, the last one included, gets a separator: {"/a","/b"} on Unix gives
                // "/a:/b:".
                pathString.append(pathArray[i]).append(File.pathSeparator);
            }
            setPath(pathString.toString(), observer);
        }
    }

    public static void setPath(String path, CompletionObserver observer)
    {
        // Replaces MATLAB's whole path; sPathStrings follows only when MATLAB raises its
        // path-change event.
        String cmd = "matlabpath('" + 
            StringUtils.quoteSingleQuotes(path) +
            "');";

        if (observer != null) {
            sMatlab.eval(cmd, observer);
        } else {
            sMatlab.evalNoOutput(cmd);
        }
    }


    public static void prepend(String dir, CompletionObserver observer)
    {
        prepend(new String[] { dir }, observer);
    }

    public static void prepend(String[] pathArray, CompletionObserver observer)
    {
        // pathStringQuoted builds the addpath argument list; paths builds quoted pieces, each
        // ending in the path separator, for the fallback that concatenates them with matlabpath.
        StringBuffer pathStringQuoted = new StringBuffer("");
        StringBuffer paths = new StringBuffer("");

        for (int i = 0 ; i < pathArray.length ; i++) {
            String sdir = StringUtils.quoteSingleQuotes(pathArray[i]);
            pathStringQuoted = pathStringQuoted.append('\'').append(sdir).
                append("', ");

            //  Fallback used when addpath fails
            paths = paths.append('\'').append(sdir).
                append(File.pathSeparator).append("', ");
        }

        String command = "addpath(" + pathStringQuoted + "'-begin'" + ");";
        String restoreCmd = "matlabpath([" + paths + "matlabpath]);";
        // For {"/a","/b"} on Unix this yields try, addpath('/a', '/b', '-begin');catch,
        // matlabpath(['/a:', '/b:', matlabpath]);end; so if addpath raises an error, the entries
        // are still placed ahead of the current path by plain string concatenation.
        String cmd = "try, " + command + "catch, " + restoreCmd + "end;";

        if (observer != null) {
            sMatlab.eval(cmd, observer);
        } else {
            sMatlab.evalNoOutput(cmd);
        }
    }


    public static void prependRecursively(String root, CompletionObserver observer)
    {
        prependRecursively(new String[] { root }, observer);
    }

    public static void prependRecursively(String[] roots, CompletionObserver observer)
    {
        StringBuffer pathString = new StringBuffer("addpath(");
        for (int i = 0 ; i < roots.length ; i++) {
            // genpath expands each root into that folder plus its subfolders; unlike prepend, the
            // call has no try/catch fallback.
            pathString = pathString.append("genpath('").append(StringUtils.quoteSingleQuotes(roots[i])).append("'), ");
        }

        pathString =
            pathString.append("'-begin'").append(");");
        
        if (observer != null) {
            sMatlab.eval(pathString.toString(), observer);
        } else {
            sMatlab.evalNoOutput(pathString.toString());
        }
    }


    public static void append(String dir, CompletionObserver completionObserver)
    {
        append(new String[] { dir }, completionObserver);
    }

    public static void append(String[] pathArray, CompletionObserver observer)
    {
        StringBuffer pathStringQuoted = new StringBuffer();
        StringBuffer path = new StringBuffer();

        for (int i = 0 ; i < pathArray.length ; i++) {
            String dir = StringUtils.quoteSingleQuotes(pathArray[i]);
            pathStringQuoted = pathStringQuoted.append('\'').append(dir).append("', ");
            // Only entries after the first get a leading separator, and the trailing space
            // separates the literals inside MATLAB's brackets.
            path = path.append('\'').append(i > 0 ? File.pathSeparator : "").append(dir).append("' ");
        }

        String command = "addpath(" + pathStringQuoted + "'-end'" + ");";
        // For {"/a","/b"} on Unix the fallback is matlabpath([matlabpath ':' '/a' ':/b' '']),
        // which adds the entries after the current path.
        String restoreCmd = "matlabpath([matlabpath '" + File.pathSeparator + "' " +
            path + "'']);";

        String cmd = "try, " + command + "catch, " + restoreCmd + "end;";

        if (observer != null) {
            sMatlab.eval(cmd, observer);
        } else {
            sMatlab.evalNoOutput(cmd);
        }
    }


    public static void appendRecursively(String root, CompletionObserver completionObserver)
    {
        appendRecursively(new String[] { root }, completionObserver);
    }

    public static void appendRecursively(String[] roots, CompletionObserver observer)
    {
        StringBuffer pathString = new StringBuffer("addpath(");
        for (int i = 0 ; i < roots.length ; i++) {
            pathString = pathString.append("genpath('").append(StringUtils.quoteSingleQuotes(roots[i])).append("'), ");
        }
        
        pathString =
            pathString.append("'-end'").append(");");
        
        if (observer != null) {
            sMatlab.eval(pathString.toString(), observer);
        } else {
            sMatlab.evalNoOutput(pathString.toString());
        }
    }


    public static void remove(String dir, CompletionObserver completionObserver)
    {
        remove(new String[] { dir }, completionObserver);
    }

    public static void remove(String[] pathArray, CompletionObserver observer)
    {
        StringBuffer pathStringQuoted = new StringBuffer("rmpath(");
        // Every entry except the last is followed by ", ", and the last one closes the call;
        // {"/a","/b"} gives rmpath('/a', '/b');. The array must hold at least one entry, because
        // its last element is read directly.
        for (int i = 0 ; i < pathArray.length - 1 ; i++) {
            pathStringQuoted = pathStringQuoted.append('\'').append(StringUtils.quoteSingleQuotes(pathArray[i])).append("', ");
        }
        pathStringQuoted = pathStringQuoted.append('\'').append(StringUtils.quoteSingleQuotes(pathArray[pathArray.length - 1])).
            append('\'').append(");");

        if (observer != null) {
            sMatlab.eval(pathStringQuoted.toString(), observer);
        } else {
            sMatlab.evalNoOutput(pathStringQuoted.toString());
        }
    }

    /**
     * Modify the (unquoted) result of running matlabpath into a string array
     */
    private static void updatePathArray(String pathString)
    {
        List v = new Vector(32);

        //  Prepend a dummy character so the first entry also starts at pos + 1.
        pathString = 'X' + pathString;
        // Trace for "/a:/b": it becomes "X/a:/b", pos 0 finds ':' at 3 and adds "/a", then pos 3
        // finds none and adds "/b". An empty string gives one empty entry, and a trailing
        // separator gives a trailing empty entry.
        int pos = 0;
        while (pos != -1) {
            int nextPos = pathString.indexOf(File.pathSeparator, pos + 1);
            if (nextPos != -1) {
                v.add(pathString.substring(pos + 1, nextPos));
            } else {
                v.add(pathString.substring(pos + 1));
            }
            pos = nextPos;
        }

        // A new array is assigned, so arrays returned earlier by getPath keep their old contents.
        sPathStrings = new String[v.size()];
        for (int i = 0 ; i < v.size() ; i++) {
            sPathStrings[i] = (String) v.get(i);
        }
    }

    /**
     * Determines whether a path entry is not an @dir, or private dir.
     * @return <code>true</code> if not an @dir nor private.
     */
    public static boolean isValidPathEntry(String name)
    {
        if (name == null) {
            return false;
        }
        // For example, "/t/@foo/x" and "/t/private" are rejected, while "/t/privateX" is accepted.
        return !isObject(name) && !isPrivate(name);
    }

    /**
     * Returns the parent of the specified path name, where <code>isValidPathEntry</code>
     * returns true. Can be the same as the name. 
     */
    public static String getValidPathEntryParent(String name)
    {
        String parent = name;
        // Walks up one level at a time: "/t/@cls/private" goes to "/t/@cls" and then to "/t". The
        // result is null when name is null or when no ancestor passes the test.
        while (parent!=null && !isValidPathEntry(parent)) {
            File file = new File(parent);
            parent = file.getParent();
        }
        return parent;
    }

    /**
      Display an invalid path entry error dialog with the specified title.
      */
    public static void showInvalidPathEntryDialog(Component parent,
                                                  String title)
    {
        // The message text comes from the RES_JMI bundle; only the title is supplied by the
        // caller.
        MJOptionPane.showMessageDialog(parent,
                           sRes.getString("path.invalidentry.message"),
                           title,
                           MJOptionPane.ERROR_MESSAGE);
    } 
    
    /**
     * Determines whether a path entry is an @dir.
     * @return <code>true</code> if an @dir.
     */
    private static boolean isObject(String name)
    {
        // '@' counts only directly after a separator, at any depth: "/a/@c/d" matches, but
        // "/a/b@c" does not.
        return FileUtils.toJavaPath(name).indexOf(File.separator + '@') != -1;
    }

    /**
     * Determines whether a path entry is a private dir.
     * @return <code>true</code> if private.
     */
    private static boolean isPrivate(String name)
    {
        String path = FileUtils.toJavaPath(name);
        // "private" must be the last path component, with or without a trailing separator.
        return path.endsWith(File.separator + "private" + File.separator) ||
               path.endsWith(File.separator + "private");
    }

    /**
     * Restores the default path, including all phl files.
     * 
     * @param completionObserver Called after the path has been set.
     */
    public static void restoreDefaultPath(CompletionObserver completionObserver)
    {
        // The default path text comes from getDefaultPath and replaces the whole MATLAB path
        // through setPath.
        setPath(getDefaultPath(), completionObserver);
    }

    public static String getDefaultPath()
    {
        String path = null;

        // Get all of the directories listed in the phl files
        StringBuffer paths = getAllData();
        if (paths != null) {
            // removeDups also turns the newline-separated list into a path-separator-joined
            // string.
            path = removeDups(paths).toString();
        }

        return path;
    }

    private static StringBuffer getAllData() 
    {
        // Returns null without touching the category lists when MATLAB is unavailable, so
        // getDefaultPath then returns null.
        if (!Matlab.isMatlabAvailable()) {
            return null;
        }

        // Lists of phl files per category
        sMatlabPhls = new Vector(25);
        sSimulinkPhls = new Vector(10);
        sStateflowPhls = new Vector(10);
        sRtwPhls = new Vector(10);
        sUnknownPhls = new Vector(10);
                
        //  If the path dir does not exist, do the deep search for phl files.
        if (sPathDir.exists()) {
            // Starting with UNKNOWN_GROUP means files here are sorted by their name prefix alone.
            getPhlFiles(sPathDir, UNKNOWN_GROUP);
        } else {
            // Starting with UNKNOWN_GROUP lets the toolbox subfolder names (matlab, simulink, ...)
            // choose the group for everything found beneath them.
            getDeepPhlFiles(sToolboxDir, UNKNOWN_GROUP);
        }
        

        StringBuffer finalPath = new StringBuffer();

        // Now read the files and see if those lines describe a path
        for (int i = 0; i < sMatlabPhls.size(); i++) {
            finalPath.append(readPhlFile((File)sMatlabPhls.get(i)));
        }
        for (int i = 0; i < sSimulinkPhls.size(); i++) {
            finalPath.append(readPhlFile((File)sSimulinkPhls.get(i)));
        }
        for (int i = 0; i < sStateflowPhls.size(); i++) {
            finalPath.append(readPhlFile((File)sStateflowPhls.get(i)));
        }
        for (int i = 0; i < sRtwPhls.size(); i++) {
            finalPath.append(readPhlFile((File)sRtwPhls.get(i)));
        }
        for (int i = 0; i < sUnknownPhls.size(); i++) {
            finalPath.append(readPhlFile((File)sUnknownPhls.get(i)));
        }
        return finalPath;
    }
    
    


    /**
     * Scan the subdirectories for phl files, descending further into selected ones.
     */
    private static void getDeepPhlFiles(File directory, int parentGroup)
    {
        // Phl files are collected from every immediate subfolder, but only subfolders whose names
        // pass isDeepPHLDirectoryEnding are descended into.
        String[] list = directory.list();
        for (int i = 0; i < list.length; i++) {
            String name = list[i];

            // Get the category group based upon the parent group and the
            // specific path directory names
            int group = getNewGroup(parentGroup, name);

            File file = new File(directory, name);
            if (file.isDirectory()) {
                getPhlFiles(file, group);
                // Trace: toolbox/matlab is scanned for phl files with MATLAB_GROUP but not
                // entered, while toolbox/simulink is scanned and then entered, so its subfolders
                // are scanned too and inherit SIMULINK_GROUP.
                if (isDeepPHLDirectoryEnding(name)) {
                    getDeepPhlFiles(file, group);
                }
            }
        }
    }
    
    
    private static boolean isDeepPHLDirectoryEnding(String name) {
        // The match is exact and case-sensitive on a single folder name, at any depth of the walk.
        return name.equals("physmod") || name.equals("simulink") || name.equals("symbolic")
                        || name.equals("slvnv") || name.equals("distcomp") || name.equals("rtw")
                        || name.equals("targets");
    }


    /**
     * Determine the new category group for the specified directory name and parent group.
     */
    private static int getNewGroup(int parentGroup, String name)
    {
        // Get the category group based upon the current group and directory name
        if (parentGroup == UNKNOWN_GROUP) {
            // Only an UNKNOWN_GROUP parent can change the group, so toolbox/simulink/stateflow
            // stays in SIMULINK_GROUP.
            if (name.equals(MATLAB)) {
                return MATLAB_GROUP;
            } else if (name.equals(SIMULINK)) {
                return SIMULINK_GROUP;
            } else if (name.equals(STATEFLOW)) {
                return STATEFLOW_GROUP;
            } else if (name.equals(RTW)) {
                return RTW_GROUP;
            } else {
                return UNKNOWN_GROUP;
            }
        } else {
            return parentGroup; // Then path group is the same
        }
    }


    /**
     * Find all of the *.phl files in the directory and sort them into categories
     */
    private static void getPhlFiles(File directory, int realGroup)
    {
        String[] list = directory.list();

        for (int i = 0; i < list.length; i++) {
            if (!list[i].endsWith(".phl")) {
                continue;
            }

            File file = new File(directory, list[i]);

            // Each branch tests the name prefix or the group together, and the first true branch
            // wins. In a SIMULINK_GROUP folder, "matlabx.phl" therefore goes to sMatlabPhls, but
            // "stateflow.phl" goes to sSimulinkPhls.
            if (list[i].startsWith(MATLAB) || realGroup == MATLAB_GROUP) {
                sMatlabPhls.add(file);
            } else if (list[i].startsWith(SIMULINK) || realGroup == SIMULINK_GROUP) {
                sSimulinkPhls.add(file);
            } else if (list[i].startsWith(STATEFLOW) || realGroup == STATEFLOW_GROUP) {
                sStateflowPhls.add(file);
            } else if (list[i].startsWith(RTW) || realGroup == RTW_GROUP) {
                sRtwPhls.add(file);
            } else {
                sUnknownPhls.add(file);
            }
        }
    }


    private static String readPhlFile(File file)
    {
        BufferedReader reader = null;
        StringBuffer path = new StringBuffer();
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                String entry = line.trim();
                if (PlatformInfo.isWindows()) {
                    entry = entry.replace('/', '\\'); // Use Windows separators
                }
                // Each trimmed line is taken relative to MATLABROOT; for example,
                // "toolbox/matlab/general" becomes MATLABROOT/toolbox/matlab/general, and on
                // Windows the slashes are converted first.
                File dir = new File(MATLABROOT, entry);
                // Is this path really a dir
                if (dir.isDirectory() && entry.length() != 0) {
                    // The length check is needed because a blank line would resolve to MATLABROOT
                    // itself, which is a directory; each kept entry is absolute and ends with
                    // '\n'.
                    path.append(dir.getAbsolutePath()).append('\n');
                }
            }
        } catch (IOException e) {

        } finally {
            // The reader is closed in finally, so the file is released on a read error as well; an
            // IOException returns the entries gathered so far.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }

        return path.toString();
    }


    /**
     * Remove any duplicate path directories from a StringBuffer.
     */
    private static StringBuffer removeDups(StringBuffer allPaths)
    {
        StringBuffer finalPath = new StringBuffer();

        String pathStr = allPaths.toString();

        // Count the number of newlines
        int temp = 0;
        int num = 1;
        // num ends at least one above the newline count; for example, "a\nb\n" gives num 5, which
        // is enough room for the array.
        while (temp != -1) {
            temp = pathStr.indexOf('\n', temp + 1);
            num++;
        }

        // Read all of the lines into an array
        String[] lines = new String[num];
        int lastIncr = 0;
        int incr = pathStr.indexOf('\n', 0);
        int i = 0;
        // Text after the last newline is not collected; readPhlFile ends every entry with '\n', so
        // its output loses nothing here.
        while (incr != -1) {
            lines[i] = pathStr.substring(lastIncr, incr);
            i++;
            lastIncr = incr + 1;
            incr = pathStr.indexOf('\n', lastIncr);
        }

        // Eliminate lines that are duplicates
        final int last = --i;
        for (i = 0; i <= last; i++) {
            if (lines[i] != null) {
                for (int j = i + 1; j <= last; j++) {
                    // The first occurrence is kept, and the comparison ignores case:
                    // "/A\n/a\n/b\n" gives "/A:/b:" on Unix.
                    if (lines[i].equalsIgnoreCase(lines[j])) {
                        lines[j] = null;
                    }
                }
            }
        }
        // Output the result
        for (i = 0; i <= last; i++) {
            if (lines[i] != null) {
                finalPath.append(lines[i]).append(File.pathSeparator);
            }
        }

        return finalPath;
    }



    public static void saveAs(String path)
    {
        Object[] args;
        if (path != null) {
            args = new Object[] { path };
        } else {
            args = new Object[0];
        }
        // A null path calls path2rc with no arguments; the SAVE_PATH_REPLY callback ignores the
        // result.
        sMatlab.feval("path2rc", args, new PathCallback(SAVE_PATH_REPLY));
    }


    public static void callFSChange(String path, boolean suppressRehash) {
        // fschange is always sent; rehash('toolbox') is added only when the path lies under the
        // toolbox folder and suppressRehash is false.
        sMatlab.evalNoOutput("fschange('" + StringUtils.quoteSingleQuotes(path) + "');");

        String toolboxStr = sToolboxDir.getAbsolutePath();

        String test;
        // On Windows the prefix test ignores case; elsewhere it is case-sensitive.
        if (PlatformInfo.isWindows()) {
            test = path.toLowerCase();
            toolboxStr = toolboxStr.toLowerCase();
        } else {
            test = path;
        }

        if (test.startsWith(toolboxStr) && !suppressRehash) {
            sMatlab.evalNoOutput("rehash('toolbox');");
        }
    }

    public static void clearFunctionFullPath(String path)
    {
        // Passes the given full path as the single argument to MATLAB's clear.
        sMatlab.evalNoOutput("clear('" + StringUtils.quoteSingleQuotes(path) + "');");
    }

    private static class PathCallback implements CompletionObserver
    {
        /**
         * Fixed at construction; it is the only thing that selects the branch taken in completed.
         */
        private int fReplyType;

        PathCallback(int replyType) {
            fReplyType = replyType;
        }

        public void completed(int exitStatus, Object returnValue) {
            if (fReplyType == SAVE_PATH_REPLY) {
                // No op

            } else if (fReplyType == NEW_CWD_REPLY) {

                // Only update the stored cwd on success (status 0)
                if (Matlab.getExecutionStatus(exitStatus) == Matlab.EXECUTION_SUCCESS &&
                    returnValue != null)
                {
                    // The disp(cd) output ends with a line break, which stripTrailingNewLines
                    // removes before the value is stored.
                    sCwdPath = stripTrailingNewLines((String) returnValue);
                }

                // fire event even on failed status to signal both sync and async failed updates
                fireActionListener(sListener, CWD_EVENT);

            } else if (fReplyType == NEW_PATH_REPLY) {
                if (Matlab.getExecutionStatus(exitStatus) == Matlab.EXECUTION_SUCCESS &&
                    returnValue != null)
                {
                    // disp(matlabpath) output is stripped of its line break, then split into
                    // sPathStrings.
                    updatePathArray(stripTrailingNewLines((String) returnValue));
                }

                // fire event even on failed status to signal both sync and async failed updates
                fireActionListener(sListener, PATH_EVENT);

            } else {

                // Register callbacks receive an MWMessage whose "eventid" distinguishes the
                // initial registration from a later change.
                MWMessage mwm = (MWMessage) returnValue;
                Integer eventID = (Integer) mwm.findData("eventid");

                // On event ID -8, query MATLAB for the current value;
                // otherwise take the value from the event itself
                if (fReplyType == CWD_REGISTER) {
                    if (eventID.intValue() == Matlab.REGISTER_INTEREST) {
                        // The answer returns through a NEW_CWD_REPLY callback, which stores it and
                        // fires CWD_EVENT.
                        sMatlab.eval("disp(cd)",
                            new PathCallback(NEW_CWD_REPLY));
                    } else if (eventID.intValue() == Matlab.PATH_CWD_CHANGE) {
                        // Change events carry the new folder under "string", which is stored as
                        // is, without stripping.
                        sCwdPath = (String) mwm.findData("string");
                        fireActionListener(sListener, CWD_EVENT);
                    }

                } else if (fReplyType == PATH_REGISTER) {
                    if (eventID.intValue() == Matlab.REGISTER_INTEREST) {
                        sMatlab.eval("disp(matlabpath)",
                            new PathCallback(NEW_PATH_REPLY));

                    } else if (eventID.intValue() == Matlab.PATH_CHANGE) {
                        // The path string from the event is split directly, without
                        // stripTrailingNewLines.
                        updatePathArray((String) mwm.findData("string"));
                        fireActionListener(sListener, PATH_EVENT);
                    }
                }
            }
        }
    } // End PathCallback class

    private static String stripTrailingNewLines(String str)
    {
        // The string is cut at the first '\n', or at the first '\r' when that comes later; "a:b\n"
        // becomes "a:b", and a string with no line break is returned unchanged. str must not be
        // null.
        int idx = str.indexOf('\n');
        if (str.indexOf('\r') > idx) {
            idx = str.indexOf('\r');
        }
        return (idx > -1) ? str.substring(0, idx) : str;
    }
    
} // End MatlabPath class
