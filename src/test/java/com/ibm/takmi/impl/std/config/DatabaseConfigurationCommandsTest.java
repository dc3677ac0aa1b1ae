/*
 * Tests the tools that write and read the configuration's data-entry list: the generator, the
 * append and remove mains run in child JVMs, the data-entry editor, the common parameter reader
 * and the list class itself. Each test gets a fresh copy of sample/home. entries() rereads the
 * config and renders each entry as path and id range, followed by the overall range, so one list
 * comparison checks both.
 */
package com.ibm.takmi.impl.std.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.impl.common.config.CommonDbConfigParamsReader;
import com.ibm.takmi.impl.std.SampleDb;

/**
 * The commands that write and read conf/database_config.xml, on a copy of sample/home/db1.
 */
public class DatabaseConfigurationCommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File db;
    private File config;

    @Before
    public void copySample() throws Exception {
        db = SampleDb.copy(tmp.getRoot());
        config = new File(db, "conf/database_config.xml");
    }

    /**
     * For the sample this gives "db/miml/docs1.miml 0..2", "db/miml/docs2.miml 3..4" and then
     * "0..4".
     */
    private List<String> entries(File dir) throws Exception {
        DatabaseConfiguration conf = new DatabaseConfiguration(dir, "");
        new DatabaseConfigurationReader(dir).read(conf);
        List<String> list = new ArrayList<>();
        for (DataEntry e : conf.getDataEntries()) {
            list.add(e.getPath() + " " + e.getMinDocId() + ".." + e.getMaxDocId());
        }
        list.add(conf.getMinDocId() + ".." + conf.getMaxDocId());
        return list;
    }

    private void generate(String... args) throws Exception {
        DatabaseConfigurationFileGenerator generator = new DatabaseConfigurationFileGenerator();
        // process runs only if getopt accepts the arguments.
        assertTrue(generator.getopt(args));
        generator.process();
    }

    @Test
    public void generatorNumbersTheMimlFilesFromTheTemplate() throws Exception {
        // The template replaces the config, so every range checked below was written by the
        // generator.
        Files.copy(new File(db, "conf/database_config_template.xml").toPath(), config.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        generate("-dbdir", db.getPath());
        assertEquals(List.of("db/miml/docs1.miml 0..2", "db/miml/docs2.miml 3..4", "0..4"), entries(db));
    }

    @Test
    public void generatorDiffAppendsOnlyTheNewFile() throws Exception {
        Files.copy(new File(db, "db/add/docs3.miml").toPath(), new File(db, "db/miml/docs3.miml").toPath());
        // -diff keeps the existing entries and numbers docs3 on from max 4, giving 5..6. The
        // .sysbackup file keeps the config as it was, still with max 4.
        generate("-diff", "-dbdir", db.getPath());
        assertEquals(List.of("db/miml/docs1.miml 0..2", "db/miml/docs2.miml 3..4", "db/miml/docs3.miml 5..6", "0..6"),
                entries(db));
        assertTrue(new String(Files.readAllBytes(new File(db, "conf/database_config.xml.sysbackup").toPath()), "UTF-8")
                .contains("max_doc_id=\"4\""));
    }

    @Test
    public void appendEntryAddsARangeAfterTheLastAndRefusesADuplicate() throws Exception {
        File log = tmp.newFile();
        // Appends the path as given, directly after the last range 3..4, so it becomes 5..6.
        assertEquals(0, SampleDb.run(log, DatabaseConfiguration_AppendEntry.class, db.getPath(), "-input",
                "db/add/docs3.miml", "-idwidth", "2"));
        assertEquals(List.of("db/miml/docs1.miml 0..2", "db/miml/docs2.miml 3..4", "db/add/docs3.miml 5..6", "0..6"),
                entries(db));
        // A second append of the same path exits 1, and element 3, the overall range, stays 0..6.
        assertEquals(1, SampleDb.run(log, DatabaseConfiguration_AppendEntry.class, db.getPath(), "-input",
                "db/add/docs3.miml"));
        assertEquals("0..6", entries(db).get(3));
    }

    @Test
    public void appendEntryKeepsTheConfigWhenTheEditFails() throws Exception {
        // the editor refuses the gap between 0..2 and 5..6 after the original file is moved aside
        String gap = new String(Files.readAllBytes(config.toPath()), "UTF-8")
                .replace("min_doc_id=\"3\" max_doc_id=\"4\"", "min_doc_id=\"5\" max_doc_id=\"6\"");
        Files.write(config.toPath(), gap.getBytes("UTF-8"));
        assertEquals(1, SampleDb.run(tmp.newFile(), DatabaseConfiguration_AppendEntry.class, db.getPath(), "-input",
                "db/add/docs3.miml"));
        // After the failed run the file must match the gapped version byte for byte.
        assertEquals(gap, new String(Files.readAllBytes(config.toPath()), "UTF-8"));
    }

    @Test
    public void removeEntryDropsTheFirstEntries() throws Exception {
        assertEquals(0, SampleDb.run(tmp.newFile(), DatabaseConfiguration_RemoveEntry.class, db.getPath(),
                "-removenum", "1"));
        // -removenum 1 drops docs1, and the overall range shrinks to 3..4.
        assertEquals(List.of("db/miml/docs2.miml 3..4", "3..4"), entries(db));
    }

    @Test
    public void dataEntryEditorWritesTheConfigWithoutTheFirstTwoEntries() throws Exception {
        Files.copy(new File(db, "db/add/docs3.miml").toPath(), new File(db, "db/miml/docs3.miml").toPath());
        generate("-diff", "-dbdir", db.getPath());
        // Runs in this JVM. After the diff the entries are 0..2, 3..4 and 5..6, and the written
        // sample_config.xml must hold only 5..6.
        DatabaseConfigurationDataEntryEditor.main(new String[] {db.getPath()});
        String written = new String(Files.readAllBytes(new File(db, "sample_config.xml").toPath()), "UTF-8");
        assertTrue(written, written.contains("<data_entries min_doc_id=\"5\" max_doc_id=\"6\"><data_entry "
                + "path_type=\"relative\" path=\"db/miml/docs3.miml\" type=\"miml\" min_doc_id=\"5\" max_doc_id=\"6\"/>"
                + "</data_entries>"));
        assertTrue(written, written.contains("<param name=\"number_of_groups\" value=\"2\"/>"));
    }

    @Test
    public void commonParamsReaderGivesACommonParam() throws Exception {
        assertEquals("100", CommonDbConfigParamsReader.getParam(db, "max_keyword_length"));
        assertEquals(".date.yyyymm", CommonDbConfigParamsReader.getParam(db, "date_category_yyyymm"));
        // An unknown parameter gives null, not an exception.
        assertNull(CommonDbConfigParamsReader.getParam(db, "no_such_param"));
    }

    @Test
    public void dataEntryRangesMustFollowOnFromTheLast() throws Exception {
        DataEntryList list = new DataEntryList();
        list.addEntryToLast(new DataEntry("relative", "db/miml/a.miml", "miml", 0, 2));
        list.addEntryToLast(new DataEntry("relative", "db/miml/b.miml", "miml", 3, 4));
        // Only min 5 would follow on from max 4: min 4 overlaps it and min 6 leaves a gap, so both
        // must throw MilneException.
        for (int min : new int[] {4, 6}) {
            try {
                list.addEntryToLast(new DataEntry("relative", "db/miml/c.miml", "miml", min, 9));
                fail("min id " + min + " accepted after max id 4");
            } catch (MilneException expected) {
            }
        }
        // The failed adds left the list unchanged, so removing the first entry leaves only b, with
        // range 3..4.
        list.removeEntryFromFirst();
        assertEquals(3, list.getMinId());
        assertEquals(4, list.getMaxId());
    }
}
