package tilemap;

import RenroNex.GameGraphics;

/**
 * Callback that draws layer l of map at position x, y on g.
 */
public interface TilePainter
{
    /**
     * 将地图的一部分进行渲染
     * @param g 图形接口
     * @param x 要画到图形接口上的 x 位置
     * @param y 要画到图形接口上的 y 位置
     * @param l 地图的层索引
     * @param map 地图实例
     */
    public void draw(GameGraphics g, int x, int y, int l, TileMap map);
}
