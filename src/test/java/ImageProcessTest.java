/*
 * Runs ImageProcess on a generated 200-slice stack with three bright spots and reads back
 * Init_Results.txt. The test checks that every particle row sits at a planted spot within the
 * slices that spot lasts, and that each planted slice is found. It also checks that the image
 * files and Noise.txt are written to the output folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.measure.Measurements;
import ij.plugin.filter.Analyzer;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageProcessTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void findsEachSpotInTheSlicesItLasts() throws Exception {
        Fixtures.startImageJ();
        // ImageJ's own Set Measurements, as right after it starts.
        Analyzer.setMeasurements(Measurements.AREA + Measurements.MEAN + Measurements.MIN_MAX);
        // Each spot is {x, y, first slice, slices}, so the spots fill slices 30 to 35, 80 to 85
        // and 140 to 145.
        int[][] spots = {{20, 20, 30, 6}, {45, 40, 80, 6}, {15, 50, 140, 6}};
        File out = temp.getRoot();
        ImageProcess process = new ImageProcess();
        process.setDebug(true);
        process.get(Fixtures.stack("spots", 200, 1, spots), 27.28, 1.96, out.getPath());

        // number, Area, X, Y, Major, Minor, Angle, Slice
        List<double[]> rows = Fixtures.rows(new File(out, "Init_Results.txt"));
        TreeSet<Integer> found = new TreeSet<>();
        for (double[] row : rows) {
            assertEquals(8, row.length);
            // Area is a pixel count, so it must be a whole number.
            assertEquals(Math.rint(row[1]), row[1], 0);
            int slice = (int) row[7];
            assertEquals(slice, row[7], 0);
            boolean atSpot = false;
            for (int[] spot : spots)
                atSpot |= Math.abs(row[2] - spot[0]) < 1.5 && Math.abs(row[3] - spot[1]) < 1.5 && slice >= spot[2] && slice < spot[2] + spot[3];
            assertTrue("row at " + row[2] + "," + row[3] + " slice " + slice, atSpot);
            found.add(slice);
        }
        TreeSet<Integer> planted = new TreeSet<>();
        for (int[] spot : spots)
            for (int s = spot[2]; s < spot[2] + spot[3]; s++)
                planted.add(s);
        // Set equality covers both sides: no slice outside the spots, and no planted slice missed.
        assertEquals(planted, found);

        for (String name : new String[] {"Normalized.tiff", "BKGD.tiff", "Dynamic.tiff", "AVG.tiff", "Dyn2.tiff", "zscored.tiff", "Mask.tiff", "Noise.txt"})
            assertTrue(name, new File(out, name).isFile());
    }
}
