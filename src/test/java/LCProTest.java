/*
 * Runs the LC_Pro plug-in the way ImageJ does, on a Run$_ thread with its dialogs answered by
 * macro options, over a temporary folder of generated stacks. Each test then reads the image's
 * "Output" folder. The tests check which files are left there, the events in Parameter List with
 * their positions and peak slices, and the split into Before and After files for a treatment
 * interval. They also check that subfolders, text files and stacks without spots are handled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.Macro;
import ij.measure.Measurements;
import ij.plugin.filter.Analyzer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LC Pro run over a folder as ImageJ runs it, with its dialogs filled by macro options. */
public class LCProTest {

    // The first spot is the first thing in the stack and comes back at slice 150; the one at
    // slice 80 lies inside the treatment interval of 8 to 12 s at 8 fps.
    static final int[][] SPOTS = {{20, 20, 30, 6}, {45, 40, 80, 6}, {45, 15, 120, 6}, {20, 20, 150, 6}};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startImageJ() {
        Fixtures.startImageJ();
    }

    /**
     * names[0] gets the stack with SPOTS. Each later name picks its content by its form: "copy…"
     * is a byte copy of the first file, "… Output" an empty folder, ".txt" a small text file,
     * anything else a spot-free noise stack with seed 2.
     */
    private File run(String options, String... names) throws Exception {
        File dir = temp.newFolder("images");
        IJ.saveAsTiff(Fixtures.stack("a", 200, 1, SPOTS), new File(dir, names[0]).getPath());
        for (int i = 1; i < names.length; i++) {
            if (names[i].startsWith("copy"))
                Files.copy(new File(dir, names[0]).toPath(), new File(dir, names[i]).toPath());
            else if (names[i].endsWith(" Output"))
                new File(dir, names[i]).mkdir();
            else if (names[i].endsWith(".txt"))
                Fixtures.write(new File(dir, names[i]), "1 2\n3 4\n");
            else
                IJ.saveAsTiff(Fixtures.stack(names[i], 200, 2), new File(dir, names[i]).getPath());
        }
        // ImageJ's own Set Measurements, as right after it starts.
        Analyzer.setMeasurements(Measurements.AREA + Measurements.MEAN + Measurements.MIN_MAX);
        // The choose option names the image folder, with a trailing separator.
        String all = options + " choose=[" + dir.getPath() + File.separator + "]";
        // ImageJ hands macro options to commands that run on threads named Run$_.
        Thread thread = new Thread(() -> {
            Macro.setOptions(all);
            new LC_Pro();
        }, "Run$_LC Pro");
        thread.start();
        // Waits up to 120 s, so a hung dialog fails the assertion below instead of blocking the
        // build.
        thread.join(120000);
        assertFalse("LC Pro is still running", thread.isAlive());
        return dir;
    }

    private static void assertEvent(double[] row, double x, double y, double fromSlice, double toSlice) {
        assertEquals(x, row[1], 1.5);
        assertEquals(y, row[2], 1.5);
        // row[4] is the peak time in seconds, so at 8 fps 18.75 s becomes slice 150; it must fall
        // within the spot's slices.
        double slice = row[4] * 8;
        assertTrue("peak at slice " + slice, slice >= fromSlice && slice <= toSlice);
    }

    @Test
    public void copiesOfOneStackGiveTheSameEventsInsideTheirOutputFolders() throws Exception {
        File dir = run("roi=15 frame=8 p-value=[0.05   ]", "a.tif", "copy.tif");
        for (String name : new String[] {"a.tif", "copy.tif"}) {
            File out = new File(dir, name + " Output");
            for (String file : new String[] {"ROI normalized.txt", "Mean Values .txt", "Parameter List .txt", "User Input .txt"})
                assertTrue(name + ": " + file, new File(out, file).isFile());
            for (String file : new String[] {"Init_Results.txt", "Events.txt", "roi.txt"})
                assertFalse(name + ": " + file, new File(out, file).exists());
        }
        List<double[]> events = Fixtures.rows(new File(dir, "a.tif Output/Parameter List .txt"));
        // All four spots are kept. Both appearances of the spot at 20,20 come first, so the rows
        // are grouped by ROI rather than by time.
        assertEquals(4, events.size());
        assertEvent(events.get(0), 20, 20, 30, 36);
        assertEvent(events.get(1), 20, 20, 150, 156);
        assertEquals("the spot that comes back keeps its ROI", events.get(0)[0], events.get(1)[0], 0);
        assertEvent(events.get(2), 45, 40, 80, 86);
        assertEvent(events.get(3), 45, 15, 120, 126);
        // Identical input stacks must give byte-identical result files.
        for (String file : new String[] {"Parameter List .txt", "Mean Values .txt", "ROI normalized.txt"})
            assertEquals(file, Fixtures.read(new File(dir, "a.tif Output/" + file)), Fixtures.read(new File(dir, "copy.tif Output/" + file)));
    }

    @Test
    public void treatmentIntervalSortsEventsBeforeAndAfter() throws Exception {
        // At 8 fps, 8 to 12 s is slices 64 to 96, so the spot at slice 80 drops out. Slice 30
        // counts as before, and slices 120 and 150 as after.
        File dir = run("roi=15 frame=8 p-value=[0.01   ] treatment start=8 end=12", "a.tif");
        File out = new File(dir, "a.tif Output");
        List<double[]> before = Fixtures.rows(new File(out, "Parameter List Before.txt"));
        assertEquals(1, before.size());
        assertEvent(before.get(0), 20, 20, 30, 36);
        List<double[]> after = Fixtures.rows(new File(out, "Parameter List After.txt"));
        assertEquals(2, after.size());
        assertEvent(after.get(0), 20, 20, 150, 156);
        assertEvent(after.get(1), 45, 15, 120, 126);
        // Column 1 of Mean Values is the event count.
        assertEquals(1, Fixtures.rows(new File(out, "Mean Values Before.txt")).get(0)[1], 0);
        assertEquals(2, Fixtures.rows(new File(out, "Mean Values After.txt")).get(0)[1], 0);
        String[] input = Fixtures.read(new File(out, "User Input .txt")).split("\r?\n");
        assertEquals("0.01", input[6]);
        assertEquals("8.0", input[8]);
        assertEquals("12.0", input[10]);
    }

    @Test
    public void passesOverSubfoldersAndTextFiles() throws Exception {
        // An Output folder of an earlier run and a text file lie beside the image.
        File dir = run("roi=15 frame=8 p-value=[0.05   ]", "a.tif", "old.tif Output", "notes.txt");
        // a.tif still gives its four events. The folder and the text file get no Output folder of
        // their own.
        assertEquals(4, Fixtures.rows(new File(dir, "a.tif Output/Parameter List .txt")).size());
        assertFalse(new File(dir, "notes.txt Output").exists());
        assertFalse(new File(dir, "old.tif Output Output").exists());
    }

    @Test
    public void stackWithoutEventsStillGetsItsOutputFiles() throws Exception {
        // empty.tif has noise only. Its Parameter List is a header with no rows, but all its other
        // files are still written.
        File dir = run("roi=15 frame=8 p-value=[0.01   ]", "a.tif", "empty.tif");
        assertEquals(4, Fixtures.rows(new File(dir, "a.tif Output/Parameter List .txt")).size());
        File out = new File(dir, "empty.tif Output");
        assertTrue(Fixtures.rows(new File(out, "Parameter List .txt")).isEmpty());
        assertTrue(new File(out, "Mean Values .txt").isFile());
        assertTrue(new File(out, "ROI normalized.txt").isFile());
        assertTrue(new File(out, "User Input .txt").isFile());
    }
}
