package com.mathworks.jmi.bean;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// The queue, jar filter and class-file loading that bean events and bean lookup rest on (J14); the
// rest of J14 needs the host and is tested in stubs/host.
public class EventQueueTest {
    static class Count implements Coalesceable {
	final int n;
	Count(int n) { this.n = n; }
	public Object coalesce(Object newer) {
	    return newer instanceof Count ? new Count(n + ((Count)newer).n) : null;
	}
    }

    @Test
    public void growsKeepingIndicesAndCoalescesMatchingCallbacks() {
	EventQueue q = new EventQueue();
	for (int i = 0; i < EventQueue.MAX_EVENTS; i++)
	    assertEquals(i, q.add("e" + i));
	assertEquals(EventQueue.MAX_EVENTS, q.add("more"));
	assertEquals(2 * EventQueue.MAX_EVENTS, q.queueCapacity());
	assertEquals("e5", q.remove(5));

	Object bean = new Object();
	int slot = q.add(new CallbackData(bean, 1, 2, new Count(1)));
	assertTrue(q.tryToCoalesceCallback(new CallbackData(bean, 1, 2, new Count(2))));
	assertFalse(q.tryToCoalesceCallback(new CallbackData(bean, 1, 3, new Count(2))));
	assertFalse(q.tryToCoalesceCallback(new CallbackData(bean, 1, 2, "plain")));
	assertEquals(3, ((Count)((CallbackData)q.remove(slot)).eventData).n);
    }

    @Test
    public void beanFilterTakesJarFilesOnly() {
	BeanFilter f = new BeanFilter();
	assertTrue(f.accept(new File("."), "beans.jar"));
	assertFalse(f.accept(new File("."), "beans.JAR"));
	assertFalse(f.accept(new File("."), "beans.zip"));
    }

    @Test
    public void classFileOfAnySizeIsDefined() throws Exception {
	ClassFileEditor ce = new ClassFileEditor();
	ce.setClassDeclaration("FileDefined", "java/lang/Object", new String[0], 33);
	// a class file of a few hundred bytes, read from the working folder
	Files.write(new File("FileDefined.class").toPath(), ce.writeBuffer());
	assertEquals("FileDefined", ListenerClassServer.createClassFromFile("FileDefined").getName());
    }
}
