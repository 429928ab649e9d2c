import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Generated stacks and small file helpers shared by the tests. */
class Fixtures {

    static final int SIZE = 64;

    /** Starts ImageJ once, without its main window, as the host of the plug-ins. */
    static void startImageJ() {
        if (IJ.getInstance() == null)
            new ImageJ(ImageJ.NO_SHOW);
    }

    /**
     * A 64x64 8-bit stack: noise around a flat level, plus bright Gaussian spots given as
     * {x, y, first slice, slices}.
     */
    static ImagePlus stack(String title, int slices, long seed, int[]... spots) {
        Random random = new Random(seed);
        ImageStack stack = new ImageStack(SIZE, SIZE);
        for (int s = 1; s <= slices; s++) {
            ByteProcessor bp = new ByteProcessor(SIZE, SIZE);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    double v = 60 + 6 * random.nextGaussian();
                    for (int[] spot : spots) {
                        if (s >= spot[2] && s < spot[2] + spot[3]) {
                            double d2 = (x - spot[0]) * (x - spot[0]) + (y - spot[1]) * (y - spot[1]);
                            v += 120 * Math.exp(-d2 / 12.5);
                        }
                    }
                    bp.set(x, y, (int) Math.max(0, Math.min(255, Math.round(v))));
                }
            }
            stack.addSlice(bp);
        }
        return new ImagePlus(title, stack);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The rows of a tab-separated table after its header, as numbers; blank cells are left out. */
    static List<double[]> rows(File file) throws IOException {
        List<double[]> rows = new ArrayList<>();
        String[] lines = read(file).split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            String[] cells = lines[i].trim().split("\\s+");
            double[] row = new double[cells.length];
            for (int c = 0; c < cells.length; c++)
                row[c] = Double.parseDouble(cells[c]);
            rows.add(row);
        }
        return rows;
    }
}
