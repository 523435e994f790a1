/*
 * Renders scan results into an image. It builds a PromoterImageMaker from the results, the
 * per-motif draw settings, the data-set and tiled-set settings and a layout, then wraps the drawn
 * BufferedImage in an ImageIcon. The maker is also kept, for example for PdfFromCompactPlotScript,
 * which takes one. Both getters return null unless run finished successfully.
 */
package cancelable.scripts;

import annotations.DataSet;
import annotations.TiledSet;
import annotations.motifs.ScorableSeq;

import gui.interfaces.ProgressReporter;
import gui.menus.util.compactPlot.PromoterDataSettings;
import gui.menus.util.compactPlot.PromoterDrawLayout;
import gui.menus.util.compactPlot.PromoterDrawSettings;
import gui.menus.util.compactPlot.PromoterImageMaker;
import gui.menus.util.compactPlot.PromoterScanResult;
import gui.menus.workers.CancelRequester;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public class PromoterImageScript extends AbstractCancelableScript {
	private final List<PromoterScanResult> scanResults;
	private final Map<ScorableSeq, PromoterDrawSettings> motif2draw;
	private final Map<DataSet, PromoterDataSettings> ds2settings;
	private final Map<TiledSet, PromoterDataSettings> ts2settings;
	private final PromoterDrawLayout layout;
	
	private PromoterImageMaker imageMaker = null;
	private ImageIcon result = null;
	
	public PromoterImageScript(List<PromoterScanResult> scanResults,
			Map<ScorableSeq, PromoterDrawSettings> motif2settings,
			Map<DataSet, PromoterDataSettings> ds2settings, 
			Map<TiledSet, PromoterDataSettings> ts2settings,
			PromoterDrawLayout layout) {
		this.scanResults = scanResults;
		this.motif2draw = motif2settings;
		this.ds2settings = ds2settings;
		this.ts2settings = ts2settings;
		this.layout = layout;
	}
	
	@Override
	public void run(CancelRequester cancelRequester, ProgressReporter progress) {
		if (isDone) return;
		PromoterImageMaker imageMaker = new PromoterImageMaker(scanResults, motif2draw, ds2settings, ts2settings, layout);
		// The maker receives the cancel requester before drawing starts.
		imageMaker.setCancelRequester(cancelRequester);
		if (cancelRequester.isCancelRequested()) {
			isDone = true;
			return;
		}
		BufferedImage image = imageMaker.drawImage(progress);
		// A cancel seen after drawImage discards the image, and neither field is set.
		if (cancelRequester.isCancelRequested()) {
			isDone = true;
			return;
		}
		this.result = new ImageIcon(image);
		// Both fields are assigned only on the success path, so the getters cannot return a
		// partial result.
		this.imageMaker = imageMaker;
		isDone = true;
		finishedSuccessfully = true;
	}

	public ImageIcon getResult() {
		if (finishedSuccessfully) return result;
		return null;
	}
	
	public PromoterImageMaker getImageMaker() {
		if (finishedSuccessfully) return imageMaker;
		return null;
	}
	
}
