/*
 * Mirrors the current clip rectangle of a Graphics in plain fields, with the right and bottom
 * edges precomputed, so sprite painting can test and trim cells against it without querying the
 * Graphics each time. setGraphics must run first, because setClip and applyClip use the stored
 * Graphics.
 */
import javax.microedition.lcdui.Graphics;

final class ClipState
{
    int[] clipStackX = new int[32];
    int[] clipStackY = new int[32];
    int[] clipStackW = new int[32];
    int[] clipStackH = new int[32];
    int clipStackTop = 0;
    public int clipX;
    public int clipY;
    public int clipRight;
    public int clipBottom;
    public int clipWidth;
    public int clipHeight;
    public Graphics graphics;

    /**
     * Copies the clip from g; for example, a clip at (10, 20) sized 100x50 gives clipRight 110 and
     * clipBottom 70.
     */
    public final void setGraphics(Graphics g)
    {
        this.graphics = g;
        this.clipX = this.graphics.getClipX();
        this.clipY = this.graphics.getClipY();
        this.clipWidth = this.graphics.getClipWidth();
        this.clipHeight = this.graphics.getClipHeight();
        this.clipRight = this.clipX + this.clipWidth;
        this.clipBottom = this.clipY + this.clipHeight;
    }

    public final void setClip(int x, int y, int width, int height)
    {
        this.graphics.setClip(x, y, width, height);
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
        this.clipRight = this.clipX + this.clipWidth;
        this.clipBottom = this.clipY + this.clipHeight;
    }

    public final void applyClip()
    {
        this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }
}
