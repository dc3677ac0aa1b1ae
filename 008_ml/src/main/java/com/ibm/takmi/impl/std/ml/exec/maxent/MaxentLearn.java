/*
 * Command-line trainer for a maximum-entropy model. main turns the arguments into Options through
 * parse, then loads optional prior-mean and skewness vectors and an optional starting model, and
 * reads the training examples. It then picks a regularizer from the options and runs a Learner,
 * which reports each iteration back to a MaxentLearn instance through progress. After learning it
 * logs the objective split into penalty and likelihood parts, with BIC and AIC, and writes the
 * model. The example reader and model writer are closed in a finally block even when reading or
 * learning fails.
 */
package com.ibm.takmi.impl.std.ml.exec.maxent;

import com.ibm.takmi.impl.std.ml.io.ExampleReader;
import com.ibm.takmi.impl.std.ml.io.IllegalFormatException;
import com.ibm.takmi.impl.std.ml.io.ModelReader;
import com.ibm.takmi.impl.std.ml.io.ModelWriter;
import com.ibm.takmi.impl.std.ml.maxent.Example;
import com.ibm.takmi.impl.std.ml.maxent.Learner;
import com.ibm.takmi.impl.std.ml.maxent.ModelImpl;
import com.ibm.takmi.impl.std.ml.optimizer.util.ESEPRegularizer;
import com.ibm.takmi.impl.std.ml.optimizer.util.GaussianRegularizer;
import com.ibm.takmi.impl.std.ml.optimizer.util.IterationListener;
import com.ibm.takmi.impl.std.ml.optimizer.util.LaplaceRegularizer;
import com.ibm.takmi.impl.std.ml.optimizer.util.Regularizer;
import com.ibm.takmi.impl.std.ml.util.HyperParameterHeuristics;
import com.ibm.takmi.impl.std.ml.vector.CompressedDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Logger;

/**
 * Serves both as the program entry point and as the iteration listener given to the Learner; the
 * listener instance holds no state.
 */
public class MaxentLearn implements IterationListener {
    
    private static final Logger logger = Logger.getLogger(MaxentLearn.class.getName());
    
    /**
     * Called by the Learner with the iteration number and current objective; any int modulo 1 is
     * zero, so every iteration is logged.
     */
    public void progress(int i, double obj) {
        if (i % 1 == 0) {
            logger.info("IUSL0001I i=" + i + ", obj=" + obj);
        }
    }
    
    private static void printUsage(PrintStream out) {
        out.println("Arg: [options] datafile modelfile");
        out.println("Options:");
        out.println("-s,--sigma\tspecifies a standard deviation for the parameter prior distribution (default gaussian dist.)");
        out.println("-r,--regularizer\tspecifies the parameter prior distribution (e1: laplace, and e2: gaussian)");
        out.println("-m,--init-model\tspecifies a model file contains initial values for the parameter estimation");
        out.println("-a,--avgfile\tspecifies a file contatins the mean values for the parameter prior distribution");
    }
    
    /**
     * Needs at least the data file and model file paths; with fewer arguments it prints usage to
     * stderr and exits with status -1 before any file is opened.
     */
    public static void main(String args[]) throws IOException, IllegalFormatException {
        if (args.length < 2) {
            printUsage(System.err);
            System.exit(-1);
        }
        Options opt = parse(args);
        
        // Stays zero unless -s was given; parseDouble throws NumberFormatException on a
        // non-numeric value before any file is opened.
        double sigma = 0.0;
        if(opt.sigma != null){
            sigma = Double.parseDouble(opt.sigma);
        }
        ExampleReader reader = null;
        ModelWriter writer = null;
        try {
            ModelImpl mean = null;
            ModelImpl degree = null;
            DoubleVector avg = null;
            DoubleVector degVec = null;
            ModelImpl skewness = null;
            DoubleVector skewVec = null;
            Regularizer regularizer;
            // The mean and skewness vectors are passed to whichever regularizer is built below;
            // each stays null when its file option is absent.
            if(opt.average != null){
                ModelReader mreader = new ModelReader(new FileReader(opt.average));
                mean = mreader.read();
                avg = mean.getW();
            }
            if(opt.degree != null){
                ModelReader mreader = new ModelReader(new FileReader(opt.degree));
                degree = mreader.read();
                degVec = degree.getW();
            }
            if(opt.skewness != null){
                ModelReader mreader = new ModelReader(new FileReader(opt.skewness));
                skewness = mreader.read();
                skewVec = skewness.getW();
            }
            // The reader is kept after reading because its XSize and YSize give the feature and
            // class index ranges that the model must match.
            reader = new ExampleReader(new FileReader(opt.example));
            Example examples[] = reader.read();
            logger.info("IUSL0002I " + examples.length + " training examples read.");
            
            ModelImpl initialModel = null;
            // A starting model is used only if the path is a readable regular file and its index
            // sizes equal the data's; otherwise training starts from a fresh model of the data's
            // sizes.
            if (opt.initialModel != null) {
                File file = new File(opt.initialModel);
                if (file.exists() && file.isFile() && file.canRead()) {
                    ModelReader mreader = new ModelReader(new FileReader(file));
                    initialModel = mreader.read();
                    if (isReusableModel(initialModel, reader.getXSize(), reader.getYSize())) {
                        logger.info("IUSL0003I initial model: " + opt.initialModel);
                    } else {
                        initialModel = null;
                    }
                }
            }
            
            if (initialModel == null) {
                initialModel = new ModelImpl(reader.getXSize(), reader.getYSize());
            }
            // A named prior without -s gets its sigma from a heuristic over the examples and the
            // weight count for XSize features and YSize-1 classes; when -s was given, that value
            // is kept.
            if (opt.regularizer != null && opt.sigma == null) {
                sigma = HyperParameterHeuristics.normBasedVariance(examples, ModelImpl.getWSize(reader.getXSize(), reader.getYSize() - 1));
            }
            // Choice table: no -r and no -s means no penalty; no -r with -s means ESEP with
            // exponent 2; -r is matched case-insensitively against laplace, e1 and e2, and any
            // other name falls back to Gaussian.
            if (opt.regularizer == null){
                // If user does not specify the prior distribution
                if (opt.sigma != null){
                    // If user specifies the 'sigma' value
                    regularizer = new ESEPRegularizer(sigma, new CompressedDoubleVector(0, 2d), avg, skewVec);
                    logger.info("IUSL0004I ESEP prior (2) with sigma="+ sigma);
                }
                else{
                    // If user does not specify any sigma, no regularization is applied.
                    regularizer = null;
                }
            }
            else if(opt.regularizer.equalsIgnoreCase("laplace")){
                // use the laplace distribution
                regularizer = new LaplaceRegularizer(sigma, avg, skewVec);
                logger.info("IUSL0005I Laplace prior with sigma=" + sigma);
            }
            else if (opt.regularizer.equalsIgnoreCase("e1")) {
                regularizer = new ESEPRegularizer(sigma, new CompressedDoubleVector(0, 1d), avg, skewVec);
                logger.info("IUSL0006I ESEP prior (1) with sigma=" + sigma);
            }
            else if (opt.regularizer.equalsIgnoreCase("e2")) {
                regularizer = new ESEPRegularizer(sigma, new CompressedDoubleVector(0, 2d), avg, skewVec);
                logger.info("IUSL0007I ESEP prior (2) with sigma=" + sigma);
            }
            else {
                // default distribution is a gaussian prior
                regularizer = new GaussianRegularizer(sigma, avg, skewVec);
                logger.info("IUSL0008I Gaussian prior with sigma=" + sigma);
            }
            // The listener and the starting model must be set before learn is called, because
            // learn starts its estimation from initialModel.
            Learner mb = new Learner(regularizer);
            mb.addListener(new MaxentLearn());
            mb.setModel(initialModel);
            long start = System.currentTimeMillis();
            ModelImpl model = mb.learn(examples);
            // n counts the nonzero weights and serves as the free-parameter count for the criteria
            // below.
            int n = model.getW().getNonZeroSize();
            double obj = model.getObjectiveValue();
            // The objective includes the penalty, so subtracting the regularizer's value for the
            // learned weights leaves the negative log-likelihood; without a regularizer the two
            // are equal.
            double neglik = obj;
            if (regularizer != null) {
                neglik -= regularizer.getRegularizationValue(model.getW());
            }
            // Example: neglik=100, n=10 and 1000 examples give BIC=200+10*ln(1000)≈269.08 and
            // AIC=200+20=220.
            String summary = "obj=" + obj + ", likelihood=" + neglik + " (BIC=" + (2 * neglik + n * Math.log(examples.length)) + ", AIC=" + (2 * neglik + 2 * n) + ")";
            logger.info("IUSL0009I " + summary);
            logger.info("IUSL0010I " + (System.currentTimeMillis() - start) + " ms");
            writer = new ModelWriter(new FileWriter(opt.model));
            writer.write(model);
            int nonzero = model.getW().getNonZeroSize();
            int size = model.getW().getSize();
            // The percentage uses integer division, so 37 active weights out of 200 are logged as
            // 18%.
            logger.info("IUSL0011I " + opt.model + " model wrote. (" + nonzero + "/" + size + " " + (nonzero * 100 / size) + "% active features)");
        } finally {
            if (reader != null)
                reader.close();
            if (writer != null)
                writer.close();
        }
    }
    
    /**
     * Scans left to right, and each value option consumes the next argument, so it must be
     * followed by one. Unknown options are reported and skipped, and any value after them is then
     * taken as a positional argument. The first positional argument is the data file and the
     * second the model file; later ones are ignored. -h prints usage to stdout and exits.
     */
    private static Options parse(String args[]){
        Options opt = new Options();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                if (args[i].equals("-s") || args[i].equals("--sigma")) {
                    opt.sigma = args[++i];
                }
                else if(args[i].equals("-a") || args[i].equals("--avgfile")){
                    opt.average = args[++i];
                }
                else if(args[i].equals("-d") || args[i].equals("--degreefile")){
                    opt.degree = args[++i];
                }
                else if(args[i].equals("-sk") || args[i].equals("--skewfile")){
                    opt.skewness = args[++i];
                }
                else if(args[i].equals("-r") || args[i].equals("--regularizer")){
                    opt.regularizer = args[++i];
                }
                else if(args[i].equals("-m") || args[i].equals("--init-model")){
                    opt.initialModel = args[++i];
                }
                else if (args[i].equals("-h") || args[i].equals("--help")) {
                    printUsage(System.out);
                    System.exit(-1);
                }
                else {
                    System.err.println("Unknown option: " + args[i]);
                }
            }
            else {
                if (opt.example == null) {
                    opt.example = args[i];
                }
                else if (opt.model == null) {
                    opt.model = args[i];
                }
            }
        }
        return opt;
    }
    
    /**
     * Holds the raw option strings from the command line; null means the option was absent, and
     * sigma is parsed only in main.
     */
    static class Options {
        // file path to example
        String example;
        // file path to model. model will be written to this place.
        String model;
        // double value of the standard deviation for the parameter prior distribution
        String sigma;
        // file path to mean parameters
        String average;
        // file path to skewness parameters
        String skewness;
        // file path to degree parameters
        String degree;
        // name of the prior distribution ("laplace", "e1", "e2", otherwise gaussian)
        String regularizer;
        // file path to the initial model
        String initialModel;
    }
    
    
    /**
     * Compares only the feature and class index sizes, not the weights themselves.
     */
    private static final boolean isReusableModel(ModelImpl m, int xsize, int ysize) {
        return m.getXIndexSize() == xsize &&
                m.getYIndexSize() == ysize;
    }
    
}
