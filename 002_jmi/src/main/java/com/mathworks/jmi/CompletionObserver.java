package com.mathworks.jmi;

/**
 * Told when an asynchronous request to MATLAB has completed.
 */
public interface CompletionObserver {
    void completed(int status, Object result);
}
