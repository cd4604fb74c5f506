/*
 * Passes bean events to MATLAB through one static queue: the item is queued and only its slot
 * index is posted with an event ID, and the receiver later calls getCallbackData or getEventData
 * with that index to remove it. A callback matching a pending one may be merged into it instead of
 * posted again.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.NativeMatlab;

import java.util.Hashtable;

public class MatlabCallbackInterface implements EventCallback {
   /**
    * Shared by all instances; every access to it locks on it.
    */
   private static EventQueue fEventQueue = new EventQueue();
   private int  fEventID;

   //Callback server interfaces are cached so that the same interface
   //can be used for each callback
   private static Hashtable fCallbackInterfaces = new Hashtable();


    //Create the MatlabCallbackInterface with the event creation ID
    //which is cached in this interface
   public MatlabCallbackInterface (int eventID) {
      fEventID = eventID;
   }

    public final void sendEventToMatlab(int eventIndex) {
	NativeMatlab.postUserEventToMatlab(fEventID, eventIndex);
    }


    public final void executeCallback(Object beanObject, int beanIndex, int callbackIndex,
				      Object eventData) {
	CallbackData callbackData = new CallbackData(beanObject, beanIndex, callbackIndex, eventData);

        boolean sendEvent = false;
        int eventIndex = 0;
        synchronized (fEventQueue) {
            // Post only when queued as a new entry; a merged callback is delivered with the
            // pending one.
            if (!fEventQueue.tryToCoalesceCallback(callbackData)) {
                sendEvent = true;
                eventIndex = fEventQueue.add(callbackData);
            }
        }

        // Posting happens after the lock is released.
        if (sendEvent) {
	        sendEventToMatlab(eventIndex);
        }
    }

    public final static void createMatlabEvent(int id, Object eventData) {

        long eventIndex;
        synchronized (fEventQueue) {
            eventIndex = fEventQueue.add(eventData);
        }

	NativeMatlab.postUserEventToMatlab(id, eventIndex);
    }


    public final static Object getEventData(int eventIndex) {
	Object eventData = null;
        synchronized (fEventQueue) {
	    eventData = fEventQueue.remove(eventIndex);
        }
	return eventData;
    }


    /**
     * The slot at this index must hold a CallbackData or be empty; any other object makes the cast
     * throw.
     */
    public final static CallbackData getCallbackData(int beanCallbackIndex) {
	CallbackData callbackData;
        synchronized (fEventQueue) {
	    callbackData = (CallbackData)fEventQueue.remove(beanCallbackIndex);
        }

	return callbackData;
    }



    /**
     * One instance per event ID is cached and reused for every bean and callback registered with
     * it.
     */
    public final static void addCallback(MatlabBeanInterface mb, int bean, int callback, int eventID) {
	//Check the cache to see if already exists

	MatlabCallbackInterface cbiFace = 
	    (MatlabCallbackInterface)fCallbackInterfaces.get(new Integer(eventID));
	if (cbiFace == null) {
	    cbiFace = new MatlabCallbackInterface(eventID);
	    fCallbackInterfaces.put(new Integer(eventID), cbiFace);
	}
	mb.addCallback(bean, callback, cbiFace);
    }

    public final static void removeCallback(MatlabBeanInterface mb, int bean, int callback) {
	mb.removeCallback(bean, callback);
    }
}
