// Test of the jmi bean job (J14) on the host program's stand-in (stubs/host).
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mathworks.jmi.bean.EventInfo;
import com.mathworks.jmi.bean.MatlabBeanInterface;
import com.mathworks.jmi.bean.MatlabCallbackInterface;
import com.mathworks.jmi.bean.MethodInfo;
import com.mathworks.jmi.bean.PropInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeanJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startHost() {
        Host.startInProcess();
    }

    @Test(timeout = 10000)
    public void j14SliderChangeReachesTheHostCallback() throws Exception {
        MatlabBeanInterface mb = new MatlabBeanInterface("", "javax.swing.JSlider");
        boolean value = false, setValue = false;
        for (PropInfo p : mb.getPropInfos())
            value |= p.descriptor.getName().equals("value");
        for (MethodInfo m : mb.getMethodInfos())
            setValue |= m.descriptor.getName().equals("setValue");
        assertTrue(value && setValue);
        // propertyChange comes through java.beans.PropertyChangeListener, a java.* listener type.
        int cb = callbackIndex(mb, "propertyChange");
        // A callback index past the end belongs to no listener.
        assertEquals(-1, mb.getListenerIndex(mb.getNumberOfCallbacks()));

        JSlider slider = (JSlider) mb.makeBeanInstance(7);
        assertSame(slider, MatlabBeanInterface.getBeanInstance(7));
        assertEquals(7, MatlabBeanInterface.getBeanIndex(slider));
        JPanel panel = new JPanel();
        mb.setBeanParent(slider, panel);
        assertSame(panel, slider.getParent());

        String expected = "event 42: bean 7 callback " + cb;
        String got = hostOutput(() -> {
            MatlabCallbackInterface.addCallback(mb, 7, cb, 42);
            slider.setInverted(true);
            return null;
        }, expected);
        assertTrue(got, got.contains(expected));

        mb.removeBeanInstance(7, true, false);
        assertNull(MatlabBeanInterface.getBeanInstance(7));
        assertNull(slider.getParent());
    }

    @Test(timeout = 20000)
    public void j14BeanFromAJarWithItsOwnListenerInterface() throws Exception {
        File src = tmp.newFolder("src"), classes = tmp.newFolder("classes"), beans = tmp.newFolder("beans");
        File listener = new File(src, "TickListener.java"), bean = new File(src, "MyBean.java");
        Files.writeString(listener.toPath(), "package beans; public interface TickListener extends "
            + "java.util.EventListener { void tick(java.util.EventObject e); }");
        Files.writeString(bean.toPath(), "package beans; public class MyBean { private TickListener l; "
            + "public void addTickListener(TickListener l) { this.l = l; } "
            + "public void removeTickListener(TickListener l) { this.l = null; } "
            + "public void fire() { l.tick(new java.util.EventObject(this)); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", classes.getPath(), listener.getPath(), bean.getPath()));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(beans, "beans.jar")))) {
            for (String name : new String[] {"beans/TickListener.class", "beans/MyBean.class"}) {
                jar.putNextEntry(new JarEntry(name));
                jar.write(Files.readAllBytes(new File(classes, name).toPath()));
            }
        }

        MatlabBeanInterface mb = new MatlabBeanInterface(beans.getPath(), "beans.MyBean");
        int cb = callbackIndex(mb, "tick");
        Object myBean = mb.makeBeanInstance(8);
        String expected = "event 43: bean 8 callback " + cb;
        String got = hostOutput(() -> {
            MatlabCallbackInterface.addCallback(mb, 8, cb, 43);
            return myBean.getClass().getMethod("fire").invoke(myBean);
        }, expected);
        assertTrue(got, got.contains(expected));
    }

    private static int callbackIndex(MatlabBeanInterface mb, String method) {
        EventInfo[] events = mb.getEventInfos();
        for (int i = 0; i < events.length; i++)
            if (events[i].method.getName().equals(method))
                return i;
        return -1;
    }

    /** Runs the action with the host's console captured, until the expected text shows or 5 s pass. */
    private static String hostOutput(Callable<Object> action, String expected) throws Exception {
        PrintStream out = Host.sOut;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try {
            Host.sOut = new PrintStream(got, true);
            action.call();
            // The text appears only after the host thread runs the posted print, so the action
            // returning does not mean the output is there yet.
            for (int i = 0; i < 100 && !got.toString().contains(expected); i++)
                Thread.sleep(50);
        } finally {
            Host.sOut = out;
        }
        return got.toString();
    }
}
