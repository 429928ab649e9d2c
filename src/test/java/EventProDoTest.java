import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.gui.Roi;
import ij.plugin.frame.RoiManager;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EventProDo on hand-made particle tables, with ROIs measured on a generated stack. */
public class EventProDoTest {

    static final int SLICES = 60;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startImageJ() {
        Fixtures.startImageJ();
    }

    /** Writes Init_Results.txt from {x, y, slice} particles of area 50, shows a stack and runs event. */
    private String event(float dadd, float dadf, String particles) throws Exception {
        StringBuilder table = new StringBuilder(" \tArea\tX\tY\tMajor\tMinor\tAngle\tSlice\n");
        String[] lines = particles.isEmpty() ? new String[0] : particles.split(";");
        for (int i = 0; i < lines.length; i++) {
            String[] p = lines[i].trim().split(" ");
            table.append(i + 1).append("\t50\t").append(p[0]).append('\t').append(p[1]).append("\t8\t8\t0\t").append(p[2]).append('\n');
        }
        Fixtures.write(new File(temp.getRoot(), "Init_Results.txt"), particles.isEmpty() ? "" : table.toString());
        Fixtures.stack("stack", SLICES, 3).show();
        return new EventProDo().event(1, 0, 3, 10, 1, dadd, dadf, temp.getRoot().getPath(), Fixtures.SIZE, Fixtures.SIZE);
    }

    private static double[] eventColumns(double[] row) {
        return new double[] {row[0], row[1], row[2], row[5], row[6], row[7]};
    }

    @Test
    public void linksParticlesIntoTracksAndRepeatsIntoEvents() throws Exception {
        RoiManager users = new RoiManager();
        users.addRoi(new Roi(1, 1, 4, 4));
        // A moves a little over slices 10 to 13; B, far away, skips two slices (within drop 3);
        // A's spot comes back at slice 40, longer after its end than drop.
        String summary = event(0, 0, "20 20 10; 22 21 11; 50 50 11; 24 22 12; 25 22 13; 50 50 14; 20 20 40");

        // X, Y, Area, Start, Time, Frequency: A covers 4 slices, B 2 with its gap.
        List<double[]> events = Fixtures.rows(new File(temp.getRoot(), "Events.txt"));
        assertEquals(3, events.size());
        assertArrayEquals(new double[] {23.75, 21.62, 50, 10, 4, 2}, eventColumns(events.get(0)), 0);
        // Vx and Vy in pixels per slice, each step from the track's running position.
        assertArrayEquals(new double[] {2.25, 0.875}, new double[] {events.get(0)[3], events.get(0)[4]}, 0);
        assertArrayEquals(new double[] {0, 0, 50, 40, 1, 0}, eventColumns(events.get(1)), 0);
        assertArrayEquals(new double[] {50, 50, 50, 11, 2, 1}, eventColumns(events.get(2)), 0);
        String[] lines = summary.split("\n");
        assertEquals(4, lines.length);
        for (int i = 0; i < 3; i++) {
            String[] cells = lines[i + 1].split("\t");
            double[] row = new double[cells.length];
            for (int c = 0; c < cells.length; c++)
                row[c] = Double.parseDouble(cells[c]);
            assertArrayEquals(eventColumns(events.get(i)), eventColumns(row), 0);
        }

        // One row per slice: its number and one mean per event row with x > 0, here A and B.
        List<double[]> roi = Fixtures.rows(new File(temp.getRoot(), "roi.txt"));
        assertEquals(SLICES, roi.size());
        for (int s = 0; s < SLICES; s++) {
            assertEquals(s + 1, roi.get(s)[0], 0);
            assertEquals(3, roi.get(s).length);
        }
        // The user's own ROI Manager keeps its list and stays open.
        assertEquals(1, users.getCount());
        assertEquals(users, RoiManager.getRawInstance());
        users.reset();
        users.close();
    }

    @Test
    public void leavesOutEventsOffTheImageAndParticlesInTheTreatmentInterval() throws Exception {
        // C lies inside slices 25 to 35, the interval at 1 fps; D's ROI would cross the left edge.
        event(25, 35, "20 20 10; 20 20 11; 20 20 12; 3 30 20; 3 30 21; 40 40 26; 40 40 27; 40 40 28");
        List<double[]> events = Fixtures.rows(new File(temp.getRoot(), "Events.txt"));
        assertEquals(1, events.size());
        assertArrayEquals(new double[] {20, 20, 50, 10, 3, 1}, eventColumns(events.get(0)), 0);
        assertEquals(2, Fixtures.rows(new File(temp.getRoot(), "roi.txt")).get(0).length);

        // An interval from 0 to 15 s keeps the particles after it.
        event(0, 15, "20 20 10; 20 20 11; 20 20 12; 40 40 26; 40 40 27; 40 40 28");
        events = Fixtures.rows(new File(temp.getRoot(), "Events.txt"));
        assertArrayEquals(new double[] {40, 40, 50, 26, 3, 1}, eventColumns(events.get(events.size() - 1)), 0);
    }

    @Test
    public void keepsTheRepeatsOfEveryEventApart() throws Exception {
        // A comes back 101 times, every 5 slices; B comes back once, after A's last return.
        StringBuilder particles = new StringBuilder("20 20 1; 45 45 2");
        for (int k = 1; k <= 101; k++)
            particles.append("; 20 20 ").append(1 + 5 * k);
        event(0, 0, particles.append("; 45 45 510").toString());
        List<double[]> events = Fixtures.rows(new File(temp.getRoot(), "Events.txt"));
        assertEquals(104, events.size());
        for (int k = 1; k <= 101; k++)
            assertArrayEquals(new double[] {0, 0, 50, 1 + 5 * k, 1, 0}, eventColumns(events.get(k)), 0);
        assertArrayEquals(new double[] {45, 45, 50, 2, 1, 2}, eventColumns(events.get(102)), 0);
        assertArrayEquals(new double[] {0, 0, 50, 510, 1, 0}, eventColumns(events.get(103)), 0);
    }

    @Test
    public void writesEmptyTablesWhenNoParticlePassed() throws Exception {
        // ImageJ saves a results table without rows as an empty file.
        event(0, 0, "");
        assertEquals("X\tY\tArea\tVx\tVy\tStart\tTime\tFrequency\n", Fixtures.read(new File(temp.getRoot(), "Events.txt")));
        List<double[]> roi = Fixtures.rows(new File(temp.getRoot(), "roi.txt"));
        assertEquals(SLICES, roi.size());
        for (int s = 0; s < SLICES; s++)
            assertArrayEquals(new double[] {s + 1}, roi.get(s), 0);
    }
}
