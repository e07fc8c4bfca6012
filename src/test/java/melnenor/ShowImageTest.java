/*
 * Drives a ShowImage window holding a blank 200 by 200 picture with synthetic mouse events and
 * menu clicks. It then checks the recorded pixel and user points and rectangles, their colours,
 * the log text, the zoom and the timed loop. Every event is dispatched with invokeAndWait, so the
 * event thread handles each one fully before the next event or any assertion runs. setUp builds a
 * fresh window for each test, and tearDown disposes all windows. Helpers build gestures from
 * single events: a click, a rectangle drag, and the centre-then-unit frame.
 */
package melnenor;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ShowImageTest
{
    /**
     * Both fields are assigned on the event thread in setUp before each test; panel is the
     * window's own image panel, which the assertions read directly.
     */
    private ShowImage show;
    private ImagePanel panel;

    @Before
    public void setUp() throws Exception
    {
        // Built on the event thread, where Swing components belong; the picture is 200 by 200, so
        // valid columns and rows run from 0 to 199.
        onEdt(() -> {
            show = new ShowImage();
            show.setImage(new BufferedImage(200,200,BufferedImage.TYPE_INT_RGB));
            panel = show.imagePanel;
        });
    }

    @After
    public void tearDown() throws Exception
    {
        // Disposes every open window, including any dialog or frame the test opened, so nothing
        // carries over into the next test.
        onEdt(() -> {for (Window w : Window.getWindows()) w.dispose();});
    }

    private void onEdt(Runnable r) throws Exception {SwingUtilities.invokeAndWait(r);}

    private void mouse(Component c, int id, int x, int y) throws Exception
    {
        // Only press and drag carry the left-button mask, as real events do while the button is
        // held; release and click arrive with no button down.
        int mods = id==MouseEvent.MOUSE_PRESSED || id==MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        // The event goes straight to the component with a click count of 1, bypassing the system
        // queue, and invokeAndWait returns once its listeners have run.
        onEdt(() -> c.dispatchEvent(new MouseEvent(c,id,0,mods,x,y,1,false,MouseEvent.BUTTON1)));
    }

    /** A user's click: press, release, click. */
    private void click(Component c, int x, int y) throws Exception
    {
        mouse(c,MouseEvent.MOUSE_PRESSED,x,y);
        mouse(c,MouseEvent.MOUSE_RELEASED,x,y);
        mouse(c,MouseEvent.MOUSE_CLICKED,x,y);
    }

    private void rectangle(int x1, int y1, int x2, int y2) throws Exception
    {
        // Each tool button is hit at (5,5), a point inside it, to pick the mode before the panel
        // gesture.
        click(show.rectangleButton,5,5);
        mouse(panel,MouseEvent.MOUSE_PRESSED,x1,y1);
        // A single drag event through the midpoint is enough for drag handling to run before the
        // release.
        mouse(panel,MouseEvent.MOUSE_DRAGGED,(x1+x2)/2,(y1+y2)/2);
        mouse(panel,MouseEvent.MOUSE_RELEASED,x2,y2);
    }

    /** Centre at (100,150), then the unit point at (ux,uy); "Unité a" stays 1.0. */
    private void frame(int ux, int uy) throws Exception
    {
        click(show.centreButton,5,5);
        click(panel,100,150);
        click(show.unitButton,5,5);
        // For a unit point of (130,110), the unit lies 30 pixels right of the centre and 40 up, 50
        // pixels away.
        click(panel,ux,uy);
    }

    private Point2D.Float lastUserPoint()
    {
        // The last element of the user list belongs to the most recent recorded click.
        return (Point2D.Float)show.getUserPointList().get(show.getUserPointList().size()-1);
    }

    private void assertPoint(double x, double y, Point2D.Float p)
    {
        // A tolerance is needed because user coordinates are floats produced by division.
        assertEquals(x,p.x,1e-5);
        assertEquals(y,p.y,1e-5);
    }

    @Test
    public void zoomScalesAndRestoresSize() throws Exception
    {
        click(show.zoomPButton,5,5);
        // One zoom-in step turns 200 into 260, a factor of 1.3 per side, and one zoom-out step
        // returns exactly to 200.
        assertEquals(new Dimension(260,260),panel.getPreferredSize());
        click(show.zoomMButton,5,5);
        assertEquals(new Dimension(200,200),panel.getPreferredSize());
    }

    @Test
    public void frameMapsUnitAndCentre() throws Exception
    {
        // A centre of (100,150) and a unit at (130,110) give a 50-pixel unit along (30,-40), so
        // that pixel must map to user (1,0) and the centre to (0,0).
        frame(130,110);
        click(panel,130,110);
        assertPoint(1,0,lastUserPoint());
        click(panel,100,150);
        assertPoint(0,0,lastUserPoint());
        // Index 1 holds the test's own centre click, which shows that the two panel clicks made by
        // frame were not recorded as points.
        assertEquals(new Point2D.Float(100,150),show.getPixelPointList().get(1));
        // The matrix is read as the affine map x' = m0*x + m1*y + m4, y' = m2*x + m3*y + m5, and
        // checked against the unit pixel (130,110).
        double[] m = show.getPixel2UserMatrix();
        assertEquals(1,m[0]*130+m[1]*110+m[4],1e-5);
        assertEquals(0,m[2]*130+m[3]*110+m[5],1e-5);
    }

    @Test
    public void frameOnYAxis() throws Exception
    {
        // With the y-axis box ticked, the unit point defines the y axis, so the same pixel now
        // maps to (0,1).
        onEdt(() -> show.axeYCheck.setSelected(true));
        frame(130,110);
        click(panel,130,110);
        assertPoint(0,1,lastUserPoint());
    }

    @Test
    public void clickRecordsPointInsidePicture() throws Exception
    {
        // No frame has been set, so user coordinates equal pixel coordinates, and the first mark
        // uses the default black.
        click(panel,50,60);
        assertEquals(new Point2D.Float(50,60),show.getPixelPointList().get(0));
        assertEquals(new Point2D.Float(50,60),show.getUserPointList().get(0));
        assertEquals(Color.BLACK,panel.pointColorList.get(0));
        assertEquals("Pixel : (50.0,60.0)   Coordonnées : (50.0,60.0)\n",show.textArea.getText());
        // x = 200 is one past the last column of the 200-wide picture, so this click is ignored
        // and both lists keep one entry.
        click(panel,200,10);
        assertEquals(1,show.getPixelPointList().size());
        assertEquals(1,show.getUserPointList().size());
    }

    @Test
    public void dragRecordsClampedRectangle() throws Exception
    {
        // The unit lies 50 pixels right of the centre (100,150), so one user unit spans 50 pixels
        // and user y grows upward.
        frame(150,150);
        rectangle(10,20,250,70);
        // The release at x = 250 falls outside the picture and is clamped to column 199, giving a
        // width of 199 - 10 = 189.
        assertEquals(new Rectangle2D.Float(10,20,189,50),show.getPixelRectangleList().get(0));
        Rectangle2D.Float user = (Rectangle2D.Float)show.getUserRectangleList().get(0);
        // The user origin is the lower-left corner: x = (10 - 100)/50 = -1.8, y = (150 - 70)/50 =
        // 1.6, width = 189/50 = 3.78, height = 50/50 = 1.0.
        assertEquals(-1.8,user.x,1e-5);
        assertEquals(1.6,user.y,1e-5);
        assertEquals(3.78,user.width,1e-5);
        assertEquals(1.0,user.height,1e-5);
        assertEquals(1,panel.rectangleColorList.size());
        assertTrue(show.textArea.getText().startsWith("Rectangle Pixels : (10.0,20.0,189.0,50.0)  Coordonnées : (-1.8,1.6"));

        // Dragged up and to the left of the press point
        panel.setStrokeColor(Color.RED);
        click(show.rectangleButton,5,5);
        mouse(panel,MouseEvent.MOUSE_PRESSED,60,70);
        mouse(panel,MouseEvent.MOUSE_DRAGGED,10,20);
        // Painting into an image mid-drag shows the rubber band in the stroke colour; (10,45) lies
        // on its left edge, halfway between rows 20 and 70.
        BufferedImage band = new BufferedImage(200,200,BufferedImage.TYPE_INT_RGB);
        onEdt(() -> panel.paint(band.getGraphics()));
        assertEquals(Color.RED.getRGB(),band.getRGB(10,45));
        mouse(panel,MouseEvent.MOUSE_RELEASED,10,20);
        // Released up and to the left of the press, the rectangle is stored normalised, with its
        // top-left corner at (10,20) and a positive size.
        assertEquals(new Rectangle2D.Float(10,20,50,50),show.getPixelRectangleList().get(1));
        user = (Rectangle2D.Float)show.getUserRectangleList().get(1);
        assertEquals(1.6,user.y,1e-5);
        assertEquals(1.0,user.height,1e-5);
        assertTrue(show.textArea.getText().contains("Rectangle Pixels : (10.0,20.0,50.0,50.0)  Coordonnées : (-1.8,1.6,"));
    }

    @Test
    public void eraseMenuItems() throws Exception
    {
        // Two points and two rectangles are made, so undoing one of each leaves the first for
        // comparison.
        click(panel,10,10);
        click(panel,20,20);
        rectangle(10,10,30,30);
        rectangle(40,40,60,60);
        onEdt(() -> show.itemAnnulerPoint.doClick());
        assertEquals(new Point2D.Float(10,10),show.getPixelPointList().get(0));
        assertEquals(1,show.getUserPointList().size());
        assertEquals(1,panel.pointColorList.size());
        assertTrue(show.textArea.getText().endsWith("Dernier point effacé\n"));
        onEdt(() -> show.itemEffacerListe.doClick());
        assertTrue(show.getPixelPointList().isEmpty() && show.getUserPointList().isEmpty() && panel.pointColorList.isEmpty());
        assertTrue(show.textArea.getText().endsWith("Liste effacée\n"));
        // Undo on an empty list must leave it empty without throwing back through invokeAndWait.
        onEdt(() -> show.itemAnnulerPoint.doClick());
        assertTrue(show.getPixelPointList().isEmpty());

        // Rectangles have their own undo and clear items, which mirror the point items and log
        // their own messages.
        onEdt(() -> show.itemAnnulerRect.doClick());
        assertEquals(new Rectangle2D.Float(10,10,20,20),show.getPixelRectangleList().get(0));
        assertEquals(1,show.getUserRectangleList().size());
        assertEquals(1,panel.rectangleColorList.size());
        assertTrue(show.textArea.getText().endsWith("Dernier rectangle effacé\n"));
        onEdt(() -> show.itemEffacerListeRect.doClick());
        assertTrue(show.getPixelRectangleList().isEmpty() && show.getUserRectangleList().isEmpty() && panel.rectangleColorList.isEmpty());
        assertTrue(show.textArea.getText().endsWith("Liste de rectangles effacé\n"));
    }

    @Test
    public void chosenColourMarksNextPoint() throws Exception
    {
        // itemCouleur opens a modal dialog that blocks the event-thread call below until it
        // closes, so this thread polls for up to five seconds for the dialog titled Couleur des
        // traits and answers it.
        Thread chooser = new Thread(() -> {
            try
            {
                for (long end = System.currentTimeMillis()+5000; System.currentTimeMillis()<end; Thread.sleep(50))
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing() && "Couleur des traits".equals(((JDialog)w).getTitle()))
                        {
                            JDialog d = (JDialog)w;
                            onEdt(() -> {
                                ((JColorChooser)d.getContentPane().getComponent(0)).setColor(Color.GREEN);
                                d.getRootPane().getDefaultButton().doClick();
                            });
                            return;
                        }
            }
            catch (Exception e) {throw new RuntimeException(e);}
        });
        chooser.start();
        onEdt(() -> show.itemCouleur.doClick());
        // Waits for the helper, so the chosen colour is in place before the next click is checked.
        chooser.join();
        click(panel,10,10);
        assertEquals(Color.GREEN,panel.pointColorList.get(0));
    }

    @Test
    public void mathkernelRunsOnceOrContinuously() throws Exception
    {
        List<ActionEvent> calls = new ArrayList<>();
        // Listener calls may come from threads other than the test thread, so additions and later
        // reads all lock on the list.
        show.mathkernelButton.addActionListener(e -> {synchronized(calls) {calls.add(e);}});
        onEdt(show::pack); // lays the button out, so that a release on it fires its action
        click(show.mathkernelButton,5,5);
        // Without the continuous box, the button fires once and no background thread is started.
        assertEquals(1,calls.size());
        assertNull(show.continuousThread);

        // A 20 ms period over about 300 ms should fire well over four times; the low bound leaves
        // room for slow machines.
        show.continuousPeriod = 20;
        onEdt(() -> show.continuousCheck.setSelected(true));
        click(show.mathkernelButton,5,5);
        Thread.sleep(300);
        click(show.stopButton,5,5);
        show.continuousThread.join(1000);
        assertFalse(show.continuousThread.isAlive());
        synchronized(calls)
        {
            assertTrue(calls.size()>4);
            ActionEvent timed = calls.get(calls.size()-1);
            // Timed calls carry the window as their source and the command continuous, which sets
            // them apart from the button's own clicks.
            assertSame(show,timed.getSource());
            assertEquals("continuous",timed.getActionCommand());
        }

        // With a 300 ms period, the first loop is still asleep when it is stopped and restarted,
        // and the test expects it to end within a second rather than run beside the new loop.
        show.continuousPeriod = 300;
        click(show.mathkernelButton,5,5);
        Thread first = show.continuousThread;
        click(show.stopButton,5,5);
        click(show.mathkernelButton,5,5); // restarted while the first loop still sleeps
        first.join(1000);
        assertFalse(first.isAlive());
        // A posted WINDOW_CLOSING event is expected to end the second loop as well.
        SwingUtilities.invokeLater(() -> show.dispatchEvent(new WindowEvent(show,WindowEvent.WINDOW_CLOSING)));
        show.continuousThread.join(1000);
        assertFalse(show.continuousThread.isAlive());
    }

    @Test
    public void helpMenuShowsHelpPage() throws Exception
    {
        onEdt(() -> show.itemAide.doClick());
        assertTrue(show.helpFrame.isShowing());
        String text = "";
        // The help text may arrive after the frame shows, so the page is polled for up to five
        // seconds; on failure, the final check reports the text it saw.
        for (long end = System.currentTimeMillis()+5000; System.currentTimeMillis()<end && !text.contains("axe y"); Thread.sleep(50))
        {
            Document doc = show.helpFrame.helpText.getDocument();
            text = doc.getText(0,doc.getLength());
        }
        assertTrue(text, text.contains("Définir l'axe y"));
    }
}
