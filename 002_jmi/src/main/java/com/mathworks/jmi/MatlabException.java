package com.mathworks.jmi;

/**
 * Thrown when MATLAB reports an error for a synchronous request.
 */
public class MatlabException extends Exception {
    public MatlabException() {
    }
}
