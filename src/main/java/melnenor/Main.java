/*
 * Opens a 400 by 400 ShowImage window, loads pic5.png from the working directory into it and
 * prints any read error there.
 */
package melnenor;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Main 
{
	public static void main(String[] args) 
	{
	     ShowImage show = new ShowImage();
	     show.setSize(400,400);
	     show.setVisible(true);
	     File f = new File("pic5.png");
	     try{show.setImage(ImageIO.read(f));}
	     catch(IOException e){show.printMessage(e.getMessage());}
	}
}
