import ij.IJ;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Links particles found slice by slice into tracks, then groups tracks that recur at one spot into
 * events. It writes Events.txt and summary rows, and measures an oval ROI per event.
 */
public class EventProDo {

    /**
     * rod is both the match half-width (rad) and the ROI diameter. drop is how many slices a track
     * may skip. timemin is the minimum number of slices. dadd and dadf are seconds, with frame as
     * frames per second. outp is the folder holding Init_Results.txt.
     */
    public String event(int timemin, int timemax, int drop, int rod, float frame, float dadd, float dadf, String outp, int img2w, int img2h)
    {
        String summary = "";   //Summary table that will be used to output in the options dialog
        ImageProcess roi = new ImageProcess();
        MultiMeasure mm = new MultiMeasure();
        // Example: dadd 2 s at frame 10 gives frame 20. A start of zero keeps the slices after a
        // positive end. If only dadff is zero, the filters below reject every particle.
        float dads = dadd * frame;  //Delta range start conversion from seconds to frames
        float dadff = dadf * frame;  //Delta range end conversion from seconds to frames
        // All tables are 1-based, and index 0 is never filled. The 32 int and float arrays take
        // about 40 MB each. Repeat slots follow the track slots and must stay below this size.
        int VECTORSIZE = 10000000; // maximum array size (10,000,000) 		
        boolean[] isiton = new boolean[VECTORSIZE];	// contains whether or not point should be considered still on
        boolean[] isdupon = new boolean[VECTORSIZE];	// contains whether or not point should be considered still on ...for duplicates
        boolean[] hasbeenupdated = new boolean[VECTORSIZE]; //contains whether these have been updated in the last slice
        boolean[] dupbeenupdated = new boolean[VECTORSIZE]; //contains whether ... for duplicates
        int[] slicecount = new int[VECTORSIZE]; 	// used to keep track of how many slices a spot has occupied
        int[] slicedupcount = new int[VECTORSIZE]; 	// ---- ^ for summary list
        int[] slicedupcountb = new int[VECTORSIZE]; 	// ---- ^ for summary list
        float[] x = new float[VECTORSIZE];
        float[] xout = new float[VECTORSIZE];
        float[] xdup = new float[VECTORSIZE];
        float[] xdupb = new float[VECTORSIZE];
        float[] yout = new float[VECTORSIZE];
        float[] y = new float[VECTORSIZE];
        float[] ydup = new float[VECTORSIZE];
        float[] ydupb = new float[VECTORSIZE];
        int[] slice = new int[VECTORSIZE];
        int[] sliceout = new int[VECTORSIZE];
        int[] slicedup = new int[VECTORSIZE];
        int[] slicedupb = new int[VECTORSIZE];
        int[] countdupb = new int[VECTORSIZE];
        int[] countdup = new int[VECTORSIZE];
        int[] periodcount = new int[VECTORSIZE];
        int[] periodstart = new int[VECTORSIZE];
        int[] periodcountb = new int[VECTORSIZE];
        int[] periodstartb = new int[VECTORSIZE];
        int[] area = new int[VECTORSIZE];
        float[] vxout = new float[VECTORSIZE];
        float[] vyout = new float[VECTORSIZE];
        int[] areaout = new int[VECTORSIZE];
        int[] areadup = new int[VECTORSIZE];
        int[] areadupb = new int[VECTORSIZE];
        float[] vxdup = new float[VECTORSIZE];
        float[] vydup = new float[VECTORSIZE];
        float[] vxdupb = new float[VECTORSIZE];
        float[] vydupb = new float[VECTORSIZE];
        int[] repeatof = new int[VECTORSIZE]; // the event each repeat slot belongs to

        double rad = rod;
        int dump;
        float dumpreal;
        int curpos;   //current position
        int startpoint;
        int curoutpos; //current output position
        int endpoint; // end of previous slice
        boolean isrecfnd; // is there a previous particle in the region...
        boolean isduprecfnd;
        int startduppoint;
        int endduppoint;
        int curdupoutpos;
        int endofdata = 1;

        try {
            // The row layout must match the column order ImageProcess writes. An empty file only
            // prints a message and leaves endofdata at 1.
            Scanner indata = new Scanner(new FileInputStream(new File(outp + "/Init_Results.txt")));
            // Skips the header line.
            indata.nextLine();
            endofdata = 1;
            while (indata.hasNext()) {
                dump = indata.nextInt();   //Dump particle number
                area[endofdata] = indata.nextInt();	// Area of particle
                x[endofdata] = indata.nextFloat();	// X centroid of particle
                y[endofdata] = indata.nextFloat();	// Y centroid of particle
                dumpreal = indata.nextFloat();	// Ellipse major axis of particle	
                dumpreal = indata.nextFloat();	// Ellipse minor axis of particle	
                dumpreal = indata.nextFloat();	// Ellipse angle of particle	
                slice[endofdata] = indata.nextInt();	// Slice of particle
                isiton[endofdata] = false;
                endofdata = endofdata + 1;
            }
            // Rows now sit at 1..endofdata. A file with only a header gives 0.
            endofdata = endofdata - 1;
            indata.close();
        } catch (NoSuchElementException e) {
            System.out.println("Error reading input file");
        } catch (IOException e) {
            // A missing or unreadable file ends the method before Events.txt and roi.txt.
            System.out.println("Error reading input file");
            mm.close();
            return summary;
        }

        // With no particle rows, a placeholder at (1,1) in slice 1 gives the first-slice setup a
        // defined start.
        if (area[1] == 0) {

            area[1] = 1;
            x[1] = 1;
            y[1] = 1;
            slice[1] = 1;

        }

        // now have read in all data

        // things are set up so slice[1] = 1, slice[2] = 1, ... slice[n] =1 then slice[n+1] =2
        // so set it up so first slice particle is on == slice() 
        int currentslice = slice[1];
        isiton[1] = true;
        slicecount[1] = 1;
        xout[1] = x[1];
        yout[1] = y[1];
        areaout[1] = area[1];
        sliceout[1] = slice[1];
        hasbeenupdated[1] = false;
        curpos = 2;
        // Relies on rows being sorted by slice. slice[endofdata + 1] is 0, so the loop also stops
        // after the last row.
        while (currentslice == slice[curpos]) {

            // Time filter: all slices pass when both bounds are 0. Otherwise only slices outside
            // dads..dadff pass. Rejected first-slice rows keep isiton false.
            if (dads == 0 && dadff == 0 || dadff > 0 && (slice[curpos] < dads || slice[curpos] > dadff)) {
                isiton[curpos] = true;
                xout[curpos] = x[curpos];
                yout[curpos] = y[curpos];
                areaout[curpos] = area[curpos];
                sliceout[curpos] = slice[curpos];
                slicecount[curpos] = 1;
                hasbeenupdated[curpos] = false;
            }

            curpos = curpos + 1;
        }

        // now set up first slice particles
        startpoint = 1;
        // startpoint..endpoint is the window of tracks a new particle is compared with. curoutpos
        // is the next free track slot. It never passes curpos, because each input row adds at most
        // one track.
        endpoint = curpos - 1;
        curoutpos = curpos;
        //go through each slice
        while (curpos <= endofdata) {

            isrecfnd = false;
            // go through all particles that have current or previous slice update
            for (int i = startpoint; i <= endpoint; i++) {
                // if old output point within rad of new particle
                if ((dads == 0 && dadff == 0) || (dadff > 0 && (slice[curpos] < dads || slice[curpos] > dadff))) {
                    // Square match, not a circle. With rad 5, a track at x 10 accepts 5..15.
                    if (xout[i] - rad <= x[curpos] && x[curpos] <= xout[i] + rad) {
                        if (yout[i] - rad <= y[curpos] && y[curpos] <= yout[i] + rad) {
                            // Extends the track only beyond the slices it already covers, within
                            // drop. Example: start 4, count 3 and drop 2 accept slices 7 to 9.
                            if (slice[curpos] >= sliceout[i] + slicecount[i] && slice[curpos] <= sliceout[i] + slicecount[i] + drop) {
                                // Pixels per slice from the track's position to the new particle,
                                // over the slices since the last one the track covers.
                                vxout[i] = (vxout[i] + ((x[curpos] - xout[i]) / (slice[curpos] - sliceout[i] - slicecount[i] + 1))) / 2;
                                vyout[i] = (vyout[i] + ((y[curpos] - yout[i]) / (slice[curpos] - sliceout[i] - slicecount[i] + 1))) / 2;
                                // Running average, so each later hit halves the weight of earlier
                                // ones. For example, 10 and 14 give 12.
                                xout[i] = (xout[i] + x[curpos]) / 2;
                                yout[i] = (yout[i] + y[curpos]) / 2;

                                // Keeps the largest area seen, as long as the stored area is
                                // positive.
                                if (areaout[i] <= area[curpos] && areaout[i] > 0) {
                                    areaout[i] = area[curpos];
                                }
                                slicecount[i] = slicecount[i] + 1;
                                isrecfnd = true;
                                isiton[i] = true;
                                hasbeenupdated[i] = true;

                            }
                            // A particle inside the span already covered is absorbed into the
                            // track without extending it.
                            if (slice[curpos] < sliceout[i] + slicecount[i]) {

                                isrecfnd = true;
                                isiton[i] = true;
                                hasbeenupdated[i] = true;

                            }
                        }

                    }
                }
            }

            //if no particle is within rad then make a new output particle
            if (!isrecfnd && (dads == 0 && dadff == 0 || dadff > 0 && (slice[curpos] < dads || slice[curpos] > dadff))) {
                isiton[curoutpos] = true;
                hasbeenupdated[curoutpos] = true;
                slicecount[curoutpos] = 1;
                xout[curoutpos] = x[curpos];
                yout[curoutpos] = y[curpos];
                areaout[curoutpos] = area[curpos];
                sliceout[curoutpos] = slice[curpos];
                curoutpos = curoutpos + 1;
            }

            curpos = curpos + 1;

            // Window refresh happens only at a slice change. Tracks made during the current slice
            // are therefore not candidates for other particles of the same slice. The 0 after the
            // last row also counts as a change.
            if (slice[curpos] != slice[curpos - 1]) {

                //UPDATE DOESN'T WORK!! Not looking for updates!
                for (int i = startpoint; i <= endpoint; i++) {

                    hasbeenupdated[i] = false;

                    if (hasbeenupdated[i]) {

                        isiton[i] = false;
                        isrecfnd = false;

                    }
                }

                // Moves the window start past leading slots whose isiton is false, such as rows
                // the time filter dropped.
                while (isiton[startpoint] == false) {

                    startpoint = startpoint + 1;
                }
                // Ends the whole JVM, not just this method.
                if (startpoint > endpoint) {

                    System.out.println("ERROR - startpoint greater than endpoint");
                    System.exit(0);
                }
                endpoint = curoutpos - 1;

            }

        }

        // now do duplicates

        // Repeat slots follow the last track slot, so they never share a slot with an event.
        int lastrepeat = endpoint;
        int currentdupslice = sliceout[1];
        xdup[1] = xout[1];
        ydup[1] = yout[1];
        vxdup[1] = vxout[1];
        vydup[1] = vyout[1];
        areadup[1] = areaout[1];
        slicedup[1] = sliceout[1];
        slicedupcount[1] = slicecount[1];
        int curduppos = 2;
        isdupon[1] = true;
        dupbeenupdated[1] = false;
        countdup[1] = 1;

        while (currentdupslice == sliceout[curduppos]) {

            xdup[curduppos] = xout[curduppos];
            ydup[curduppos] = yout[curduppos];
            vxdup[curduppos] = vxout[curduppos];
            vydup[curduppos] = vyout[curduppos];
            areadup[curduppos] = areaout[curduppos];
            slicedup[curduppos] = sliceout[curduppos];
            slicedupcount[curduppos] = slicecount[curduppos];
            countdup[curduppos] = 1;
            isdupon[curduppos] = true;

            curduppos = curduppos + 1;
        }
        // now set up first slice particles
        startduppoint = 1;
        endduppoint = curduppos - 1;

        curdupoutpos = curduppos;
        //go through each slice
        while (curduppos <= endpoint) {

            isduprecfnd = false;
            // go through all particles that have current or previous slice update
            for (int i = startduppoint; i <= endduppoint; i++) {

                // if old output point within rad of new particle
                if (xdup[i] - rad <= xout[curduppos] && xout[curduppos] <= xdup[i] + rad) {
                    if (ydup[i] - rad <= yout[curduppos] && yout[curduppos] <= ydup[i] + rad) {
                        // Both the new track and the event must last at least timemin slices.
                        if (slicecount[curduppos] >= timemin && slicedupcount[i] >= timemin) {

                            // Zero coordinates mark empty slots and are never matched.
                            if (xdup[i] > 0 && ydup[i] > 0) {
                                countdup[i] = countdup[i] + 1;
                                isdupon[i] = true;
                                isduprecfnd = true;
                                dupbeenupdated[i] = true;

                                // each repeat takes the next free repeat slot, marked with its event
                                lastrepeat = lastrepeat + 1;
                                repeatof[lastrepeat] = i;
                                periodcount[lastrepeat] = slicecount[curduppos];
                                periodstart[lastrepeat] = sliceout[curduppos];

                                areadup[lastrepeat] = areaout[curduppos];
                                vxdup[lastrepeat] = vxout[curduppos];
                                vydup[lastrepeat] = vyout[curduppos];

                            }
                        }

                    }

                }
            }

            //if no particle is within rad then make a new output particle
            if (isduprecfnd == false) {

                isdupon[curdupoutpos] = true;
                dupbeenupdated[curdupoutpos] = true;
                countdup[curdupoutpos] = 1;
                xdup[curdupoutpos] = xout[curduppos];
                ydup[curdupoutpos] = yout[curduppos];
                vxdup[curdupoutpos] = vxout[curduppos];
                vydup[curdupoutpos] = vyout[curduppos];
                areadup[curdupoutpos] = areaout[curduppos];
                slicedup[curdupoutpos] = sliceout[curduppos];
                slicedupcount[curdupoutpos] = slicecount[curduppos];
                curdupoutpos = curdupoutpos + 1;
            }

            curduppos = curduppos + 1;

            if (sliceout[curduppos] != sliceout[curduppos - 1]) {

                for (int i = startduppoint; i <= endduppoint; i++) {

                    dupbeenupdated[i] = false;

                    if (dupbeenupdated[i]) {

                        isdupon[i] = false;
                        isduprecfnd = false;
                    }
                }

                while (isdupon[startduppoint] == false) {

                    startduppoint = startduppoint + 1;
                }
                if (startduppoint > endduppoint) {

                    System.out.println("ERROR - startpoint greater than endpoint");
                    System.exit(0);
                }
                endduppoint = curdupoutpos - 1;

            }

        }

        // now need to do cleanup of duplicates
        DecimalFormat fmtObj = new DecimalFormat("####0.00");
        DecimalFormat fmtsci = new DecimalFormat("#0.##E0");

        // The b copies are edited by the cleanup passes, while the plain arrays keep the values
        // they are compared against.
        for (int i = startduppoint; i <= endduppoint; i++) {

            xdupb[i] = xdup[i];
            ydupb[i] = ydup[i];
            countdupb[i] = countdup[i];
            areadupb[i] = areadup[i];
            vxdupb[i] = vxdup[i];
            vydupb[i] = vydup[i];
            slicedupcountb[i] = slicedupcount[i];
            slicedupb[i] = slicedup[i];
        }
        // Copies every repeat slot to the end of the arrays, which is up to 10 million iterations.
        for (int i = startduppoint; i < VECTORSIZE; i++) {

            periodcountb[i] = periodcount[i];
            periodstartb[i] = periodstart[i];
            areadupb[i] = areadup[i];
            vxdupb[i] = vxdup[i];
            vydupb[i] = vydup[i];
        }

        // Pass 1: events equal at two decimals, such as 12.341 and 12.344. The later one is
        // zeroed.
        for (int i = startduppoint; i <= endduppoint; i++) {
            for (int j = startduppoint; j <= endduppoint; j++) {
                if (fmtObj.format(xdup[i]).equals(fmtObj.format(xdupb[j]))) {
                    if (fmtObj.format(ydup[i]).equals(fmtObj.format(ydupb[j]))) {
                        if (xdupb[j] > 0 && ydupb[j] > 0 && i < j) {
                            xdupb[j] = 0;
                            ydupb[j] = 0;

                            countdupb[j] = 0;
                        }
                    }
                }
            }
        }
        // Pass 2: a later event within the box is averaged into the earlier one and then zeroed.
        for (int i = startduppoint; i <= endduppoint; i++) {
            for (int j = i + 1; j <= endduppoint; j++) {
                if (xdupb[j] - rad <= xdup[i] && xdup[i] <= xdupb[j] + rad) {
                    if (ydupb[j] - rad <= ydup[i] && ydup[i] <= ydupb[j] + rad) {
                        if (xdupb[i] > 0 && ydupb[i] > 0 && xdupb[j] > 0 && ydupb[j] > 0) {
                            // if old point within rad of new particle
                            xdupb[i] = (xdupb[i] + xdupb[j]) / 2;
                            ydupb[i] = (ydupb[i] + ydupb[j]) / 2;
                            xdupb[j] = 0;
                            ydupb[j] = 0;
                        }
                    }
                }
            }
        }
        // Pass 3: any remaining exact coordinate matches are zeroed, along with their area and
        // count.
        for (int i = startduppoint; i <= endduppoint; i++) {
            for (int j = i + 1; j <= endduppoint; j++) {
                if (xdupb[i] == xdupb[j]) {
                    if (ydupb[i] == ydupb[j]) {

                        if (xdupb[j] > 0 && ydupb[j] > 0) {
                            xdupb[j] = 0;
                            ydupb[j] = 0;
                            areadupb[j] = 0;
                            countdupb[j] = 0;
                        }
                    }
                }
            }
        }

        try {
            FileOutputStream outdup = new FileOutputStream(outp + "/Events.txt");
            PrintStream eventsOut = new PrintStream(outdup);
            eventsOut.println("X\t" + "Y\t" + "Area\t" + "Vx\t" + "Vy\t" + "Start\t" + "Time\t" + "Frequency");
            summary += "X\t" + "Y\t" + "Area\t" + "Vx\t" + "Vy\t" + "Start\t" + "Time\t" + "Frequency\n";
            // Events with repeats are written first, then single events at the next loop. Events
            // with count 0 are never written.
            for (int i = startduppoint; i <= endduppoint; i++) {
                if (countdupb[i] > 1) {
                    // keep events lasting at least timemin that lie fully inside the image
                    if (slicedupcountb[i] >= timemin && xdupb[i] > 0 && ydupb[i] > 0 && xdupb[i] - (rod / 2) >= 0 && xdupb[i] + (rod / 2) <= img2w && ydupb[i] - (rod / 2) >= 0 && ydupb[i] + (rod / 2) <= img2h) {
                        eventsOut.println(fmtObj.format(xdupb[i]) + "\t" + fmtObj.format(ydupb[i]) + "\t" + areadupb[i] + "\t" + fmtsci.format(vxdupb[i]) + "\t" + fmtsci.format(vydupb[i]) + "\t" + slicedupb[i] + "\t" + slicedupcountb[i] + "\t" + countdupb[i]);
                        // The summary shows raw float velocities, while the file uses scientific
                        // format.
                        summary += fmtObj.format(xdupb[i]) + "\t" + fmtObj.format(ydupb[i]) + "\t" + areadupb[i] + "\t" + vxdupb[i] + "\t" + vydupb[i] + "\t" + slicedupb[i] + "\t" + slicedupcountb[i] + "\t" + countdupb[i] + "\n";
                        // Each written event adds one ROI. ROI order matches row order in
                        // Events.txt.
                        roi.RegionMap(xdupb[i], ydupb[i], rod);
                        mm.add();

                        // Repeat rows carry x, y and frequency of 0 so they read as belonging to
                        // the event row above.
                        for (int j = endpoint + 1; j <= lastrepeat; j++) {

                            if (repeatof[j] == i && periodcountb[i] >= 0) {
                                eventsOut.println("0\t0\t" + areadupb[j] + "\t" + fmtsci.format(vxdupb[j]) + "\t" + fmtsci.format(vydupb[j]) + "\t" + periodstartb[j] + "\t" + periodcountb[j] + "\t" + 0);
                                summary += "0\t0\t" + areadupb[j] + "\t" + vxdupb[j] + "\t" + vydupb[j] + "\t" + periodstartb[j] + "\t" + periodcountb[j] + "\t" + 0 + "\n";

                            }
                        }

                    }
                }

            }
            for (int i = startduppoint; i <= endduppoint; i++) {
                if (countdupb[i] == 1) {
                    if (slicedupcountb[i] >= timemin && xdupb[i] > 0 && ydupb[i] > 0 && xdupb[i] - (rod / 2) >= 0 && xdupb[i] + (rod / 2) <= img2w && ydupb[i] - (rod / 2) >= 0 && ydupb[i] + (rod / 2) <= img2h) {
                        eventsOut.println(fmtObj.format(xdupb[i]) + "\t" + fmtObj.format(ydupb[i]) + "\t" + areadupb[i] + "\t" + fmtsci.format(vxdupb[i]) + "\t" + fmtsci.format(vydupb[i]) + "\t" + slicedupb[i] + "\t" + slicedupcountb[i] + "\t" + countdupb[i]);
                        summary += fmtObj.format(xdupb[i]) + "\t" + fmtObj.format(ydupb[i]) + "\t" + areadupb[i] + "\t" + vxdupb[i] + "\t" + vydupb[i] + "\t" + slicedupb[i] + "\t" + slicedupcountb[i] + "\t" + countdupb[i] + "\n";
                        roi.RegionMap(xdupb[i], ydupb[i], rod);
                        mm.add();
                    }
                }
            }
            eventsOut.close();
            System.out.print(summary);
            //begin multimeasure 			
            IJ.run("Set Measurements...", "  redirect=None decimal=3");
            Analyzer results = new Analyzer();
            ResultsTable rt = Analyzer.getResultsTable();
            Analyzer.setResultsTable(rt);
            Analyzer.setMeasurement(Measurements.MEAN, true);
            Analyzer.setMeasurement(Measurements.STACK_POSITION, true);
            Analyzer.setMeasurements(Measurements.MEAN + Measurements.STACK_POSITION);
            mm.selectAll();
            mm.multi();
            IJ.saveAs("measurements", outp + "/roi.txt");
            IJ.run("Close");
            IJ.run("Close");
            mm.end();
            mm.close();
            // Leaves the shared Analyzer set to STD_DEV only and empties the results table.
            Analyzer.setMeasurements(Measurements.STD_DEV);
            rt.reset();
        } //end try

        catch (Exception e) {
            System.err.println("Error writing to file");
        }

        return summary;
    }
}
