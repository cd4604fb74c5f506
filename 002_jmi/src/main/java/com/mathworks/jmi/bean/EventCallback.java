package com.mathworks.jmi.bean;

/**
 * Receives the events that an EventServer dispatches for a bean callback.
 */
public interface EventCallback {
    void executeCallback(Object bean, int beanIndex, int callbackIndex, Object eventData);
}
