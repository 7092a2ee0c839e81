package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Controls a content session: builds the variable, actor, layer and timeline trees
 * of a document, handles the user commands and draws the loading screen.
 */
public final class ContentController implements CommandListener
{
    // ---------------------------------------------
    // typed fields
    // ---------------------------------------------
    /** Splash or loading image */
    private Image splashImage;
    /** Height of splash image */
    private int imageHeight = 0;
    /** Absolute y position of splash image */
    private int imageY = 0;
    /** Absolute x position of splash image */
    private int imageX = 0;
    /** Color to paint background */
    protected int backgroundColor = 0xFFFFFF;
    /** Text shown while loading */
    private String title;
    /** Width of title text */
    private int titleWidth;
   
    /** True while the loading screen is shown and keys are ignored */
    protected boolean busy = true;
    /** Shared lock object */
    private static final Object lock = new Object();
    
    // ---------------------------------------------
    // untyped fields
    // ---------------------------------------------
    /** Reusable buffer to build element IDs */
    private StringBuffer textBuffer = new StringBuffer();
    /** Top-level container of scene tree */
    protected ContainerElem rootScene;
    /** Root node of the variables */
    private BaseElem varRoot;
    /** Root node of the action elements */
    private BaseElem actorRoot;
    /** Maps layer IDs to scrollable layer instances */
    private Hashtable layerMap = new Hashtable(10);
    /** Host of the documents */
    public DocumentHost host;
    /** Raised for the message 'Waiting ...' */
    private Alert waitAlert;
    /** Raised for the message 'Back Screen Empty' */
    private Alert backAlert;
    /** Intervals below an 'excl' container */
    protected Vector exclusiveItems;
    /** Hosted XML documents */
    public Hashtable documents;
    /** Document used when a referenced document is not found */
    public XmlDataSource defaultDocument;
    public Hashtable dynamicMenus;
    /**
     * Created by openSession and cleared by clearSession.
     */
    public Hashtable tempCache;
    /** Manages session navigation */
    private SessionHistory sessionHistory;
    /** Intervals to return to by the 'back' operation */
    private Vector backStack;
    /** Canvas showing the content */
    public GameCanvas canvas;
    /** Placement of the content on the screen */
    private int layoutType;
    /** Size of the content */
    protected int contentWidth, contentHeight;
    /** Background image */
    private String backgroundImage;
    /** Background thread for repainting */
    private RepaintThread repaintThread;
    /**
     * Created on first use by getSysVariableResolver.
     */
    private SysVariableResolver sysVariableResolver;
    /** Network engine for request messages */
    StreamLoader engine;
    /** Rendering font of the loading screen */
    protected static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Set from the loading font by the constructor.
     */
    protected static int fontHeight;
    protected static int fontBaseline;
    /** Screen size of display */
    public int screenWidth, screenHeight;
    /** Top-left page offset */
    public int originX, originY;
    /** Application menu */
    protected AppInfo commandSet;
    /** Loader for documents and resources */
    private DocumentLoader resourceStore;
    /** MIDlet display instance */
    private final Display display;
    /** Progress bar instance */
    protected Gauge progressGauge;
    /** Form containing loading progress */
    private Form goToForm;
    
    /**
     * Initializes a new controller.
     * 
     * @param host Host of the documents
     */
    public ContentController(DocumentHost host)
    {
    	title = "";
        // These static values are refreshed by every new controller.
        fontHeight = font.getHeight();
        fontBaseline = font.getBaselinePosition();
        
        // create client user interface
    	canvas = new GameCanvas(this);
        // Full screen is set before the size is read, so the size is the full-screen size.
        // loadImage needs that size to center the image.
        canvas.setFullScreenMode(true);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        loadImage("/jmm_appFlash.png");
        
        // create application menu
        commandSet = new AppInfo();
        
        this.host = host;
        this.display = Display.getDisplay((MIDlet) host);
    }
    
    /**
     * Starts a new session for the given URL and creates the session wide collections.
     * 
     * @param sessionNum Session number
     * @param url Document to load first
     * @see #destroy
     */
    public final void openSession(int sessionNum, String url)
    {
        backStack = new Vector(4);
        exclusiveItems = new Vector(3);
        sessionHistory = new SessionHistory();
        // This first request has type 1, which the resource methods treat as host resources.
        sessionHistory.addRequest(1, url);
        tempCache = new Hashtable(4);
        canvas.initCollections();
    	
        commandSet.attach(this);
        commandSet.addCommand(commandSet.exitCommandId);
    }
    
    /**
     * Shows the canvas on the display.
     */
    public final void showCanvas()
    {
        display.setCurrent(canvas);
    }
    
    /**
     * Finds the ID of the resource with the given name.
     * 
     * @param name File name of the requested resource
     * @return Resource ID, or -1 on error
     * @see #getResourceBytes
     */
    public final int findResourceId(String name)
    {
        int resId = -1;
        
        // Position 0 with type 1 is the first request that openSession records, whose resources
        // come from the host. All three resource methods must use the same test, so an ID from
        // findResourceId indexes the same store.
        if (sessionHistory.getPosition() == 0 && sessionHistory.getCurrentType() == 1)
        {
            // resource of the host
            resId = host.findIResFromName(name);
        }
        else
        {
            try
            {
                // A loader exception is printed and leaves -1.
                resId = resourceStore.findResourceId(name, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return resId;
    }
    
    /**
     * Returns binary resource data.
     * 
     * @param index Resource ID
     * @return Binary file data
     * @see #findResourceId
     */
    public final byte[] getResourceBytes(int index, boolean offline)
    {
        if (sessionHistory.getPosition() == 0 && sessionHistory.getCurrentType() == 1)
        {
            // resource of the host
            return host.getIResource(index, offline);
        }
        else
        {
            return resourceStore.getResource(index, offline);
        }
    }
    
    /**
     * Returns the URL of a resource.
     * 
     * @param fileName Name of the resource
     * @return URL of the resource
     * @see #findResourceId
     * @see #getResourceBytes
     */
    public final String getResourceUrl(String fileName)
    {
        if (sessionHistory.getPosition() == 0 && sessionHistory.getCurrentType() == 1)
        {
            // resource of the host
            return host.getBaseURLResource(fileName);
        }
        else
        {
            return resourceStore.getResourceUrl(fileName);
        }
    }
    
    /**
     * Returns the helper, creating it on first use.
     * 
     * @return Helper instance
     */
    public final SysVariableResolver getSysVariableResolver()
    {
        // The helper is created on first use without locking.
        if (sysVariableResolver == null)
        {
            sysVariableResolver = new SysVariableResolver(this);
        }
        
        return sysVariableResolver;
    }
    
    /**
     * @return Display of this document
     */
    protected final Display getDisplay()
    {
        return display;
    }
    
    /**
     * Handles the commands of the loading form and the canvas.
     */
    public final void commandAction(Command c, Displayable d)
    {
        // check if progress screen is active
        if (d == goToForm)
        {
            // Cancel on the progress form only stops the loader; the form itself is not replaced
            // here.
            if (c.getCommandType() == Command.STOP)
            {
                resourceStore.cancel();
            }
        }
        else
        {
            int commandType;
            
            if ((commandType = c.getCommandType()) == Command.EXIT)
            {
                exitApp();                    
            }
            else if (commandType == Command.BACK)
            {
                if (backStack.isEmpty())
                {
                    display.setCurrent(backAlert, canvas);
                }
                else
                {
                    // setBusy shows the loading screen during the restart. busy is then cleared
                    // directly, so no further repaint is requested before the canvas is shown.
                    setBusy(true);
                    popBack();
                    display.setCurrent(waitAlert);
                    
                    // show canvas
                    busy = false;
                    display.setCurrent(canvas);
                }
            }
        }
    }
    
    /**
     * Processes the action with the given system ID.
     * 
     * @param actionId ID of the action
     */
    protected final void onActionId(String actionId)
    {
        if (actionId.equals(commandSet.exitCommandId))
        {
            // shutdown system
            exitApp();
        }
        else if (actionId.equals(commandSet.backCommandId) || actionId.equals("back_cmd_id"))
        {
            setBusy(true);
            if (!backStack.isEmpty())
            {
                popBack();
            }
            
            // show canvas
            busy = false;
            display.setCurrent(canvas);
        }
        else if (actionId.equals(commandSet.prevDocCommandId))
        {
            setBusy(true);
            
            // load document destination
            DocumentRequest request;
            
            // Type 2 loads in the background through openUrl and breaks out, so the current
            // document is kept until that load runs. Types 0 and 1 only set the loading flag; any
            // other type reloads and leaves the flag as it is.
            load:
            if ((request = sessionHistory.previousRequest()) != null)
            {
                try
                {
                    switch (request.type)
                    {
                        case 0:
                            Screen.loading = false;
                            break;
                            
                        case 1:
                            Screen.loading = true;
                            break;
                            
                        case 2:
                            openUrl(request.url, true);
                            break load;
                    }
                    
                    // dispose old document
                    stopScene();
                    clearSession();
                    
                    host.readDocument(request.url);
                    // applyLayout recreates the repaint thread and alerts that clearSession
                    // dropped.
                    applyLayout();
                    
                    // start content animation
                    updateScene(0);
                    if (sessionHistory.isFirst())
                    {
                        commandSet.removeCommand(commandSet.prevDocCommandId);
                    }
                    
                    System.gc();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            // busy is cleared even when there is no previous request.
            busy = false;
        }
    }
    
    /**
     * Sets either the size of the content or the cursor origin.
     * The type <code>30</code> sets the origin and uses the screen size as content size.
     * 
     * @param width Width of content or x of origin
     * @param height Height of content or y of origin
     * @param type Layout type
     * @param color Background color
     * @param image Background image
     * @see #applyLayout
     */
    public final void setupDocument(int width, int height, int type, int color, String image)
    {
        // Type 30 treats width and height as the origin, uses the screen as the content size and
        // keeps the previous layoutType. Other types place the origin at the screen's bottom-right
        // corner.
        if (type == 30)
        {
            originX = width;
            originY = height;
            contentWidth = screenWidth;
            contentHeight = screenHeight;
        }
        else
        {
            // set content size
            contentWidth = width;
            contentHeight = height;
            
            originX = screenWidth;
            originY = screenHeight;
            
            // set transition type
            layoutType = type;
        }
        
        // set color to fill background
        backgroundColor = color & 0xFFFFFF;
        
        backgroundImage = image;
    }
    
    /**
     * Places the content on the screen and creates the alerts and the repaint thread.
     * 
     * @see #setupDocument
     */
    public final void applyLayout()
    {
        // offset of content on screen
        switch (layoutType)
        {
            case 1:
            	// Content is centered only when it is narrower than the screen. For example, a 240
            	// screen and 176 content give offsetX 32; wider content is pinned to 0.
            	canvas.offsetX = screenWidth - contentWidth > 0 ? (screenWidth - contentWidth) / 2 : 0;
            	canvas.offsetY = 0;
                break;
                
            case 8:
            	canvas.offsetX = screenWidth - contentWidth > 0 ? (screenWidth - contentWidth) / 2 : 0;
            	canvas.offsetY = screenHeight - contentHeight > 0 ? (screenHeight - contentHeight) / 2 : 0;
                break;
                
            default:
            	canvas.offsetX = 0;
            	canvas.offsetY = 0;
                break;
        }
        
    	// load background image
    	canvas.loadImage(backgroundImage);
    	
    	// load loading image
    	loadImage("/jmm_appLoading.png");
    	
        // create alert messages
        waitAlert = new Alert("Waiting ...");
        backAlert = new Alert("Jm-Mobile Content", "Back Screen Empty", null, AlertType.INFO);
        // The wait alert closes after 50 ms.
        waitAlert.setTimeout(50);
        
        // create rendering thread
        repaintThread = new RepaintThread(this);        
        // This runs after the new thread exists, so the repaint request reaches it.
        setBusy(false);
    }
    
    /**
     * Returns the action with the given ID.
     *
     * @param actionName ID of the action without the "Exec" prefix
     * @return Registered action or null
     */
    public final ExecActor findExecAction(String actionName)
    {
        // The shared buffer is reset because buildActors reuses it. This method requires
        // actorRoot, so buildActors must run before buildLayers.
        textBuffer.delete(0, textBuffer.length());
        return (ExecActor) actorRoot.findById(textBuffer.append("Exec").append(actionName).toString());
    }
    
    /**
     * Updates the back stack after a navigation from <code>fromNode</code> to <code>toNode</code>.
     * 
     * @param fromNode Interval before navigation
     * @param toNode Interval after navigation
     * @see #popBack
     */
    protected final void updateBackStack(ExecInterval fromNode, ExecInterval toNode)
    {
        if (toNode.isScene() && backStack.contains(toNode))
        {
            // pop nodes down to target node
            int lastNode = backStack.size() - 1;
            boolean contained = false;
            
            // The loop pops from the top down to and including the target. For example, [A,B,C]
            // with target B leaves [A].
            for (int i = lastNode; !contained && i >= 0; --i)
            {
                contained = toNode == backStack.elementAt(i);
                backStack.removeElementAt(i);
            }
            
            if (backStack.isEmpty())
            {
                commandSet.removeCommand(commandSet.backCommandId);
            }
        }
        else
        {
            // find looping parent
            while (!fromNode.isScene() && fromNode.parent instanceof ContainerElem)
            {
                fromNode = (ContainerElem) fromNode.parent;
            }
            
            // push back event to stack
            if (fromNode.isScene())
            {
                // The back command exists exactly while the stack is non-empty; it is added on the
                // first push and removed when the stack empties.
                if (backStack.isEmpty())
                {
                    commandSet.addCommand(commandSet.backCommandId);
                }
                
                backStack.addElement(fromNode);
            }
        }
        
        canvas.focusedWidget = null;
    }
    
    /**
     * Parses an integer mode and applies the value by <code>applyAttribute</code>.
     * 
     * @param targetId Target of the attribute
     * @param value Value as text
     * @param mode How the value is applied, as text
     * @see #applyAttribute
     */
    protected final void applyIntAttribute(String targetId, String value, String mode)
    {
        try
        {
            applyAttribute(targetId, value, Integer.parseInt(mode));
        }
        catch (NumberFormatException e)
        {
            // A non-numeric mode applies nothing.
            e.printStackTrace();
        }
    }
    
    /**
     * Applies a value either to a node of a hosted document, when the target
     * starts with <code>document(</code>, or to a variable.
     * 
     * @param targetId Target of the attribute
     * @param value Value as text
     * @param mode How the value is applied
     * @see #applyIntAttribute
     */
    protected final void applyAttribute(String targetId, String value, int mode)
    {
        if (targetId.startsWith("document("))
        {
            int endIndex;
            
            if ((endIndex = targetId.indexOf(")")) != -1)
            {
                // document ID and node path
                String documentId = targetId.substring("document(".length(), endIndex);
                targetId = targetId.substring(endIndex + 1);
                
                // lookup document in list
                XmlDataSource targetDoc;
                
                // defaultDocument is used only when at least one document is hosted.
                if ((targetDoc = (XmlDataSource) documents.get(documentId)) == null && documents.size() > 0 && defaultDocument != null)
                {
                    targetDoc = defaultDocument;
                }
                
                if (targetDoc != null)
                {
                    targetDoc.updateText(targetId, value, mode);
                }
            }
        }
        else
        {
            // edit variable attribute
            PersistentVariable variable;
            
            if ((variable = (PersistentVariable) varRoot.findById(targetId)) != null)
            {
                // A missing variable is ignored.
                variable.applyOperation(mode, value, 1);
            }
        }
    }
    
    /**
     * Returns the value of the given variable, or an empty string if it can't be found.
     * 
     * @param id Name of the variable
     * @param listener Listener registered at the variable, or null
     * @return Value of the variable
     */
    public final String getValue(String id, Refreshable listener)
    {
        String varValue = "";
        BaseElem variable = null;
        
        // With no variables or no match, the empty string is returned and no listener is
        // registered.
        if (varRoot != null)
        {
            variable = varRoot.findById(id);
        }
        
        if (variable != null)
        {
            varValue = variable.getAttribute("value");

            if (listener != null)
            {
                variable.addDependent(listener);
            }
        }
        
        return varValue;
    }
    
    /**
     * Starts a bluetooth request.
     *
     * @param request Request to send
     */
    protected final void openBluetoothRequest(String request)
    {
        try
        {
            // check bluetooth support
            Class.forName("javax.bluetooth.LocalDevice");
            new BluetoothConnector().startDiscovery(display, request);
        }
        catch (ClassNotFoundException e)
        {
            // no java bluetooth support
            showAlert(display, null, "Bluetooth error", "The device doesn't support java Bluetooth!", AlertType.ERROR, Alert.FOREVER, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showAlert(display, null, "Bluetooth error", "Request " + request + " error -> " + e.getMessage(), AlertType.ERROR, Alert.FOREVER, false);
        }
    }
    
    /**
     * Starts a bluetooth request and returns the resulting <code>InputStream</code>.
     *
     * @param url Request to send
     * @return Stream, or null on error
     */
    private InputStream openBluetoothStream(String url)
    {
        InputStream stream = null;
        
        try
        {
            // check bluetooth support
            Class.forName("javax.bluetooth.LocalDevice");
            stream = new BluetoothConnector().openStream(display, url);
        }
        catch (ClassNotFoundException e)
        {
            // no java bluetooth support
            showAlert(display, null, "Bluetooth error", "The device doesn't support java Bluetooth!", AlertType.ERROR, Alert.FOREVER, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showAlert(display, null, "Bluetooth error", "Request " + url + " error -> " + e.getMessage(), AlertType.ERROR, Alert.FOREVER, false);
        }
        
        return stream;
    }
    
    /**
     * Starts a thread which displays the given alert.
     * 
     * @param display Display to update
     * @param nextDisplayable Next <code>Displayable</code>
     * @param alertTitle Title of alert
     * @param alertMessage Message text of alert
     * @param alertType Alert's type
     * @param alertTimeout Timeout of alert
     * @param resetFullScreen Passed to the alert thread
     * @return Created alert instance
     */
    protected final static Alert showAlert(Display display, Displayable nextDisplayable, String alertTitle, String alertMessage, AlertType alertType, int alertTimeout, boolean resetFullScreen)
    {
        // The alert is filled and shown by its own thread, so the returned alert may not be on
        // screen yet.
        Alert alert = new Alert(alertTitle);
        Thread alertThread = new Thread(new AlertThread(alert, alertTimeout, resetFullScreen, alertMessage, alertType, nextDisplayable, display));
        alertThread.start();
        
        return alert;
    }
    
    /**
     * Opens the given URL. A jMM document is loaded in a background thread while a
     * progress form is shown; any other URL is passed to the platform.
     * 
     * @param url URL to open
     * @param fromHistory True when the document is reopened from the session history
     */
    final void openUrl(String url, boolean fromHistory)
    {
        try
        {
            // Only URLs ending in ".jmm" are loaded here; anything else goes to the platform.
            if (!url.endsWith(".jmm"))
            {
                // open url on host platform
                ((MIDlet) host).platformRequest(url);
            }
            else
            {
                String text = url;
                
        		// The form is built once. On reuse only item 0, the URL text appended first, is
        		// replaced, so the append order must stay.
        		if (goToForm == null)
        		{
        			goToForm = new Form("Go to");
        			StringItem urlItem;
        			urlItem = new StringItem(null, text);
        			urlItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
        			goToForm.append(urlItem);
        			progressGauge = new Gauge("Loading...", false, 100, 0);
        			progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
        			goToForm.append(progressGauge);
        			Command cancelCommand = new Command("Cancel", Command.STOP, 1);
        			goToForm.addCommand(cancelCommand);
        			goToForm.setCommandListener(this);
        		}
        		else
        		{
                	((StringItem) goToForm.get(0)).setText(text);
        		}
                
                // download and show loading screen
                progressGauge.setValue(0);
                display.setCurrent(goToForm);
                // Loading runs on its own thread so the event thread returns and the form's Cancel
                // command can be handled.
                Thread downloadThread = new Thread(new LoadTask(this, url, fromHistory));
                downloadThread.start();                
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns to the last interval of the back stack.
     *
     * @see #onActionId
     */
    private void popBack()
    {
        canvas.focusedWidget = null;
        // Callers must ensure the stack is not empty, because lastElement throws otherwise. The
        // delay and the excl path are taken from the target before it is removed.
        ExecInterval parent = (ExecInterval) backStack.lastElement();
        int duration = parent.computeTotalDelay(0);
        updateExclusive(parent);
        backStack.removeElementAt(backStack.size() - 1);
        
        if (backStack.isEmpty())
        {
            commandSet.removeCommand(commandSet.backCommandId);
        }
        
        // reset animation
        stopScene();
        // exclusiveItems must still hold the target's excl path while the scene restarts at that
        // delay; it is emptied only afterwards.
        updateScene(duration);
        exclusiveItems.removeAllElements();
    }
    
    /**
     * Restarts the scene.
     */
    public final void refreshScene()
    {
        if (rootScene != null)
        {
            rootScene.advance();
        }
    }
    
    /**
     * Advances the scene to <code>mediaTime</code> and redraws the canvas.
     *
     * @param mediaTime Time in milliseconds
     * @see #stopScene
     */
    public final void updateScene(int mediaTime)
    {
        try
        {
            if (rootScene != null)
            {
                rootScene.startAt(mediaTime);
                canvas.repaint();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Stops the scene.
     *
     * @see #updateScene
     */
    public final void stopScene()
    {
        if (rootScene != null)
        {
            rootScene.stopAll();
        }
    }
    
    /**
     * Releases the session and all resources.
     *
     * @see #openSession
     */
    public final void destroy()
    {
        try
        {
            // This requires openSession to have run, since clearSession uses backStack and
            // tempCache.
            clearSession();
            sessionHistory.clear();
            splashImage = null;
            
            if (resourceStore != null)
            {
                resourceStore.close();
            }
            
            ImageCache.clearCache();
            
            if(varRoot != null)
            {
                // Variables are disposed before PersistentVariable.saveAll runs.
                varRoot.dispose();
                PersistentVariable.saveAll();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Releases the current document.
     */
    private void clearSession()
    {
        if (rootScene != null)
        {
        	rootScene.stopAll();
            rootScene.dispose();
            rootScene = null;
        }
        
        if (actorRoot != null)
        {
            actorRoot.dispose();
            actorRoot = null;
        }
        
        // The back stack is emptied here, so the back command is removed at the end as well.
        canvas.reset();
        backStack.removeAllElements();
        SceneRegistry.getInstance().clearFonts();
        // The repaint thread is stopped, sent one more repaint request and dropped; applyLayout
        // creates the next one.
        RepaintThread.stopRunning(repaintThread, false);
        RepaintThread.requestRepaint(repaintThread);
        repaintThread = null;
        
        // release engine
        if (engine != null)
        {
            engine.shutdown();
            engine = null;
        }
        
        tempCache.clear();
        // documents becomes null, which releaseMemory checks for.
        documents = null;
        defaultDocument = null;
        commandSet.removeCommand(commandSet.backCommandId);
    }
    
    // ---------------------------------------------
    // public methods
    // ---------------------------------------------
    
    /**
     * Builds the variables. Each row holds the ID, type, initial value and an optional attribute
     * from index 1.
     * 
     * @param rows Variable definitions
     */
    public final void buildVariables(String[][] rows)
    {
        varRoot = new BaseElem(this, "VARs");
        int rowCount = rows.length;
        PersistentVariable newVar;
        
        for (int l = 0; l < rowCount; ++l)
        {
            newVar = new PersistentVariable(this);
            newVar.setAttribute("ID", rows[l][1]);
            newVar.setAttribute("type", rows[l][2]);
            newVar.setAttribute("initValue", rows[l][3]);
            newVar.evaluateInitValue();
            
            if (rows[l].length > 4)
            {
                newVar.setAttribute(rows[l][4]);
            }
            
            varRoot.addChild(newVar);
        }
    }
    
    /**
     * Passes the font definitions to the font registry.
     * 
     * @param rows Font definitions
     */
    public final void buildFonts(String[][] rows)
    {
        SceneRegistry.getInstance().loadFonts(rows, this);
    }
    
    /**
     * Builds the action elements. Equal definitions share one expression element.
     * 
     * @param rows Action definitions
     */
    public final void buildActors(String[][] rows)
    {
        int rowCount = rows.length;
        actorRoot = new BaseElem(this, "Actor_Root");
        Hashtable sharedElements = new Hashtable(rowCount);
        ExpressionElement currentElement;
        
        for (int l = 0; l < rowCount; ++l)
        {
            boolean isVariable = false;
            
            // A Variable row reuses the variable with the ID from column 4, so buildVariables must
            // run first. Only these actors are focusable.
            if (rows[l][0].equals("Variable"))
            {
                currentElement = (ExpressionElement) varRoot.findById(rows[l][4]);
                currentElement.parseStyle(rows[l][2]);
                isVariable = true;
            }
            else if (rows[l][0].equals("XmlData"))
            {
                currentElement = new XmlDataSource(this, rows[l][1]);

                if (rows[l].length > 2)
                {
                    currentElement.parseStyle(rows[l][2]);
                }
                
                // An XmlData row gets no ExecActor, so findExecAction never returns one for it.
                continue;
            }
            else
            {
                // build key from the definition without its ID (and text)
                textBuffer.delete(0, textBuffer.length());
                boolean hasText = rows[l][0].endsWith("Text");
                
                for (int i = 0; i < rows[l].length; ++i)
                {
                    if (i != 1 && (!hasText || (hasText && i != 3)))
                    {
                        textBuffer.append(rows[l][i]);
                    }
                }
                
                String key = textBuffer.toString();
                
                if ((currentElement = (ExpressionElement) sharedElements.get(key)) == null)
                {
                    if (rows[l][0].equals("DynamicMenu"))
                        currentElement = new DynamicMenu(this);
                    else if (rows[l][0].equals("Animate"))
                        currentElement = new AbstractElement(this);
                    else if (rows[l][0].equals("AnimateColor"))
                        currentElement = new AnimateColorAction(this);
                    else if (rows[l][0].equals("AnimateMotion"))
                        currentElement = new MotionAnimation(this);
                    else if (rows[l][0].equals("Set"))
                        currentElement = new AbstractElement(this, "Set");
                    else
                        currentElement = new ExpressionElement(this, rows[l][0]);

                    currentElement.parseStyle(rows[l][2]);
                    
                    // An Image row with exactly four columns has a second style in column 3,
                    // parsed after column 2.
                    if (rows[l][0].endsWith("Image") && rows[l].length == 4)
                    {
                        currentElement.parseStyle(rows[l][3]);
                    }
                    
                    sharedElements.put(key, currentElement);
                }
                
                // Each Text row gets its own element holding its text, rooted at the shared
                // element, so shared styling does not overwrite per-row text.
                if (hasText)
                {
                    ExpressionElement copyElement = new ExpressionElement(this, rows[l][0]);
                    copyElement.setAttribute("TextValue", rows[l][3]);
                    copyElement.setRoot(currentElement);
                    currentElement = copyElement;
                }
            }
            
            // The buffer still holds the sharing key, so it is cleared before building the ID. The
            // "Exec" + ID form must match findExecAction.
            textBuffer.delete(0, textBuffer.length());
            ExecActor actor = new ExecActor(this);
            actor.setParameters(currentElement);
            actor.setFocusable(isVariable);
            actorRoot.addChild(actor);
            actor.setAttribute("ID", textBuffer.append("Exec").append(rows[l][1]).toString());
        }
        
        sharedElements.clear();
    }
    
    // ---------------------------------------------
    // protected methods
    // ---------------------------------------------
    
    /**
     * Returns the scrollable layer with the given ID.
     * 
     * @param lname ID of the layer
     * @return Layer or null
     */
    protected final Bounds getLayer(String lname)
    {
        return (Bounds) layerMap.get(lname);
    }
    
    /**
     * Builds the layer tree and attaches the layers to their actions.
     * 
     * @param rows Layer definitions
     * @see #findExecAction
     */
    public final void buildLayers(String[][] rows)
    {
        layerMap.clear();
        int rowCount = rows.length;
        Vector layerStack = new Vector(8);
        Bounds currentLayer = null;
        boolean isLayer, hasScroll, hasDtemp;
        int prefixLength;
        
        for (int l = 0; l < rowCount; ++l)
        {
            String attr;
            
            // An END row restores the parent pushed by the matching LAYER row. LAYER and END rows
            // must be balanced, since lastElement fails on an empty stack.
            if ((attr = rows[l][1]).equals("END"))
            {
                // pop layer from stack
                currentLayer = (Bounds) layerStack.lastElement();
                layerStack.removeElementAt(layerStack.size() - 1);
            }
            else
            {
                isLayer = attr.startsWith("LAYER:");
                hasScroll = hasDtemp = false;
                
                if (isLayer)
                {
                    // calculate layer name offset
                    hasScroll = attr.indexOf("SCROLL:") != -1;
                    hasDtemp = attr.indexOf("DTEMP:") != -1;
                    prefixLength = "LAYER:".length();
                    
                    if (hasScroll)
                    {
                        prefixLength += "SCROLL:".length();
                    }
                    
                    if (hasDtemp)
                    {
                        prefixLength += "DTEMP:".length();
                    }
                    
                    // The marker lengths are summed, so "SCROLL:" and "DTEMP:" must follow
                    // "LAYER:" directly. For example, "LAYER:SCROLL:main" cuts 6 + 7 = 13
                    // characters and leaves "main".
                    attr = attr.substring(prefixLength);
                }
                
                Bounds newLayer = new Bounds(this, attr, currentLayer);
                
                if (isLayer)
                {
                    // push parent layer
                    layerStack.addElement(currentLayer);
                    currentLayer = newLayer;
                    
                    // map scrollable layers only
                    if (hasScroll)
                    {
                        // Only SCROLL layers can be found by getLayer. They are keyed by column 0,
                        // not by the cut name.
                        layerMap.put(rows[l][0], currentLayer);
                    }
                    
                    ExecActor actor;
                    
                    if (hasDtemp && (actor = findExecAction(rows[l][0])) != null)
                    {
                        actor.setAttachment(newLayer);
                    }
                }
                else
                {
                    // A plain row creates a Bounds inside the current layer but does not become
                    // the current layer. A layer is attached to its action only when it has DTEMP.
                    ExecActor actor;
                    
                    if ((actor = findExecAction(rows[l][0])) != null)
                    {
                        actor.setAttachment(newLayer);
                    }
                }
            }
        }
        
        layerStack.removeAllElements();
    }
    
    /**
     * Builds the timeline. Each row holds the type, the timing "begin:duration:repeat[:condition]",
     * the ID, the parent ID and further parameters.
     * 
     * @param rows Interval definitions
     * @param group Parent group, or null to start at the first row
     */
    public final void buildTimeline(String[][] rows, ContainerElem group)
    {
        int rowCount = rows.length;
        int[] timeArray = new int[2];
        
        // When a group is given, row 0 is skipped and parents are searched inside that group.
        // Without a group, parsing starts at row 0 and parents are searched in rootScene.
        for (int l = group == null ? 0 : 1; l < rowCount; ++l)
        {
            // A DEPENDENT row adds the actor named in column 0 to an existing node instead of
            // creating one. Without a group this requires rootScene to be built already.
            if (rows[l][1].equals("DEPENDENT"))
            {
                // add actor to existing node
                ExecInterval current;
                
                if (group != null)
                {
                    current = (ExecInterval) group.findById(rows[l][3]);
                }
                else
                {
                    current = rootScene;
                }
                
                current.addActorByName(rows[l][0]);
            }
            else
            {
                String condition = null;
                // The timing must contain at least two colons, because both substrings depend on
                // the first and second colon indexes.
                int firstDelimiter = rows[l][1].indexOf(':');
                int secondDelimiter = rows[l][1].indexOf(':', firstDelimiter + 1);
                int lastDelimiter = rows[l][1].lastIndexOf(':');
                timeArray[0] = parseDuration(rows[l][1].substring(0, firstDelimiter));
                timeArray[1] = parseDuration(rows[l][1].substring(firstDelimiter + 1, secondDelimiter));
                
                String repeat;
                
                // The timing has the form "begin:duration:repeat[:condition]". With exactly two
                // colons the second and last colon coincide and everything after it is the repeat
                // value; otherwise the repeat sits between the second and the last colon and the
                // condition follows the last one. For example, "0:500:2" gives begin 0, duration
                // 500 and repeat "2", while "0:500:2:x" also sets condition "x". Because the last
                // colon is used, a condition can never contain a colon.
                if (secondDelimiter == lastDelimiter)
                {
                    repeat = rows[l][1].substring(secondDelimiter + 1);
                }
                else
                {
                    repeat = rows[l][1].substring(secondDelimiter + 1, lastDelimiter);
                    condition = rows[l][1].substring(lastDelimiter + 1);
                }
                
                // create interval by type
                ExecInterval timeNode;
                
                if (rows[l][0].equals(""))
                {
                    timeNode = new ExecInterval(this, timeArray, repeat, rows[l][2]);
                }
                else if ("|seq|excl|par|".indexOf("|" + rows[l][0] + "|") != -1)
                {
                    timeNode = new ContainerElem(this, rows[l][0], timeArray, repeat, rows[l][2]);
                }
                else if (rows[l][0].indexOf("NAV_") != -1)
                {
                    timeNode = new ChoiceGroup(this, rows[l][0].substring(4), timeArray, repeat, rows[l][4], rows[l][2]);
                }
                else if (rows[l][0].indexOf("FLOW_") != -1)
                {
                    timeNode = new ImageElement(this, rows[l][0].substring(5), timeArray, repeat, rows[l][4], rows[l][2]);
                }
                else if (rows[l][0].indexOf("SCROLL_") != -1)
                {
                    timeNode = new ImageElement(this, rows[l][0].substring(7), timeArray, repeat, rows[l][4], rows[l][2]);
                }
                else if(rows[l][0].indexOf("PGSCENE_") != -1)
                {
                    timeNode = new PluginScene(this, rows[l][0], timeArray, repeat, rows[l][2], rows[l][4]);
                }
                else
                {
                    timeNode = new ExecInterval(this, timeArray, repeat, rows[l][2]);
                    timeNode.addActorByName(rows[l][0]);
                }
                
                // append node to its parent
                if (rows[l][3].equals(""))
                {
                    rootScene = (ContainerElem) timeNode;
                }
                else
                {
                    // This assigns the local group once, so later DEPENDENT rows in the same call
                    // also look up their node inside rootScene instead of taking rootScene itself.
                    if (group == null)
                    {
                        group = rootScene;
                    }
                    
                    BaseElem parentNode = group.findById(rows[l][3]);
                    parentNode.addChild(timeNode);
                }
                
                // "name:value" parameters
                if ((!rows[l][0].startsWith("NAV_") && !rows[l][0].startsWith("PGSCENE_") && rows[l].length >= 5) || 
                   ((rows[l][0].startsWith("NAV_") || rows[l][0].startsWith("FLOW_") || rows[l][0].startsWith("SCROLL_")) && rows[l].length > 5))
                {
                    int firstIndex = 4;
                    
                    if (rows[l][0].startsWith("NAV_") || rows[l][0].startsWith("FLOW_") || rows[l][0].startsWith("SCROLL_"))
                    {
                        // index 4 holds the type data
                        firstIndex = 5;
                    }
                    
                    for (int n = firstIndex; n < rows[l].length; ++n)
                    {
                        try
                        {
                            // firstIndex is reused as the colon position. Only the first colon
                            // splits name from value, so "src:a:b" gives name "src" and value
                            // "a:b". An entry without a colon fails here, is printed, and the loop
                            // moves on to the next entry.
                            firstIndex = rows[l][n].indexOf(':');
                            timeNode.parseDirective(rows[l][n].substring(0, firstIndex), rows[l][n].substring(firstIndex + 1));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                
                // The condition is applied after the node is attached and its directives are
                // parsed.
                if (condition != null)
                {
                    timeNode.setCondition(condition);
                }
            }
        }
    }
    
    /**
     * Converts a time string to milliseconds. "indefinite", "infinite" and invalid
     * values give <code>Integer.MAX_VALUE</code>.
     *
     * @param timeString Time string
     * @return Time in milliseconds
     */
    private static int parseDuration(String timeString)
    {
        int time;
        
        try
        {
            // A null string also yields Integer.MAX_VALUE, because parseInt throws
            // NumberFormatException for it. Negative numbers are returned unchanged.
            if ("indefinite".equals(timeString) || "infinite".equals(timeString))
            {
                time = Integer.MAX_VALUE;
            }
            else
            {
                time = Integer.parseInt(timeString);
            }
        }
        catch (NumberFormatException e)
        {
            time = Integer.MAX_VALUE;
        }
        
        return time;
    }
    
    /**
     * Passes table data to the scene whose ID is in the first cell.
     *
     * @param rows Table data
     */
    public final void applySceneDefs(String[][] rows)
    {
        // The first cell must name a ContainerElem in the scene tree.
        ContainerElem scene = (ContainerElem) rootScene.findById(rows[0][0]);
        scene.setTableData(rows);
    }
    
    /**
     * Collects the nodes on the path from <code>current</code> to the root whose parent is an 'excl' container.
     *
     * @param current Start node
     */
    protected final void updateExclusive(ExecInterval current)
    {
        exclusiveItems.removeAllElements();
        
        BaseElem prevNode = current;
        BaseElem node = prevNode.parent;
        
        while (node != null)
        {
            // This records the child directly below each excl container, from the innermost
            // outward. For a path X > seq > excl > root, it adds the seq node.
            if (node.name.equals("excl"))
            {
                exclusiveItems.addElement(prevNode);
            }
            
            prevNode = node;
            node = prevNode.parent;
        }
    }
    
    /**
     * Draws the splash image and the title text.
     */
    protected final void paintScreen(Graphics g)
    {
        if (splashImage != null)
        {
            g.drawImage(splashImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setFont(font);
        g.setColor(0x666600);
        // The title is centered and drawn just below the image. Without an image it uses the last
        // computed position, which is 0 if none was ever computed.
        g.drawString(title, (screenWidth - titleWidth) / 2, imageY + imageHeight, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Returns the root node of all actions.
     */
    public final BaseElem getActorRoot()
    {
        return actorRoot;
    }
    
    /**
     * Sets the busy state and requests a repaint.
     * 
     * @param busy New busy state
     */
    protected final void setBusy(boolean busy)
    {
        this.busy = busy;
        RepaintThread.requestRepaint(repaintThread);
    }
    
    /**
     * Enables or disables the menu commands.
     *
     * @param enabledState New state
     */
    protected synchronized final void setCommandsEnabled(boolean enabledState)
    {
        commandSet.setEnabled(enabledState);
    }
    
    /**
     * Notifies the host and destroys the session.
     */
    protected final void exitApp()
    {
        // The host is notified before the session is released.
        host.notifyAppDestroyed();
        destroy();
        System.gc();
    }
    
    /**
     * Frees the DOM of every hosted document whose memory manager is set to <b>free</b>.
     */
    protected final void releaseMemory()
    {
        if (documents != null && documents.size() > 0)
        {
            Enumeration docs = documents.elements();
            XmlDataSource document;
            String memoryManager;
                        
            while (docs.hasMoreElements())
            {
                document = (XmlDataSource) docs.nextElement();
                memoryManager = document.getAttribute("memoryManager");
                
                // Only the DOM is dropped; the XmlDataSource stays in the table.
                if (memoryManager != null && memoryManager.equals("free"))
                {
                    document.document = null;
                }
            }
            
            System.gc();
        }
    }
    
    /**
     * Creates the network engine, which clearSession shuts down and drops.
     */
    protected final void initEngine()
    {
        // create network engine
        engine = new StreamLoader(this);
    }
    
    /**
     * Sets the title shown as loading text.
     * 
     * @param title New value for <code>title</code>
     */
    protected final void setTitle(String title)
    {
        this.title = title;
        // One pixel is added to the measured width. The text is also passed to Screen.loadingText.
        titleWidth = font.stringWidth(this.title) + 1;
        Screen.loadingText = this.title;
    }
    
    /**
     * Loads the splash image from the given path and centers it on the screen.
     * 
     * @param path Path of the image
     */
    private void loadImage(String path)
    {
        try
        {
            // A missing file throws IOException, which clears the image.
            splashImage = Image.createImage(path);
            
            if (splashImage != null)
            {
                imageHeight = splashImage.getHeight();
                // For example, a 240x320 screen and a 100x50 image give x 70 and y 135.
                imageX = (screenWidth - splashImage.getWidth()) / 2;
                imageY = (screenHeight - imageHeight) / 2;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            splashImage = null;
        }
    }
    // accessors for the helper classes

    static Object getLock()
    {
        return lock;
    }

    static InputStream streamBluetooth(ContentController self, String url)
    {
        return self.openBluetoothStream(url);
    }

    static DocumentLoader getResourceStore(ContentController self)
    {
        return self.resourceStore;
    }

    static void setResourceStore(ContentController self, DocumentLoader loader)
    {
        self.resourceStore = loader;
    }

    static SessionHistory getSessionHistory(ContentController self)
    {
        return self.sessionHistory;
    }

    /**
     * Lets the helper classes release the current document.
     */
    static void resetSession(ContentController self)
    {
        self.clearSession();
    }

    static Display getDisplayOf(ContentController self)
    {
        return self.display;
    }
}
