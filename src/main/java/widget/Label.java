package widget;

import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import app.menu.DrawUtil;
import app.menu.GameMain;

/*UI label element with optional image, text, caption and digit hint*/
public class Label {
	/**
	 * Set only by setIcon. While true, the image path is drawn and the caption is ignored.
	 * setIconOnly does not set it.
	 */
	private boolean hasImage;//image set?
	private GameImage image;//image
	private short x,y,width,height;//image coordinates and size
	private short textX,textY;//text position
	private short iconX,iconY;//icon position
	private String text="";//text string to render
	private String hint=null;
	private String caption="";//caption drawn when no image is set
	/**
	 * Passed as the anchor to drawString, and to drawWrappedText for the caption only.
	 */
	private int anchor=0;//anchor passed when drawing
	private short wrapWidth;//0 draws a plain string
	private int color;
	public boolean enabled=true;//enabled flag

	//set text position
	public void setTextPos(int x,int y){
		this.textX=(short)x;
		this.textY=(short)y;
		this.iconX=(short)x;
		this.iconY=(short)y;
	}

	//set icon position
	public void setIconPos(int x,int y){
		this.iconX=(short)x;
		this.iconY=(short)y;
	}

	//set image for rendering label
	public void setIcon(GameImage img,int x,int y,int width,int height){
		this.hasImage=true;
		this.image=null;
		this.image=img;//set image
		this.x=(short)x;
		this.y=(short)y;
		this.width=(short)width;//set size and position
		this.height=(short)height;
	}

	public void setIconOnly(GameImage img){
		this.image=null;
		this.image=img;//set image
	}

	//getters for text position
	public int getTextX(){
		return this.textX;
	}
	public int getTextY(){
		return this.textY;
	}

	//set caption string
	public void setCaption(String cap){
		this.caption=cap;//store caption
	}
	public void setAnchor(int anchor){
		this.anchor=anchor;
	}
	public void setColor(int color){
		// This value is used as the draw color in drawText.
		this.color=color;
	}
	public String getCaption(){
		return this.caption;
	}

	//set wrap width
	public void setWrapWidth(int width){
		// 0 selects drawString. Any other value is passed to drawWrappedText.
		this.wrapWidth=(short)width;
	}

	//set text string
	public void setText(String t){
		this.text=t;
	}

	public void setHint(String t){
		this.hint=t;
	}

	public String getText(){
		return this.text;
	}
	//enable or disable label
	public void setEnabled(boolean b){
		this.enabled=b;
	}
	//render label if enabled
	public final void draw(GameGraphics g,int dx,int dy){
		if(this.enabled)this.drawText(g,dx,dy);
	}

	//render label content into graphics context
	public void drawText(GameGraphics g,int ox,int oy){
		if(this.hasImage){
			if(this.width > 0 && this.height > 0){
				g.setClip(this.textX+ox,this.textY+oy,this.width,this.height);
				// Shifts the image by -x,-y under a width×height clip, so only that sub-rectangle
				// shows. For example, x=20 and width=10 show image columns 20..29.
				g.drawImage(this.image,this.textX-this.x+ox,this.textY-this.y+oy,0);
				g.setClip(0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight());
			}else{
				g.drawImage(this.image,this.textX-this.x+ox,this.textY-this.y+oy,0);
				g.setClip(0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight());
			}
			if(this.hint != null){
				// The hint is drawn at the icon position on both paths.
				DrawUtil.drawDigits(GameMain.numberImage,g,hint,this.iconX+ox,this.iconY+oy,7,9);
			}
			if(this.text != null){
				g.setColor(color);
				if(wrapWidth == 0){
					g.drawString(this.text,this.iconX + ox,this.iconY + oy,this.anchor);
				}else{
					// The wrapped text path passes 0, not anchor, as the last argument.
					DrawUtil.drawWrappedText(g,text, iconX + ox, iconY + oy,this.wrapWidth,0);
				}
			}
		}else{
			g.setColor(color);
			if(this.caption != null){
				if(wrapWidth == 0){
					g.drawString(this.caption,this.textX + ox,this.textY + oy,this.anchor);
				}else{
					DrawUtil.drawWrappedText(g,caption, textX + ox, textY + oy,this.wrapWidth,this.anchor);
				}
			}
			if(this.hint != null){
				DrawUtil.drawDigits(GameMain.numberImage,g,hint,this.iconX+ox,this.iconY+oy,7,9);
			}
		}
	}

	//release image
	public void release() {
		this.image = null;
	}
}
