package com.mathworks.jmi.bean;

/**
 * One bean event waiting in the EventQueue for the host to fetch it.
 */
public class CallbackData {
    public final Object beanObject;
    public final int    beanIndex;
    public final int    callbackIndex;
    public Object       eventData;

    public CallbackData(Object beanObject, int beanIndex, int callbackIndex, Object eventData) {
	this.beanObject    = beanObject;
	this.beanIndex     = beanIndex;
	this.callbackIndex = callbackIndex;
	this.eventData     = eventData;
    }
}
