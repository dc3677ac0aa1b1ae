package com.ibm.takmi.impl.std.ml.exec.maxent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaxentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String predict(File model) throws Exception {
        return predict("sample/maxent/train.txt", model);
    }

    private String predict(String data, File model) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            MaxentPredict.main(new String[] {data, model.getPath()});
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    /** The weight that opens a label's line of a saved model, named "label feature" (e.g. "0 1"). */
    private static double firstWeight(File model, String labelAndFeature) throws Exception {
        Matcher w = Pattern.compile("(?m)^" + labelAndFeature + ":(\\S+)").matcher(new String(Files.readAllBytes(model.toPath()), "UTF-8"));
        assertTrue(w.find());
        return Double.parseDouble(w.group(1));
    }

    @Test
    public void learnsThenPredictsTheTrainingData() throws Exception {
        File model = new File(tmp.getRoot(), "train.model");
        MaxentLearn.main(new String[] {"-r", "e2", "sample/maxent/train.txt", model.getPath()});
        assertTrue(model.length() > 0);

        String out = predict(model);
        assertTrue(out, out.contains("(6/6)"));
    }

    /** Data the model gets all wrong: precision and recall are 0 for each class, and so is F1, not NaN. */
    @Test
    public void predictsAllWrongWithAnF1OfZero() throws Exception {
        File model = new File(tmp.getRoot(), "train.model");
        MaxentLearn.main(new String[] {"sample/maxent/train.txt", model.getPath()});
        File swapped = tmp.newFile("swapped.txt");
        Files.write(swapped.toPath(), Arrays.asList("1 1:1 2:1", "1 1:1 3:1", "0 4:1 5:1", "0 5:1 6:1"));

        String out = predict(swapped.getPath(), model);
        assertTrue(out, out.contains("(0/4)") && out.contains("F1=0") && !out.contains("NaN"));
    }

    /** Data of class 0 alone: class 1, never seen nor predicted, counts 0 in the macro-averages, not NaN. */
    @Test
    public void aClassNeitherSeenNorPredictedCountsAsZero() throws Exception {
        File model = new File(tmp.getRoot(), "train.model");
        MaxentLearn.main(new String[] {"sample/maxent/train.txt", model.getPath()});
        File only0 = tmp.newFile("only0.txt");
        Files.write(only0.toPath(), Arrays.asList("0 1:1 2:1", "0 1:1 3:1"));

        String out = predict(only0.getPath(), model);
        assertTrue(out, out.contains("Macro-average\tPrec.=50.00\tRecall=50.00\tF1=50.00"));
    }

    /**
     * The Laplace prior pulls each weight toward the average, so learning ends at the objective's minimum:
     * six examples with two of their class's three features give 6 log(1 + e^(-4w)) + 12 w / (sigma sqrt 2),
     * least at w = ln(2 sigma sqrt 2 - 1) / 4. With skewness 0.5 every weight starts at the average, where
     * only the cheaper side, below it, pays off.
     */
    @Test
    public void theLaplacePriorLearnsTheWeightsOfTheLeastObjective() throws Exception {
        File model = new File(tmp.getRoot(), "laplace.model");
        MaxentLearn.main(new String[] {"-r", "laplace", "-s", "2", "sample/maxent/train.txt", model.getPath()});
        assertEquals(Math.log(4 * Math.sqrt(2) - 1) / 4, firstWeight(model, "0 1"), 1e-3);

        File skew = tmp.newFile("skew.model");
        Files.write(skew.toPath(), Arrays.asList("x_size 7", "y_size 2", "--",
            "0 1:0.5 2:0.5 3:0.5 4:0.5 5:0.5 6:0.5", "1 1:0.5 2:0.5 3:0.5 4:0.5 5:0.5 6:0.5"));
        MaxentLearn.main(new String[] {"-r", "laplace", "-s", "1", "-sk", skew.getPath(), "sample/maxent/train.txt", model.getPath()});
        assertTrue(firstWeight(model, "1 1") < -0.1);
    }

    /** Every prior learns a model that separates the data; the logged negative log-likelihood is never below 0. */
    @Test
    public void eachPriorLearnsAndLogsANonNegativeLikelihood() throws Exception {
        final List<String> lines = new ArrayList<String>();
        Handler h = new Handler() {
            public void publish(LogRecord r) { lines.add(r.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        Logger logger = Logger.getLogger(MaxentLearn.class.getName());
        logger.addHandler(h);
        String[][] priors = {{}, {"-s", "1.0"}, {"-r", "laplace"}, {"-r", "e1"}, {"-r", "gaussian"}};
        Pattern lik = Pattern.compile("likelihood=(\\S+) \\(BIC=(\\S+), AIC=(\\S+)\\)");
        try {
            for (int i = 0; i < priors.length; i++) {
                File model = new File(tmp.getRoot(), i + ".model");
                List<String> args = new ArrayList<String>(java.util.Arrays.asList(priors[i]));
                args.add("sample/maxent/train.txt");
                args.add(model.getPath());
                lines.clear();
                MaxentLearn.main(args.toArray(new String[0]));
                assertTrue(predict(model).contains("(6/6)"));
                String summary = null;
                for (String l : lines) {
                    if (l.startsWith("IUSL0009I")) summary = l;
                }
                Matcher m = lik.matcher(summary);
                assertTrue(summary, m.find());
                for (int g = 1; g <= 3; g++) {
                    assertTrue(summary, Double.parseDouble(m.group(g)) >= 0);
                }
            }
        } finally {
            logger.removeHandler(h);
        }
    }
}
