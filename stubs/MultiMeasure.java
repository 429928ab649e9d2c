/*
 * Stand-in for the third-party MultiMeasure tool, which no package registry serves. It hands the
 * work to ImageJ's own ROI Manager: selections are added to its list, then each is measured on
 * every slice of the current image, one row per slice and one column per ROI.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.plugin.frame.RoiManager;

public class MultiMeasure {

	private RoiManager manager;
	private boolean own;

	/** Opens the tool window. With the ROI Manager already open, its list stays the user's and this one is kept apart. */
	public MultiMeasure() {
		own = RoiManager.getRawInstance() == null;
		manager = own ? new RoiManager() : new RoiManager(true);
	}

	/** Adds the current image's selection. */
	public void add() {
		manager.addRoi(IJ.getImage().getRoi());
	}

	/** Takes every ROI of the list into the next measurement. */
	public void selectAll() {
		manager.deselect();
	}

	/** Measures the ROIs on every slice into the Results table. */
	public void multi() {
		ImagePlus imp = IJ.getImage();
		manager.multiMeasure(imp).show("Results");
	}

	/** Empties the list. */
	public void end() {
		manager.reset();
	}

	/** Closes the tool window. */
	public void close() {
		if (own)
			manager.close();
	}
}
