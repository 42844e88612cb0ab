/**
 * Steps through one frame sequence of a mesh and draws its current frame. Each entry in the
 * sequence's frame-index array packs a face-set index in its low 12 bits and a hold count in bits
 * 12-15. advance loads that hold count into ticksLeft, counts it down once per call, and then
 * moves one frame forward, or backward when the reverse bit is set. A looping cursor wraps at the
 * ends; otherwise finished is set. setFrameIndex clears the ticks-initialised bit, so the next
 * advance reloads the hold count for the chosen frame. drawFrame decodes the current frame's face
 * records into tile images placed around a draw point, with optional horizontal and vertical
 * mirroring.
 */
public final class AnimationCursor {

    private MeshLoader mesh;
    public int frameIndex;
    private int ticksLeft;
    // bit 0: reverse, bit 1: ticks initialised, bit 2: looping
    private byte flags;
    /**
     * Set when a non-looping cursor tries to step past an end, or when the sequence is empty; only
     * setReverse, clearReverse and setFrameIndex clear it.
     */
    public boolean finished = false;
    public int sequence;
   
    /**
     * Only the looping bit can be set here; reverse and ticks-initialised start clear, so the
     * first advance loads frame 0's hold count and plays forward.
     */
    public AnimationCursor(MeshLoader mesh, int sequence, boolean loop) {
        this.mesh = mesh;
        this.sequence = sequence;
        if (loop) {
            flags |= 4;
        }
    }

    public final int getFrameCount() {
        return mesh.frameIndices[sequence].length;
    }
       
    public final void setLooping(boolean loop) {
        if (loop) {
            flags |= 4;
        } else {           
            flags &= ~4;
        }
    }

    public final boolean isLooping() {
        if ((flags & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Meant to be called once per tick; a frame stays current for its hold count plus one calls.
     * Example: frame 0 of a three-frame forward sequence with hold count 2 leaves ticksLeft at 1,
     * then 0, and the third call moves to frame 1 and loads that frame's count.
     */
    public final void advance() {
        if (mesh.frameIndices[sequence].length == 0) {
            finished = true;
            return;
        }
        if ((flags & 2) == 0) {
            // Bits 12-15 of the packed entry give a hold count from 0 to 15.
            ticksLeft = mesh.frameIndices[sequence][frameIndex] >> 12 & 15;
            flags |= 2;
        }
        if ((flags & 1) == 0) {
            if (ticksLeft == 0) {
                // A non-looping cursor on its last frame keeps that frameIndex and sets finished
                // on this call and on every later one, so drawFrame goes on showing the last
                // frame.
                if (frameIndex == mesh.frameIndices[sequence].length - 1) {
                    if ((flags & 4) != 0) {
                        frameIndex = 0;
                        ticksLeft = mesh.frameIndices[sequence][frameIndex] >> 12 & 15;
                    } else {
                        finished = true;
                    }
                } else {
                    frameIndex++;
                    ticksLeft = mesh.frameIndices[sequence][frameIndex] >> 12 & 15;
                }
            } else {
                ticksLeft--;
            }
        } else if (ticksLeft == 0) {
            if (frameIndex == 0) {
                if ((flags & 4) != 0) {
                    frameIndex = mesh.frameIndices[sequence].length - 1;
                    ticksLeft = mesh.frameIndices[sequence][frameIndex] >> 12 & 15;
                } else {
                    finished = true;
                }
            } else {
                frameIndex--;
                ticksLeft = mesh.frameIndices[sequence][frameIndex] >> 12 & 15;
            }
        } else {
            ticksLeft--;
        }
    }

    public final void setReverse() {
        flags |= 1;
        finished = false;
    }
       
    public final void clearReverse() {
        flags &= ~1;
        finished = false;
    }
       
    /**
     * Clearing bit 1 makes the next advance load ticksLeft from the new frame's entry instead of
     * continuing the old frame's countdown.
     */
    public final void setFrameIndex(int idx) {
        finished = false;
        frameIndex = idx;
        flags &= ~2;
    }

    /**
     * Each face record is three shorts: a tile index, an x offset shifted left by 2 with an
     * orientation in its low 2 bits, and a y offset. Bit 0 of mirror flips the placement
     * horizontally and bit 1 flips it vertically.
     */
    public final void drawFrame(Canvas canvas, int drawX, int drawY, int mirror) {
        if (mesh.frameIndices[sequence].length == 0) {
            return;
        }
        short[] frameData;
        // The low 12 bits of the current frame entry select the face array.
        int length = (frameData = mesh.faceIndices[mesh.frameIndices[sequence][frameIndex] & 0xFFF]).length;
        int index = 0;
        while (index < length) {
            short tileIdx = frameData[index++];
            Image2 image = mesh.spriteCache.imageObjects[tileIdx];
            Image2 altImage = mesh.spriteCache.mirroredImages[tileIdx];
            // A tile with no image still consumes the record's two remaining shorts, which keeps
            // the next record aligned.
            if (image == null) {
                index += 2;
                continue;
            }            
            int orientation = frameData[index] & 3;
            int x;
            if ((mirror & 1) != 0) {
                // The offset and the image width are both subtracted, so the tile mirrors about
                // drawX. Example: drawX 100, offset 10, width 16 covers 110 to 126 unmirrored and
                // 74 to 90 mirrored.
                x = drawX - (frameData[index++] >> 2) - image.getWidth();
            } else {
                x = drawX + (frameData[index++] >> 2);
            }
            int y;
            if ((mirror & 2) != 0) {
                y = drawY - frameData[index++] - image.getHeight();
            } else {
                y = drawY + frameData[index++];
            }            
            // The mirror bits are XORed with the record's own orientation, so a record with
            // orientation 1 drawn with mirror 1 takes case 0 and uses the plain image. Case 1 uses
            // the pre-mirrored image. Cases 2 and 3 pass transform codes 1 and 3 to drawRegion
            // over the tile's full cached size.
            switch (mirror ^ orientation) {
            case 0:
                canvas.drawImage(image, x, y, 0);
                break;
            case 1:
                canvas.drawImage(altImage, x, y, 0);
                break;
            case 2:
                canvas.drawRegion(image, 0, 0, mesh.spriteCache.widths[tileIdx], mesh.spriteCache.heights[tileIdx], 1, x, y, 0);
                break;
            case 3:
                canvas.drawRegion(image, 0, 0, mesh.spriteCache.widths[tileIdx], mesh.spriteCache.heights[tileIdx], 3, x, y, 0);
                break;
            }
        }
    }

    public final short[] getBounds() {
        return mesh.frameBounds[sequence];
    }
}
