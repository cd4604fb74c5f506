package com.mathworks.jmi.bean;

import java.lang.reflect.Method;

/**
 * A bean callback as handed to the host: one listener method.
 */
public class EventInfo {
    public final Method method;

    public EventInfo(Method method) {
	this.method = method;
    }
}
