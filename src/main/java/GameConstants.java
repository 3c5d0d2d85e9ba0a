/**
 * Fixed integer tables held as interface constants, so classes that implement the interface can
 * use the names unqualified. Peg offsets come as parallel x and y arrays read at the same index.
 * arrowShapes holds two rows of eight numbers, and digitWidths holds twelve widths.
 */
public interface GameConstants
{

	/**
	 * resultPegX, resultPegY, miniPegX, miniPegY, scoreRowGaps, campaignRowGaps and scoreLabelIds
	 * each hold four entries.
	 */
	public static final int[] resultPegX = { 8, 16, 8, 16 };
	public static final int[] resultPegY = { 8, 8, 15, 15 };
	public static final int[] miniPegX = { 2, 7, 2, 7 };
	public static final int[] miniPegY = { 0, 0, 5, 5 };
	public static final int[][] arrowShapes = {
		{ 5, 2, 2, 1, 2, 3, 8, 3 },
		{ 3, 3, 6, 3, 5, 7, 2, 1 }
	};
	public static final int[] digitWidths = { 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3 };
	public static final int[] scoreRowGaps = { 1, 6, 6, 0 };
	public static final int[] campaignRowGaps = { 0, 1, 2, 1 };
	public static final int[] scoreLabelIds = { 185, 36, 34, 37 };

}
