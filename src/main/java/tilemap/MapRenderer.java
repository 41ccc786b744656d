package tilemap;

import RenroNex.GameGraphics;
import RenroNex.GameImage;

/**
 * 地图渲染器 —— 负责把瓦片图内容渲染到屏幕缓冲区，再由外部 draw 到 Canvas。
 *
 * 设计要点：
 * 1. 建立一张与视口大小匹配的离屏 Image (buffer)，先把需要显示的瓦片绘制到 buffer。
 * 2. 为了高效绘制地图滚动，本类采用两种策略：
 *      - 当指针移动较小时，只更新局部增量区域（增量更新）
 *      - 当移动幅度太大（跨越超过整个视口），则重绘整个视口（全量更新）
 * 3. 本类还支持两层（background + foreground）叠加绘制，foreground 在内部层之上绘制。
 */
public class MapRenderer
{
    // ---------------------------------------------------------------------
    // 以下变量用于记录上一次设置的视图指针位置，以及在上一次更新后缓存的瓦片坐标
    // pointerX/Y       : 期望视图的左上角（像素坐标）
    // prevPointerX/Y   : 上一次调用 updateView 时的指针位置（用于比较移动大小）
    // prevTileX/Y      : 上一次渲染完成时对应的瓦片坐标（左上角的瓦片索引）
    // ---------------------------------------------------------------------
    int pointerX;
    int pointerY;

    int prevPointerX, prevPointerY;
    int prevTileX, prevTileY;

    // 离屏缓冲区（和视口同尺寸），先把需要显示的内容绘到这里，然后再一次性绘制到真实 Canvas
    GameImage buffer;

    int bufferWidth;  // 缓冲区宽度（像素）
    int bufferHeight; // 缓冲区高度（像素）

    int tilesWide; // 视口内平铺的瓦片数量（按宽）
    int tilesHigh; // 视口内平铺的瓦片数量（按高）

	GameGraphics canvas;

    int clipX, clipY, clipWidth, clipHeight;

    // 持有对地图数据的引用（TileMap 提供 TileGrid/TileLayer 等数据访问）
    TileMap world;

    // 缓存的地图属性（避免频繁访问 TileMap 提取）
    int tileWidth;  // 每个瓦片的像素宽（来自 TileGrid 的 cell 宽度）
    int tileHeight; // 每个瓦片的像素高
    int mapWidth;   // 地图宽度（瓦片数）
    int mapHeight;  // 地图高度（瓦片数）

    // 是否启用两层（true 则会绘制 layer1 和 layer0）
    boolean twoLayer;

    /**
     * Reads only layer 0. With twoLayer on, layer 1 is drawn using layer 0's width, height and
     * cell size.
     */
    public void loadLayerInfo()
    {
        // 从 TileMap 的第 0 层 TileGrid 读取地图尺寸与瓦片尺寸
        mapWidth = world.getLayer(0).getCols();
        mapHeight = world.getLayer(0).getRows();
        tileWidth = world.getLayer(0).getTileWidth();
        tileHeight = world.getLayer(0).getTileHeight();

        // 初始上一次坐标设为 -1，表示尚未渲染过
        prevTileX = -1;
        prevTileY = -1;
        // The pointer values only set the scroll direction. In Java, -1 / tileWidth is 0, so the
        // first-render test relies on prevTileX/Y instead.
        prevPointerX = -1;
        prevPointerY = -1;
    }

    /**
     * Rebinds canvas to the current buffer. buffer is null until setViewSize runs, so an earlier
     * call throws.
     */
    public GameGraphics getCanvas()
    {
        canvas=buffer.getGraphics();
        return canvas;
    }
	
	
    /**
     * setViewSize must follow before any update or draw call. tilesWide, buffer and canvas are
     * unset until then.
     */
    public MapRenderer(TileMap world)
    {
        this.world = world;
        loadLayerInfo();
    }

    public void setTwoLayer(boolean b)
    {
        this.twoLayer = b;
    }

    // 直接设置视图指针位置（像素），后续调用 updateView 生效
    public void setPointer(int x, int y)
    {
        this.pointerX = x;
        this.pointerY = y;
    }

    // 设置外部裁剪区域，drawPart 绘制时与之求交集
    public void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    // 当屏幕大小变化或初始化时调用，根据视口像素大小计算需要多少瓦片来覆盖
    public void setViewSize(int width, int height)
    {
        // 计算在水平和垂直方向需要绘制的瓦片数（多绘一格以避免边缘切割）
        tilesWide = (width / tileWidth) + 1;
        // Example with 16-px tiles: width 176 gives 11 + 1 = 12 columns, and width 170 gives 10 +
        // 1 + 1 = 12. The buffer is always at least one tile wider than the view, so a view offset
        // inside a tile still fits.
        if (width % tileWidth != 0)
            tilesWide++;

        tilesHigh = (height / tileHeight) + 1;
        if (height % tileHeight != 0)
            tilesHigh++;

        // 缓冲区像素尺寸为瓦片数乘以每块瓦片大小（不是精确的 width/height，方便绘制最后一块不裁剪）
        bufferWidth = tilesWide * tileWidth;
        bufferHeight = tilesHigh * tileHeight;

        // 创建离屏缓冲区
        buffer = GameImage.create(bufferWidth, bufferHeight);
        canvas = buffer.getGraphics();
    }

    /**
     * 更新视图：根据当前 pointerX/Y 与 prevPointerX/Y 的变化量
     * 决定是仅绘制新出现的瓦片（增量），还是全部重绘（全量）
     */
    public void updateView()
    {
        // 计算当前 pointer 对应的瓦片索引（像素 / tile 大小）
        // 这一行将左上角像素精确映射到所在的瓦片索引
        int tileX = pointerX / tileWidth;
        // Pointers are expected to be non-negative. A negative pointer divides to tile 0 here but
        // gives a negative remainder in drawQuadrants.
        int tileY = pointerY / tileHeight;

        // 上一次指针位置对应的瓦片索引（用于计算移动的瓦片数）
        int prevTileX = this.prevPointerX / tileWidth;
        // These locals shadow the fields. They come from the last pointer, while this.prevTileX/Y
        // hold the tiles last rendered.
        int prevTileY = this.prevPointerY / tileHeight;

        // 瓦片索引与上次渲染时相同，无需重绘
        if ((tileX == this.prevTileX) && (tileY == this.prevTileY))
        {
            // 只记录新的像素位置
            prevPointerX = pointerX;
            prevPointerY = pointerY;
            return;
        }

        // 首次渲染（prevTileX/Y == -1 表示尚未渲染）或者移动幅度大于整个视口，则执行全量重绘
        if (((this.prevTileX == -1) && (this.prevTileY == -1)) ||
                (Math.abs(tileX - prevTileX) >= tilesWide) ||
                (Math.abs(tileY - prevTileY) >= tilesHigh))
        {
            // 重新绘制从 tileX,tileY 到 tileX + tilesWide ... 的区域
            drawRegion(tileX, tileY, tileX + tilesWide, tileY + tilesHigh);
        }
        else
        {
            // 否则：只更新新出现在视口的条形区域（增量更新）
            // 根据移动方向决定两条带的起始瓦片
            int bx = pointerX >= prevPointerX ? prevTileX : tileX;
            // bx/by take the smaller of the old and new tile index, and ax/ay the larger. Example:
            // moving from tile 3 to 5 gives bx 3, ax 5.
            int by = pointerY >= prevPointerY ? prevTileY : tileY;
            int ax = tileX + prevTileX - bx;
            int ay = tileY + prevTileY - by;

            // 第一条（水平方向移动产生的）新出现条的绘制区域（覆盖完整高度）
            {
                // With tilesWide 12, moving right from 3 to 5 gives an old span [3,15) and a new
                // span [5,17), so the strip is columns [15,17). Moving left from 5 to 3 gives
                // [3,5). The rows are the new view's rows.
                int xx = prevPointerX < pointerX ? bx + tilesWide : bx;  // 条带起始瓦片列
                int bxx = ax + (xx - bx);

                // 防止两个带相交时扩张：如果起点与终点重合则裁剪相应的一方
                if (xx == bxx)
                {
                    // When the tile column is the same but the pixel moved, the range would be
                    // empty, so it is widened to one column at the leading edge. With no pixel
                    // move it stays empty and drawRegion returns.
                    if (pointerX > prevPointerX)
                        // 向右移动 -> 把起点往左移动 1
                        xx--;
                    else if (pointerX < prevPointerX)
                        bxx++;
                }
                // 条带的起始瓦片行
                int sy = prevPointerY <= pointerY ? ay : by;
                // 绘制水平区域：从 (xx, sy) 到 (bxx, sy + tilesHigh)
                drawRegion(xx, sy, bxx, sy + tilesHigh);
            }

            // 第二条（垂直方向移动产生的）新出现条的绘制区域（与水平条在角落有 overlap 风险，绘制时会由更晚绘制覆盖）
            {
                // Rows entering the view: moving from tile 2 to 4 with tilesHigh 10 gives rows
                // [12,14). The columns run from ax to bx + tilesWide, the span the old and new
                // views share, because the first strip already drew the columns that entered.
                int yy = prevPointerY < pointerY ? by + tilesHigh : by;
                // ay2 是垂直条目另端的坐标（若 prevPointerY < pointerY 则在下方，否则在上方）
                int ay2 = prevPointerY < pointerY ? ay + tilesHigh : ay;

                // 防止重合或反向
                if (yy == ay2)
                {
                    // Same one-row widening as the horizontal strip, at the leading edge.
                    if (pointerY > prevPointerY)
                        yy--;
                    else if (pointerY < prevPointerY)
                        ay2++;
                }
                // 绘制垂直区域：从 (ax, yy) 到 (bx + tilesWide, ay2)
                drawRegion(ax, yy, bx + tilesWide, ay2);
            }
        }
        // 更新缓存的 prevTile 和 prevPointer（为下一次增量计算准备）
        this.prevTileX = tileX;
        this.prevTileY = tileY;
        prevPointerX = pointerX;
        prevPointerY = pointerY;
    }

    /**
     * 将地图的指定瓦片区域绘制到内部 buffer
     * 坐标系为瓦片索引（整数），区间为 [x1, x2) × [y1, y2) 的半开区间（x2/y2 不包含）
     * 启用两层时，第 1 层绘制在第 0 层之上
     */
    public void drawRegion(int x1, int y1, int x2, int y2)
    {
        // 对边界进行裁剪，保证不越界
        if (x1 < 0)
            x1 = 0;
        if (y1 < 0)
            y1 = 0;
        if (x2 > mapWidth)
            x2 = mapWidth;
        if (y2 > mapHeight)
            y2 = mapHeight;

        // Only equality is tested. A range left inverted by clamping, such as x1 past mapWidth,
        // just makes the loops run zero times.
        if ((x1 == x2) || (y1 == y2))
        {
            return;
        }
        // 设置图形上下文的裁剪区域为整个缓冲区（防止越出）
        canvas.setClip(0, 0, bufferWidth, bufferHeight);

        // 遍历需要绘制的瓦片范围
        for (int x = x1; x < x2; x++)
        {
            for (int y = y1; y < y2; y++)
            {
                // 计算瓦片在 layer 的一维索引（行优先）
                int p = x + y * mapWidth;
                // 计算该瓦片在 buffer 上的目标像素位置（考虑到滚动后的环绕）
                // 这里用 mod bufferWidth/bufferHeight 实现环形缓冲
                int dx = (x * tileWidth) % bufferWidth;
                // Ring buffer: each map column lands in slot x mod tilesWide. Example with 16-px
                // tiles and a 192-px buffer: column 13 gives 208 % 192 = 16, the slot column 1
                // used before. Because the view never spans more than tilesWide columns, visible
                // tiles never share a slot.
                int dy = (y * tileHeight) % bufferHeight;

                // 直接从 TileMap 获取底层数据（raw tile id），并进行解包
                TileGrid layerObj = world.getLayer(0);
                int cw = layerObj.getTileWidth();  // tile cell width
                int ch = layerObj.getTileHeight(); // tile cell height

                // 从网格获取的原始整数编码
                int rawTile = layerObj.getRawTile(x, y);

                // 解包原始值以获得图集编号
                int base = layerObj.unpackHighBits(rawTile);

                // Empty cells are painted black so the slot loses the tile last drawn there from a
                // scrolled-out column.
                if (base == 0)
                {
                    // base==0 表示这是“空格”或没有瓦片，绘制黑色方块作为背景
                    canvas.setColor(0xff000000);
                    canvas.fillRect(dx, dy, cw, ch);
                }
                else
                {
                    // 获得对应的 TileLayer（图集），base 是 1-based，因此取 base-1
                    TileLayer ts = world.getTileset(base - 1);
                    // tileId 也是 1-based，转换为 0-based
                    int tileId = layerObj.unpackTileId(rawTile) - 1;
                    // 瓦片的附加属性
                    int attrId = layerObj.unpackAttr(rawTile);

                    if (ts != null)
                    {
                        // 交给 TileLayer.draw 完成实际的像素绘制
                        ts.draw(canvas, dx, dy, tileId, attrId);
                    }
                }

                // 若启用两层，则把第二层 (layer index 1) 绘制到同一 buffer（盖在下层之上）
                if (twoLayer)
                {
                    // world.getLayer(1) must exist whenever twoLayer is set. x and y are bounded
                    // by layer 0's size only.
                    TileGrid layerObj1 = world.getLayer(1);
                    int cw1 = layerObj1.getTileWidth();
                    int ch1 = layerObj1.getTileHeight();

                    int rawTile1 = layerObj1.getRawTile(x, y);
                    int base1 = layerObj1.unpackHighBits(rawTile1);

                    // 第二层的空格不绘制，保留下层内容
                    if (base1 != 0)
                    {
                        TileLayer ts = world.getTileset(base1 - 1);
                        int tileId = layerObj1.unpackTileId(rawTile1) - 1;
                        int attrId = layerObj1.unpackAttr(rawTile1);

                        if (ts != null)
                        {
                            ts.draw(canvas, dx, dy, tileId, attrId);
                        }
                    }
                }
            }
        }


    }

    /**
     * 将 pointer 对应位置的整个视口内容完整渲染到 buffer（适用于 redraw 全量）
     *  -- 会先清屏（黑色），然后按 tile 范围绘制
     */
    public void drawCentered()
    {
        // 清屏（黑色），防止残留旧内容
        canvas.setColor(0xff000000);
        // Clears the whole buffer. The prevTile fields are left unchanged, so a later updateView
        // still compares against the last updateView.
        canvas.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

        // 以当前 pointer 所在的瓦片为左上角，计算需要绘制的瓦片范围（向下/右扩散 tilesWide/tilesHigh）
        int tileX = pointerX / tileWidth;
        int tileY = pointerY / tileHeight;

        drawRegion(tileX, tileY, tileX + tilesWide, tileY + tilesHigh);
    }

    /**
     * 将 buffer 以四象限方式绘制到屏幕（降低单次 drawImage 裁剪的复杂度）
     * 逻辑：根据 pointer 的像素偏移以及 bufferWidth/bufferHeight 计算缓冲区循环的偏移，
     *      然后拆成 4 个矩形分别从 buffer 中取出并绘制到外部 g 的对应坐标。
     * 注意：这一步主要是因为 buffer 是循环缓冲（环绕），直接从 buffer 某处绘制整个 buffer 可能跨越边界，分块绘制更简单。
     */
    public void drawQuadrants(GameGraphics g)
    {
        // remX, remY 表示 pointer 在环形缓冲区中的像素偏移
        int remX = pointerX % bufferWidth;
        // Example: bufferWidth 192 and pointerX 200 give remX 8, r1x 184 and r1w 8. Screen x
        // 0..184 shows buffer 8..192, and 184..192 shows buffer 0..8, the wrapped part.
        int remY = pointerY % bufferHeight;

        // 四个矩形的尺寸（将缓冲区切成左右/上下两部分）
        int r1x = bufferWidth - remX;
        int r1w = bufferWidth - r1x;

        int r1y = bufferHeight - remY;
        int r1h = bufferHeight - r1y;

        // 按需裁剪并绘制四个块
        drawPart(g, 0, 0, r1x, r1y, -remX, -remY);
        drawPart(g, r1x, 0, r1w, r1y, r1x, -remY);
        drawPart(g, 0, r1y, r1x, r1h, -remX, r1y);
        drawPart(g, r1x, r1y, r1w, r1h, r1x, r1y);
    }

    /**
     * 在外部 g 上绘制从 buffer 的局部矩形（srcX, srcY, w, h）到目标位置 dstX, dstY
     * 此函数负责在绘制前进行与内部 clip 的交集运算，保证不越界绘制
     */
    public void drawPart(GameGraphics g, int srcX, int srcY, int w, int h, int dstX, int dstY)
    {
        // 将 src 与外部设置的 clip 做交集，确保最终绘制的在允许的裁剪矩形内
        if (srcX < clipX)
        {
            // srcX, srcY, w and h are a rectangle on g, intersected with the setClip rectangle. If
            // setClip was never called, that rectangle is 0,0,0,0 and nothing is drawn.
            w -= clipX - srcX;
            srcX = clipX;
        }
        if (srcY < clipY)
        {
            h -= clipY - srcY;
            srcY = clipY;
        }
        if (srcX + w > clipX + clipWidth)
            w = (clipX + clipWidth) - srcX;
        if (srcY + h > clipY + clipHeight)
            h = (clipY + clipHeight) - srcY;

        // 若裁剪后尺寸无效则直接返回
        if ((w <= 0) || (h <= 0))
            return;

        // 在外部 g 上设置裁剪 rect
        g.setClip(srcX, srcY, w, h);

        // 将 buffer 绘制到外部 g 的 (dstX, dstY)
        g.drawImage(buffer, dstX, dstY, 20);
    }
}
