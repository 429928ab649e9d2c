/*
 * Turns an image stack into a table of candidate particles. get() normalizes the stack, subtracts
 * a minimum-intensity background and then the average of the remaining signal, and scales the
 * result by a noise level measured on the background-subtracted stack. It then thresholds and
 * smooths that stack into a mask and runs a particle analysis on each slice. The results go to
 * Init_Results.txt, which EventProDo.event reads next. RegionMap is called later, once per kept
 * event, to place an oval selection before it is added for multi-measure.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.ContrastEnhancer;
import ij.plugin.ImageCalculator;
import ij.plugin.ZProjector;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageProcessor;

import java.io.IOException;

/**
 * Objects for image processing
 */
public class ImageProcess {

    /**
     * When true, each intermediate stack and the noise table are saved as files in outp.
     */
    private boolean debugMode = true;

    public void setDebug(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void get(ImagePlus img2, double areamin, double zscore, String outp) {

        ImagePlus normalized = img2;
        ImagePlus bkgd = null;
        ImagePlus avg = null;
        ImagePlus dynamic = null;
        ImagePlus dyn2 = null;


        ContrastEnhancer ce = null;
        ZProjector zp = null;
        ZProjector zp1 = null;

        ImageCalculator ic = null;
        Analyzer results = null;
        ResultsTable rt1 = null;

        /**
         * normalize the input
         */
        ce = new ContrastEnhancer();
        ce.setNormalize(true);
        ce.setUseStackHistogram(true);
        ce.setProcessStack(true);


        int stackSize = normalized.getNSlices();


        // normalized is the same object as img2, so this stretch acts on the caller's image.
        ce.stretchHistogram(normalized, 0);

        if (debugMode) {
            new FileSaver(normalized).saveAsTiffStack(outp + "/Normalized.tiff");
        }



        /**
         * Make the background using a minimum intensity projection
         */
        bkgd = normalized;
        zp = new ZProjector();
        zp.setImage(bkgd);
        zp.setStartSlice(1);
        zp.setStopSlice(stackSize);
        zp.setMethod(ZProjector.MIN_METHOD);
        zp.doProjection();
        // The projection is a single image, and the "stack" option subtracts it from every slice
        // of the normalized stack.
        bkgd = zp.getProjection();
        if (debugMode) {
            new FileSaver(bkgd).saveAsTiff(outp + "/BKGD.tiff");
        }


        /**
         * Subtract background from the stack.
         */
        ic = new ImageCalculator();
        dynamic = ic.run("difference create stack", normalized, bkgd);


        /**
         * Normalize to do lower 0.1%
         */
        ce = new ContrastEnhancer();
        ce.setUseStackHistogram(true);
        ce.setNormalize(false);
        ce.setProcessStack(true);
        // The 0.1 saturation stretches the contrast of the background-subtracted stack in place;
        // the background projection is no longer needed afterwards.
        ce.stretchHistogram(dynamic, 0.1);
        bkgd.close();
        if (debugMode) {
            new FileSaver(dynamic).saveAsTiffStack(outp + "/Dynamic.tiff");
        }



        /**
         * make a temporary average
         */
        avg = dynamic;
        zp1 = new ZProjector();
        zp1.setImage(avg);
        zp1.setStartSlice(1);
        zp1.setStopSlice(stackSize);
        zp1.setMethod(ZProjector.AVG_METHOD);
        zp1.doProjection();
        avg = zp1.getProjection();
        if (debugMode) {
            new FileSaver(avg).saveAsTiff(outp + "/AVG.tiff");
        }

        ImageCalculator ic2 = new ImageCalculator();
        // Removing the average projection leaves only what changes from slice to slice.
        dyn2 = ic2.run("difference create stack", dynamic, avg);

        if (debugMode) {
            new FileSaver(dyn2).saveAsTiffStack(outp + "/Dyn2.tiff");
        }



        /**
         * z-score
         */
        /**
         * Get noise level
         */
        // An Analyzer takes the measurement set when it is built, so STD_DEV is set first.
        Analyzer.setMeasurements(Measurements.STD_DEV);
        results = new Analyzer(dynamic);

        results.measure();
        rt1 = results.getResultsTable();
        results = null;
        double stdev = 0;

        // With STD_DEV as the only measurement, the newest row's last column holds the noise
        // level.
        int col = rt1.getLastColumn();
        int row = rt1.getCounter() - 1;
        stdev = rt1.getValueAsDouble(col, row);
        if (debugMode) {
            try {
                rt1.saveAs(outp + "/Noise.txt");
            } catch (IOException e) {
                // Noise.txt is a debug file only, so a failed save does not stop the analysis.
                System.err.println("Error writing to file");
            }
        }
        // dyn2 was already built, so dynamic can be closed once its noise has been read.
        dynamic.close();


        /**
         * First do a noise correccted z-score, then drop everything below 1.96
         * Make mask
         */
        for (int i = 1; i <= stackSize; i++) {
            ImageStack stack2 = dyn2.getStack();
            ImageProcessor ip3 = stack2.getProcessor(i);

            // Dividing by the noise level expresses pixels in noise units; for example, with stdev
            // 4 a value of 8 becomes 2. A stdev of zero makes this factor infinite.
            ip3.multiply(1.0 / stdev);
            ip3.smooth();
        }
        if (debugMode) {
            IJ.save(dyn2, outp + "/zscored.tiff");
        }

        for (int i = 1; i <= stackSize; i++) {
            ImageStack stack2 = dyn2.getStack();
            ImageProcessor ip3 = stack2.getProcessor(i);

            ip3.setThreshold(1.96, 255, ImageProcessor.BLACK_AND_WHITE_LUT);  //check this.
            // The cutoff is the integer part of zscore, so a zscore of 1.96 thresholds at level 1.
            ip3.threshold((int) zscore); //drop THRESH range...0-1.96
        }

        ImageProcessor ip4 = dyn2.getProcessor();
        ip4.invertLut();

        /**
         * Saves mask to stack
         */
        if (debugMode) {
            IJ.save(dyn2, outp + "/Mask.tiff");
        }

        rt1.reset();

        /**
         *
         * Particle Analyzer to get Area, Centroid, Ellipse and Slice
         *
         *
         */
        ParticleAnalyzerTwo pa = null;
        // Keeps particles from areamin to 50000 in area with any circularity, writing rows into
        // the freshly reset rt1.
        pa = new ParticleAnalyzerTwo(ParticleAnalyzer.SHOW_RESULTS + ParticleAnalyzer.SHOW_SUMMARY + ParticleAnalyzer.SHOW_PROGRESS + ParticleAnalyzer.CLEAR_WORKSHEET + ParticleAnalyzer.INCLUDE_HOLES,
                Measurements.AREA + Measurements.CENTROID + Measurements.ELLIPSE + Measurements.STACK_POSITION, rt1, areamin, 50000, 0, 1);



        pa.setShowChoice(0);


        pa.setImagePlus(dyn2);
        pa.setShowResults(false);
        ImageStack stack2 = dyn2.getStack();
        // Each slice is analyzed separately, so rows from all slices pile up with their stack
        // position.
        for (int i = 1; i <= stackSize; i++) {
            ImageProcessor ip3 = stack2.getProcessor(i);
            pa.run(ip3);
        }

        try {
            // EventProDo.event skips one header line, then reads eight columns per row in this
            // table's order: number, area, x, y, major, minor, angle and slice.
            rt1.getResultsTable().saveAs(outp + "/Init_Results.txt");
        } catch (IOException e) {
            // On failure the method returns before the final reset, and EventProDo then finds no
            // input file.
            return;
        }

        // Puts the measurement set back to STD_DEV and clears rt1, so later measurements start
        // from an empty table.
        results = new Analyzer(dyn2);
        results.setMeasurements(Measurements.STD_DEV);
        results.setMeasurement(Measurements.STACK_POSITION, false);
        rt1.reset();



    }

    /**
     *
     *
     * RegionMap makes oval roi around given coordinates
     *
     *
     */
    public void RegionMap(float xvalue, float yvalue, int rod) {

        String xcent = Float.toString(xvalue);
        String ycent = Float.toString(yvalue);

        // rod is used as the diameter; for example, rod 10 at (5.5, 7) gives width=10.0
        // height=10.0 x=5.5 y=7.0, centered on that point.
        float roirad = rod;
        String strad = Float.toString(roirad);
        String rStr = new String("width=" + strad + " height=" + strad + " x=" + xcent + " y=" + ycent + " slice=1 oval centered");

        IJ.run("Specify...", rStr);  //creates a region at x,y with diameter radius

    }

}
