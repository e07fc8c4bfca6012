/*
 * Shows an image at an adjustable zoom and turns clicks into measurements. A centre click and a
 * unit click calibrate a user frame. After that, each click records a point, and each
 * press-drag-release in rectangle mode records a rectangle, both in image pixels and in user
 * coordinates. ShowImage switches the modes on through the activate methods, and the mouse
 * handlers switch them off again and report back through ShowImage. Positions are stored unscaled
 * and are multiplied by scale only when painted.
 */
package melnenor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;

import javax.swing.JPanel;

public class ImagePanel extends JPanel implements ImageObserver, MouseListener, MouseMotionListener
{
    protected Image image;
    protected ShowImage showImage;
    protected int imgWidth, imgHeight;
    /**
     * Mouse positions are divided by scale to get image pixels.
     */
    protected float scale;
    /**
     * One zoomP followed by one zoomM restores the scale, up to float rounding.
     */
    protected float zoomFactor = 1.3f;
    
    // Calibration du repère utilisateur
    protected boolean centreSelectActive=false, unitSelectActive=false;
    /**
     * In unscaled image pixels; null until clicked.
     */
    protected Point2D.Float centre=null, unit=null;
    protected static int markerRadius=5;
    protected static int crossArmLength=5;
    /**
     * Identity until both centre and unit exist, so earlier measurements report pixel values.
     */
    public AffineTransform pixel2user=null;    
    /**
     * Parallel lists sharing one index per point: the pixel Point2D.Float, the user Point2D.Float
     * and the Color. Every add or remove must touch all three.
     */
    public ArrayList pixelPointList, userPointList, pointColorList;
    
    // Sélection Rectangulaire
    protected boolean rectangleSelectActive = false, point1rectSelected=false;
    protected Point2D.Float point1rect,point2rect;
    public ArrayList pixelRectangleList, userRectangleList, rectangleColorList;
    /**
     * Rectangle preview anchor and signed size, in panel coordinates rather than image pixels.
     */
    protected int xrect, yrect, wrect, hrect;
    
    // Couleur de dessin
    protected Color strokeColor=Color.BLACK;
    
    // Dessin du curseur
    protected boolean circleCursor=true;
    protected int circleCursorRadius=10, xCursor, yCursor, xPressed, yPressed;
    
    
    /**
     * Starts at scale 1 with no image and an identity pixel2user.
     */
    public ImagePanel(ShowImage show)
    {
        super();
        showImage = show;
        image = null;
        scale = 1.0f;
        setCursor(null);
        addMouseListener(this);
        addMouseMotionListener(this);
        pixel2user=new AffineTransform();
        pixelPointList = new ArrayList();
        userPointList = new ArrayList();
        pixelRectangleList = new ArrayList();
        userRectangleList = new ArrayList();
        pointColorList = new ArrayList();
        rectangleColorList = new ArrayList();
    }
    
    /**
     * Requires a non-null image. The casts truncate, so a 400 pixel image at scale 1.3 gives 520.
     */
    public void setViewSize()
    {
        imgWidth  = (int)(image.getWidth(this) *scale);
        imgHeight = (int)(image.getHeight(this)*scale);
        setSize(new Dimension(imgWidth,imgHeight));
        setPreferredSize(new Dimension(imgWidth,imgHeight)); 
        repaint();
    }
    
    public Dimension getViewSize(){return new Dimension(imgWidth,imgHeight);}
	
    public void setImage(Image img)
    {if (image!=null) image.flush();
     image = img;
	 setViewSize();
	 showImage.resetSizes();
	}
	
	public void zoomP(){scale*=zoomFactor; setViewSize(); } 
	public void zoomM(){scale/=zoomFactor; setViewSize(); }
	public void activateCentreSelect(boolean state){centreSelectActive=state;}
	public void activateUnitSelect(boolean state){unitSelectActive=state;}
    public void activateRectangleSelect(boolean state){rectangleSelectActive=state;}
    public void setStrokeColor(Color color){strokeColor = color;}
    /**
     * The transform calls concatenate, so a pixel undergoes them last to first. s makes the
     * centre-to-unit distance equal showImage.getUnit().
     */
    protected void createPixel2user()
    {pixel2user = new AffineTransform();
     // Echelle
     double s = showImage.getUnit()/Math.sqrt(Math.pow(unit.x-centre.x,2) + Math.pow(unit.y-centre.y,2));
     pixel2user.scale(s,s);     
	 // Rotation
	 if (showImage.defineYaxe()) pixel2user.rotate(-(unit.y-centre.y),(unit.x-centre.x));
	   else pixel2user.rotate(unit.x-centre.x,unit.y-centre.y);
	 // Translation
     pixel2user.translate(-centre.x,-imgHeight+centre.y);
     // Symétrie verticale
     pixel2user.translate(0,imgHeight);
     // The flip runs first, then the two translations send (x,y) to (x-centre.x, centre.y-y),
     // which puts the centre at the origin with y pointing up. The rotation then lays the unit
     // point on the positive x axis, or on the positive y axis when defineYaxe() is true. Example:
     // centre (100,200), unit (150,200) and getUnit() 1 give s 1/50, and pixel (150,150) becomes
     // (50,50), then (1,1).
     pixel2user.concatenate(new AffineTransform(1,0,0,-1,0,0));
    } 
    
    /**
     * Removes index n from all three lists together; does nothing when the lists are empty.
     */
    public void removeLastPoint()
    {int n = pixelPointList.size()-1;
     if (n>=0)
     {pixelPointList.remove(n);
      userPointList.remove(n);
      pointColorList.remove(n);
      repaint();
     }
    }
    
    public void removeAllPoints()
    {pixelPointList.clear();
     userPointList.clear();
     pointColorList.clear();
     repaint();
    }
    
    /**
     * Same as removeLastPoint, for the rectangle lists.
     */
    public void removeLastRectangle()
    {int n = pixelRectangleList.size()-1;
     if (n>=0)
     {pixelRectangleList.remove(n);
      userRectangleList.remove(n);
      rectangleColorList.remove(n);
      repaint();
     }  
    }
    
    public void removeAllRectangles()
    {pixelRectangleList.clear();
     userRectangleList.clear();
     rectangleColorList.clear();
     repaint();
    }
	
     
	/**
	 * Draws in layers, each over the last: background, image, calibration markers, recorded shapes
	 * in their own colours, then the live cursor.
	 */
	public void paint(Graphics g)
    {g.setPaintMode();
	 g.setColor(Color.WHITE);
	 g.fillRect(0,0,this.getWidth(),this.getHeight()); // Efface le fond
	 
	 // Image
     g.drawImage(image, 0, 0,imgWidth, imgHeight,this);
     // Centre du repère utilisateur
     if (centre!=null)
     {g.setColor(Color.RED);
      g.drawOval((int)(centre.x*scale)-markerRadius,(int)(centre.y*scale)-markerRadius,2*markerRadius,2*markerRadius);
     }
     // Point définissant une unité de distance
     if (unit != null)
     {g.setColor(Color.BLUE);
      g.drawOval((int)(unit.x*scale)-markerRadius,(int)(unit.y*scale)-markerRadius,2*markerRadius,2*markerRadius);    
     }
     // Ligne unissant le centre du repère et le point unité
     if (unit != null && centre != null) 
     {g.setColor(Color.BLACK);
      g.drawLine((int)(centre.x*scale),(int)(centre.y*scale),(int)(unit.x*scale),(int)(unit.y*scale));    
     } 
   
     Point2D.Float P; 
     int x,y,w,h;
     // Dessin des points
     for(int k=0;k<pixelPointList.size();k++)
      {P = (Point2D.Float)pixelPointList.get(k);
       g.setColor((Color)pointColorList.get(k));
       x = (int)Math.floor(P.x*scale);
       y = (int)Math.floor(P.y*scale);
       // Each point is drawn as a plus sign with crossArmLength arms.
       g.drawLine(x-crossArmLength,y,x+crossArmLength,y);
       g.drawLine(x,y-crossArmLength,x,y+crossArmLength);
      } 
       
     Rectangle2D.Float rect;
     // Dessin des rectangles
     for(int k=0;k<pixelRectangleList.size();k++)
      {rect = (Rectangle2D.Float)pixelRectangleList.get(k);
       g.setColor((Color)rectangleColorList.get(k));
       x = (int)Math.floor(rect.x*scale); y = (int)Math.floor(rect.y*scale);
       w = (int)Math.floor(rect.width*scale); h = (int)Math.floor(rect.height*scale);
       g.drawRect(x,y,w,h);
      }
     
     // min and abs make the signed preview drawable. For example, anchor (50,50) dragged to
     // (20,70) draws at (20,50), 30 by 20.
     g.setColor(strokeColor);
     // Curseur avant publication des données
     if (rectangleSelectActive && point1rectSelected)
      g.drawRect(Math.min(xrect,xrect+wrect),Math.min(yrect,yrect+hrect),Math.abs(wrect),Math.abs(hrect)); // Dessine le rectangle
     else 
     // Curseur cercle
     if (circleCursor)
      {int d = circleCursorRadius*2;
       g.drawOval(xCursor-circleCursorRadius,yCursor-circleCursorRadius,d,d);
       g.drawLine(xCursor-circleCursorRadius,yCursor,xCursor+circleCursorRadius,yCursor);
       g.drawLine(xCursor,yCursor-circleCursorRadius,xCursor,yCursor+circleCursorRadius);      
      }    
    }    
    
    /**
     * Never repaints on image updates; redraws come from the other methods.
     */
    public boolean imageUpdate(Image img, int infoflags,int x, int y, int width, int height)
                {return true;}    
    
    /**
     * Checked in priority order: a pending centre, then a pending unit, else a measurement point.
     * Clicks at or past the image's right or bottom edge are ignored. Each calibration mode lasts
     * one click.
     */
    public void mouseClicked(MouseEvent e)
    {if (centreSelectActive && e.getX()<imgWidth && e.getY()<imgHeight) 
	   {centre = new Point2D.Float(e.getX()/scale,e.getY()/scale);
	    centreSelectActive=false;
	    showImage.deactivateCentreSelect();
        if (unit!=null) createPixel2user();
        repaint();
	   }	   
     else 
	 if (unitSelectActive && e.getX()<imgWidth && e.getY()<imgHeight)
	    {unit = new Point2D.Float(e.getX()/scale,e.getY()/scale);
	     unitSelectActive=false;
	     showImage.deactivateUnitSelect();
         if (centre!=null) createPixel2user(); 
  	     repaint();
	    }
     else
     // Rechercher et afficher les pixels points,coordonnees 
     if (e.getX()<imgWidth && e.getY()<imgHeight)
      {float x = e.getX()/scale, y = e.getY()/scale;
       // Reported values are unscaled; for example, panel x 260 at scale 1.3 is about 200.
       showImage.printMessage("Pixel : ("+String.valueOf(x)+","+String.valueOf(y)+")   ");
       Point2D.Float P = new Point2D.Float(x,y), U = new Point2D.Float();
       pixelPointList.add(P); // Nouveau point pixels sélectionné  
       // Uses the current transform, so earlier points are not recomputed after a recalibration.
       pixel2user.transform(P,U); // Calcul coordonnees
       userPointList.add(U);
       showImage.printMessage("Coordonnées : ("+String.valueOf(U.x)+","+String.valueOf(U.y)+")\n");
       pointColorList.add(strokeColor);
       repaint();
      }
	}

   /**
    * Only the first press in rectangle mode sets the anchor. The press position is always kept for
    * cursor resizing.
    */
   public void mousePressed(MouseEvent e)
   {if (rectangleSelectActive && !point1rectSelected) // Sélection 1er point d'un 'rectangle'
    {point1rect = new Point2D.Float(e.getX()/scale,e.getY()/scale);
     point1rectSelected=true;
     xrect = e.getX(); yrect = e.getY();
    }
    xPressed = e.getX(); yPressed = e.getY(); // Centre du cercle pour le mouseDragged
   }
     
   /**
    * Clamps the release to the last displayed pixel; for example, with imgWidth 400, x 450 becomes
    * 399. setFrameFromDiagonal orders the corners, so stored frames have non-negative size
    * whichever way the drag or the transform went.
    */
   public void mouseReleased(MouseEvent e)
   {if (point1rectSelected) // Sélection 2eme point d'un 'rectangle'
     {int x = e.getX(); if (x>=imgWidth) x = imgWidth-1;
      int y = e.getY(); if (y>=imgHeight) y = imgHeight-1;
      point2rect = new Point2D.Float(x/scale,y/scale);
      point1rectSelected=false;
      showImage.deactivateRectangleSelect();
      Rectangle2D.Float pixelRect = new Rectangle2D.Float();
      pixelRect.setFrameFromDiagonal(point1rect,point2rect);
      pixelRectangleList.add(pixelRect);  // Nouveau rectangle sélectionné      
      Point2D.Float P1 = new Point2D.Float(); pixel2user.transform(point1rect,P1);
      Point2D.Float P2 = new Point2D.Float(); pixel2user.transform(point2rect,P2);
      Rectangle2D.Float userRect = new Rectangle2D.Float();
      userRect.setFrameFromDiagonal(P1,P2);
      userRectangleList.add(userRect);
      showImage.printMessage("Rectangle Pixels : ("+String.valueOf(pixelRect.x)
                                         +","+String.valueOf(pixelRect.y)
                                         +","+String.valueOf(pixelRect.width)
                                         +","+String.valueOf(pixelRect.height)
                                         +")  ");
      showImage.printMessage("Coordonnées : ("+String.valueOf(userRect.x)
                                         +","+String.valueOf(userRect.y)
                                         +","+String.valueOf(userRect.width)
                                         +","+String.valueOf(userRect.height)
                                         +")\n");
      // repaint only schedules painting on the event thread, so the colour added below is in place
      // in time.
      repaint();
      rectangleSelectActive=false; point1rectSelected=false;
      rectangleColorList.add(strokeColor);
     }
   }
   public void mouseEntered(MouseEvent e){}
   public void mouseExited(MouseEvent e){}
   
   /**
    * Otherwise the drag distance from the press point becomes the cursor radius: a press at
    * (10,10) dragged to (13,14) gives 5.
    */
   public void mouseDragged(MouseEvent e)
   {if (point1rectSelected)
     {int x = e.getX(); if (x>=imgWidth) x = imgWidth-1;
      int y = e.getY(); if (y>=imgHeight) y = imgHeight-1;
      wrect = x-xrect; hrect = y-yrect;
      repaint();
     }
     else
      {int dx = e.getX()-xPressed;
       int dy = e.getY()-yPressed;
       circleCursorRadius = (int)Math.sqrt(dx*dx+dy*dy);
       repaint();    
      }     
   }
   
   
   /**
    * Each move repaints the whole panel.
    */
   public void mouseMoved(MouseEvent e)
   {xCursor=e.getX(); yCursor=e.getY(); repaint(); }
  
     
}
