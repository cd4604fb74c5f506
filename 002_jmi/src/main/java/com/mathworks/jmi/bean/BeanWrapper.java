/*
 * Holds a bean with one flag per listener, all false at first, set once that listener is attached.
 */
package com.mathworks.jmi.bean;

class BeanWrapper {
    public Object  bean;
    public boolean[] eventHandlers;

    public BeanWrapper(Object bean, int numberOfListeners) {
	this.bean = bean;
	this.eventHandlers   = new boolean[numberOfListeners];
	for (int i = 0; i < numberOfListeners; i++)
	    eventHandlers[i] = false;
    }

}
