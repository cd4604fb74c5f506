package com.mathworks.jmi;

/**
 * Listener for MATLAB events (quitting, interrupt, replies).
 */
public interface MatlabListener {
    void matlabEvent(MatlabEvent event);
}
