/*
 * Keeps a selection among registered navigation children and moves it in response to game actions
 * and pointer events, but only while focused and in state 2. The constructor reads enabled keys
 * from a ';' list, which may be followed by '&' and a pointer area description. With four or more
 * direction keys, movement follows each child's neighbour links through currentChild; otherwise it
 * cycles currentIndex through navItems. Moving the selection releases media on the old child and
 * acquires it on the new one, and FIRE runs the selected child's opcodes. dispose saves the
 * selection in the controller's tempCache under key, and the constructor restores it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A group of selectable children navigated by keys and, optionally, by pointer within a pointer area.
 */
public final class ChoiceGroup extends ContainerElem {

    /**
     * Index into navItems, or into children for elements named "seq" or "excl" that have no
     * navItems; -1 counts as no selection in the focus methods.
     */
    private int currentIndex;
    /**
     * Created lazily by addNavItem; null means no navigation children were registered.
     */
    private Vector navItems;
    // set when at least four direction keys are enabled: navigation goes through the children's neighbours
    private boolean useNeighbours = false;
    // 0 ==> L, 1 ==> R, 2 ==> CTRL-R, 3 ==> CTRL-Q, 4 ==> VK_ENTER, 5 ==> VK_DOWN, 6 ==> VK_UP
    private boolean[] enabledKeys = new boolean[]{false, false, false, false, false, false, false};
    
    /**
     * The selected child in neighbour mode; begin and pointer presses also set it.
     */
    private ExecInterval currentChild;
    
    /**
     * When false, keys and pointer input are ignored and media is not acquired on begin.
     */
    private boolean focused;

    /**
     * Built from the text after the first '&', and null when there is none.
     */
    private LayoutWidget pointerArea;
    
    /**
     * Key in tempCache under which the selection survives dispose.
     */
    private String key;

    /**
     * Initializes a new instance of the {@code ChoiceGroup} class.
     * 
     * @param context content controller
     * @param name element name
     * @param timing begin and duration
     * @param repeat repeat count
     * @param defKeys keys separated by ';', optionally followed by '&' and the pointer area
     * @param key key under which the selection is stored
     */
    public ChoiceGroup(ContentController context, String name, int[] timing, String repeat, String defKeys, String key) {
        super(context, name, timing, repeat, key);
        this.key = key;
        
        // With no '&', position is -1 and substring(0) leaves the whole string as keys.
        int position = defKeys.indexOf('&');
        String keys = defKeys.substring(position + 1);

        focused = true;
        if(position != -1) {                
        	// Example: "VK_LEFT;VK_UP&area&1" gives "area&1"; it ends with "&1", so focused stays
        	// true, and it is trimmed to "area". A suffix such as "&0" makes focused false.
        	String pointingFeedback = defKeys.substring(position + 1);            
        	int ampIndex = pointingFeedback.lastIndexOf('&');
        	if(ampIndex != -1) {
        		focused = pointingFeedback.endsWith("&1");
        		pointingFeedback = pointingFeedback.substring(0, ampIndex);
        	}                
        	// A second trailing '&' segment is stripped too, before the rest builds the pointer
        	// area.
        	ampIndex = pointingFeedback.lastIndexOf('&');
        	if(ampIndex != -1) {
        		pointingFeedback.endsWith("&1");
        		pointingFeedback = pointingFeedback.substring(0, ampIndex);
        	}                
        	pointerArea = new LayoutWidget(context, pointingFeedback);
        	// The pointer area starts hidden.
        	pointerArea.layout.onVisibilityChanged(false);                
        	keys = defKeys.substring(0, position);
        }
        
        int end = 0;
        // the last key is read like the others
        keys += ";";
        
        int countKeys = 0;
        // Each pass cuts the text up to the next ';' into item and keeps the remainder in keys,
        // ending when no ';' is left.
        while((end = keys.indexOf(";")) != -1) {
            String item = keys.substring(0, end);
            keys = keys.substring(end + 1);
            if(item.equals("VK_LEFT") || keys.equals("VK_LEFT")) {
            	enabledKeys[0] = true;
            	countKeys++;
            }
            if(item.equals("VK_RIGHT") || keys.equals("VK_RIGHT")) {
            	enabledKeys[1] = true;
            	countKeys++;
            }
            if(item.equals("VK_CTRL-VK_R")) {
            	enabledKeys[2] = true;
            }
            if(keys.equals("VK_CTRL-VK_R")) {
            	enabledKeys[2] = true;
            }
            if(item.equals("VK_CTRL-VK_Q")) {
            	enabledKeys[3] = true;
            }
            if(keys.equals("VK_CTRL-VK_Q")) {
            	enabledKeys[3] = true;
            }
            if(item.equals("VK_ENTER")) {
            	enabledKeys[4] = true;
            }
            if(keys.equals("VK_ENTER")) {
            	enabledKeys[4] = true;
            }
            if(item.equals("VK_DOWN") || keys.equals("VK_DOWN")) {
            	enabledKeys[5] = true;
            	countKeys++;
            }
            if(item.equals("VK_UP") || keys.equals("VK_UP")) {
            	enabledKeys[6] = true;
            	countKeys++;
            }
        }
        
        // Only the four direction keys are counted. For example, "VK_LEFT;VK_RIGHT;VK_UP;VK_DOWN"
        // counts 4 and switches to neighbour navigation.
        if(countKeys >= 4) {
        	useNeighbours = true;
        }
        
        // restore state
    	Object value = context.tempCache.get(this.key);
        if(value != null) {
        	currentIndex = ((Integer) value).intValue();
        } else {
        	currentIndex = 0;
        }        
    }

    public final boolean isSelectable() {
    	return true;
    }    
    
    protected final boolean isHolder() {
    	return true;
    }

    /**
     * Adds a child to the container.
     * 
     * @param item child to to add
     */
    protected final void addNavItem(ExecInterval item) {
    	if(navItems == null) {
    		navItems = new Vector(4);
    	}
    	navItems.addElement(item);
    }

    
    /**
     * Registers with the canvas for focus, then takes the restored index as currentChild only when
     * it is in range.
     */
    protected final void begin() {
        super.begin();
        context.canvas.addFocusable(this);
        if(navItems != null && currentIndex >= 0 && currentIndex < navItems.size()) {
        	currentChild = (ExecInterval) navItems.elementAt(this.currentIndex);
        	if(focused) {
        		((ExecInterval) navItems.elementAt(this.currentIndex)).acquireMedia();
        	}
        }        
    }
    
    /**
     * Undoes the focus registration made in begin.
     */
    public final void stopAll() {
        super.stopAll();
        context.canvas.removeFocusable(this);
    }
    
    /**
     * Returns false when the key moved the selection or ran opcodes that reported true, and true
     * when it had no effect, including when unfocused or not in state 2. Neighbour directions are
     * 0 up, 1 right, 2 down, 3 left.
     */
    protected final boolean transition(int gameAction) {
    	boolean transit = true;
    	if(focused && state == 2) {
            switch(gameAction) {
            	// VK_LEFT
    			case Canvas.LEFT:
    				if(enabledKeys[0]) {
                     transit = useNeighbours ? focusChild(3) : focusPrevious();
    				}
    				break;
    			// VK_RIGHT
    			case Canvas.RIGHT:
    				if(enabledKeys[1]) {
                     transit = useNeighbours ? focusChild(1) : focusNext();
    				}
    				break;
    			// execute the current child
    			case Canvas.FIRE:
    				// Neighbour mode runs currentChild; otherwise it runs the child at
    				// currentIndex.
    				if(enabledKeys[4]) {
    					if(navItems != null) {
	    					if(useNeighbours && currentChild != null) {
	                            transit = !currentChild.runOpcodes(0);
	    					} else {
		    					if(currentIndex != -1) {
		                            transit = !((ExecInterval) navItems.elementAt(currentIndex)).runOpcodes(0);
		    					}
	    					}
    					}
    				}
    				break;
    			// VK_DOWN
    			case Canvas.DOWN:
    				if(enabledKeys[5]) {
                     transit = useNeighbours ? focusChild(2) : focusNext();
    				}
    				break;
    			// VK_UP
    			case Canvas.UP:
    				if(enabledKeys[6]) {
   						transit = useNeighbours ? focusChild(0) : focusPrevious();
    				}
    				break;
            }
        }
        return transit;        
    }

    /**
     * Media follows focus only while running in state 2 and after a child has been chosen; without
     * neighbours the child comes from currentIndex.
     */
    protected final void setFocused(boolean focused) {
    	this.focused = focused;
    	if(currentChild != null && state == 2) {
    		ExecInterval cur = useNeighbours ? currentChild : (ExecInterval) navItems.elementAt(currentIndex);
    		if(this.focused) {
    			cur.acquireMedia();
    	    } else {
    	    	cur.releaseMedia();
    	    }
    	}
    }

    /**
     * Wraps around; with 3 nav items, index 2 goes to 0. Without navItems, "seq" or "excl"
     * elements step through children and activate the new one, and -1 goes to 1. Returns false
     * when the selection moved.
     */
    private boolean focusNext() {
    	boolean status = true;
    	
    	if(navItems != null) {
        	int count = navItems.size() - 1;
    		if(currentIndex != -1) {
    			((ExecInterval) navItems.elementAt(currentIndex)).releaseMedia();
    		}
	        if(currentIndex < count) {
	            currentIndex++;
	        } else {
	        	currentIndex = 0;
	        }
	        ((ExecInterval) navItems.elementAt(currentIndex)).acquireMedia();
        	status = false;
    	} else if(name.equals("seq") || name.equals("excl")) {
    		if(currentIndex == -1) {
    			currentIndex = 1;		
    		} else if(currentIndex >= children.size() - 1) {
    			currentIndex = 0;
    		} else {
    			this.currentIndex++;
    		}
        	status = false;
            activateChild((ExecInterval) children.getElementAt(this.currentIndex));
    	}
    	
    	return status;
    }
    
    /**
     * Mirror of focusNext: index 0 wraps to the last item, and -1 also goes to the last.
     */
    private boolean focusPrevious() {
    	boolean status = true;
    	
    	if(this.navItems != null) {
        	int max = this.navItems.size() - 1;
        	if(currentIndex != -1) {
        		((ExecInterval) navItems.elementAt(currentIndex)).releaseMedia();
        	}
	        if(currentIndex > 0) {
	        	currentIndex--;
	        } else {
	        	currentIndex = max;
	        }
	        ((ExecInterval) navItems.elementAt(currentIndex)).acquireMedia();
        	status = false;
    	} else if(name.equals("seq") || name.equals("excl")) {
    		if(currentIndex == -1) {
    			currentIndex = children.size() - 1;		
    		} else if(this.currentIndex <= 0) {
   				currentIndex = children.size() - 1;			
    		} else {
   				currentIndex--;
    		}
        	status = false;
            activateChild((ExecInterval) children.getElementAt(currentIndex));
    	}
    	
        return status;
    }
    
    /**
     * Keeps the current child when it has no neighbour in that direction, returning true.
     */
    private boolean focusChild(int index) {
    	boolean status = true;

    	ExecInterval current;
    	if(navItems != null && currentChild != null && (current = (ExecInterval) currentChild.getNeighbour(index)) != null) {
    		currentChild.releaseMedia();
    		currentChild = current;
    		currentChild.acquireMedia();
    		status = false;
    	}

    	// status true => nothing changed.
    	return status;
    }
    
    /**
     * Set on a press inside the pointer area and kept through moves, so dragging scrolls; other
     * event types clear it.
     */
    private boolean pointerHeld = false;
    /**
     * The previous pointer position, used for drag deltas; it is updated on every event, even
     * ignored ones.
     */
    private int lastX;
    private int lastY;
    
	/**
	 * Event types: 0 pressed, 2 moved, 3 released. Returns whether the pointer is held.
	 */
	protected final boolean handlePointer(int type, int x, int y) {
		if(focused && state == 2 && navItems != null) {
			// pressed
			if(type == 0) {
				if(pointerArea != null && pointerArea.layout != null) {
					pointerHeld = pointerArea.layout.containsPoint(x, y);
				}
				if(pointerHeld) {
					// Later-added children are tested first, and the first that accepts the point
					// becomes the selection.
					int count = navItems.size() - 1;
					// last to first.
					for(int i=count;i>=0;i--) {
						ExecInterval current = (ExecInterval) navItems.elementAt(i);
						if(current.handlePointer(type, x, y)) {
							if(useNeighbours) {
								if(currentChild != null) {
									currentChild.releaseMedia();
								}
							} else if(currentIndex >= 0) {
								((ExecInterval) navItems.elementAt(currentIndex)).releaseMedia();
								currentIndex = i;
							}
							currentChild = current;
							if(type == 0) {
								current.acquireMedia();
							} else if(type == 3) {
								current.runOpcodes(0);
							}
							break;
						}
					}
				}
			// released
			} else if(type == 3) {
				// On release, the selected child's opcode result is returned directly.
				if(currentChild != null && currentChild.handlePointer(type, x, y)) {
					return currentChild.runOpcodes(0);
				}
			// moved
			} else if(type == 2) {
				if(pointerHeld) {
					// Scrolls against the drag; moving 10 pixels right scrolls by -10.
					pointerArea.layout.getScrollBar().scrollBy(lastX - x, lastY - y);
				}
			} else {
				pointerHeld = false;
			}
		}
		lastX = x;
		lastY = y;
    	return pointerHeld; 
	}
	
	/**
	 * The selection is saved before navItems is cleared, because indexOf needs the list. In
	 * neighbour mode the saved value is currentChild's position, which is -1 when it is not in the
	 * list.
	 */
	public final void dispose() {
		// store current selection so it is restored next time.
		if(useNeighbours && navItems != null) {
			context.tempCache.put(key, new Integer(navItems.indexOf(currentChild)));
		} else {
			context.tempCache.put(key, new Integer(currentIndex));
		}
		
    	enabledKeys = null;
    	currentChild = null;

		if(navItems != null) {
	    	navItems.removeAllElements();
	    	navItems = null;
		}
    	
    	super.dispose();

    	if(pointerArea != null) {
    		pointerArea.dispose();
    		pointerArea = null;
    	}
    	
    	key = null;
	}
	
	/**
	 * Shared drawing goes to the pointer area layout when there is one, otherwise to the canvas.
	 */
	protected final ViewHost getDisplay(boolean isShared) {
		return isShared && pointerArea != null ? pointerArea.layout : (ViewHost) context.canvas;
	}
	
	/**
	 * Adds the pointer area layout to the parent's renderer at the current elapsed time.
	 */
	protected final void activate() {
		super.activate();
		if(pointerArea != null) {
			((ExecInterval) parent).findRenderer(navigable, 0).addItem(pointerArea.layout, elapsed);
		}
	}
	
	/**
	 * Returns the pointer area layout to idle with the element.
	 */
	protected final void reset() {
		super.reset();
		if(pointerArea != null) {
			pointerArea.layout.setIdle();
		}
	}
}
