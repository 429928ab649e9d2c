import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.io.DirectoryChooser;
import ij.plugin.FolderOpener;
import ij.plugin.frame.PlugInFrame;

import java.io.File;

/**  This plugin runs the analysis on every image in a chosen directory.
*
* This class handles the GUI portion of the plugin. The user is allowed
* to input the desired settings for their analysis and then an analysis
* is performed for every file in the chosen directory.
*
* @see EventProDo, ImageProcess, Peaks
*/


public class LC_Pro extends PlugInFrame{
	
	
// --------------------------------------------------------------------------------------------------------------------------------------------------------- Methods
	
	/** LC_Pro constructor, title 'Event Pro'. */
	public LC_Pro(){
		super("Event Pro");			

// ----------------------------------------------------------------------------------------------------------------------------------------------------------- Settings
		
		// --- most are default values
		double areamin = 27.28;			// --- sets the minimum acceptable size of a ROI
		
		int timemin = 1;				// --- default
		int timemax = 0;				// --- default
		
		int drop = 3;					// --- records the number of points you would like to drop off the ends of the data
		
		int rod = 0;					// --- roi diameter
		float frame = 0;				// --- frame rate of imaging
		
		boolean check = false;			// --- default	
		float dadd = 0;					// --- default
		float dadf = 0;					// --- default
		
		double zscore = 3.0;			// --- corresponds to the threshold of zscore for identifying events
		
		int[] dims = new int[5];		// --- sets up to record the width and height of images being analyzed
		int img2w = 0;
		int img2h = 0;
		
		String pval = "";				// --- holds the p-value selected by the user to determine the z-scores corresponding score values
		
		// --- default to false, set to true to debug
		boolean debugMode = false;
		
// --------------------------------------------------------------------------------------------------------------------------------------------------------------- Mains
		
		String[] pv = new String[2];
		
		pv[0] = "0.01   ";
		pv[1] = "0.05   ";

		GenericDialog gd = new GenericDialog("LC_Pro Settings");					// ----- Sets up the dialog box
			
			gd.addNumericField("ROI diameter (pixels):", 15, 0);
			gd.addNumericField("Frame Rate (fps):", 8, 0);
			gd.setInsets(0,0,3);
			gd.addChoice("p-value:", pv, pv[1]);
			
			gd.setInsets(5,0,3);
			gd.addCheckbox(" Treatment Interval", false);
			gd.addNumericField("Start Time (s):", 0, 0);
			gd.addNumericField("End Time(s):", 0, 0);
		
		gd.showDialog();

			// ----- gets next entries in GUI
			
			rod = (int)gd.getNextNumber();	
			// Values come back in the order the fields were added, so these reads must follow that
			// order.
			frame = (float)gd.getNextNumber();				
			pval = gd.getNextChoice();			

				
				// The choice strings carry trailing spaces, so the match must include them; "0.05"
				// gives 1.96, otherwise zscore stays 3.0.
				if(pval.equals("0.05   ")){
					
					zscore = 1.96;
					
				}

		
			check = gd.getNextBoolean();			

				
				// The two time fields are read only when the box is ticked, so dadd and dadf stay
				// 0 otherwise.
				if(check){
				
					dadd = (float)gd.getNextNumber();
					dadf = (float)gd.getNextNumber();
				
				}
			

		
		
			// Cancel is tested after reading, so values already read are dropped.
			if (gd.wasCanceled()) {
			
				return;
		
			}		
		
		
			if(gd.wasOKed()){
		
				DirectoryChooser choose = new DirectoryChooser("Choose the Image Directory");
				
				String par = choose.getDirectory();
				
				// Null means the chooser was dismissed.
				if(par == null){
					
					return;
					
				}
		
		File dir = new File(par);   		// ------ Points to the directory
		String[] list = dir.list(); 		// ------ Generates the list of file names
		
		if(list == null){
		
			IJ.error("Not a valid directory.");
		
		}else{
		
			// ------------------------------------------------------------------------------------- Run the analysis on all files
			
			for(int i = 0; i < list.length; i++){			// ------ Cycles through all files	
				
				// The directory path is joined straight to the file name, so it must end with a
				// separator.
				String path = par + list[i];
				
					IJ.showProgress(i, list.length);
		
					// Subfolders, such as the Output folders of an earlier run, and the files that
					// ImageJ's folder opener takes for no image, such as text files, are skipped.
					if (new File(path).isDirectory() || FolderOpener.excludedFileType(list[i]))
						continue;
					IJ.redirectErrorMessages(true);
					ImagePlus img2 = IJ.openImage(path);      	// ----- Opens file
					IJ.redirectErrorMessages(false);
					// A file that is no image gives null and is skipped.
					if (img2 == null)
						continue;
					img2.show();
					
					// Width and height are the first two of the five dimensions.
					dims = img2.getDimensions();
					
					img2w = dims[0];
					img2h = dims[1];
					
					// Each image gets its own output folder, e.g. "a.tif" gives "a.tif Output".
					String outp = path +" Output";
					
					new File(outp).mkdirs();
	
					// ----------------------------------------------------------------------- Do the calculations
					
					ImageProcess frontend = new ImageProcess();
					frontend.setDebug(debugMode);
					frontend.get(img2, areamin, zscore, outp);
					
					EventProDo analyze = new EventProDo(); 	
					analyze.event(timemin, timemax, drop, rod, frame, dadd, dadf, outp, img2w, img2h);
					
					Peaks stats = new Peaks(); 	
					stats.peak(rod, frame, dadd, dadf, zscore, outp);
				
					// ---------------------------------------------------------------------- Clean up
					
					img2.flush();
					img2.close();
					
					// ----------------------------------------------------------------------- Delete old files
					
					String fileInit = outp +"/Init_Results.txt";	
					String fileEvents = outp +"/Events.txt";
					String fileroi = outp +"/roi.txt";
					
					
					File Init = new File(fileInit);		
					File Events = new File(fileEvents);		
					
					File roi = new File(fileroi);	
					
					
					// A missing Init_Results.txt skips the clean up, and the run goes on with the
					// next file.
					if (!Init.exists())
						continue;	
					
		            if (!Init.canWrite()) 
		                throw new IllegalArgumentException("Delete: write protected: " + fileInit);

		            // if it's a directory, make sure it's empty
		            if (Init.isDirectory()) {
		                String[] files = Init.list();

		                if (files.length > 0)
		                 throw new IllegalArgumentException("Delete: directory not empty: " + fileInit);
		                }
					
		            // Any failed delete decides the exception.
		            boolean success = Init.delete();
					
		            success &= Events.delete();
					
		            success &= roi.delete();
					
					if (!success)
						throw new IllegalArgumentException("Delete: deletion failed");
	
				}
		}
		
		}

		// The status bar is cleared after the loop and after an invalid directory.
		IJ.showStatus("");

	
	}

}
