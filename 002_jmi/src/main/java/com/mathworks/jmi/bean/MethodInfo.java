package com.mathworks.jmi.bean;

import java.beans.MethodDescriptor;

/**
 * A bean method as handed to the host.
 */
public class MethodInfo {
    public final MethodDescriptor descriptor;

    public MethodInfo(MethodDescriptor descriptor) {
	this.descriptor = descriptor;
    }
}
