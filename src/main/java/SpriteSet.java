/**
 * Decodes a packed sprite description from a byte array and paints its frames. load reads cells
 * (source rectangles in one tile image); sequences whose parts are cells or nested sequences, each
 * with an offset and flip flags; animations made of steps (sequence, time, movement, flags); and
 * cell remap tables. While loading it measures each sequence's bounding box, rebases part offsets
 * onto it and collects reference points. Painting goes paintAnimFrame, then paintFrame (recursing
 * for nested parts), then paintCell, which trims against a ClipState and draws from
 * GameCanvas.tileImages[imageIndex].
 */
final class SpriteSet
{
    private short cellCount;
    private byte[] srcX;
    private byte[] srcY;
    private byte[] cellWidth;
    byte[] cellHeight;
    private short sequenceCount;
    /**
     * Bounding box size of each sequence, computed by computeBounds from the raw part offsets and
     * cell sizes.
     */
    byte[] boundsWidth;
    byte[] boundsHeight;
    /**
     * After load these hold minus the smallest raw part offset, which paintFrame subtracts to
     * place the box; for example, a smallest x offset of -3 is stored as 3.
     */
    byte[] minOffsetX;
    byte[] minOffsetY;
    private byte[] partCounts;
    /**
     * Each entry is a cell index, or a sequence index when the part's flag bit 4 is set.
     */
    short[][] partIds;
    private byte[][] offsetX;
    byte[][] offsetY;
    private byte[][] partFlags;
    /**
     * Reference points per sequence, relative to the frame origin; null for sequences with no
     * point part.
     */
    short[][] pointX;
    short[][] pointY;
    private short animCount;
    short[] animLengths;
    short[][] animFrames;
    /**
     * Per-step movement deltas, all zero when flag 0x20 is absent.
     */
    short[][] animDx;
    short[][] animDy;
    short[][] animTimes;
    byte[][] animFlags;
    private short maxTable;
    /**
     * Row 0 is the identity mapping; rows 1..maxTable come from data, and currentTable picks the
     * row paintCell maps cell indices through.
     */
    private short[][] cellTables;
    short currentTable = 0;
    /**
     * Index into GameCanvas.tileImages used by paintCell.
     */
    int imageIndex;
    /**
     * Running extents for computeBounds, reset before each top-level sequence so nested calls add
     * into the same box; shared by all instances.
     */
    private static int scanMinX;
    private static int scanMinY;
    private static int scanMaxX;
    private static int scanMaxY;

    /**
     * Reads, starting at offset: a flags short, the cell count, four cell byte arrays, the
     * sequence count and part counts, optional part flags, part ids, x offsets, y offsets, the
     * animation count and lengths, frames, times, optional movement and step flags, then the remap
     * tables. Flag 4 makes cell ids two bytes instead of one; flag 8 does the same for sequence
     * ids in parts and animation frames.
     */
    final void load(byte[] data, int offset)
    {
        short flags = GameCanvas.readShort(data, offset);
        offset += 2;
        this.cellCount = GameCanvas.readShort(data, offset);
        offset += 2;
        this.srcX = new byte[this.cellCount];
        this.srcY = new byte[this.cellCount];
        this.cellWidth = new byte[this.cellCount];
        this.cellHeight = new byte[this.cellCount];
        // Cell fields are stored column by column: all srcX bytes, then all srcY, then the widths,
        // then the heights.
        System.arraycopy(data, offset, this.srcX, 0, this.cellCount);
        int srcYStart = offset + this.cellCount;
        System.arraycopy(data, srcYStart, this.srcY, 0, this.cellCount);
        int widthStart = srcYStart + this.cellCount;
        System.arraycopy(data, widthStart, this.cellWidth, 0, this.cellCount);
        int heightStart = widthStart + this.cellCount;
        System.arraycopy(data, heightStart, this.cellHeight, 0, this.cellCount);
        int sequencePos = heightStart + this.cellCount;
        this.sequenceCount = GameCanvas.readShort(data, sequencePos);
        sequencePos += 2;
        this.partCounts = new byte[this.sequenceCount];
        System.arraycopy(data, sequencePos, this.partCounts, 0, this.sequenceCount);
        int pos = sequencePos + this.sequenceCount;
        this.partIds = new short[this.sequenceCount][];
        this.offsetX = new byte[this.sequenceCount][];
        this.offsetY = new byte[this.sequenceCount][];
        this.partFlags = new byte[this.sequenceCount][];
        this.pointX = new short[this.sequenceCount][];
        this.pointY = new short[this.sequenceCount][];
        // A 1x1 first cell serves as a marker for reference points
        int pointCellId = -1;

        // Needs at least one cell, since cell 0 is read unconditionally.
        if (this.cellWidth[0] == 1 && this.cellHeight[0] == 1)
        {
            pointCellId = 0;
        }

        int seq;
        int part;

        // Flag 0x40: per-part flip flags are stored
        if ((flags & 64) != 0)
        {
            for (seq = 0; seq < this.sequenceCount; ++seq)
            {
                this.partFlags[seq] = new byte[this.partCounts[seq]];
                System.arraycopy(data, pos, this.partFlags[seq], 0, this.partCounts[seq]);
                pos += this.partCounts[seq];
            }
        }
        else
        {
            for (seq = 0; seq < this.sequenceCount; ++seq)
            {
                this.partFlags[seq] = new byte[this.partCounts[seq]];
            }
        }

        for (seq = 0; seq < this.sequenceCount; ++seq)
        {
            this.partIds[seq] = new short[this.partCounts[seq]];

            for (part = 0; part < this.partCounts[seq]; ++part)
            {
                // Part flag 4: the part refers to another sequence instead of a cell
                if ((this.partFlags[seq][part] & 4) == 0)
                {
                    // The width of a cell id follows flag 4; a sequence reference in the else
                    // branch follows flag 8.
                    if ((flags & 4) == 0)
                    {
                        this.partIds[seq][part] = GameCanvas.readUByte(data, pos);
                        ++pos;
                    }
                    else
                    {
                        this.partIds[seq][part] = GameCanvas.readShort(data, pos);
                        pos += 2;
                    }
                }
                else if ((flags & 8) == 0)
                {
                    this.partIds[seq][part] = GameCanvas.readUByte(data, pos);
                    ++pos;
                }
                else
                {
                    this.partIds[seq][part] = GameCanvas.readShort(data, pos);
                    pos += 2;
                }
            }
        }

        for (seq = 0; seq < this.sequenceCount; ++seq)
        {
            this.offsetX[seq] = new byte[this.partCounts[seq]];
            System.arraycopy(data, pos, this.offsetX[seq], 0, this.partCounts[seq]);
            pos += this.partCounts[seq];
        }

        for (seq = 0; seq < this.sequenceCount; ++seq)
        {
            this.offsetY[seq] = new byte[this.partCounts[seq]];
            System.arraycopy(data, pos, this.offsetY[seq], 0, this.partCounts[seq]);
            pos += this.partCounts[seq];
        }

        this.minOffsetX = new byte[this.sequenceCount];
        this.minOffsetY = new byte[this.sequenceCount];
        this.boundsWidth = new byte[this.sequenceCount];
        this.boundsHeight = new byte[this.sequenceCount];

        for (seq = 0; seq < this.sequenceCount; ++seq)
        {
            scanMinX = Integer.MAX_VALUE;
            scanMinY = Integer.MAX_VALUE;
            scanMaxX = Integer.MIN_VALUE;
            scanMaxY = Integer.MIN_VALUE;
            // All bounds are measured here, before the rebasing loop, so nested sequences are read
            // with their raw signed offsets.
            this.computeBounds(seq, false);
        }

        // Rebase part offsets onto the top-left corner of the bounds
        for (seq = 0; seq < this.sequenceCount; ++seq)
        {
            for (part = 0; part < this.partCounts[seq]; ++part)
            {
                // Rebasing makes the smallest offset 0; for example, offsets -3 and 5 with minimum
                // -3 become 0 and 8. Values up to 255 wrap to negative bytes, so readers mask with
                // 255.
                this.offsetX[seq][part] = (byte) (this.offsetX[seq][part] - this.minOffsetX[seq]);
                this.offsetY[seq][part] = (byte) (this.offsetY[seq][part] - this.minOffsetY[seq]);
            }

            // Negation turns the minimum into the distance from the box's edge to the frame
            // origin; paintFrame subtracts it.
            this.minOffsetX[seq] = (byte) (-this.minOffsetX[seq]);
            this.minOffsetY[seq] = (byte) (-this.minOffsetY[seq]);
        }

        for (seq = 0; seq < this.sequenceCount; ++seq)
        {
            int pointCount = 0;

            for (part = 0; part < this.partCounts[seq]; ++part)
            {
                if (this.partIds[seq][part] == pointCellId)
                {
                    ++pointCount;
                }
            }

            if (pointCount > 0)
            {
                this.pointX[seq] = new short[pointCount];
                this.pointY[seq] = new short[pointCount];
                int pointIndex = 0;

                for (part = 0; part < this.partCounts[seq]; ++part)
                {
                    if (this.partIds[seq][part] == pointCellId)
                    {
                        // Undoes the rebasing so points are relative to the origin: a part rebased
                        // from -3 to 0, with minOffsetX 3, gives 0 - 3 = -3.
                        this.pointX[seq][pointIndex] = (short) ((this.offsetX[seq][part] & 255) - this.minOffsetX[seq]);
                        this.pointY[seq][pointIndex] = (short) ((this.offsetY[seq][part] & 255) - this.minOffsetY[seq]);
                        ++pointIndex;
                    }
                }
            }
        }

        this.animCount = GameCanvas.readShort(data, pos);
        pos += 2;
        this.animLengths = new short[this.animCount];

        int anim;
        int step;

        for (anim = 0; anim < this.animCount; ++anim)
        {
            this.animLengths[anim] = data[pos++];
        }

        this.animFrames = new short[this.animCount][];
        this.animDx = new short[this.animCount][];
        this.animDy = new short[this.animCount][];
        this.animTimes = new short[this.animCount][];
        this.animFlags = new byte[this.animCount][];

        for (anim = 0; anim < this.animCount; ++anim)
        {
            this.animFrames[anim] = new short[this.animLengths[anim]];

            for (step = 0; step < this.animLengths[anim]; ++step)
            {
                // Frames are sequence indices, so their width follows flag 8, like sequence
                // references in parts.
                if ((flags & 8) == 0)
                {
                    this.animFrames[anim][step] = GameCanvas.readUByte(data, pos);
                    ++pos;
                }
                else
                {
                    this.animFrames[anim][step] = GameCanvas.readShort(data, pos);
                    pos += 2;
                }
            }
        }

        for (anim = 0; anim < this.animCount; ++anim)
        {
            this.animTimes[anim] = new short[this.animLengths[anim]];

            for (step = 0; step < this.animLengths[anim]; ++step)
            {
                this.animTimes[anim][step] = GameCanvas.readUByte(data, pos);
                ++pos;

                if (this.animTimes[anim][step] == 255)
                {
                    this.animTimes[anim][step] = 0;
                }
            }
        }

        // Flag 0x20: per-step movement is stored
        if ((flags & 32) != 0)
        {
            for (anim = 0; anim < this.animCount; ++anim)
            {
                this.animDx[anim] = new short[this.animLengths[anim]];

                for (step = 0; step < this.animLengths[anim]; ++step)
                {
                    // Stored as signed absolute positions per step; they are converted to deltas
                    // further down.
                    this.animDx[anim][step] = data[pos++];
                }
            }

            for (anim = 0; anim < this.animCount; ++anim)
            {
                this.animDy[anim] = new short[this.animLengths[anim]];

                for (step = 0; step < this.animLengths[anim]; ++step)
                {
                    this.animDy[anim][step] = data[pos++];
                }
            }
        }
        else
        {
            for (anim = 0; anim < this.animCount; ++anim)
            {
                this.animDx[anim] = new short[this.animLengths[anim]];
                this.animDy[anim] = new short[this.animLengths[anim]];
            }
        }

        if ((flags & 64) != 0)
        {
            for (anim = 0; anim < this.animCount; ++anim)
            {
                this.animFlags[anim] = new byte[this.animLengths[anim]];
                System.arraycopy(data, pos, this.animFlags[anim], 0, this.animLengths[anim]);
                pos += this.animLengths[anim];
            }
        }
        else
        {
            for (anim = 0; anim < this.animCount; ++anim)
            {
                this.animFlags[anim] = new byte[this.animLengths[anim]];
            }
        }

        // Turn absolute positions into per-step deltas
        if ((flags & 32) != 0)
        {
            for (anim = 0; anim < this.animDx.length; ++anim)
            {
                // Walking backwards keeps step - 1 absolute when step is converted; for example,
                // positions 0, 4, 10 become 0, 4, 6, and step 0 stays as is.
                for (step = this.animDx[anim].length - 1; step > 0; --step)
                {
                    this.animDx[anim][step] -= this.animDx[anim][step - 1];
                    this.animDy[anim][step] -= this.animDy[anim][step - 1];
                }
            }
        }

        // The table count is one signed byte; a value of 0 leaves only the identity table.
        this.maxTable = data[pos++];
        this.cellTables = new short[this.maxTable + 1][this.cellCount];

        for (int cell = 0; cell < this.cellCount; ++cell)
        {
            this.cellTables[0][cell] = (short) cell;
        }

        for (int table = 1; table <= this.maxTable; ++table)
        {
            for (int cell = 0; cell < this.cellCount; ++cell)
            {
                if ((flags & 4) == 0)
                {
                    this.cellTables[table][cell] = GameCanvas.readUByte(data, pos);
                    ++pos;
                }
                else
                {
                    this.cellTables[table][cell] = GameCanvas.readShort(data, pos);
                    pos += 2;
                }
            }
        }
    }

    /**
     * Grows the shared scan box by each cell part of sequence seq, recursing into nested sequence
     * parts with nested true so that only the outer call stores the box. Nested parts add their
     * own offsets without the offset of the part that refers to them. For example, cell parts at x
     * -3 (width 4) and x 5 (width 6) give a minimum of -3, a maximum of 11 and a width of 14.
     */
    private void computeBounds(int seq, boolean nested)
    {
        for (int part = 0; part < this.partCounts[seq]; ++part)
        {
            short id = this.partIds[seq][part];

            if ((this.partFlags[seq][part] & 4) != 0)
            {
                this.computeBounds(id, true);
            }
            else
            {
                byte left;
                if ((left = this.offsetX[seq][part]) < scanMinX)
                {
                    scanMinX = left;
                }

                int right;
                if ((right = left + this.cellWidth[id]) > scanMaxX)
                {
                    scanMaxX = right;
                }

                byte top;
                if ((top = this.offsetY[seq][part]) < scanMinY)
                {
                    scanMinY = top;
                }

                int bottom;
                if ((bottom = top + this.cellHeight[id]) > scanMaxY)
                {
                    scanMaxY = bottom;
                }
            }
        }

        if (!nested)
        {
            this.minOffsetX[seq] = (byte) scanMinX;
            this.minOffsetY[seq] = (byte) scanMinY;
            this.boundsWidth[seq] = (byte) (scanMaxX - scanMinX);
            this.boundsHeight[seq] = (byte) (scanMaxY - scanMinY);
        }
    }

    /**
     * Paints one animation step: the step's sequence, with the step's flip flags XORed into
     * transform.
     */
    final void paintAnimFrame(ClipState clip, int anim, int step, int x, int y, int transform)
    {
        this.paintFrame(clip, this.animFrames[anim][step], x, y, transform ^ this.animFlags[anim][step]);
    }

    /**
     * Paints with (x, y) as the frame origin. Transform bit 1 mirrors horizontally within the box;
     * bit 2 lifts the frame by half its height; bit 32, when bit 2 is clear, lifts it by its full
     * height; bit 8 moves it left by the width minus one.
     */
    final void paintFrame(ClipState clip, int seq, int x, int y, int transform)
    {
        if ((transform & 1) == 0)
        {
            x -= this.minOffsetX[seq];
        }
        else
        {
            // With minOffsetX 3 and width 14, x shifts by -11, so a cell rebased to 0 with width 4
            // then spans x-1 to x+3, the mirror of its original -3 to 1.
            x = x - this.boundsWidth[seq] + this.minOffsetX[seq];
        }

        y -= this.minOffsetY[seq];

        if ((transform & 2) != 0)
        {
            y -= this.boundsHeight[seq] >> 1;
        }
        else if ((transform & 32) != 0)
        {
            y -= this.boundsHeight[seq];
        }

        if ((transform & 8) != 0)
        {
            x -= this.boundsWidth[seq] - 1;
        }

        // Walking backwards draws part 0 last, so it lies on top.
        for (int part = this.partCounts[seq] - 1; part >= 0; --part)
        {
            short id = this.partIds[seq][part];
            int partX;

            if ((transform & 1) == 0)
            {
                partX = x + (this.offsetX[seq][part] & 255);
            }
            else
            {
                partX = x + this.boundsWidth[seq] - (this.offsetX[seq][part] & 255);

                // A nested frame is not shifted by a cell width; its own paintFrame call mirrors
                // within its own box.
                if ((this.partFlags[seq][part] & 4) == 0)
                {
                    partX -= this.cellWidth[id] & 255;
                }
            }

            int partY = y + (this.offsetY[seq][part] & 255);

            if ((this.partFlags[seq][part] & 4) == 0)
            {
                // Because of the XOR, a flipped part inside a flipped frame is drawn unflipped.
                this.paintCell(clip, id, partX, partY, transform ^ this.partFlags[seq][part]);
            }
            else
            {
                this.paintFrame(clip, id, partX, partY, transform ^ this.partFlags[seq][part]);
            }
        }
    }

    /**
     * Draws one cell at (x, y); transform bit 1 mirrors it and bit 2 flips it vertically.
     */
    private void paintCell(ClipState clip, int cellIndex, int x, int y, int transform)
    {
        try
        {
            // The cell index goes through the current remap table before its source rectangle is
            // read; table 0 leaves it unchanged.
            short cell = this.cellTables[this.currentTable][cellIndex];
            int sx = this.srcX[cell] & 255;
            int sy = this.srcY[cell] & 255;
            int width = this.cellWidth[cell] & 255;
            int height = this.cellHeight[cell] & 255;

            // When Unit.noClipping is set, the cell is passed whole to drawRegion and only the
            // Graphics clip limits it.
            if (!Unit.noClipping)
            {
                if (x + width < clip.clipX
                        || y + height < clip.clipY
                        || x >= clip.clipRight
                        || y >= clip.clipBottom)
                {
                    return;
                }

                int cut;

                // Trimming the left edge drops source columns from the start unless the cell is
                // mirrored, where the screen's left edge shows the source's right end; for
                // example, x -5 with clipX 0 and width 16 gives width 11 and sx + 5.
                if (x < clip.clipX)
                {
                    cut = clip.clipX - x;
                    width -= cut;
                    x = clip.clipX;

                    if ((transform & 1) == 0)
                    {
                        sx += cut;
                    }
                }

                // On the right the roles swap: a mirrored cell drops its first source columns.
                if (x + width > clip.clipRight)
                {
                    cut = x + width - clip.clipRight;
                    width -= cut;

                    if ((transform & 1) != 0)
                    {
                        sx += cut;
                    }
                }

                // Vertical trimming follows the same rule, with bit 2 in place of bit 1.
                if (y < clip.clipY)
                {
                    cut = clip.clipY - y;
                    height -= cut;
                    y = clip.clipY;

                    if ((transform & 2) == 0)
                    {
                        sy += cut;
                    }
                }

                if (y + height > clip.clipBottom)
                {
                    cut = y + height - clip.clipBottom;
                    height -= cut;

                    if ((transform & 2) != 0)
                    {
                        sy += cut;
                    }
                }
            }

            // Flip bits map to the Sprite transforms: 1 -> mirror (2), 2 -> vertical flip (1)
            int drawTransform = 0;

            if ((transform & 1) != 0)
            {
                drawTransform += 2;
            }

            if ((transform & 2) != 0)
            {
                ++drawTransform;
            }

            // Anchor 0 draws with (x, y) as the top-left corner.
            clip.graphics.drawRegion(GameCanvas.tileImages[this.imageIndex], sx, sy, width, height, drawTransform, x, y, 0);
        }
        catch (Exception e)
        {
        }
    }

    final int getAnimLength(int anim)
    {
        return this.animLengths[anim];
    }

    /**
     * Total movement over all steps; with stored positions, this equals the last step's position.
     */
    final int sumDx(int anim)
    {
        int total = 0;

        for (int step = 0; step < this.animLengths[anim]; ++step)
        {
            total += this.animDx[anim][step];
        }

        return total;
    }

    /**
     * Returns the running position farthest from 0; ties go to the later step because of >=. For
     * example, deltas 3, -8, 2 give positions 3, -5, -3 and a result of -5.
     */
    final int peakDx(int anim)
    {
        int total = 0;
        int peak = 0;

        for (int step = 0; step < this.animLengths[anim]; ++step)
        {
            if (Math.abs(total += this.animDx[anim][step]) >= Math.abs(peak))
            {
                peak = total;
            }
        }

        return peak;
    }

    /**
     * Same as sumDx, for vertical movement.
     */
    final int sumDy(int anim)
    {
        int total = 0;

        for (int step = 0; step < this.animLengths[anim]; ++step)
        {
            total += this.animDy[anim][step];
        }

        return total;
    }

    /**
     * Largest reference point x among all frames of the animation, shifted left by 10 bits; it
     * starts at -1, so it returns -1 when no point has an x of 0 or more.
     */
    final int maxPointX(int anim)
    {
        int max = -1;

        for (int step = 0; step < this.animLengths[anim]; ++step)
        {
            short seq = this.animFrames[anim][step];

            if (this.pointX[seq] != null)
            {
                for (int point = 0; point < this.pointX[seq].length; ++point)
                {
                    int value = this.pointX[seq][point] << 10;

                    if (max < value)
                    {
                        max = value;
                    }
                }
            }
        }

        return max;
    }
}
