// Stand-in for the host program's class com.mathworks.util.MatlabThreadException: thrown when a
// call is made off the MATLAB thread.
package com.mathworks.util;

public class MatlabThreadException extends Exception {
    public MatlabThreadException(String message) {
        super(message);
    }
}
