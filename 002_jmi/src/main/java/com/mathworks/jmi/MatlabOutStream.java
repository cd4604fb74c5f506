package com.mathworks.jmi;

import java.io.ByteArrayOutputStream;

/**
 * Buffers text and sends it to MATLAB's standard output on flush.
 */
public class MatlabOutStream extends ByteArrayOutputStream {
    protected MatlabMCR fMatlab = new MatlabMCR();

    public MatlabOutStream() {
    }

    public void flush() {
        synchronized (this) {
            if (size() != 0) {
                fMatlab.stdoutString(toString());
            }
            reset();
        }
    }
}
