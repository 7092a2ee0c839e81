/*
 * Holds the state of one content element: its ExpressionElement parameters, its Bounds attachment
 * and a Screen player that is created on first use. createPlayer lower-cases the parameters' name
 * and looks it up in TYPE_CODES to choose the Screen subclass. releasePlayer stops and resets the
 * player, and dispose releases the player, then the parameters, then the bounds. Both canvas
 * accessors return the controller's canvas.
 */
package unnamed;

import java.util.Hashtable;

public final class ExecActor extends BaseElem implements ScreenProvider {

    public ExecActor(ContentController context) {
        super(context, "ExecActor");
        // An actor starts out not focusable until setFocusable changes it.
        focusable = false;
    }

    public final ExpressionElement getView() {
        return parameters;
    }

    public final Bounds getBounds() {
        return attachment;
    }

    public final void setAttachment(Bounds bounds) {
        attachment = bounds;
    }

    public final Object getDisplayCanvas() {
        return context.canvas;
    }

    public final ViewHost getViewHost() {
        return context.canvas;
    }

    public final Screen getPlayer() {
        return player;
    }

    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public final void setParameters(ExpressionElement parameters) {
        this.parameters = parameters;
    }

    // Creates the player matching the element type on first use.
    protected final Screen createPlayer() {
        if(player == null) {
            // The "Player" string is only consulted for code 8.
            String playerName = parameters.getString("Player");
            // Matching ignores case. For example, "AnimateMotion" becomes "animatemotion", code
            // 11, which builds an AccumulatingAnimator.
            String typeName = parameters.name.toLowerCase();
            Integer typeCode = (Integer)TYPE_CODES.get(typeName);
            // A name missing from the table gets a TextItem, the same as code 1.
            if(typeCode != null)
                switch(typeCode.intValue()) {
                // Every code stored in TYPE_CODES (1 through 12) has its own case, so with the
                // table as built this branch isn't taken.
                default:
                    player = new TextItem(this);
                    break;

                case 5:
                    player = new MediaPlayer(this);
                    break;

                case 3:
                    player = new BackgroundImage(this);
                    break;

                case 6:
                    player = new VideoScreen(this);
                    break;

                case 9:
                case 10:
                    player = new AnimatePlayer(this);
                    break;

                case 11:
                    player = new AccumulatingAnimator(this);
                    break;

                case 2:
                    player = new WrappedTextItem(this);
                    break;

                case 1:
                    player = new TextItem(this);
                    break;

                case 12:
                    player = new PropertyAnimation(this);
                    break;

                case 4:
                    player = new ShapePlayer(this);
                    break;

                case 8:
                    // For "timedtext", player stays null, so createPlayer returns null and a later
                    // call tries again.
                    if(playerName.equals("timedtext"))
                        break;
                    if(playerName.equals("complexdynamicmenu"))
                        player = new MediaGridWidget(this);
                    else
                        player = new CellGridView(this);
                    break;

                case 7:
                    player = new TextInputItem(this);
                    break;
                }
            else
                player = new TextItem(this);
        }
        return player;
    }

    public final void initPlayer() {
        createPlayer();
    }

    protected final void releasePlayer() {
        if(player != null) {
            // A running player is set idle before it is reset.
            if(player.isRunning())
                player.setIdle();
            player.reset();
            // Clearing the field lets a later createPlayer build a new player.
            player = null;
        }
    }

    public final void dispose() {
        releasePlayer();
        if(parameters != null) {
            parameters.dispose();
            parameters = null;
        }
        if(attachment != null) {
            attachment.releaseValues();
            attachment = null;
        }
        super.dispose();
    }

    private static final Hashtable TYPE_CODES;
    protected ExpressionElement parameters;
    protected Screen player;
    protected Bounds attachment;
    protected boolean focusable;

    static {
        // Several names share a code: the four shape names all map to 4 (ShapePlayer), and
        // "animate" and "animatecolor" map to AnimatePlayer.
        TYPE_CODES = new Hashtable(15);
        TYPE_CODES.put("text", new Integer(1));
        TYPE_CODES.put("bitmaptext", new Integer(2));
        TYPE_CODES.put("image", new Integer(3));
        TYPE_CODES.put("roundrectangle", new Integer(4));
        TYPE_CODES.put("geoform", new Integer(4));
        TYPE_CODES.put("ellipse", new Integer(4));
        TYPE_CODES.put("rectangle", new Integer(4));
        TYPE_CODES.put("audio", new Integer(5));
        TYPE_CODES.put("video", new Integer(6));
        TYPE_CODES.put("var", new Integer(7));
        TYPE_CODES.put("dynamicmenu", new Integer(8));
        TYPE_CODES.put("animate", new Integer(9));
        TYPE_CODES.put("animatecolor", new Integer(10));
        TYPE_CODES.put("set", new Integer(12));
        TYPE_CODES.put("animatemotion", new Integer(11));
    }
}
