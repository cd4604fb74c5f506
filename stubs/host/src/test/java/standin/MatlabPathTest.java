// J10: MatlabPath on the host stand-in.
package standin;

import static org.junit.Assert.*;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabPath;

import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatlabPathTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final BlockingQueue<String> fEvents = new LinkedBlockingQueue<>();

    // Waits for listener events until one of the given kind finds the cached state as expected.
    private void await(String kind, BooleanSupplier state) throws InterruptedException {
        for (;;) {
            String got = fEvents.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + kind + " with the expected state", got);
            if (got.equals(kind) && state.getAsBoolean())
                return;
        }
    }

    private void awaitPath(String... dirs) throws InterruptedException {
        await(MatlabPath.PATH_EVENT, () -> Arrays.equals(dirs, MatlabPath.getPath()));
    }

    @Test(timeout = 30000)
    public void pathAndFolderFollowTheHost() throws Exception {
        Host.startInProcess();
        String home = new Matlab().eval("disp(cd)").trim();
        String a = tmp.newFolder("a").getPath(), b = tmp.newFolder("b").getPath();
        String r1 = tmp.newFolder("r1").getPath(), r2 = tmp.newFolder("r2").getPath();
        String r2s = tmp.newFolder("r2", "s").getPath();
        ActionListener l = e -> fEvents.add(e.getActionCommand());
        MatlabPath.addActionListener(l);
        try {
            MatlabPath.setPath(new String[] {a}, null);
            awaitPath(a);
            MatlabPath.prepend(b, null);
            awaitPath(b, a);
            // several roots, each through genpath (the second one's subfolder too)
            MatlabPath.prependRecursively(new String[] {r1, r2}, null);
            awaitPath(r1, r2, r2s, b, a);
            MatlabPath.remove(new String[] {r1, r2, r2s, b}, null);
            awaitPath(a);
            MatlabPath.appendRecursively(new String[] {r1, r2}, null);
            awaitPath(a, r1, r2, r2s);

            String folder = tmp.getRoot().getCanonicalPath();
            MatlabPath.setCWD(folder);
            await(MatlabPath.CWD_EVENT, () -> folder.equals(MatlabPath.getCWD()));
            assertEquals(folder, new Matlab().eval("disp(cd)").trim());
        } finally {
            MatlabPath.removeActionListener(l);
            MatlabPath.setCWD(home);
            MatlabPath.setPath(new String[0], null);
        }

        // .phl files under the stand-in's root (the working folder) name folders relative to it
        File root = new File(Matlab.matlabRoot()), phl = new File(root, "toolbox/local/path");
        for (String d : new String[] {"local/path", "tank/a", "tank/b", "tank/c"})
            new File(root, "toolbox/" + d).mkdirs();
        Files.writeString(new File(phl, "matlab.phl").toPath(), "toolbox/tank/b\ntoolbox/tank/a\nno/such\n");
        Files.writeString(new File(phl, "simulink.phl").toPath(), "toolbox/tank/c\ntoolbox/tank/a\n");
        String tank = new File(root, "toolbox/tank").getAbsolutePath() + File.separator;
        assertEquals(tank + "b" + File.pathSeparator + tank + "a" + File.pathSeparator + tank + "c" + File.pathSeparator,
            MatlabPath.getDefaultPath());

        assertFalse(MatlabPath.isValidPathEntry("/w/@tank") || MatlabPath.isValidPathEntry("/w/private"));
        assertEquals("/w", MatlabPath.getValidPathEntryParent("/w/@tank/private"));
    }
}
