package com.mathworks.jmi;

import com.mathworks.services.message.MWHandler;
import com.mathworks.services.message.MWMessage;

/**
 * This class is responsible for MATLAB multi threaded communication. The request from any other thread except the matlab thread are posted onto the matlab thread.
 * 
 */
public final class MatlabLooper {

	// ============================================================================================
	// DATA MEMBERS
	// ============================================================================================

	// Handle to the native matlab instance
	private NativeMatlab fNativeMatlab = new NativeMatlab(true);

	// Handle to the instance which is created on the matlab main thread. This is used to
	// post mathworks messages and also execute runnables on the matlab main thread
	private static NativeMatlab sNativeMatlab = new NativeMatlab(false);

	// ============================================================================================
	// PUBLIC INTERFACE
	// ============================================================================================

	/**
	 * Constructor
	 */
	MatlabLooper() {
	}

	/**
	 * Posts the messages onto the matlab main thread.
	 * 
	 * @param message
	 *            The matlab message to be posted.
	 */
	void postMatlabMessage(MWMessage message) {
		postMatlabMessage(message, null);
	}

	/**
	 * Posts the messages onto the matlab main thread. The response handler is set on the message before it is dispatched and is notified if
	 * processing the message fails.
	 * 
	 */
	void postMatlabMessage(MWMessage message, MWHandler aResponseHandler) {
		// Always overwrites the handler, so the one-argument form clears any handler already set
		// on the message.
		message.setHandler(aResponseHandler);
		// post message
		dispatchMessage(message);
	}

	/**
	 * This method does not post the message onto the matlab thread but given the fact that it will block on the matlab thread it will execute the message on the
	 * current thread. Therefore this method should be called only in cases where the call back comes from the matlab main thread.
	 * 
	 * @param message
	 *            Message to be posted.
	 */
	public static void interruptMatlab(MWMessage message) {
		// Runs synchronously on the calling thread through the shared instance. Nothing is posted.
		sNativeMatlab.messageReceived(message);
	}

	/**
	 * This method posts the runnable to the matlab main thread. When invoked on the matlab thread the runnable will get invoked on the current thread. If we do not
	 * want to wait for the runnable to get executed then a request to run the the runnable can be issued which will run the object on the next available
	 * command/update Mutex.
	 * 
	 * @param request
	 *            Runnable to be executed on the mathworks main thread.
	 * @param wait
	 *            Whether to wait for the results of the runnable.
	 */
	void postMatlabRequest(Runnable request, boolean wait) {
		fNativeMatlab.postMatlabRequest(request, wait);
	}

	/**
	 * The messages which can be posted should be messages which do not get routed back to the mathworks main thread and hence we have to ensure that this method
	 * gets called on the mathworks main thread.
	 * 
	 * @param message
	 *            The matlab message to be posted.
	 * @return the result of processing the message
	 * @throws Exception
	 *             if not called on the MATLAB main thread
	 */
	static Object sendThreadMessage(MWMessage message) throws Exception {
		// Refuses to run off the MATLAB main thread by throwing, rather than posting the message.
		if (NativeMatlab.nativeIsMatlabThread()) {
			return sNativeMatlab.nativeThreadMessage(message);
		}
			
		throw new Exception("Must call this method from the MATLAB main thread");
		
	}

	// ============================================================================================
	// INTERNALS
	// ============================================================================================

	private void messageReceived(Object message) {
		try {
			fNativeMatlab.messageReceived(message);
		} catch (Throwable e) {
			// On any failure, a handler, if present, receives a message with id -2 and status -1.
			// Without a handler the failure is thrown on to dispatchMessage.
			MWHandler handler = ((MWMessage) message).getHandler();
			if (handler != null) {
				MWMessage msg = new MWMessage(Matlab.RESULT);
				msg.addInteger("status", -1);
				handler.messageReceived(msg);
			} else {
				throw e;
			}
		}
	}

	private void dispatchMessage(Object message) {
		try {
			// Exceptions are printed and not passed to the caller; errors reach the caller.
			messageReceived(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
