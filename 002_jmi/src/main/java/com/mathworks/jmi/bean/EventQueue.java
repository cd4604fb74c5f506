/*
 * Stores objects in indexed slots: add returns the slot it used and remove takes the item back out
 * by that index, so a caller holds the index between the two calls. The array grows when the next
 * slot is full and shrinks back once empty, and a pending callback can absorb a new one instead of
 * queuing it.
 */
package com.mathworks.jmi.bean;

/** 
 * This class implements a circular queue of Java objects.
 */
public class EventQueue  {
    static final int MAX_EVENTS = 1024;
    private Object[]     fQueue  = new Object[MAX_EVENTS];
    /**
     * Next slot add writes to; wraps to 0 after the last slot.
     */
    private int          fEventCounter;
    private int          fNumEventsInQueue;

    public EventQueue() {
	fEventCounter     = 0;
	fNumEventsInQueue = 0;
    }

    /**
     * Merges only Coalesceable data into a pending CallbackData with the same bean object, bean
     * index and callback index; true means nothing needs queuing.
     */
    public final boolean tryToCoalesceCallback(CallbackData callbackData) {
        if (!(callbackData.eventData instanceof Coalesceable)) {
            return false;
        } 

        for (int i = 0; i < fQueue.length; i++) {
            if (fQueue[i] != null && fQueue[i] instanceof CallbackData) {
                CallbackData itsCallbackData = (CallbackData)fQueue[i];
                if (itsCallbackData.beanObject == callbackData.beanObject &&
                    itsCallbackData.beanIndex == callbackData.beanIndex &&
                    itsCallbackData.callbackIndex == callbackData.callbackIndex) {
                    if (itsCallbackData.eventData instanceof Coalesceable) {
                        Object coalescedEvent = ((Coalesceable)itsCallbackData.eventData).coalesce(callbackData.eventData);
                        if (coalescedEvent != null) {
                            itsCallbackData.eventData = coalescedEvent;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public final int  queueCapacity() {
	return fQueue.length;
    }

    public final int  add(Object eventData) {
	int addItemAt;

	// The write position is taken, e.g. all 1024 slots full: copy into 2048 slots and write at
	// 1024, the first new slot.
	if (fQueue[fEventCounter] != null) {  // make room
	    Object[] tmpQueue   = new Object[fQueue.length + MAX_EVENTS];
	    System.arraycopy(fQueue, 0, tmpQueue, 0, fQueue.length);
	    fEventCounter = fQueue.length;
	    fQueue = tmpQueue;
	}
	fQueue[fEventCounter] = eventData;
	addItemAt = fEventCounter;

	fEventCounter++;
	fNumEventsInQueue++;
	if (fEventCounter == fQueue.length)
	    fEventCounter = 0;

	return addItemAt;
    }

    public final Object remove(int arrayIndex) {
	Object eventData = null;
	if (arrayIndex < fQueue.length) {
	    eventData     = fQueue[arrayIndex];
	    fQueue[arrayIndex] = null;//remove the reference to eventData
	    fNumEventsInQueue--;
	}

	// If there are no events in queue, compress the array size, if possible
	if (fNumEventsInQueue == 0 && fQueue.length > MAX_EVENTS) {
	    fQueue = new Object[MAX_EVENTS];
	    // The fresh array is empty, so writing resumes at slot 0.
	    fEventCounter = 0;
	}
	return eventData;
    }

}
