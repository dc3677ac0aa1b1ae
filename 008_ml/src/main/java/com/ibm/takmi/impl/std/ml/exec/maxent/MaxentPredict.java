/*
 * Command-line evaluator: main reads test examples from the first argument and a model from the
 * second, and predicts each example's class with a Predictor. It tallies per-class counts, then
 * prints precision, recall and F1 for each class, their unweighted macro-averages, and accuracy,
 * all as percentages with two decimals.
 */
package com.ibm.takmi.impl.std.ml.exec.maxent;

import com.ibm.takmi.impl.std.ml.io.ExampleReader;
import com.ibm.takmi.impl.std.ml.io.IllegalFormatException;
import com.ibm.takmi.impl.std.ml.io.ModelReader;
import com.ibm.takmi.impl.std.ml.maxent.Example;
import com.ibm.takmi.impl.std.ml.maxent.ModelImpl;
import com.ibm.takmi.impl.std.ml.maxent.Predictor;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.logging.Logger;

public class MaxentPredict {
    
    private static final Logger logger = Logger.getLogger(MaxentPredict.class.getName());
    /**
     * Shared formatter that always prints exactly two fraction digits, so 80 appears as 80.00.
     */
    private final static DecimalFormat format = new DecimalFormat();
    static {
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
    }
    
    private static void printUsage(PrintStream out) {
        out.println("Arg: data model");
    }
    
    public static void main(String args[]) throws IOException, IllegalFormatException {
        if (args.length < 2) {
            printUsage(System.out);
            System.exit(-1);
        }
        ExampleReader reader = null;
        ModelReader modelReader = null;
        try {
            reader = new ExampleReader(new FileReader(args[0]));
            Example examples[] = reader.read();
            logger.info("IUSL0021I " + examples.length + " test examples read.");
            
            modelReader = new ModelReader(new FileReader(args[1]));
            ModelImpl model = modelReader.read();
            Predictor pred = new Predictor(model);
            
            // The arrays are indexed by class id, so every gold label and every prediction must
            // lie below the model's YIndexSize. A wrong prediction adds one miss to the gold class
            // and one false positive to the predicted class.
            int goldClassSize[] = new int[model.getYIndexSize()];
            int missedClassSize[] = new int[model.getYIndexSize()];
            int misclassifiedClassSize[] = new int[model.getYIndexSize()];
            
            int correct = 0;
            
            for (int i = 0; i < examples.length; i++) {
                Example example = examples[i];
                // predict returns a class index, which is compared directly with the gold label.
                int outcome = pred.predict(example.getX());
                if (example.getY() != outcome) {
                    missedClassSize[example.getY()]++;
                    misclassifiedClassSize[outcome]++;
                }
                else {
                    correct++;
                }
                goldClassSize[example.getY()]++;
            }
            
            double averagePrec = 0.0;
            double averageRecall = 0.0;
            double averageF1 = 0.0;
            for (int i = 0; i < model.getYIndexSize(); i++) {
                // True positives are gold minus missed. Example: gold=10, missed=2,
                // misclassified=3 gives 8 true positives, precision 8/11=72.73, recall 8/10=80.00
                // and F1≈76.19.
                double prec = (goldClassSize[i] - missedClassSize[i] + misclassifiedClassSize[i]) == 0 ? 0.0 : 100 * (double) (goldClassSize[i] - missedClassSize[i]) / (goldClassSize[i] - missedClassSize[i] + misclassifiedClassSize[i]);
                double recall = goldClassSize[i] == 0 ? 0.0 : 100 * (double) (goldClassSize[i] - missedClassSize[i]) / goldClassSize[i];
                // A class never predicted has precision 0, and one never seen has recall 0, so the
                // macro-averages stay numbers.
                double f1 = (prec + recall) == 0 ? 0.0 : 2 * prec * recall / (prec + recall);
                System.out.print("class=" + i);
                System.out.print("\tPrec.=" + format.format(prec));
                System.out.print(" (" + (goldClassSize[i] - missedClassSize[i]) + "/" + (goldClassSize[i] - missedClassSize[i] + misclassifiedClassSize[i]) + ")");
                System.out.print("\tRecall=" + format.format(recall));
                System.out.print(" (" + (goldClassSize[i] - missedClassSize[i]) + "/" + goldClassSize[i] + ")");
                System.out.println("\tF1=" + format.format(f1));
                averagePrec += prec;
                averageRecall += recall;
                averageF1 += f1;
            }
            // Macro-averages divide by every class in the model, including classes absent from the
            // test data. With no examples, accuracy is 0/0 in double arithmetic, which gives NaN.
            double accuracy = (double) correct * 100 / examples.length;
            System.out.print("Macro-average");
            System.out.print("\tPrec.="+format.format(averagePrec/model.getYIndexSize()));
            System.out.print("\tRecall="+format.format(averageRecall/model.getYIndexSize()));
            System.out.println("\tF1="+format.format(averageF1/model.getYIndexSize()));
            System.out.print("Accuracy=" + format.format(accuracy));
            System.out.println(" (" + correct + "/" + examples.length + ")");
        } finally {
            // Both readers are closed even if reading or prediction throws.
            if (reader != null)
                reader.close();
            if (modelReader != null)
                modelReader.close();
        }
    }
    
}
