/**
 * Shared layout constants; interface fields are implicitly public static final, so implementing
 * classes read these int tables directly.
 */
public interface Layout
{
	/**
	 * X and Y tables pair by index, so entry 2 means (8, 15).
	 */
	int[] resultPegX =
	{
		8, 16, 8, 16
	},
	resultPegY =
	{
		8, 8, 15, 15
	},
	miniPegX =
	{
		2, 7, 2, 7
	},
	miniPegY =
	{
		0, 0, 5, 5
	};

	int[][] arrowShapes =
	{
		{
			5,
			2,
			2,
			1,
			2,
			3,
			8,
			3
		},
		{
			3,
			3,
			6,
			3,
			5,
			7,
			2,
			1}};

	int[] digitWidths =
		{
			6,
			3,
			6,
			6,
			6,
			6,
			6,
			6,
			6,
			6,
			6,
			3};
	int[] scoreRowGaps =
		{
			1,
			6,
			6,
			0};
	int[] campaignRowGaps =
		{
			1,
			4,
			6,
			6}

	;

	int[] scoreLabelIds =
			{
				0xB9,
				0x24,
				0x22,
				0x25
			}

	;
}
