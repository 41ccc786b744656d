package widget;

import RenroNex.DataPair;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.GameUtils;
import ui.WindowSkin;

/* A helper class that renders various visual effects
   (color overlays, images, sprites, etc.) on top of widgets.
   The rendering mode is determined by the internal "type" field
   and the relevant resources are loaded through setters. */
public class Effect {
	//copy of the animation (set via init)
	protected DataPair canvasRef;
	//animation used by drawMode
	int frameIndex;
	//animation used by drawMode0
	int frameCount;
	//image resource used for overlay modes
	GameImage imageRef;
	//image drawn by drawMode0 in mode 1
	GameImage overlayImage;
	//vertical/horizontal offsets for image drawing
	short imageOffsetY, imageOffsetX;
	/**
	 * Selects the draw path: 0 color rectangle, 1 image, 2 sprite strip, 3 animation, 4 skin.
	 * Whichever setter ran last decides the mode.
	 */
	short mode;
	//padding / size parameters for drawing
	short shiftX, shiftY;
	short spanX, spanY;
	//colors used by different mode variants
	int colorA, colorB;
	//flag indicating if the outline should be drawn
	boolean outlined;
	//outline color
	int outlineColor;
	//drawMode0 fills with colorB when true
	boolean active;

	//sprite strip pieces
	GameImage spriteRef;
	WindowSkin entry;
	short entryX, entryY, entryZ;
	//parameters for the skin
	short stepX, stepY;
	//width of one sprite in pixels
	short stepCount;
	//total width of the sprite strip
	short totalWidth;

	//copy animation and select mode 3
	public void init(DataPair source) {
		// Keeps its own DataPair built from source; setAnimation calls here go to that object, not
		// to source.
		this.canvasRef = new DataPair(source);
		this.mode = 3;
	}

	/* setFrame stores the animation shown by drawMode
	   in mode 3. */
	public void setFrame(int frame){
		this.frameIndex = frame;
	}

	/* setCount stores the animation shown by drawMode0
	   in mode 3. */
	public void setCount(int count){
		this.frameCount = count;
	}

	//load image for effect mode and offsets
	public void loadImage(String name,int offX,int offY){
		// Drops the old reference before loading, so both images are not held at the same time.
		this.imageRef=null;//free previous
		this.imageRef=GameUtils.loadImage(name);
		this.imageOffsetX=(short)offX;//offset x
		this.imageOffsetY=(short)offY;//offset y
		this.mode=1;//select image mode
	}

	//load image without changing mode or offsets
	public void loadImageOnly(String name){
		this.imageRef=null;//free previous
		this.imageRef=GameUtils.loadImage(name);
	}

	//load sprite strip and settings for repeated images
	public void loadSprite(String name,int offX,int offY,int step,int total){
		// Mode 2 requires this call, since drawMode reads the height of spriteRef.
		this.spriteRef=GameUtils.loadImage(name);
		this.imageOffsetX=(short)offX;//x offset
		this.imageOffsetY=(short)offY;//y offset
		this.stepCount=(short)step;//sprite width
		this.totalWidth=(short)total;//total length
		this.mode=2;//sprite mode
	}

	/*set window skin and its draw parameters */
	public void setEntry(WindowSkin frame,int a,int b,int c,int d){
		this.entry=frame;
		this.entryX=(short)a;
		this.entryY=(short)b;
		this.entryZ=(short)c;
		this.stepX=(short)d;
		this.mode=4;//skin mode
	}

	//load image drawn by drawMode0
	public void loadOverlay(String name){
		this.overlayImage=GameUtils.loadImage(name);//store in overlay
	}

	//configure colors and geometry for color shape mode
	public void configure(int col,int xParam,int yParam,int width,int height){
		this.colorA=col;
		this.shiftX=(short)xParam;
		this.shiftY=(short)yParam;
		this.spanX=(short)width;
		this.spanY=(short)height;
		this.mode=0;//use color mode
		// Mode 0 in drawMode0 stays blank until setColorB is called after configure.
		this.active=false;//no overlay yet
	}

	//set secondary color
	public void setColorB(int col){
		this.colorB=col;
		this.active=true;//enable second color
	}

	//set outline flag and outline color
	public void setOutline(boolean on,int color){
		this.outlined=on;
		this.outlineColor=color;
	}

	//change mode number at runtime
	public void setMode(int m){
		this.mode=(short)m;
	}

	//secondary drawing routine selected by current mode
	public void drawMode0(GameGraphics g, int x, int y){
		switch(this.mode){
			case 0:
				// The second color is only drawn once setColorB has set active.
				if(this.active){
					g.setColor(this.colorB);
					g.fillRect(x-this.shiftX,y-this.shiftY,this.spanX,this.spanY);
					if(this.outlined){
						g.setColor(this.outlineColor);
						g.drawRect(x-this.shiftX,y-this.shiftY,this.spanX,this.spanY);
					}
				}//end of mode 0
				break;
			case 1:
				if(this.overlayImage!=null){
					g.drawImage(this.overlayImage,x-this.imageOffsetX,y-this.imageOffsetY,0);
				}//end of mode 1
				break;
			// Mode 3 requires init first; release clears canvasRef. Uses frameCount, while
			// drawMode uses frameIndex, so alternating the two calls switches the animation each
			// time.
			case 3:
				DataPair anim=this.canvasRef;
				if(anim.getAnimation()!=this.frameCount){
					anim.setAnimation(this.frameCount);//switch animation
				}
				canvasRef.update();//update animation
				canvasRef.paint(g,x,y);
				break;
			default:
		}
	}

	//main drawing routine selecting behavior by mode
	public void drawMode(GameGraphics g,int x,int y){
		switch(this.mode){
			case 0:
				g.setColor(this.colorA);
				g.fillRect(x-this.shiftX,y-this.shiftY,this.spanX,this.spanY);
				if(this.outlined){
					g.setColor(this.outlineColor);
					g.drawRect(x-this.shiftX,y-this.shiftY,this.spanX,this.spanY);
				}
				break;
			case 1:
				if(this.imageRef!=null){
					g.drawImage(this.imageRef,x-this.imageOffsetX,y-this.imageOffsetY,0);
				}
				break;
			case 2:
				// Clips to the strip width so the last tile is cut at totalWidth.
				g.setClip(x-this.imageOffsetX,y-this.imageOffsetY,this.totalWidth,this.spriteRef.getHeight());
				// Draws at most 10 tiles. Example: stepCount=16 and totalWidth=100 give 7 tiles
				// (0..96). With stepCount=8 and totalWidth=200, only 80px are filled.
				for(int i=0;i<10;i++){
					if(this.stepCount*i>=this.totalWidth)break;
					g.drawImage(this.spriteRef,(x-this.imageOffsetX)+this.stepCount*i,y-this.imageOffsetY,0);
				}
				g.resetClip();
				break;//mode 2
			case 3:
				DataPair anim=this.canvasRef;
				if(anim.getAnimation()!=this.frameIndex){
					anim.setAnimation(this.frameIndex);//switch animation
				}
				canvasRef.update();//update animation
				canvasRef.paint(g,x,y);//draw animation
				break;
			case 4:
				// Requires setEntry first; release clears entry.
				this.entry.render(g,x-this.entryX,y-this.entryY,this.entryZ,this.stepX);
				break;//skin
			default:
		}
	}

	//free all loaded resources
	public void release() {
		this.canvasRef = null;
		this.imageRef = null;
		this.overlayImage = null;
		this.spriteRef = null;
		if (this.entry != null) {
			this.entry.initialize();
			this.entry = null;
		}
	}
}
