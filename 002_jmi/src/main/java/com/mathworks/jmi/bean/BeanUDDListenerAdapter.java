package com.mathworks.jmi.bean;

/**
 * Superclass of the listener adapters that ListenerClassServer generates: each listener method
 * calls executeCallback with its event and its method position.
 */
public class BeanUDDListenerAdapter {
    private EventServer fEventServer;
    private Object      fBean;
    private int         fBeanIndex;
    private int         fListenerIndex;

    public BeanUDDListenerAdapter(EventServer eventServer, Object bean, int beanIndex, int listenerIndex) {
	fEventServer   = eventServer;
	fBean          = bean;
	fBeanIndex     = beanIndex;
	fListenerIndex = listenerIndex;
    }

    public void executeCallback(Object event, int methodIndex) {
	fEventServer.executeCallback(fBean, fBeanIndex, fListenerIndex, methodIndex, event);
    }
}
