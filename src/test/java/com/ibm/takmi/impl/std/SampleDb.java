package com.ibm.takmi.impl.std;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Copies of sample/home for the tests, and runs of the programs' mains on them.
 */
public class SampleDb {

    /** Copies sample/home into dir/home in path order (the generator numbers files by time) and returns its db1. */
    public static File copy(File dir) throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        Path src = Paths.get("sample", "home");
        Path dst = dir.toPath().resolve("home");
        try (Stream<Path> paths = Files.walk(src).sorted()) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Files.copy does not keep modification times, so the order of the copies decides
                // the new files' times.
                Files.copy(p, dst.resolve(src.relativize(p).toString()));
            }
        }
        return dst.resolve("db1").toFile();
    }

    /** Runs the main in a child JVM (the mains call System.exit), its output into log; returns the exit code. */
    public static int run(File log, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-XX:TieredStopAtLevel=1",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, and the log file is overwritten on each
        // run. waitFor blocks with no timeout.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start().waitFor();
    }

    /** Runs a main that does not exit, with the given standard input; returns what it printed to standard error. */
    public static String runHere(Class<?> main, String input, String... args) throws Exception {
        // Saves the global stdin, stderr and logging levels, because the invoked main changes them
        // for the whole JVM.
        InputStream in = System.in;
        PrintStream err = System.err;
        Logger root = Logger.getLogger("");
        Level level = root.getLevel();
        Handler[] handlers = root.getHandlers();
        Level[] levels = new Level[handlers.length];
        for (int i = 0; i < handlers.length; i++) {
            levels[i] = handlers[i].getLevel();
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
        // Autoflush makes sure everything the main printed is in buf before it is read.
        System.setErr(new PrintStream(buf, true, "UTF-8"));
        try {
            // The cast passes args as the single String[] parameter instead of spreading it as
            // varargs. An exception from main arrives wrapped in InvocationTargetException, after
            // the finally block has restored the saved state.
            main.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setIn(in);
            System.setErr(err);
            // the interactive mains turn the root logger to FINE
            root.setLevel(level);
            for (int i = 0; i < handlers.length; i++) {
                handlers[i].setLevel(levels[i]);
            }
        }
        return buf.toString("UTF-8");
    }
}
