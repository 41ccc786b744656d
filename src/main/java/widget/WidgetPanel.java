package widget;

import RenroNex.DataPair;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import ui.WindowSkin;

import java.util.Vector;

//panel that holds widgets and draws them
public class WidgetPanel{
	/**
	 * Children are stored untyped; childAt casts them to NavItem, while paint casts them to
	 * Widget.
	 */
	protected Vector children=new Vector();//widgets stored here
	protected Widget focused;//current selected widget
	protected Callback listener;//for callbacks
	public static final byte TYPE_LABEL=1;
	public static final byte TYPE_BUTTON=2;
	public static final byte TYPE_IMAGE=3;
	public static final byte TYPE_CHECK=4;
	public static final byte TYPE_SLIDER=5;
	public static final byte TYPE_LIST=6;
	public WindowSkin area;
	protected short x,y;//position
	public short width,height;//size
	protected short margin;
	protected boolean visible;
	private short offsetX,offsetY;//draw offset
	public DataPair canvas;
	//attach an animation at position x,y
	public void attach(DataPair c,int x,int y){
		this.canvas=c;
		this.x=(short)x;
		this.y=(short)y;
	}
	//set which widget is currently focused
	public void setFocus(Widget w){
		// A null widget is ignored and the previous focus stays. The old focused widget is not
		// hidden here.
		if(w!=null){
			w.show();//make it visible
			this.focused=w;
		}
	}
	//set focus by index
	public void focusAt(int i){
		setFocus(this.childAt(i));
	}
	//set callback listener for events
	public void setListener(Callback cb){
		this.listener=cb;
	}

	public void onShow(){}
	//get child widget at index
	public NavItem childAt(int i){
		// Throws ClassCastException if the child at i is not a NavItem, and
		// ArrayIndexOutOfBoundsException if i is out of range.
		return (NavItem)children.elementAt(i);
	}
	//get currently focused widget
	public Widget getFocus(){
		return focused;
	}
	public int childCount(){
		return children.size();//number of widgets
	}

	//add widget to panel
	public void addChild(Widget w){
		w.setParent(this);
		children.addElement(w);
	}
	//remove all widgets
	public void clearChildren(){
		children.removeAllElements();
	}

	//draw panel and all widgets
	public void paint(GameGraphics g){
		int x=0;
		if(this.visible){
			// visible is only set by setBounds, so area is never used before it has been assigned.
			drawAt(g,offsetX,offsetY);//draw background
		}
		x=children.size();
		for(int i=0;i<x;i++){
			Widget w=(Widget)children.elementAt(i);
			// The focused widget is skipped here and drawn afterwards, so it is drawn once and on
			// top of the others. It is drawn even if disabled.
			if(w.enabled&&w!=focused){
				w.drawIfEnabled(g,offsetX,offsetY);//draw non-focused widgets
			}
		}
		if(this.focused!=null){
			this.focused.drawAll(g,offsetX,offsetY);//draw selected widget last
			DataPair canvas=this.canvas;
			// The focused widget's x value is used as the animation number. setAnimation is only
			// called when that number changes.
			if(canvas!=null&&canvas.getAnimation()!=this.focused.getX()){
				canvas.setAnimation(this.focused.getX());
			}
		}
		if(this.canvas!=null){
			DataPair anim=this.canvas;
			anim.update();//draw canvas content if any
			anim.paint(g,this.x+this.offsetX,this.y+this.offsetY);
		}
	}

	//draw background skin at offset
	public void drawAt(GameGraphics g,int ox,int oy){
		this.area.renderWithFill(g,this.x+ox,this.y+oy,this.width,this.height,this.margin);
		// Resets the clip to the whole screen for the widgets drawn after the background.
		g.setClip(0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight());
	}
	//set panel skin, position, size, margin
	public void setBounds(WindowSkin frame,int x,int y,int w,int h,int margin){
		this.area=frame;
		this.visible=true;
		this.x=(short)x;
		this.y=(short)y;
		this.width=(short)w;
		this.height=(short)h;
		this.margin=(short)margin;
	}
	//shift whole panel
	public void shift(int dx,int dy){
		// Offsets are shorts, so accumulated shifts past 32767 wrap around.
		this.offsetX+=dx;
		this.offsetY+=dy;
	}
	public void setOffsetX(int dx){
		this.offsetX=(short)dx;
	}
	public void setOffsetY(int dy){
		this.offsetY=(short)dy;
	}
	public int getOffsetX(){
		return this.offsetX;
	}
	public int getOffsetY(){
		return this.offsetY;
	}
	public void detach(){
		this.canvas=null;//remove canvas attachment
	}
	public int getX(){
		return this.x;//panel x position
	}
	public int getY(){
		return this.y;//panel y position
	}
}
