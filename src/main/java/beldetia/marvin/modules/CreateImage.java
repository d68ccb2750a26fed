package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
* Creates a BufferedImage of the given size filled with the given background
* color. The given size is supposed to be valid (positive).
*/
public class CreateImage  implements CallbackIface{

	public CreateImage(){
	}

	public Object callback(String cmd, Object params){
		Object[] args = (Object[])params;
		// args: Dimension size, Integer backColor (replaced by its Color)

		Dimension d = (Dimension)args[0];
		int backColor = ((Integer)args[1]).intValue();
		// The caller's array is changed: args[1] now holds a Color that keeps the alpha of
		// backColor.
		args[1] = new Color(backColor, true);
		return createBackground(d.width, d.height, backColor);
	}

	private Image createBackground(int width, int height, int backColor){
		// One row is filled once and copied into every row of the ARGB image.
		int[] line = new int[width];

		for (int i = 0; i < line.length; ++i)
			line[i] = backColor;

		BufferedImage image = new BufferedImage(width, height,
			BufferedImage.TYPE_INT_ARGB);
		{
			for (int i = 0; i < height; ++i){
				image.setRGB(0, i, width, 1, line, 0, width);
			}
		}
		return image;
	}

};
