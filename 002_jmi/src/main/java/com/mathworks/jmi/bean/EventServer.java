package com.mathworks.jmi.bean;

import java.util.Hashtable;

/**
 * Keeps the callbacks registered for the beans of one MatlabBeanInterface, keyed by bean index and
 * callback index, and hands each event an adapter reports to its callback.
 */
public class EventServer {
    private MatlabBeanInterface fBeanInterface;
    private Hashtable           fCallbacks = new Hashtable();

    public EventServer(MatlabBeanInterface mb) {
	fBeanInterface = mb;
    }

    private static Long key(int beanIndex, int callbackIndex) {
	return Long.valueOf(((long)beanIndex << 32) | (callbackIndex & 0xffffffffL));
    }

    public void addCallback(int beanIndex, int callbackIndex, EventCallback ev) {
	fCallbacks.put(key(beanIndex, callbackIndex), ev);
    }

    public void removeCallback(int beanIndex, int callbackIndex) {
	fCallbacks.remove(key(beanIndex, callbackIndex));
    }

    // Events with no callback registered are dropped.
    void executeCallback(Object bean, int beanIndex, int listenerIndex, int methodIndex, Object eventData) {
	int callbackIndex = fBeanInterface.getCallbackIndex(listenerIndex, methodIndex);
	EventCallback ev = (EventCallback)fCallbacks.get(key(beanIndex, callbackIndex));
	if (ev != null)
	    ev.executeCallback(bean, beanIndex, callbackIndex, eventData);
    }
}
