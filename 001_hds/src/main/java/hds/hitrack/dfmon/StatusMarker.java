package hds.hitrack.dfmon;

/**
 * A status that a report page puts under a key of its severity map, so that the cells of the
 * columns naming that key take its level (1 good, 2 warning, 3 error).
 */
interface StatusMarker {
	int getStatusLevel();

	/** The severity key this marker stands for. */
	String getCssClass();
}
