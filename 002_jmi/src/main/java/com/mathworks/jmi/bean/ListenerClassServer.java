package com.mathworks.jmi.bean;

import com.mathworks.jmi.OpaqueJavaInterface;
import com.mathworks.util.jarloader.SimpleClassLoader;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/** A runtime implementation of an adapter between Java event/callback 
  * mechanism and a generic event server.
  */

public class ListenerClassServer implements ClassFileConstants {
    /**
     * Registered so the generated adapter classes can be resolved by name through this loader.
     */
    private static SimpleClassLoader sListenerClassLoader;                                                          
    private static Hashtable     fInterfaceToClassTable;

    static {
        // Register the custom class loader
        sListenerClassLoader = SimpleClassLoader.createLoader("ListenerRunTimeClassLoader", null);
        OpaqueJavaInterface.registerClassLoader(sListenerClassLoader);
        fInterfaceToClassTable = new Hashtable();
    }

    /**
     * Defines the bytes, then loads by name; returns null if loading fails.
     */
    private static Class createClassFromBytes(String className, byte[] classBytes) {
	    sListenerClassLoader.defineClassFromBytes(className, classBytes);
	    Class cls = null;
	    
	    try {
	        cls = sListenerClassLoader.loadClass(className);
	    } catch (Exception e) { 
	        // Ignore ClassNotFoundExceptions
	    }
	    return cls;
    }

    public static Class createClassFromFile(String className) {
	    // Reads the class file named after the class, e.g. a/b/C.class for a.b.C.
	    byte[] classBytes = new byte[0];

	    try (FileInputStream fis = new FileInputStream(className.replace('.', '/') + ".class")) {
	        classBytes = fis.readAllBytes();
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	
	    return createClassFromBytes(className, classBytes);
    }

    /**
     * Builds "<interface>LIAdapterClass", extending BeanUDDListenerAdapter and implementing the
     * interface. Each listener method forwards its argument and its method position to
     * executeCallback.
     */
    private static Class createListenerClass(Class interfaceClass) {
	ClassFileEditor ce = new ClassFileEditor();
	    
	// Add the class declaration
	String hfListenerName = interfaceClass.getName().replace('.','/');
	String[] interfaces = new String[1];
	interfaces[0] = hfListenerName;
	// e.g. javax.swing.event.ChangeListener becomes javax/swing/event/ChangeListenerLIAdapterClass.
	// No loader may define a class in a java.* package, so java.awt.event.ActionListener becomes
	// com/mathworks/jmi/bean/java/awt/event/ActionListenerLIAdapterClass.
	if (hfListenerName.startsWith("java/"))
	    hfListenerName = "com/mathworks/jmi/bean/" + hfListenerName;
	hfListenerName = hfListenerName + "LIAdapterClass";
	// Access flags: public, super
	ce.setClassDeclaration(hfListenerName, "com/mathworks/jmi/bean/BeanUDDListenerAdapter",
				interfaces, 33);
		
	// Add class refs ( so that we can reference stuff like the constructor'
	// Add a ref to this class
	ce.addClassRef(hfListenerName);
	// Add a ref to the adapter class
	int adapterClassRef = ce.addClassRef("com/mathworks/jmi/bean/BeanUDDListenerAdapter");
	
	// Add a method ref to the constructor for the adapter
	int constructorMethodRefIndex = ce.addMethodRef(
				adapterClassRef, 
				"<init>", "(Lcom/mathworks/jmi/bean/EventServer;Ljava/lang/Object;II)V"
				);
	// Add a method ref to the executeCallback method of the adapter
	int superMethodRefIndex = ce.addMethodRef(
				adapterClassRef, 
				"executeCallback", "(Ljava/lang/Object;I)V");
	// Add the constructor
	int CONSTRUCTOR_MAX_CODE = 100; // The size is just a worst case size, we dup it to final size
	byte[] constructorCode = new byte[CONSTRUCTOR_MAX_CODE];
	int idx = 0;
	// Pushes this and the four constructor arguments in slots 1 to 4, then calls the superclass
	// constructor with the same descriptor as the one declared below.
	constructorCode[idx++] = (byte)aload_0;
	constructorCode[idx++] = (byte)aload_1;
	constructorCode[idx++] = (byte)aload_2;
	constructorCode[idx++] = (byte)iload_3;
	// There is no one-byte iload form past slot 3, so slot 4 needs iload with an operand.
	constructorCode[idx++] = (byte)iload;
	constructorCode[idx++] = (byte)4;
	constructorCode[idx++] = (byte)invokespecial;
	// Constant pool index operand, high byte first.
	constructorCode[idx++] = (byte)((constructorMethodRefIndex & 0xff00) >>> 8);
	constructorCode[idx++] = (byte)(constructorMethodRefIndex & 0x00ff);
	constructorCode[idx++] = (byte)return_;
	    
	// Dup into a minimal buffer
	byte[] finalConstructorCode = new byte[idx];
	System.arraycopy(constructorCode, 0, finalConstructorCode, 0, idx);
	    
	// Add the method declaration
	ce.addMethod("<init>", "(Lcom/mathworks/jmi/bean/EventServer;Ljava/lang/Object;II)V", ACC_PUBLIC, finalConstructorCode, null);
	// Add the methods
	// How many methods
	Method[] methods = interfaceClass.getMethods();
	// The position i in getMethods() is the method number passed to executeCallback. It must
	// follow the same order that MatlabBeanInterface gets from getMethods() when it computes
	// callback offsets.
	for (int i = 0 ; i < methods.length ; i++) {
	    
	    // Skip static methods

	    int methodMods = methods[i].getModifiers();
	    if (Modifier.isStatic(methodMods))
	        continue;
	
	    // Make the description of the method
	    Class[] paramTypes = methods[i].getParameterTypes();
	    Class[] exceptionTypes = methods[i].getExceptionTypes();
	    String[] exceptionNames = new String[exceptionTypes.length];
	    // Get the java names of the exceptions
	    for(int exIndex = 0; exIndex < exceptionTypes.length; exIndex++) {
	        exceptionNames[exIndex] = exceptionTypes[exIndex].getName().replace('.','/');
	    }	
			
		// Assumes each listener method takes exactly one reference parameter and returns void,
		// e.g. (Ljava/awt/event/ActionEvent;)V.
		String methodDescription = "(L";
		for (int j = 0; j < paramTypes.length; j++) {
		    methodDescription += paramTypes[j].getName();
		}
		methodDescription += ";)V";

		// Java names to class names
		methodDescription = methodDescription.replace('.','/');

		// Make the code
		int CODE_ALLOC_SIZE = 100;
		byte[] methodCode = new byte[CODE_ALLOC_SIZE];
		idx = 0;
		methodCode[idx++] = (byte)aload_0;
		// Pushes this and the single event argument.
		methodCode[idx++] = (byte)aload_1;
		// Add the index of the method
		if (i <= 5) {
			// iconst_0 to iconst_5 cover indices 0 to 5. bipush takes a signed byte, which covers
			// indices up to 127.
			methodCode[idx++] = (byte)(iconst_0+i);
		} else {
			methodCode[idx++] = (byte)bipush;
			methodCode[idx++] = (byte)i;
		} 
			    
		// invokespecial calls the adapter's own executeCallback, bypassing any override.
		methodCode[idx++] = (byte)invokespecial;
		methodCode[idx++] = (byte)((superMethodRefIndex & 0xff00) >>> 8);
		methodCode[idx++] = (byte)(superMethodRefIndex & 0x00ff);
		methodCode[idx++] = (byte)return_;

		// Dup into the final buffer
		byte[] finalCode = new byte[idx];
		System.arraycopy(methodCode, 0, finalCode, 0, idx);

	    ce.addMethod(methods[i].getName(), methodDescription, Modifier.isPublic(methodMods) ? ACC_PUBLIC : 0, finalCode,exceptionNames);
	}
	    
	Class retval = null;
	try {
		// The class is defined under the dotted name. Any failure leaves the result null.
		retval = createClassFromBytes(hfListenerName.replace('/','.'), ce.writeBuffer());
	} catch (Exception e) { }

	return retval;
    }


    /**
     * Caches one generated class per interface. A null result is not cached, so generation is
     * retried on the next call.
     */
    public static Class getListenerClass(Class interfaceClass) {

	Class listenerClass = (Class)fInterfaceToClassTable.get(interfaceClass);

	if (listenerClass == null) {
	    listenerClass = createListenerClass(interfaceClass); 
	    if (listenerClass != null)
	        fInterfaceToClassTable.put(interfaceClass, listenerClass);
	}
	return listenerClass;
    }

}
