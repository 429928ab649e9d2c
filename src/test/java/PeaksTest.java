import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Peaks on hand-made Events.txt and roi.txt; it needs no display. */
public class PeaksTest {

    static final int FRAMES = 100;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Writes one event per trace, each trace a baseline of 99 and 101 in turn with the given
     * {frame, value} points over it, then runs peak at 2 fps.
     */
    private File peak(float dadd, float dadf, double zscore, int[][] events, int[][]... traces) throws Exception {
        StringBuilder ev = new StringBuilder("X\tY\tArea\tVx\tVy\tStart\tTime\tFrequency\n");
        for (int i = 0; i < events.length; i++)
            ev.append(10 * (i + 1)).append("\t20\t60\t0\t0\t").append(events[i][0]).append('\t').append(events[i][1]).append("\t1\n");
        StringBuilder roi = new StringBuilder(" ");
        for (int i = 0; i < traces.length; i++)
            roi.append("\tMean").append(i + 1);
        for (int f = 1; f <= FRAMES; f++) {
            roi.append('\n').append(f);
            for (int[][] trace : traces) {
                int value = f % 2 == 0 ? 101 : 99;
                for (int[] point : trace)
                    if (point[0] == f)
                        value = point[1];
                roi.append('\t').append(value);
            }
        }
        File out = temp.getRoot();
        Fixtures.write(new File(out, "Events.txt"), ev.toString());
        Fixtures.write(new File(out, "roi.txt"), roi.append('\n').toString());
        new Peaks().peak(10, 2, dadd, dadf, zscore, out.getPath());
        return out;
    }

    @Test
    public void measuresPeaksAndDropsWeakOrCutOffOnes() throws Exception {
        File out = peak(0, 0, 5,
                new int[][] {{40, 10}, {66, 10}, {1, 4}, {94, 6}},
                new int[][] {{44, 140}, {45, 200}, {46, 140}},
                new int[][] {{70, 125}, {71, 140}, {72, 125}},
                new int[][] {{1, 150}, {2, 200}, {3, 150}},
                new int[][] {{97, 140}, {98, 200}, {99, 190}});
        // ROI, X, Y, Amp, Time, duration, attack, decay (seconds at 2 fps)
        List<double[]> rows = Fixtures.rows(new File(out, "Parameter List .txt"));
        assertEquals(1, rows.size());
        double[] row = rows.get(0);
        assertEquals(1, row[0], 0);
        assertEquals(2.0, row[3], 0.05);
        assertEquals(22.5, row[4], 0);
        assertEquals(1.0, row[5], 0);
        assertEquals(0.5, row[6], 0);
        assertEquals(0.5, row[7], 0);
        // The means take the kept event alone: 1 event of 1.0 s.
        double[] means = Fixtures.rows(new File(out, "Mean Values .txt")).get(0);
        assertEquals(1, means[1], 0);
        assertEquals(1.0, means[5], 0);

        // time(s), then F/F0 of each kept event's ROI
        List<double[]> norm = Fixtures.rows(new File(out, "ROI normalized.txt"));
        assertEquals(FRAMES - 1, norm.size());
        assertEquals(2, norm.get(0).length);
        assertEquals(22.5, norm.get(44)[0], 0);
        assertEquals(2.0, norm.get(44)[1], 0.05);
        assertEquals(1.4, norm.get(43)[1], 0.05);
        assertEquals(1.0, norm.get(10)[1], 0.03);
    }

    @Test
    public void treatmentIntervalSortsEventsBeforeAndAfter() throws Exception {
        // The interval is 15 to 25 s, frames 30 to 50 at 2 fps.
        File out = peak(15, 25, 1.96,
                new int[][] {{16, 10}, {36, 10}, {66, 10}},
                new int[][] {{20, 140}, {21, 200}, {22, 140}},
                new int[][] {{40, 140}, {41, 200}, {42, 140}},
                new int[][] {{70, 140}, {71, 200}, {72, 140}});
        List<double[]> before = Fixtures.rows(new File(out, "Parameter List Before.txt"));
        assertEquals(1, before.size());
        assertEquals(10.5, before.get(0)[4], 0);
        List<double[]> after = Fixtures.rows(new File(out, "Parameter List After.txt"));
        assertEquals(1, after.size());
        assertEquals(35.5, after.get(0)[4], 0);
        assertEquals(1, Fixtures.rows(new File(out, "Mean Values Before.txt")).get(0)[1], 0);
        assertEquals(1, Fixtures.rows(new File(out, "Mean Values After.txt")).get(0)[1], 0);
        assertTrue(new File(out, "User Input .txt").isFile());

        // The baseline is as flat after the interval as before it: mean F/F0 of 10 frames each.
        List<double[]> norm = Fixtures.rows(new File(out, "ROI normalized.txt"));
        double early = 0, late = 0;
        for (int f = 5; f < 15; f++) {
            early += norm.get(f - 1)[1] / 10;
            late += norm.get(f + 79)[1] / 10;
        }
        assertEquals(early, late, 0.005);

        // An interval from 0 to 25 s keeps the events after it.
        peak(0, 25, 1.96,
                new int[][] {{16, 10}, {66, 10}},
                new int[][] {{20, 140}, {21, 200}, {22, 140}},
                new int[][] {{70, 140}, {71, 200}, {72, 140}});
        after = Fixtures.rows(new File(out, "Parameter List After.txt"));
        assertEquals(1, after.size());
        assertEquals(35.5, after.get(0)[4], 0);
    }
}
