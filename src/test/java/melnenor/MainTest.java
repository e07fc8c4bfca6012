/*
 * Launches the program through Main.main and checks that a visible ShowImage window appears,
 * holding a picture whose panel prefers 300 by 200 pixels.
 */
package melnenor;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Window;

import org.junit.Test;

public class MainTest
{
    @Test
    public void mainOpensDialogWithPicture() throws Exception
    {
        Main.main(new String[0]);
        ShowImage show = null;
        for (Window w : Window.getWindows())
            if (w instanceof ShowImage && w.isShowing()) show = (ShowImage)w;
        try
        {
            assertNotNull(show);
            assertNotNull(show.imagePanel.image);
            assertEquals(new Dimension(300,200), show.imagePanel.getPreferredSize());
        }
        finally
        {
            // Disposes every window even when an assertion fails, so none is left for later tests.
            for (Window w : Window.getWindows()) w.dispose();
        }
    }
}
