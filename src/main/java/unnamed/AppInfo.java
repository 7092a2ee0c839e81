package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The command menu of a content, drawn on the full screen canvas. The left soft key
 * opens the menu, the arrows choose a command, FIRE or the left soft key runs it and the
 * right soft key closes the menu. While the menu is closed the right soft key goes back.
 */
public final class AppInfo
{
    public String backCmdName = "Back";
    public String exitCmdName = "Exit";
    public String prevDocCmdName = "Previous";
    
    protected final String exitCommandId = "exit_cmd_id";
    protected final String backCommandId = "back_cmd_id";
    protected final String prevDocCommandId = "prev_doc_cmd_id";
    
    /**
     * Compared with the raw key code, not a game action.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    
    private ContentController controller;
    private Vector commands = new Vector(3);
    private boolean enabled = true;
    private boolean menuOpen;
    private int selected;

    public AppInfo()
    {
        new StringLoader().loadAppStrings(this);
    }

    protected final void setLoadingText(String text)
    {
        Screen.loadingText = text;
    }

    protected final void attach(ContentController controller)
    {
        this.controller = controller;
    }

    protected final synchronized void addCommand(String id)
    {
        // A command already present is not added twice.
        if (!commands.contains(id))
        {
            commands.addElement(id);
            controller.canvas.repaint();
        }
    }

    protected final synchronized void removeCommand(String id)
    {
        commands.removeElement(id);
        // The menu closes so that selected can't point past the shortened list.
        menuOpen = false;
        controller.canvas.repaint();
    }

    /**
     * Shows or hides the menu; the content binds the soft keys while it is hidden.
     */
    protected final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        menuOpen = false;
        controller.canvas.repaint();
    }

    /**
     * Handles the soft keys and, while the menu is open, every key.
     *
     * @return True if the key was consumed by the menu
     */
    protected final boolean handleKey(int key, int gameAction)
    {
        String id = null;
        boolean back = false;
        
        synchronized (this)
        {
            // With the menu hidden or empty, every key goes to the content.
            if (!enabled || commands.isEmpty())
            {
                return false;
            }
            
            if (!menuOpen)
            {
                // With the menu closed, the right soft key means Back even when no back command is
                // in the list.
                if (key == RIGHT_SOFT_KEY)
                {
                    back = true;
                }
                else if (key != LEFT_SOFT_KEY)
                {
                    return false;
                }
                else
                {
                    menuOpen = true;
                    selected = 0;
                }
            }
            else if (key == RIGHT_SOFT_KEY)
            {
                menuOpen = false;
            }
            else if (key == LEFT_SOFT_KEY || gameAction == Canvas.FIRE)
            {
                menuOpen = false;
                id = (String) commands.elementAt(selected);
            }
            else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN)
            {
                int count = commands.size();
                // UP adds count - 1, which steps back with wrap-around: count 3, selected 0 goes
                // to 2.
                selected = (selected + (gameAction == Canvas.UP ? count - 1 : 1)) % count;
            }
        }
        
        // The command runs after the lock is released, so other threads calling the synchronized
        // methods don't wait on it.
        controller.canvas.repaint();
        
        if (back)
        {
            // the right soft key goes back, or tells that there is nothing to go back to
            controller.commandAction(new Command(backCmdName, Command.BACK, 1), controller.canvas);
        }
        else if (id != null)
        {
            controller.onActionId(id);
        }
        
        // While the menu is open, every key is consumed, even one that does nothing.
        return true;
    }

    protected final boolean isMenuOpen()
    {
        return menuOpen;
    }

    /**
     * Runs the command tapped in the open menu, or closes it on a tap elsewhere.
     */
    protected final void handlePointer(int type, int x, int y)
    {
        // Only events of type 1 are handled; others leave the menu as it is.
        if (type == 1)
        {
            // Division rounds toward zero, so a tap just above the menu would give 0; the y check
            // below rejects it.
            int index = (y - menuTop()) / (ContentController.fontHeight + 2);
            String id = null;
            
            synchronized (this)
            {
                menuOpen = false;
                
                // A tap on the bar row gives index == size and only closes the menu.
                if (y >= menuTop() && index < commands.size())
                {
                    id = (String) commands.elementAt(index);
                }
            }
            
            controller.canvas.repaint();
            
            if (id != null)
            {
                controller.onActionId(id);
            }
        }
    }

    protected final synchronized void paint(Graphics g)
    {
        if (!enabled || commands.isEmpty())
        {
            return;
        }
        
        // A row is the font height plus 2 pixels; the bar is the bottom row.
        int lineHeight = ContentController.fontHeight + 2;
        int width = controller.screenWidth;
        int barY = controller.screenHeight - lineHeight;
        g.setFont(ContentController.font);
        
        if (menuOpen)
        {
            int y = menuTop();
            g.setColor(0xEEEEEE);
            g.fillRect(0, y, width, lineHeight * commands.size());
            
            for (int i = 0; i < commands.size(); i++, y += lineHeight)
            {
                if (i == selected)
                {
                    g.setColor(0x666600);
                    g.fillRect(0, y, width, lineHeight);
                }
                g.setColor(i == selected ? 0xFFFFFF : 0x000000);
                g.drawString(getLabel((String) commands.elementAt(i)), 2, y + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        g.setColor(0x000000);
        g.fillRect(0, barY, width, lineHeight);
        g.setColor(0xFFFFFF);
        g.drawString(menuOpen ? "Select" : "Menu", 2, barY + 1, Graphics.TOP | Graphics.LEFT);
        
        // The right label is drawn only when the right soft key does something visible.
        if (menuOpen || commands.contains(backCommandId))
        {
            g.drawString(menuOpen ? "Close" : backCmdName, width - 2, barY + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private int menuTop()
    {
        // The menu sits on top of the bar, size + 1 rows above the bottom. Example: height 320,
        // font 16 and 3 commands give 248.
        return controller.screenHeight - (commands.size() + 1) * (ContentController.fontHeight + 2);
    }

    private String getLabel(String id)
    {
        if (id.equals(exitCommandId))
        {
            return exitCmdName;
        }
        else if (id.equals(backCommandId))
        {
            return backCmdName;
        }
        
        // Any other id is labelled as the previous document.
        return prevDocCmdName;
    }
}
