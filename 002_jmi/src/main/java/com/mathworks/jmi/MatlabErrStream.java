/*
 * On flush, passes any buffered text to fMatlab.stderrString, then clears the buffer.
 */
package com.mathworks.jmi;

public class MatlabErrStream extends MatlabOutStream {
	public void flush() {
		synchronized (this) {
			if (size() != 0) {
				fMatlab.stderrString(toString());
			}
			reset();
		}
	}
}
