package widget;

import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import app.menu.DrawUtil;

//Widget with sprite/image and navigation links
public class NavItem extends Widget{
	private Widget up,down,left,right;//neighbors for navigation
	public int pulse = 0;//vertical text scroll offset
	public boolean blinking = false;//scrolls text inside a clip when true

	//getters for neighbors
	public Widget getUp(){return up;}
	public Widget getDown(){return down;}
	public Widget getLeft(){return left;}
	public Widget getRight(){return right;}

	//set all neighbors at once
	public void setNeighbors(Widget up,Widget down,Widget left,Widget right){
		this.up=up;this.down=down;this.left=left;this.right=right;
	}

	//set image and tile sizes
	public void setImageSized(GameImage img,int divX,int divY,int cellW,int cellH){
		this.image=null;//clear old image
		this.image=img;//set new image
		this.spacingX=(short)cellW;this.spacingY=(short)cellH;//cell sizes
		// Example: divX=3 and cellW=40 give imageW=120. scaledW starts equal to it until recenter
		// changes it.
		this.imageW=(short)(divX*cellW);this.imageH=(short)(divY*cellH);//total size
		this.scaledW=(short)(divX*cellW);this.scaledH=(short)(divY*cellH);//same as image size
		this.loaded=true;//mark as ready
	}

	//set plain image
	public void setImage(GameImage img){
		this.image=null;
		this.image=img;
	}

	//adjust scaled size
	public void recenter(int sw,int sh){
		// sw and sh count cells. With spacingX=40 and sw=2, scaledW=80. drawShadow then shifts the
		// image 80px left under a 40px clip, which shows the third column of cells.
		this.scaledW=(short)(sw*spacingX);
		this.scaledH=(short)(sh*spacingY);
	}

	//set main text
	public void setText(String t){
		this.text=t;
	}
	//set text color and extra
	public void setColors(int txtColor,int glowColor){
		this.color=txtColor;
		this.alpha=glowColor;
	}
	//set layout value passed when drawing the main text
	public void setStyle(int y){
		this.labelY=(short)y;
	}

	//set tooltip text
	public void setTooltip(String t){
		this.tooltip=t;
	}
	//set label text and its x offset
	public void setLabel(String lbl,int px){
		this.label=lbl;
		this.marginX=(short)px;
	}
	//set position of label and tooltip
	public void setPadding(int px,int py){
		this.padX=(short)px;
		this.padY=(short)py;
	}
	//set draw parameters for main text and label
	public void setSpacing(int sx,int sy){
		this.gapX=(short)sx;
		this.gapY=(short)sy;
	}
	//get padding values
	public int getPaddingX(){return padX;}
	public int getPaddingY(){return padY;}

	public void release(){}

	public void drawBackground(GameGraphics g){}//nothing special

	//draw texts with alpha color, then the image
	public void drawContent(GameGraphics g,int dx,int dy){
		// Clears any clip left by an earlier draw, so the text is not cut off.
		g.resetClip();
		// Non-focused items use the alpha color from setColors. drawAt uses the main color for the
		// focused item.
		drawContent(g,dx,dy,this.alpha);
		drawShadow(g,dx,dy);
	}
	//draw image using image size offsets
	public void drawHighlight(GameGraphics g,int dx,int dy){
		if(this.loaded){
			// With a zero or negative cell size, the whole image is drawn unclipped.
			if(this.spacingX>0&&this.spacingY>0){
				g.setClip(this.offsetX+dx,this.offsetY+dy,this.spacingX,this.spacingY);
				// Uses imageW and imageH, so recenter has no effect on this path.
				g.drawImage(this.image,this.offsetX-this.imageW+dx,this.offsetY-this.imageH+dy,0);
				g.setClip(0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight());
			}else{
				g.drawImage(this.image,this.offsetX-this.imageW+dx,this.offsetY-this.imageH+dy,0);
				g.setClip(0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight());
			}
		}
	}
	//draw image using scaled offsets when clipped
	public void drawShadow(GameGraphics g,int dx,int dy){
		if(this.loaded){
			if(this.spacingX>0&&this.spacingY>0){
				g.setClip(this.offsetX+dx,this.offsetY+dy,this.spacingX,this.spacingY);
				g.drawImage(this.image,this.offsetX-this.scaledW+dx,this.offsetY-this.scaledH+dy,0);
				g.setClip(0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight());
			}else{
				// The unclipped branch falls back to imageW and imageH, not the scaled size.
				g.drawImage(this.image,this.offsetX-this.imageW+dx,this.offsetY-this.imageH+dy,0);
			}
		}
	}
	public void drawSelf(GameGraphics g){}//nothing

	//draw texts with main color, then the image
	public void drawAt(GameGraphics g,int dx,int dy){
		g.resetClip();
		drawContent(g,dx,dy,this.color);//use color for text
		drawHighlight(g,dx,dy);
	}
	//draw texts and label with color
	public void drawContent(GameGraphics g,int dx,int dy,int col){
		int prevColor=g.getColor();
		g.setColor(col);
		if(this.text!=null){
			if(this.blinking){
				// The clip is in screen coordinates and is not moved by dx, dy or the item offset.
				g.setClip(20,25,200,270);
			}
			// pulse moves the text vertically for the scroll effect.
			DrawUtil.drawWrappedText(g,this.text,this.offsetX+dx,this.offsetY+dy+this.pulse,this.labelY,this.gapX);
		}
		if(this.label!=null){
			g.drawString(this.label,this.padX+this.marginX+dx,this.padY+dy,this.gapY);
		}
		if(this.tooltip!=null){
			g.drawString(this.tooltip,this.padX+dx,this.padY+dy,this.gapY);
		}
		if(this.blinking){
			// The text clip ends with the text, so the image and later widgets are not cut off.
			g.setClip(0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight());
			// pulse starts at 0 and only decreases, so the text scrolls up. It only grows if it is
			// set above 200 from outside.
			if(this.pulse>200){
				this.pulse=this.pulse+1;
			}else{
				this.pulse=this.pulse-1;
			}
			// The scroll wraps to 0 once the text has moved more than a screen height plus one
			// line. For example, with a 320px screen and textHeight 20, it wraps after 341 frames.
			if(Math.abs(this.pulse)>DrawUtil.textHeight+GameCanvas.getScreenHeight()){
				this.pulse=0;//loop
			}
		}
		// Restores the caller's color so this draw does not change later drawing.
		g.setColor(prevColor);
	}
	//cleanup image and effect
	public void release2(){
		// Releases the effect's resources before dropping the reference.
		if(this.effect!=null){
			this.effect.release();
			this.effect=null;
		}
		this.image=null;
	}
}
