package com.mathworks.jmi;

import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * The methods of this class allow to keep a list of registered DelayedListener's.<br>
 * The class Callback is comparable to java.util.Observable, but it provides 
 * some more flexibility. The important flexibility is that adding
 * or removing of listeners is synchronized - without the user having to worry about concurrent modification
 * of the listener list.<br>
 * When postCallback is called, the event message is passed to the delayed method of the listeners
 * without synchronization. This means clients should be able to handle events whenever they arrive.
 * In contrast to java.util.Observable, there is no flag which indicates whether to post or not to post the event.
 * @see EventListenerList
 */
public class Callback {

	/**
	 * EventListenerList replaces its internal array on add and remove, and getListeners returns a
	 * new array, so dispatch works on a snapshot.
	 */
	private EventListenerList listenerList = new EventListenerList();

	public int getListenerCount(){
		return listenerList.getListenerCount();
	}

	public synchronized void addDelayedListener(DelayedListener listener){
		listenerList.add(DelayedListener.class, listener);	
	}

	public synchronized void removeDelayedListener(DelayedListener listener){
		listenerList.remove(DelayedListener.class, listener);	
	}


	public void postCallback(){
		postCallback(null /* no data */);
	}

	/**
	 * Listeners run on the caller's thread without the lock. A listener added or removed during
	 * dispatch does not affect this pass. messageData may be null.
	 */
	public void postCallback(Object messageData){
		EventListener[] list = listenerList.getListeners(DelayedListener.class);
		for(int i = 0; i<list.length; i++){
			((DelayedListener)list[i]).delayed(messageData);
		}
	}

	public interface DelayedListener extends EventListener{
		/**
		 * This method will be called when a callback is posted.
		 * @param messageData to be posted to the callback client.
		 */
		public void delayed(Object messageData);
	}

}
