/*
 * Tests the class loader manager in both of its modes. It builds small classes with javassist,
 * writes them to temporary folders and jars, and loads them through the manager's class path. The
 * first test checks three things: each load swaps in a fresh loader, a loader that has found a
 * native library is kept while load returns a refusal, and a standalone loader is separate. The
 * second checks old mode with malformed and unusual path entries, and checks that reading archive
 * resources leaves no file open.
 */
package com.mathworks.jmi;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassLoaderManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // A class with a method "public static String run()" of the given body.
    private static byte[] makeClass(String name, String body) throws Exception {
        // ClassPool(true) includes the system class path, which the compiler needs to resolve
        // String in the method source.
        CtClass c = new ClassPool(true).makeClass(name);
        c.addMethod(CtNewMethod.make("public static String run() { " + body + " }", c));
        return c.toBytecode();
    }

    private File classFolder(String name, String body) throws Exception {
        File dir = tmp.newFolder();
        // The class goes under its package folders, and the returned folder is the class-path
        // root.
        File file = new File(dir, name.replace('.', '/') + ".class");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), makeClass(name, body));
        return dir;
    }

    // J13, and the refusal message of a locked loader in URL mode
    @Test(timeout = 20000)
    public void dynamicClassPathLoadsReloadsAndRefusesWithNativeLibrary() throws Exception {
        File dir = classFolder("t.Dir", "return \"dir\";");
        File jar = tmp.newFile("lib.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("t/InJar.class"));
            out.write(makeClass("t.InJar", "return \"jar\";"));
        }
        File libDir = tmp.newFolder();
        // This is an empty file with the platform's library file name; it is only looked up
        // through findLibrary, never loaded.
        new File(libDir, System.mapLibraryName("fakejmi")).createNewFile();

        ClassLoaderManager m = ClassLoaderManager.getClassLoaderManager();
        m.debugSetDoUseURLClassLoader(true);
        m.addDirToNativeLibraryPath(libDir.getPath());
        m.debugSetDoRecordClassCache(true);
        m.setClassPath(new String[] { dir.getPath(), jar.getPath() });
        // load returns null when it has built a new loader over the class path.
        assertNull(ClassLoaderManager.load());
        Class first = ClassLoaderManager.findClass("t.Dir");
        assertTrue(ClassLoaderManager.isReloadable(first));
        // Recording was switched on above, so the cache holds the very Class that findClass
        // returned.
        assertSame(first, m.debugGetClassCache().get("t.Dir"));
        assertEquals("jar", ClassLoaderManager.findClass("t.InJar").getMethod("run").invoke(null));
        m.debugPrintClassPath();

        assertNull(ClassLoaderManager.load());
        Class second = ClassLoaderManager.findClass("t.Dir");
        // The second load replaced the loader, so the same name now gives a different Class.
        assertNotSame(first, second);
        // What the runtime asks when a class of this loader loads the library "fakejmi"
        CustomURLClassLoader locked = (CustomURLClassLoader) m.getCurrentClassLoader();
        String lib = new File(libDir, System.mapLibraryName("fakejmi")).getAbsolutePath();
        assertEquals(lib, locked.findLibrary("fakejmi"));
        // Once the loader has named a native library, load keeps it and returns a message with the
        // library path after a '*'.
        String refusal = ClassLoaderManager.load();
        assertTrue(refusal, refusal.contains("*" + lib));
        assertSame(locked, m.getCurrentClassLoader());

        ClassLoader standalone = ClassLoaderManager.getStandaloneClassLoader(
            dir.getPath() + File.pathSeparator + jar.getPath(), null, null);
        // The standalone loader defines its own copy, apart from the manager's loader.
        assertNotSame(second, standalone.loadClass("t.Dir"));
        assertEquals("jar", standalone.loadClass("t.InJar").getMethod("run").invoke(null));
    }

    // How many of this process's open files are the given one (Linux)
    private static long openCount(File file) throws Exception {
        // The /proc/self/fd entries link to real paths, so the file's path is resolved the same
        // way before comparing.
        Path path = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (Exception e) {
                    // A descriptor that closes between listing and reading throws and is not
                    // counted.
                    return false;
                }
            }).count();
        }
    }

    // J13 old mode, with a malformed URL entry before a good one; resources from an archive
    @Test(timeout = 20000)
    public void oldModeLoadsAndSkipsMalformedURL() throws Exception {
        File dir = classFolder("t.Old", "return \"old\";");
        File jar = tmp.newFile("res.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("t/res.txt"));
            out.write("tank".getBytes("UTF-8"));
        }
        ClassLoaderManager m = ClassLoaderManager.getClassLoaderManager();
        m.debugSetDoUseURLClassLoader(false);
        try {
            m.setClassPath(new String[] { "http://h:x/", dir.getPath(), jar.getPath(), "http://127.0.0.1:1/" });
            // The entry whose port is not a number is dropped; the other URL is well-formed and
            // kept in its place.
            assertArrayEquals(new String[] { dir.getPath(), jar.getPath(), "http://127.0.0.1:1/" }, m.getClassPath());
            assertNull(ClassLoaderManager.load());
            Class c = ClassLoaderManager.findClass("t.Old");
            assertTrue(c.getClassLoader() instanceof CustomClassLoader);
            assertEquals("old", c.getMethod("run").invoke(null));
            // Neither a miss nor a found entry leaves the archive open.
            assertNull(c.getClassLoader().getResourceAsStream("t/none.txt"));
            try (InputStream in = c.getClassLoader().getResourceAsStream("t/res.txt")) {
                assertEquals("tank", new String(in.readAllBytes(), "UTF-8"));
            }
            assertEquals(0, openCount(jar));
        } finally {
            // This restores URL mode even when an assertion fails, since the manager object
            // outlives this test.
            m.debugSetDoUseURLClassLoader(true);
        }
    }
}
