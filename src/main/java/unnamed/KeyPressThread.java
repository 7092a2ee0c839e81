/*
 * Queues key and pointer events for a GameCanvas and handles them on a worker thread, in the order
 * they were posted. post appends {kind, code, x, y} and either starts the thread or wakes it. run
 * takes one event at a time while holding the monitor, but dispatches it after letting go. Key
 * events go first to the command set, then the focused widget, then the menu or the focusables
 * stack. Pointer events go to the menu, or else through dispatchPointer. stopThread empties the
 * queue and ends the loop, and a later post starts a new thread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

final class KeyPressThread implements Runnable {

    KeyPressThread(GameCanvas canvas) {
        owner = canvas;
        running = false;
    }

    public final void run() {
        // The loop only ends once running is false.
        do {
            if(!running)
                break;
            try {
                // the next event posted, in order
                int[] event;
                synchronized(this) {
                    // The wait sits inside a while loop because both post and stopThread call
                    // notifyAll, so the condition has to be checked again after waking.
                    while(running && events.isEmpty())
                        wait();
                    // Here stopThread woke the thread; events still queued were already cleared
                    // there.
                    if(!running)
                        break;
                    event = (int[])events.elementAt(0);
                    events.removeElementAt(0);
                }
                // These fields are written outside the lock and keep the data of the latest event
                // handled.
                eventType = event[0];
                eventX = event[2];
                eventY = event[3];
                switch(eventType) {
                default:
                    break;

                // key event
                case 0: {
                    int keyCode = event[1];
                    int gameAction = owner.getGameAction(keyCode);
                    String codeName = GameCanvas.keyName(owner, keyCode, gameAction);
                    // The command set sees the key first. While the app is busy, nothing else gets
                    // the key.
                    if(!owner.app.commandSet.handleKey(keyCode, gameAction) && !owner.app.busy) {
                        // digit keys share the code -100
                        int keyIndex = keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9 ? gameAction : -100;
                        String actionName = String.valueOf(keyIndex);
                        // A widget that takes the press gets a release right away, since only
                        // presses are queued here.
                        if(owner.focusedWidget != null && owner.focusedWidget.isShown() && owner.focusedWidget.onKeyPressed(keyIndex)) {
                            owner.focusedWidget.onKeyReleased(keyIndex);
                            break;
                        }
                        boolean unhandled = true;
                        // While menu items are present, they take the key ahead of any focusable.
                        if(!GameCanvas.getMenuItems(owner).isEmpty())
                            GameCanvas.handleAction(owner, keyIndex);
                        else
                            for(int i = GameCanvas.getFocusables(owner).size() - 1; i >= 0; i--) {
                                Object member = GameCanvas.getFocusables(owner).elementAt(i);
                                // The focusables vector holds the key-listener and string-listener
                                // tables themselves, compared here by identity, next to
                                // ChoiceGroups.
                                if(member == GameCanvas.getKeyListeners(owner)) {
                                    String trigger = actionName;
                                    // The lookup tries the numeric action name first and the key
                                    // name second. The last listener registered for the name is
                                    // the one triggered.
                                    Vector listeners = (Vector)GameCanvas.getKeyListeners(owner).get(actionName);
                                    if(listeners == null || listeners.size() == 0) {
                                        trigger = codeName;
                                        listeners = (Vector)GameCanvas.getKeyListeners(owner).get(codeName);
                                    }
                                    if(listeners != null && listeners.size() > 0) {
                                        ExecInterval action = (ExecInterval)listeners.lastElement();
                                        action.triggerByName(trigger);
                                        unhandled = false;
                                    }
                                } else
                                if(member == GameCanvas.getStringListeners(owner)) {
                                    Vector handlers = (Vector)GameCanvas.getStringListeners(owner).get(actionName);
                                    if(handlers == null || handlers.size() == 0)
                                        handlers = (Vector)GameCanvas.getStringListeners(owner).get(codeName);
                                    if(handlers != null && handlers.size() > 0) {
                                        InputHandler handler = (InputHandler)handlers.lastElement();
                                        if(handler != null)
                                            unhandled = handler.handleKey(keyCode);
                                    }
                                } else {
                                    // A false result from transition counts as handled and ends
                                    // the scan.
                                    unhandled = ((ChoiceGroup)member).transition(keyIndex);
                                }
                                if(!unhandled)
                                    break;
                            }

                    }
                    break;
                }

                // pointer event
                case 1:
                    // While the command menu is open, it takes all pointer input.
                    if(owner.app.commandSet.isMenuOpen())
                        owner.app.commandSet.handlePointer(event[1], eventX, eventY);
                    else {
                        dispatchPointer(event[1], eventX, eventY);
                        // A code-1 pointer event with no drag is also dispatched as code 3.
                        if(event[1] == 1 && !GameCanvas.wasDragged(owner))
                            dispatchPointer(3, eventX, eventY);
                    }
                    break;
                }
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        } while(true);
    }

    private boolean dispatchPointer(int type, int x, int y) {
        boolean handled = false;
        // Only types 0–3 are handled, because they index the slot-listener array; any other type
        // returns false.
        if(type >= 0 && type < 4 && !owner.app.busy) {
            // Screen coordinates are turned into content coordinates by subtracting the canvas
            // offset.
            int contentX = x - owner.offsetX;
            int contentY = y - owner.offsetY;
            if(GameCanvas.getSlotListeners(owner)[type] != null) {
                for(int n = GameCanvas.getSlotListeners(owner)[type].size() - 1; n >= 0; n--) {
                    ExecInterval action = (ExecInterval)GameCanvas.getSlotListeners(owner)[type].elementAt(n);
                    if(action == null || !action.handlePointer(type, contentX, contentY))
                        continue;
                    handled = true;
                    // The opcode set run is type plus 4; for example, type 3 runs set 7.
                    action.runOpcodes(type + 4);
                    break;
                }

            }
            if(!handled) {
                boolean consumed = false;
                int index = GameCanvas.getFocusables(owner).size() - 1;
                // The label lets a hit found deep in the handler loops leave the whole scan at
                // once.
                search:
                do {
                    if(index < 0)
                        break;
                    Object member = GameCanvas.getFocusables(owner).elementAt(index);
                    if(member == GameCanvas.getStringListeners(owner)) {
                        // Each key-map entry supplies two names, and the second is tried when the
                        // first has no handlers.
                        for(int i = 0; i < GameCanvas.getKeyMap(owner).length; i++) {
                            Vector handlers = (Vector)GameCanvas.getStringListeners(owner).get(GameCanvas.getKeyMap(owner)[i][0]);
                            if(handlers == null || handlers.size() == 0)
                                handlers = (Vector)GameCanvas.getStringListeners(owner).get(GameCanvas.getKeyMap(owner)[i][1]);
                            if(handlers != null && handlers.size() > 0) {
                                for(int n = handlers.size() - 1; n >= 0; n--) {
                                    InputHandler handler = (InputHandler)handlers.elementAt(n);
                                    if(handler == null || !handler.handlePointer(type, contentX, contentY))
                                        continue;
                                    consumed = true;
                                    break search;
                                }

                            }
                        }

                        index--;
                        continue;
                    }
                    if(!(member instanceof ChoiceGroup) || !((ChoiceGroup)member).handlePointer(type, contentX, contentY)) {
                        index--;
                        continue;
                    }
                    consumed = true;
                    break;
                } while(!consumed);
                handled = consumed;
                // an unhandled release falls back to the listeners of key 8
                if(!consumed && type == 3) {
                    String key = "8";
                    Vector listeners = (Vector)GameCanvas.getKeyListeners(owner).get(key);
                    // A focused widget that contains the point gets a FIRE press and release ahead
                    // of the key-8 listeners.
                    if(owner.focusedWidget != null && owner.focusedWidget.isShown() && owner.focusedWidget.containsPoint(contentX, contentY) && owner.focusedWidget.onKeyPressed(Canvas.FIRE)) {
                        owner.focusedWidget.onKeyReleased(Canvas.FIRE);
                    } else
                    if(listeners != null && listeners.size() > 0)
                        for(int n = listeners.size() - 1; n >= 0; n--) {
                            ExecInterval action = (ExecInterval)listeners.elementAt(n);
                            if(action.handlePointer(3, contentX, contentY)) {
                                action.triggerByName(key);
                                break;
                            }
                        }

                }
            }
        }
        // Only slot listeners and focusables set handled; the key-8 fallback never does.
        return handled;
    }

    static void post(KeyPressThread queue, int kind, int code, int x, int y) {
        synchronized(queue) {
            // keyCode remembers the code posted last; getKeyCode reads it until clearKeyCode sets
            // it to 0.
            queue.keyCode = code;
            queue.events.addElement(new int[] {kind, code, x, y});
            if(queue.running)
                queue.notifyAll();
            else {
                // running is set while the lock is held, so posts arriving at the same time can't
                // start a second thread.
                queue.running = true;
                Thread thread = new Thread(queue);
                thread.start();
            }
        }
    }

    static int getKeyCode(KeyPressThread queue) {
        return queue.keyCode;
    }

    static int clearKeyCode(KeyPressThread queue, int i) {
        return queue.keyCode = 0;
    }

    static void stopThread(KeyPressThread queue) {
        synchronized(queue) {
            queue.running = false;
            // Pending events are dropped, so a thread started later doesn't replay them.
            queue.events.removeAllElements();
            queue.notifyAll();
        }
    }

    private int keyCode;
    private final Vector events = new Vector();
    private boolean running;
    private int eventType;
    private int eventY;
    private int eventX;
    private final GameCanvas owner;
}
