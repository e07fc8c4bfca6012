/*
 * Shows an image in a scrollable ImagePanel above a text log, with a menu bar and a toolbar for
 * zooming, picking a coordinate centre and unit point, selecting rectangles and editing the
 * recorded point and rectangle lists. Every toolbar button shares one ButtonBarListener built with
 * this dialog, and buttonBarClick dispatches a mouse event by its source button. Menu items report
 * to actionPerformed instead. Continuous mode runs a background thread that fires the
 * ActionListeners of mathkernelButton every continuousPeriod milliseconds until continuousRunning
 * is cleared or the window closes. Callers read results through getters that return ImagePanel's
 * own lists and a six-value pixel-to-user matrix.
 */
package melnenor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * The main dialog for the display of an image and communication with the user. 
 *
 * @see ImagePanel
 */
public class ShowImage extends JDialog implements ActionListener, Runnable{
  protected JMenuBar barreMenu;
  protected JMenuItem itemCouleur;
  protected JMenuItem itemAnnulerPoint;
  protected JMenuItem itemEffacerListe;
  protected JMenuItem itemAnnulerRect;
  protected JMenuItem itemEffacerListeRect;
  protected JMenuItem itemAide;
  protected JCheckBox axeYCheck;
  protected JCheckBox continuousCheck;
  protected JToolBar toolBar;
  protected JButton zoomPButton;  // zoom +
  protected JButton zoomMButton;  // zoom -
  protected JButton centreButton;  // choix du centre du repère
  protected JButton unitButton;  // choix du point de unite d'axe
  protected JButton rectangleButton;  // choix du rectangle
  protected JTextField unitTextField;  // choix de la unite d'axe
  /**
   * Both flags are set by buttonBarClick and cleared by the deactivate methods; nothing in this
   * class reads them.
   */
  protected boolean centreSelectActive = false;
  protected boolean unitSelectActive = false;
  protected JLabel toolbarLabel;
  protected JSplitPane split;
  protected JTextArea textArea;
  protected JScrollPane textAreaScroll;
  protected ImagePanel imagePanel;
  protected JScrollPane imageScroll;
  protected HelpFrame helpFrame = null;
  /**
   * These are volatile because the Swing event thread writes them while the loop in run reads them
   * on the background thread.
   */
  protected volatile boolean continuousRunning = false;
  protected volatile Thread continuousThread;
  protected JButton stopButton;
  public JButton mathkernelButton;
  /**
   * The delay is read again on each pass of run, so a change applies from the next sleep.
   */
  public long continuousPeriod = 1000;  // milliseconds

  /**
   * Constructor. Build the graphics window.
   */
  public ShowImage() {
    // Closing from the window frame goes through closeFrame, so the help window and the continuous
    // thread are shut down too.
    addWindowListener( new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          closeFrame();
        }
      }
                       );
    // The menu and toolbar are built before imagePanel exists, which works because their listeners
    // only touch imagePanel when an event arrives.
    menuBuild();
    toolbarBuild();
    textArea = new JTextArea();
    textArea.setMargin(new Insets(1,1,1,1));
    textArea.setRows(5);
    textAreaScroll = new JScrollPane(textArea);
    imagePanel = new ImagePanel(this);
    imageScroll = new JScrollPane(imagePanel);
    imageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    // disposition des scrollbars
    split = new JSplitPane();
    split.setOrientation(JSplitPane.VERTICAL_SPLIT);
    getContentPane().add(split,BorderLayout.CENTER);
    split.setBottomComponent(textAreaScroll);
    split.setTopComponent(imageScroll);
    // A weight of 1.0 gives all extra height to the image pane, so the five-row text area keeps
    // its size when the window grows.
    split.setResizeWeight(1.0);
  }

  /**
   * The thread is stopped by clearing the flag and then joining it. The join can wait up to one
   * continuousPeriod, because the thread may be sleeping. An interrupt during the join is ignored,
   * and disposal goes ahead.
   */
  protected void closeFrame() {
    setVisible(false);
    if (helpFrame != null) helpFrame.dispose();
    if (continuousRunning)  {
      continuousRunning = false;
      try {
        continuousThread.join();
      }
      catch(InterruptedException ex) {
      }
    }
    dispose();
  }

  /**
   * The Mode and Repère checkboxes get no listener; they are polled instead, continuousCheck when
   * mathkernelButton is clicked and axeYCheck through defineYaxe.
   */
  protected void menuBuild() {
    barreMenu = new JMenuBar();
    JMenu menuListe = new JMenu("Liste de points");
    itemCouleur = new JMenuItem("Couleur");
    itemCouleur.addActionListener(this);
    menuListe.add(itemCouleur);
    menuListe.add(new JSeparator());
    itemAnnulerPoint = new JMenuItem("Effacer le dernier point");
    itemAnnulerPoint.addActionListener(this);
    menuListe.add(itemAnnulerPoint);
    itemEffacerListe = new JMenuItem("Effacer tous les points");
    itemEffacerListe.addActionListener(this);
    menuListe.add(itemEffacerListe);
    itemAnnulerRect = new JMenuItem("Effacer le dernier rectangle");
    itemAnnulerRect.addActionListener(this);
    menuListe.add(itemAnnulerRect);
    itemEffacerListeRect = new JMenuItem("Effacer tous les rectangles");
    itemEffacerListeRect.addActionListener(this);
    menuListe.add(itemEffacerListeRect);
    barreMenu.add(menuListe);

    JMenu menuMode = new JMenu("Mode");
    continuousCheck = new JCheckBox("Continu");
    continuousCheck.setSelected(false);
    menuMode.add(continuousCheck);
    barreMenu.add(menuMode);

    JMenu menuRepere = new JMenu("Repère");
    axeYCheck = new JCheckBox("Définir l'axe y");
    axeYCheck.setSelected(false);
    menuRepere.add(axeYCheck);
    barreMenu.add(menuRepere);

    JMenu menuAide = new JMenu("Aide");
    itemAide = new JMenuItem("Ouvrir");
    menuAide.add(itemAide);
    itemAide.addActionListener(this);
    barreMenu.add(menuAide);

    setJMenuBar(barreMenu);
  }

  /**
   * Buttons get the listener as a MouseListener, not an ActionListener. mathkernelButton receives
   * no ActionListener here; run fires whatever ActionListeners it holds at that moment.
   */
  protected void toolbarBuild() {
    toolBar = new JToolBar();
    ButtonBarListener listener = new ButtonBarListener(this);

    zoomPButton = new JButton("", new ImageIcon(this.getClass().getResource("/icons/zoom-p.png")));
    zoomPButton.addMouseListener(listener);
    toolBar.add(zoomPButton);
    zoomMButton = new JButton("", new ImageIcon(this.getClass().getResource("/icons/zoom-m.png")));
    zoomMButton.addMouseListener(listener);
    toolBar.add(zoomMButton);
    mathkernelButton = new JButton("",new ImageIcon(this.getClass().getResource("/icons/mathkernel.png")));
    mathkernelButton.addMouseListener(listener);
    toolBar.add(mathkernelButton);
    stopButton = new JButton("",new ImageIcon(this.getClass().getResource("/icons/stop.png")));
    stopButton.addMouseListener(listener);
    stopButton.setToolTipText("Stop");
    toolBar.add(stopButton);
    rectangleButton = new JButton("",new ImageIcon(this.getClass().getResource("/icons/rectangle.png")));
    rectangleButton.addMouseListener(listener);
    rectangleButton.setToolTipText("Sélectionner un rectangle");
    toolBar.add(rectangleButton);
    centreButton = new JButton("",new ImageIcon(this.getClass().getResource("/icons/centre.png")));
    centreButton.setToolTipText("Définir le centre du repère");
    toolBar.add(centreButton);
    centreButton.addMouseListener(listener);
    unitButton = new JButton("",new ImageIcon(this.getClass().getResource("/icons/unite.png")));
    unitButton.setToolTipText("Définir le point (a,0)");
    toolBar.add(unitButton);
    unitButton.addMouseListener(listener);
    toolBar.addSeparator();
    toolBar.add(new JLabel(" Unité a = "));
    // The text "1.0" is the default unit a, parsed later by getUnit.
    unitTextField = new JTextField("1.0");
    unitTextField.setMinimumSize(new Dimension(60,25));
    unitTextField.setMaximumSize(new Dimension(60,25));
    toolBar.add(unitTextField);
    toolBar.addSeparator();
    toolbarLabel = new JLabel("");
    toolBar.add(toolbarLabel);
    toolBar.addSeparator();
    getContentPane().add(toolBar,BorderLayout.NORTH);
  }

  /**
  * Sets the image that will be displayed.
  * @param img an image
  */
  public void setImage(Image img) {
    imagePanel.setImage(img);
  }

  /**
   * Recalculate the sizes of the image and text panels according to the window shape
   */
  public void resetSizes() {
    split.resetToPreferredSizes();
  }


  /**
  * Displays a message ont the historic zone of the window
  * @param msg the string to be displayed
  */
  public void printMessage(String msg) {
    // The text is appended with no separator, so callers supply their own "\n", as actionPerformed
    // does. The whole text is rebuilt on each call.
    textArea.setText(textArea.getText()+msg);
  }

  /**
   * Buttons are matched by identity. Centre and unit selection exclude each other in ImagePanel,
   * since choosing one switches the other off. Rectangle selection leaves both alone. The unit
   * prompt asks for (0,a) when the y-axis box is checked and for (a,0) otherwise.
   */
  public void buttonBarClick(MouseEvent e) {
    Object source = e.getSource();
    if (source == zoomPButton) {
      imagePanel.zoomP();
    }
    else if (source == zoomMButton) {
      imagePanel.zoomM();
    }
    else if (source == centreButton) {
      centreSelectActive = true;
      imagePanel.activateCentreSelect(true);
      imagePanel.activateUnitSelect(false);
      toolbarLabel.setText("Sélectionner le centre du repère");
    }
    else if (source == unitButton) {
      unitSelectActive = true;
      imagePanel.activateUnitSelect(true);
      imagePanel.activateCentreSelect(false);
      if (defineYaxe())
        toolbarLabel.setText("Sélectionner le point de coordonnées (0,a)");
      else
        toolbarLabel.setText("Sélectionner le point de coordonnées (a,0)");
    }
    else if (source == rectangleButton) {
      imagePanel.activateRectangleSelect(true);
      toolbarLabel.setText("Sélectionner un rectangle");
    }
    else if (source == mathkernelButton) {
      // After Stop a click may start a new thread while the old one still sleeps; the old loop then
      // ends, as it is no longer continuousThread. Clicking without "Continu" checked starts none.
      // The button's own ActionListeners still fire on the click either way.
      if (!continuousRunning)
        if (continuousCheck.isSelected()) {
          // The flag and the thread field are set before start, so the first loop check in run
          // passes for this thread.
          continuousRunning = true;
          continuousThread = new Thread(this);
          continuousThread.start();
        }
    }
    else if (source == stopButton) continuousRunning = false;
  }

  /**
   * Each list edit is followed by a log line. The help frame is created on first use and reused
   * afterwards. JColorChooser.showDialog returns null when the user cancels, and that value is
   * passed to setStrokeColor as is.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == itemAnnulerPoint) {
      imagePanel.removeLastPoint();
      printMessage("Dernier point effacé\n");
    }
    else if (source == itemEffacerListe) {
      imagePanel.removeAllPoints();
      printMessage("Liste effacée\n");
    }
    else if (source == itemAnnulerRect) {
      imagePanel.removeLastRectangle();
      printMessage("Dernier rectangle effacé\n");
    }
    else if (source == itemEffacerListeRect) {
      imagePanel.removeAllRectangles();
      printMessage("Liste de rectangles effacé\n");
    }
    else if (source == itemAide) {
      if (helpFrame == null) helpFrame = new HelpFrame();
      helpFrame.setVisible(true);
    }
    else if (source == itemCouleur) {
      Color newColor = JColorChooser.showDialog(this,"Couleur des traits",Color.BLACK);
      imagePanel.setStrokeColor(newColor);
    }
  }

  /**
   * These getters return ImagePanel's own list objects, not copies. Later panel edits show through
   * them, and a caller that edits a list changes the panel's data.
   */
  public ArrayList getPixelPointList() {
    return imagePanel.pixelPointList;
  }

  public ArrayList getUserPointList() {
    return imagePanel.userPointList;
  }

  public ArrayList getPixelRectangleList() {
    return imagePanel.pixelRectangleList;
  }

  public ArrayList getUserRectangleList() {
    return imagePanel.userRectangleList;
  }

  /**
   * This has the same effect as the "Effacer tous les points" menu item, but logs no message.
   */
  public void clearPointList() {
    imagePanel.removeAllPoints();
  }

  public void deactivateCentreSelect() {
    centreSelectActive = false;
    toolbarLabel.setText("");
  }

  public void deactivateUnitSelect() {
    unitSelectActive = false;
    toolbarLabel.setText("");
  }

  /**
   * Rectangle selection has no flag here, so only the prompt is cleared.
   */
  public void deactivateRectangleSelect() {
    toolbarLabel.setText("");
  }

  /**
   * Float.valueOf parses the field text, and the result is unboxed. For example, "2.5" gives 2.5f,
   * while non-numeric text throws NumberFormatException.
   */
  public float getUnit() {
    return Float.valueOf(unitTextField.getText());
  }
  
  /**
   * Values come in the order scaleX, shearX, shearY, scaleY, translateX, translateY. Under the
   * usual affine meaning, user x = m[0]*px + m[1]*py + m[4]. For example, with m[0]=0.5, m[1]=0
   * and m[4]=-10, pixel x 40 maps to 0.5*40-10 = 10.
   */
  public double[] getPixel2UserMatrix() {
    double[] m = new double[6];
    m[0] = imagePanel.pixel2user.getScaleX();
    m[1] = imagePanel.pixel2user.getShearX();
    m[2] = imagePanel.pixel2user.getShearY();
    m[3] = imagePanel.pixel2user.getScaleY();
    m[4] = imagePanel.pixel2user.getTranslateX();
    m[5] = imagePanel.pixel2user.getTranslateY();
    return m;
  }

  /**
   * When this is true, the unit point picks (0,a) on the y axis rather than (a,0).
   */
  public boolean defineYaxe() {
    return axeYCheck.isSelected();
  }

  /**
   * Each pass sleeps before it fires, so the first firing comes one period after start. The loop
   * also stops once another thread has replaced continuousThread. The listeners run on this
   * background thread, not the Swing event thread. An interrupt ends the loop quietly and leaves
   * continuousRunning unchanged.
   */
  public void run() {
    try {
      while (continuousRunning && continuousThread == Thread.currentThread()) {
        Thread.sleep(continuousPeriod);
        // The listener array is fetched again on every pass, so listeners added or removed while
        // the loop runs take effect.
        ActionListener[] listeners = mathkernelButton.getActionListeners();
        for(int k=0;k<listeners.length;k++) {
          // The event's source is this dialog, with id 0 and command "continuous", which lets a
          // listener tell a timed firing from a real button click.
          listeners[k].actionPerformed(new ActionEvent(this,0,"continuous"));
        }
      }
    }
    catch (InterruptedException e) {}
  }
}
