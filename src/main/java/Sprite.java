import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A class which represents a specific graphics object
//
public final class Sprite
{
	// Parameter [ filename ] is the resource file to load
	// Function to load a graphics object
	public Sprite( String filename )
	{
		loadImage( MainCanvas.readPakEntry( filename ) );
	}

	public Sprite( byte[] data )
	{
		loadImage( data );
	}

	private void loadImage( byte[] data )
	{
		try
		{
			// On a decode failure the exception is swallowed, leaving image null and both sizes 0;
			// splitting such a sprite then divides by zero.
			image = Image.createImage( data, 0, data.length );
			width = (short)image.getWidth();
			height = (short)image.getHeight();
		}
		catch( Exception e )
		{
		}
	}
	private Image image;
	private int offsetX,
		offsetY;
	public short width,
		height;

	// Creates one frame of the sprite sheet [ p ]
	private Sprite( Sprite p, int offsetX, int offsetY, int width, int height )
	{
		this.width = (short)width;
		this.height = (short)height;
		image = p.image;
		// Frame indices become pixel offsets: in a 30-pixel sheet split 3 ways, frame 2 starts at
		// x 20.
		this.offsetX = offsetX * this.width;
		this.offsetY = offsetY * this.height;
	}

	// Parameter [ nFrames ] is the number of frames in the horizontal sprite sheet ( frames distributed evenly )
	// Splits a sprite sheet into a set of sprites
	public final Sprite[] splitHorizontal( int nFrames )
	{
		// Integer division drops leftover pixels: 31 pixels in 3 frames gives three 10-pixel
		// frames.
		return splitGrid( width / nFrames, height );
	}

	// Parameter [ tileWidth ] is the width of a single sprite frame
	// Parameter [ tileHeight ] is the height of a single sprite frame
	// Splits a sprite sheet into a set of sprites
	private Sprite[] splitGrid( int tileWidth, int tileHeight )
	{
		int nWidth = width / tileWidth,
			i = height / tileHeight;
		Sprite[] spriteSet = new Sprite[ nWidth * i ];

		i = 0;
		for( int y = 0; y < height / tileHeight; ++y )
		{
			for( int x = 0; x < width / tileWidth; ++x )
			{
				// Frames are numbered row by row, left to right.
				spriteSet[ i++ ] = new Sprite( this, x, y, tileWidth, tileHeight );
			}
		}
		return spriteSet;
	}

	// Parameter [ g ] is graphics context to paint on
	// Parameter [ offsetX ] is x-coordinate of sprite image
	// Parameter [ offsetY ] is y-coordinate of sprite image
	// Draws the sprite clipped to its frame
	public final void draw( Graphics g, int offsetX, int offsetY )
	{
		{
			// The clip stays set after drawing, so callers drawing anything else must set their
			// own clip.
			g.setClip( offsetX, offsetY, width, height );
			// Draws the whole sheet shifted so only this frame shows inside the clip.
			g.drawImage( image, offsetX - this.offsetX, offsetY - this.offsetY, Graphics.TOP | Graphics.LEFT );
		}
	}
}
