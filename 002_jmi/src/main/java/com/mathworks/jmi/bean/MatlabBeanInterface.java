package com.mathworks.jmi.bean;

import com.mathworks.jmi.Support;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.WeakHashMap;

public class MatlabBeanInterface {
    public static final int INVALID_CALLBACK   = -1;
    /**
     * Maps bean index to BeanWrapper and is shared by every MatlabBeanInterface.
     */
    private static Hashtable     sBeanInstances  	 = new Hashtable();
    //To know when a bean is garbage collected, keep them in a weak hashtable
    //The associated value must be a referencable object.
    //A set of finalization listener objects can be retrieved by finding the
    //finalization listener associated with a given bean (it's the value)
    private static WeakHashMap   sBeanFinalizers     = new WeakHashMap();

    private static Class         sComponentClass;
    private static Class         sContainerClass;
    private static Class         sWindowClass;
    private static Class         sObjectClass;
    private static MatlabBeanInterface classHolder;


    // The following allows us to easily adjust the attribute ordering
    private void sortPropDescriptors(PropertyDescriptor[] p) {
        // Insertion sort by the "BeanUtils.SortKey" value. A keyed descriptor goes before the
        // first entry with a greater key, otherwise at the end. Unkeyed descriptors keep arrival
        // order at the end, and equal keys keep arrival order. Keys B, none, A give A, B, none.
        Vector finalVector = new Vector();
        
        for (PropertyDescriptor descriptor:p) {
            String mySortKey = (String)descriptor.getValue("BeanUtils.SortKey");
            boolean foundIt = false;
            if (mySortKey != null) {
                // Find where I fit in the vector
                int vLen = finalVector.size();
                for (int i = 0; i < vLen; i++) {
                    String thisSortKey = (String)((PropertyDescriptor)finalVector.elementAt(i)).getValue("BeanUtils.SortKey");
                    if (thisSortKey != null && thisSortKey.compareTo(mySortKey) > 0) {
                        finalVector.insertElementAt(descriptor, i);
                        foundIt = true;
                        break;
                    }
                }
            }
            // if we didn't find it, put it at the end
            if (!foundIt) {
                finalVector.addElement(descriptor);
            }
        }

        // The vector holds exactly p.length entries, so the array is rewritten in place.
        int elems = p.length;
        for (int i = 0; i < elems; i++)
            p[i] = (PropertyDescriptor)finalVector.elementAt(i);
    } 



    static {
	// Without AWT the component, container and window classes stay null.
	try {
	    // Only need to lookup AWT classes if we are using AWT
	    if (Support.useAWT()) {
		sComponentClass = Class.forName("java.awt.Component");
		sContainerClass = Class.forName("java.awt.Container");
		sWindowClass    = Class.forName("java.awt.Window");
	    }
	    sObjectClass    = Class.forName("java.lang.Object");
	    classHolder     = new MatlabBeanInterface();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private MatlabBeanInterface () {

    }

    private String 		fDir;
    private String 		fName;
    private BeanInfo   		fBeanInfo;
    private PropertyDescriptor[] fPropDescriptors;
    private EventSetDescriptor[] fEventDescriptors;
    private MethodDescriptor[]   fMethodDescriptors;
    private HGpropertyDescriptor[] fHgPropDescriptors;
    private int		   	fNumProps;
    private int		   	fNumCallbacks;
    private int[]		fCallbackOffsets;
    private Class[]	    	fListenerClasses;
    private EventServer    	fEventServer;
    private BeanFileData        fBeanFileData;

    /**
     * Without BeanInfo, the descriptors, listener data and event server all stay unset.
     */
    public MatlabBeanInterface(String dirName, String className) {
	fDir  	      = dirName;
	fName 	      = className;
	fBeanFileData = BeanManager.lookupBean(dirName, className);

	fBeanInfo = fBeanFileData.getBeanInfo();
	if (fBeanInfo != null) {
	    fPropDescriptors    = fBeanInfo.getPropertyDescriptors();
	    if (fPropDescriptors != null)
	        sortPropDescriptors(fPropDescriptors);
	    if (fPropDescriptors != null)
		    fNumProps = fPropDescriptors.length;
            else
                fNumProps = 0;

	    fEventDescriptors   = fBeanInfo.getEventSetDescriptors();
	    if (fEventDescriptors == null)
		fEventDescriptors = new EventSetDescriptor[0];
	    fMethodDescriptors  = fBeanInfo.getMethodDescriptors();


	    // Parallel to fPropDescriptors by index. A slot stays null if building its descriptor
	    // throws IntrospectionException.
	    fHgPropDescriptors = new HGpropertyDescriptor[fNumProps];
	    for (int i = 0; i < fNumProps; i++) {
	        if (fPropDescriptors[i] instanceof HGpropertyDescriptor) 
		    fHgPropDescriptors[i] = (HGpropertyDescriptor)fPropDescriptors[i];
	        else {
		    try {
		        fHgPropDescriptors[i] = new HGpropertyDescriptor(fPropDescriptors[i].getName(),
						     fPropDescriptors[i].getReadMethod(),
						     fPropDescriptors[i].getWriteMethod());
		        // Gettable and settable when there is a write method, otherwise gettable only
		        if (fPropDescriptors[i].getWriteMethod() != null) 
		            fHgPropDescriptors[i].setAccess(995);
		        else
		            fHgPropDescriptors[i].setAccess(513);

		        if (fPropDescriptors[i].isHidden()) 
		            fHgPropDescriptors[i].setType(5);

		    } catch (IntrospectionException ie) {
		     System.out.println("introspection exception in uic bean" + ie.toString());
		    }
	        }
	    }

	    // Listener classes and offsets are built before the event server is created with this
	    // instance.
	    makeListenerData();
	    fEventServer = new EventServer(this);
	}
    }


   public Object makeBeanInstance(int bi) {
	Object bean =  fBeanFileData.getInstance();

	//Now add to table
	addBeanInstance(bean, bi);

	return bean;
    }

    public void addBeanInstance(Object bean, int bi) {
	//Is there a pending bean wrapper?
	BeanWrapper beanWrapper = 
	    (BeanWrapper)sBeanInstances.get(new Integer(bi));

	// The first bean for an index creates its wrapper and its weakly keyed finalizer entry. Later
	// calls only refill a wrapper whose bean was cleared, giving the new bean its finalizer entry,
	// and never replace a live bean. The wrapper has one flag per listener class of this interface.
	if (beanWrapper == null) {
	    //Create a new wrapper for this bean
	    beanWrapper = new BeanWrapper(bean, fListenerClasses.length);
	    sBeanInstances.put(new Integer(bi), beanWrapper);

	    //Add a finalization listener for this new bean
	    sBeanFinalizers.put(bean, new BeanFinalizeNotifier(bi));
	}
	else {
	    //Just reset the old wrapper with new bean
	    if (beanWrapper.bean == null) {
		beanWrapper.bean = bean;
		sBeanFinalizers.put(bean, new BeanFinalizeNotifier(bi));
	    }
	}
    }

    public static Object getBeanInstance(int bi) {
	BeanWrapper bInfo = (BeanWrapper)sBeanInstances.get(new Integer(bi));
	Object instance  = null;
	if (bInfo != null) {
	    instance = bInfo.bean;
	}
	return instance;
    }


    public Class getBeanClass() {
	BeanDescriptor desc = fBeanInfo.getBeanDescriptor();
	return desc.getBeanClass();
    }

    private BeanWrapper getBeanWrapper(int bi) {
	return (BeanWrapper)sBeanInstances.get(new Integer(bi));
    }

    //Used for callbacks from the finalizer
    public static int getBeanIndex(Object bean) {
        // An unknown bean yields 0, which cannot be told apart from bean index 0.
        int index = 0;
        //Get the index for a particular bean from the finalization listener
        BeanFinalizeNotifier finalNotifier = (BeanFinalizeNotifier) sBeanFinalizers.get(bean);
        if (finalNotifier != null) {
            index = finalNotifier.getIndex();
        }
        return index;
    }

    /**
     * With resetInstance, the wrapper and its handler flags stay, so addBeanInstance can refill
     * the bean. Otherwise both table entries go, and with AWT and dispose the component is hidden
     * and detached and a window is disposed.
     */
    public void removeBeanInstance(int bi, boolean dispose, boolean resetInstance) {
	BeanWrapper bwp = getBeanWrapper(bi);
	if (bwp != null) {
        //if just reset instance, set bwp instance to null
        if (resetInstance) {
            bwp.bean = null;
        }
        //else remove from the potential instance table and the potential finalier table
        else
        {
		    sBeanInstances.remove(new Integer(bi));
    		if (bwp.bean != null)
                sBeanFinalizers.remove(bwp.bean);

            //If not AWT, no disposing or removing from container is needed
            if (Support.useAWT()) {
                //If they did a delete instance, then dispose that component (if possible)
                if (dispose && bwp.bean != null) {
                    Object destroyComp = Beans.getInstanceOf(bwp.bean, sComponentClass);
                    if (destroyComp instanceof Component) {
                        Component dComp = (Component) destroyComp;
                        dComp.setVisible(false);
                        Container cont = dComp.getParent();
                        if (cont != null)
                            cont.remove(dComp);
                    }
                    destroyComp = Beans.getInstanceOf(bwp.bean, sWindowClass);
                    if (destroyComp instanceof Window) {
                        Window dComp = (Window) destroyComp;
                        dComp.dispose();
                    }
                }
            }
		}
	}
    }

    //Can these components have a parent/child relationship?
    public boolean canChildParentRelationshipExist(Object child, Object parent) {
	// Relies on the AWT classes looked up in the static block.
	boolean result = false;

	//No parent is always ok
	if (parent == null)
	    result = true;

	else if (Beans.isInstanceOf(parent, sContainerClass) &&
	    Beans.isInstanceOf(child, sComponentClass)) {
	    result = true;
	}
	
	return result;
    }


    public void setBeanParent(Object child, Object parent) {
	Object pComp = null;

	//If they want a parent to the peer, then find it
	if (parent != null)
	    pComp = Beans.getInstanceOf(parent, sContainerClass);

	Object childComp = Beans.getInstanceOf(child, sComponentClass);
	if (childComp instanceof Component) {
	    Component childC = (Component)childComp;
	    Container parentComp = childC.getParent();
	    // Re-parents only on a change of parent; a null parent just detaches the child.
	    if (parentComp != pComp) {
		//remove the child if there is a parent
		if (parentComp != null)
		    parentComp.remove((Component)childComp);
		if (pComp != null && pComp instanceof Container) 
		    ((Container) pComp).add(childC);
	    }
	}
    }

    public int getNumberOfCallbacks() {
	return fNumCallbacks;
    }

    /**
     * The flat index is the listener's offset plus the method position. With listeners of 3 and 2
     * methods, offsets are 0, 3, 5, and listener 1 method 1 gives 4. An out-of-range method gives
     * INVALID_CALLBACK.
     */
    public int getCallbackIndex(int listenerInd, int listenerMethodInd) {
	
	int cInd = INVALID_CALLBACK;
	if (listenerInd < fListenerClasses.length) {
	    if (listenerMethodInd < (fCallbackOffsets[listenerInd + 1] - fCallbackOffsets[listenerInd]))
		cInd = fCallbackOffsets[listenerInd] + listenerMethodInd;
	}

	return cInd;
    }

    /**
     * Reverses getCallbackIndex: 4 gives listener 1, the first whose next offset exceeds it. A
     * negative index gives -1.
     */
    public int getListenerIndex(int cbInd) {
	int li = 0;
	if (cbInd < 0) 
	    li = -1;
	else {

	//find the index for this callback
	    for (li = 0; li < fListenerClasses.length; li++) {
	        if (cbInd < fCallbackOffsets[li + 1])
		    break;
	    }
	    if (li >= fListenerClasses.length)
	        li = -1;
	}
	return li;
    }

    /**
     * Expects a wrapper to exist for bi. Only the first callback of a listener on a bean creates
     * an adapter and adds it to the bean, so the listener is added once.
     */
    public void addCallback(int bi, int cbInd, EventCallback ev) {
	//Register the callback with the event server so that when any
	//events are fired from the Java bean they can be handed off
	//to the callback.
	fEventServer.addCallback(bi, cbInd, ev);

	BeanWrapper bInfo = getBeanWrapper(bi);
	//OK, now if there is not a callback registered for this
	//bean instance there needs to be one now
	int li = getListenerIndex(cbInd);

	//The real question, is there already a handle
	if (!bInfo.eventHandlers[li]) {
	    try {
		Class[] params = new Class[4];

		// These types must match the generated constructor descriptor (EventServer, Object, int,
		// int).
		params[0] = fEventServer.getClass();
		params[1] = sObjectClass;
		params[2] = int.class;
		params[3] = int.class;

		Constructor c = fListenerClasses[li].getConstructor(params);
		Object[] cargs = new Object[4];
		cargs[0] = fEventServer;
		cargs[1] = bInfo.bean;
		cargs[2] = new Integer(bi);
		cargs[3] = new Integer(li);
		Object[] args = new Object[1];
		args[0] = c.newInstance(cargs);
		Method meth = fEventDescriptors[li].getAddListenerMethod();
		meth.invoke(bInfo.bean, args);
		// Set only after the add-listener call succeeds, so a failed attempt is retried on the
		// next addCallback.
		bInfo.eventHandlers[li] = true;

	    } catch (Exception e) {
		throw new RuntimeException(e);
	    }
	}
    }

    public void removeCallback(int bi, int cbInd) {
	// Only the upper bound is checked here.
	if (cbInd < fNumCallbacks) 
	    fEventServer.removeCallback(bi, cbInd);
    }

    public PropInfo[] getPropInfos() {
	PropInfo[] propInfos = null;

	if (fNumProps > 0) {
	    propInfos = new PropInfo[fNumProps];
	    for (int i = 0; i < fNumProps; i++) {
	        propInfos[i] = new PropInfo(fPropDescriptors[i], fHgPropDescriptors[i]);
	    }
	}
	return propInfos;
    }


    public EventInfo[] getEventInfos() {
	// Filled in the same order as the offsets, so entry k describes callback index k.
	EventInfo[] eventInfos = new EventInfo[fNumCallbacks];
	int         k = 0;
	
	if (fEventDescriptors != null) {
	    for (int i = 0; i < fEventDescriptors.length; i++) {
	        Method[] em = fEventDescriptors[i].getListenerType().getMethods();
	        for ( int j = 0; j < em.length; k++, j++) {
		    eventInfos[k] = new EventInfo(em[j]);
		}
	    }
	}
	
	return eventInfos;
    }
    

    public MethodInfo[] getMethodInfos() {
	MethodInfo[] methodInfos = null;

	if (fMethodDescriptors != null) {
	    methodInfos = new MethodInfo[fMethodDescriptors.length];
	    for (int i = 0; i < fMethodDescriptors.length; i++) {
	        methodInfos[i] = new MethodInfo(fMethodDescriptors[i]);
	    }
	}
	return methodInfos;
    }


    private void makeListenerData() {

	// Holds one more entry than there are listeners: entry li+1 minus entry li is listener li's
	// method count, and the last entry equals fNumCallbacks.
	fCallbackOffsets = new int[fEventDescriptors.length + 1];
	fListenerClasses = new Class[fEventDescriptors.length];
	fCallbackOffsets[0] = 0;
	fNumCallbacks = 0;
	for (int evI = 0; evI < fEventDescriptors.length; evI++) {
	    Class eventTypeClass = fEventDescriptors[evI].getListenerType();

	    fCallbackOffsets[evI+1] = fCallbackOffsets[evI] + eventTypeClass.getMethods().length;

	    // May be null if generating the adapter failed.
	    fListenerClasses[evI] = ListenerClassServer.getListenerClass(eventTypeClass);

	    fNumCallbacks += eventTypeClass.getMethods().length;
	}

	
    }

    public static void main(String[] args) {
        String userDir = new String("d:\\Java\\BDK\\jars");
        String beanName = new String("FigureBean");

	MatlabBeanInterface mb = new MatlabBeanInterface(userDir, beanName);
	MatlabBeanInterface mbUI = new MatlabBeanInterface(userDir, "sunw.demo.UIControl.UIControl");
	MatlabBeanInterface mbHG = new MatlabBeanInterface(userDir, "hgPushButton");

	PropInfo[] pi = mbUI.getPropInfos();
	mbUI.getMethodInfos();

	mb.makeBeanInstance(1);

	Object ktop = getBeanInstance(1);
	((Component)ktop).setVisible(true);

	for (int i = 0; i < 10; i++)
	    for (int j = 0; j < 10; j++) {
	        // Bean indices 3 to 102, apart from 1 and 2 used elsewhere.
	        Object menuItem = mbHG.makeBeanInstance(10*i + j + 3);
	        mbHG.setBeanParent(menuItem, ktop);
	    }

	// UI Component
	mbUI.makeBeanInstance(2);

	// Shove in UI component
	Object uiC = getBeanInstance(2);
	((Container) ktop).add((Component) uiC);

	if (pi != null) {
	    for (int i = 0; i < pi.length; i++) {
	    }
	}
    }
}
