/**
 * Interface fields are implicitly public, static and final, but their array contents can still be
 * changed.
 */
public interface Layout
{
	int[] clipWidths =
	{
		8, 16, 8, 16
	},
	clipHeights =
	{
		8, 8, 15, 15
	},
	clipX =
	{
		2, 7, 2, 7
	},
	clipY =
	{
		0, 0, 5, 5
	};

	int[][] tileSteps =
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

	int[] pauseFrames =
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
	int[] fadeSteps =
		{
			1,
			6,
			6,
			0};
	int[] glowFrames =
		{
			1,
			4,
			6,
			6}

	;

	int[] holeColors =
			{
				0xB9,
				0x24,
				0x22,
				0x25
			}

	;
}
