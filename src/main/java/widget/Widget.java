package widget;

import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;

//widget base used in widgetpanel
public abstract class Widget{
	protected boolean shown;              //visible state
	protected WidgetPanel parent;         //parent panel
	protected Effect effect;              //attached effect
	protected boolean hasEffect;          //has effect
	protected short offsetX;              //horizontal offset
	protected short offsetY;              //vertical offset
	protected String text;                //widget text
	protected short value;                //value reported with the id
	protected short id;                   //id reported to the listener
	/**
	 * Evaluated per instance at construction. Example: a 240px wide screen gives 190. NavItem
	 * passes it to drawWrappedText.
	 */
	protected short labelY=(short)(GameCanvas.getScreenWidth()-50);//text layout value
	protected int color=0xffff0000;
	protected int alpha;
	protected String tooltip;
	protected String label;               //current label
	protected short marginX;              //label x offs
	protected GameImage image;            //icon image
	/**
	 * The image is only drawn by NavItem once setImageSized has set this flag.
	 */
	protected boolean loaded;             //icon loaded
	protected short imageW;               //image width
	protected short imageH;               //image height
	protected short scaledW;              //scaled width
	protected short scaledH;              //scaled height
	protected short spacingX;             //frame width
	protected short spacingY;             //frame height
	protected short padX;                 //left padding
	protected short padY;                 //top padding
	protected short gapY;                 //label draw parameter
	protected short gapX;                 //text draw parameter

	protected boolean enabled=true;       //enabled flag
	protected short x, y;                 //position

	public Widget() {
	}
	public Widget(WidgetPanel w) { //constructor
			this.parent = w;
	}
	//update position of widget
	public void setPosition(int x,int y){
		this.x=(short)x;
		this.y=(short)y;
	}

	public int getX() { return this.x; }
	public int getY() { return this.y; }  //positions

	//update extra draw offsets
	public void setOffset(int dx,int dy){
		this.offsetX=(short)dx;
		this.offsetY=(short)dy;
	}

	public int getOffsetX() { return this.offsetX; }
	public int getOffsetY() { return this.offsetY; }

	public void setId(int id) {
		this.id = ((short)id);
	}

	public int getId() {
		return this.id;
	}

	public void setValue(int value) {
		this.value = (short) value;
	}

	public int getValue() {
		return this.value;
	}

	public Effect getEffect() {
		return this.effect;
	}
	// Get currently-set Text
	public String getText() {
		// Throws NullPointerException if no text has been set.
		return this.text.trim();
	}
	// Set Effect
	public void setEffect(Effect e) {
		// hasEffect stays true once set and is never cleared here. Passing null makes drawAll and
		// drawIfEnabled throw.
		this.hasEffect = true;
		this.effect = e;
	}
	// frees the widget's resources
	public abstract void release();
	// drawn when there is no effect, before drawContent
	public abstract void drawBackground(GameGraphics g);
	// drawn by drawIfEnabled
	public abstract void drawContent(GameGraphics g, int ox, int oy);
	// drawn when there is no effect, before drawAt
	public abstract void drawSelf(GameGraphics g);
	// drawn by drawAll
	public abstract void drawAt(GameGraphics g, int ox, int oy);

	// Parent widgetPanel change
	public void setParent(WidgetPanel w) {
		this.parent = w;
	}
	public void show(){this.shown=true;}//make visible
	public void hide(){this.shown=false;}//hide widget
	public void enable(){this.enabled=true;}//enable widget
	public void disable(){this.enabled=false;}//disable widget
	public boolean isEnabled(){return this.enabled;}//query enabled
	public boolean isShown(){return this.shown;}//query visibility
	// hides this widget and focuses child in the parent; does nothing if child is null
	public final void attachTo(int unused,Widget child){
		if(child==null)return;//no child do nothing
		hide();//hide self
		parent.setFocus(child);//focus on given child
	}

	/**
	 * Ignores enabled. The panel uses this for the focused widget.
	 */
	public final void drawAll(GameGraphics g,int ox,int oy){
		if(this.hasEffect){
			this.effect.drawMode(g,this.offsetX+ox,this.offsetY+oy);
		}else{
			drawSelf(g);//draw widget body
		}
		// Gets the raw panel offsets; subclasses add their own offsetX and offsetY.
		drawAt(g,ox,oy);
	}

	public final void drawIfEnabled(GameGraphics g,int ox,int oy){
		if(this.enabled){
			if(this.hasEffect){
				// The effect gets the widget offset plus the panel offset. drawBackground gets no
				// offset at all.
				this.effect.drawMode0(g,this.offsetX+ox,this.offsetY+oy);//draw effects
			}else{
				drawBackground(g);
			}
			drawContent(g,ox,oy);
		}
	}
}
