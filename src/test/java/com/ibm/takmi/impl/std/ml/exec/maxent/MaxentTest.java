package com.ibm.takmi.impl.std.ml.exec.maxent;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaxentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void learnsThenPredictsTheTrainingData() throws Exception {
        File model = new File(tmp.getRoot(), "train.model");
        MaxentLearn.main(new String[] {"-r", "e2", "sample/maxent/train.txt", model.getPath()});
        assertTrue(model.length() > 0);

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            MaxentPredict.main(new String[] {"sample/maxent/train.txt", model.getPath()});
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains("(6/6)"));
    }
}
