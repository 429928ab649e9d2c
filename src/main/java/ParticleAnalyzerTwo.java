import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageProcessor;

import java.lang.reflect.Field;

/**
 * Particle analysis for ImageProcess, which hands over one slice processor at a time: each call of
 * run analyzes the next slice, and the rows it adds carry that slice in their Slice column.
 */
public class ParticleAnalyzerTwo extends ParticleAnalyzer {

    private int options;

    public ParticleAnalyzerTwo(int options, int measurements, ResultsTable rt, double minSize, double maxSize, double minCirc, double maxCirc) {
        super(options, measurements, rt, minSize, maxSize, minCirc, maxCirc);
        this.options = options;
        // run counts up from here, so the first call is slice 1.
        slice = 0;
    }

    /**
     * Sets what is drawn for the particles, as the "Show:" choice of the dialog: 0 nothing, 1
     * outlines, 2 bare outlines, 3 ellipses, 4 masks, 5 count masks, 6 overlay, 7 overlay masks.
     */
    public void setShowChoice(int showChoice) {
        setInherited("showChoice", showChoice);
    }

    /** Sets the image whose slices run analyzes. */
    public void setImagePlus(ImagePlus imp) {
        this.imp = imp;
    }

    /** Sets whether the rows are also shown in the Results window. */
    public void setShowResults(boolean showResults) {
        options = showResults ? options | SHOW_RESULTS : options & ~SHOW_RESULTS;
        setInherited("options", options);
    }

    /** Analyzes the next slice, given as ip; call it once per slice, 1 to n, in order. */
    public void run(ImageProcessor ip) {
        slice++;
        // The Slice column is the image's current slice.
        imp.setSliceWithoutUpdate(slice);
        analyze(imp, ip);
    }

    // ParticleAnalyzer keeps these settings private and has no setter for them.
    private void setInherited(String name, int value) {
        try {
            Field field = ParticleAnalyzer.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(this, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
