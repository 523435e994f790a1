/*
 * Builds named promoter locations for genes of a gene set by chaining two scripts. The genes come
 * either from fetching the whole set or, when names are given, from GenesFromNamesScript.
 * GeneToPromoterExtractionScript then maps each gene to a promoter location. Progress ranges are
 * reassigned for each stage. Messages from a successful sub-script are merged into this report,
 * while a failed sub-script's report replaces it. With a name list, the output follows that list's
 * order.
 */
package cancelable.scripts;

import annotations.LocationSet;
import annotations.location.Location;
import annotations.location.NamedLocation;
import annotations.location.gene.GeneAnno;

import gui.interfaces.ProgressReporter;
import gui.menus.util.compactPlot.PromoterSelectionSettings;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamedPromoterExtractionScript extends AbstractCancelableScript {
	private final List<String> optionalGeneNameSet;
	private final PromoterSelectionSettings promSelectionSettings;
	private final LocationSet geneSet;
	private List<NamedLocation> namedLocations = null;

	public NamedPromoterExtractionScript(
			LocationSet geneSet,
			List<String> optionalGeneNameSet, 
			PromoterSelectionSettings promSelectionSettings) {
		this.promSelectionSettings = promSelectionSettings;
		this.geneSet = geneSet;
		// Null is kept as null; here and in run, a null or empty list means every gene in the set.
		this.optionalGeneNameSet = optionalGeneNameSet == null ? null
				: new ArrayList<String>(optionalGeneNameSet);
	}

	@Override
	public synchronized void run(CancelRequester cancelRequester,
			ProgressReporter progress) {
		if (isDone) return;

		progress.updateRange(0, 75);

		Map<GeneAnno, String> gene2name;
		List<GeneAnno> genes;
		// get the genes
		if (optionalGeneNameSet == null || optionalGeneNameSet.isEmpty()) {
			gene2name = null;
			try {
				genes = DatabaseFetcher.getInstance().geneAnno_GET_ALL(geneSet);
			} catch (SQLException e) {
				reportAndLogError("Database error occurred during attempt to fetch genes",
						e);
				isDone = true;
				return;
			}
		} else {
			GenesFromNamesScript script = new GenesFromNamesScript(1, geneSet,
					optionalGeneNameSet);
			script.run(cancelRequester, progress);
			if (!script.finishedSuccessfully()) {
				// The sub-script's whole report is adopted so that its error messages reach this
				// script's caller.
				this.errorReport = script.errorReport;
				isDone = true;
				return;
			}
			errorReport.addMessages(script.getErrorReport());
			gene2name = script.getResult();
			genes = new ArrayList<GeneAnno>(gene2name.keySet());
		}

		progress.updateRange(60, 75);
		progress.setProgress("Fetched "
				+ NumberFormat.getInstance().format(genes.size()) + " genes...");
		GeneToPromoterExtractionScript g2pScript = new GeneToPromoterExtractionScript(
				geneSet, genes, promSelectionSettings.getPromSettings());
		g2pScript.run(cancelRequester, progress);
		if (!g2pScript.finishedSuccessfully()) {
			this.errorReport = g2pScript.errorReport;
			isDone = true;
			return;
		}
		errorReport.addMessages(g2pScript.getErrorReport());
		Map<GeneAnno, Location> gene2promoter = g2pScript.getResult();
		progress.updateRange(95, 100);
		progress.setProgress("Finalizing promoters...", 95);

		List<NamedLocation> namedLocations = new ArrayList<>();
		for (Map.Entry<GeneAnno, Location> entry : gene2promoter
				.entrySet()) {
			String name;
			if (gene2name != null) {
				// With a name list, locations are named from the map GenesFromNamesScript
				// returned; otherwise the gene's own name is used.
				name = gene2name.get(entry.getKey());
			} else name = entry.getKey().getName();
			namedLocations.add(new NamedLocation(entry.getValue(),
					name));
		}
		// Reorders output to follow optionalGeneNameSet. Names with no promoter are dropped, a
		// name shared by two locations keeps the last one put, and a name listed twice adds the
		// same location twice.
		if (gene2name != null) {
			Map<String, NamedLocation> name2loc = new HashMap<>();
			for (NamedLocation nl : namedLocations) {
				name2loc.put(nl.getName(), nl);
			}
			namedLocations.clear();
			for (String name : optionalGeneNameSet) {
				if (name2loc.containsKey(name)) {
					namedLocations.add(name2loc.get(name));
				}
			}
		}

		this.namedLocations = namedLocations;
		progress.setProgress("Done!", 100);
		isDone = true;
		finishedSuccessfully = true;
	}

	public List<NamedLocation> getResult() {
		if (!finishedSuccessfully) {
			// Unlike the sibling scripts, this returns null rather than an empty list when run did
			// not succeed.
			return null;
		}
		return namedLocations;
	}

}
