/*
 * Maps each report mode, stored at index mode minus one, to a case number for render()'s switch; a
 * constant missing at link time leaves its slot at 0.
 */
package hds.hitrack.dfmon;

final class ReportModeMap3 {

	static final int[] modeIndex = new int[ReportMode4.values().length] ;
	
	static {
	
		try {
			modeIndex[ReportMode4.UNSET - 1] = 1;
		} catch (NoSuchFieldError ex) {}
	
		try {
			modeIndex[ReportMode4.DISMETRICS - 1] = 2 ;
		} catch (NoSuchFieldError ex) {}
		
		try {
			modeIndex[ReportMode4.BASIC - 1] = 3 ;
		} catch (NoSuchFieldError ex) {}
		 
	 }
}
