/*
 * Opens a 600 by 600 window titled Aide that shows a read-only HTML help page loaded from the
 * classpath.
 */
package melnenor;

import java.io.IOException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JTextPane;

public class HelpFrame extends JFrame
{
    protected JTextPane helpText;
    
    public HelpFrame()
    {
        setSize(600,600);
        setTitle("Aide");
        
        helpText = new JTextPane();
        helpText.setEditable(false);
        
        URL helpURL = getClass().getResource("/html/ShowImageHelp.html");
        // A missing resource or a load failure leaves the pane empty.
        if (helpURL != null) 
          try{helpText.setPage(helpURL);}
          catch(IOException e){}
        
        add(helpText);    
    }
    
}
