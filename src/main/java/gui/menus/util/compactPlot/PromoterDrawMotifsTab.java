/*
 * Builds the panel for choosing which motifs to scan along the plotted Locations and how their
 * matches are scored. The p-value checkbox switches the Markov background controls on and off, and
 * both are read when the caller asks for scoring settings. The motif choices come from a table
 * filled with the shared MotifIndex's motifs, ordered by name, with a search/select button row
 * wired to it. getCurrentMotif2SettingsAndSetBackgrounds also pushes the current background onto
 * the selected frequency motifs, so their LOD values reflect this panel's background after the
 * call.
 */
package gui.menus.util.compactPlot;

import annotations.SequenceSet;
import annotations.enums.MotifScoreType;
import annotations.enums.MotifType;
import annotations.indices.MotifIndex;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.motif.ScoringTypeMarkovAndBackgroundPanel;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utilities.gui.GuiUtilityMethods;

public class PromoterDrawMotifsTab extends JPanel {


	private final JCheckBox usePValueCheckbox;
	private final ScoringTypeMarkovAndBackgroundPanel markovPanel;
	private final MotifPromoterPlotSelectorTable motifTable;
	private final SelectAndSearchButtonPanel motifSearchSelectButtons;
	private final SequenceSet sequenceSet;
	private final JCheckBox ignoreNoHitSeqsCheckBox;

		
		
		protected PromoterDrawMotifsTab(SequenceSet sequenceSet) {
			this.sequenceSet=sequenceSet;
			markovPanel=new ScoringTypeMarkovAndBackgroundPanel(true, false);
			usePValueCheckbox = new JCheckBox(" Use -log10 p-value (PSFM Motifs only)");
			
			// The table receives the index's motifs as an array ordered by name, built once here.
			motifTable=new MotifPromoterPlotSelectorTable(MotifIndex.getInstance().getMotifsOrderedByName().toArray(new ScorableSeq[0]));
			motifSearchSelectButtons=new SelectAndSearchButtonPanel(true);
			ignoreNoHitSeqsCheckBox = new JCheckBox(" Ignore Locations with no motif matches passing cutoff");
			initListeners();
			initSettings();
			initLayout();
		}

		
		private void initListeners() {
			motifTable.hookUpButtonPanel(motifSearchSelectButtons);

			
			// Keeps the Markov controls enabled only while p-value scoring is chosen.
			usePValueCheckbox.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						markovPanel.setMarkovEnabled(usePValueCheckbox.isSelected());
					}
			});

			
		}

		private void initSettings() {
			// Gives the Markov panel the sequence set first, then enables it and ticks the p-value
			// box; setSelected fires the item listener above, which leaves Markov enabled to
			// match.
			markovPanel.newSelection(sequenceSet);
			markovPanel.setMarkovEnabled(true);
			usePValueCheckbox.setSelected(true);
		}


	
		public boolean isIgnoreLocationsWithNoMatches() {
			return ignoreNoHitSeqsCheckBox.isSelected();
		}

		private void initLayout() {


			JPanel setPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Motif scoring/background");
			setPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(usePValueCheckbox));
			setPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(ignoreNoHitSeqsCheckBox));		
			setPanel.add(markovPanel);
			setPanel.add(Box.createVerticalGlue());

			ignoreNoHitSeqsCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This settings is ignored unless at least one <b>Motif</b> is selected.", 100, "<br>"));

			usePValueCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, PSFM <b>Motif</b> matches are reported as -log10 p-values."
					+ "  Otherwise, the <b>Motif</b> score (LOD for PSFM and Affinity for PSAM) is used.", 100, "<br>"));
			
			
			JPanel motifPanel = new JPanel(new BorderLayout());
			motifPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select and configure motif(s)"));
			JScrollPane scroll = new JScrollPane(motifTable);
			motifPanel.add(scroll,BorderLayout.CENTER);
			motifPanel.add(motifSearchSelectButtons,BorderLayout.SOUTH);
			// Stacks the scoring box above the motif table from top to bottom, with glue at the
			// end taking spare height.
			this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			this.add(setPanel);
			this.add(motifPanel);
			this.add(Box.createVerticalGlue());

		}

		
		public Map <ScorableSeq,PromoterDrawSettings> getCurrentMotif2SettingsAndSetBackgrounds() {
			// Only motifs that are both selected and visible in the table are returned, each with
			// its draw settings.
			Map <ScorableSeq,PromoterDrawSettings> motif2settings = motifTable.getCoreModel().getCurrentlySelectedAndVisibleMotifs2Settings();
			for (ScorableSeq motif:motif2settings.keySet()) {
				// Only frequency motifs get the background; they are cast to SequenceMotif and
				// their LOD scores recomputed, which changes the motif objects themselves. Other
				// motif types pass through unchanged.
				if (motif.getMotifType() == MotifType.FrequencyMotif) {
					((SequenceMotif)motif).setCurrentBackgroundFrequenciesAndUpdateLOD(markovPanel.getBackgroundFrequencies());
				}
			}
			return motif2settings;
		}

		
		public MotifLocationScoringSettings getCurrentMotifScoringSettings() {
			boolean usePValue = usePValueCheckbox.isSelected();
			// Holds exactly one score type: PValue when the box is ticked, MaxScore otherwise.
			Set <MotifScoreType> types = new HashSet <MotifScoreType>();
			if (usePValue) {
				types.add(MotifScoreType.PValue);
			} else {
				types.add(MotifScoreType.MaxScore);
			}
			// The Markov panel's enabled state follows the p-value box, so the order passed here
			// depends on that box too.
			return new MotifLocationScoringSettings(types, markovPanel.getAnnotated(), markovPanel.getMarkovOrderOrZeroIfDisabled(), false);
		}
}
