package hds.hitrack.dfmon;

/** One FRU line of a MARLOG entry, as the MARLOG detail page lists it. */
final class FruInfo
{
	final String index;
	final String unit;
	final String mnemonic;
	final String action;
	final String weight;
	final String drawingNr;

	FruInfo(String index, String unit, String mnemonic, String action, String weight, String drawingNr)
	{
		this.index = index;
		this.unit = unit;
		this.mnemonic = mnemonic;
		this.action = action;
		this.weight = weight;
		this.drawingNr = drawingNr;
	}
}
