/*
 * Forwards each mouse click on the components it listens to into ShowImage's buttonBarClick.
 */
package melnenor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ButtonBarListener extends MouseAdapter
{
    private ShowImage show;
    
    public ButtonBarListener(ShowImage s){show=s;}
       
    public void mouseClicked(MouseEvent e){ show.buttonBarClick(e);}
    
}
