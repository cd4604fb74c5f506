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
import java.io.PrintStream;

import javax.swing.JPanel;
import javax.swing.JSlider;

import org.junit.BeforeClass;
import org.junit.Test;

public class BeanJobTest {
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
        int cb = -1;
        EventInfo[] events = mb.getEventInfos();
        for (int i = 0; i < events.length; i++)
            if (events[i].method.getName().equals("stateChanged"))
                cb = i;
        // A callback index past the end belongs to no listener.
        assertEquals(-1, mb.getListenerIndex(mb.getNumberOfCallbacks()));

        JSlider slider = (JSlider) mb.makeBeanInstance(7);
        assertSame(slider, MatlabBeanInterface.getBeanInstance(7));
        assertEquals(7, MatlabBeanInterface.getBeanIndex(slider));
        JPanel panel = new JPanel();
        mb.setBeanParent(slider, panel);
        assertSame(panel, slider.getParent());

        PrintStream out = Host.sOut;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        String expected = "event 42: bean 7 callback " + cb;
        try {
            Host.sOut = new PrintStream(got, true);
            MatlabCallbackInterface.addCallback(mb, 7, cb, 42);
            slider.setValue(10);
            for (int i = 0; i < 100 && !got.toString().contains(expected); i++)
                Thread.sleep(50);
        } finally {
            Host.sOut = out;
        }
        assertTrue(got.toString(), got.toString().contains(expected));

        mb.removeBeanInstance(7, true, false);
        assertNull(MatlabBeanInterface.getBeanInstance(7));
        assertNull(slider.getParent());
    }
}
