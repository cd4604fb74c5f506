/*
 * Checks the file-type tests by extension, the architecture named by a MEX extension, and the text
 * read from a model file and from an M-file.
 */
package com.mathworks.jmi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MLFileUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    // J11
    @Test
    public void fileTypesModelDescriptionAndH1Line() throws Exception {
        // The model test also accepts the upper-case extension .MDL.
        assertTrue(MLFileUtils.isMFile("a.m") && MLFileUtils.isMdlFile("b.MDL") && MLFileUtils.isRealtimeMatlabFile("c.tlc"));
        assertFalse(MLFileUtils.isMatFile("a.m"));
        assertEquals("glnxa64", MLFileUtils.getMexArch("f.mexa64"));

        File mdl = write("m.mdl", "Model {\n  Name \"m\"\n  Version 6.5\n"
            + "  Description \"Tank model\\nsecond line\"\n  System {\n");
        // The file holds a backslash and an n, not a line break. With false the description stops
        // there; with true the pair becomes a newline.
        assertEquals("Tank model", MLFileUtils.getMdlDesc(mdl.getPath(), false));
        assertEquals("Tank model\nsecond line", MLFileUtils.getMdlDesc(mdl.getPath(), true));

        File m = write("a.m", "function a\n% A   Level of tank one.\n%   More text.\n");
        // The H1 line is the first comment line after the function line, without its '% ' and with
        // its inner spaces kept.
        assertEquals("A   Level of tank one.", MLFileUtils.getH1Line(m));
    }
}
