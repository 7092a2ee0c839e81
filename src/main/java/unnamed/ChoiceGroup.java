package unnamed;

import java.util.Vector;

/**
 * A group of selectable children navigated by keys and, optionally, by pointer within a pointer area.
 */
public final class ChoiceGroup extends ContainerElem {

    private int currentIndex;
    private Vector children2;
    // set when at least four direction keys are enabled: navigation goes through the children's neighbours
    private boolean wrapAround = false;
    // 0 ==> L, 1 ==> R, 2 ==> CTRL-R, 3 ==> CTRL-Q, 4 ==> VK_ENTER, 5 ==> VK_DOWN, 6 ==> VK_UP
    private boolean[] enabledKeys = new boolean[]{false, false, false, false, false, false, false};
    
    private ExecInterval currentChild;
    
    private boolean wrapping;

    private LayoutWidget pointerArea;
    
    private String key;

    /**
     * Initializes a new instance of the {@code ChoiceGroup} class.
     * 
     * @param context content controller
     * @param param element parameter
     * @param style style values
     * @param type element type
     * @param defKeys keys separated by ';', optionally followed by '&' and the pointer area
     * @param key key under which the selection is stored
     */
    public ChoiceGroup(ContentController context, String param, int[] style, String type, String defKeys, String key) {
        super(context, param, style, type, key);
        this.key = key;
        
        int position = defKeys.indexOf('&');
        String twoKeys = defKeys.substring(position + 1);

        wrapping = true;
        if(position != -1) {                
        	String pointingFeedback = defKeys.substring(position + 1);            
        	int ampIndex = pointingFeedback.lastIndexOf('&');
        	if(ampIndex != -1) {
        		wrapping = pointingFeedback.endsWith("&1");
        		pointingFeedback = pointingFeedback.substring(0, ampIndex);
        	}                
        	ampIndex = pointingFeedback.lastIndexOf('&');
        	if(ampIndex != -1) {
        		pointingFeedback.endsWith("&1");
        		pointingFeedback = pointingFeedback.substring(0, ampIndex);
        	}                
        	pointerArea = new LayoutWidget(context, pointingFeedback);
        	pointerArea.layout.onVisibilityChanged(false);                
        	twoKeys = defKeys.substring(0, position);
        }
        
        int end = 0;
        // the last key is read like the others
        twoKeys += ";";
        
        int countKeys = 0;
        while((end = twoKeys.indexOf(";")) != -1) {
            String item = twoKeys.substring(0, end);
            twoKeys = twoKeys.substring(end + 1);
            if(item.equals("VK_LEFT") || twoKeys.equals("VK_LEFT")) {
            	enabledKeys[0] = true;
            	countKeys++;
            }
            if(item.equals("VK_RIGHT") || twoKeys.equals("VK_RIGHT")) {
            	enabledKeys[1] = true;
            	countKeys++;
            }
            if(item.equals("VK_CTRL-VK_R")) {
            	enabledKeys[2] = true;
            }
            if(twoKeys.equals("VK_CTRL-VK_R")) {
            	enabledKeys[2] = true;
            }
            if(item.equals("VK_CTRL-VK_Q")) {
            	enabledKeys[3] = true;
            }
            if(twoKeys.equals("VK_CTRL-VK_Q")) {
            	enabledKeys[3] = true;
            }
            if(item.equals("VK_ENTER")) {
            	enabledKeys[4] = true;
            }
            if(twoKeys.equals("VK_ENTER")) {
            	enabledKeys[4] = true;
            }
            if(item.equals("VK_DOWN") || twoKeys.equals("VK_DOWN")) {
            	enabledKeys[5] = true;
            	countKeys++;
            }
            if(item.equals("VK_UP") || twoKeys.equals("VK_UP")) {
            	enabledKeys[6] = true;
            	countKeys++;
            }
        }
        
        if(countKeys >= 4) {
        	wrapAround = true;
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
     * @param c child to to add
     */
    protected final void addPending(ExecInterval c) {
    	if(children2 == null) {
    		children2 = new Vector(4);
    	}
    	children2.addElement(c);
    }

    
    protected final void begin() {
        super.begin();
        context.canvas.addFocusable(this);
        if(children2 != null && currentIndex >= 0 && currentIndex < children2.size()) {
        	currentChild = (ExecInterval) children2.elementAt(this.currentIndex);
        	if(wrapping) {
        		((ExecInterval) children2.elementAt(this.currentIndex)).acquireMedia();
        	}
        }        
    }
    
    public final void stopAll() {
        super.stopAll();
        context.canvas.removeFocusable(this);
    }
    
    protected final boolean transition(int keyCode) {
    	boolean transit = true;
    	if(wrapping && state == 2) {
            switch(keyCode) {
            	// VK_LEFT
    			case 2:
    				if(enabledKeys[0]) {
                     transit = wrapAround ? focusChild(3) : focusPrevious();
    				}
    				break;
    			// VK_RIGHT
    			case 5:
    				if(enabledKeys[1]) {
                     transit = wrapAround ? focusChild(1) : focusNext();
    				}
    				break;
    			// execute the current child
    			case 8:
    				if(enabledKeys[4]) {
    					if(children2 != null) {
	    					if(wrapAround && currentChild != null) {
	                            transit = !currentChild.runOpcodes(0);
	    					} else {
		    					if(currentIndex != -1) {
		                            transit = !((ExecInterval) children2.elementAt(currentIndex)).runOpcodes(0);
		    					}
	    					}
    					}
    				}
    				break;
    			// VK_DOWN
    			case 6:
    				if(enabledKeys[5]) {
                     transit = wrapAround ? focusChild(2) : focusNext();
    				}
    				break;
    			// VK_UP
    			case 1:
    				if(enabledKeys[6]) {
   						transit = wrapAround ? focusChild(0) : focusPrevious();
    				}
    				break;
            }
        }
        return transit;        
    }

    protected final void setWrapping(boolean wrapping) {
    	this.wrapping = wrapping;
    	if(currentChild != null && state == 2) {
    		ExecInterval cur = wrapAround ? (ExecInterval) currentChild : (ExecInterval) children2.elementAt(currentIndex);
    		if(this.wrapping) {
    			cur.acquireMedia();
    	    } else {
    	    	cur.releaseMedia();
    	    }
    	}
    }

    private boolean focusNext() {
    	boolean status = true;
    	
    	if(children2 != null) {
        	int count = children2.size() - 1;
    		if(currentIndex != -1) {
    			((ExecInterval) children2.elementAt(currentIndex)).releaseMedia();
    		}
	        if(currentIndex < count) {
	            currentIndex++;
	        } else {
	        	currentIndex = 0;
	        }
	        ((ExecInterval) children2.elementAt(currentIndex)).acquireMedia();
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
    
    private boolean focusPrevious() {
    	boolean status = true;
    	
    	if(this.children2 != null) {
        	int max = this.children2.size() - 1;
        	if(currentIndex != -1) {
        		((ExecInterval) children2.elementAt(currentIndex)).releaseMedia();
        	}
	        if(currentIndex > 0) {
	        	currentIndex--;
	        } else {
	        	currentIndex = max;
	        }
	        ((ExecInterval) children2.elementAt(currentIndex)).acquireMedia();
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
    
    private boolean focusChild(int index) {
    	boolean status = true;

    	ExecInterval current;
    	if(children2 != null && currentChild != null && (current = (ExecInterval) currentChild.getChild(index)) != null) {
    		currentChild.releaseMedia();
    		currentChild = current;
    		currentChild.acquireMedia();
    		status = false;
    	}

    	// status true => nothing changed.
    	return status;
    }
    
    private boolean pointerHeld = false;
    private int lastX;
    private int lastY;
    
	protected final boolean handleKey(int type, int keyCode, int y) {
		if(wrapping && state == 2 && children2 != null) {
			// pressed
			if(type == 0) {
				if(pointerArea != null && pointerArea.layout != null) {
					pointerHeld = pointerArea.layout.containsPoint(keyCode, y);
				}
				if(pointerHeld) {
					int count = children2.size() - 1;
					// last to first.
					for(int i=count;i>=0;i--) {
						ExecInterval current = (ExecInterval) children2.elementAt(i);
						if(current.handleKey(type, keyCode, y)) {
							if(wrapAround) {
								if(currentChild != null) {
									currentChild.releaseMedia();
								}
							} else if(currentIndex >= 0) {
								((ExecInterval) children2.elementAt(currentIndex)).releaseMedia();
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
				if(currentChild != null && currentChild.handleKey(type, keyCode, y)) {
					return currentChild.runOpcodes(0);
				}
			// moved
			} else if(type == 2) {
				if(pointerHeld) {
					pointerArea.layout.getScrollBar().scrollBy(lastX - keyCode, lastY - y);
				}
			} else {
				pointerHeld = false;
			}
		}
		lastX = keyCode;
		lastY = y;
    	return pointerHeld; 
	}
	
	public final void execute() {
		// store current selection so it is restored next time.
		if(wrapAround && children2 != null) {
			context.tempCache.put(key, new Integer(children2.indexOf(currentChild)));
		} else {
			context.tempCache.put(key, new Integer(currentIndex));
		}
		
    	enabledKeys = null;
    	currentChild = null;

		if(children2 != null) {
	    	children2.removeAllElements();
	    	children2 = null;
		}
    	
    	super.execute();

    	if(pointerArea != null) {
    		pointerArea.dispose();
    		pointerArea = null;
    	}
    	
    	key = null;
	}
	
	protected final ViewHost getDisplay(boolean isShared) {
		return isShared && pointerArea != null ? pointerArea.layout : (ViewHost) context.canvas;
	}
	
	protected final void activate() {
		super.activate();
		if(pointerArea != null) {
			((ExecInterval) parent).findRenderer(scripted, 0).addItem(pointerArea.layout, elapsed);
		}
	}
	
	protected final void reset() {
		super.reset();
		if(pointerArea != null) {
			pointerArea.layout.setIdle();
		}
	}
}
