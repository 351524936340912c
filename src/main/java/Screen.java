/*
 * Gathers the game's screen, input, resource and text helpers, all sharing state through static
 * fields. Drawing helpers add originX and originY, which setPanel sets, and setKey turns key
 * events into bit masks that the message box reads. A reference-counted slot cache, which needs
 * initCache first, feeds drawAnimation through slot numbers written into the animation data.
 * loadMap is called repeatedly until it returns false, building tile layers whose settings live in
 * 22 ints per layer. Text runs through one shared textChars and lineInfo pair, needing initFont
 * and loadFont first; the message box starts with showMessage, updateMenu advances it,
 * handleMessageKey moves it on keys and drawMessage paints it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Screen {

    /**
     * defaultWidth and defaultHeight are the full drawing area: setPanel measures against them
     * when anchor is 0, and falls back to them when it is given a size that is not positive.
     */
    public static int defaultWidth;
    public static int defaultHeight;
    /**
     * width and height are the current panel size; drawImage aligns against them, fillAround fills
     * up to them, and setPanel replaces them.
     */
    public static int width;
    public static int height;
    /**
     * originX and originY are added by most drawing helpers, so callers pass coordinates relative
     * to the current panel rather than the screen; fillGradientV, drawLabelBox and fillArc are
     * exceptions and take absolute coordinates.
     */
    public static int originX;
    public static int originY;
    /**
     * setPanel with clear set drops the low four bits of borderFlags and keeps the rest.
     */
    public static int borderFlags;
    /**
     * drawAnimation writes these four as the box around the parts it drew: minX and minY are the
     * top-left corner, boundsWidth and boundsHeight the size. They keep their old values when a
     * frame has no parts.
     */
    public static int minX;
    public static int minY;
    public static int boundsWidth;
    public static int boundsHeight;
    /**
     * keyState holds the bits of keys currently held, set on press and cleared on release by
     * setKey; handleMessageKey tests bit 1 and compares the whole value against the halves of
     * cursorMask.
     */
    public static int keyState;
    public static int keysPressed;
    public static int released;
    public static int pressedKeys;
    public static int prevKeyState;
    public static boolean keyPressed;
    public static int keyCode;
    /**
     * drawMenuItem and drawMessage read frameCounter modulo 10 and 6 to blink the selection arrow
     * and the more-text marker.
     */
    public static int frameCounter;
    public static int rowCapacity;
    public static int lastUpdateTime;
    public static int selectionIndex = 0;
    public static int activeLayer;
    public static int inputMode;
    public static int scaleBase = 110;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int animFrame;
    public static int animStep;
    public static int animId = -1;
    public static boolean animRestart;

    // Returns x in the low 16 bits and y in the high 16 bits.
    public static int drawImage(Graphics graphics, Frames frames, byte align, int offsetY) {
        // Only the first image of frames sets the size used both for alignment and for the drawn
        // region.
        int width = frames.images[0].getWidth();
        int height = frames.images[0].getHeight();
        int x = 0;
        int y = 0;

        // Bits 1 and 4 together center vertically; subtraction binds before the shift, so a
        // 40-pixel image in a 208-pixel panel lands at (208 - 40) >> 1 = 84. Bit 1 alone pins to
        // the top, bit 4 alone to the bottom, and neither leaves y at 0.
        if ((align & 0x5) == 5) {
            y = Screen.height - height >> 1;
        } else if ((align & 0x1) != 0) {
            y = 0;
        } else if ((align & 0x4) != 0) {
            y = Screen.height - height;
        }

        // Same rule horizontally: bits 8 and 2 together center, so a 40-pixel image in a 176-pixel
        // panel gets x 68; bit 8 alone pins left, bit 2 alone pins right, and neither keeps 0.
        if ((align & 0xa) == 10) {
            x = Screen.width - width >> 1;
        } else if ((align & 0x8) != 0) {
            x = 0;
        } else if ((align & 0x2) != 0) {
            x = Screen.width - width;
        }

        // The origin is added after alignment, so alignment is inside the current panel; offsetY
        // shifts only the vertical position and is not part of the alignment.
        x += Screen.originX;
        y += Screen.originY + offsetY;

        // With null graphics only the position is computed and returned, which lets callers
        // measure where an image would go.
        if (graphics != null) {
            Draw.drawRegion(graphics, frames, x, y, Graphics.TOP | Graphics.LEFT, 0, 0, frames.images[0].getWidth(), frames.images[0].getHeight(), 0);
        }

        return x | y << 16;
    }

    /**
     * Clears held keys and the last key code; pressedKeys and prevKeyState keep whatever bits they
     * had.
     */
    public static void resetState() {
        keyState = 0;
        keyCode = 0;
        keyPressed = false;
    }

    /**
     * A press sets the key's bits in keyState and pressedKeys, and a release clears them from
     * keyState and adds them to prevKeyState. Nothing in this class clears pressedKeys or
     * prevKeyState. Keys 1, 3, 7 and 9 set two bits: 10 = 2 | 8, 18 = 2 | 16, 12 = 4 | 8, 20 =
     * 4 | 16. An unlisted key gives keyBit 0, yet a press still records keyCode and keyPressed.
     */
    public static void setKey(int key, boolean pressed) {
        int currentState;
        // A press adds to the held bits, while a release adds to prevKeyState, which is where
        // released bits are gathered.
        if (pressed) {
            currentState = keyState;
        } else {
            currentState = prevKeyState;
        }

        int keyBit = 0;
        // Game action constants and numeric key codes share one switch; their values do not
        // overlap, so the caller may pass either kind.
        switch (key) {
            case Canvas.UP:
                keyBit = 2;
                break;
            case Canvas.LEFT:
                keyBit = 8;
                break;
            case Canvas.RIGHT:
                keyBit = 16;
                break;
            case Canvas.DOWN:
                keyBit = 4;
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                keyBit = 1;
                break;
            case Canvas.KEY_POUND:
                keyBit = 64;
                break;
            case Canvas.KEY_STAR:
                keyBit = 32;
                break;
            case Canvas.KEY_NUM0:
                keyBit = 128;
                break;
            case Canvas.KEY_NUM1:
                keyBit = 10;
                break;
            case Canvas.KEY_NUM3:
                keyBit = 18;
                break;
            case Canvas.KEY_NUM7:
                keyBit = 12;
                break;
            case Canvas.KEY_NUM9:
                keyBit = 20;
                break;
        }

        if (pressed) {
            keyPressed = true;
            keyCode = key;
            currentState |= keyBit;
            pressedKeys |= keyBit;
            keyState = currentState;
        } else {
            currentState |= keyBit;
            // A release clears all of the key's bits from keyState, so releasing key 1 (bits 2 and
            // 8) also lifts UP and LEFT even if they were held on their own.
            keyState &= ~keyBit;
            Screen.prevKeyState = currentState;
        }
    }

    // Returns 0 when the segments miss, 2 when they are parallel, 1 otherwise (storing the rounded point).
    public static int intersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] intersection, int xoutIndex, int youtIndex) {
        // The first checks reject by bounding box on each axis: xmin and xmax span the first
        // segment, and the sign of dx34 tells which of x3 and x4 is the larger end of the second
        // segment.
        int dx = x2 - x1;
        int dx34 = x3 - x4;
        int xmin, xmax, ymin, ymax, numer, denom, tempx, tempy;
        if (dx < 0) {
            xmax = x1;
            xmin = x2;
        } else {
            xmax = x2;
            xmin = x1;
        }
        if (dx34 > 0) {
            if (xmax < x4 || x3 < xmin) {
                return 0;
            }
        } else if (xmax < x3 || x4 < xmin) {
            return 0;
        }
        int dy = y2 - y1;
        int dy34 = y3 - y4;
        if (dy < 0) {
            ymax = y1;
            ymin = y2;
        } else {
            ymax = y2;
            ymin = y1;
        }
        if (dy34 > 0) {
            if (ymax < y4 || y3 < ymin) {
                return 0;
            }
        } else if (ymax < y3 || y4 < ymin) {
            return 0;
        }

        // numer is the first segment's crossing parameter scaled by denom; a hit needs it between
        // 0 and denom inclusive, with the comparisons mirrored when denom is negative.
        tempx = x1 - x3;
        tempy = y1 - y3;
        numer = dy34 * tempx - dx34 * tempy;
        denom = dy * dx34 - dx * dy34;
        if (denom > 0) {
            if (numer < 0 || numer > denom) {
                return 0;
            }
        } else {
            if (numer > 0 || numer < denom) {
                return 0;
            }
        }
        // numer2 is the same parameter for the second segment and must pass the same range test.
        int numer2 = dx * tempy - dy * tempx;
        if (denom > 0) {
            if (numer2 < 0 || numer2 > denom) {
                return 0;
            }
        } else {
            if (numer2 > 0 || numer2 < denom) {
                return 0;
            }
        }
        // denom is 0 for parallel segments, and with denom 0 the range tests above pass only when
        // both numerators are 0, so 2 is returned only for segments on one line whose boxes
        // overlap.
        if (denom == 0) {
            return 2;
        }

        // intersection may be null when only the hit test is wanted; otherwise the point goes to
        // the two given indices.
        if (intersection != null) {
            int scaledX = numer * dx;
            // Half of denom, with the sign of the quotient, is added before dividing, so the
            // result rounds to nearest instead of toward zero: numer * dx = 7 with denom 2 gives
            // (7 + 1) / 2 = 4, and -7 gives (-7 - 1) / 2 = -4.
            intersection[xoutIndex] = x1 + (scaledX + (scaledX < 0 && denom < 0 || scaledX >= 0 && denom >= 0 ? denom >> 1 : -denom >> 1)) / denom;
            int scaledY = numer * dy;
            intersection[youtIndex] = y1 + (scaledY + (scaledY < 0 && denom < 0 || scaledY >= 0 && denom >= 0 ? denom >> 1 : -denom >> 1)) / denom;
        }

        return 1;
    }

    /**
     * Both ends are inclusive: random(3, 5) yields 3, 4 or 5.
     */
    public static int random(int min, int max) {
        // The width of the range is max - min + 1, so max must not be below min.
        return min + Math.abs(Draw.random.nextInt()) % (max - min + 1);
    }

    /**
     * Mixes two 0xRRGGBB colors channel by channel, ratio counting out of 256: 0 gives color1 and
     * 256 gives color2. Blending 0xFF0000 with 0x0000FF at 128 gives 0x7F007F. Any top byte in the
     * inputs is dropped, and the result has none.
     */
    public static int blendColor(int color1, int color2, int ratio) {
        // Ratios outside 0 to 256 are clamped rather than rejected.
        if (ratio < 0) {
            ratio = 0;
        } else if (ratio > 256) {
            ratio = 256;
        }

        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;

        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        // Each term is shifted on its own, so a channel can come out one below the exact mix, but
        // the sum never exceeds 255 and cannot spill into the next channel.
        int r = ((r1 * (256 - ratio)) >> 8) + ((r2 * ratio) >> 8);
        int g = ((g1 * (256 - ratio)) >> 8) + ((g2 * ratio) >> 8);
        int b = ((b1 * (256 - ratio)) >> 8) + ((b2 * ratio) >> 8);

        return (r << 16) | (g << 8) | b;
    }

    /**
     * anchor 0 places the panel inside the default area and sets the origin outright; a nonzero
     * anchor places it inside the current panel and adds to the current origin, so panels nest.
     * Example: anchor 0, defaultWidth 176, width 100 and no padding give originX 38.
     */
    public static void setPanel(int width, int height, boolean clear, int anchor, int padding) {
        int maxWidth = (anchor != 0) ? Screen.width : Screen.defaultWidth;
        int maxHeight = (anchor != 0) ? Screen.height : Screen.defaultHeight;
        int offsetX, offsetY;

        // Vertically, bit 1 pins to the top plus padding, bit 4 to the bottom minus padding, and
        // otherwise the panel is centered and moved up by padding.
        if ((anchor & 1) != 0) {
            offsetY = 0;
            offsetY += padding;
        } else if ((anchor & 4) != 0) {
            offsetY = maxHeight - height;
            offsetY -= padding;
        } else {
            offsetY = (maxHeight - height) >> 1;
            offsetY -= padding;
        }

        // Horizontally, bit 8 pins to the left plus padding, bit 2 to the right minus padding, and
        // otherwise the panel is centered and moved right by padding.
        if ((anchor & 8) != 0) {
            offsetX = 0;
            offsetX += padding;
        } else if ((anchor & 2) != 0) {
            offsetX = maxWidth - width;
            offsetX -= padding;
        } else {
            offsetX = (maxWidth - width) >> 1;
            offsetX += padding;
        }

        if (anchor != 0) {
            Screen.originX += offsetX;
            Screen.originY += offsetY;
        } else {
            Screen.originX = offsetX;
            Screen.originY = offsetY;
        }

        // The offsets above use the sizes as given; only the stored size falls back to the default
        // when it is not positive.
        Screen.width = (width > 0) ? width : Screen.defaultWidth;
        Screen.height = (height > 0) ? height : Screen.defaultHeight;

        if (clear) {
            borderFlags &= ~0x0F;
        }
    }

    public static void setColors(int color1, int color2) {
    }

    public static void resetAnimation() {
        animFrame = 0;
        animRestart = true;
        animStep = 1;
    }

    // Fills the region outside the rectangle (x, y, w, h), in four strips.
    public static void fillAround(Graphics graphics, int color, int x, int y, int w, int h) {
        if (y > 0) fillOffsetRect(graphics, color, 0, 0, width, y);
        if (y + h < height) fillOffsetRect(graphics, color, 0, y + h, width, height - y - h);
        if (x > 0) fillOffsetRect(graphics, color, 0, y, x, h);
        if (x + w < width) fillOffsetRect(graphics, color, x + w, y, width - x - w, h);
    }

    /**
     * A negative size becomes a positive rectangle reaching the other way: x 10 with width -4
     * fills from x 6 with width 4. The origin is added first.
     */
    public static void fillOffsetRect(Graphics graphics, int color, int x, int y, int width, int height) {
        x += originX;
        y += originY;

        if (width < 0) {
            x += width;
            width = -width;
        }

        if (height < 0) {
            y += height;
            height = -height;
        }

        Draw.setColor(graphics, color);
        Draw.fillRect(graphics, x, y, width, height);
    }

    /**
     * Same origin offset and negative-size handling as fillOffsetRect, but draws an outline.
     */
    public static void drawOffsetRect(Graphics graphics, int color, int x, int y, int width, int height) {
        x += originX;
        y += originY;

        if (width < 0) {
            x += width;
            width = -width;
        }

        if (height < 0) {
            y += height;
            height = -height;
        }

        Draw.setColor(graphics, color);
        Draw.drawRect(graphics, x, y, width, height);
    }

    /**
     * The rectangle is made positive here first, so the inset below is taken from the right
     * corner; both fills then go through fillOffsetRect, which adds the origin.
     */
    public static void drawButton(Graphics graphics, int borderColor, int fillColor, int x, int y, int width, int height, int borderWidth) {
        if (width < 0) {
            x += width;
            width = -width;
        }

        if (height < 0) {
            y += height;
            height = -height;
        }

        // The inner fill is borderWidth smaller on every side: a 20 by 10 button with border 2
        // gets a 16 by 6 fill inside the border color.
        fillOffsetRect(graphics, borderColor, x, y, width, height);
        fillOffsetRect(graphics, fillColor, x + borderWidth, y + borderWidth, width - (borderWidth << 1), height - (borderWidth << 1));
    }

    /**
     * segments must be positive, since 0 divides by zero. The color2 base fill covers any
     * remainder from integer division. Opacity rises by 255 / segments: with 10 segments the 10
     * bands run 0, 25, ..., 225, so color2 is never fully reached by a band.
     */
    public static void drawLabelBox(Graphics graphics, int x, int y, int width, int height, int color1, int color2, int segments) {
        // Coordinates are absolute: unlike the offset helpers, this does not add originX or
        // originY.
        int stepWidth = width / segments;
        int opacityStep = 255 / segments;

        Draw.setColor(graphics, color2);
        Draw.fillRect(graphics, x, y, width, height);

        int opacity = 0;
        int currentX = 0;

        for (int i = 0; i < segments; i++) {
            Draw.setColor(graphics, blendColor(color1, color2, opacity));
            Draw.fillRect(graphics, x + currentX, y, stepWidth, height);

            currentX += stepWidth;
            opacity += opacityStep;
        }
    }

    /**
     * Vertical counterpart of drawLabelBox, also in absolute coordinates: a color2 base fill, then
     * segments bands from color1 toward color2. With height 50 and 10 segments the bands are 5
     * pixels tall at ratios 0, 25, ..., 225; segments must be positive.
     */
    public static void fillGradientV(Graphics graphics, int x, int y, int width, int height, int color1, int color2, int segments) {
        int stepHeight = height / segments;
        int opacityStep = 255 / segments;
        int opacity = 0;
        int currentY = 0;

        Draw.setColor(graphics, color2);
        Draw.fillRect(graphics, x, y, width, height);

        for (int i = 0; i < segments; i++) {
            Draw.setColor(graphics, blendColor(color1, color2, opacity));
            Draw.fillRect(graphics, x, y + currentY, width, stepHeight);

            currentY += stepHeight;
            opacity += opacityStep;
        }
    }

    /**
     * Takes a center point and turns it into the top-left of the bounding box: center (50, 40)
     * with a 20 by 10 box starts at (40, 35). No origin is added.
     */
    public static void fillArc(Graphics graphics, int centerX, int centerY, int width, int height, int startAngle, int arcAngle, int color) {
        int x = centerX - (width >> 1);
        int y = centerY - (height >> 1);

        Draw.setColor(graphics, color);
        Draw.fillArc(graphics, x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Skips the count byte and the two-byte slot pairs at the start of the data, then 4 bytes per
     * animation; the second byte of an animation's entry is its frame count. With 3 slot pairs,
     * animation 2's count is at 1 + 6 + 8 + 1 = 16.
     */
    public static int getFrameCount(int index, byte[] buffer) {
        return buffer[1 + ((buffer[0] & 0xFF) << 1) + (index << 2) + 1] & 0xFF;
    }

    public static boolean drawAnimation(Graphics graphics, int x, int y, int baseOffset, int frameIndex, int flags, boolean transform, int mode, byte[] data) {
        // adjustedOffset is the same animation entry that getFrameCount reads, and the frame
        // offsets stored in the data are relative to it.
        int adjustedOffset = 1 + ((data[0] & 0xFF) << 1) + (baseOffset << 2);
        int frameCount = data[adjustedOffset + 1] & 0xFF;
        boolean lastFrame = false;

        // An index at or past the last frame is clamped to that frame and reported as true, so a
        // caller can tell the animation has reached its end.
        if (frameIndex >= frameCount - 1) {
            frameIndex = frameCount - 1;
            lastFrame = true;
        }

        // After the 2-byte entry header come 2-byte little-endian frame offsets; a frame's second
        // byte is its part count, and its 7-byte parts begin 4 bytes into the frame.
        int frameOffset = adjustedOffset + 2 + (frameIndex << 1);
        int framePointer = adjustedOffset + (((data[frameOffset + 1] & 0xFF) << 8) + (data[frameOffset] & 0xFF));
        int partCount = data[framePointer + 1] & 0xFF;
        int partPointer = framePointer + 4;

        // An empty frame returns before the bounds are reset, so minX, minY, boundsWidth and
        // boundsHeight keep the previous call's values.
        if (partCount == 0) {
            return lastFrame;
        }

        // boundsWidth and boundsHeight first collect the right and bottom edges and become sizes
        // only after the loop, when the top-left is subtracted.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        boundsWidth = -1;
        boundsHeight = -1;

        // Each part takes 7 bytes: image slot, region slot, flags, x, y, region index, layer.
        for (int j = 0; j < partCount; j++) {
            // flags is a mask of layers: a part whose layer byte is n is drawn only when bit n of
            // flags is set.
            if ((flags & (1 << (data[partPointer + 6] & 0xFF))) != 0) {
                // The part's first two bytes index the byte table after data[0], which loadCached
                // type 3 rewrote into cache slot numbers, so the entry picks a Frames and a region
                // byte array out of cacheObjects.
                Frames frameSet = (Frames) cacheObjects[data[1 + (data[partPointer + 0] & 0xFF)]];
                byte[] paletteData = (byte[]) cacheObjects[data[1 + (data[partPointer + 1] & 0xFF)]];

                int partFlags = data[partPointer + 2];
                // Region records are 4 bytes each and stored at half scale, hence the doubling: a
                // stored width of 12 draws 24 pixels.
                int paletteOffset = (data[partPointer + 5] & 0xFF) << 2;
                int srcX = (paletteData[paletteOffset++] & 0xFF) << 1;
                int srcY = (paletteData[paletteOffset++] & 0xFF) << 1;
                int frameWidth = (paletteData[paletteOffset++] & 0xFF) << 1;
                int frameHeight = (paletteData[paletteOffset] & 0xFF) << 1;

                // Part bits 0x10 and 0x20 become transform bits 2 and 1, and mode is XORed in, so
                // a part bit and the same mode bit cancel each other.
                int rotation = 0;
                if ((partFlags & 0x10) != 0) rotation |= 2;
                if ((partFlags & 0x20) != 0) rotation |= 1;

                rotation ^= mode;

                int drawX = x;
                int drawY = y;

                // Without transform every part is drawn at (x, y); with it, the part's unsigned
                // offsets apply, negated by part bits 1 and 2.
                if (transform) {
                    int offsetX = data[partPointer + 3] & 0xFF;
                    int offsetY = data[partPointer + 4] & 0xFF;
                    if ((partFlags & 1) != 0) offsetX = -offsetX;
                    if ((partFlags & 2) != 0) offsetY = -offsetY;

                    // With mode bit 2 the horizontal offset is applied the other way and the
                    // part's width is subtracted as well, so its right edge sits where its left
                    // edge would: offset 10, width 24 from x 100 draws at 66. Mode bit 1 does the
                    // same vertically.
                    if ((mode & 2) != 0) {
                        drawX -= offsetX + frameWidth;
                    } else {
                        drawX += offsetX;
                    }

                    if ((mode & 1) != 0) {
                        drawY -= offsetY + frameHeight;
                    } else {
                        drawY += offsetY;
                    }
                }

                Draw.drawRegion(graphics, frameSet, drawX, drawY, Graphics.TOP | Graphics.LEFT, srcX, srcY, frameWidth, frameHeight, rotation);

                int mirrorX = 0;
                int mirrorY = 0;
                int width = frameWidth;
                int height = frameHeight;

                // Part bit 0x40 draws a second copy beside the first with transform bit 2 flipped;
                // the side comes from part bit 0x10 and mode bit 2, and the width counted for the
                // bounds doubles.
                if ((partFlags & 0x40) != 0) {
                    if ((mode & 2) != 0) {
                        mirrorX = (partFlags & 0x10) != 0 ? frameWidth : -frameWidth;
                    } else {
                        mirrorX = (partFlags & 0x10) != 0 ? -frameWidth : frameWidth;
                    }
                    width <<= 1;
                    Draw.drawRegion(graphics, frameSet, drawX + mirrorX, drawY, Graphics.TOP | Graphics.LEFT, srcX, srcY, frameWidth, frameHeight, rotation ^ 2);
                }

                // Part bit 0x80 does the same vertically, choosing the side from part bit 0x20 and
                // mode bit 1 and flipping transform bit 1.
                if ((partFlags & 0x80) != 0) {
                    if ((mode & 1) != 0) {
                        mirrorY = (partFlags & 0x20) != 0 ? frameHeight : -frameHeight;
                    } else {
                        mirrorY = (partFlags & 0x20) != 0 ? -frameHeight : frameHeight;
                    }
                    height <<= 1;
                    Draw.drawRegion(graphics, frameSet, drawX, drawY + mirrorY, Graphics.TOP | Graphics.LEFT, srcX, srcY, frameWidth, frameHeight, rotation ^ 1);
                }

                // With both bits set, a fourth copy fills the diagonal corner with both transform
                // bits flipped.
                if ((partFlags & 0xC0) == 0xC0) {
                    Draw.drawRegion(graphics, frameSet, drawX + mirrorX, drawY + mirrorY, Graphics.TOP | Graphics.LEFT, srcX, srcY, frameWidth, frameHeight, rotation ^ 3);
                }

                // When a copy went left or up, the part's box starts at that copy, so the bounds
                // cover every copy drawn.
                if (mirrorX < 0) drawX += mirrorX;
                if (mirrorY < 0) drawY += mirrorY;

                if (drawX < minX) minX = drawX;
                if (drawY < minY) minY = drawY;
                if (drawX + width > boundsWidth) boundsWidth = drawX + width;
                if (drawY + height > boundsHeight) boundsHeight = drawY + height;
            }
            // Parts skipped by the layer mask still advance by the 7-byte stride.
            partPointer += 7;
        }

        boundsWidth -= minX;
        boundsHeight -= minY;
        return lastFrame;
    }

    /**
     * Successive swaps carry the first element to the end and shift the rest down one: {1, 2, 3}
     * becomes {2, 3, 1}. Arrays of length 0 or 1 are left as they are.
     */
    public static void rotateForward(short[] array) {
        for (int i = 0; i < array.length - 1; i++) {
            short temp = array[i];
            array[i] = array[i + 1];
            array[i + 1] = temp;
        }
    }

    /**
     * Successive swaps from the end carry the last element to the front: {1, 2, 3} becomes {3, 1,
     * 2}.
     */
    public static void rotateBackward(short[] array) {
        for (int i = array.length - 1; i > 0; i--) {
            short temp = array[i];
            array[i] = array[i - 1];
            array[i - 1] = temp;
        }
    }

    /**
     * Little-endian: the bytes 01 02 03 04 read as 0x04030201. Every byte is masked to 0-255, so
     * adding is the same as OR-ing.
     */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset + 3] & 0xFF) << 24)
                + ((data[offset + 2] & 0xFF) << 16)
                + ((data[offset + 1] & 0xFF) << 8)
                + (data[offset] & 0xFF);
    }

    /**
     * Little-endian, and the cast keeps the sign: the bytes FF FF read as -1.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset + 1] & 0xFF) << 8) + (data[offset] & 0xFF));
    }

    /**
     * Inverse of readInt, writing the least significant byte first.
     */
    public static void writeInt(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) (value >> 24 & 255);
        data[offset + 2] = (byte) (value >> 16 & 255);
        data[offset + 1] = (byte) (value >> 8 & 255);
        data[offset + 0] = (byte) (value & 255);
    }

    /**
     * Inverse of readShort, low byte first.
     */
    public static void writeShort(byte[] data, int offset, short value) {
        data[offset + 1] = (byte) (value >> 8 & 255);
        data[offset + 0] = (byte) (value & 255);
    }

    /**
     * Treats the bytes from base as a bit grid of stride bits per row, most significant bit first
     * in each byte. Row 1, column 3 with stride 10 is bit 13, which is byte base + 1 with mask
     * 0x04.
     */
    public static boolean getBit(byte[] data, int row, int column, int stride, int base) {
        int bitIndex = (row * stride) + column;
        return (data[base + (bitIndex >> 3)] & (1 << (7 - (bitIndex % 8)))) != 0;
    }

    /**
     * Same addressing as getBit; ORs the bit in and leaves the others unchanged.
     */
    public static void setBit(byte[] data, int row, int column, int stride, int base) {
        int bitIndex = (row * stride) + column;
        data[base + (bitIndex >> 3)] = (byte) (data[base + (bitIndex >> 3)] | (1 << (7 - (bitIndex % 8))));
    }

    /**
     * Same addressing as getBit; masks the bit out and leaves the others unchanged.
     */
    public static void clearBit(byte[] data, int row, int column, int stride, int base) {
        int bitIndex = (row * stride) + column;
        data[base + (bitIndex >> 3)] = (byte) (data[base + (bitIndex >> 3)] & (~(1 << (7 - (bitIndex % 8)))));
    }

    /**
     * Three parallel arrays of one size: the key (-1 when free), the loaded object and its
     * reference count. A slot number from loadCached addresses all three, and drawAnimation reads
     * cacheObjects by such numbers.
     */
    public static int[] cacheKeys = null;
    public static int[] refCounts = null;
    public static Object[] cacheObjects = null;

    /**
     * Must run before any cache call, since findCached and findFreeSlot walk the arrays. Calling
     * it again replaces every slot without passing earlier frames to Draw.releaseFrames.
     */
    public static void initCache(int size) {
        cacheKeys = new int[size];
        cacheObjects = new Object[size];
        refCounts = new int[size];
        for (int i = 0; i < size; i++) {
            cacheKeys[i] = -1;
            cacheObjects[i] = null;
            refCounts[i] = 0;
        }
    }

    /**
     * Drops the three arrays; frames still held are not passed to Draw.releaseFrames, and any
     * later cache call needs initCache first.
     */
    public static void clearCache() {
        cacheKeys = null;
        refCounts = null;
        if (cacheObjects != null) {
            for (int i = 0; i < cacheObjects.length; i++) {
                cacheObjects[i] = null;
            }
        }
        cacheObjects = null;
    }

    // Cache key: palette id in the high 16 bits (when given), resource id in the low 16 bits.
    public static int findCached(int id, int paletteId, int type) {
        int key;
        if (paletteId < 0) {
            key = (id & 0xFFFF);
        } else {
            key = (paletteId << 16) + (id & 0xFFFF);
        }

        // A key that matches a slot whose object has been set to null is passed over.
        for (int idx = 0; idx < cacheKeys.length; idx++) {
            if (cacheKeys[idx] == key && cacheObjects[idx] != null) {
                refCounts[idx]++;
                return idx;
            }
        }
        return -1;
    }

    /**
     * Returns the slot of a cached or newly loaded resource with its count raised by one. type
     * picks how it is loaded: 0 frames, 5 a palette, 1 frames recolored with paletteId, 4 an open
     * chunk, and 3 animation data whose table is resolved into further slots.
     */
    public static int loadCached(int id, int paletteId, int type) {
        int idx = findCached(id, paletteId, type);
        if (idx != -1) {
            return idx;
        }

        // findFreeSlot gives -1 when every slot is taken, and the stores below then throw
        // ArrayIndexOutOfBoundsException.
        int cacheIdx = findFreeSlot();
        int key;
        if (paletteId < 0) {
            key = (id & 0xFFFF);
        } else {
            key = (paletteId << 16) + (id & 0xFFFF);
        }

        switch (type) {
            case 0: {
                cacheObjects[cacheIdx] = Draw.loadFrames(id, 0);
                break;
            }

            case 5: {
                cacheObjects[cacheIdx] = loadPalette(id);
                break;
            }

            // The plain frames serve only as the source of the recolored copy and are released
            // once that copy exists.
            case 1: {
                Frames frames = Draw.loadFrames(id, 0);
                byte[] palette = loadPalette(paletteId);
                cacheObjects[cacheIdx] = Draw.recolor(frames, palette, -1);
                Draw.releaseFrames(frames);
                break;
            }

            case 4: {
                cacheObjects[cacheIdx] = Draw.openChunk(id);
                break;
            }

            // Type 3 keys and counts its own slot before resolving the table and returns early, so
            // it skips the shared bookkeeping after the switch.
            case 3: {
                Chunk chunk = Draw.openChunk(id);
                byte[] data = Draw.readBytes(chunk, Draw.chunkLength(chunk));
                // Drops the chunk's reference to its data once the bytes have been read out.
                chunk.data = null;
                cacheObjects[cacheIdx] = data;
                cacheKeys[cacheIdx] = key;
                refCounts[cacheIdx]++;

                // Replace the stored resource ids with cache slot indices.
                int frameCount = data[0] & 0xFF;
                // Header layout: byte 0 holds n, followed by n byte pairs. In each pair, the first
                // byte's low 7 bits plus 7 give a frames resource id, and bit 7 asks for
                // recoloring with paletteId. The second byte plus 78 gives a raw byte resource id.
                // Both bytes are overwritten in place with cache slot indices, and drawAnimation
                // and releaseCached rely on those indices.
                for (int i = 1; i < 1 + (frameCount * 2); i += 2) {
                    int frameType = 7 + (data[i] & 0x7F);
                    int frameIdx;

                    if ((data[i] & 0x80) != 0) {
                        // Each lookup that hits raises that slot's count, and each new load below
                        // starts at one; releaseCached type 3 drops one per table entry in return.
                        frameIdx = findCached(frameType, paletteId, 1);
                    } else {
                        frameIdx = findCached(frameType, -1, 0);
                    }
                    if (frameIdx == -1) {
                        int frameCacheIdx = findFreeSlot();
                        Frames frames = Draw.loadFrames(frameType, 0);

                        // When recoloring is asked for but paletteId is -1, the frames stay as
                        // loaded and are keyed by resource id alone, like a type 0 entry.
                        if (((data[i] & 0x80) != 0) && paletteId != -1) {
                            byte[] palette = loadPalette(paletteId);
                            cacheObjects[frameCacheIdx] = Draw.recolor(frames, palette, -1);
                            Draw.releaseFrames(frames);
                        } else {
                            cacheObjects[frameCacheIdx] = frames;
                        }

                        cacheKeys[frameCacheIdx] = (paletteId < 0) ? (frameType & 0xFFFF) : (paletteId << 16) + (frameType & 0xFFFF);
                        data[i] = (byte) frameCacheIdx;
                        refCounts[frameCacheIdx]++;
                    } else {
                        data[i] = (byte) frameIdx;
                    }
                }

                // A second pass turns the other byte of each pair into the slot of a raw byte
                // array, keyed by resource id alone.
                for (int i = 1; i < 1 + (frameCount * 2); i += 2) {
                    int colorId = 78 + (data[i + 1] & 0xFF);
                    int colorIdx = findCached(colorId, -1, 2);

                    if (colorIdx == -1) {
                        int colorCacheIdx = findFreeSlot();
                        cacheObjects[colorCacheIdx] = loadRawBytes(colorId);
                        cacheKeys[colorCacheIdx] = colorId & 0xFFFF;
                        data[i + 1] = (byte) colorCacheIdx;
                        refCounts[colorCacheIdx]++;
                    } else {
                        data[i + 1] = (byte) colorIdx;
                    }
                }
                return cacheIdx;
            }

            // Type 2 entries are created only by type 3 loads; one that is already cached was
            // returned above, and one that is not gives -1.
            case 2:
            default: {
                return -1;
            }
        }

        // Shared bookkeeping for types 0, 1, 4 and 5: the new slot gets its key and a count of
        // one.
        cacheKeys[cacheIdx] = key;
        refCounts[cacheIdx]++;
        return cacheIdx;
    }

    public static Object getResource(int index) {
        return cacheObjects[index];
    }

    /**
     * Drops one reference and returns true only when the count reaches zero and the slot is
     * emptied. A negative index, as from a failed loadCached, is ignored. type must match how the
     * slot was loaded, since it decides how the object is cast and freed.
     */
    public static boolean releaseCached(int index, int type) {
        if (index < 0) {
            return false;
        }
        // A count already at zero is left alone and reports false.
        if (refCounts[index] - 1 >= 0) {
            refCounts[index] = refCounts[index] - 1;
            if (refCounts[index] == 0) {
                switch (type) {
                    case 0:
                    case 1:
                        Draw.releaseFrames((Frames) cacheObjects[index]);
                        break;

                    case 2:
                    default:
                        break;

                    // Type 3 also drops the reference each table entry holds; a sub-slot reaching
                    // zero is emptied, after Draw.releaseFrames for the frames ones.
                    case 3: {
                        byte[] data = (byte[]) cacheObjects[index];
                        int frameCount = data[0] & 0xFF;

                        for (int entry = 1; entry < 1 + (2 * frameCount); entry += 2) {
                            byte frameIdx = data[entry];
                            if (refCounts[frameIdx] - 1 >= 0) {
                                refCounts[frameIdx] = refCounts[frameIdx] - 1;
                                if (refCounts[frameIdx] == 0) {
                                    Draw.releaseFrames((Frames) cacheObjects[frameIdx]);
                                    cacheKeys[frameIdx] = -1;
                                    cacheObjects[frameIdx] = null;
                                }
                            }
                            byte colorIdx = data[entry + 1];
                            if (refCounts[colorIdx] - 1 < 0) {
                                continue;
                            }
                            refCounts[colorIdx] = refCounts[colorIdx] - 1;
                            if (refCounts[colorIdx] == 0) {
                                cacheKeys[colorIdx] = -1;
                                cacheObjects[colorIdx] = null;
                            }
                        }
                        break;
                    }

                    // A chunk only loses its data; no Draw call is made for it.
                    case 4: {
                        Chunk chunk = (Chunk) cacheObjects[index];
                        chunk.data = null;
                        break;
                    }
                }

                // Clearing both key and object makes the slot visible to findFreeSlot again.
                cacheKeys[index] = -1;
                cacheObjects[index] = null;
                return true;
            }
        }
        return false;
    }

    /**
     * A slot is free only when both its key is -1 and its object is null; -1 is returned when none
     * is.
     */
    public static int findFreeSlot() {
        for (int i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == -1 && cacheObjects[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * After Draw.skipHeader the chunk holds a 4-byte little-endian length followed by that many
     * bytes; Java evaluates the four position++ reads left to right, so the first byte is the
     * least significant.
     */
    public static byte[] loadBytes(int id) {
        Chunk chunk = Draw.openChunk(id);
        Draw.skipHeader(chunk);
        byte[] bytes = Draw.readBytes(chunk, (chunk.data[chunk.position++] & 255) + ((chunk.data[chunk.position++] & 255) << 8)
                + ((chunk.data[chunk.position++] & 255) << 16) + ((chunk.data[chunk.position++] & 255) << 24));
        chunk.data = null;
        return bytes;
    }

    /**
     * Same length prefix as loadBytes, then two bytes per value, low byte first.
     */
    public static short[] loadShorts(int id) {
        Chunk chunk = Draw.openChunk(id);
        Draw.skipHeader(chunk);
        int length = (chunk.data[chunk.position++] & 255) + ((chunk.data[chunk.position++] & 255) << 8)
                + ((chunk.data[chunk.position++] & 255) << 16) + ((chunk.data[chunk.position++] & 255) << 24);
        short[] shorts = new short[length];

        for (int index = 0; index < length; index++) {
            // The compound += casts back to short, so the result is the signed 16-bit value: bytes
            // FF FF give -1.
            shorts[index] = (short) (chunk.data[chunk.position++] & 255);
            shorts[index] += (short) ((chunk.data[chunk.position++] & 255) << 8);
        }

        chunk.data = null;
        return shorts;
    }

    /**
     * Same length prefix, then four bytes per value in the byte order readInt uses.
     */
    public static int[] loadInts(int id) {
        Chunk chunk = Draw.openChunk(id);
        Draw.skipHeader(chunk);
        int length = (chunk.data[chunk.position++] & 255) + ((chunk.data[chunk.position++] & 255) << 8)
                + ((chunk.data[chunk.position++] & 255) << 16) + ((chunk.data[chunk.position++] & 255) << 24);
        int[] ints = new int[length];

        for (int index = 0; index < length; index++) {
            ints[index] = chunk.data[chunk.position++] & 255;
            ints[index] += (chunk.data[chunk.position++] & 255) << 8;
            ints[index] += (chunk.data[chunk.position++] & 255) << 16;
            ints[index] += (chunk.data[chunk.position++] & 255) << 24;
        }

        chunk.data = null;
        return ints;
    }

    // Reads 16 RGB triplets; the first entry is stored without its top byte.
    public static byte[] loadPalette(int id) {
        // The 48 bytes read are 16 entries of three bytes, passed to Draw.packColor in file order
        // before Draw.setPaletteEntry stores them at their index.
        Chunk chunk = Draw.openChunk(id);
        Draw.skipHeader(chunk);
        byte[] data = Draw.readBytes(chunk, 48);
        byte[] palette = new byte[48];
        Draw.setPaletteEntry(palette, 0, (Draw.packColor(data[0] & 255, data[1] & 255, data[2] & 255)) & 16777215);
        for (int i = 1; i < 16; i++) {
            Draw.setPaletteEntry(palette, i, Draw.packColor(data[i * 3] & 255, data[(i * 3) + 1] & 255, data[(i * 3) + 2] & 255));
        }
        chunk.data = null;
        return palette;
    }

    /**
     * Steps past a fixed 7-byte prefix, then reads the rest of the chunk, so the result is 7 bytes
     * shorter than Draw.chunkLength.
     */
    public static byte[] loadRawBytes(int id) {
        Chunk chunk = Draw.openChunk(id);
        for (int skip = 0; skip < 7; skip++) {
            chunk.position++;
        }
        byte[] bytes = Draw.readBytes(chunk, Draw.chunkLength(chunk) - 7);
        chunk.data = null;
        return bytes;
    }

    /**
     * Skips byte 0 and widens the next count - 1 bytes to chars as unsigned values into indices 0
     * to count - 2; the remaining entries stay 0, and splitLines stops at the first 0.
     */
    public static char[] decodeChars(byte[] buffer, int count) {
        int pos = 1;
        char[] chars = new char[count + 1];
        for (int j = 0; j < count - 1; j++) {
            chars[j] = (char) (buffer[pos++] & 255);
        }
        chars[count] = 0;
        return chars;
    }

    // Each layer uses 22 consecutive ints in layerData.
    public static int[] layerData;
    public static TileLayer[] tileLayers;
    public static Frames[] layerImages;
    public static int layerCount;
    public static int introDialog;
    public static int musicTrack;
    /**
     * mapBytes holds the whole map file between loadMap calls; null means no load is in progress
     * and the next call starts a new one.
     */
    public static byte[] mapBytes;
    public static int readPosition;
    /**
     * scrollX and scrollY are added to every layer's screen position by drawLayer and the
     * map-to-screen helpers.
     */
    public static int scrollX;
    public static int scrollY;
    public static int borderStyle;
    public static int cellSpacing;
    public static byte[] tempBuffer;
    public static int entryCount;
    public static short[] mapObjects;
    /**
     * Results of countMatches, reset to -1 at its start so -1 means no match.
     */
    public static int matchA;
    public static int matchB;
    public static int matchC;
    public static byte[] tempBytes2;
    public static int hoverIndex;
    /**
     * loadMap sets borderColor from borderIndex of each layer's palette, so the last layer loaded
     * decides it.
     */
    public static int borderColor;
    /**
     * Ten chars, filled by drawNumber in reverse digit order and read back from the end by
     * setTextParam.
     */
    public static char[] digitBuffer;
    public static Frames cursorImage;
    /**
     * The current text and its line table; setText and updateMenu swap them, so every text helper
     * works on whatever pair was set last.
     */
    public static char[] textChars;
    public static int[] lineInfo;
    public static int drawnCount;
    /**
     * drawTextRun skips glyphs once drawnCount reaches a nonzero clipLimit and then sets clipped;
     * drawTextRows sets clipLimit from revealCount and resets both when done.
     */
    public static int clipLimit;
    public static boolean clipped;
    public static int textBankIndex;
    public static Frames[] fontImages;
    public static Object[] fontData;
    /**
     * Message box states used here: 30 loads the text and moves to 31, 32 moves to 34, 34 shows
     * pages, 33 acts on pendingAction, 35 closes, and 36 is set for pendingAction 5.
     */
    public static int menuState;
    public static int menuFlags;
    public static int menuTextId;
    public static int menuIndex;
    /**
     * Packs the choice page: total in the low byte, link position in the next byte, the selected
     * option in bits 16 to 23, and bit 24 marks a subpage entered through pendingAction 3 or 4.
     */
    public static int cursorPos;
    public static int menuRow;
    public static int lineCount;
    public static int currentLink;
    public static int previousLink;
    /**
     * When nonzero, drawTextRows draws only the lines whose bit is set; the others are passed
     * over.
     */
    public static int hiddenLineMask;
    /**
     * Read by updateMenu in state 33: 1 closes, 2 moves to the next choice, 3 and 4 open a
     * subpage, 5 goes to state 36, and 0 waits.
     */
    public static int pendingAction;
    public static int menuWidth;
    public static int menuHeight;
    public static int lineHeight;
    public static int fontId;
    public static int iconFontId;
    public static int cursorMask;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Glyph budget for the gradual reveal; drawMessage adds 2 per drawn frame, and 0 means the
     * whole page is shown.
     */
    public static int revealCount;
    public static char[] savedChars;
    public static int[] savedLines;

    /**
     * Drops references only; unlike releaseLayers, it calls neither Draw.releaseFrames nor
     * releaseLayer.
     */
    public static void resetAll() {
        layerData = null;
        tileLayers = null;
        layerImages = null;
        mapBytes = null;
        mapObjects = null;
        tempBytes2 = null;
        tempBuffer = null;
        layerCount = 0;
        entryCount = 0;
        readPosition = 0;
        matchA = -1;
        matchB = -1;
        matchC = -1;
        introDialog = -1;
        musicTrack = -1;
    }

    public static void resetLayers() {
        releaseLayers();
    }

    /**
     * Releases every layer's images through Draw and every tile layer, then drops all map state.
     * loadMap calls this when a tile parse fails, which also removes layers already loaded.
     */
    public static void releaseLayers() {
        mapObjects = null;
        entryCount = 0;
        mapBytes = null;
        tempBytes2 = null;
        tempBuffer = null;

        if (layerImages != null) {
            // Image slots come in pairs per layer: base image, then alternate.
            for (int i = 0; i < layerImages.length; i += 2) {
                for (int j = 0; j < 2; j++) {
                    Draw.releaseFrames(layerImages[i + j]);
                    layerImages[i + j] = null;
                }
            }
            layerImages = null;
        }

        if (tileLayers != null) {
            for (int i = 0; i < tileLayers.length; i++) {
                if (tileLayers[i] != null) {
                    Draw.releaseLayer(tileLayers[i]);
                }
                tileLayers[i] = null;
            }
            tileLayers = null;
        }

        layerData = null;
        layerCount = 0;
    }

    /**
     * Stores offsetX and offsetY in layer ints 12 and 13, and ints 8 and 9 become the map's pixel
     * size (ints 4 and 5, from parseTiles) minus them; centerCamera clamps the camera to 8 and 9.
     * A 320-pixel-wide map with offsetX 176 gives 144.
     */
    public static void setLayerView(int layerIndex, int offsetX, int offsetY, boolean clamp) {
        int baseIndex = 22 * layerIndex;

        // With clamp, values above the map size are cut to it, so ints 8 and 9 do not go below 0.
        if (clamp) {
            if (offsetX > layerData[baseIndex + 4]) {
                offsetX = layerData[baseIndex + 4];
            }
            if (offsetY > layerData[baseIndex + 5]) {
                offsetY = layerData[baseIndex + 5];
            }
        }

        layerData[baseIndex + 12] = offsetX;
        layerData[baseIndex + 13] = offsetY;
        layerData[baseIndex + 8] = layerData[baseIndex + 4] - layerData[baseIndex + 12];
        layerData[baseIndex + 9] = layerData[baseIndex + 5] - layerData[baseIndex + 13];
    }

    public static void getLayerView(int layerIndex, int[] offsets) {
        int baseIndex = 22 * layerIndex;
        offsets[0] = layerData[baseIndex + 12];
        offsets[1] = layerData[baseIndex + 13];
    }

    /**
     * Stores the camera's top-left in layer ints 10 and 11 and hands it, with ints 12 and 13, to
     * Draw.setView. Without useOffset, (x, y) is the point to center on and half of ints 12 and 13
     * is subtracted: x 200 with 176 in int 12 gives 112.
     */
    public static int centerCamera(int layerIndex, int x, int y, boolean useOffset, boolean clamp) {
        int baseIndex = layerIndex * 22;
        int clampFlags = 0;

        layerData[baseIndex + 10] = x;
        layerData[baseIndex + 11] = y;

        if (!useOffset) {
            layerData[baseIndex + 10] -= layerData[baseIndex + 12] >> 1;
            layerData[baseIndex + 11] -= layerData[baseIndex + 13] >> 1;
        }

        // Clamping keeps the corner between 0 and the limits from setLayerView; the result reports
        // the edges hit, 4 left, 8 right, 1 top and 2 bottom, and is 0 without clamp or when
        // nothing was cut.
        if (clamp) {
            if (layerData[baseIndex + 10] < 0) {
                layerData[baseIndex + 10] = 0;
                clampFlags |= 4;
            } else if (layerData[baseIndex + 10] > layerData[baseIndex + 8]) {
                layerData[baseIndex + 10] = layerData[baseIndex + 8];
                clampFlags |= 8;
            }

            if (layerData[baseIndex + 11] < 0) {
                layerData[baseIndex + 11] = 0;
                clampFlags |= 1;
            } else if (layerData[baseIndex + 11] > layerData[baseIndex + 9]) {
                layerData[baseIndex + 11] = layerData[baseIndex + 9];
                clampFlags |= 2;
            }
        }

        Draw.setView(
                tileLayers[layerIndex],
                layerData[baseIndex + 10],
                layerData[baseIndex + 11],
                layerData[baseIndex + 12],
                layerData[baseIndex + 13]
        );

        return clampFlags;
    }

    /**
     * The screen position adds the panel origin, the global scroll and the layer's stored offset
     * (ints 19 and 20) before Draw.paintLayer.
     */
    public static void drawLayer(int layerIndex, Graphics graphics, int x, int y, boolean centered) {
        int baseIndex = layerIndex * 22;

        // With centered, x and y become half the difference from ints 12 and 13, which centers the
        // layer in an area that size: x 176 against 144 gives 16.
        if (centered) {
            x = (x - layerData[baseIndex + 12]) >> 1;
            y = (y - layerData[baseIndex + 13]) >> 1;
        }

        x += originX + scrollX + layerData[baseIndex + 19];
        y += originY + scrollY + layerData[baseIndex + 20];

        Draw.paintLayer(tileLayers[layerIndex], graphics, x, y);
    }

    /**
     * Map x to screen x: adds scroll and the layer offset and subtracts the camera's left edge;
     * the panel origin is not included. mapToScreenY does the same vertically.
     */
    public static int mapToScreenX(int layerIndex, int x) {
        return scrollX + layerData[22 * layerIndex + 19] + x - layerData[22 * layerIndex + 10];
    }

    public static int mapToScreenY(int layerIndex, int y) {
        return scrollY + layerData[22 * layerIndex + 20] + y - layerData[22 * layerIndex + 11];
    }

    /**
     * Same conversion for fixed-point values with 8 fractional bits: the shift binds after the
     * additions, so the whole sum is shifted back, and fractions are dropped. x 0x1280 with camera
     * 10 and no scroll or offset gives 0x800.
     */
    public static int toScreenX(int layerIndex, int x) {
        return scrollX + layerData[22 * layerIndex + 19] + (x >> 8) - layerData[22 * layerIndex + 10] << 8;
    }

    public static int toScreenY(int layerIndex, int y) {
        return scrollY + layerData[22 * layerIndex + 20] + (y >> 8) - layerData[22 * layerIndex + 11] << 8;
    }

    // Loads one record per call; readPosition keeps the layer number (high 16 bits) and byte offset (low 16 bits).
    public static boolean loadMap(int mapId, int matrixFileIndex, int paletteOverride, int transparentIndex, int borderIndex) {
        // Each call handles one chunk and returns true while more remain. It returns false for a
        // missing file, a wrong magic number, a zero layer count, a failed tile parse or the end
        // chunk; the end chunk also calls Draw.setLoadState(2). readPosition keeps only 16 bits of
        // offset, so files longer than 65535 bytes cannot be resumed.
        int pos = -1;
        boolean recolored = false;
        int layer;
        int paletteId;

        // A fresh load reads the file and parses its header; otherwise the saved layer number and
        // byte offset resume where the last call stopped.
        if (mapBytes == null) {
            introDialog = -1;
            musicTrack = -1;

            Chunk chunk = Draw.openChunk(mapId);
            if (chunk == null) {
                return false;
            }

            mapBytes = Draw.readBytes(chunk, Draw.chunkLength(chunk));
            chunk.data = null;

            layer = 0;
            pos = 0;
            readPosition = 0;

            // The file opens with a magic int checked below and a second int that is stepped over.
            int magic = readInt(mapBytes, pos);
            pos += 4;
            readInt(mapBytes, pos);
            pos += 4;

            if (magic != 1280920903) {
                mapBytes = null;
                return false;
            }

            // Header flag bit 1 adds a 2-byte intro dialog id and bit 2 a music track byte; each
            // stays -1 when its bit is clear.
            int flags = mapBytes[pos++] & 255;
            layerCount = mapBytes[pos++] & 255;

            if ((flags & 1) != 0) {
                introDialog = readShort(mapBytes, pos);
                pos += 2;
            }

            if ((flags & 2) != 0) {
                musicTrack = mapBytes[pos++] & 255;
            }

            if (layerCount == 0) {
                mapBytes = null;
                return false;
            }

            // Each layer gets one tile layer, two image slots and 22 ints. The second image slot
            // holds a recolored copy only when the layer's flag bit 2 is set.
            tileLayers = new TileLayer[layerCount];
            layerImages = new Frames[layerCount * 2];
            layerData = new int[layerCount * 22];
        } else {
            pos = readPosition & 65535;
            layer = readPosition >> 16;
        }

        // Each chunk starts with a 4-byte id and a 4-byte length; the length is added to the
        // chunk's own start, so it covers the 8-byte head too.
        int chunkId = readInt(mapBytes, pos);
        if (chunkId == 1162757152) {
            mapBytes = null;
            Draw.setLoadState(2);
            return false;
        }

        // Unknown chunks are skipped and still count as progress, returning true.
        if (chunkId != 1279351122) {
            int dataLength = readInt(mapBytes, pos + 4);
            pos += dataLength;
            readPosition = layer << 16 | pos & 65535;
            return true;
        }

        // A record chunk: after the 8-byte head come a palette flags byte, a 2-byte tile file id
        // and an image id byte.
        int endIndex = pos + readInt(mapBytes, pos + 4);
        pos += 8;

        byte[] palette = null;
        int paletteFlags = mapBytes[pos++] & 255;
        int tileFile = readShort(mapBytes, pos);
        pos += 2;
        int imageId = mapBytes[pos++] & 255;

        // frames is stored as the layer's image unless a palette applies, in which case a
        // recolored copy is stored instead.
        Frames frames = Draw.loadFrames(imageId, 0);

        // Without palette bit 0 and without an override palette, the loaded frames are used as
        // they are. Otherwise a 16-bit palette id follows when bit 0 is set. paletteOverride
        // overrides that id, but the id is still skipped so the following fields stay aligned.
        if ((paletteFlags & 1) == 0 && paletteOverride == -1) {
            layerImages[layer * 2] = frames;
            borderColor = Draw.paletteColor(Draw.getPalette(layerImages[layer * 2]), borderIndex);
        } else {
            if (paletteOverride != -1) {
                paletteId = paletteOverride;
            } else {
                paletteId = readShort(mapBytes, pos);
            }

            if ((paletteFlags & 1) != 0) {
                pos += 2;
            }

            palette = loadPalette(paletteId);
            layerImages[layer * 2] = Draw.recolor(frames, palette, -1);
            recolored = true;

            borderColor = Draw.paletteColor(palette, borderIndex);
        }

        // Signed 16-bit screen origin of the layer, used by drawLayer and mapToScreenX/Y; a
        // stored 0xFFFF reads as -1.
        layerData[layer * 22 + 19] = readShort(mapBytes, pos);
        pos += 2;
        layerData[layer * 22 + 20] = readShort(mapBytes, pos);
        pos += 2;
        // Layer int 21 takes one more unsigned byte from the record.
        layerData[layer * 22 + 21] = mapBytes[pos++] & 255;

        // A failed parse releases every layer loaded so far, not just this one.
        if (!parseTiles(layer, tileFile, layerImages[layer * 2], matrixFileIndex)) {
            releaseLayers();
            mapBytes = null;
            return false;
        }

        // The alternate image must be built from frames before frames is released below.
        // frames is released only when a recolored copy was made, because otherwise it is the
        // stored image itself.
        if ((layerData[layer * 22 + 0] & 2) != 0) {
            if (palette == null) {
                palette = Draw.loadPalette(frames.resourceId);
            }
            layerImages[layer * 2 + 1] = Draw.recolor(frames, palette, transparentIndex);
        }

        if (recolored) {
            Draw.releaseFrames(frames);
        }

        // Layer int 17 keeps the image id the layer was built from.
        layerData[layer * 22 + 17] = imageId;

        // Sub-chunks run up to endIndex. Entry tables are parsed and everything else is skipped by
        // length. mapObjects and entryCount are single globals, so only the last entry table parsed
        // survives.
        while (pos < endIndex) {
            if (readInt(mapBytes, pos) == 1515146821) {
                pos = parseEntries(layer, mapBytes, pos);
            } else if (readInt(mapBytes, pos) == 1346458696) {
                int length = readInt(mapBytes, pos + 4);
                pos += length;
            } else {
                int length = readInt(mapBytes, pos + 4);
                pos += length;
            }
        }

        // The layer number advances only after a record chunk; skipped chunks leave it unchanged.
        layer++;
        readPosition = layer << 16 | pos & 65535;
        return true;
    }

    /**
     * Reads a tile file, fills layer ints 1 to 7, 14, 16 and 18 and builds the tile layer; it
     * returns false only for a wrong magic. After the 8-byte head come columns, rows, bits per
     * flag entry, flags, tile width, tile height and bpp, then columns * rows tile index bytes,
     * then the flag bit stream.
     */
    public static boolean parseTiles(int layerIndex, int tileFile, Frames tileset, int paletteIndex) {
        int baseIndex = layerIndex * 22;

        Chunk chunk = Draw.openChunk(tileFile);
        byte[] tileData = Draw.readBytes(chunk, Draw.chunkLength(chunk));
        chunk.data = null;

        int offset = 0;
        if (readInt(tileData, offset) != 1347174745) {
            return false;
        }
        offset += 8;

        int columns = tileData[offset + 0] & 255;
        int rows = tileData[offset + 1] & 255;
        byte flagBits = tileData[offset + 2];
        int flags = tileData[offset + 3] & 255;
        int tw = tileData[offset + 4] & 255;
        int th = tileData[offset + 5] & 255;
        int bpp = tileData[offset + 6] & 255;
        offset += 7;

        layerData[baseIndex + 18] = bpp;

        // Flag bit 1 stores tile sizes as powers of two: a stored 4 means 16 pixels.
        if ((flags & 1) != 0) {
            tw = 1 << tw;
            th = 1 << th;
        }

        layerData[baseIndex + 1] = columns;
        layerData[baseIndex + 2] = rows;
        layerData[baseIndex + 6] = tw;
        layerData[baseIndex + 7] = th;
        layerData[baseIndex + 3] = columns * rows;
        layerData[baseIndex + 4] = columns * tw;
        layerData[baseIndex + 5] = rows * th;
        // Layer int 14 is tiles per row of the tileset image, from its first image's width: a
        // 128-pixel image with 16-pixel tiles gives 8.
        layerData[baseIndex + 14] = tileset.images[0].getWidth() / tw;
        layerData[baseIndex + 16] = 0;
        layerData[baseIndex + 10] = 0;
        layerData[baseIndex + 11] = 0;

        tileLayers[layerIndex] = new TileLayer(columns, rows, tileset, tw, th);

        int priorityMask;
        int skipMask;

        // With flag bit 4, the per-tile bits 1 and 2 carry orientation, so the priority and skip
        // tests move to bits 4 and 8; without flag bit 2 the skip test uses bit 1 instead.
        if ((flags & 4) != 0) {
            layerData[baseIndex + 0] |= 4;
            priorityMask = 4;
            skipMask = 8;
        } else {
            priorityMask = 1;
            skipMask = 2;
        }

        if ((flags & 2) != 0) {
            layerData[baseIndex + 0] |= 2;
        } else {
            skipMask = 1;
        }

        // Per-tile flag bits follow the tile index table.
        Draw.setBitSource(tileData);
        // The flag bit stream begins right after the columns * rows tile index bytes, and its position is
        // given in bits.
        Draw.setBitPosition((offset + (columns * rows)) << 3);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                // Stored indices are shifted by one, so a stored 0 becomes tile 1.
                int tileIndex = 1 + (tileData[offset++] & 255);
                int orientation = 0;

                // flagBits 0 means there is no per-tile stream, and every tile gets orientation 0.
                if (flagBits != 0) {
                    int bits = Draw.readBits(flagBits);

                    // With flag bit 8, a tile whose skip bit is set is not placed, so this loop
                    // leaves that cell unset.
                    if ((flags & 8) != 0 && (bits & skipMask) != 0) {
                        continue;
                    }

                    if ((flags & 4) != 0) {
                        if ((bits & 1) != 0) orientation |= 2;
                        if ((bits & 2) != 0) orientation |= 1;
                    }

                    // With flag bit 2, the priority bit adds 8 to the orientation passed to
                    // Draw.setTile.
                    if (((flags & 2) != 0) && (bits & priorityMask) != 0) {
                        orientation |= 8;
                    }
                }

                Draw.setTile(tileLayers[layerIndex], x, y, tileIndex, orientation, false);
            }
        }

        // Detaches tileData from Draw's bit reader once every cell has been read.
        Draw.setBitSource(null);
        return true;
    }

    public static int parseEntries(int layerIndex, byte[] data, int offset) {
        if (readInt(data, offset) != 1515146821) {
            return offset;
        }

        offset += 8;
        // The count is one unsigned byte, so a table holds at most 255 entries.
        entryCount = data[offset++] & 255;

        if (entryCount == 0) {
            return offset;
        }

        // Layer flag bit 1 marks that entries exist. With a count of 0, the offset after the
        // count byte is returned and the old mapObjects is kept.
        layerData[layerIndex * 22 + 0] |= 1;

        // Five shorts per entry: type and value, left, top, right, bottom.
        mapObjects = new short[entryCount * 5];
        int idx = 0;
        int count = 0;

        while (count < entryCount) {
            mapObjects[idx] = readShort(data, offset);
            offset += 2;

            // Positions and sizes are stored at half scale: a stored left of 30 and width 10 give
            // left 60 and right 80.
            mapObjects[idx + 1] = (short) (readShort(data, offset) << 1);
            offset += 2;

            mapObjects[idx + 2] = (short) (readShort(data, offset) << 1);
            offset += 2;

            mapObjects[idx + 3] = (short) (mapObjects[idx + 1] + ((data[offset++] & 255) << 1));
            mapObjects[idx + 4] = (short) (mapObjects[idx + 2] + ((data[offset++] & 255) << 1));

            count++;
            idx += 5;
        }

        return offset;
    }

    /**
     * Converts the query box from fixed point with 8 fractional bits to whole units and tests it
     * against each entry's box, inclusive on every edge. For types 0x4000, 0x6000 and 0xA000 only
     * the first overlapping entry is kept, and the result counts those found, 0 to 3.
     */
    public static int countMatches(int x1, int y1, int x2, int y2) {
        int left = x1 >> 8;
        int right = x2 >> 8;
        int top = y1 >> 8;
        int bottom = y2 >> 8;
        int index = 0;
        int count = 0;
        matchA = -1;
        matchB = -1;
        matchC = -1;
        int matches = 0;

        while (count < entryCount) {
            // The top three bits of the first short give the type; types 0, 0x2000, 0x8000 and
            // 0xE000 are never tested.
            int type = mapObjects[index] & 57344;

            if (type == 0 || type == 8192 || type == 57344 || type == 32768) {
                index += 5;
                count++;
                continue;
            }

            // The low 13 bits are the entry's value.
            int value = mapObjects[index++] & 8191;
            short minX = mapObjects[index++];
            short minY = mapObjects[index++];
            short maxX = mapObjects[index++];
            short maxY = mapObjects[index++];

            if (right < minX || bottom < minY || left > maxX || top > maxY) {
                count++;
                continue;
            }

            // Type 0x4000 (ignored when value bit 0x1000 is set) and 0xA000 store the entry number
            // in the high 16 bits and the value in the low; 0x6000 stores the value alone. Other
            // overlapping types count nothing.
            switch (type) {
                case 16384: {
                    if (matchA == -1 && (value & 4096) == 0) {
                        matchA = ((count & 65535) << 16) | (value & 65535);
                        matches++;
                    }
                    break;
                }
                case 24576: {
                    if (matchB == -1) {
                        matchB = value;
                        matches++;
                    }
                    break;
                }
                case 40960: {
                    if (matchC == -1) {
                        matchC = ((count << 16) | (value & 65535));
                        matches++;
                    }
                    break;
                }
            }

            count++;
        }

        return matches;
    }

    /**
     * Must run before loadFont and any text drawing; count is the number of font slots.
     */
    public static void initFont(int count) {
        fontImages = new Frames[count];
        fontData = new Object[count];
        digitBuffer = new char[10];
        clipLimit = 0;
        textBankIndex = 0;
    }

    public static void releaseFont() {
        releaseFontImages(-1);
        fontImages = null;
        fontData = null;
        digitBuffer = null;

        if (cursorImage != null) {
            Draw.releaseFrames(cursorImage);
            cursorImage = null;
        }

        clearTextBuffers();
    }

    /**
     * Font data starts with a 4-byte little-endian length, with no header skip, unlike loadBytes.
     * From the readers below: byte 1 is the cell width, byte 2 the cell height, byte 3 the cells
     * per image row, and from byte 4 each character code has two bytes, its cell index and its
     * advance width.
     */
    public static void loadFont(int index, int imageId, int dataId) {
        fontImages[index] = Draw.loadFrames(imageId, 0);
        Chunk chunk = Draw.openChunk(dataId);
        int length = chunk.data[chunk.position++] & 0xFF;
        length += (chunk.data[chunk.position++] & 0xFF) << 8;
        length += (chunk.data[chunk.position++] & 0xFF) << 16;
        length += (chunk.data[chunk.position++] & 0xFF) << 24;

        fontData[index] = Draw.readBytes(chunk, length);
        chunk.data = null;

        byte[] data = (byte[]) fontData[index];
        // Offsets 69 and 435 are 4 + c * 2 + 1 for character codes 32 and 215, so both get advance
        // width 5; drawChar and drawTextRun advance over these two without drawing them.
        data[69] = 5;
        data[435] = 5;
    }

    /**
     * index -1 releases every slot, and any other index only the matching one; the text buffers
     * are cleared either way.
     */
    public static void releaseFontImages(int index) {
        for (int i = 0; i < fontImages.length; i++) {
            if (index == -1 || index == i) {
                if (fontImages[i] != null) {
                    Draw.releaseFrames(fontImages[i]);
                    fontImages[i] = null;
                }
                fontData[i] = null;
            }
        }

        clearTextBuffers();
    }

    public static void clearTextBuffers() {
        textChars = null;
        lineInfo = null;
    }

    public static void setText(char[] chars, int[] lines) {
        textChars = chars;
        lineInfo = lines;
    }

    public static int loadText(int textId) {
        // Text chunks are numbered in banks of 37: bank 2, text 5 opens chunk 79.
        Chunk chunk = Draw.openChunk(textBankIndex * 37 + textId);
        byte[] buffer = Draw.readBytes(chunk, Draw.chunkLength(chunk));
        chunk.data = null;

        textChars = decodeChars(buffer, buffer.length);

        return splitLines();
    }

    // Each lineInfo entry holds the line length in the high 16 bits and its start offset in the low 16 bits.
    public static int splitLines() {
        lineInfo = null;

        if (textChars == null) {
            return 0;
        }

        // The first pass counts lines: each newline ends one, and the first 0 or the last char
        // ends the final one. Example: "ab\ncd" followed by 0 gives 2 lines, entries 2 << 16 | 0
        // and 2 << 16 | 3.
        int length = textChars.length;
        int idx = 0;
        int lineCount = 0;

        while (idx < length) {
            char c = textChars[idx++];

            if (c == 0 || idx >= length) {
                lineCount++;
                break;
            }

            if (c == '\n') {
                lineCount++;
            }
        }

        if (lineCount > 0) {
            lineInfo = new int[lineCount];
            int line = 0;
            idx = 0;

            // The second pass records each line's start and its length, which leaves out the char
            // that ended the line.
            lineInfo[line] = 0;

            while (idx < length) {
                char c = textChars[idx++];

                if (c == '\n' || c == 0 || idx >= length) {
                    lineInfo[line] = ((idx - lineInfo[line] - 1) << 16) | lineInfo[line];
                    line++;

                    if (line < lineCount) {
                        lineInfo[line] = idx;
                    }

                    if (c == 0) {
                        return lineCount;
                    }
                }
            }
        }

        return lineCount;
    }

    /**
     * Font byte 2, the cell height, read signed.
     */
    public static int lineHeight(int fontIndex) {
        return ((byte[]) fontData[fontIndex])[2];
    }

    /**
     * Sums each glyph's advance width minus 1, since glyphs overlap by a pixel: widths 6, 5 and 6
     * give 14. Zero-width chars add nothing. lineInfo must be set; a null textChars gives 0.
     */
    public static int textWidth(int fontIndex, int lineIndex) {
        if (textChars == null || lineIndex >= lineInfo.length) {
            return 0;
        }

        int charCount = lineInfo[lineIndex] >> 16;
        int offset = lineInfo[lineIndex] & 65535;
        byte[] fontBytes = (byte[]) fontData[fontIndex];
        int width = 0;

        for (int i = 0; i < charCount; i++) {
            int c = textChars[offset + i] & 255;

            switch (c) {
                // '@' and the char after it are a link marker; they add nothing, or take off 1
                // when cursorImage is set.
                case '@':
                    i++;

                    if (cursorImage != null) {
                        width--;
                    }
                    break;

                default:
                    int charWidth = fontBytes[4 + (c * 2) + 1];
                    if (charWidth != 0) {
                        width += charWidth - 1;
                    }
                    break;
            }
        }

        return width;
    }

    /**
     * Returns the x after the glyph, which is its advance width minus 1; offset and y are in panel
     * coordinates. With null graphics it only measures, which drawMenuItem and drawMessage use to
     * size icons.
     */
    public static int drawChar(Graphics graphics, char c, int offset, int y, int fontIndex, int maxWidth) {
        int charIdx = c & 255;
        byte[] fontBytes = (byte[]) fontData[fontIndex];
        int charWidth = fontBytes[4 + (charIdx * 2) + 1];

        // A zero-width char returns offset unchanged; maxWidth other than -1 centers the glyph in
        // a cell that wide.
        if (charWidth > 0) {
            if (maxWidth != -1) {
                offset += (maxWidth - charWidth) >> 1;
            }

            // Space, 0xd7 and 0xb6 advance without drawing.
            if (c != ' ' && c != '\u00d7' && c != '\u00b6') {
                if (graphics != null) {
                    int cellWidth = fontBytes[1];
                    int cellHeight = fontBytes[2];
                    int charData = fontBytes[4 + (charIdx * 2)] & 255;
                    // The cell index divided by cells per row gives the row, and the remainder
                    // times the cell width gives x: index 13 with 8 per row and 6-pixel cells is
                    // row 1 at x 30.
                    int row = charData / fontBytes[3];
                    int charX = (charData - (row * fontBytes[3])) * cellWidth;

                    Draw.drawRegion(
                            graphics,
                            fontImages[fontIndex],
                            originX + offset,
                            originY + y,
                            Graphics.TOP | Graphics.LEFT,
                            charX,
                            row * cellHeight,
                            cellWidth,
                            cellHeight,
                            0
                    );
                }
            }

            return offset + charWidth - 1;
        }

        return offset;
    }

    // layout: line limit in the top byte, row countdown in the next byte, wrap width in the low 16 bits.
    public static int drawText(Graphics graphics, int startLine, int x, int y, int alignFlags, int layout, int skipRows, int fontIndex) {
        // Draws from startLine to endLine, either wrapped at wrapWidth or, with wrapWidth 0,
        // startLine alone unwrapped. Low byte of alignFlags 11 centers on x and 15 also centers
        // vertically; bits 8 to 15 add signed spacing per row. With graphics it returns the next
        // y, or the end x when bits 16 to 23 are nonzero; without graphics, the number of wrapped
        // rows.
        int maxLines = layout >> 24;
        int rowsLeft = layout >> 16 & 255;
        int wrapWidth = layout & 65535;

        if (textChars == null) {
            return 0;
        }

        byte[] fontBytes = (byte[]) fontData[fontIndex];
        int rowHeight = fontBytes[2];
        int endLine;
        // maxLines 0, or a count running past the text, draws to the last line.
        if (maxLines > 0 && startLine + maxLines <= lineInfo.length) {
            endLine = maxLines + startLine;
        } else {
            endLine = lineInfo.length;
        }

        byte spacing = (byte) (alignFlags >> 8 & 255);
        int charCount = lineInfo[startLine] >> 16;
        int textOffset = lineInfo[startLine] & 65535;
        int rowIndex = 0;
        int endX;

        if (wrapWidth != 0) {
            while (true) {
                int wordStart = 0;
                endX = x;

                if (charCount == 0) {
                    // Empty lines still take a row; rows before skipRows are counted but not
                    // drawn.
                    if (graphics != null && (endLine == 0 || endLine != 0 && rowIndex >= skipRows)) {
                        y += rowHeight + spacing;

                        // rowsLeft counts down drawn rows, and reaching 0 ends drawing early;
                        // rowsLeft 0 means no limit.
                        if (endLine != 0 && rowsLeft != 0 && --rowsLeft <= 0) {
                            return (alignFlags >> 16 & 255) == 0 ? y : endX;
                        }
                    }

                    rowIndex++;
                }

                while (wordStart < charCount) {
                    int drawY = y;
                    int currentWidth = 0;
                    int breakWidth = 0;
                    endX = 0;
                    int breakPos = wordStart;
                    int pos;

                    // Scans for the break: '§' and '~' take no width and are not tested, '@' skips
                    // its link letter, '¶' forces a break, and each space records the last break
                    // point.
                    for (pos = wordStart; pos < charCount; pos++) {
                        char c = textChars[textOffset + pos];

                        if (c != '\u00a7' && c != '~') {
                            if (c == '@') {
                                pos++;
                            } else {
                                if (c == '\u00b6') {
                                    breakPos = pos - 1;
                                    breakWidth = currentWidth;
                                    break;
                                }

                                if (c == ' ') {
                                    breakWidth = currentWidth;
                                    breakPos = pos - 1;
                                }

                                currentWidth += fontBytes[4 + ((c & 255) << 1) + 1] - 1;
                            }

                            if (currentWidth >= wrapWidth) {
                                break;
                            }
                        }
                    }

                    // If the rest of the line fits it all goes on this row; with no space since
                    // wordStart the row is cut at the overflow instead of at a word boundary.
                    if (pos >= charCount) {
                        breakPos = charCount - 1;
                        breakWidth = currentWidth;
                    } else if (breakPos == wordStart) {
                        breakPos = pos + 1;
                        breakWidth = currentWidth;
                    }

                    if (graphics != null && (endLine == 0 || endLine != 0 && rowIndex >= skipRows)) {
                        int visibleChars = breakPos - wordStart + 1;
                        int drawX = x;

                        switch (alignFlags & 255) {
                            case 11:
                                drawX = x - (breakWidth >> 1);
                                break;

                            case 15:
                                drawX = x - (breakWidth >> 1);
                                drawY = y - (rowHeight + spacing >> 1);
                                break;

                            default:
                                break;
                        }

                        endX = drawTextRun(graphics, textChars, textOffset + wordStart, visibleChars, drawX, drawY, fontIndex);
                        y += rowHeight + spacing;

                        if (endLine != 0 && rowsLeft != 0 && --rowsLeft <= 0) {
                            return (alignFlags >> 16 & 255) == 0 ? y : endX;
                        }
                    }

                    // The next row starts two past breakPos, which steps over the space that
                    // caused the break.
                    wordStart = breakPos + 2;
                    rowIndex++;
                }

                if (++startLine >= endLine) {
                    break;
                }

                charCount = lineInfo[startLine] >> 16;
                textOffset = lineInfo[startLine] & 65535;
            }
        } else {
            // Without wrapping, only startLine is drawn, aligned by its textWidth, and rowIndex
            // stays 0.
            endX = x;
            int lineWidth = textWidth(fontIndex, startLine);

            switch (alignFlags & 255) {
                case 11:
                    x -= lineWidth >> 1;
                    break;

                case 15:
                    x -= lineWidth >> 1;
                    y -= rowHeight >> 1;
                    break;

                default:
                    break;
            }

            if (graphics != null) {
                endX = drawTextRun(graphics, textChars, textOffset, charCount, x, y, fontIndex);
            }

            y += rowHeight + spacing;
        }

        if (graphics != null) {
            return (alignFlags >> 16 & 255) == 0 ? y : endX;
        }

        return rowIndex;
    }

    /**
     * Draws length chars from offset, adding the origin, and returns the end x in panel
     * coordinates. '§' and '~' are invisible; space and 0xd7 advance without drawing.
     */
    public static int drawTextRun(Graphics graphics, char[] text, int offset, int length, int x, int y, int font) {
        int startX = x + originX;
        int startY = y + originY;
        int endOffset = offset + length;
        clipped = false;

        byte[] fontBytes = (byte[]) fontData[font];

        int charWidth = fontBytes[1];
        int charHeight = fontBytes[2];

        for (int i = offset; i < endOffset; i++) {
            int c = text[i] & 255;

            // '@' and the next char form a link marker; the marker is drawn with cursorImage only
            // when one is loaded.
            if (c == 64) {
                i++;
                int linkId = text[i] - 97;

                if (cursorImage != null) {
                    Draw.drawRegion(graphics, cursorImage, startX, startY, Graphics.TOP | Graphics.LEFT, 0 * linkId, 0, 0, 0, 0);
                    startX--;
                }
            } else if (c == 167 || c == 126) {
                continue;
            } else {
                int width = fontBytes[4 + c * 2 + 1];
                if (width != 0) {
                    if (c != 32 && c != 215) {
                        int charPos = fontBytes[4 + c * 2] & 255;
                        int row = charPos / fontBytes[3];
                        int srcX = (charPos - row * fontBytes[3]) * charWidth;
                        int srcY = row * charHeight;

                        // Every drawable glyph counts toward drawnCount; past a nonzero clipLimit
                        // glyphs are skipped but still advance, and clipped is set.
                        if (clipLimit != 0 && drawnCount >= clipLimit) {
                            clipped = true;
                        } else {
                            // Unlike drawChar, the source width is the glyph's advance width
                            // rather than the full cell.
                            Draw.drawRegion(graphics, fontImages[font], startX, startY, Graphics.TOP | Graphics.LEFT, srcX, srcY, width, charHeight, 0);
                        }

                        drawnCount++;
                    }

                    startX += width - 1;
                }
            }
        }

        // Subtracting the origin again returns x in the caller's panel coordinates.
        return startX - originX;
    }

    // With centerWidth == -2 only fills digitBuffer (reversed) and returns the digit count.
    public static int drawNumber(Graphics graphics, int value, int x, int y, int minDigits, boolean flag, int centerWidth, int fontIndex) {
        int digitCount = 0;
        int negative = 0;
        int drawX = x + originX;
        int drawY = y + originY;

        if (value < 0) {
            negative = 1;
            value = -value;
        }

        if (value == 0) {
            digitBuffer[digitCount++] = '0';
        } else {
            // Digits are generated least significant first into digitBuffer and drawn from the end
            // back, so they appear in normal order.
            for (; value > 0; value /= 10) {
                digitBuffer[digitCount++] = (char) (48 + value % 10);
            }
        }

        // Zero padding is capped so that digits, zeros and sign fit the 10-char buffer.
        if (minDigits > 0 && minDigits - digitCount - negative > 0) {
            int padding = Math.min(minDigits - digitCount - negative, 10 - digitCount - negative);
            for (int i = 0; i < padding; i++) {
                digitBuffer[digitCount++] = '0';
            }
        }

        // The sign goes before the padding zeros: -5 with minDigits 4 draws "-005".
        if (negative != 0) {
            digitBuffer[digitCount++] = '-';
        }

        if (centerWidth == -2) {
            return digitCount;
        }

        byte[] fontBytes = (byte[]) fontData[fontIndex];

        // centerWidth other than -1 centers the number in that width: width 40 with digits
        // totaling 18 moves it right by 11.
        if (centerWidth != -1) {
            int totalWidth = 0;
            int index = digitCount;

            while (--index >= 0) {
                int charWidth = fontBytes[4 + digitBuffer[index] * 2 + 1];

                if (charWidth != 0) {
                    totalWidth += charWidth - 1;
                }
            }

            drawX += centerWidth - totalWidth >> 1;
        }

        // Returns the x after the last digit, in panel coordinates.
        while (--digitCount >= 0) {
            char currentChar = digitBuffer[digitCount];
            int charWidth = fontBytes[4 + currentChar * 2 + 1];

            if (charWidth != 0) {
                if (graphics != null) {
                    int cellWidth = fontBytes[1];
                    int cellHeight = fontBytes[2];
                    int charData = fontBytes[4 + currentChar * 2 + 0] & 255;
                    int row = charData / fontBytes[3];
                    int srcX = (charData - row * fontBytes[3]) * cellWidth;

                    Draw.drawRegion(
                            graphics,
                            fontImages[fontIndex],
                            drawX,
                            drawY,
                            Graphics.TOP | Graphics.LEFT,
                            srcX,
                            row * cellHeight,
                            cellWidth,
                            cellHeight,
                            0
                    );
                }

                drawX += charWidth - 1;
            }
        }

        return drawX - originX;
    }

    /**
     * Lays out the current message page. A choice page reads four letter codes from the text, 'a'
     * meaning 0: linkIndex, siblingIndex, childCount and total. It picks the first line and how
     * many to show and draws through drawTextRows, which returns the row count when graphics is
     * null; updateMenu stores that as lineCount.
     */
    public static int drawMenuItem(Graphics graphics, int x, int y, int page, boolean trackLinks) {
        int total = 0;
        int linkPos = 0;
        int selected = 0;
        int lineY = 0;
        char cmd = (char) (lineInfo[0] >> 16 > 1 ? textChars[1] | 32 : 0);
        int childCount;
        int lineIndex;

        // Text starting with "@y" or "@z" describes a choice page.
        if (((cursorPos & 16777216) == 0) && textChars[0] == '@'
                && (cmd == 'y' || cmd == 'z')) {
            // OR 32 lowercases ASCII letters, so 'c' and 'C' both give 2.
            int linkIndex = (textChars[2] | 32) - 97;
            int siblingIndex = (textChars[3] | 32) - 97;
            childCount = (textChars[4] | 32) - 97;
            total = (textChars[5] | 32) - 97;

            // Subpages, marked by cursorPos bit 24, skip this block and are handled as plain text
            // through menuIndex.
            linkPos = cursorPos >> 8 & 255;
            selected = cursorPos >> 16 & 255;

            if (cmd == 'z') {
                if (linkPos == 0 && childCount == 0) {
                    // cursorMask packs two keyState values: 524304 is 8 << 16 | 16 and 131076 is 2
                    // << 16 | 4. handleMessageKey clears the selection when keyState equals the high
                    // half and sets it when keyState equals the low half.
                    cursorMask = 524304;
                    linkPos++;
                    cursorPos = ((menuFlags & 0x10) != 0 ? 0 : 1) << 16 | (linkPos & 255) << 8 | total & 255;
                }

                // Position 0 starts after the three header lines plus linkIndex and siblingIndex
                // lines and shows childCount lines; position n starts n - 1 lines past those
                // childCount lines and takes its own line count from the letter at 6 + n.
                if (linkPos == 0) {
                    lineIndex = 3 + linkIndex + siblingIndex;
                    cursorPos = ((menuFlags & 0x10) != 0 ? 0 : 1) << 16 | total;
                } else if (linkPos > total) {
                    // Past the last choice there is nothing to draw, and -1 is returned.
                    return -1;
                } else {
                    lineIndex = 3 + childCount + linkIndex + siblingIndex + (linkPos - 1);

                    if (4 + linkPos >= (lineInfo[0] >> 16)) {
                        childCount = 1;
                    } else {
                        childCount = (textChars[6 + linkPos] | 32) - 97;
                    }
                }
            } else {
                // A 'y' page shows its intro block at position 0; later positions draw no text and
                // report one row.
                childCount = -1;

                if (linkPos == 0) {
                    cursorMask = 131076;
                    lineIndex = 3 + linkIndex + siblingIndex;
                    cursorPos = 1;
                } else {
                    lineIndex = -1;
                    lineY = 1;
                }
            }
        } else {
            // Plain text shows every line from 0, while a subpage shows only the line at
            // menuIndex.
            if (menuIndex == -1) {
                lineIndex = 0;
                childCount = -1;
            } else {
                lineIndex = menuIndex;
                childCount = 1;
            }
        }

        if (lineIndex >= 0) {
            // x and y move in by 1 and the width shrinks by 2, leaving room for the border.
            lineY = drawTextRows(graphics, x + 1, y + 1, page, menuWidth - 2, lineIndex,
                    childCount, trackLinks);
        }

        // The prompt is drawn only when painting a choice position on its last row, and not when
        // menuFlags bit 32 is set.
        if ((menuFlags & 32) == 0 && graphics != null && total != 0
                && linkPos > 0 && menuRow >= lineCount - 1) {
            if (cmd == 'z') {
                // width is twice the arrow glyph's advance, measured with null graphics.
                int width = drawChar(null, '\u00b1', 0, 0, iconFontId, -1) * 2;
                int xPos = textWidth(fontId, 2);

                // lineY moves to the middle of the space under the text: with y 0, menuHeight 50,
                // lineHeight 10 and text ending at 20, it becomes 20 + (19 >> 1) = 29.
                lineY += y + menuHeight - lineHeight - 1 - lineY >> 1;

                if (selected == 0) {
                    drawChar(graphics, '\u00b1', x + 6, lineY, iconFontId, -1);
                }

                drawTextRun(graphics, textChars, lineInfo[1] & 65535, lineInfo[1] >> 16, x + 6 + width,
                        lineY, fontId);

                if (selected == 1) {
                    drawChar(graphics, '\u00b1', x + menuWidth - xPos - width - 6, lineY, iconFontId, -1);
                }

                drawTextRun(graphics, textChars, lineInfo[2] & 65535, lineInfo[2] >> 16,
                        x + menuWidth - xPos - 6, lineY, fontId);
            } else {
                // The stacked form restarts the reveal and fills a highlight over the half of the
                // box that holds the selected option.
                revealCount = 0;

                Draw.setColor(graphics, 7285961);
                Draw.fillRect(graphics, originX + x + 1, originY + y + 1 + selected * (menuHeight >> 1),
                        menuWidth - 2, (menuHeight >> 1) - 2);

                int rowY = y + 1;

                int arrowWidth = drawChar(null, '\u00b1', 0, 0, iconFontId, -1);
                int lineWidth = menuWidth - 6 - arrowWidth;

                // The arrow is hidden one frame in ten, so it blinks.
                if (frameCounter % 10 != 0) {
                    drawChar(graphics, '\u00b1', x + 2, rowY + selected * 2 * lineHeight, iconFontId, -1);
                }

                drawTextRows(graphics, x + 6, rowY, page, lineWidth, 1, 1, false);
                lineY = rowY + 2 * lineHeight;

                drawTextRows(graphics, x + 6, lineY, page, lineWidth, 2, 1, false);
            }
        }

        return lineY;
    }

    // Rows are grouped four lines to a page; only the requested page is drawn.
    public static int drawTextRows(Graphics graphics, int x, int y, int page, int width, int startLine, int lineSpan, boolean trackLinks) {
        // Returns the y after the last drawn line when drawing, otherwise the number of page rows.
        // A page row holds up to 4 text lines, and rows other than page are only measured.
        // clipLimit takes revealCount so the text is revealed gradually.
        boolean rowDone = false;
        boolean anyClipped = false;
        int currentLine = startLine;
        // lineSpan -1 runs to the last line; otherwise lineSpan lines are read from startLine.
        int endLine = lineSpan == -1 ? -1 : startLine + lineSpan - 1;

        if (trackLinks) {
            previousLink = currentLink;
        }

        byte[] fontBytes = (byte[]) fontData[fontId];
        drawnCount = 0;
        clipLimit = revealCount;

        int rowsUsed = 0;
        boolean moved = false;
        int linesInRow = 0;

        do {
            int lineLength = lineInfo[currentLine] >> 16;
            int offset = lineInfo[currentLine] & 65535;
            int pos = 0;
            int lastSpace = -1;

            // A hidden line is passed over by starting pos at its end.
            if (hiddenLineMask != 0 && (hiddenLineMask & (1 << currentLine)) == 0) {
                pos = lineLength;
            }

            while (pos < lineLength) {
                rowDone = false;
                int currentWidth = 0;
                int step = 2;
                int contentEnd;

                for (contentEnd = pos; contentEnd < lineLength; contentEnd++) {
                    // A link marker takes no width; if it does not start a page, moved ends the
                    // page early so the link begins the next one. When tracking, the link letter
                    // becomes currentLink.
                    if (textChars[offset + contentEnd] == '@') {
                        contentEnd++;
                        int charWidth = 0;

                        if (currentWidth + charWidth >= width) {
                            break;
                        }

                        currentWidth += charWidth;

                        if (linesInRow != 0) {
                            moved = true;
                            break;
                        }

                        if (trackLinks) {
                            currentLink = (textChars[offset + contentEnd] | 32) - 97;
                        }
                    } else {
                        if (textChars[offset + contentEnd] == ' ') {
                            lastSpace = contentEnd - 1;
                        }

                        // Advance width minus 1, read unsigned here, unlike textWidth.
                        int charWidth = (fontBytes[4
                                + ((textChars[offset + contentEnd] & 255) << 1) + 1] & 255) - 1;

                        if (currentWidth + charWidth >= width) {
                            break;
                        }

                        currentWidth += charWidth;
                    }
                }

                // A rest of line that fits ends the row at the line's last char.
                if (contentEnd >= lineLength) {
                    lastSpace = lineLength - 1;
                } else if (lastSpace < pos) {
                    // No space since pos: a word wider than the width is cut before the character
                    // that did not fit, and the next row starts at that character.
                    lastSpace = contentEnd - 1;
                    step = 1;
                }

                // When moved, pos stays put so the same text begins the next page.
                if (!moved) {
                    // Only rows on the requested page are drawn; rows on earlier pages are just
                    // measured.
                    if (graphics != null && rowsUsed == page) {
                        drawTextRun(graphics, textChars, offset + pos, lastSpace - pos + 1, x, y, fontId);

                        if (clipped) {
                            anyClipped = true;
                        }

                        y += lineHeight;
                    }

                    // Adding 2 steps past the space at which the line broke, 1 past a cut word.
                    pos = lastSpace + step;
                }

                // Four rows fill a page, and a page also ends early when moved is set.
                if (++linesInRow < 4 && !moved) {
                    continue;
                }

                linesInRow = 0;
                moved = false;
                rowsUsed++;
                rowDone = true;

                // Measuring without tracking runs through all text to count pages; drawing or
                // tracking stops once the requested page is done.
                if ((graphics != null || trackLinks) && rowsUsed > page) {
                    break;
                }
            }

            if ((graphics != null || trackLinks) && rowsUsed > page) {
                break;
            }

            currentLine++;
        } while (endLine == -1 && currentLine < lineInfo.length || endLine != -1 && currentLine <= endLine);

        // With nothing clipped the whole page is visible, so the reveal ends.
        if (graphics != null && !anyClipped) {
            revealCount = 0;
        }

        // A change of link since the last call sets menuFlags bit 64 and toggles bit 128; drawMessage
        // reads bit 128 to pick the indent.
        if (trackLinks && previousLink != -1 && previousLink != currentLink) {
            menuFlags |= 64;
            menuFlags ^= 128;
        }

        // A partly filled last page still counts as a page.
        if (!rowDone) {
            rowsUsed++;
        }

        drawnCount = 0;
        clipLimit = 0;
        return graphics == null ? rowsUsed : y;
    }

    // Fills the '~' placeholders of the given placeholder group with a number or characters.
    public static void setTextParam(int startLine, int placeholderIndex, int fillValue, char[] fillChars, int fillOffset, int fillCount, boolean fillInt) {
        // Placeholders are runs of '~', numbered from 0 in order from startLine, with any other
        // char ending a run. With fillChars null the digits of fillValue are written most
        // significant first: 42 into "~~~~" gives "42§§".
        boolean digitsFilled = false;
        boolean objPending = false;
        int digitCount;

        if (fillChars == null) {
            digitCount = drawNumber(null, fillValue, 0, 0, 0, true, -2, 0);
        } else {
            digitCount = 0;
        }

        int objIndex = 0;

        for (int pass = startLine; pass < lineInfo.length; pass++) {
            int lineLen = lineInfo[pass] >> 16;
            int lineOffs = lineInfo[pass] & 65535;

            for (int i = 0; i < lineLen; i++) {
                // The run at placeholderIndex gets the digits, or fillCount chars from fillChars
                // at fillOffset; its unused '~' chars become '§', which the text drawers skip.
                if (textChars[lineOffs + i] == '~') {
                    // fillInt instead puts the char whose code is fillValue into the first '~'
                    // found and stops.
                    if (fillInt) {
                        textChars[lineOffs + i] = (char) fillValue;
                        pass = lineInfo.length;
                        break;
                    } else if (objIndex == placeholderIndex) {
                        digitsFilled = true;

                        if (fillChars == null) {
                            if (--digitCount >= 0) {
                                textChars[lineOffs + i] = digitBuffer[digitCount];
                            } else {
                                textChars[lineOffs + i] = '\u00a7';
                            }
                        } else if (digitCount < fillCount) {
                            textChars[lineOffs + i] = fillChars[fillOffset + digitCount++];
                        } else {
                            textChars[lineOffs + i] = '\u00a7';
                        }
                    } else if (!objPending) {
                        objPending = true;
                    }
                } else {
                    // Filling stops at the first char after the filled run.
                    if (digitsFilled) break;
                    if (objPending) {
                        objIndex++;
                        objPending = false;
                    }
                }
            }
            if (digitsFilled) break;
        }
    }

    /**
     * menuHeight fits 4 lines plus a 1-pixel border on each side, matching the 4 lines per page
     * row in drawTextRows. Link-change flags 64 and 128 are cleared, and revealCount 1 starts the
     * gradual reveal.
     */
    public static void showMessage(int textId, int startIndex, int width, int font, int iconFont, int options) {
        // Only sets state; updateMenu in state 30 loads and measures the text on its next call.
        // lineHeight is the font's cell height minus 2.
        fontId = font;
        lineHeight = lineHeight(font) - 2;

        menuWidth = width;
        menuHeight = 2 + lineHeight * 4;
        menuIndex = startIndex;
        menuTextId = textId;
        menuState = 30;
        menuFlags = options;
        menuFlags &= ~192;

        previousLink = -1;
        currentLink = -1;
        pendingAction = 0;

        iconFontId = iconFont;
        cursorPos = 0;
        revealCount = 1;
    }

    public static void resetMenu() {
        // Also drops the saved copy that updateMenu and drawMessage restore, so they restore null
        // afterwards.
        clearTextBuffers();
        hiddenLineMask = 0;
        savedChars = null;
        savedLines = null;
    }

    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Acts only in state 34. While text is still being revealed (revealCount nonzero), the
     * confirming key first completes the reveal, and a second press moves on a row. keyCode -6
     * jumps past every row and ends the menu.
     */
    public static void handleMessageKey(int keyCode) {
        if (menuState != 34) {
            return;
        }

        int total = cursorPos & 255;
        int linkPos = cursorPos >> 8 & 255;

        // Without a live choice (no cursor, a subpage, no choices or position 0) keys page through
        // the text.
        if (cursorPos == 0 || cursorPos == 16777216 || total == 0 || linkPos <= 0) {
            // keyState bit 1 is FIRE or 5, as setKey maps them.
            if ((keyState & 1) == 0 && Screen.keyCode != -7) {
                if (Screen.keyCode != -6) {
                    return;
                }

                // keyCode -6 moves menuRow past the last row and closes; keyCode is then set to
                // -7, which the check above treats like a confirm press.
                menuRow = lineCount;
                menuState = 35;
                Screen.keyCode = -7;
            } else {
                if (revealCount != 0) {
                    revealCount = 0;
                    return;
                }

                revealCount = 1;
                menuRow++;
            }
        } else if (keyState == (cursorMask >> 16)) {
            cursorPos &= 65535;
        } else if (keyState == (cursorMask & 65535)) {
            cursorPos = (0x10000 | cursorPos & 65535);
        } else if ((keyState & 1) != 0) {
            menuRow++;
        }
    }

    /**
     * Advances the message state machine once per call and returns true when the box closes.
     * savedChars and savedLines are put back first, since loadText and setText replace the shared
     * text.
     */
    public static boolean updateMenu() {
        setText(savedChars, savedLines);
        boolean closed = false;

        switch (menuState) {
            // Loads the text, keeps it for later frames and measures its rows with a null-graphics
            // drawMenuItem.
            case 30:
                loadText(menuTextId);
                savedChars = textChars;
                savedLines = lineInfo;
                cursorPos = 0;
                menuRow = 0;
                lineCount = drawMenuItem(null, 0, 0, 0, false);
                menuState = 31;
                break;

            case 32:
                menuState = 34;
                break;

            // Waits for pendingAction; a page without links or siblings closes whatever the
            // action.
            case 33:
                if (pendingAction != 0) {
                    int total = cursorPos & 255;
                    int linkPos = cursorPos >> 8 & 255;

                    int linkIndex = (textChars[2] | 32) - 97;
                    int siblingIndex = (textChars[3] | 32) - 97;

                    if (pendingAction == 1 || (linkIndex == 0 && siblingIndex == 0)) {
                        menuState = 35;
                        break;
                    }

                    if (pendingAction == 5) {
                        menuState = 36;
                        break;
                    }

                    // Action 2 moves to the next choice position, resetting the selection to the
                    // side that menuFlags bit 16 picks.
                    if (pendingAction == 2) {
                        linkPos++;
                        cursorPos = ((menuFlags & 16) == 0 ? 1 : 0) << 16 | (linkPos & 255) << 8 | total & 255;
                    } else {
                        // Actions 3 and 4 open a subpage: 3 at the first line after the header, 4
                        // after the link block; either closes when its block is empty.
                        cursorPos = 16777216;

                        if (pendingAction == 3 && linkIndex > 0) {
                            menuIndex = 3;
                        } else if (pendingAction == 4 && siblingIndex > 0) {
                            menuIndex = 3 + linkIndex;
                        } else {
                            menuState = 35;
                            break;
                        }
                    }

                    // The new page restarts the reveal and row count from its first row.
                    revealCount = 1;
                    lineCount = drawMenuItem(null, 0, 0, 0, false);
                    menuRow = 0;
                    menuState = 34;
                    pendingAction = 0;
                }
                break;

            // When the rows run out on a choice page, position 0 steps to the first choice and
            // later positions wait in state 33 for a pendingAction; otherwise the box closes.
            case 34:
                if (menuRow >= lineCount) {
                    int total = cursorPos & 255;

                    if (total != 0) {
                        int linkPos = cursorPos >> 8 & 255;

                        if (linkPos <= total) {
                            if (linkPos == 0) {
                                linkPos++;
                                cursorPos = ((menuFlags & 16) == 0 ? 1 : 0) << 16 | (linkPos & 255) << 8 | total & 255;
                                lineCount = drawMenuItem(null, 0, 0, 0, false);
                                menuRow = 0;
                                break;
                            }

                            menuState = 33;
                            break;
                        }
                    }

                    menuState = 35;
                }
                break;

            case 35:
                resetMenu();
                closed = true;
                break;
        }

        return closed;
    }

    /**
     * Paints the box and, in state 34, the current page; it returns menuHeight in every case, and
     * only that when graphics is null.
     */
    public static int drawMessage(Graphics graphics, int index, int x, int y) {
        if (graphics == null) {
            return menuHeight;
        }

        // Two gradients, 16 pixels wider than menuWidth, form the outer and inner box; the origin
        // is added here since fillGradientV does not add it.
        fillGradientV(graphics, originX + x, originY + y, menuWidth + 16, menuHeight, 16777215, 8421504, 10);
        fillGradientV(graphics, originX + x + 1, originY + y + 1, (menuWidth - 2) + 16, menuHeight - 2, 0, 9139034, 10);
        Draw.setColor(graphics, 16777215);

        Draw.drawRect(graphics, originX + x + menuWidth + 16 - 8, originY + y + 4, 4, 4);

        setText(savedChars, savedLines);

        if (menuState != 34) {
            return menuHeight;
        }

        // menuRow can pass the last row (handleMessageKey sets it to lineCount), so the drawn page is
        // clamped to the last one.
        int drawRow = menuRow >= lineCount ? lineCount - 1 : menuRow;
        // A measuring pass with trackLinks updates currentLink first, so menuFlags bit 128 is
        // current before the indent is chosen.
        drawMenuItem(null, 0, 0, drawRow, true);

        int indent = (menuFlags & 128) != 0 ? 0 : 2;

        drawMenuItem(graphics, x + indent, y, drawRow, false);

        // The reveal grows by two glyphs per drawn frame until drawTextRows finds nothing clipped
        // and sets it to 0.
        if (revealCount != 0) {
            revealCount += 2;
        }

        // A '_' marker blinks at the bottom right while more rows follow, hidden one frame in six.
        if (lineCount > 1 && menuRow < lineCount - 1 && frameCounter % 6 != 0) {
            int wid = drawChar(null, '_', 0, 0, fontId, -1);
            drawChar(graphics, '_', x + indent + menuWidth - wid, y + menuHeight - 1 - lineHeight, fontId, -1);
        }

        return menuHeight;
    }

}
