package gui.menus.components.filters;

import data.filters.OverlapFilterConfig;

/* Remove button for each row of a BetterOverlapFilterTable; a click removes that row's overlap filter config. */

class RemoveOverlapFilterButtonColumn extends RemoveFilterButtonColumn {

	private final BetterOverlapFilterTable table;

	public RemoveOverlapFilterButtonColumn(BetterOverlapFilterTable table, int column) {
		// No data filter table: removeConfig, which alone would use it, is overridden below.
		super(null, column);
		this.table = table;
	}

	@Override
	protected void removeConfig(Object config) {
		table.removeOverlapFilter((OverlapFilterConfig) config);
	}
}
