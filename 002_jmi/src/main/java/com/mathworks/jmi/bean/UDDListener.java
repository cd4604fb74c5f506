package com.mathworks.jmi.bean;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;

/**
* Provides an abstract implementation of UDD listener which automatically
* disposes of itself along with its underlying containers.
* Subclasses can execute arbitrary Java code from within MATLAB
* in response to a property change, an object addition/removal event,
* or an arbitrary UDD event.
*/
public abstract class UDDListener{
	/**
	* A pointer to the underlying Java listener.
	*/
	private long fJListenerPointer;
	
	/**
	* A nested class which implements construction of the listener
	* in MATLAB thread if called from within Java thread.
	*/
	class ListenerConstructorInMatlab implements Runnable
	{
		private UDDListener fListener;
		private UDDObject fContainers[];
		private UDDObject fSources[];
		private String fEventType;
		private boolean fAutoDestroy;
		/**
		 * Set only after the native call returns or throws, so a thread waiting on this object can
		 * test it; error holds any exception the native call raised, because run cannot pass it to
		 * the caller.
		 */
		public boolean executed = false;
		public Exception error;
			
		public ListenerConstructorInMatlab(UDDListener listener, 
				UDDObject containers[], UDDObject sources[], 
				String event, boolean auto)
		{
			fListener = listener;
			fContainers = containers;
			fSources = sources;
			fEventType = event;
			fAutoDestroy = auto;
		}

		/**
		 * Runs on the MATLAB thread once Matlab.whenMatlabReady dispatches it.
		 */
		public final void run()
		{
			try{ fListener.directConstructListener(
				fContainers,fSources,fEventType,fAutoDestroy ); 
			}catch( Exception e ){ error = e; }
			
			executed = true;
			// notifyAll must be called while holding this object's monitor, otherwise it throws
			// IllegalMonitorStateException; it wakes any thread waiting on this runnable.
			synchronized( this ){ notifyAll(); }
		}
	}

 	/**
 	 * fJListenerPointer is never assigned in the Java code here; the enable, query and dispose
 	 * natives receive whatever value it holds.
 	 */
 	private native void directConstructListener(
  		UDDObject container[], UDDObject src[], String eventType, boolean autoDestroy);
	private native void directDisposeListener( long pJListener ); 
	private native void directEnableListener( long pJListener, boolean enabled );
	private native boolean directIsListenerEnabled( long pJListener );
 	
	/**
	*This method is implemented in subclasses to execute arbitrary Java code,
	*in response to a UDD event. For instance, if you are listening for 'PostSet'
	*event on property <I>prop</I> of object <I>obj</I>, which is called
	*<I>MLobj</I> in MATLAB, then, whenever the value of <I>obj.prop</I> is changed,
	*this method will be called with obj as the container object and a UDD specific
	*object called uddpropertyevent as the event object. The 'void' return type
	*of this method is intentional: return values are discouraged. If any different
	*logic is desired, one can make remote method calls to MATLAB or make calls to a
	*Java object created previously in MATLAB.
	*@param container A UDD object implementing the <I>container</I> bean.
	*@param evt A UDD object implementing the <I>event</I> bean, which is changed
	*based upon the event which occured.
	*/
	public abstract void execute(UDDObject container, UDDObject evt);
	
	/**
	*Private method which constructs a MATLAB listener on the given
	*containers, source and event and fires up the callback.
	*/
	private void constructListener(UDDObject containers[], UDDObject sources[], 
			String event, boolean auto){
		
		// Null checks run on the caller's thread before any dispatch, so a null element fails
		// immediately instead of inside the MATLAB thread. A null array fails at .length; empty
		// arrays pass.
		for( int i = 0; i < containers.length; i++ )
			if( containers[i] == null )
				throw new NullPointerException();
		for( int i = 0; i < sources.length; i++ )
			if( sources[i] == null )
				throw new NullPointerException();
		if( event == null )
			throw new NullPointerException();
			
		// On the MATLAB thread the listener is built synchronously. From any other thread
		// construction is only queued, so it may not have happened when the constructor returns,
		// and any exception stays in the runnable's error field.
		if( NativeMatlab.nativeIsMatlabThread() )
			directConstructListener(containers,sources,event,auto);
		else
			Matlab.whenMatlabReady(
				new ListenerConstructorInMatlab(
					this,containers,sources,event,auto));
	}

	/**
	*Creates a UDDListener for the given event on the given containers/source set.
	*The listener destroys itself based on the value of the 'auto' flag.
	*@param containers The array of container objects providing a namespace for the object. 
	*The object sets are determined by collecting all children of the container objects and
	*then selecting the objects which belong to the given package. Therefore, the object
	*hierarchy extending from the container must be preserved all the way to the object
	*for this method to work. If the container object's lifetime is tied
	*to the object, both of them should be made children of a third container.
	*@param sources An array of objects.
	*@param event The name of the event to be hooked.
	*@param auto A boolean value: if true, then the reference to the
	*internal java listener is destroyed when the UDD listener structure it is listening
	*to is cleared from MATLAB. Otherwise, the reference to the internal Java listener
	*is kept and has to be deleted through the dispose method.
	*/
	public UDDListener(UDDObject containers[], UDDObject sources[], 
			String event, boolean auto){
		// This runs during superclass construction, before subclass field initializers, so a
		// subclass field may still hold its default if execute is reached this early.
		constructListener(containers, sources, event, auto);
	}

	/**
	*Creates a UDDListener for the given event on the given containers/source set.
	*The listener destroys itself as soon as the underlying UDD structures it is listening to
	*is cleared from MATLAB.
	*@param containers The array of container objects providing a namespace for the object. 
	*The object sets are determined by collecting all children of the container objects and
	*then selecting the objects which belong to the given package. Therefore, the object
	*hierarchy extending from the container must be preserved all the way to the object
	*for this method to work. If the container object's lifetime is tied
	*to the object, both of them should be made children of a third container.
	*@param sources An array of objects.
	*@param event The name of the event to be hooked.
	*/
	public UDDListener(UDDObject containers[], UDDObject sources[], String event){
		// Same as the main constructor with auto set to true.
		constructListener(containers, sources, event, true);
	}

	/**
	*Creates a UDDListener for the given event on the given containers/source set.
	*It is a special case of the main constructor.  The listener destroys itself based 
	*on the value of the 'auto' flag.
	*@param container The container object providing a namespace for the object. 
	*The object sets are determined by collecting all children of the container objects and
	*then selecting the objects which belong to the given package. Therefore, the object
	*hierarchy extending from the container must be preserved all the way to the object
	*for this method to work. If the container object's lifetime is tied
	*to the object, both of them should be made children of a third container.
	*@param sources An array of objects.
	*@param event The name of the event to be hooked.
	*@param auto A boolean value: if true, then the reference to the
	*internal java listener is destroyed when the UDD listener structure it is listening
	*to is cleared from MATLAB. Otherwise, the reference to the internal Java listener
	*is kept and has to be deleted through the dispose method.
	*/
	public UDDListener(UDDObject container, UDDObject sources[], 
			String event, boolean auto){
		// A single container is wrapped in a one-element array.
		constructListener(new UDDObject[]{container}, sources, event, auto);
	}

	/**
	*Creates a UDDListener for the given event on the given containers/source set.
	*It is a special case of the main constructor.  
	*The listener destroys itself as soon as the underlying UDD structures it is listening to
	*is cleared from MATLAB.
	*@param container The container object providing a namespace for the object. 
	*The object sets are determined by collecting all children of the container objects and
	*then selecting the objects which belong to the given package. Therefore, the object
	*hierarchy extending from the container must be preserved all the way to the object
	*for this method to work. If the container object's lifetime is tied
	*to the object, both of them should be made children of a third container.
	*@param sources An array of objects.
	*@param event The name of the event to be hooked.
	*/
	public UDDListener(UDDObject container, UDDObject sources[], String event){
		constructListener(new UDDObject[]{container}, sources, event, true);
	}

	/**
	*Creates a UDDListener for the given event on the given containers/source set.
	*It is a special case of the main constructor.  The listener destroys itself based
	*on the value of the 'auto' flag.
	*@param container The container object providing a namespace for the object. 
	*The object sets are determined by collecting all children of the container objects and
	*then selecting the objects which belong to the given package. Therefore, the object
	*hierarchy extending from the container must be preserved all the way to the object
	*for this method to work. If the container object's lifetime is tied
	*to the object, both of them should be made children of a third container.
	*@param source The source object.
	*@param event The name of the event to be hooked.
	*@param auto A boolean value: if true, then the reference to the
	*internal java listener is destroyed when the UDD listener structure it is listening
	*to is cleared from MATLAB. Otherwise, the reference to the internal Java listener
	*is kept and has to be deleted through the dispose method.
	*/
	public UDDListener(UDDObject container, UDDObject source, String event, boolean auto){
		constructListener(new UDDObject[]{container}, new UDDObject[]{source}, event, auto);
	}

	/**
	*Creates a UDDListener for the given event on the given containers/source set.
	*It is a special case of the main constructor.
	*The listener destroys itself as soon as the underlying UDD structures it is listening to
	*is cleared from MATLAB.
	*@param container The container object providing a namespace for the object. 
	*The object sets are determined by collecting all children of the container objects and
	*then selecting the objects which belong to the given package. Therefore, the object
	*hierarchy extending from the container must be preserved all the way to the object
	*for this method to work. If the container object's lifetime is tied
	*to the object, both of them should be made children of a third container.
	*@param source The source object.
	*@param event The name of the event to be hooked.
	*/
	public UDDListener(UDDObject container, UDDObject source, String event){
		constructListener(new UDDObject[]{container}, new UDDObject[]{source}, event, true);
	}
	
	/**
	*Creates a UDDListener for the given event on the given object.
	*It is a special case of the main constructor.
	*The listener destroys itself as soon as the underlying UDD structures it is listening to
	*is cleared from MATLAB.
	*@param object The UDD object to be listened to
	*@param event The name of the event to be hooked.
	*/
	public UDDListener(UDDObject object, String event){
		UDDObject objects[] = new UDDObject[]{object};
		// The same one-element array serves as both the containers and the sources.
		constructListener( objects, objects, event, true );
	}

	/**
	* Enables or disables this listener.
	* @param enabled if <I>true</I> the listener is enabled. If <I>false</I>
	* the listener is disabled and doesn't respond to events.
	*/
	public final void setEnabled( boolean enabled )
	{
		// Unlike construction and disposal, this calls the native directly on the current thread
		// with no MATLAB-thread check.
		directEnableListener( fJListenerPointer, enabled );
	}

	/**
	* @return <I>true</I> if the listener is enabled; <I>false</I> if not.
	*/
	public final boolean isEnabled()
	{
		return directIsListenerEnabled( fJListenerPointer );
	}
		
	/**
	*A nested class which implements disposal  of the listener
	*in MATLAB thread if called from Java thread.
	*/
	class ListenerDispose implements Runnable
	{
		private UDDListener fListener;
		public boolean executed = false;
		public Exception error;
			
		public ListenerDispose(UDDListener listener)
		{
			fListener = listener;
		}

		public final void run()
		{
			// The pointer is read when the runnable runs, not when it is queued.
			try{ fListener.directDisposeListener( 
				fListener.fJListenerPointer ); }
			catch( Exception e ){ error = e; }
			
			executed = true;
			synchronized( this ){ notifyAll(); }
		}
	}
	
	/**
	*This method allows the user to get rid of the underlying java listener,
	*before the UDD containers expire.
	*/
	public final void dispose(){
		// Off the MATLAB thread disposal is only queued, so events can still reach execute after
		// this returns.
		if( NativeMatlab.nativeIsMatlabThread() )
			directDisposeListener( fJListenerPointer );
		else
			Matlab.whenMatlabReady( new ListenerDispose(this) );
	}
}
