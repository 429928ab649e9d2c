import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Scanner;

public class Peaks {//program finds peaks, calculates parameters, and writes time course data of detected peaks
	public void peak(int rod, float frame, float dadd, float dadf, double zscore, String outp){
		DecimalFormat fmtObj = new DecimalFormat("####0.00");//format two decimal places
		DecimalFormat fmtPix = new DecimalFormat("##0");//format whole numbers
		DecimalFormat fmtth = new DecimalFormat("0.00E0");//format scientific notation
		// Both files are read into arrays of this size starting at index 1, so at most
		// VECTORSIZE-1 rows fit.
		final int VECTORSIZE = 100000;//max number of events
		float[] x = new float[VECTORSIZE];float[] xroi = new float[VECTORSIZE];
		float[] xcoord = new float[VECTORSIZE];float[] y = new float[VECTORSIZE];
		float[] yroi = new float[VECTORSIZE];float[] ycoord = new float[VECTORSIZE];
		int[] area = new int[VECTORSIZE];float[] vx = new float[VECTORSIZE];
		float[] vy = new float[VECTORSIZE];double[] vmag = new double[VECTORSIZE];
		double[] vtheta = new double[VECTORSIZE];int[] spread = new int[VECTORSIZE];
		int[] begin = new int[VECTORSIZE];int[] time = new int[VECTORSIZE];
		int[] freq = new int[VECTORSIZE];int[] index = new int[VECTORSIZE];
		int[] fin = new int[VECTORSIZE];int count = 0;
		int slice = 0;
		double pval = 0.01;
		// The p-value is only written to the User Input file: 0.05 for a zscore of exactly 1.96,
		// otherwise 0.01.
		if (zscore == 1.960000) pval = 0.05;
		// frame is frames per second and dadd, dadf are seconds, so e.g. dadd 60 at frame 2 gives
		// start frame 120.
		float dads = dadd*frame;//find drug application start frame
		float dadff = dadf*frame;//find drug application finish frame
		float deltlin = dadff - dads;//find length of drug application in frames
		int deltlinint = (int)deltlin;//convert to integer
		int dadfff = (int)(dadf*frame);//drug application finish frame as integer
		int enddata = 1;//find end of data from events file
		int endofroi = 1;//find end of data from roi file
		String dumpstring;
		try{
			// Events.txt holds one header line, then eight values per event: x, y, area, vx, vy,
			// begin, time, freq. Rows are stored from index 1, and index 0 stays unused.
			Scanner inevents = new Scanner(new FileInputStream(new File(outp+"/Events.txt")));
			dumpstring = inevents.nextLine();
			for(enddata = 1; inevents.hasNext(); enddata++){
				x[enddata] = inevents.nextFloat();
				y[enddata] = inevents.nextFloat();
				area[enddata] = inevents.nextInt();
				vx[enddata] = inevents.nextFloat();
				vy[enddata] = inevents.nextFloat();
				begin[enddata] = inevents.nextInt();
				time[enddata] = inevents.nextInt();
				freq[enddata] = inevents.nextInt();
			}
			// The loop increments once more after the last row, so 3 rows leave enddata at 4
			// before this. A header-only file gives 0.
			enddata--;
			inevents.close();
		}catch(IOException e){
			System.out.println("Error reading input file");
			return;
		}
		// Slot 1 gets placeholder values when the first event has area 0, and enddata itself is
		// unchanged.
		if (area[1] == 0){//protect against error if no events found
			area[1] = 1;
			x[1] = 1;
			y[1] = 1;
			vx[1] = 1;
			vy[1] = 1;
			begin[1] = 1;
			time[1] = 1;
			freq[1] = 1;
		}
		for(int i = 1; i <= enddata; i++){
			// Only events with positive x and y open a new roi column. count must equal the number
			// of value columns per row in roi.txt, or the reads below fall out of step.
			if (x[i] > 0 && y[i]> 0){//find number of rois
				count++;
				xroi[count] = x[i];
				yroi[count] = y[i];
			}
		}
		System.out.println(count);
		float[][] roi = new float[count][VECTORSIZE];float[][] roin = new float[count][VECTORSIZE];
		try{
			// roi.txt holds one header line, then per frame an integer index and one value per
			// roi, in roi order. Only rows with a positive index count toward slice.
			Scanner inroi = new Scanner(new FileInputStream(new File(outp+"/roi.txt")));
			dumpstring = inroi.nextLine();
			for(endofroi = 1; inroi.hasNext(); endofroi++){
				index[endofroi] = inroi.nextInt();
				for(int i = 0; i < count; i++){
					roi[i][endofroi] = inroi.nextFloat();
				}
			}
			for(int i = 1; i <= endofroi; i++){
				if (index[i] > 0) slice++;//find number of slices
			}
			System.out.println(slice);
			endofroi--;
			inroi.close();
		}catch(IOException e){
			System.out.println("Error reading input file");
			return;
		}
		// fin is exclusive, so the peak search covers begin to fin-1.
		for(int i = 1; i <= enddata; i++) fin[i] = begin[i] + time[i];//find stop time
		float[][] lin = new float[count][slice];double[][] norm = new double[count][slice];
		double[][] normeas = new double[count][slice];float[] sumprod = new float[count]; 
		float[] sumproda = new float[count];float[] sumprodw = new float[count];
		float[] sumy = new float[count];float[] sumya = new float[count];
		float[] sumyw = new float[count];float[] sumx = new float[count];
		float[] sumxa = new float[count];float[] sumxw = new float[count];
		float[] sumxx = new float[count];float[] sumxxa = new float[count];
		float[] sumxxw = new float[count];float[] slope = new float[count];
		float[] slopea = new float[count];float[] slopew = new float[count];
		float[] yint = new float[count];float[] yinta = new float[count];
		float[] yintw = new float[count];float[] deltashift = new float[count];
		float[] min = new float[count];for(int i = 0; i < count; i++) min[i] = 1;
		// The baseline window is frames 1 to linslice-1: the whole recording without drug,
		// otherwise up to the drug start frame. Sums below divide by linslice-1, which needs
		// linslice of at least 2.
		float linslice = slice;//beginning of sample is slice 1
		if (dads > 0) linslice = dads;//if drug added then linear section ends
		int linint = (int)linslice;
		float[] pomean = new float[count];float[] posum = new float[count];
		for(int i = 0; i < count; i++){
			for(int j = 1; j < linslice; j++) posum[i] += roi[i][j];
		}for(int i = 0; i < count; i++) pomean[i] = posum[i]/(linslice-1);
		float[] posumd = new float[count];double[] podev = new double[count];//calculate pre added linear values
		double[] slopeex = new double[count];
		for(int i = 0; i < count; i++){
			for(int j = 1; j < linslice; j++) posumd[i] += (roi[i][j]-pomean[i])*(roi[i][j]-pomean[i]);
		}for(int i = 0; i < count; i++) podev[i] = Math.sqrt(posumd[i]/(linslice-1));
		// Slope threshold of two baseline SDs across the window, e.g. podev 5 over linslice 100
		// gives 0.1 per frame.
		for(int i = 0; i < count; i++) slopeex[i] = 2*podev[i]/linslice;
		for(int i = 0; i < count; i++){
			// norm is each frame's z-score against its roi's baseline window. A flat baseline
			// gives podev 0 and infinite or NaN values here.
			for(int j = 1; j < slice; j++) norm[i][j] = ((roi[i][j]-pomean[i])/podev[i]);//normalization
		}for(int i = 0; i < count; i++) for(int j = 1; j < slice; j++) normeas[i][j] = roi[i][j];//copy values, peaks are replaced with mean below
		for(int i = 0; i < count; i++){
			for(int j = 1; j < linslice; j++){
				if (norm[i][j] > 0) normeas[i][j] = pomean[i];//for before drug is added
				sumprod[i] = (float)(sumprod[i]+normeas[i][j]*j);
				sumy[i] = (float)(sumy[i]+normeas[i][j]);
				sumx[i] = sumx[i]+j;
				sumxx[i] = sumxx[i]+j*j;
			}slope[i] = ((linslice-1)*sumprod[i]-sumx[i]*sumy[i])/((linslice-1)*sumxx[i]-sumx[i]*sumx[i]);//slope over the linslice-1 frames
			yint[i] = (sumy[i]-slope[i]*sumx[i])/(linslice-1);//find y-intercept for before drug added linear section
			// The post-drug fit starts where application ends and runs to slice-1, e.g. start 120
			// plus 60 frames of application gives frame 180.
			for(int j = linint + deltlinint; j < slice; j++){
				if (norm[i][j] > 0) normeas[i][j] = pomean[i];//find linear fit for after drug has been added
				sumproda[i] = (float)(sumproda[i]+normeas[i][j]*j);
				sumya[i] = (float)(sumya[i]+normeas[i][j]);
				sumxa[i] = sumxa[i]+j;
				sumxxa[i] = sumxxa[i]+j*j;
			}
			yinta[i] = yint[i];//initialize if drug is not added or drug added section is < 1 frame
			if (dads > 0 && deltlinint > 0){//if drug is added and phase is not too fast to be fitted
				// Least-squares slope with n = slice-(linint+deltlinint) points: (n*Σxy −
				// Σx*Σy)/(n*Σx² − (Σx)²).
				slopea[i] = ((slice-(linint+deltlinint))*sumproda[i]-sumxa[i]*sumya[i])/((slice-(linint+deltlinint))*sumxxa[i]-sumxa[i]*sumxa[i]);
				yinta[i] = (sumya[i]-slopea[i]*sumxa[i])/(slice-(linint+deltlinint));//y-intercept for after drug added
			}
			deltashift[i] = yint[i]-yinta[i];//initialize 
			// The offset between the pre- and post-drug fits is applied unless the post-drug slope
			// falls below -slopeex. A steeper falling post-drug fit leaves the trace unshifted.
			if(slopea[i] < -slopeex[i]) deltashift[i] = 0;//only shift if there is negative going phase
			// Frames during the application itself stay unshifted.
			for(int k = dadfff; k < slice; k++) roi[i][k] = roi[i][k]+deltashift[i];//shift every point after drug application
			for(int j = 1; j < slice; j++){
				if (norm[i][j] > 0) normeas[i][j] = pomean[i];//find mean(x), sumprod, and mean(y)
				sumprodw[i] = (float)(sumprodw[i]+normeas[i][j]*j);
				sumyw[i] = (float)(sumyw[i]+normeas[i][j]);
				sumxw[i] = sumxw[i]+j;
				sumxxw[i] = sumxxw[i]+j*j;
			}
			slopew[i] = ((slice-1)*sumprodw[i]-sumxw[i]*sumyw[i])/((slice-1)*sumxxw[i]-sumxw[i]*sumxw[i]);//frames 1 to slice-1
			yintw[i] = (sumyw[i]-slopew[i]*sumxw[i])/(slice-1);
			for(int k = 1; k < slice; k++){//remove slope
				// The fitted baseline is floored at min (1), so no trace is divided by a baseline
				// below 1. roin is then F/F0, e.g. roi 150 over lin 100 gives 1.5.
				if (slopew[i]*k+yintw[i] >= min[i]) lin[i][k] = slopew[i]*k+yintw[i];
				else lin[i][k] = min[i];//replace small values with one for more accurate calculations
			}for(int k = 1; k < slice; k++) roin[i][k] = roi[i][k]/lin[i][k];
		}
		// Global values pool every roi's baseline frames, dividing by count*(linslice-1).
		float pomeanglo = 0;float posumglo = 0;//calculate pre added mean and deviation (global)
		for(int i = 0; i < count; i++){
			for(int j = 1; j < linslice; j++) posumglo += roin[i][j];
		}pomeanglo = posumglo/(count*(linslice-1));
		float[] pomeanroi = new float[count];float[] posumroi = new float[count];
		for(int i = 0; i < count; i++){
			for(int j = 1; j < linslice; j++) posumroi[i] += roin[i][j];
		}for(int i = 0; i < count; i++) pomeanroi[i] = posumroi[i]/(linslice-1);
		float posumdglo = 0;double podevglo = 0;
		for(int i = 0; i < count; i++){
			for(int j = 1; j < linslice; j++) posumdglo += (roin[i][j]-pomeanglo)*(roin[i][j]-pomeanglo);
		}podevglo = Math.sqrt(posumdglo/(count*(linslice-1)));
		float roinmeanb = 0;float roinsumb = 0;
		for(int i = 0; i < count; i++){
			for(int j = 1; j < linslice; j++) roinsumb += roin[i][j];
		}roinmeanb = roinsumb/(count*(linslice-1));float roinmean = 0;//without drug
		roinmean = roinmeanb;
		if (dads > 0){//if drug is added
			// Pooled mean over baseline frames plus frames from the application end to slice-1.
			// For example, linslice 120, dadfff 180 and slice 300 give 119+120 = 239 frames per
			// roi.
			float roinsuma = 0;
			for(int i = 0; i < count; i++){
				for(int j = dadfff; j < slice; j++) roinsuma += roin[i][j];
			}roinmean = (roinsumb+roinsuma)/(count*((slice-dadfff)+((linslice-1))));
		}float roinsumdb = 0;double roindevb = 0;
		for(int i = 0; i < count; i++){
			for(int j = 1; j < linslice; j++) roinsumdb += (roin[i][j]-roinmean)*(roin[i][j]-roinmean);
		}roindevb = Math.sqrt(roinsumdb/(count*(linslice-1)));
		float roinsumda = 0;double roindev = 0;//without drug
		roindev = roindevb;
		if (dads > 0){//with drug
			for(int i = 0; i < count; i++){
				for(int j = dadfff; j < slice; j++) roinsumda += (roin[i][j]-roinmean)*(roin[i][j]-roinmean);
			}roindev = Math.sqrt((roinsumdb+roinsumda)/(count*((slice-dadfff)+(linslice-1))));
		}float[] max = new float[enddata];int[] maxslice = new int[enddata];
		int[] maxroi = new int[enddata];
		for(int i = 0; i < enddata; i++){//initialize data array
			max[i] = 1;//baseline value for peaks
			maxslice[i] = 1;
		}int l = 0;
		// l follows the events in file order. Each event moves it to the next roi column, but an
		// event whose x is 0 first steps back, so it stays on the roi of the event before it.
		// maxroi is l after the increment, a 1-based roi number, which is why later lookups use
		// maxroi-1.
		while(l < count){//find peak fluorescence of each event
			for(int j = 0; j < enddata; j++){
				if (x[j+1] == 0) l--;//account for missing events in regions with no detected events
				for(int i = begin[j+1]; i < fin[j+1]; i++){
					if(roin[l][i] >= max[j]){
						max[j] = roin[l][i];
						maxslice[j] = i;
					}
				}l++;
				maxroi[j] = l;
				xcoord[j] = xroi[l];
				ycoord[j] = yroi[l];
			}
		}
		double zvalue[] = new double[enddata];
		// Example: peak 1.5, roi baseline mean 1.0 and global SD 0.1 give a z-value of 5.
		for(int j = 0; j < enddata; j++) zvalue[j] = (max[j]-pomeanroi[maxroi[j]-1])/podevglo;
		for(int j = 0; j < enddata; j++){//find peaks above zscore or 1
			// From here max[j] == 0 marks a rejected event, and every later filter, sum and
			// printout tests max > 0.
			if (zvalue[j] < zscore) max[j] = 0;
			if (max[j] < 1) max[j] = 0;
		}float hmax[] = new float[enddata];float hsmall[] = new float[enddata];
		float hlarge[] = new float[enddata];int hsslice[] = new int[enddata];
		int hlslice[] = new int[enddata];int dur[] = new int[enddata];
		int attack[] = new int[enddata];int decay[] = new int[enddata];
		float auca[] = new float[enddata];float aucd[] = new float[enddata];
		float auc[] = new float[enddata];String great[] = new String[enddata];
		String less[] = new String[enddata];String greater[] = new String[enddata];
		for(int i = 0; i < enddata; i++){//initialize data array
			// Half amplitude is measured above the baseline of 1, e.g. max 3 gives 2.
			hmax[i] = (max[i]-1)/2 + 1;
			hsmall[i] = 0;
			hlarge[i] = 0;
			hsslice[i] = 0;
			hlslice[i] = 0;
			attack[i] = 0;
			decay[i] = 0;
			auca[i] = 0;//A.U.C. = areas under the curve...
			aucd[i] = 0;
			auc[i] = 0;
			great[i] = "";
			less[i] = "";
			greater[i] = "";
		}
		for(int i = 0; i < enddata; i++){//remove events with identical peaks and corresponding slices
			for(int j = 0; j < enddata; j++){
				if(maxslice[i] == maxslice[j] && maxroi[i] == maxroi[j] && max[j] != 0){
					// When two events share roi and peak frame, the lowest index is kept.
					if (i < j) max[j] = 0;
				}
			}
		}
		int z = 0;
		while(z < count){
			for(int j = 0; j < enddata; j++){
				if (x[j+1] == 0) z--;
				// The loop keeps overwriting, so hsslice ends at the last frame before the peak at
				// or below half amplitude. With none it stays 0.
				for(int k = 1; k < maxslice[j]; k++){//find endpoint at half peak amplitude on rising side of peak
					if(roin[z][k] <= hmax[j]){
						hsmall[j] = roin[z][k];
						hsslice[j] = k;//hsslice = halfsmall slice
						
					}
				}for(int m = hsslice[j]; m <= maxslice[j]; m++) auca[j] += roin[z][m+1];//area on rising side of peak
				// Scanning down from slice, the last match is the first frame after the peak at or
				// below half amplitude. With none hlslice stays 0.
				for(int w = slice; w > maxslice[j]; w--){//find endpoint at half peak amplitude on falling side of peak
					if(roin[z][w] <= hmax[j]){
						hlarge[j] = roin[z][w];
						hlslice[j] = w;//hlslice = halfLargest slice
					}
				}for(int n = hlslice[j]; n > maxslice[j]; n--) aucd[j] += roin[z][n+1];//area on falling side of peak
				z++;
				// dur, attack and decay are in frames, and the output divides them by frame to
				// give seconds.
				dur[j] = hlslice[j] - hsslice[j];//duration of event at half amplitude
				attack[j] = maxslice[j] - hsslice[j];//attack time
				decay[j] = hlslice[j] - maxslice[j];//decay time
				auc[j] = auca[j] + aucd[j];//auc on rising side plus area on falling side
			}
		}int[] lmsslice = new int[enddata];int[] lmlslice = new int[enddata];
		int[] lminint = new int[enddata];int[] rminint = new int[enddata];
		float[] lmsmall = new float[enddata];float[] lmlarge = new float[enddata];
		float[] hl = new float[enddata];float[] hr = new float[enddata];
		for(int i = 0; i < enddata; i++){//initialize larger duration values in array
			lmsmall[i] = hsmall[i];lmlarge[i] = hlarge[i];lmsslice[i] = 0;
			lmlslice[i] = 0;hl[i] = 0;hr[i] = 0;
			// Minimum search windows reach one duration beyond each half point, e.g. hsslice 50
			// and dur 20 give 30. They are clamped to 1..slice below.
			lminint[i] = hsslice[i] - dur[i];//left minimum integrer calculated
			rminint[i] = hlslice[i] + dur[i];
		}
		for(int i = 0; i < enddata; i++){
			if (lminint[i] < 1) lminint[i] = 1;
			if (rminint[i] > slice) rminint[i] = slice;
		}int zp = 0;
		while(zp < count){
			for(int j = 0; j < enddata; j++){
				if (x[j+1] == 0) zp--;//for low quality data
				// lmsmall starts at the half-amplitude value, so it only moves to lower or equal
				// values, and ties take the later frame.
				for(int k = lminint[j]; k < hsslice[j]; k++){
					if(roin[zp][k] <= lmsmall[j]){
						lmsmall[j] = roin[zp][k];
						lmsslice[j] = k;//lmsslice = largest min small slice
						
					}
				}
				for(int w = rminint[j]; w > hlslice[j]; w--){
					if(roin[zp][w] <= lmlarge[j]){
						lmlarge[j] = roin[zp][w];
						lmlslice[j] = w;//lmlslice = largest min large slice
					}
				}zp++;
				hl[j] = max[j] - lmsmall[j];//height left of peak
				hr[j] = max[j] - lmlarge[j];//height right of peak
			}
		}for(int i = 0; i < enddata; i++) spread[i] = area[i+1];
		for(int i = 1; i < enddata; i++){//use the largest area of overlapping events as spread
			for(int j = i; j < freq[i]; j++){
				if (begin[j] <= maxslice[i] && fin[j] >= maxslice[i] && area[j] > area[i]){
					spread[i] = area[j];
				}
			}
		}for(int i = 0; i < enddata; i++){//find the magnitude and direction for vectors
			if (vx[i+1] != 0){
				vmag[i] = Math.sqrt(Math.pow(vx[i+1],2)+Math.pow(vy[i+1],2));
				// atan returns radians in -π/2..π/2. A vx of 0 gives magnitude and angle 0 below.
				vtheta[i] = Math.atan(vy[i+1]/(vx[i+1]));
			}
			else{
				vmag[i] = 0;
				vtheta[i] = 0;
			}
		}for(int i = 0; i < enddata; i++){//remove events with identical peaks and close peak slices
			for(int j = 0; j < enddata; j++){
				// Within one roi, when the first event's decay end passes the second's attack
				// start, the smaller peak is dropped. On a tie the earlier index is kept.
				if (maxroi[i] == maxroi[j] && maxslice[i]+decay[i] > maxslice[j]-attack[j] && max[j] !=0){
					if (i < j && max[i] >= max[j]) max[j] = 0;
				}
				if (maxroi[i] == maxroi[j] && maxslice[i]+decay[i] > maxslice[j]-attack[j] && max[j] !=0){
					if (i < j && max[i] < max[j]) max[i] = 0;
				}
			}
		}for(int j = 0; j < enddata; j++) if(dur[j]*frame < 2) max[j] = 0;
		for(int j = 0; j < enddata; j++){
			if (hsslice[j] <= 1){
				less[j] = ">";greater[j] = ">";max[j] = 0;//find events that begin before time = 0
			}if (hlslice[j] >= slice){
				great[j] = ">";greater[j] = ">";max[j] = 0;//find events that end after last slice
			}
		}int corleb = 0;
		if (dads > 0){//find number of events before drug is applied
			for(int j = 0; j < enddata; j++){
				// Events lying within the application window, or peaking inside it, are dropped.
				if (hsslice[j] >= dads && hlslice[j] <= dadff) max[j] = 0;
				if (dads <= maxslice[j] && maxslice[j] <= dadff) max[j] = 0;
				// An event counts as before-drug when its falling half point precedes the
				// application start. It counts as after-drug when its rising half point is at or
				// past the application end, and events between fall in neither.
				if (max[j] > 0 && hlslice[j] < dads) corleb++;
			}
		}int corle = 0;//# peaks after drug application
		for(int j = 0; j < enddata; j++){
			if (max[j] == 0){//clear event parameters for peaks that == 0, once every rule has run
				dur[j] = 0;attack[j] = 0;decay[j] = 0;maxslice[j] = 0;
				auc[j] = 0;spread[j] = 0;vmag[j] = 0;vtheta[j] = 0;
			}
			if (max[j] > 0 && hsslice[j] >= dadff) corle++;
		}float sumpeakb = 0;float sumdurb= 0;float sumattb = 0;//calculate parameter sums before drug added also find 
		float sumdecb = 0;float sumaucb = 0;float sumspreadb = 0;//errors and deviations
		double[] devab = new double[enddata];double[] devbb = new double[enddata];
		double[] devcb = new double[enddata];double[] devdb = new double[enddata];
		double[] deveb = new double[enddata];double[] devfb = new double[enddata];
		float sumdevab = 0;float sumdevbb = 0;float sumdevcb = 0;
		float sumdevdb = 0;float sumdeveb = 0;float sumdevfb = 0;
		float meanpeakampb = 0;double peakampdevb = 0;double peakamperrb = 0;
		float meandurationb = 0;double meandurdevb = 0;double meandurerrb = 0;
		float meanattb = 0;double meanattdevb = 0;double meanatterrb = 0;
		float meandecb = 0;double meandecdevb = 0;double meandecerrb = 0;
		float meanaucb = 0;double meanaucdevb = 0;double meanaucerrb = 0;
		float meanspreadb = 0;double meanspreaddevb = 0;double meanspreaderrb = 0;
		float fieldfreqb = 0;float totaltimeb = 0;float numb = corleb;
		if (dads > 0){
			for(int j = 0; j < enddata; j++) if(hlslice[j] < dads) sumpeakb += max[j];//sum of peak amplitudes
			for(int j = 0; j < enddata; j++){
				if (dur[j] > 0 && hlslice[j] < dads) sumdurb += dur[j];//sum of event durations
			}for(int j = 0; j < enddata; j++){
				if (attack[j] > 0 && hlslice[j] < dads) sumattb += attack[j];//sum of attack times
			}for(int j = 0; j < enddata; j++){
				if (decay[j] > 0 && hlslice[j] < dads) sumdecb += decay[j];//sum of decay times
			}for(int j = 0; j < enddata; j++){
				if (auc[j] > 0 && hlslice[j] < dads) sumaucb += auc[j];//sum of event areas under the curve
			}for(int j = 0; j < enddata; j++){
				if (spread[j] > 0 && hlslice[j] < dads) sumspreadb += spread[j];//sum of event spreads
			}fieldfreqb = numb;
			// Baseline time in seconds, e.g. linslice 120 at frame 2 gives 60.
			totaltimeb = linslice/frame;meanpeakampb = sumpeakb/corleb;
			// Frame sums become seconds: 60 frames at frame 2 over 3 events give 10.
			meandurationb = sumdurb/(frame*corleb);meanattb = sumattb/(frame*corleb);
			meandecb = sumdecb/(frame*corleb);meanaucb = sumaucb/(frame*corleb);
			meanspreadb = sumspreadb/corleb;
			for(int j = 0; j < enddata; j++){
				if (max[j] > 0 && hlslice[j] < dads) devab[j] = Math.pow(max[j]-meanpeakampb,2);//peak amplitude
			}for(int j = 0; j < enddata; j++){
				if (max[j] > 0 && hlslice[j] < dads){
					sumdevab = (float)(sumdevab + devab[j]);
				}
			}peakampdevb = Math.sqrt((sumdevab)/(corleb-1));//find standard deviation (sample)
			peakamperrb = peakampdevb/Math.sqrt(corleb);//find standard error
			for(int j = 0; j < enddata; j++){//events duration
				if (dur[j] > 0 && hlslice[j] < dads) devbb[j] = Math.pow(((dur[j]/frame)-meandurationb),2);
			}for(int j = 0; j < enddata; j++){
				if (dur[j] > 0 && hlslice[j] < dads) sumdevbb = (float)(sumdevbb + devbb[j]);
			}meandurdevb = Math.sqrt((sumdevbb)/(corleb-1));//find standard deviation (sample)
			meandurerrb = meandurdevb/Math.sqrt(corleb);//find standard error
			for(int j = 0; j < enddata; j++){//attack
				if (attack[j] > 0 && hlslice[j] < dads) devcb[j] = Math.pow((attack[j]/frame-meanattb),2);
			}for(int j = 0; j < enddata; j++){
				if (attack[j] > 0 && hlslice[j] < dads) sumdevcb = (float)(sumdevcb + devcb[j]);
			}meanattdevb = Math.sqrt((sumdevcb)/(corleb-1));//find standard deviation (sample)
			meanatterrb = meanattdevb/Math.sqrt(corleb);//find standard error
			for(int j = 0; j < enddata; j++){//decay
				if (decay[j] > 0 && hlslice[j] < dads) devdb[j] = Math.pow((decay[j]/frame-meandecb),2);
			}for(int j = 0; j < enddata; j++){
				if (decay[j] > 0 && hlslice[j] < dads) sumdevdb = (float)(sumdevdb + devdb[j]);
			}meandecdevb = Math.sqrt((sumdevdb)/(corleb-1));//find standard deviation (sample)
			meandecerrb = meandecdevb/Math.sqrt(corleb);//find standard error
			for(int j = 0; j < enddata; j++){//auc
				// auc is summed per frame, so dividing by frame gives F/F0 times seconds.
				if (auc[j] > 0 && hlslice[j] < dads) deveb[j] = Math.pow((auc[j]/frame-meanaucb),2);
			}for(int j = 0; j < enddata; j++){
				if (auc[j] > 0 && hlslice[j] < dads) sumdeveb = (float)(sumdeveb + deveb[j]);
			}meanaucdevb = Math.sqrt((sumdeveb)/(corleb-1));//find standard deviation (sample)
			meanaucerrb = meanaucdevb/Math.sqrt(corleb);//find standard error
			for(int j = 0; j < enddata; j++){//event spread
				if (spread[j] > 0 && hlslice[j] < dads) devfb[j] = Math.pow((spread[j]-meanspreadb),2);
			}for(int j = 0; j < enddata; j++){
				if (spread[j] > 0 && hlslice[j] < dads) sumdevfb = (float)(sumdevfb + devfb[j]);
			}meanspreaddevb = Math.sqrt((sumdevfb)/(corleb-1));//find standard deviation (sample)
			meanspreaderrb = meanspreaddevb/Math.sqrt(corleb);//find standard error
			System.out.println("events per min: "+fmtObj.format(fieldfreqb));//print before results to table
			System.out.println("mean peak amp: "+fmtObj.format(meanpeakampb)+"\t"+"S.E.: "+fmtObj.format(peakamperrb));
			System.out.println("mean duration: "+fmtObj.format(meandurationb)+"\t"+"S.E.: "+fmtObj.format(meandurerrb));
		}float sumpeak = 0;float sumdur= 0;float sumatt = 0;//calculate parameter sums and deviations after the drug
		float sumdec = 0;float sumauc = 0;float sumspread = 0;//has been added
		double[] deva = new double[enddata];double[] devb = new double[enddata];
		double[] devc = new double[enddata];double[] devd = new double[enddata];
		double[] deve = new double[enddata];double[] devf = new double[enddata];
		float sumdeva = 0;float sumdevb = 0;float sumdevc = 0;
		float sumdevd = 0;float sumdeve = 0;float sumdevf = 0;
		float meanpeakamp = 0;double peakampdev = 0;double peakamperr = 0;
		float meanduration = 0;double meandurdev = 0;double meandurerr = 0;
		float meanatt = 0;double meanattdev = 0;double meanatterr = 0;
		float meandec = 0;double meandecdev = 0;double meandecerr = 0;
		float meanauc = 0;double meanaucdev = 0;double meanaucerr = 0;
		float meanspread = 0;double meanspreaddev = 0;double meanspreaderr = 0;
		float fieldfreq = 0;float totaltime = 0;float num = corle;
		// With no drug, dadff is 0, so this after-drug section takes every surviving event and the
		// whole recording.
		for(int j = 0; j < enddata; j++) if(hsslice[j] >= dadff) sumpeak += max[j];
		for(int j = 0; j < enddata; j++){
			if (dur[j] > 0 && hsslice[j] >= dadff) sumdur += dur[j];
		}for(int j = 0; j < enddata; j++){
			if (attack[j] > 0 && hsslice[j] >= dadff) sumatt += attack[j];
		}for(int j = 0; j < enddata; j++){
			if (decay[j] > 0 && hsslice[j] >= dadff) sumdec += decay[j];
		}for(int j = 0; j < enddata; j++){
			if (auc[j] > 0 && hsslice[j] >= dadff) sumauc += auc[j];
		}for(int j = 0; j < enddata; j++){
			if (spread[j] > 0 && hsslice[j] >= dadff) sumspread += spread[j];
		}fieldfreq = num;
		// After-drug time in seconds, e.g. slice 300 and dadff 180 at frame 2 give 60.
		totaltime = (slice-dadff)/frame;meanpeakamp = sumpeak/corle;
		meanduration = sumdur/(frame*corle);meanatt = sumatt/(frame*corle);
		meandec = sumdec/(frame*corle);meanauc = sumauc/(frame*corle);
		meanspread = sumspread/corle;
		for(int j = 0; j < enddata; j++){
			if (max[j] > 0 && hsslice[j] >= dadff) deva[j] = Math.pow((max[j]-meanpeakamp),2);//peak amplitude
		}for(int j = 0; j < enddata; j++){
			if (max[j] > 0 && hsslice[j] >= dadff){
				sumdeva = (float)(sumdeva + deva[j]);
			}
		}peakampdev = Math.sqrt((sumdeva)/(corle-1));//find standard deviation (sample)
		peakamperr = peakampdev/Math.sqrt(corle);//find standard error
		for(int j = 0; j < enddata; j++){//events duration
			if (dur[j] > 0 && hsslice[j] >= dadff) devb[j] = Math.pow(((dur[j]/frame)-meanduration),2);
		}for(int j = 0; j < enddata; j++){
			if (dur[j] > 0 && hsslice[j] >= dadff) sumdevb = (float)(sumdevb + devb[j]);
		}meandurdev = Math.sqrt((sumdevb)/(corle-1));//find standard deviation (sample)
		meandurerr = meandurdev/Math.sqrt(corle);//find standard error
		for(int j = 0; j < enddata; j++){//attack
			if (attack[j] > 0 && hsslice[j] >= dadff) devc[j] = Math.pow((attack[j]/frame-meanatt),2);
		}for(int j = 0; j < enddata; j++){
			if (attack[j] > 0 && hsslice[j] >= dadff) sumdevc = (float)(sumdevc + devc[j]);
		}meanattdev = Math.sqrt((sumdevc)/(corle-1));//find standard deviation (sample)
		meanatterr = meanattdev/Math.sqrt(corle);//find standard error
		for(int j = 0; j < enddata; j++){//decay
			if (decay[j] > 0 && hsslice[j] >= dadff) devd[j] = Math.pow((decay[j]/frame-meandec),2);
		}for(int j = 0; j < enddata; j++){
			if (decay[j] > 0 && hsslice[j] >= dadff) sumdevd = (float)(sumdevd + devd[j]);
		}meandecdev = Math.sqrt((sumdevd)/(corle-1));//find standard deviation (sample)
		meandecerr = meandecdev/Math.sqrt(corle);//find standard error
		for(int j = 0; j < enddata; j++){//auc
			if (auc[j] > 0 && hsslice[j] >= dadff) deve[j] = Math.pow((auc[j]/frame-meanauc),2);
		}for(int j = 0; j < enddata; j++){
			if (auc[j] > 0 && hsslice[j] >= dadff) sumdeve = (float)(sumdeve + deve[j]);
		}meanaucdev = Math.sqrt((sumdeve)/(corle-1));//find standard deviation (sample)
		meanaucerr = meanaucdev/Math.sqrt(corle);//find standard error
		for(int j = 0; j < enddata; j++){//event spread
			if (spread[j] > 0 && hsslice[j] >= dadff) devf[j] = Math.pow((spread[j]-meanspread),2);
		}for(int j = 0; j < enddata; j++){
			if (spread[j] > 0 && hsslice[j] >= dadff) sumdevf = (float)(sumdevf + devf[j]);
		}meanspreaddev = Math.sqrt((sumdevf)/(corle-1));//find standard deviation (sample)
		meanspreaderr = meanspreaddev/Math.sqrt(corle);//find standard error
		System.out.println("events per min: "+fmtObj.format(fieldfreq));//print results to table
		System.out.println("mean peak amp: "+fmtObj.format(meanpeakamp)+"\t"+"S.E.: "+fmtObj.format(peakamperr));
		System.out.println("mean duration: "+fmtObj.format(meanduration)+"\t"+"S.E.: "+fmtObj.format(meandurerr));
		int dsites = 0; int dsitesb = 0;try{
			FileOutputStream outdupa = new FileOutputStream(outp+"/ROI normalized.txt");
			PrintStream qp = new PrintStream(outdupa);
			int[] roidupb = new int[enddata];int[] roidup = new int[enddata];//find distinct sites for peaks before added
			int[] roidupz = new int[enddata];
			for(int i = 0; i < enddata; i++){
				roidupb[i] = maxroi[i];
				roidup[i] = maxroi[i];
				roidupz[i] = maxroi[i];
			}for(int i = 0; i < enddata; i++){
				for(int j = 0; j < enddata; j++){
					// Each copy zeroes a later event on the same roi as an earlier event with
					// nonzero dur, so each roi counts once. roidupb covers the before window,
					// roidup the after window, and roidupz the whole trace.
					if (maxroi[i] == roidupb[j] && roidupb[j] != 0 && dur[i] != 0 && i < j && hlslice[i] < dads && hlslice[j] < dads) roidupb[j] = 0;
					if (maxroi[i] == roidup[j] && roidup[j] != 0 && dur[i] != 0 && i < j && hsslice[i] >= dadff && hsslice[j] >= dadff) roidup[j] = 0;
					if (maxroi[i] == roidupz[j] && roidupz[j] != 0 && dur[i] != 0 && i < j) roidupz[j] = 0;
				}
			}qp.print("\ttime(s)");
			for(int i = 0; i < enddata; i++){//count distinct sites before and after drug
				if ((max[i] > 0 && roidupb[i] > 0 && hlslice[i] < dads) || (max[i] > 0 && roidup[i] > 0 && hsslice[i] >= dadff)){
					if (hlslice[i] < dads) dsitesb++;
					if (hsslice[i] >= dadff) dsites++;
				}
			}for(int i = 0; i < enddata; i++){//print ROI labels
				// Column order here must match the value loop below, which applies the same test.
				if (max[i] > 0 && roidupz[i] > 0) qp.print("\tRoi"+maxroi[i]);
			}
			qp.println("");
			for(int j = 1; j < slice; j++){//print ROI events
				// Time in seconds is the frame index over the frame rate.
				qp.print("\t"+j/frame);
				for(int i = 0; i < enddata; i++){
					// maxroi is 1-based while roin is 0-based.
					if (max[i] > 0 && roidupz[i] >0) qp.print("\t"+roin[maxroi[i]-1][j]);
				}qp.println("");
			}qp.close();
		}catch(Exception e){
			System.err.println("Error writing to file");
		}
		for(int i = 0; i < count; i++){//print linear fit parameters
			System.out.println(slope[i]+"\t"+yint[i]);
			System.out.println(min[i]);
		}
		System.out.println("");
		float[] tma = new float[enddata];float[] tmb = new float[enddata];
		float[] tmc = new float[enddata];float[] tmd = new float[enddata];
		if (dads > 0){//time before drug is added
			try{
				FileOutputStream outdup = new FileOutputStream(outp+"/Mean Values Before.txt");
				FileOutputStream putdup = new FileOutputStream(outp+"/Parameter List Before.txt");
				PrintStream q = new PrintStream(outdup);
				PrintStream pq = new PrintStream(putdup);
				q.println("Distinct Sites"+"\t"+"Events"+"\t"+"Total Time(s)"+"\t"+"Mean(F/F0)"+"\t"+"SEM"+"\t"+"Mean Duration(s)"+"\t"+"SEM"+"\t"+"Mean Attack(s)"+"\t"+"SEM"+"\t"+"Mean Decay(s)"+"\t"+"SEM"+"\t"+"Mean A.U.C.(F/Fo*s)"+
						"\t"+"SEM"+"\t"+"Mean Spread(pixels^2)"+"\t"+"SEM");
				q.println(dsitesb+"\t"+fieldfreqb+"\t"+totaltimeb+"\t"+fmtObj.format(meanpeakampb)+"\t"+fmtObj.format(peakamperrb)+"\t"+fmtObj.format(meandurationb)+
						"\t"+fmtObj.format(meandurerrb)+"\t"+fmtObj.format(meanattb)+"\t"+fmtObj.format(meanatterrb)+"\t"+fmtObj.format(meandecb)+"\t"+
						fmtObj.format(meandecerrb)+"\t"+fmtObj.format(meanaucb)+"\t"+fmtObj.format(meanaucerrb)+"\t"+fmtObj.format(meanspreadb)+"\t"+fmtObj.format(meanspreaderrb));
				q.close();pq.println("ROI"+"\t"+"X"+"\t"+"Y"+"\t"+"Amp(F/F0)"+"\t"+"Time(s)"+"\t"+"duration(s)"+"\t"+"attack(s)"+"\t"+"decay(s)"+
						"\t"+"A.U.C(F*s/F0)"+"\t"+"Spread(pixels^2)");
				for(int i = 0; i < enddata; i++){
					tma[i] = maxslice[i];tmb[i] = dur[i];
					tmc[i] = attack[i];tmd[i] = decay[i];
					if (max[i] > 0 && hlslice[i] < dads) pq.println(maxroi[i]+"\t"+fmtPix.format(xcoord[i])+"\t"+
							fmtPix.format(ycoord[i])+"\t"+fmtObj.format(max[i])+"\t"+fmtObj.format(tma[i]/frame)+"\t"+
							fmtObj.format(tmb[i]/frame)+"\t"+fmtObj.format(tmc[i]/frame)+"\t"+
							fmtObj.format(tmd[i]/frame)+"\t"+fmtObj.format(auc[i]/frame)+"\t"+spread[i]);
				}pq.close();
			}catch(Exception e){
				System.err.println("Error writing to file");
			}
		}String after = "";
		// Without drug the suffix is empty, giving "Mean Values .txt" and "Parameter List .txt".
		if (dadff > 0) after = "After";
		try{
			FileOutputStream outdupz = new FileOutputStream(outp+"/Mean Values "+after+".txt");
			FileOutputStream putdupz = new FileOutputStream(outp+"/Parameter List "+after+".txt");
			FileOutputStream inputz = new FileOutputStream (outp+"/"+"User Input "+".txt");
			PrintStream qz = new PrintStream(outdupz);PrintStream pqz = new PrintStream(putdupz);
			PrintStream inp = new PrintStream(inputz);
			qz.println("Distinct Sites"+"\t"+"Events"+"\t"+"Total Time(s)"+"\t"+"Mean(F/F0)"+"\t"+"SEM"+"\t"+"Mean Duration(s)"+"\t"+"SEM"+"\t"+"Mean Attack(s)"+"\t"+"SEM"+"\t"+"Mean Decay(s)"+"\t"+"SEM"+"\t"+"Mean A.U.C.(F/Fo*s)"+
					"\t"+"SEM"+"\t"+"Mean Spread(pixels^2)"+"\t"+"SEM");
			qz.println(dsites+"\t"+fieldfreq+"\t"+totaltime+"\t"+fmtObj.format(meanpeakamp)+"\t"+fmtObj.format(peakamperr)+"\t"+fmtObj.format(meanduration)+
					"\t"+fmtObj.format(meandurerr)+"\t"+fmtObj.format(meanatt)+"\t"+fmtObj.format(meanatterr)+"\t"+fmtObj.format(meandec)+"\t"+
					fmtObj.format(meandecerr)+"\t"+fmtObj.format(meanauc)+"\t"+fmtObj.format(meanaucerr)+"\t"+fmtObj.format(meanspread)+"\t"+fmtObj.format(meanspreaderr));
			qz.close();inp.println("Version: 12.18.11 linear base");
			inp.println("ROI diameter (pixels)");inp.println(rod);
			inp.println("Frame Rate");inp.println(frame);
			inp.println("p-value");inp.println(pval);
			inp.println("Drug Added Start");inp.println(dadd);
			inp.println("Drugg Added End");inp.println(dadf);inp.close();
			pqz.println("ROI"+"\t"+"X"+"\t"+"Y"+"\t"+"Amp(F/F0)"+"\t"+"Time(s)"+"\t"+"duration(s)"+"\t"+"attack(s)"+"\t"+"decay(s)"+
					"\t"+"A.U.C.(F*s/F0)"+"\t"+"Spread(pixels^2)");
			for(int i = 0; i < enddata; i++){
				tma[i] = maxslice[i];tmb[i] = dur[i];
				tmc[i] = attack[i];tmd[i] = decay[i];
				if (max[i] > 0 && hsslice[i] >= dadff) pqz.println(maxroi[i]+"\t"+fmtPix.format(xcoord[i])+"\t"+
						fmtPix.format(ycoord[i])+"\t"+fmtObj.format(max[i])+"\t"+fmtObj.format(tma[i]/frame)+"\t"+
						fmtObj.format(tmb[i]/frame)+"\t"+fmtObj.format(tmc[i]/frame)+"\t"+
						fmtObj.format(tmd[i]/frame)+"\t"+fmtObj.format(auc[i]/frame)+"\t"+spread[i]);
			}pqz.close();
		}catch(Exception e){
			System.err.println("Error writing to file");
		}
	}
}
