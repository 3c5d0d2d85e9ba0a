/*
 * Wraps an Image decoded from bytes, or one rectangular cell of another Picture that shares its
 * Image. A cell stores its size and its pixel offset within the sheet. draw clips to the cell and
 * shifts the whole image so that only that cell shows. splitColumns and splitGrid cut a sheet into
 * cells in row-major order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Picture
{

	private Image image;
	private int offsetX;
	private int offsetY;
	public short width;
	public short height;

	public Picture( String file ) {
		loadImage( ( MainCanvas.readPakEntry( file ) ) );
	}

	public Picture( byte[] data, String file ) {
		loadImage( data );
	}

	private final void loadImage( byte[] data ) {
		try {
			image = Image.createImage( data, 0, data.length );
			width = (short)image.getWidth();
			// If decoding fails, image stays null and the size stays 0.
			height = (short)image.getHeight();
		} catch( Exception ex ) {}
	}

	public Picture( Picture src, int col, int row, int w, int h ) {
		width = (short)w;
		height = (short)h;
		image = src.image;
		// For example, column 2 of 16-pixel-wide cells starts at offsetX 32.
		offsetX = col * width;
		offsetY = row * height;
	}

	public final Picture[] splitColumns( int columns ) {
		// Integer division drops any leftover pixels; a 105-pixel sheet cut into 10 columns gives
		// cells 10 pixels wide.
		return splitGrid( width / columns, height );
	}

	public final Picture[] splitGrid( int cellWidth, int cellHeight ) {

		int cols = width / cellWidth;
		int rows = height / cellHeight;
		Picture[] result = new Picture[rows * cols];
		int idx = 0;
		for( int row = 0; row < rows; row++ ) {
			for( int col = 0; col < cols; col++ ) {
				result[idx++] = new Picture( this, col, row, cellWidth, cellHeight );
			}
		}
		return result;
	}

	public final void draw( Graphics g, int x, int y ) {
		// Leaves the clip set to this cell.
		g.setClip( x, y, width, height );
		g.drawImage( image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT );
	}

	public final void drawAt( Graphics g, int x, int y ) {
		// Draws the whole backing image, ignoring the cell offset and leaving the clip unchanged.
		g.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
	}

}
