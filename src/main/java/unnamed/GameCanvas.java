package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class represents the base UI widget that draws the screen.
 */

public final class GameCanvas extends Canvas implements ViewHost {

    /**
     * Maps key codes to their game actions, both as strings.
     */
    private String[][] keyMap;

    public ContentController app;

    /**
     * The list of all drawables added, ordered by depth.
     */
    private Vector drawables;

    /**
     * The focus group: choice widgets and listener tables,
     * the most recently used one last.
     */
    private Vector focusables;

    /**
     * The actions that can be focused and fired with the keys.
     */
    private Vector menuItems;

    /**
     * Holds the listeners of each physical key that
     * triggers an action, in the format of key|Vector.
     */
    private Hashtable keyListeners;

    /**
     * Holds the listeners per string key, in the format
     * of key|Vector
     */
    private Hashtable stringListeners;

    /**
     * The listeners of each of the 4 slots.
     */
    private Vector slotListeners[];

    /**
     * The menu item that has the cursor focus, -1 for none.
     */
    private int focusIndex;

    /**
     * The pixel offset of the paint result that
     * is translated to the right for menus etc.
     */
    protected int offsetX;

    /**
     * The pixel offset of the paint result that
     * is translated to the bottom for menus etc.
     */
    protected int offsetY;

    /**
     * The Widget that has the focus.
     */
    protected Widget focusedWidget;

    /**
     * The tiled background image.
     */
    private Image background;

    /**
     * Tile size of the background image, set only when an image was loaded.
     */
    private int tileWidth;
    private int tileHeight;

    /**
     * Guards the drawables list while painting.
     */
    private static final Object drawLock = new Object();
    /**
     * True once the pointer moved, or when it was held longer than 400 ms before release.
     */
    private boolean dragged;

    /**
     * These values used for detecting pointer dragging
     */
    private long pressTime;

    /**
     * The last pointer position.
     */
    protected int pointerX;
    protected int pointerY;

    /**
     * Receives every key and pointer event of this canvas; reset stops it.
     */
    private KeyPressThread eventQueue = new KeyPressThread(this);

    /**
     * The main implicit UI class constructor.
     *
     * @param context The client application reference for parameters, events and rendering.
     */
    public GameCanvas(ContentController context) {
        this.app = context;
    }

    /**
     * Allocates the collections used for this gameworld.
     */
    protected final void initCollections() {
        drawables = new Vector(10);
        focusables = new Vector(4);
        menuItems = new Vector(4);
        keyListeners = new Hashtable(4);
        stringListeners = new Hashtable(2);
        slotListeners = new Vector[4];
        keyMap = new String[4][2];
        // Each row holds the device key code and its game action, both as strings, in the order
        // UP, DOWN, LEFT, RIGHT. getKeyCode depends on the canvas, so this is filled here and not
        // in a static table.
        keyMap[0][0] = String.valueOf(getKeyCode(Canvas.UP));
        keyMap[0][1] = String.valueOf(Canvas.UP);
        keyMap[1][0] = String.valueOf(getKeyCode(Canvas.DOWN));
        keyMap[1][1] = String.valueOf(Canvas.DOWN);
        keyMap[2][0] = String.valueOf(getKeyCode(Canvas.LEFT));
        keyMap[2][1] = String.valueOf(Canvas.LEFT);
        keyMap[3][0] = String.valueOf(getKeyCode(Canvas.RIGHT));
        keyMap[3][1] = String.valueOf(Canvas.RIGHT);
        // -1 means no menu item has the focus.
        focusIndex = -1;
        offsetX = offsetY = 0;
    }

    // inherits javadoc
    public final int toScreenX(int x) {
        // Content to screen: x 10 with offsetX 20 gives 30.
        return (x + offsetX);
    }

    // inherits javadoc
    public final int toScreenY(int y) {
        return (y + offsetY);
    }

    /**
     * Paints the real content to the visible screen.
     */
    protected final void paint(Graphics g) {
        final int width = getWidth();
        final int height = getHeight();
        g.setColor(app.backgroundColor);
        // The extra pixel covers the last column and row.
        g.fillRect(0, 0, width + 1, height + 1);
        // While busy, the application paints the whole content and the background and drawables
        // are skipped.
        if (app.busy) {
            app.paintScreen(g);
        } else {
            if (background != null) {
                // Tiles start at 0,0 and repeat until the size is covered; the last tile in each
                // direction may be cut off.
                for (int col = 0; col < width; col += tileWidth) {
                    for (int row = 0; row < height; row += tileHeight) {
                        g.drawImage(background, col, row, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            // Only positive offsets are applied, and they are undone below so the command set
            // paints in screen coordinates.
            if (offsetX > 0 || offsetY > 0) {
                g.translate(offsetX, offsetY);
            }
            // The lock is static, so it is shared by all canvases; addItem, removeItem and reset
            // hold it while changing the list.
            synchronized (drawLock) {
                for (int i = 0, total = drawables.size(); i < total; ++i) {
                    ((Widget) drawables.elementAt(i)).paint(g);
                }
            }
            if (offsetX > 0 || offsetY > 0) {
                g.translate(-offsetX, -offsetY);
            }
        }
        // Commands are painted last, above the content.
        app.commandSet.paint(g);
    }

    /**
     * Fires about the press event to the touched drawable
     * for dispatching into the wanted actions.
     *
     * @param x The x distance from items and containers left upper corner in pixels.
     * @param y The y distance from items and containers left upper corner in pixels.
     */
    public final void pointerPressed(final int x, final int y) {
        this.pointerX = x;
        this.pointerY = y;
        // The press time lets pointerReleased treat a long press as a drag.
        pressTime = System.currentTimeMillis();
        dragged = false;
        // Pointer events are posted as type 1 with 0 for press, 2 for drag and 1 for release; key
        // presses use type 0 with the key code.
        KeyPressThread.post(eventQueue, 1, 0, x, y);
        app.getSysVariableResolver().notifyListeners("SysScreenPointer");
    }

    /**
     * Updates the shared holders, sets the dragged flag to true
     * and posts the drag event.
     *
     * @param x The x distance from items and containers left upper corner
     *          in pixels that were dragged.
     * @param y The y distance from items and containers left upper corner
     *          in pixels that were dragged.
     */
    public final void pointerDragged(final int x, final int y) {
        this.pointerX = x;
        this.pointerY = y;
        dragged = true;
        KeyPressThread.post(eventQueue, 1, 2, x, y);
        app.getSysVariableResolver().notifyListeners("SysScreenPointer");
    }

    /**
     * Updates the shared holders, marks a long press as dragged
     * and posts the release event.
     *
     * @param x The x distance from items and containers left upper corner
     *          in pixels that was released.
     * @param y The y distance from items and containers left upper corner
     *          in pixels that was released.
     */
    public final void pointerReleased(final int x, final int y) {
        this.pointerX = x;
        this.pointerY = y;
        // Pressed at 1000 ms and released at 1450 ms without moving gives 450 > 400, so dragged is
        // true.
        dragged = (dragged || (System.currentTimeMillis() - pressTime) > 400);
        KeyPressThread.post(eventQueue, 1, 1, x, y);
    }

    /**
     * Repeats the press if the key is still the pressed one.
     *
     * @param keyCode The code the represents the button pressed.
     */
    public final void keyRepeated(int keyCode) {
        // A repeat is only turned into a press while the event queue still holds this key code.
        if (KeyPressThread.getKeyCode(eventQueue) == keyCode) {
            keyPressed(keyCode);
        }
    }

    /**
     * Resets the currently pressed key code.
     */
    public final void keyReleased(int k) {
        // Any released key clears the held code, whichever key it was.
        KeyPressThread.clearKeyCode(eventQueue, 0);
    }

    /**
     * Posts the pressed key for handling.
     *
     * @param k The code the represents the button pressed.
     */
    public final void keyPressed(int k) {
        try {
            KeyPressThread.post(eventQueue, 0, k, 0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // inherits javadoc
    public final void scrollHorizontal(int dx) {
    }

    // inherits javadoc
    public final void scrollVertical(int dy) {

    }

    // inherits javadoc
    public final void removeItem(Screen screen, int x, int y, int width, int height) {
        synchronized (drawLock) {
            drawables.removeElement(screen);
            // The +1 matches the inclusive width and height used by setClip.
            repaint(offsetX + x, offsetY + y, width + 1, height + 1);
        }
    }

    // inherits javadoc
    public final void repaintArea(int x, int y, int width, int height) {
        repaint(offsetX + x, offsetY + y, width, height);
    }

    // inherits javadoc
    public final void setClip(Graphics g, int[] area) {
        int localx = area[0];
        int localy = area[1];
        if (localx < 0) localx = 0;
        if (localy < 0) localy = 0;
        // Widths are inclusive. For area {90, 0, 19, 9} with contentWidth 100, localw 20 ends at
        // 110, so it is cut by 10 to 10 and the clip covers 90 to 99.
        int localw = area[2] + 1;
        int localh = area[3] + 1;
        if (app.contentWidth < localx + localw) {
            localw -= (localx + localw) - app.contentWidth;
        }
        if (app.contentHeight < localy + localh) {
            localh -= (localy + localh) - app.contentHeight;
        }
        g.setClip(localx, localy, localw, localh);
    }

    // inherits javadoc
    public final boolean hasItem(Screen item) {
        return drawables.contains(item);
    }

    // inherits javadoc
    public final void addItem(Widget item, int time) {
        if (item != null) {
            int count;
            synchronized (drawLock) {
            // Inserted after the last drawable with a depth no greater than its own. Depths [1, 3,
            // 5] with a new 3 give [1, 3, new 3, 5], so equal depths paint in insertion order,
            // later ones on top.
            if ((count = drawables.size()) != 0) {
                // keeps the drawables ordered by the depth value at index 4 of the area
                int[] childBounds = item.getApp().getBounds().getValues();
                for (int i = count - 1; i >= 0; i--) {
                    if (childBounds[4] >= ((Screen) drawables.elementAt(i)).getApp().getBounds().getValues()[4]) {
                        drawables.insertElementAt(item, i + 1);
                        break;
                    } else if (i == 0) {
                        drawables.insertElementAt(item, 0);
                        break;
                    }
                }
            } else {
                drawables.addElement(item);
            }
            }
            // Attached outside the lock, after it is already in the list.
            item.attachTo(this, time);
        }
    }

    /**
     * Updates the wrapping state of a focus group member and,
     * when set, moves it to the end of the focus group.
     *
     * @param widget The member the state of which is changed.
     * @param add    Whether the member is moved to the end.
     */
    protected final void updateFocus(ChoiceGroup widget, boolean add) {
        if (focusables.contains(widget)) {
            int memberCount;
            if ((memberCount = focusables.size()) > 1) {
                // Moving only happens for add, with more than one member, and when the widget is
                // not already last.
                if (add && focusables.elementAt(memberCount - 1) != widget) {
                    focusables.removeElement(widget);
                    focusables.addElement(widget);
                }
            }
            // Only members of the focus group get their state changed.
            widget.setFocused(add);
        }
    }

    /**
     * Adds a member to the focus group, only once.
     *
     * @param member The widget that is added.
     */
    protected final void addFocusable(ChoiceGroup member) {
        if (!focusables.contains(member)) {
            focusables.addElement(member);
        }
    }

    /**
     * Removes a member from the focus group.
     *
     * @param member The widget that is removed.
     */
    protected final void removeFocusable(ChoiceGroup member) {
        focusables.removeElement(member);
    }

    /**
     * Adds an action to a collection for selection
     * when physical keys are used.
     *
     * @param action The opcodes that are called when fired.
     */
    protected final void addMenuItem(ExecInterval action) {
        // Focus moves through the actions in the order they were added.
        menuItems.addElement(action);
    }

    /**
     * Removes an action, keeping the focus index in step.
     *
     * @param action The opcodes that are called when fired.
     */
    protected final void removeMenuItem(ExecInterval action) {
        if (focusIndex != -1) {
            int i;
            // With items [a, b, c] and focus on c at 2, removing a gives focus 1, still on c;
            // removing the focused item clears the focus.
            if ((i = menuItems.indexOf(action)) == focusIndex) {
                focusIndex = -1;
            } else if (i != -1 && i < focusIndex) {
                focusIndex--;
            }
        }
        menuItems.removeElement(action);
        if (menuItems.isEmpty()) {
            focusIndex = -1;
        }
    }

    /**
     * Does the circular rolling of ops.
     */
    private void moveFocus(boolean moveDown) {
        // The cycle includes "none": with 3 items moving down goes -1, 0, 1, 2, -1 and moving up
        // goes -1, 2, 1, 0, -1. The old item releases its media before the new one acquires.
        if (focusIndex != -1) {
            ((ExecInterval) menuItems.elementAt(focusIndex)).releaseMedia();
        }
        if (moveDown) {
            focusIndex++;
        } else {
            if (focusIndex == -1) {
                focusIndex = menuItems.size() - 1;
            } else {
                focusIndex--;
            }
        }
        if (focusIndex >= menuItems.size()) {
            focusIndex = -1;
        } else if (focusIndex >= 0) {
            ((ExecInterval) menuItems.elementAt(focusIndex)).acquireMedia();
        }
    }

    /**
     * Clears all collections and stops the event queue.
     */
    protected final void reset() {
        synchronized (drawLock) {
            drawables.removeAllElements();
        }
        focusables.removeAllElements();
        menuItems.removeAllElements();
        stringListeners.clear();
        Enumeration all = keyListeners.elements();
        while (all.hasMoreElements()) {
            ((Vector) all.nextElement()).removeAllElements();
        }
        keyListeners.clear();
        if (slotListeners != null) {
            // After this slotListeners is null, so initCollections must run again before slot
            // listeners are added.
            for (int i = 0; i < 4; i++) {
                if (slotListeners[i] != null) {
                    slotListeners[i].removeAllElements();
                    slotListeners[i] = null;
                }
            }
            slotListeners = null;
        }
        KeyPressThread.stopThread(eventQueue);
    }

    /**
     * Adds a listener of a slot change event.
     *
     * @param slotIndex The index position of the slot that was changed.
     * @param listener  The listener that must be invoked.
     */
    protected final void addSlotListener(int slotIndex, Object listener) {
        // Indexes outside 0 to 3 are ignored.
        if (slotIndex >= 0 && slotIndex < 4) {
            if (slotListeners[slotIndex] == null) {
                slotListeners[slotIndex] = new Vector();
            }
            slotListeners[slotIndex].addElement(listener);
        }
    }

    /**
     * Removes a listener of a slot change event.
     *
     * @param slotIndex The index position of the slot that was changed.
     * @param listener  The listener that must be deleted.
     */
    protected final void removeSlotListener(int slotIndex, Object listener) {
        if (slotIndex >= 0 && slotIndex < 4) {
            if (slotListeners[slotIndex] != null) {
                slotListeners[slotIndex].removeElement(listener);
            }
        }
    }

    /**
     * This method removes the manager as a listener of a physical
     * key events for the specified list of keys.
     *
     * @param keys     A list of keys that are supposed to be bound to an opcode.
     * @param listener The listener that must be deleted.
     */
    protected final void removeKeyListener(Vector keys, Object listener) {
        int len = keys.size();
        for (int i = 0; i < len; i++) {
            String key = (String) keys.elementAt(i);
            Vector listeners = null;
            if ((listeners = (Vector) keyListeners.get(key)) != null) {
                if (listeners.contains(listener)) {
                    listeners.removeElement(listener);
                }
            }
            // A soft key gives the commands back once it has no listeners left.
            if (key.equals("-6") ||
                    key.equals("-7")) {
                if (listeners == null || listeners.size() == 0) {
                    app.setCommandsEnabled(true);
                }
            }
        }
    }

    public final void removeStringListener(String stringKey, Object listener) {
        Vector listeners = null;
        if ((listeners = (Vector) stringListeners.get(stringKey)) != null) {
            if (listeners.contains(listener)) {
                listeners.removeElement(listener);
            }
        }
    }

    public final void addStringListener(String stringKey, Object listener) {
        Vector listeners = null;
        if ((listeners = (Vector) stringListeners.get(stringKey)) == null) {
            listeners = new Vector();
            stringListeners.put(stringKey, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
        // The whole table joins the focus group as one member and is moved to the end as the most
        // recently used.
        if (!focusables.contains(stringListeners)) {
            focusables.addElement(stringListeners);
        } else if (focusables.lastElement() != stringListeners) {
            focusables.removeElement(stringListeners);
            focusables.addElement(stringListeners);
        }
    }

    /**
     * This method adds the producing opcode as a listener of
     * a physical key events for the specified list of keys.
     * Binding a soft key disables the commands.
     *
     * @param keys   A list of keys that are supposed to be bound to an opcode.
     * @param action The action that must be induced.
     */
    protected final void addKeyListener(Vector keys, ExecInterval action) {
        int len = keys.size();
        for (int i = 0; i < len; i++) {
            String key = (String) keys.elementAt(i);
            Vector listeners = null;
            if ((listeners = (Vector) keyListeners.get(key)) == null) {
                listeners = new Vector();
                keyListeners.put(key, listeners);
            }
            if (!listeners.contains(action)) {
                listeners.addElement(action);
            }
            // Binding either soft key takes the commands away so the key reaches the listeners.
            if (key.equals("-6") ||
                    key.equals("-7")) {
                app.setCommandsEnabled(false);
            }
        }
        // Like the string table, the key table is a single focus group member moved to the end on
        // each use.
        if (!focusables.contains(keyListeners)) {
            focusables.addElement(keyListeners);
        } else if (focusables.lastElement() != keyListeners) {
            focusables.removeElement(keyListeners);
            focusables.addElement(keyListeners);
        }
    }

    /**
     * Loads the tiled background image, from the resource bytes
     * while loading, else from the image cache.
     *
     * @param source The path relative to the resource or resource number in case of loading phase.
     */
    final void loadImage(String source) {
        if (source != null && !source.equals("")) {
            // While loading, the source is a resource number; a non-number or missing resource
            // leaves the background unchanged.
            if (Screen.loading) {
                try {
                    int resno = Integer.parseInt(source);
                    byte[] b = null;
                    if ((b = app.getResourceBytes(resno, false)) != null) {
                        ByteArrayInputStream dis = new ByteArrayInputStream(b);
                        background = Image.createImage(dis);
                        dis.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                background = ImageCache.loadImage(source);
            }
            // A failed load keeps the old tile size; null or empty sources change nothing.
            if (background != null) {
                tileWidth = background.getWidth();
                tileHeight = background.getHeight();
            }
        }
    }

    // disable interface methods
    public final GameCanvas getCanvas() {
        return this;
    }

    public final boolean isRoot() {
        return true;
    }

    public final int[] getBounds() {
        // The root covers the content area from 0,0 and never scrolls.
        return new int[] {0, 0, app.contentWidth, app.contentHeight};
    }

    public final int getScrollX() {
        return 0;
    }

    public final int getScrollY() {
        return 0;
    }

    /**
     * Used by UI drag effects for click dispatching in event system.
     *
     * @param device The owning canvas object (this)
     * @return True if the pointer was dragged or held long.
     */
    static boolean wasDragged(GameCanvas device) {
        return device.dragged;
    }

    /**
     * The key name for dispatching in the string based listeners table.
     *
     * @param device The owning canvas object (this)
     * @param code   The number of the key pressed
     * @param gameAction The game action of the key; soft keys are mapped only for 0.
     * @return The String object representation of key that was pressed.
     */
    static String keyName(GameCanvas device, int code, int gameAction) {
        String name = null;
        // Code -21 with game action 0 gives "-6"; with any other game action it stays "-21".
        if (gameAction == 0) {
            // both soft key code sets map to -6 / -7
            switch (code) {
                case -21:
                case -6:
                    name = String.valueOf(-6);
                    break;
                case -22:
                case -7:
                    name = String.valueOf(-7);
                    break;
            }
        }
        if (name == null) {
            name = String.valueOf(code);
        }
        return name;
    }

    /**
     * Used for menu dispatching and rendering.
     *
     * @param device The owning canvas object (this)
     * @return The actions that can be focused.
     */
    static Vector getMenuItems(GameCanvas device) {
        return device.menuItems;
    }

    /**
     * Used for menu dispatching and rendering.
     *
     * @param device The owning canvas object (this)
     * @return The focus group.
     */
    static Vector getFocusables(GameCanvas device) {
        return device.focusables;
    }

    /**
     * Used for physical key dispatching in the world.
     *
     * @param device The owning canvas object (this)
     * @return The java object that holds the bound listeners for mapped keys.
     */
    static Hashtable getKeyListeners(GameCanvas device) {
        return device.keyListeners;
    }

    /**
     * Used for string key dispatching in the world.
     *
     * @param device The owning canvas object (this)
     * @return The java object that holds the bound listeners for string keys.
     */
    static Hashtable getStringListeners(GameCanvas device) {
        return device.stringListeners;
    }

    /**
     * Used by event system for managing key event's actions.
     *
     * @param device The owning canvas object (this)
     * @param action The game action defined in Canvas as constants.
     * @return True if the action was not handled here.
     */
    static boolean handleAction(GameCanvas device, int action) {
        boolean unhandled = true;
        switch (action) {
            case DOWN:
            case RIGHT:
                device.moveFocus(true);
                unhandled = false;
                break;
            case UP:
            case LEFT:
                device.moveFocus(false);
                unhandled = false;
                break;
            case FIRE:
                // FIRE without a focused item is reported as unhandled.
                if (device.focusIndex >= 0) {
                    ((ExecInterval) device.menuItems.elementAt(device.focusIndex)).runOpcodes(0);
                    unhandled = false;
                }
                break;
        }
        return unhandled;
    }


    /**
     * Used by world to manage and dispatch actions on slot events.
     *
     * @param device The owning canvas object (this)
     * @return The listeners of each slot.
     */
    static Vector[] getSlotListeners(GameCanvas device) {
        return device.slotListeners;
    }

    /**
     * Used by world to map key codes to game actions.
     *
     * @param device The owning canvas object (this)
     * @return The key codes with their game actions.
     */
    static String[][] getKeyMap(GameCanvas device) {
        return device.keyMap;
    }
 

}
