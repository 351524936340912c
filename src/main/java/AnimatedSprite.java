/*
 * Plays frame-based sprite animations described by a packed byte array and draws them with the
 * J2ME Graphics API. setSequence selects a sequence, and loadFrame then locates the frame's part,
 * point and anchor tables and its packed timing word. update is called once per tick to advance or
 * loop frames and to add per-tick motion. paint walks the current frame's parts, drawing atlas
 * regions with optional scaling, splitting and mirrored copies, and records their screen bounds.
 * After each change, buildVertices refreshes the shared vertices array with collision boxes, the
 * first point box and the first anchor, all in 8.8 fixed point.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
    /**
     * Byte 0 is a count N, bytes 1 to N*2 are indexes into Screen.cacheObjects used by paint, and
     * sequence records start at 1 + N*2.
     */
    public byte[] data;
    /**
     * Bit 1 marks a finished non-looping sequence. Bits 2 and 4 mean box A and box B exist. Bits 8
     * and 16 mean those boxes follow pendingX/pendingY.
     */
    public int flags;
    /**
     * Bit 2 mirrors horizontally and bit 1 vertically; it is XORed into part flip flags and
     * negates box, point and anchor coordinates.
     */
    public int mirror;
    /**
     * Offset of the current sequence record in data, or -1 when none is set, which makes
     * buildVertices return at once.
     */
    public int headerOffset;
    /**
     * Offset of the current frame record: a flag byte, then part, point and anchor counts, then
     * tables of 7-, 5- and 3-byte entries.
     */
    private int frameOffset;
    public int frameFlags;
    public int frameIndex;
    public int frameTicks;
    /**
     * Packed timing word: bits 24-31 are the tick limit read by update, bits 16-23 the tick
     * isFrameDone compares against, and bits 8-15 and 0-7 the signed per-tick x and y motion. The
     * default 1<<24 means one tick and no motion.
     */
    public int frameDuration;
    /**
     * Motion summed within the current frame, added to parts, points and anchors whose flag bits
     * ask for it; cleared on every frame change.
     */
    private int accumOffsetX;
    private int accumOffsetY;
    /**
     * Motion summed with the mirror applied, kept across the frames of a sequence and cleared at
     * its end; boxes with flag bits 4 or 8 add it.
     */
    public int pendingX;
    public int pendingY;
    private int partTable;
    private int pointTable;
    private int anchorTable;
    /**
     * Offsets of the 5-byte box records that follow a sequence's frame offset table; read only
     * while flags bit 2 (A) or bit 4 (B) is set.
     */
    private int boxSlotA;
    private int boxSlotB;
    /**
     * Fourteen 8.8 fixed-point values: 0-3 box A, 4-7 box B, 8-11 point box 0, and 12-13 the x and
     * y of anchor 0.
     */
    public int[] vertices;
    /**
     * Screen bounds from the last paint; once paint ends, maxX and maxY hold width and height
     * rather than far edges.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * A part is drawn only if the bit numbered by its seventh byte is set here, so -1 shows all
     * parts.
     */
    public int visibleMask;
    public int sequenceCount;
    public int sequenceIndex;
    public int drawOffsetX;
    public int drawOffsetY;
    public int speed;
    public int screenX;
    public int screenY;
    public int pivotX;
    public int pivotY;
    public int pivotZ;
    public byte blendMode;
    public int status;
    public int hue;
    public int charge;
    public int clipX;
    public int clipY;
    public int team;
    public int slot;
    public int clipFlag;

    public AnimatedSprite() {
        this.clearData();
        this.vertices = new int[14];
        this.blendMode = 4;
        // initState runs last, so its blendMode and its mask-preserving resetParams decide what a
        // new sprite starts with.
        this.initState();
    }

    public void init(int[] params) {
    }

    public void stop() {
    }

    /**
     * Returns playback to the no-sequence state; mask selects which flag bits survive. For
     * example, initState passes -65536 to keep bits 16-31 while clearing the finished and box
     * bits, and clearData passes 0 to clear them all.
     */
    public void resetParams(int mask) {
        this.flags &= mask;
        this.mirror = 0;
        this.headerOffset = -1;
        this.frameOffset = 0;
        this.frameFlags = 0;
        this.frameIndex = 0;
        // Ticks count from 1, as in loadFrame, so with the default duration the first update
        // already passes the limit and advances.
        this.frameTicks = 1;
        this.visibleMask = -1;
        this.frameDuration = 16777216;
        this.accumOffsetY = 0;
        this.accumOffsetX = 0;
        this.pendingY = 0;
        this.pendingX = 0;
        this.pointTable = 0;
        this.anchorTable = 0;
        this.partTable = 0;
    }

    /**
     * Also drops vertices, so buildVertices must not run again until a new array is assigned.
     */
    public void releaseBuffers() {
        this.clearData();
        this.vertices = null;
    }

    public void clearData() {
        this.data = null;
        this.resetParams(0);
    }

    public static int getAnchorCount(AnimatedSprite s) {
        // Byte 3 of the frame record is the same count getAnchorPoint checks indexes against.
        return s.data[s.frameOffset + 3] & 255;
    }

    public static boolean isFrameDone(AnimatedSprite s) { 
        return (s.frameDuration >> 16 & 255) == s.frameTicks; 
    }

    public static int getCurrentIndex(AnimatedSprite s) {
        // Inverts setSequence's offset arithmetic, with subtraction binding before the shift: with
        // data[0] = 3 and headerOffset 15, it gives (15 - 7) >> 2 = 2.
        return s.headerOffset - (1 + (s.data[0] << 1)) >> 2; 
    }

    public static boolean isFinished(AnimatedSprite s) { 
        return (s.flags & 1) != 0; 
    }

    public static int getFrameIndex(AnimatedSprite s) { 
        return s.frameIndex; 
    }

    /**
     * Requires headerOffset to point at a sequence whose byte 1 is its frame count, followed by
     * one 2-byte offset per frame.
     */
    public void loadFrame(int idx) {
        int frameCount = this.data[this.headerOffset + 1] & 255;
        int fPtr = this.headerOffset + 2 + (idx << 1);
        // Frame offsets are little-endian and relative to the sequence record; for example, bytes
        // 0x20, 0x01 put the frame 288 bytes past headerOffset.
        this.frameOffset = this.headerOffset + ((this.data[fPtr + 1] & 255) << 8) + (this.data[fPtr] & 255);
        this.frameFlags = this.data[this.frameOffset];
        int pC = this.data[this.frameOffset + 1] & 255;
        int kC = this.data[this.frameOffset + 2] & 255;
        int aC = this.data[this.frameOffset + 3] & 255;
        int pB = this.frameOffset + 4;
        this.partTable = pB;
        // Tables are packed back to back, so each base is the previous base plus count times entry
        // size; the optional timing word follows the anchors.
        int kB = pB + pC * 7;
        this.pointTable = kB;
        int aB = kB + kC * 5;
        this.anchorTable = aB;
        int pI = aB + aC * 3;
        if ((this.frameFlags & 2) != 0) {
            // Big-endian read; for example, bytes 03 02 FE 05 give limit 3, done tick 2, dX -2 and
            // dY 5.
            this.frameDuration = (this.data[pI] << 24) + (this.data[pI + 1] << 16) + ((this.data[pI + 2] & 255) << 8) + (this.data[pI + 3] & 255);
            pI += 4;
        } else {
            this.frameDuration = 16777216;
        }
        this.frameIndex = idx;
        this.frameTicks = 1;
        this.accumOffsetX = this.accumOffsetY = this.pendingX = this.pendingY = 0;
        // Loading a frame clears the finished bit, so a restarted sequence plays again.
        this.flags &= ~1;
        // After the frame offset table sits a little-endian offset relative to itself; the
        // optional box records begin two bytes past its target.
        int sHdr = this.headerOffset + 2 + (frameCount << 1);
        int sData = sHdr + (((this.data[sHdr + 1] & 255) << 8) + (this.data[sHdr] & 255));
        sData += 2;
        // Sequence byte bit 2 means box A follows. Box flag bits 4 or 8 make it track pending
        // motion, which sets flags bit 8 so update rebuilds the boxes every tick.
        if ((this.data[this.headerOffset] & 2) != 0) {
            this.boxSlotA = sData;
            this.flags |= 2;
            if ((this.data[this.boxSlotA] & 4) != 0 || (this.data[this.boxSlotA] & 8) != 0) {
                this.flags |= 8;
            }
            sData += 5;
        } else {
            // ~10 clears bits 2 and 8 together, so box A is neither read nor rebuilt.
            this.flags &= ~10;
        }
        if ((this.data[this.headerOffset] & 4) != 0) {
            this.boxSlotB = sData;
            this.flags |= 4;
            if ((this.data[this.boxSlotB] & 4) != 0 || (this.data[this.boxSlotB] & 8) != 0) {
                this.flags |= 16;
            }
            sData += 5;
        } else {
            this.flags &= ~20;
        }
    }

    /**
     * Sequence records sit 4 bytes apart after the cache index table. Asking again for the current
     * sequence restarts it only if header bit 1 (loop) is clear, so a looping one keeps playing.
     * Returns the same test as isFrameDone.
     */
    public boolean setSequence(int index) {
        int seqStart = 1 + (this.data[0] << 1);
        int next = seqStart + (index << 2);
        if (this.headerOffset == next) {
            if ((this.data[this.headerOffset] & 1) == 0) {
                this.loadFrame(0);
            }
        } else {
            this.headerOffset = next;
            this.loadFrame(0);
        }
        this.buildVertices(true);
        return (this.frameDuration >> 16 & 255) == this.frameTicks;
    }

    /**
     * Draws each visible part of the current frame at (x, y) plus Screen.originX/originY and
     * records the covered area in minX to maxY.
     */
    public void paint(Graphics g, int x, int y, int drawParam) {
        // bit 0: split vertically, bit 1: split horizontally, bits 2-9: scale (255 = unscaled)
        int splitVertical = drawParam & 1;
        int splitHorizontal = (drawParam >> 1) & 1;
        int scale = (drawParam >> 2) & 255;
        // Full scale (255 or more) turns splitting off; a scale of 0 is treated as 1.
        if (scale >= 255) {
            scale = 255;
            splitHorizontal = 0;
            splitVertical = 0;
        } else if (scale == 0) {
            scale = 1;
        }

        int pCount = this.data[this.frameOffset + 1] & 255;
        // An empty frame returns before the bounds are reset, so they keep the previous paint's
        // values.
        if (pCount == 0) return;

        this.minX = Integer.MAX_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.maxX = -1;
        this.maxY = -1;

        int bX = x + Screen.originX;
        int bY = y + Screen.originY;
        int pI = this.partTable;

        int pIdx = 0;
        while (pIdx < pCount) {
            // Each 7-byte part holds the cache slot of its Frames, the cache slot of its atlas, a
            // flag byte, x, y, an atlas entry and a visibility bit.
            int pMask = this.data[pI + 6] & 255;
            if ((this.visibleMask & (1 << pMask)) != 0) {
                int fId = this.data[pI + 0] & 255;
                int rId = this.data[pI + 1] & 255;
                Frames frm = (Frames)Screen.cacheObjects[this.data[1 + fId]];
                byte[] atlas = (byte[])Screen.cacheObjects[this.data[1 + rId]];
                // Atlas entries are 4 bytes of x, y, width and height stored halved, so each is
                // doubled here.
                int fb = (this.data[pI + 5] & 255) << 2;
                int rawSX = (atlas[fb] & 255) << 1;
                int rawSY = (atlas[fb + 1] & 255) << 1;
                int rawW = (atlas[fb + 2] & 255) << 1;
                int rawH = (atlas[fb + 3] & 255) << 1;

                int fFlags = 0;
                if ((this.data[pI + 2] & 16) != 0) fFlags |= 2;
                if ((this.data[pI + 2] & 32) != 0) fFlags |= 1;
                // Part bit 16 sets horizontal flip (2) and bit 32 vertical flip (1); XOR with
                // mirror makes a mirrored sprite un-flip an already flipped part.
                fFlags ^= this.mirror;

                // Offsets are unsigned bytes whose signs come from flag bits 1 and 2; flag bits 4
                // and 8 add the frame's accumulated motion.
                int pX = ((this.data[pI + 2] & 1) != 0) ? -(this.data[pI + 3] & 255) : (this.data[pI + 3] & 255);
                int pY = ((this.data[pI + 2] & 2) != 0) ? -(this.data[pI + 4] & 255) : (this.data[pI + 4] & 255);
                if ((this.data[pI + 2] & 4) != 0) pX += this.accumOffsetX;
                if ((this.data[pI + 2] & 8) != 0) pY += this.accumOffsetY;
                // Scale is out of 256; for example, scale 128 turns x 10 into 5 and a 40-pixel
                // width into 20.
                if (scale < 255) {
                    pX = pX * scale >> 8;
                    pY = pY * scale >> 8;
                }

                int dW = rawW;
                int dH = rawH;

                if (scale < 255) {
                    dW = (rawW * scale) >> 8;
                    dH = (rawH * scale) >> 8;
                }

                int p2X = bX, p2Y = bY;
                // When mirrored, the part spans from -(pX + dW) to -pX around the origin, so it
                // extends leftward or upward.
                if ((this.mirror & 2) != 0) {
                    p2X -= (pX + dW);
                } else {
                    p2X += pX;
                }
                if ((this.mirror & 1) != 0) {
                    p2Y -= (pY + dH);
                } else {
                    p2Y += pY;
                }

                // Splitting halves the drawn width or height; for example, dW 20 with a horizontal
                // split draws two 10-pixel columns at p2X and p2X + 10.
                int rW = dW >> splitHorizontal;
                int rH = dH >> splitVertical;
                int pW = p2X + rW;
                int pH = p2Y + rH;

                int hX = 0, vY = 0;
                // one pass per quarter/half when the part is drawn split
                for (int h = 0; h < (1 << (splitVertical + splitHorizontal)); h++) {
                    int dstX;
                    int dstY;
                    int sX;
                    int sY;
                    // Each pass picks the destination quadrant and the matching source quadrant,
                    // swapped when the part is flipped in that axis; with only the vertical split
                    // the second pass is the lower half, case 2.
                    switch (splitHorizontal == 0 ? h << 1 : h) {
                        case 0:
                            dstX = pW - rW;
                            dstY = pH - rH;
                            if (fFlags == 0) {
                                sX = rawSX;
                                sY = rawSY;
                            } else if (fFlags == 2) {
                                sX = rawSX + rawW - rW;
                                sY = rawSY;
                            } else if (fFlags == 1) {
                                sX = rawSX;
                                sY = rawSY + rawH - rH;
                            } else {
                                sX = rawSX + rawW - rW;
                                sY = rawSY + rawH - rH;
                            }
                            break;
                        case 1:
                            dstX = pW;
                            dstY = pH - rH;
                            if (fFlags == 0) {
                                sX = rawSX + rawW - rW;
                                sY = rawSY;
                            } else if (fFlags == 2) {
                                sX = rawSX;
                                sY = rawSY;
                            } else if (fFlags == 1) {
                                sX = rawSX + rawW - rW;
                                sY = rawSY + rawH - rH;
                            } else {
                                sX = rawSX;
                                sY = rawSY + rawH - rH;
                            }
                            break;
                        case 2:
                            dstX = pW - rW;
                            dstY = pH;
                            if (fFlags == 0) {
                                sX = rawSX;
                                sY = rawSY + rawH - rH;
                            } else if (fFlags == 2) {
                                sX = rawSX + rawW - rW;
                                sY = rawSY + rawH - rH;
                            } else if (fFlags == 1) {
                                sX = rawSX;
                                sY = rawSY;
                            } else {
                                sX = rawSX + rawW - rW;
                                sY = rawSY;
                            }
                            break;
                        default:
                            dstX = pW;
                            dstY = pH;
                            if (fFlags == 0) {
                                sX = rawSX + rawW - rW;
                                sY = rawSY + rawH - rH;
                            } else if (fFlags == 2) {
                                sX = rawSX;
                                sY = rawSY + rawH - rH;
                            } else if (fFlags == 1) {
                                sX = rawSX + rawW - rW;
                                sY = rawSY;
                            } else {
                                sX = rawSX;
                                sY = rawSY;
                            }
                            break;
                    }

                    hX = 0;
                    vY = 0;
                    // Pieces that scale down to zero width or height are not drawn.
                    if (rW > 0 && rH > 0) {
                        Draw.drawRegion(g, frm, dstX, dstY, Graphics.TOP | Graphics.LEFT, sX, sY, rW, rH, fFlags);

                        // mirrored copy to the right
                        if ((this.data[pI + 2] & 64) != 0) {
                            // The copy goes to the side away from the origin, which is the left
                            // when the sprite is mirrored horizontally.
                            hX = (this.mirror & 2) != 0 ? -rW : rW;
                            Draw.drawRegion(g, frm, dstX + hX, dstY, Graphics.TOP | Graphics.LEFT, sX, sY, rW, rH, fFlags ^ 2);
                        }
                        // mirrored copy below
                        if ((this.data[pI + 2] & 128) != 0) {
                            // Likewise, the copy goes above when the sprite is mirrored
                            // vertically.
                            vY = (this.mirror & 1) != 0 ? -rH : rH;
                            Draw.drawRegion(g, frm, dstX, dstY + vY, Graphics.TOP | Graphics.LEFT, sX, sY, rW, rH, fFlags ^ 1);
                        }
                        // With both copy bits set, a fourth copy flipped both ways fills the
                        // diagonal corner.
                        if ((this.data[pI + 2] & 192) == 192) {
                            Draw.drawRegion(g, frm, dstX + hX, dstY + vY, Graphics.TOP | Graphics.LEFT, sX, sY, rW, rH, fFlags ^ 3);
                        }
                    }
                }
                // A copy drawn to the left or above moves the bounds' start point with it, and a
                // mirrored copy doubles the drawn width or height that the bounds cover.
                if (hX < 0) p2X += hX;
                if (vY < 0) p2Y += vY;
                if (hX != 0) dW <<= 1;
                if (vY != 0) dH <<= 1;
                if (p2X < this.minX) this.minX = p2X;
                if (p2Y < this.minY) this.minY = p2Y;
                if (p2X + dW > this.maxX) this.maxX = p2X + dW;
                if (p2Y + dH > this.maxY) this.maxY = p2Y + dH;
            }
            pI += 7;
            pIdx++;
        }
        // From here, maxX and maxY are sizes measured from minX and minY.
        this.maxX -= this.minX;
        this.maxY -= this.minY;
    }

    /**
     * Past the tick limit, moves to the next frame, or wraps to frame 0 if header bit 1 is set, or
     * else sets the finished bit. Within the limit, it adds the frame's per-tick motion.
     */
    public void update() {
        int frameCount = this.data[this.headerOffset + 1] & 255;
        int limit = (this.frameDuration >> 24) & 255;
        this.frameTicks++;
        if (this.frameTicks > limit) {
            // frameCount - 1 is the last frame.
            if (this.frameIndex != frameCount - 1) {
                this.frameIndex++;
                int fPtr = this.headerOffset + 2 + (this.frameIndex << 1);
                // Repeats loadFrame's table layout without rereading the box slots, which belong
                // to the sequence and stay valid.
                this.frameOffset = this.headerOffset + ((this.data[fPtr + 1] & 255) << 8) + (this.data[fPtr] & 255);
                this.frameFlags = this.data[this.frameOffset];
                this.partTable = this.frameOffset + 4;
                int pC = this.data[this.frameOffset + 1] & 255;
                int kC = this.data[this.frameOffset + 2] & 255;
                int aC = this.data[this.frameOffset + 3] & 255;
                this.pointTable = this.partTable + pC * 7;
                this.anchorTable = this.pointTable + kC * 5;
                // frameDuration briefly holds the timing word's offset until the word itself
                // replaces it.
                this.frameDuration = this.anchorTable + aC * 3;
                if ((this.frameFlags & 2) != 0) {
                    int inner = this.frameDuration;
                    this.frameDuration = (this.data[inner] << 24) + (this.data[inner + 1] << 16) + ((this.data[inner + 2] & 255) << 8) + (this.data[inner + 3] & 255);
                } else {
                    this.frameDuration = 16777216;
                }
            } else {
                // Pending motion is cleared only at the end of a sequence, so it sums across all
                // of its frames.
                this.pendingX = this.pendingY = 0;
                if ((this.data[this.headerOffset] & 1) != 0) {
                    this.frameIndex = 0;
                    int fPtr = this.headerOffset + 2;
                    this.frameOffset = this.headerOffset + ((this.data[fPtr + 1] & 255) << 8) + (this.data[fPtr] & 255);
                    this.frameFlags = this.data[this.frameOffset];
                    this.partTable = this.frameOffset + 4;
                    int pC = this.data[this.frameOffset + 1] & 255;
                    int kC = this.data[this.frameOffset + 2] & 255;
                    int aC = this.data[this.frameOffset + 3] & 255;
                    this.pointTable = this.partTable + pC * 7;
                    this.anchorTable = this.pointTable + kC * 5;
                    this.frameDuration = this.anchorTable + aC * 3;
                    if ((this.frameFlags & 2) != 0) {
                        int inner = this.frameDuration;
                        this.frameDuration = (this.data[inner] << 24) + (this.data[inner + 1] << 16) + ((this.data[inner + 2] & 255) << 8) + (this.data[inner + 3] & 255);
                    } else {
                        this.frameDuration = 16777216;
                    }
                } else {
                    this.flags |= 1;
                    // Holding frameTicks at the limit makes every later call pass the limit, reach
                    // this branch again and return, so the last frame stays shown.
                    this.frameTicks = limit;
                    return;
                }
            }
            this.frameTicks = 1;
            this.accumOffsetX = this.accumOffsetY = 0;
            // A frame change rebuilds the boxes too; a plain tick below rebuilds them only when
            // one of them follows pending motion.
            this.buildVertices(true);
        } else {
            if ((this.frameFlags & 2) != 0) {
                int packed = this.frameDuration;
                // Byte casts take the signed fields, e.g. 0xFE gives -2; the accumulated sum stays
                // in sprite space while the pending sum is negated per mirror axis.
                byte dX = (byte)(packed >> 8);
                byte dY = (byte)packed;
                this.accumOffsetX += dX;
                this.accumOffsetY += dY;

                this.pendingX += ((this.mirror & 2) != 0) ? -dX : dX;
                this.pendingY += ((this.mirror & 1) != 0) ? -dY : dY;
            }
            this.buildVertices(((this.flags & 8) | (this.flags & 16)) != 0);
        }
    }

    /**
     * With useMotion false, entries 0-7 keep their old box values and only the point box and
     * anchor are refreshed.
     */
    public void buildVertices(boolean useMotion) {
        if (this.headerOffset == -1) return;

        if (useMotion) {
            // two collision boxes: slots 0-3 and 4-7
            int i = 0;
            while (i < 2) {
                int bX = 0;
                int bY = 0;
                int iOff = 0;
                int dX = 0;
                int dY = 0;
                int wV = 0;
                int hV = 0;

                // Box A uses flag bit 1 and boxSlotA; box B uses bit 2 and boxSlotB.
                boolean hasBox = (i == 0) ? ((this.flags & 2) != 0) : ((this.flags & 4) != 0);
                int pSlot = (i == 0) ? this.boxSlotA : this.boxSlotB;
                iOff = (i == 0) ? 0 : 4;

                if (hasBox) {
                    if ((this.data[pSlot] & 4) != 0) bX = this.pendingX;
                    if ((this.data[pSlot] & 8) != 0) bY = this.pendingY;

                    // Box record: a flag byte, x, y, width and height, with sizes stored halved
                    // and the signs of x and y in flag bits 1 and 2.
                    byte fMask = this.data[pSlot++];
                    dX = ((fMask & 1) != 0) ? -(this.data[pSlot++] & 255) : (this.data[pSlot++] & 255);
                    dX += bX;
                    dY = ((fMask & 2) != 0) ? -(this.data[pSlot++] & 255) : (this.data[pSlot++] & 255);
                    dY += bY;
                    wV = (this.data[pSlot++] & 255) << 1;
                    hV = (this.data[pSlot] & 255) << 1;
                }

                // A missing box becomes all zeros. For example, x byte 10 negated with width byte
                // 8 gives edges -10<<8 = -2560 and 6<<8 = 1536.
                this.vertices[iOff] = dX << 8;
                this.vertices[iOff + 1] = dY << 8;
                this.vertices[iOff + 2] = dX + wV << 8;
                this.vertices[iOff + 3] = dY + hV << 8;

                // Mirroring negates and swaps the edges so that left stays below right: the
                // example becomes -1536 and 2560.
                if ((this.mirror & 2) != 0) {
                    int tmp = this.vertices[iOff + 2];
                    this.vertices[iOff + 2] = -this.vertices[iOff];
                    this.vertices[iOff] = -tmp;
                }
                if ((this.mirror & 1) != 0) {
                    int tmp = this.vertices[iOff + 3];
                    this.vertices[iOff + 3] = -this.vertices[iOff + 1];
                    this.vertices[iOff + 1] = -tmp;
                }
                i++;
            }
        }

        // Point box 0 fills slots 8-11 and is zeroed when the frame has none.
        this.getPointBox(0, this.vertices, 8);
        int anc = this.getAnchorPoint(0);
        // The arithmetic shift and the short cast recover the signed x and y from the packed
        // anchor.
        this.vertices[12] = (anc >> 16) << 8;
        this.vertices[13] = (short)anc << 8;
    }

    /**
     * Writes left, top, right and bottom in 8.8 fixed point and returns true. If frame flag bit 4
     * is clear or idx is past the point count, it writes zeros and returns false.
     */
    public boolean getPointBox(int idx, int[] dst, int off) {
        boolean valid = ((this.data[this.frameOffset] & 4) != 0) && idx < (this.data[this.frameOffset + 2] & 255);

        if (!valid) {
            int lim = off + 4;
            int j = off;
            while (j < lim) {
                dst[j] = 0;
                j++;
            }
            return false;
        }

        int pP = this.pointTable + idx * 5;
        byte fByte = this.data[pP++];
        int bX = (fByte & 4) != 0 ? this.accumOffsetX : 0;
        int bY = (fByte & 8) != 0 ? this.accumOffsetY : 0;

        dst[off] = bX + (((fByte & 1) != 0) ? -(this.data[pP++] & 255) : (this.data[pP++] & 255));
        dst[off + 1] = bY + (((fByte & 2) != 0) ? -(this.data[pP++] & 255) : (this.data[pP++] & 255));
        // Right and bottom are built from the unshifted left and top before those are shifted
        // below, so this order must be kept.
        dst[off + 2] = dst[off] + ((this.data[pP++] & 255) << 1) << 8;
        dst[off + 3] = dst[off + 1] + ((this.data[pP++] & 255) << 1) << 8;

        dst[off] <<= 8;
        dst[off + 1] <<= 8;

        if ((this.mirror & 2) != 0) {
            int tmp = dst[off + 2];
            dst[off + 2] = -dst[off];
            dst[off] = -tmp;
        }
        if ((this.mirror & 1) != 0) {
            int tmp = dst[off + 3];
            dst[off + 3] = -dst[off + 1];
            dst[off + 1] = -tmp;
        }
        return true;
    }

    // returns x in the high 16 bits and y in the low 16 bits
    public int getAnchorPoint(int idx) {
        boolean valid = ((this.data[this.frameOffset] & 8) != 0) && idx < (this.data[this.frameOffset + 3] & 255);

        if (!valid) return 0;

        int aP = this.anchorTable + (idx * 3);
        byte fByte = this.data[aP++];
        int bX = (fByte & 4) != 0 ? this.accumOffsetX : 0;
        int bY = (fByte & 8) != 0 ? this.accumOffsetY : 0;

        int aX = bX + (((fByte & 1) != 0) ? -(this.data[aP++] & 255) : (this.data[aP++] & 255));
        int aY = bY + (((fByte & 2) != 0) ? -(this.data[aP++] & 255) : (this.data[aP++] & 255));

        // Truncating to 16 bits keeps each coordinate in its own half of the result, e.g. -3 and 5
        // pack to 0xFFFD0005; masking y stops a negative y from spilling into x.
        aX = (short)aX;
        aY = (short)aY;

        if ((this.mirror & 2) != 0) aX = -aX;
        if ((this.mirror & 1) != 0) aY = -aY;

        return (aX << 16) + (aY & 0xFFFF);
    }

    public void reset() {
        this.clearData();
    }

    /**
     * Restores the gameplay defaults; the -65536 mask keeps flag bits 16-31 while clearing the low
     * bits used for playback.
     */
    public void initState() {
        this.sequenceIndex = 0;
        this.sequenceCount = 0;
        this.speed = 1;
        this.pivotY = 0;
        this.pivotZ = 0;
        this.pivotX = 0;
        this.blendMode = 2;
        this.status = 1;
        this.hue = 0;
        this.charge = 0;
        this.clipX = 0;
        this.clipY = 0;
        this.resetParams(-65536);
    }
}
