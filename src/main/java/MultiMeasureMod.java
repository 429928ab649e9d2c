import ij.IJ;
import ij.plugin.PlugIn;

/** This plugin opens the MultiMeasure tool. */

public class MultiMeasureMod implements PlugIn {
	
	MultiMeasure mm;
	
	public void run(String arg) {

		// Stops on ImageJ older than 1.33; otherwise creates MultiMeasure.
		if(IJ.versionLessThan("1.33"))
			return;
		mm = new MultiMeasure();
		
	}

}
