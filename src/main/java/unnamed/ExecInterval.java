/*
 * Schedules one timed element of a scene tree: it waits for a delay, runs for a duration, drives
 * the media players of its actors and runs encoded actions at set moments. parseDirective fills
 * nine action slots, held as parallel opcode and action-string arrays, which runOpcodes later
 * executes on autostart, on end, on named triggers, on slot keys or on a repeat timer. The
 * lifecycle goes through transition, which looks up StateTable rows by the current state and an
 * event and calls activate, begin, complete, reset and the actor helpers until the table yields
 * 516. Timers fire TimedTask and RefreshTask objects back into this element, and step then decides
 * whether to repeat or leave its root group.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Each instance starts in state 5; startAt proceeds only from states 5, 6 or 0, and handlePointer
 * and dataChanged act only in state 2, which begin sets.
 */
public class ExecInterval extends BaseElem implements Refreshable {
    // Action indexes
    private static final int AUTOSTART_INDEX = 2;
    /**
     * Slot 3 holds the actions runEndActions runs when directive code 201 has set stopOnEnd.
     */
    private static final int STOP_INDEX = 3;
    /**
     * Slot 8 holds the repeat actions; parseDirective fills it for code 206, and startAt arms the
     * repeat timer only when this slot and repeatParams are both set.
     */
    protected static final int REPEAT_INDEX = 8;
    /**
     * '$' ends the numeric code at the front of an action string, as in 201$target; '&' separates
     * opcodes in the params string, as in 0&4.
     */
    private static final char ACTION_START = '$';
    private static final char ACTION_SEP = '&';

    /**
     * Start offset in milliseconds; Integer.MAX_VALUE counts as 0 in computeTotalDelay and blocks
     * restarts in dataChanged.
     */
    protected int delay;
    /**
     * Length in milliseconds; Integer.MAX_VALUE makes begin schedule no end task.
     */
    protected int duration;

    /**
     * Drives the deferred entry and the end of this interval; startAt creates it only when the
     * duration or the delay is positive and finite.
     */
    private Timer timer;
    /**
     * Fires RefreshTask at a fixed period while repeat actions are set; pause, stopAll and dispose
     * cancel it.
     */
    private Timer repeatTimer;

    /**
     * Actors whose players this interval controls; addActorByName fills it without duplicates and
     * finishActors sets it to null.
     */
    private Vector iExecActors;

    /**
     * Milliseconds already played when started; begin subtracts it from duration, so starting at
     * 1200 of a 5000 ms interval leaves 3800.
     */
    protected int elapsed;
    /**
     * Row index into StateTable.transitionTable; the lifecycle methods below set it.
     */
    protected int state;

    /**
     * Raw repeat text: a number, a {$...} expression or "infinite". parseRepeatCount reads it
     * again on every step.
     */
    private String repeatText;
    /**
     * Number of the pass now running, counting from 1.
     */
    private int repeatCount = 1;
    /**
     * Trigger code strings from the default case of parseDirective; triggerList and triggerActions
     * hold the matching opcode and action arrays at the same index.
     */
    private Vector triggerNames;
    private Vector triggerList;
    private Vector triggerActions;

    /**
     * Set by directive code 200; startAt then runs slot 2, and activate adds no menu item.
     */
    private boolean autoStart = false;
    /**
     * Set by directive code 201; runEndActions then runs slot 3, and activate adds no menu item.
     */
    private boolean stopOnEnd = false;

    /**
     * True once parseDirective has registered this interval as a navigation item of a selectable
     * parent; activate passes it to findRenderer so that parent's display can be used.
     */
    protected boolean navigable = false;
    /**
     * Set by begin when any actor player is modal; it holds back both the end timer and the
     * autostart run until resumeIfPaused.
     */
    private boolean paused = false;
    /**
     * Formula text that must evaluate positive for startAt and canStart to proceed; null means no
     * condition.
     */
    private String condition;

    /**
     * Nine opcode arrays indexed by slot: 0 for plain or navigation actions, 1 for the current
     * trigger, 2 autostart, 3 stop, 4 to 7 slot keys, 8 repeat.
     */
    private byte[][] opcodeList;
    /**
     * Action strings aligned with opcodeList, so actionList[type][i] is the argument of
     * opcodeList[type][i].
     */
    private String[][] actionList;
    /**
     * Start delay and period text for the repeat timer, both in milliseconds, split from a 206
     * directive.
     */
    private String[] repeatParams;
    /**
     * Up to four neighbour ids; getNeighbour looks them up among the parent's children.
     */
    private String[] neighbourIds;
    /**
     * Interval that received this one through addChild; complete hands the owner's actors to
     * animation players, and begin then drives the end with repeated ACTUATE ticks.
     */
    private ExecInterval owner;

    /**
     * Instance with the default name; addChild treats an element with this name as a forwarder
     * that places children beside itself.
     */
    private ExecInterval(ContentController ctx) {
        super(ctx, "ExecInterval");
        this.state = 5;
    }

    /**
     * Subclasses pass their own element name, which addChild and computeTotalDelay compare
     * against.
     */
    protected ExecInterval(ContentController ctx, String name) {
        super(ctx, name);
        this.state = 5;
    }

    private ExecInterval(ContentController ctx, int begin, int duration) {
        this(ctx);
        this.duration = duration;
        this.delay = begin;
    }

    /**
     * timing[0] is the start delay and timing[1] the duration, both in milliseconds; the id is
     * stored as the ID attribute so findById can locate this interval.
     */
    public ExecInterval(ContentController ctx, int[] timing, String repeat, String id) {
        this(ctx, timing[0], timing[1]);
        this.repeatText = repeat;
        this.setAttribute("ID", id);
    }

    /**
     * Hides the first focusable actor's player and clears the canvas focus. iExecActors must be
     * non-null, because findFocusablePlayer reads it directly.
     */
    protected void releaseMedia() {
        Widget w = (Widget) this.findFocusablePlayer();
        if (w != null) {
            w.onHide();
            this.context.canvas.focusedWidget = null;
        }
    }

    /**
     * Shows the first focusable actor's player and makes it the canvas focus widget; the same
     * precondition as releaseMedia applies.
     */
    protected void acquireMedia() {
        Widget w = (Widget) this.findFocusablePlayer();
        if (w != null) {
            w.onShow();
            this.context.canvas.focusedWidget = w;
        }
    }

    protected final void setCondition(String cond) {
        this.condition = cond;
    }

    protected final void updateActors(float scale) {
        if (this.iExecActors != null) {
            for (int i = 0; i < this.iExecActors.size(); i++) {
                ExecActor entry = (ExecActor) this.iExecActors.elementAt(i);
                // Only animation players receive progress, and the cast to DataSink relies on
                // that.
                if ((entry.player != null) && (entry.player.isAnimation())) {
                    ((DataSink) entry.player).setProgress(scale);
                }
            }
        }
    }

    /**
     * Runs a GET request and stores the trimmed response body in a variable. The argument is the
     * URL text, then #VarName:, then the variable name; for U#VarName: score the URL is U after
     * text resolution and the variable is score. SysHttpCnxStatus is set to 0 at the start and to
     * 1 on malformed input. Otherwise it ends as the HTTP response code, or 1 when opening fails
     * or reading the body fails.
     */
    private void fetchHttpVariable(String args) {
        HttpConnection c = null;
        InputStream is = null;
        int status = 1;

        try {
            this.context.getSysVariableResolver().setValue("SysHttpCnxStatus", "0");
            int index = args.indexOf("#VarName:");
            if (index == -1) {
                this.context.getSysVariableResolver().setValue("SysHttpCnxStatus", "1");
                return;
            }

            // Rejects an argument that ends right after the marker, since no name can follow it.
            if (index + "#VarName:".length() >= args.length()) {
                this.context.getSysVariableResolver().setValue("SysHttpCnxStatus", "1");
                return;
            }
            String varName = args.substring(index + "#VarName:".length());
            varName = varName.trim();

            if (varName.equals("")) {
                this.context.getSysVariableResolver().setValue("SysHttpCnxStatus", "1");
                return;
            }

            // Everything before the marker is the URL, which may hold variables to resolve.
            String url = args.substring(0, index);
            url = url.trim();
            url = this.resolveText(url, null, null);
            byte[] response = null;

            try {
                c = (HttpConnection) Connector.open(url);
                c.setRequestProperty("User-Agent",
                                     System.getProperty("microedition.platform"));
                c.setRequestProperty("Content-Type", "application/octet-stream");
                c.setRequestMethod(HttpConnection.GET);
                status = c.getResponseCode();
                if (status == HttpConnection.HTTP_OK) {
                    int ch;
                    is = c.openInputStream();

                    // Copies the stream in 2 KB chunks until read returns -1, so bodies of any
                    // length are collected.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        response = new byte[2 * 1024];
                        ch = is.read(response);
                        while (ch >= 0) {
                            bos.write(response, 0, ch);
                            ch = is.read(response);
                        }

                        response = bos.toByteArray();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Marks the call as failed and rethrows so the variable is not assigned;
                        // the outer handler prints the error, and finally closes the stream and
                        // the connection.
                        status = 1;
                        throw ex;
                    } finally {
                        bos.close();
                    }

                    // Decodes with the platform default charset.
                    String text = new String(response);
                    text = text.trim();
                    this.context.applyAttribute(varName, text, 1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (c != null) {
                        c.close();
                    }
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Written on every path that passes the marker checks, failures included, so scripts can
        // read the outcome after the call.
        this.context.getSysVariableResolver().setValue("SysHttpCnxStatus", String.valueOf(status));
    }

    /**
     * Restarts the scene at the moment the target would begin: computeTotalDelay sums its offsets
     * up the tree, then the current scene is stopped and rebuilt at that time. exclusiveItems is
     * cleared after the rebuild.
     */
    private void jumpTo(ExecInterval exec) {
        int ms = exec.computeTotalDelay(0);
        this.context.updateExclusive(exec);
        this.context.stopScene();
        this.context.updateScene(ms);
        this.context.exclusiveItems.removeAllElements();
    }

    /**
     * Activates the element with the resolved id in its parent group. For a scene, the context is
     * marked busy and a back-stack entry from this interval's root group is recorded first.
     * Failures, including an id that names no ExecInterval, are printed and ignored.
     */
    private void activateNamed(String elemId) {
        try {
            elemId = this.resolveText(elemId, null, null);
            ExecInterval exec = (ExecInterval) this.context.rootScene.findById(elemId);
            if (exec != null) {
                ContainerElem parent = (ContainerElem) exec.parent;
                if (exec.isScene()) {
                    this.context.setBusy(true);
                    ContainerElem root = this.findRootGroup();
                    if (root != null) {
                        this.context.updateBackStack(root, exec);
                    }
                    parent.activateChild(exec);
                    this.context.setBusy(false);
                } else {
                    parent.activateChild(exec);
                }
                this.context.exclusiveItems.removeAllElements();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets the named element's pass count to 1 and removes it from its parent's active children,
     * so its next activation starts a fresh repeat cycle.
     */
    private void resetNamed(String elemId) {
        elemId = this.resolveText(elemId, null, null);
        ExecInterval exec = (ExecInterval) this.context.rootScene.findById(elemId);
        if (exec != null) {
            exec.repeatCount = 1;
            ContainerElem parent = (ContainerElem) exec.parent;
            parent.removeActiveChild(exec);
        }
    }

    /**
     * Resolves variables, indexes and text in the condition, evaluates the result as a Formula and
     * returns true only for a positive value; any exception yields false.
     */
    private boolean evaluateCondition() {
        boolean result = false;
        try {
            String str = this.condition;
            str = this.resolveVariables(str, this);
            str = this.resolveIndex(str, this);
            str = this.resolveText(str, this, null);

            Formula rule = new Formula(str, true);
            result = (rule.getValue() > 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the player of the first actor marked focusable, or null.
     */
    private Screen findFocusablePlayer() {
        for (int i = 0; i < this.iExecActors.size(); i++) {
            if (((ExecActor) this.iExecActors.elementAt(i)).focusable) {
                return ((ExecActor) this.iExecActors.elementAt(i)).player;
            }
        }
        return null;
    }

    /**
     * index selects one of the entries parsed from the [..] list in parseDirective.
     */
    protected final ExecInterval getNeighbour(int index) {
        return (ExecInterval) this.parent.findById(neighbourIds[index]);
    }

    /**
     * Parses one directive into an action slot. params lists opcodes separated by '&';
     * actionString holds the arguments separated by &av, optionally prefixed by a numeric code and
     * '$' that selects the slot. Example: params 0&4 with 201$sceneA&avsceneB sets stopOnEnd and
     * fills slot 3 with opcodes [0,4] and actions [sceneA, sceneB]. Without a code, slot 0 is
     * used.
     */
    protected final void parseDirective(String params, String actionString) {
        int type = 0;
        String code;
        int index;

        // A leading @ under a selectable parent makes this a navigation item: it joins the
        // parent's navigation list, its last actor becomes focusable, and the directive fills slot
        // 0.
        if ((this.parent.isSelectable()) && (params.startsWith("@"))) {
            params = params.substring(1);
            ((ChoiceGroup) this.parent).addNavItem(this);
            this.navigable = true;
            if (this.iExecActors != null) {
                ((ExecActor) this.iExecActors.lastElement()).focusable = true;
            }
            
            if (!actionString.startsWith("document(")) {
                // A trailing [a,b,c,d] list names neighbour ids and is cut off the action text. At
                // most four ids are taken; [a,b] gives [a, b, null, null].
                index = actionString.lastIndexOf('[');
                if (index != -1) {
                    String refs = actionString.substring(index + 1,
                            actionString.indexOf(']', index));
                    actionString = actionString.substring(0, index);
                    this.neighbourIds = new String[4];
                    int param = 0;
                    int ptr = -1;
                    while (param < 4 && (ptr = refs.indexOf(",")) != -1) {
                        this.neighbourIds[param] = refs.substring(0, ptr);
                        refs = refs.substring(ptr + 1);
                        param++;
                    }
                    // The text after the last comma becomes the final id when fewer than four were
                    // split off.
                    if (param < 4) {
                        this.neighbourIds[param] = refs;
                    }
                }
            }
        } else {
            // Text before '$' is the numeric code; type stays 1 for any number other than 200 to
            // 206, which makes the directive a named trigger.
            index = actionString.indexOf(ACTION_START);
            if (index != -1) {
                code = actionString.substring(0, index);
                type = 1;
                try {
                    switch (Integer.parseInt(code)) {
                        case 200:
                            {
                                this.autoStart = true;
                                type = ExecInterval.AUTOSTART_INDEX;
                                break;
                            }
                        case 201:
                            {
                                this.stopOnEnd = true;
                                type = ExecInterval.STOP_INDEX;
                                break;
                            }
                        case 202:
                            {
                                type = 4;
                                break;
                            }
                        case 203:
                            {
                                type = 5;
                                break;
                            }
                        case 204:
                            {
                                type = 6;
                                break;
                            }
                        case 205:
                            {
                                type = 7;
                                break;
                            }
                        case 206:
                            {
                                type = ExecInterval.REPEAT_INDEX;
                                // The repeat code carries a second field: in 206$0,500$rest, 0 is
                                // the start delay and 500 the period, and index moves to the
                                // second '$' so only rest remains as actions.
                                int pos = actionString.indexOf(ExecInterval.ACTION_START, index + 1);
                                String value = actionString.substring(index + 1, pos);
                                if (this.repeatParams == null) {
                                    this.repeatParams = new String[2];
                                }
                                int pPos = value.indexOf(',', 0);
                                this.repeatParams[0] = value.substring(0, pPos);
                                this.repeatParams[1] = value.substring(pPos + 1);
                                index = pos;
                                break;
                            }
                        default:
                            {
                                if (this.triggerNames == null) {
                                    this.triggerNames = new Vector();
                                    this.triggerList = new Vector();
                                    this.triggerActions = new Vector();
                                }
                                // Any other code is kept as a trigger name; its arrays are
                                // appended to triggerList and triggerActions at the end of this
                                // method, keeping the three vectors aligned.
                                this.triggerNames.addElement(code);
                                break;
                            }
                    }
                } catch (Exception ex) {
                    // A non-numeric code aborts the directive and leaves the slot unfilled.
                    ex.printStackTrace();
                    return;
                }
                // Drops the code prefix and keeps only the arguments.
                actionString = actionString.substring(index + 1);
            } else {
                // A directive without a code marks the most recently added actor as focusable;
                // with no actors it only logs.
                try {
                    ((ExecActor) this.iExecActors.elementAt(this.iExecActors.size() - 1)).focusable = true;
                } catch (Exception ex) {
                    System.out.println("    -> iExecActors==null" + (this.iExecActors == null) + " ");
                }
            }
        }
        // Splits params at '&': 0&4 gives ["0", "4"], and a string without '&' gives one element.
        Vector list = new Vector(3);
        index = params.indexOf(ExecInterval.ACTION_SEP);
        while (index != -1) {
            list.addElement(params.substring(0, index));
            params = params.substring(index + 1);
            index = params.indexOf(ExecInterval.ACTION_SEP);
        }
        list.addElement(params);
        int length = list.size();
        // Both slot tables are created on first use with nine rows, one per type index from 0 to
        // 8.
        if (this.opcodeList == null) {
            this.opcodeList = new byte[9][];
        }
        // A later directive for the same slot replaces the earlier one.
        this.opcodeList[type] = new byte[length];
        for (int i = 0; i < length; i++) {
            this.opcodeList[type][i] = Byte.parseByte((String) list.elementAt(i));
        }
        if (this.actionList == null) {
            this.actionList = new String[9][];
        }
        this.actionList[type] = new String[length];
        // Splits the arguments at each &av; there must be no more pieces than opcodes, because the
        // row is sized by the opcode count.
        int a = 0;
        index = actionString.indexOf("&av");
        while (index != -1) {
            this.actionList[type][a++] = actionString.substring(0, index);
            actionString = actionString.substring(index + 3);
            index = actionString.indexOf("&av");
        }
        this.actionList[type][a] = actionString;
        // Trigger directives are kept by reference, so triggerByName can copy them back into slot
        // 1 later.
        if (type == 1) {
            this.triggerList.addElement(this.opcodeList[type]);
            this.triggerActions.addElement(this.actionList[type]);
        }
    }

    /**
     * Looks up a trigger by its code name, loads its opcodes and actions into slot 1 and runs
     * them. Only the first match runs; the result is false when no name matches or there are no
     * triggers.
     */
    protected final boolean triggerByName(String name) {
        boolean result = false;
        if (this.triggerNames != null) {
            int size = this.triggerNames.size();
            for (int i = 0; i < size; i++) {
                if (this.triggerNames.elementAt(i).equals(name)) {
                    this.opcodeList[1] = (byte[]) this.triggerList.
                            elementAt(i);
                    this.actionList[1] = (String[]) this.triggerActions.
                            elementAt(i);
                    this.runOpcodes(1);
                    return true;
                }
            }
        }
        return result;
    }

    protected boolean isScene() {
        return false;
    }

    /**
     * Executes each opcode of a slot with its matching action string, in order. Returns true when
     * the slot exists and every opcode is known; an unknown opcode sets false, but the remaining
     * opcodes still run. An exception ends the loop and is printed. The method is synchronized, so
     * runs on one element never overlap.
     */
    protected final synchronized boolean runOpcodes(int type) {
        boolean result = false;
        try {
            if ((this.opcodeList != null) && (this.opcodeList[type] != null)) {
                int size = this.opcodeList[type].length;
                result = true;
                for (int i = 0; i < size; i++) {
                    // Re-checked on each pass, so the loop does nothing further if the slot arrays
                    // are cleared meanwhile, as dispose does.
                    if ((this.opcodeList != null) && (this.opcodeList[type] != null)) {
                        switch (this.opcodeList[type][i]) {
                            // Opcode 0 jumps the scene to the named element; for a scene target
                            // the jump is wrapped in the busy state and recorded on the back
                            // stack.
                            case 0:
                                {
                                    ExecInterval exec;
                                    String action = this.actionList[type][i];
                                    action = this.resolveText(action, null, null);
                                    exec = (ExecInterval) this.context.rootScene.findById(action);
                                    if (exec != null) {
                                        if (exec.isScene()) {
                                            this.context.setBusy(true);
                                            ContainerElem root = this.findRootGroup();
                                            if (root != null) {
                                                this.context.updateBackStack(root, exec);
                                            }
                                            this.jumpTo(exec);
                                            this.context.setBusy(false);
                                        } else {
                                            this.jumpTo(exec);
                                        }
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    this.resetNamed(this.actionList[type][i]);
                                    break;
                                }
                            case 4:
                                {
                                    this.activateNamed(this.actionList[type][i]);
                                    break;
                                }
                            case 7:
                                {
                                    this.context.exitApp();
                                    break;
                                }
                            case 8:
                                {
                                    String url = this.actionList[type][i];
                                    url = this.resolveText(url, null, null);
                                    this.context.openUrl(url, false);
                                    break;
                                }
                            // Opcodes 9 and 10 move focus into a holder element, passing true for
                            // 9 and false for 10.
                            case 9:
                            case 10:
                                {
                                    String elemName = this.actionList[type][i];
                                    elemName = this.resolveText(elemName, null, null);
                                    ExecInterval exec;
                                    exec = (ExecInterval) this.context.rootScene.findById(elemName);
                                    if ((exec != null) && exec.isHolder()) {
                                        this.context.canvas.updateFocus(((ChoiceGroup) exec),
                                                this.opcodeList[type][i] == 9);
                                    }
                                    break;
                                }
                            case 12:
                                {
                                    String serviceUrl = this.actionList[type][i];
                                    serviceUrl = this.resolveText(serviceUrl, null, null);
                                    this.context.openBluetoothRequest(serviceUrl);
                                    break;
                                }
                            case 13:
                                {
                                    String text = this.actionList[type][i];
                                    this.context.getSysVariableResolver().showText(this.resolveText(text, null, null));
                                    break;
                                }
                            // Opcode 14 posts to a URL. The action is the URL, optionally followed
                            // by #BODY: and a value name, and the marker counts only after the
                            // first character. The body value is looked up in the context and sent
                            // with writeUTF, so it carries a two-byte length prefix.
                            case 14:
                                {
                                    String params = this.actionList[type][i];
                                    HttpConnection hc = null;
                                    DataOutputStream dos = null;
                                    DataInputStream dis = null;
                                    int status = 1;

                                    try {
                                        this.context.getSysVariableResolver().setValue("SysHttpCnxStatus", "0");
                                        String postValue = null;
                                        String lastUrl = params;
                                        int start;
                                        if ((start = params.indexOf("#BODY:")) > 0) {
                                            postValue = params.substring(start + "#BODY:".length());
                                            lastUrl = params.substring(0, start);
                                        }

                                        lastUrl = this.resolveText(lastUrl, null, null);
                                        try {
                                            hc = (HttpConnection) Connector.open(lastUrl);
                                            hc.setRequestProperty("User-Agent",
                                                                  System.getProperty("microedition.platform"));
                                            hc.setRequestProperty("Content-Type",
                                                                  "application/octet-stream");
                                            hc.setRequestMethod(HttpConnection.POST);
                                            if (postValue != null) {
                                                postValue = this.context.getValue(postValue,
                                                        null);
                                                if ((postValue != null) && (!postValue.equals(""))) {
                                                    try {
                                                        dos = hc.openDataOutputStream();
                                                        dos.writeUTF(postValue);
                                                        dos.close();
                                                        dos = null;
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }

                                            // On HTTP 200 the first four bytes of the reply
                                            // replace status as an int, and if that read fails
                                            // status stays 200. Any non-200 code is kept as it is,
                                            // and a failure before a response leaves status at 1.
                                            status = hc.getResponseCode();
                                            if (status == HttpConnection.HTTP_OK) {
                                                dis = hc.openDataInputStream();
                                                try {
                                                    status = (dis.readInt());
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                if (dos != null) {
                                                    dos.close();
                                                }
                                                if (dis != null) {
                                                    dis.close();
                                                }
                                                if (hc != null) {
                                                    hc.close();
                                                }
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    this.context.getSysVariableResolver().setValue("SysHttpCnxStatus", String.valueOf(status));
                                    break;
                                }
                            // Opcode 2 sends a message. The action reads destination>>text and
                            // both parts are resolved; the send runs on its own thread, so this
                            // loop does not wait for it. A missing >> throws, and the error is
                            // only printed.
                            case 2:
                                {
                                    String info = this.actionList[type][i];
                                    try {
                                        int index = info.indexOf(">>");
                                        String dest = info.substring(0, index);
                                        dest = this.resolveText(dest, null, null);
                                        String message = info.substring(index + 2);
                                        String address = "sms://" + dest;
                                        message = this.resolveText(message, null, null);
                                        SmsSender sender = new SmsSender();
                                        sender.url = address;
                                        sender.text = message;
                                        Thread t = new Thread(sender);
                                        t.start();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                }
                            // Opcode 1 asks the MIDlet platform to dial the resolved number
                            // through a tel: request.
                            case 1:
                                {
                                    String number = this.actionList[type][i];
                                    try {
                                        number = this.resolveText(number, null, null);
                                        ((MIDlet) this.context.host).
                                                platformRequest("tel:" + number);
                                    } catch (ConnectionNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                }
                            case 15:
                                {
                                    String url = this.actionList[type][i];
                                    this.fetchHttpVariable(url);
                                    break;
                                }
                            // Opcodes 6 and 11 assign a value: hp>>+%5 gives key hp, mode string +
                            // and value 5, which are passed unchanged to applyIntAttribute.
                            case 6:
                            case 11:
                                {
                                    // Format: name>>mode%value
                                    String line = this.actionList[type][i];
                                    int seppos = line.indexOf(">>");
                                    String key = line.substring(0, seppos);
                                    line = line.substring(seppos + 2);
                                    seppos = line.indexOf("%");
                                    String modeStr = line.substring(0, seppos);
                                    String value = line.substring(seppos + 1);
                                    this.context.applyIntAttribute(key, value, modeStr);
                                    break;
                                }
                            default:
                                result = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns ms plus this element's start offset from the top of the interval tree. Each level
     * adds its own delay, with MAX_VALUE counting as 0, and inside a group named seq also the
     * durations of all earlier siblings. Example: a delay of 500 after seq siblings of 1000 and
     * 2000 adds 3500, and the next pass adds the parent's own offset.
     */
    protected final int computeTotalDelay(int ms) {
        ExecInterval exec = this;
        while (exec.parent instanceof ExecInterval) {
            ExecInterval group = (ExecInterval) exec.parent;
            int delay = (exec.delay == Integer.MAX_VALUE) ? 0 : exec.delay;
            if ("seq".equals(group.name)) {
                // Sum up durations of all previous siblings
                ExecInterval current = (ExecInterval) exec.previousSibling();
                while (current != null) {
                    delay += current.duration;
                    current = (ExecInterval) current.previousSibling();
                }
            }
            ms += delay;
            exec = group;
        }
        return ms;
    }

    /**
     * Reads the repeat count each time it is called. Numeric text is truncated, so 3.7 gives 3,
     * and values above Integer.MAX_VALUE clamp to it. infinite gives MAX_VALUE, and any other text
     * or no text gives 1. Text containing {$ is resolved first.
     */
    private int parseRepeatCount() {
        int result = 1;
        if (this.repeatText != null) {
            String values = null;
            values = this.repeatText;
            if (this.repeatText.indexOf("{$") != -1) {
                values = this.resolveText(this.repeatText, null, null);
            }
            try {
                double val = Double.parseDouble(values);
                if (val > Integer.MAX_VALUE) {
                    result = Integer.MAX_VALUE;
                } else {
                    result = (int) val;
                }
            } catch (Exception ex) {
                if (values.equals("infinite")) {
                    result = Integer.MAX_VALUE;
                } else {
                    result = 1;
                }
            }
        }
        return result;
    }

    protected final void setRepeatCount(String repeat) {
        this.repeatText = repeat;
    }

    /**
     * Walks up the parents until one reports isGroup and returns it, or returns null when the top
     * is reached first; an element that is itself a group returns itself.
     */
    protected final ContainerElem findRootGroup() {
        ExecInterval exec = this;
        while (!exec.isGroup()) {
            if (exec.parent != null) {
                exec = (ExecInterval) exec.parent;
            } else {
                return null;
            }
        }
        return (ContainerElem) exec;
    }

    protected boolean isExclusive() {
        return false;
    }

    protected final boolean isActiveRoot() {
        return (this.context.rootScene == this);
    }

    /**
     * Sends event 5 through the state table before clearing any fields, so the actions run by the
     * table still find the attributes, timers and slot tables.
     */
    public void dispose() {
        this.transition(5);
        this.m_attributes.removeAllElements();
        this.m_attributes = null;
        this.parent = null;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.repeatTimer != null) {
            this.repeatTimer.cancel();
            this.repeatTimer = null;
        }
        if (this.triggerNames != null) {
            this.triggerNames.removeAllElements();
            this.triggerNames = null;
            this.triggerList.removeAllElements();
            this.triggerList = null;
            this.triggerActions.removeAllElements();
            this.triggerActions = null;
        }
        if (this.opcodeList != null) {
            for (int i = 0; i < this.opcodeList.length; i++) {
                this.opcodeList[i] = null;
            }
            this.opcodeList = null;
        }

        if (this.actionList != null) {
            for (int i = 0; i < this.actionList.length; i++) {
                this.actionList[i] = null;
            }
            this.actionList = null;
        }

        if (this.repeatParams != null) {
            for (int i = 0; i < this.repeatParams.length; i++) {
                this.repeatParams[i] = null;
            }
            this.repeatParams = null;
        }
    }

    /**
     * Cancels only the repeat timer, leaving the main timer's scheduled task in place, then sends
     * event 4 through the state table.
     */
    public final void pause() {
        if (this.repeatTimer != null) {
            this.repeatTimer.cancel();
            this.repeatTimer = null;
            System.out.println("Pause() cancel Timer");
        }
        this.transition(4);
    }

    protected void onFinish() {
        this.complete();
    }

    /**
     * Starts the interval from states 5, 6 or 0 when the condition holds. A negative offset defers
     * entry by its absolute value, so -300 schedules an ENTER task after 300 ms. Otherwise elapsed
     * takes the offset, event 2 runs the table, autostart actions run unless begin found a modal
     * player, and the repeat timer is armed.
     */
    protected final void startAt(int offset) {
        if ((state == 5) ||
            (state == 6) ||
            (state == 0)) {
            // Condition check
            if ((this.condition == null) || (this.evaluateCondition())) {
                // timer for delay or duration
                if (((this.duration > 0) && (this.duration != Integer.MAX_VALUE)) ||
                    ((this.delay > 0) && (this.delay != Integer.MAX_VALUE))) {
                    if (this.timer != null) {
                        this.timer.cancel();
                    }
                    this.timer = new Timer();
                }
                // A negative offset needs the timer created just above, which exists only for a
                // positive, finite delay or duration.
                if (offset < 0) {
                    this.timer.schedule(new TimedTask(this, TimedTask.ENTER),
                                        offset * -1);
                } else {
                    this.elapsed = offset;
                    this.transition(2);
                    // autostart
                    if ((this.autoStart) && (this.paused != true)) {
                        this.runOpcodes(ExecInterval.AUTOSTART_INDEX);
                    }
                    // repeat
                    if ((this.opcodeList != null) && (this.opcodeList[ExecInterval.REPEAT_INDEX] != null)) {
                        ExecInterval group = this;
                        if ((this.opcodeList != null) && (group.opcodeList[ExecInterval.REPEAT_INDEX] != null)
                                && (group.repeatParams != null) && (group.repeatParams.length == 2)) {
                            int start;
                            int interval;
                            try {
                                // Unparsable text gives a start of 0 and an interval of -1, and
                                // only a positive interval arms the timer; 0,500 fires RefreshTask
                                // at 0 ms and then every 500 ms.
                                start = Integer.parseInt(group.repeatParams[0]);
                            } catch (NumberFormatException e) {
                                start = 0;
                            }
                            try {
                                interval = Integer.parseInt(group.repeatParams[1]);
                            } catch (NumberFormatException e) {
                                interval = -1;
                            }
                            if (interval > 0) {
                                if (group.repeatTimer != null) {
                                    group.repeatTimer.cancel();
                                }
                                group.repeatTimer = new Timer();
                                group.repeatTimer.schedule(new RefreshTask(group), start, interval);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests the same condition as startAt without starting anything; returns true when there is no
     * condition.
     */
    protected final boolean canStart() {
        if ((this.condition != null) && (!this.evaluateCondition())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * With a parent, the container decides how to start this child; a root starts itself at offset
     * 0.
     */
    protected final void enter() {
        if (this.parent != null) {
            ((ContainerElem) this.parent).selectChild(this);
        } else {
            this.startAt(0);
        }
    }

    /**
     * Runs the autostart actions that startAt skipped because begin paused for a modal player.
     */
    public final void resumeIfPaused() {
        if ((this.autoStart) && (this.paused)) {
            this.runOpcodes(ExecInterval.AUTOSTART_INDEX);
        }
    }

    public final void advance() {
        this.step();
    }

    /**
     * Runs when a pass ends. Below the root, the interval leaves its root group's active children
     * and then either resets its count or counts up and rejoins. With repeat 3, passes 1 and 2
     * rejoin and pass 3 resets the count to 1, so it runs three times. The root instead stops
     * everything and rebuilds the scene at 0.
     */
    protected final void step() {
        if (!this.isActiveRoot()) {
            ContainerElem root = null;
            // A group's own findRootGroup would return the group itself, so the search starts at
            // its parent.
            if (this.isGroup()) {
                root = ((ExecInterval) this.parent).findRootGroup();
            } else {
                root = this.findRootGroup();
            }
            root.removeActiveChild(this);
            if (repeatCount >= this.parseRepeatCount()) {
                this.repeatCount = 1;
            } else {
                repeatCount++;
                root.activateChild(this);
            }
        } else {
            this.stopAll();
            this.context.updateScene(0);
        }
    }

    protected boolean isGroup() {
        return false;
    }

    /**
     * Adds the context's actor of that name only once; unknown names are ignored, but the list is
     * still created.
     */
    protected final void addActorByName(String actorName) {
        if (this.iExecActors == null) {
            this.iExecActors = new Vector();
        }
        ExecActor exec = this.context.findExecAction(actorName);
        if ((exec != null) && (!this.iExecActors.contains(exec))) {
            this.iExecActors.addElement(exec);
        }
    }

    /**
     * Cancels both timers, sends event 0 through the state table, then withdraws the key, menu and
     * slot registrations that activate made.
     */
    protected void stopAll() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.repeatTimer != null) {
            this.repeatTimer.cancel();
            this.repeatTimer = null;
        }
        this.transition(0);

        // Keys
        if ((this.actionList != null) && ((this.actionList[1] != null) || (this.actionList[0] != null))) {
            if (this.parent.isSelectable() != true) {
                if (this.triggerNames != null) {
                    this.context.canvas.removeKeyListener(this.triggerNames, this);
                } else {
                    if ((this.autoStart != true) && (this.stopOnEnd != true)) {
                        this.context.canvas.removeMenuItem(this);
                    }
                }
            }
        }

        if (this.actionList != null) {
            // Slots 4 to 7 map to slot listeners 0 to 3.
            for (int i = 4; i <= 7; i++) {
                if (this.actionList[i] != null) {
                    this.context.canvas.removeSlotListener(i - 4,
                                                  this);
                }
            }
        }
    }

    // Runs the actions of the state table until it yields 516
    private void transition(int event) {
        int action = this.nextAction(event);
        // Each case below sets state, so the next lookup reads a different row for the same event.
        while (action != 516) {
            switch (action) {
                case 513:
                    {
                        this.activate();
                        break;
                    }
                case 54:
                    {
                        this.begin();
                        break;
                    }
                case 61:
                    {
                        this.cancelActors();
                        break;
                    }
                case 517:
                    {
                        this.complete();
                        break;
                    }
                case 60:
                    {
                        this.finishActors();
                        break;
                    }
                case 515:
                    {
                        this.reset();
                        break;
                    }
                // Action 56 suspends every player and sets state 2; action 59 pauses them and sets
                // state 3; action 511 stops them and sets state 4.
                case 56:
                    {
                        if (this.iExecActors != null) {
                            for (int i = 0; i < this.iExecActors.size(); i++) {
                                ExecActor entry = (ExecActor) this.iExecActors.
                                        elementAt(i);
                                if (entry.player != null) {
                                    entry.player.setSuspended();
                                }
                            }
                        }
                        this.state = 2;
                        break;
                    }
                case 59:
                    {
                        if (this.iExecActors != null) {
                            for (int i = 0; i < this.iExecActors.size(); i++) {
                                ExecActor entry = (ExecActor) this.iExecActors.
                                        elementAt(i);
                                if (entry.player != null) {
                                    entry.player.setPaused();
                                }
                            }
                        }
                        this.state = 3;
                        break;
                    }
                case 511:
                    {

                        if (this.iExecActors != null) {
                            for (int i = 0; i < this.iExecActors.size(); i++) {
                                ExecActor entry = (ExecActor) this.iExecActors.
                                        elementAt(i);
                                if (entry.player != null) {
                                    entry.player.setStopped();
                                }
                            }
                        }
                        this.state = 4;
                        break;
                    }
                default:
                    break;
            }
            if (action != 516) {
                action = this.nextAction(event);
            }
        }
    }

    /**
     * Releases each actor's player and removes the actor, walking backwards so removals do not
     * shift entries still to be visited; then sets state 5.
     */
    protected void finishActors() {
        if (this.iExecActors != null) {
            for (int i = this.iExecActors.size() - 1; i >= 0; i--) {
                ExecActor entry = (ExecActor) this.iExecActors.elementAt(i);
                if (entry != null) {
                    entry.releasePlayer();
                    this.iExecActors.removeElement(entry);
                }
            }
            this.iExecActors = null;
        }
        this.state = 5;
    }

    /**
     * Creates a player for each actor and releases it. An animation player of an owned interval
     * receives the owner's actor list, and the owner link is dropped once that player reports
     * inactive. Ends in state 6.
     */
    protected void complete() {
        if (this.iExecActors != null) {
            for (int i = 0; i < this.iExecActors.size(); i++) {
                ExecActor act = (ExecActor) this.iExecActors.elementAt(i);
                if (act != null) {
                    Screen player = act.createPlayer();
                    if (player != null) {
                        if (player.isAnimation()) {
                            if (this.owner != null) {
                                ((DataSink) player).setEntries(this.owner.iExecActors);
                                if (!((DataSink) player).isActive()) {
                                    this.owner = null;
                                }
                            }
                        }
                        player.release();
                    }
                }
            }
        }
        this.state = 6;
    }

    /**
     * Disposes every existing player but keeps the actor list, then sets state 6.
     */
    protected void cancelActors() {
        if (this.iExecActors != null) {
            for (int i = 0; i < this.iExecActors.size(); i++) {
                ExecActor entry = (ExecActor) this.iExecActors.elementAt(i);
                if (entry.player != null) {
                    entry.player.dispose();
                }
            }
        }
        this.state = 6;
    }

    /**
     * An element with the default name holds no children of its own: each child records this
     * element as its owner and is inserted into the parent just before it. Elements with other
     * names add children normally.
     */
    public final void addChild(BaseElem elem) {
        if (this.name.equals("ExecInterval")) {
            ((ExecInterval) elem).owner = this;
            this.parent.insertChildBefore(elem, this);
        } else {
            super.addChild(elem);
        }
    }

    /**
     * Picks the view that draws this interval's widgets. It climbs through root groups and returns
     * the first own layout or, for navigable items, the display of a selectable group. It stops at
     * a scene, at the active root or after two levels, and then uses the canvas.
     */
    protected final ViewHost findRenderer(boolean navigable, int index) {
        ExecInterval exec = this;
        ContainerElem current = exec.findRootGroup();
        while (true) {
            if (current.isScene() || (current.isActiveRoot()) || (index > 1)) {
                break;
            }
            // Check renderer component
            if (current.hasOwnLayout()) {
                return ((ImageElement)current).layoutWidget.layout;
            }
            if (navigable && current.isSelectable()) {
                return ((ChoiceGroup)current).getDisplay(navigable);
            }
            exec = ((ExecInterval) current.parent);
            current = exec.findRootGroup();
            index++;
        }
        return exec.context.canvas;
    }

    /**
     * Makes actors visible or ready, registers input and sets state 1. Widgets with an attachment
     * are added to the renderer at the current elapsed time, and other players are set ready.
     * Actions in slot 0 or 1 register trigger keys, or a menu item when there are no triggers, no
     * autostart or stop flag, and a non-selectable parent. Slots 4 to 7 register slot listeners 0
     * to 3.
     */
    protected void activate() {
        if (this.iExecActors != null) {
            for (int i = 0; i < this.iExecActors.size(); i++) {
                ExecActor actor = (ExecActor) this.iExecActors.elementAt(i);
                if (actor.player != null) {
                    Screen player = actor.player;
                    if (player.isWidget()) {
                        if (actor.attachment != null) {
                            // add to holder for repaint
                            this.findRenderer(this.navigable, 0).addItem((Widget) actor.player,
                                    this.elapsed);
                        }
                    } else {
                        player.setReady();
                    }
                }
            }
        }
        if ((this.actionList != null) && ((this.actionList[1] != null) || (this.actionList[0] != null))) {
            if (this.triggerNames != null) {
                this.context.canvas.addKeyListener(this.triggerNames, this);
            } else {
                if ((this.autoStart != true) && (this.stopOnEnd != true)) {
                    if (this.parent.isSelectable() != true) {
                        this.context.canvas.addMenuItem(this);
                    }
                }
            }
        }
        for (int i = 4; i <= 7; i++) {
            if ((this.actionList != null) && (this.actionList[i] != null)) {
                this.context.canvas.addSlotListener(i - 4, this);
            }
        }
        this.state = 1;
    }

    /**
     * Starts every player with its remaining and elapsed times, sets state 2 and schedules the
     * end. A modal player pauses the interval and becomes the listener, so no end task is
     * scheduled. An owned interval gets an ACTUATE task every 100 ms, starting now, instead of a
     * single STEP task.
     */
    protected void begin() {
        this.paused = false;
        if (this.iExecActors != null) {
            for (int i = 0; i < this.iExecActors.size(); i++) {
                ExecActor entry = (ExecActor) this.iExecActors.elementAt(i);
                if (entry.player != null) {
                    if (entry.player.isModal()) {
                        this.paused = true;
                        ((MediaPlayer) entry.player).setListener(this);
                    }
                    entry.player.onTimer(this.duration - this.elapsed, this.elapsed);
                }
            }
        }
        this.state = 2;
        if ((this.duration != Integer.MAX_VALUE) && (!this.paused)) {
            int remaining = (this.duration - this.elapsed);
            if (remaining > 0) {
                if (this.owner == null) {
                    this.timer.schedule(new TimedTask(this, TimedTask.STEP), remaining);
                } else {
                    this.timer.schedule(new TimedTask(this, TimedTask.ACTUATE, remaining), 0,
                                        100);
                }
            }
        }
    }

    /**
     * Sets every player idle, printing and skipping failures such as an actor without a player,
     * then sets state 0.
     */
    protected void reset() {
        if (this.iExecActors != null) {
            for (int i = 0; i < this.iExecActors.size(); i++) {
                try {
                    ((ExecActor) this.iExecActors.elementAt(i)).player.setIdle();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        this.state = 0;
    }

    /**
     * Looks up the action for the current state and the given event in the shared table.
     */
    private int nextAction(int event) {
        return StateTable.transitionTable[this.state][event];
    }

    protected final void runEndActions() {
        if (this.stopOnEnd) {
            this.runOpcodes(ExecInterval.STOP_INDEX);
        }
    }

    protected boolean isHolder() {
        return false;
    }

    /**
     * Acts only in state 2 and returns true for the first widget player that contains the point;
     * type is not used.
     */
    protected boolean handlePointer(int type, int x, int y) {
        boolean result = false;
        if ((this.state == 2) && (this.iExecActors != null)) {
            for (int i = 0; i < this.iExecActors.size(); i++) {
                ExecActor entry = (ExecActor) this.iExecActors.elementAt(i);
                if (entry.player != null) {
                    Screen player = entry.player;
                    if (player.isWidget()) {
                        result = ((Widget) player).containsPoint(x, y);
                    }
                    if (result) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Re-checks the condition when data changes, but only while the parent is in state 2 and a
     * condition exists. A true result starts at 0 unless the interval is already in state 2 or its
     * delay is MAX_VALUE; a false result removes a running interval from its parent. Returns
     * whether the check ran.
     */
    public final boolean dataChanged() {
        if ((this.parent != null) && (((ExecInterval) this.parent).state == 2) && (this.condition != null)) {
            if (this.evaluateCondition()) {
                if ((this.state != 2) &&
                    (this.delay != Integer.MAX_VALUE)) {
                    this.startAt(0);
                }
            } else {
                if (this.state == 2) {
                    ((ContainerElem) this.parent).removeActiveChild(this);
                }
            }
            return true;
        }
        return false;
    }

    public final void refresh() {
    }
}
