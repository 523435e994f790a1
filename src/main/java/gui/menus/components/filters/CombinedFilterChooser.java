/*
 * Stacks a data-filter chooser above an overlap-filter chooser and links them. Each new
 * data-filter selection is handed to the overlap chooser as its pre-filter, which rebuilds any
 * existing overlap filter on it. Primary location-set selections and cancellation go to both
 * children. Filter lookups go to whichever child holds that filter type.
 */
package gui.menus.components.filters;

import annotations.LocationSet;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.SelectionListener;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;

import utilities.gui.GuiUtilityMethods;

public class CombinedFilterChooser extends JPanel implements SelectionListener<LocationSet>
{
	private final BetterDataFilterChooser dataFilterChooser;
	private final BetterOverlapFilterChooser overlapFilterChooser;
	
	public CombinedFilterChooser()
	{
		// Default permits every overlap condition in the overlap chooser.
		this(true);
	}
	
	public CombinedFilterChooser(boolean allowOverlapTruncation)
	{
		dataFilterChooser = new BetterDataFilterChooser();
		overlapFilterChooser = new BetterOverlapFilterChooser(allowOverlapTruncation);
		
		// Only the data chooser's selection feeds the overlap chooser; nothing flows the other
		// way.
		dataFilterChooser.addListener(new SelectionListener<DataFilter>()
		{
			@Override
			public void newSelection(DataFilter object) { overlapFilterChooser.setDataFilter(object); }
		});
		
		initLayout();
	}

	
	private void initLayout()
	{
		JPanel dataFilterHolder = new JPanel(new BorderLayout());
		dataFilterHolder.setBorder(GuiUtilityMethods.getTitledBorder("Constrain by Data Set filter"));
		dataFilterHolder.add(dataFilterChooser, BorderLayout.CENTER);
		JPanel overlapFilterHolder = new JPanel(new BorderLayout());
		overlapFilterHolder.setBorder(GuiUtilityMethods.getTitledBorder("Constrain by Location Set Overlap filter"));
		overlapFilterHolder.add(overlapFilterChooser, BorderLayout.CENTER);
		
		// Two equal rows: data filter on top, overlap filter below.
		setLayout(new GridLayout(2, 0));
		add(dataFilterHolder);
		add(overlapFilterHolder);
	}

	public DataFilter getCurrentDataFilter(boolean lockAgainstCancelRequests) { return dataFilterChooser.getFilter(lockAgainstCancelRequests); }
	public OverlapFilter getCurrentOverlapFilter(boolean lockAgainstCancelRequests) { return overlapFilterChooser.getFilter(lockAgainstCancelRequests); }
	
	/**
	 * Cancels both children, the overlap filter first.
	 */
	public void cancelFilters() 
	{ 
		overlapFilterChooser.cancelFilters(); 
		dataFilterChooser.cancelFilters();
	}
	
	@Override
	public void newSelection(LocationSet ls) 
	{
		// Both children get the same primary set; the overlap chooser then clears its filter if
		// the set changed.
		dataFilterChooser.newSelection(ls); 
		overlapFilterChooser.newSelection(ls);  
	}

}
