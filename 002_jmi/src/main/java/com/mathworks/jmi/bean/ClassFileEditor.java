/*
 * Assembles one class file in memory with javassist. setClassDeclaration creates the ClassFile and
 * its constant pool, the add methods put entries and method bodies into that pool, and writeBuffer
 * fills in each method's max_stack and serializes the class. Every other method uses the fields
 * setClassDeclaration sets, so it must be called first.
 */
package com.mathworks.jmi.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javassist.bytecode.BadBytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.ExceptionTable;
import javassist.bytecode.ExceptionsAttribute;

/**
 * Builds one class file from a declaration, constant-pool references and method bodies given as
 * bytecode. Class names are internal names (with '/'); the returned indices are real constant-pool
 * indices. max_locals comes from each method's descriptor, max_stack from its code.
 */
class ClassFileEditor {
    private ClassFile fClassFile;
    private ConstPool fConstPool;

    public void setClassDeclaration(String className, String superName, String[] interfaces,
				    int accessFlags) {
	// toJavaName turns 'a/B' into 'a.B', the form the ClassFile constructor takes; false makes a
	// class, not an interface.
	fClassFile = new ClassFile(false, Descriptor.toJavaName(className),
				   Descriptor.toJavaName(superName));
	String[] names = new String[interfaces.length];
	for (int i = 0; i < names.length; i++)
	    names[i] = Descriptor.toJavaName(interfaces[i]);
	fClassFile.setInterfaces(names);
	fClassFile.setAccessFlags(accessFlags);
	fConstPool = fClassFile.getConstPool();
    }

    public int addClassRef(String className) {
	return fConstPool.addClassInfo(className);
    }

    public int addMethodRef(int classRef, String name, String descriptor) {
	return fConstPool.addMethodrefInfo(classRef, name, descriptor);
    }

    // Instance methods only: slot 0 holds this.
    public void addMethod(String name, String descriptor, int accessFlags, byte[] code,
			  String[] exceptions) {
	javassist.bytecode.MethodInfo mi = new javassist.bytecode.MethodInfo(fConstPool, name, descriptor);
	mi.setAccessFlags(accessFlags);
	// max_stack starts at 0 and is computed in writeBuffer. max_locals is one slot for this plus
	// the parameter slots, where long and double take two each, so "(JI)V" gives 1 + 3 = 4.
	mi.setCodeAttribute(new CodeAttribute(fConstPool, 0, 1 + Descriptor.paramSize(descriptor),
					      code, new ExceptionTable(fConstPool)));
	if (exceptions != null) {
	    ExceptionsAttribute ea = new ExceptionsAttribute(fConstPool);
	    ea.setExceptions(exceptions);
	    mi.setExceptionsAttribute(ea);
	}
	fClassFile.addMethod2(mi);
    }

    public byte[] writeBuffer() throws IOException, BadBytecode {
	for (Iterator it = fClassFile.getMethods().iterator(); it.hasNext();) {
	    CodeAttribute ca = ((javassist.bytecode.MethodInfo)it.next()).getCodeAttribute();
	    // This runs on every write, so methods added after an earlier write also get a value. A
	    // body the analysis cannot follow throws BadBytecode.
	    ca.setMaxStack(ca.computeMaxStack());
	}
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	fClassFile.write(new DataOutputStream(bytes));
	return bytes.toByteArray();
    }
}
