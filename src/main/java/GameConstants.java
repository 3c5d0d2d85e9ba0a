public interface GameConstants
{

	/**
	 * sizeA, sizeB, offsetA, offsetB, kindCodes, phases and thresholds each hold four entries.
	 */
	public static final int[] sizeA = { 8, 16, 8, 16 };
	public static final int[] sizeB = { 8, 8, 15, 15 };
	public static final int[] offsetA = { 2, 7, 2, 7 };
	public static final int[] offsetB = { 0, 0, 5, 5 };
	public static final int[][] patterns = {
		{ 5, 2, 2, 1, 2, 3, 8, 3 },
		{ 3, 3, 6, 3, 5, 7, 2, 1 }
	};
	public static final int[] shapeCodes = { 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3 };
	public static final int[] kindCodes = { 1, 6, 6, 0 };
	public static final int[] phases = { 0, 1, 2, 1 };
	public static final int[] thresholds = { 185, 36, 34, 37 };

}
