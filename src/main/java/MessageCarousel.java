import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Canvas menu that shows one item at a time, cycled with left and right keys
 */
public final class MessageCarousel extends Canvas
{

   private Image background;
   private Image title;

   private int backgroundColor = 0x00000000;
   private int barColor = 0x00000000;
   private int fontColor = 0x00FFFFFF;

   private Vector menuItems = new Vector();
   private CommandListener selectListener;

   private Font font;
   private int barHeight;

   private int index = 0; // start with first item selected

   /**
    * Creates a new instance of MessageCarousel
    */
   public MessageCarousel()
   {

      this.font = Font.getDefaultFont();

      // Adds 6 pixels of padding to the bar; the text is drawn 3 pixels below its top, leaving 3
      // above and below.
      this.barHeight = font.getHeight()+6;

   }

   /**
    * Set menu background image
    */
   public final void setBackgroundImage(Image background)
   {
      this.background = background;
   }

   /**
    * Set title image
    */
   public final void setTitleImage(Image title)
   {

      this.title = title;

   }

   protected final void paint(Graphics g)
   {

      // first background image or color
      if(this.background != null)
      {
         // Tiles the background image across the whole canvas.
         for(int i=0; i < this.getWidth(); i+=this.background.getWidth())
         {
            for(int j=0; j < this.getHeight(); j+=this.background.getHeight())
               g.drawImage(this.background, i, j, Graphics.TOP|Graphics.LEFT);
         }
      }
      else
      {
         g.setColor(backgroundColor);
         g.fillRect(0, 0, getWidth(), getHeight());
      }
      // next title image if available
      if(title != null)
      {
         // if we have room for image, center it
         boolean drawMiddle = this.getHeight() > title.getHeight();
         // A title taller than the canvas is bottom-anchored half a bar height above the bottom
         // edge instead of centered.
         g.drawImage(title, this.getWidth()/2,
                     drawMiddle ? this.getHeight()/2 : this.getHeight() - this.barHeight/2,
                     Graphics.HCENTER | (drawMiddle ? Graphics.VCENTER : Graphics.BOTTOM));
      }
      // now draw menu items if any
      if(menuItems.size() > 0)
      {
         g.setColor(barColor);
         g.fillRect(0, getHeight() - barHeight, getWidth(), barHeight);
         g.setColor(fontColor);
         // index stays within range because items are only added or replaced, never removed.
         g.drawString((String)menuItems.elementAt(index), getWidth()/2, getHeight() - barHeight+3, Graphics.HCENTER | Graphics.TOP);
         // draw arrows
         if(menuItems.size() > 1)
         {
            // The arrows appear only when there is more than one item to cycle through.
            g.drawString("<", 2, getHeight() - barHeight+3, Graphics.LEFT | Graphics.TOP);
            g.drawString(">", getWidth()-2, getHeight() - barHeight+3, Graphics.RIGHT | Graphics.TOP);
         }
      }

   }
   
   protected final void keyPressed(int keyCode)
   {

      // on select, dispatch a command
      if(getGameAction(keyCode) == Canvas.FIRE ||
         keyCode == Canvas.KEY_NUM5 ||
         "OK".equals(getKeyName(keyCode)))
      {
         // The listener must be set with setCommandListener before a select key is pressed.
         selectListener.commandAction(List.SELECT_COMMAND, this);
      }
      // left key
      else if(getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
      {
         // Moving left from the first item wraps to the last one.
         index--;
         if(index < 0)
            index = Math.max(0, this.menuItems.size()-1);
         repaint();
      }
      // right key
      else if(getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
      {
         index++;
         // Moving right from the last item wraps to the first one.
         if(index >= this.menuItems.size())
            index = 0;
         repaint();
      }

   }

   /**
    * Adds a message to the menu items
    *
    * @param msg       the message
    */
   public final void addMessage(String msg)
   {

      this.menuItems.addElement(msg);
      
      repaint();

   }

   /**
    * Replaces the message at the given index
    */
   public final void setMessage(int index, String text)
   {

       // The selected index is left unchanged, so a replaced item stays selected.
       this.menuItems.setElementAt(text, index);
       
       repaint();

   }
    
   /**
    * Returns the selected message index
    */
   public final int getIndex()
   {    
       return this.index;
   }

   public final String getMessage(int index)
   {

      return (String)menuItems.elementAt(index);

   }

   public final int getCount()
   {
      return this.menuItems.size();
   }
   
   public final void setCommandListener(CommandListener cl)
   {

      this.selectListener = cl;
      // the soft keys reach the same listener
      super.setCommandListener(cl);

   }

   
}
