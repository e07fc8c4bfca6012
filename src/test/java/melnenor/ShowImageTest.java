package melnenor;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ShowImageTest
{
    private ShowImage show;
    private ImagePanel panel;

    @Before
    public void setUp() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            show = new ShowImage();
            show.setImage(new BufferedImage(200,200,BufferedImage.TYPE_INT_RGB));
            panel = show.imagePanel;
        });
    }

    @After
    public void tearDown() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {for (Window w : Window.getWindows()) w.dispose();});
    }

    private void onEdt(Runnable r) throws Exception {SwingUtilities.invokeAndWait(r);}

    @Test
    public void helpMenuShowsHelpPage() throws Exception
    {
        onEdt(() -> show.itemAide.doClick());
        assertTrue(show.helpFrame.isShowing());
        String text = "";
        for (long end = System.currentTimeMillis()+5000; System.currentTimeMillis()<end && !text.contains("axe y"); Thread.sleep(50))
        {
            Document doc = show.helpFrame.helpText.getDocument();
            text = doc.getText(0,doc.getLength());
        }
        assertTrue(text, text.contains("Définir l'axe y"));
    }
}
