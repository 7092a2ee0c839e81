package unnamed;

import java.util.Vector;

final class KeyPressThread implements Runnable {

    KeyPressThread(GameCanvas gamecanvas) {
        owner = gamecanvas;
        running = false;
    }

    public final void run() {
        do {
            if(!running)
                break;
            try {
                // the next event posted, in order
                int[] event;
                synchronized(this) {
                    while(running && events.isEmpty())
                        wait();
                    if(!running)
                        break;
                    event = (int[])events.elementAt(0);
                    events.removeElementAt(0);
                }
                eventType = event[0];
                arg1 = event[2];
                arg2 = event[3];
                switch(eventType) {
                default:
                    break;

                // key event
                case 0: {
                    int keyCode = event[1];
                    int gameAction = owner.getGameAction(keyCode);
                    String s = GameCanvas.keyName(owner, keyCode, gameAction);
                    if(!owner.app.commandSet.matchesKey(keyCode, gameAction) && !owner.app.screenActive) {
                        // digit keys share the code -100
                        int keyIndex = keyCode < 48 || keyCode > 57 ? gameAction : -100;
                        String s1 = String.valueOf(keyIndex);
                        if(owner.rootLayer != null && owner.rootLayer.isReady2() && owner.rootLayer.onKeyPressed(keyIndex)) {
                            owner.rootLayer.onKeyReleased(keyIndex);
                            break;
                        }
                        boolean flag = true;
                        if(!GameCanvas.getMenuItems(owner).isEmpty())
                            GameCanvas.handleAction(owner, keyIndex);
                        else
                            for(int i = GameCanvas.getFocusables(owner).size() - 1; i >= 0; i--) {
                                Object obj = GameCanvas.getFocusables(owner).elementAt(i);
                                if(obj == GameCanvas.getKeyListeners(owner)) {
                                    String s2 = s1;
                                    Vector vector = (Vector)GameCanvas.getKeyListeners(owner).get(s1);
                                    if(vector == null || vector.size() == 0) {
                                        s2 = s;
                                        vector = (Vector)GameCanvas.getKeyListeners(owner).get(s);
                                    }
                                    if(vector != null && vector.size() > 0) {
                                        ExecInterval baseelem = (ExecInterval)vector.lastElement();
                                        baseelem.triggerByName(s2);
                                        flag = false;
                                    }
                                } else
                                if(obj == GameCanvas.getStringListeners(owner)) {
                                    Vector vector1 = (Vector)GameCanvas.getStringListeners(owner).get(s1);
                                    if(vector1 == null || vector1.size() == 0)
                                        vector1 = (Vector)GameCanvas.getStringListeners(owner).get(s);
                                    if(vector1 != null && vector1.size() > 0) {
                                        InputHandler inputhandler = (InputHandler)vector1.lastElement();
                                        if(inputhandler != null)
                                            flag = inputhandler.handleKey(keyCode);
                                    }
                                } else {
                                    flag = ((ChoiceGroup)obj).transition(keyIndex);
                                }
                                if(!flag)
                                    break;
                            }

                    }
                    break;
                }

                // pointer event
                case 1:
                    if(owner.app.commandSet.hasPending())
                        owner.app.commandSet.handlePointer(event[1], arg1, arg2);
                    else {
                        dispatchPointer(event[1], arg1, arg2);
                        if(event[1] == 1 && !GameCanvas.wasDragged(owner))
                            dispatchPointer(3, arg1, arg2);
                    }
                    break;
                }
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        } while(true);
    }

    private boolean dispatchPointer(int j, int k, int i1) {
        boolean flag = false;
        if(j >= 0 && j < 4 && !owner.app.screenActive) {
            int kx = k - owner.offsetX;
            int l = i1 - owner.offsetY;
            if(GameCanvas.getSlotListeners(owner)[j] != null) {
                for(int k1 = GameCanvas.getSlotListeners(owner)[j].size() - 1; k1 >= 0; k1--) {
                    ExecInterval baseelem = (ExecInterval)GameCanvas.getSlotListeners(owner)[j].elementAt(k1);
                    if(baseelem == null || !baseelem.handleKey(j, kx, l))
                        continue;
                    flag = true;
                    baseelem.runOpcodes(j + 4);
                    break;
                }

            }
            if(!flag) {
                boolean flag1 = false;
                int i2 = GameCanvas.getFocusables(owner).size() - 1;
                search:
                do {
                    if(i2 < 0)
                        break;
                    Object obj = GameCanvas.getFocusables(owner).elementAt(i2);
                    if(obj == GameCanvas.getStringListeners(owner)) {
                        for(int i = 0; i < GameCanvas.getKeyMap(owner).length; i++) {
                            Vector vector = (Vector)GameCanvas.getStringListeners(owner).get(GameCanvas.getKeyMap(owner)[i][0]);
                            if(vector == null || vector.size() == 0)
                                vector = (Vector)GameCanvas.getStringListeners(owner).get(GameCanvas.getKeyMap(owner)[i][1]);
                            if(vector != null && vector.size() > 0) {
                                for(int l1 = vector.size() - 1; l1 >= 0; l1--) {
                                    InputHandler inputhandler = (InputHandler)vector.elementAt(l1);
                                    if(inputhandler == null || !inputhandler.handlePointer(j, kx, l))
                                        continue;
                                    flag1 = true;
                                    break search;
                                }

                            }
                        }

                        i2--;
                        continue;
                    }
                    if(!(obj instanceof ChoiceGroup) || !((ChoiceGroup)obj).handleKey(j, kx, l)) {
                        i2--;
                        continue;
                    }
                    flag1 = true;
                    break;
                } while(!flag1);
                flag = flag1;
                // an unhandled release falls back to the listeners of key 8
                if(!flag1 && j == 3) {
                    String s = "8";
                    Vector vector1 = (Vector)GameCanvas.getKeyListeners(owner).get(s);
                    if(owner.rootLayer != null && owner.rootLayer.isReady2() && owner.rootLayer.containsPoint(kx, l) && owner.rootLayer.onKeyPressed(8)) {
                        owner.rootLayer.onKeyReleased(8);
                    } else
                    if(vector1 != null && vector1.size() > 0)
                        for(int j1 = vector1.size() - 1; j1 >= 0; j1--) {
                            ExecInterval baseelem1 = (ExecInterval)vector1.elementAt(j1);
                            if(baseelem1.handleKey(3, kx, l)) {
                                baseelem1.triggerByName(s);
                                break;
                            }
                        }

                }
            }
        }
        return flag;
    }

    static void post(KeyPressThread keypressthread, int j, int k, int i1, int l) {
        synchronized(keypressthread) {
            keypressthread.keyCode = k;
            keypressthread.events.addElement(new int[] {j, k, i1, l});
            if(keypressthread.running)
                keypressthread.notifyAll();
            else {
                keypressthread.running = true;
                Thread thread = new Thread(keypressthread);
                thread.start();
            }
        }
    }

    static int getKeyCode(KeyPressThread keypressthread) {
        return keypressthread.keyCode;
    }

    static int clearKeyCode(KeyPressThread keypressthread, int i) {
        return keypressthread.keyCode = 0;
    }

    static void stopThread(KeyPressThread keypressthread) {
        synchronized(keypressthread) {
            keypressthread.running = false;
            keypressthread.events.removeAllElements();
            keypressthread.notifyAll();
        }
    }

    private int keyCode;
    private final Vector events = new Vector();
    private boolean running;
    private int eventType;
    private int arg2;
    private int arg1;
    private final GameCanvas owner;
}
