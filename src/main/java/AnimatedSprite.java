/*
 * Loads animated sprites from a packed ".sg" resource, or from a lone ".png" when the .sg cannot
 * be opened, keeps them in static caches, steps them through timed frame sequences and draws them
 * with MIDP Graphics. Loading decodes source images first, then derived frame images, then
 * composite frames built from positioned parts with optional hit boxes, then pivot points, then
 * sequences of composite-frame indices with a duration for each step. Sprites loaded under one
 * name share their arrays: the first load fills spriteCache and later constructions copy its
 * references. A caller picks a sequence with playSequence or setSequence, calls advance with
 * elapsed time, then draws; release undoes the cache registration made by the loading sprite.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
{

    /**
     * Maps a sprite name to the instance that first loaded it; the private constructor copies
     * array references from this entry instead of re-reading the resource.
     */
    public static Hashtable spriteCache = new Hashtable();

    /**
     * Maps a decimal frame id, as read in id mode, to its decoded source image, so sprites naming
     * the same id share one image. Entries are added only while loading into a sprite, never
     * through loadFrames.
     */
    public static Hashtable frameCache = new Hashtable();

    /**
     * Maps the same frame-id keys to the sprites currently using that image; release shrinks these
     * arrays and evicts the frameCache entry once none remain.
     */
    public static Hashtable spritesByFrame = new Hashtable();

    /**
     * Set only on the instance that actually loaded the resource; copies keep it null, so release
     * does nothing on them.
     */
    public String name;

    public SpriteImage[] frames;

    /**
     * Source image ids read in id mode, kept so release can find this sprite's spritesByFrame
     * entries; null in sheet mode and in the PNG fallback.
     */
    public int[] frameIds;

    /**
     * The active sequence: each entry is a composite frame index into partFrameIndices, and
     * currentFrame indexes this array.
     */
    public byte[] currentFrames;

    public int currentSequence = 0;

    /**
     * One array of composite frame indices per sequence; sequenceDurations holds a parallel
     * duration for each entry.
     */
    public byte[][] sequences;

    /**
     * Per composite frame, the frames index of each part; partOffsetX and partOffsetY hold that
     * part's position relative to the draw origin at the same indices.
     */
    public short[][] partFrameIndices;

    public short[][] partOffsetX;

    public short[][] partOffsetY;

    /**
     * Per composite frame, {x, y, width, height} relative to the draw origin; a frame without its
     * own box shares the bounds array itself.
     */
    public short[][] hitBoxes;

    public short[][] sequenceDurations;

    /**
     * Box used for screen culling and the debug outline; it is the same array as bounds unless
     * loading replaced bounds with GameFlow extents.
     */
    public short[] frameBounds;

    /**
     * {minX, minY, width, height} enclosing every part and every hit box larger than 1 by 1 across
     * all composite frames; getWidth, getHeight and drawAligned read it.
     */
    public short[] bounds;

    /**
     * Position within currentFrames, not a composite frame index.
     */
    public int currentFrame;

    public int offsetX;

    public int offsetY;

    /**
     * drawFrame draws nothing while this is false.
     */
    private boolean visible = true;

    /**
     * Read by advance: above 1 the sequence restarts and this counts down, at 1 it stops on the
     * last entry, at 0 or below it loops forever.
     */
    public int repeatCount = 1;

    public short[] pivotX;

    public short[] pivotY;

    /**
     * Time accumulated toward the current entry's duration, in the same units as sequenceDurations
     * and the argument to advance.
     */
    public int elapsedTime;

    /**
     * Set by advance when the final repetition ends; only playSequence clears it.
     */
    public boolean finished;

    /**
     * Decodes just the images of a sprite resource without building sprite state; passing no
     * sprite also leaves frameCache and spritesByFrame untouched.
     */
    public static SpriteImage[] loadFrames(String s)
        throws Exception
    {
        return loadSprite(s, null, false, -1);
    }

    /**
     * Reads the resource named s into animatedsprite when it is non-null and returns the derived
     * frame images. flag substitutes GameFlow extents for hit boxes, bounds and pivots; i, when
     * not -1, is a resource id whose bytes are joined onto each id-mode image. Every read below
     * follows the file layout in order, so moving or skipping one shifts all later fields.
     */
    private static SpriteImage[] loadSprite(String s, AnimatedSprite animatedsprite, boolean flag, int i)
        throws Exception
    {
        GameCanvas.logMessage("loading SG sprite " + s);
        Object obj = null;
        DataInputStream datainputstream = null;
        // A failed open is swallowed so the PNG fallback below runs instead.
        try
        {
            obj = GameCanvas.openResource(s + ".sg");
            datainputstream = new DataInputStream(((InputStream) (obj)));
        }
        catch (Exception exception) { }
        boolean flag1;
        // Without a .sg, the PNG becomes one image and one composite frame with a single part at
        // the origin, played by one sequence lasting 100; bounds, the hit box and frameBounds are
        // all the same {0, 0, width, height} array.
        if (obj == null)
        {
            SpriteImage aspriteimage[] = new SpriteImage[1];
            aspriteimage[0] = new SpriteImage(s + ".png");
            if (animatedsprite != null)
            {
                animatedsprite.frames = aspriteimage;
                animatedsprite.partFrameIndices = new short[1][];
                animatedsprite.partFrameIndices[0] = new short[] {
                    0
                };
                animatedsprite.partOffsetX = new short[1][];
                animatedsprite.partOffsetX[0] = new short[] {
                    0
                };
                animatedsprite.partOffsetY = new short[1][];
                animatedsprite.partOffsetY[0] = new short[] {
                    0
                };
                animatedsprite.sequences = new byte[1][];
                animatedsprite.sequences[0] = new byte[] {
                    0
                };
                animatedsprite.currentFrames = animatedsprite.sequences[0];
                animatedsprite.frames = aspriteimage;
                animatedsprite.bounds = (new short[] {
                    0, 0, (short)aspriteimage[0].width, (short)aspriteimage[0].height
                });
                animatedsprite.hitBoxes = (new short[][] {
                    animatedsprite.bounds
                });
                animatedsprite.frameBounds = animatedsprite.bounds;
                animatedsprite.sequenceDurations = new short[1][1];
                animatedsprite.sequenceDurations[0][0] = 100;
            }
            return aspriteimage;
        }
        // Header: a first byte of 1 selects sheet mode, the boolean selects 16-bit instead of
        // 8-bit coordinates for parts, hit boxes and pivots, and the short counts source images.
        flag1 = datainputstream.read() == 1;
        boolean flag2 = datainputstream.readBoolean();
        short word0 = datainputstream.readShort();
        SpriteImage aspriteimage1[] = new SpriteImage[word0];
        if (flag1)
        {
            if (word0 > 0)
            {
                SpriteImage spriteimage = new SpriteImage(s + ".png");
                for (int k = 0; k < word0; k++)
                {
                    int i1;
                    int j1;
                    int k1;
                    int l1;
                    // Sheet mode slices the single PNG; when both its sides are under 255 the four
                    // values per entry fit in unsigned bytes, otherwise they are shorts.
                    if (spriteimage.width < 255 && spriteimage.height < 255)
                    {
                        i1 = datainputstream.read();
                        j1 = datainputstream.read();
                        k1 = datainputstream.read();
                        l1 = datainputstream.read();
                    }
                    else
                    {
                        i1 = datainputstream.readShort();
                        j1 = datainputstream.readShort();
                        k1 = datainputstream.readShort();
                        l1 = datainputstream.readShort();
                    }
                    aspriteimage1[k] = new SpriteImage(spriteimage, i1, j1, k1, l1);
                }

            }
        }
        else
        {
            if (animatedsprite != null)
            {
                animatedsprite.frameIds = new int[word0];
            }
            // Id mode: each source image is named by an int id and looked up first in frameCache
            // under its decimal string.
            for (int i2 = 0; i2 < word0; i2++)
            {
                int j2 = datainputstream.readInt();
                if (animatedsprite != null)
                {
                    animatedsprite.frameIds[i2] = j2;
                }
                String s1 = String.valueOf(j2);
                SpriteImage spriteimage2 = (SpriteImage)frameCache.get(s1);
                if (spriteimage2 != null)
                {
                    aspriteimage1[i2] = spriteimage2;
                    // A cache hit appends this sprite to the users of that id, so release can
                    // count them.
                    if (animatedsprite != null)
                    {
                        AnimatedSprite aanimatedsprite[] = (AnimatedSprite[])spritesByFrame.get(s1);
                        AnimatedSprite aanimatedsprite1[] = new AnimatedSprite[aanimatedsprite.length + 1];
                        System.arraycopy(aanimatedsprite, 0, aanimatedsprite1, 0, aanimatedsprite.length);
                        aanimatedsprite1[aanimatedsprite.length] = animatedsprite;
                        spritesByFrame.put(s1, aanimatedsprite1);
                    }
                } else
                {
                    // With i == -1 the image is built from the id's bytes alone; otherwise the
                    // bytes of resource i are joined after them.
                    if (i == -1)
                    {
                        SpriteImage spriteimage3 = new SpriteImage(GameCanvas.readResource(GameCanvas.mapId(j2)));
                        aspriteimage1[i2] = spriteimage3;
                    }
                    else
                    {
                        aspriteimage1[i2] = new SpriteImage(GameCanvas.join(GameCanvas.readResource(GameCanvas.mapId(j2)), GameCanvas.readResource(i)));
                    }
                    if (animatedsprite != null)
                    {
                        frameCache.put(s1, aspriteimage1[i2]);
                        spritesByFrame.put(s1, new AnimatedSprite[] {
                            animatedsprite
                        });
                    }
                }
            }

        }
        // Derived frames: each pairs an unsigned-byte source image index with an unsigned-byte
        // value handed to SpriteImage; parts index these, not the source images.
        short word1 = datainputstream.readShort();
        SpriteImage aspriteimage2[] = new SpriteImage[word1];
        for (int k2 = 0; k2 < word1; k2++)
        {
            int i3 = datainputstream.read();
            int j3 = datainputstream.read();
            aspriteimage2[k2] = new SpriteImage(aspriteimage1[i3], j3);
        }

        if (animatedsprite != null)
        {
            animatedsprite.frames = aspriteimage2;
            // The raw stream and datainputstream consume the same bytes in one sequence, since
            // DataInputStream only wraps it. This byte counts composite frames.
            int l2 = ((InputStream) (obj)).read();
            animatedsprite.partFrameIndices = new short[l2][];
            animatedsprite.partOffsetX = new short[l2][];
            animatedsprite.partOffsetY = new short[l2][];
            animatedsprite.hitBoxes = new short[l2][4];
            animatedsprite.bounds = new short[4];
            // Running minimum and maximum X and Y over all parts and hit boxes, starting at the
            // int extremes so the first value replaces them.
            int k3 = 0x7fffffff;
            int l3 = 0x80000000;
            int i4 = 0x7fffffff;
            int j4 = 0x80000000;
            for (int k4 = 0; k4 < l2; k4++)
            {
                int l4 = ((InputStream) (obj)).read();
                animatedsprite.partFrameIndices[k4] = new short[l4];
                animatedsprite.partOffsetX[k4] = new short[l4];
                animatedsprite.partOffsetY[k4] = new short[l4];
                for (int i5 = 0; i5 < l4; i5++)
                {
                    int j5 = ((InputStream) (obj)).read();
                    int k5;
                    int l5;
                    if (flag2)
                    {
                        k5 = datainputstream.readShort();
                        l5 = datainputstream.readShort();
                    }
                    else
                    {
                        k5 = datainputstream.readByte();
                        l5 = datainputstream.readByte();
                    }
                    animatedsprite.partFrameIndices[k4][i5] = (short)j5;
                    animatedsprite.partOffsetX[k4][i5] = (short)k5;
                    animatedsprite.partOffsetY[k4][i5] = (short)l5;
                    if (k5 < k3)
                    {
                        k3 = k5;
                    }
                    // Right and bottom edges add the part image's size: a part at x -8 with width
                    // 16 reaches 8 and one at x 4 with width 10 reaches 14, giving bounds x -8 and
                    // width 22.
                    if (k5 + animatedsprite.frames[j5].width > l3)
                    {
                        l3 = k5 + animatedsprite.frames[j5].width;
                    }
                    if (l5 < i4)
                    {
                        i4 = l5;
                    }
                    if (l5 + animatedsprite.frames[j5].height > j4)
                    {
                        j4 = l5 + animatedsprite.frames[j5].height;
                    }
                }

                boolean flag3 = datainputstream.readBoolean();
                if (flag3)
                {
                    animatedsprite.hitBoxes[k4] = new short[4];
                    if (flag2)
                    {
                        animatedsprite.hitBoxes[k4][0] = datainputstream.readShort();
                        animatedsprite.hitBoxes[k4][1] = datainputstream.readShort();
                        animatedsprite.hitBoxes[k4][2] = datainputstream.readShort();
                        animatedsprite.hitBoxes[k4][3] = datainputstream.readShort();
                    }
                    else
                    {
                        animatedsprite.hitBoxes[k4][0] = datainputstream.readByte();
                        animatedsprite.hitBoxes[k4][1] = datainputstream.readByte();
                        // In 8-bit mode x and y are signed while width and height are unsigned, so
                        // sizes up to 255 fit.
                        animatedsprite.hitBoxes[k4][2] = (short)datainputstream.read();
                        animatedsprite.hitBoxes[k4][3] = (short)datainputstream.read();
                    }
                    // A 1 by 1 box is stored with zero size and kept out of the union bounds.
                    if (animatedsprite.hitBoxes[k4][2] == 1 && animatedsprite.hitBoxes[k4][3] == 1)
                    {
                        animatedsprite.hitBoxes[k4][2] = 0;
                        animatedsprite.hitBoxes[k4][3] = 0;
                    }
                    else
                    {
                        if (animatedsprite.hitBoxes[k4][0] < k3)
                        {
                            k3 = animatedsprite.hitBoxes[k4][0];
                        }
                        if (animatedsprite.hitBoxes[k4][0] + animatedsprite.hitBoxes[k4][2] > l3)
                        {
                            l3 = animatedsprite.hitBoxes[k4][0] + animatedsprite.hitBoxes[k4][2];
                        }
                        if (animatedsprite.hitBoxes[k4][1] < i4)
                        {
                            i4 = animatedsprite.hitBoxes[k4][1];
                        }
                        if (animatedsprite.hitBoxes[k4][1] + animatedsprite.hitBoxes[k4][3] > j4)
                        {
                            j4 = animatedsprite.hitBoxes[k4][1] + animatedsprite.hitBoxes[k4][3];
                        }
                    }
                    // With flag, the box read above is replaced by GameFlow extents after it has
                    // already counted toward the union bounds.
                    if (flag)
                    {
                        animatedsprite.hitBoxes[k4][0] = (short)GameFlow.horizontalExtent();
                        animatedsprite.hitBoxes[k4][1] = (short)GameFlow.verticalExtent();
                        animatedsprite.hitBoxes[k4][2] = (short)GameFlow.horizontalExtent();
                        animatedsprite.hitBoxes[k4][3] = (short)GameFlow.verticalExtent();
                    }
                } else
                {
                    // Shares the bounds array, which receives its final values only after this
                    // loop.
                    animatedsprite.hitBoxes[k4] = animatedsprite.bounds;
                }
            }

            animatedsprite.bounds[0] = (short)k3;
            animatedsprite.bounds[1] = (short)i4;
            animatedsprite.bounds[2] = (short)(l3 - k3);
            animatedsprite.bounds[3] = (short)(j4 - i4);
            // With flag, the measured union is kept in frameBounds for culling and bounds gets
            // GameFlow extents; otherwise both fields refer to one array.
            if (flag)
            {
                animatedsprite.frameBounds = new short[4];
                for (int j6 = 0; j6 < 4; j6++)
                {
                    animatedsprite.frameBounds[j6] = animatedsprite.bounds[j6];
                }

                animatedsprite.bounds[0] = (short)GameFlow.horizontalExtent();
                animatedsprite.bounds[1] = (short)GameFlow.verticalExtent();
                animatedsprite.bounds[2] = (short)GameFlow.horizontalExtent();
                animatedsprite.bounds[3] = (short)GameFlow.verticalExtent();
            } else
            {
                animatedsprite.frameBounds = animatedsprite.bounds;
            }
            // Pivot points: an unsigned-byte count, then an X and Y pair for each.
            int k6 = datainputstream.read();
            animatedsprite.pivotX = new short[k6];
            animatedsprite.pivotY = new short[k6];
            for (int l6 = 0; l6 < k6; l6++)
            {
                if (flag2)
                {
                    animatedsprite.pivotX[l6] = datainputstream.readShort();
                    animatedsprite.pivotY[l6] = datainputstream.readShort();
                } else
                {
                    animatedsprite.pivotX[l6] = datainputstream.readByte();
                    animatedsprite.pivotY[l6] = datainputstream.readByte();
                }
                if (flag)
                {
                    animatedsprite.pivotX[l6] = (short)GameFlow.horizontalExtent();
                    animatedsprite.pivotY[l6] = (short)GameFlow.verticalExtent();
                }
            }

            int i7 = datainputstream.read();
            // Zero sequences means one default sequence that plays every composite frame in order,
            // 100 units each.
            if (i7 == 0)
            {
                animatedsprite.sequences = new byte[1][l2];
                animatedsprite.sequenceDurations = new short[1][l2];
                for (int j7 = 0; j7 < l2; j7++)
                {
                    animatedsprite.sequences[0][j7] = (byte)j7;
                    animatedsprite.sequenceDurations[0][j7] = 100;
                }

            } else
            {
                animatedsprite.sequences = new byte[i7][];
                animatedsprite.sequenceDurations = new short[i7][];
                for (int k7 = 0; k7 < i7; k7++)
                {
                    // Each explicit sequence is an unsigned-byte length followed by pairs of a
                    // signed-byte frame index and a short duration.
                    int l7 = datainputstream.read();
                    animatedsprite.sequences[k7] = new byte[l7];
                    animatedsprite.sequenceDurations[k7] = new short[l7];
                    for (int i8 = 0; i8 < l7; i8++)
                    {
                        byte byte0 = datainputstream.readByte();
                        short word2 = datainputstream.readShort();
                        animatedsprite.sequences[k7][i8] = byte0;
                        animatedsprite.sequenceDurations[k7][i8] = word2;
                    }

                }

            }
            // Starts on the first sequence; currentFrame keeps whatever value it had.
            animatedsprite.currentFrames = animatedsprite.sequences[0];
        }
        ((InputStream) (obj)).close();
        GameCanvas.logMessage("end loading sprite property " + s);
        return aspriteimage2;
    }

    private AnimatedSprite(String s, boolean flag, int i)
        throws Exception
    {
        // A name already in spriteCache is not reloaded: the new sprite shares the cached arrays
        // and its name and frameIds stay null.
        AnimatedSprite animatedsprite = (AnimatedSprite)spriteCache.get(s);
        if (animatedsprite != null)
        {
            copyFrom(animatedsprite);
        }
        else
        {
            // Otherwise this sprite loads and becomes the cache entry for s. The public
            // constructors pass false for flag.
            loadSprite(s, this, flag, i);
            name = s;
            spriteCache.put(s, this);
        }
    }

    public AnimatedSprite(String s)
        throws Exception
    {
        this(s, false, -1);
    }

    public AnimatedSprite(String s, int i)
        throws Exception
    {
        this(s, false, i);
    }

    /**
     * Shares arrays with the given sprite, so changing an element in one shows in the other; name
     * and frameIds stay null.
     */
    public AnimatedSprite(AnimatedSprite animatedsprite)
    {
        copyFrom(animatedsprite);
    }

    /**
     * Copies references, not contents; elapsedTime, finished, name and frameIds are not copied.
     */
    private void copyFrom(AnimatedSprite animatedsprite)
    {
        frames = animatedsprite.frames;
        partFrameIndices = animatedsprite.partFrameIndices;
        partOffsetX = animatedsprite.partOffsetX;
        partOffsetY = animatedsprite.partOffsetY;
        sequences = animatedsprite.sequences;
        sequenceDurations = animatedsprite.sequenceDurations;
        currentFrames = animatedsprite.currentFrames;
        currentSequence = animatedsprite.currentSequence;
        hitBoxes = animatedsprite.hitBoxes;
        bounds = animatedsprite.bounds;
        frameBounds = animatedsprite.frameBounds;
        currentFrame = animatedsprite.currentFrame;
        offsetX = animatedsprite.offsetX;
        offsetY = animatedsprite.offsetY;
        repeatCount = animatedsprite.repeatCount;
        visible = animatedsprite.visible;
        pivotX = animatedsprite.pivotX;
        pivotY = animatedsprite.pivotY;
    }

    public final int getFrameCount()
    {
        return currentFrames.length;
    }

    public final int getWidth()
    {
        return bounds[2];
    }

    public final int getHeight()
    {
        return bounds[3];
    }

    /**
     * Indexes at or past the active sequence's length are ignored; the stored value is cast
     * through byte.
     */
    public final void setFrame(int i)
    {
        if (i < currentFrames.length)
        {
            currentFrame = (byte)i;
        }
    }

    public final void setOffset(int i, int j)
    {
        offsetX = i;
        offsetY = j;
    }

    private void setCurrentFrames(byte abyte0[])
    {
        currentFrames = abyte0;
        currentFrame = 0;
    }

    /**
     * Null or out-of-range sequences are ignored; unlike playSequence, this keeps elapsedTime,
     * repeatCount and finished.
     */
    public final void setSequence(int i)
    {
        if (sequences != null && i < sequences.length)
        {
            setCurrentFrames(sequences[i]);
            currentSequence = i;
        }
    }

	/**
	 * Restarts sequence i from its first entry with j repetitions, using repeatCount's meaning in
	 * advance; i is not range-checked.
	 */
	public final void playSequence(int i, int j)
	{
			currentFrame = 0;
			elapsedTime = 0;
			currentSequence = i;
			currentFrames = sequences[currentSequence];
			repeatCount = j;
			finished = false;
	}
	
	public final void advance(int i)
	{
		
		// While the elapsed animation time has gone past the current frame
		elapsedTime += i;
		// Read once, so every step in one call uses the duration of the entry current on entry.
		// With durations of 100, elapsed 30 and i 250, the total 280 becomes 180 at entry 1, then
		// 80 at entry 2, and the loop stops.
		short word0 = sequenceDurations[currentSequence][currentFrame];
		while(elapsedTime >= word0)
		{
			// Advance the frame and subtract the starting frame's duration from the elapsed time
			currentFrame++;

			// If the current frame is out of bounds for the current sequence
			if(currentFrame >= currentFrames.length)
			{
				// If we're supposed to keep looping
				if(repeatCount > 1)
				{
					// Reset the frame and decrement the repeat count
					currentFrame = 0;
					repeatCount--;
				}
				// On the last repetition, stop on the final frame
				else if(repeatCount > 0)
				{
					// Further steps in this loop keep landing back on the last entry until the
					// remaining time drops below the duration.
					currentFrame = currentFrames.length - 1;
					finished = true;
				}
				// A repeat count of zero or less loops forever
				else
					currentFrame = 0;
			}
			
			elapsedTime -= word0;
		}
	}

    /**
     * Draws composite frame i with its origin at (j, k) plus offsetX and offsetY, or plus the
     * GameFlow shifts when flag is set; the callers here pass false.
     */
    private void drawFrame(Graphics g, int i, int j, int k, boolean flag)
    {
        if(visible)
        {
            int l = flag ? j + GameFlow.horizontalShift() : j + offsetX;
            int i1 = flag ? k + GameFlow.verticalShift() : k + offsetY;
            int j1 = l + frameBounds[0];
            int k1 = i1 + frameBounds[1];
            // Skips drawing unless frameBounds overlaps the 176 by 220 area starting at 0: a box
            // at x 170 with width 20 still draws, one at x 176 does not.
            if(j1 < 176 && j1 + frameBounds[2] > 0 && k1 < 220 && k1 + frameBounds[3] > 0)
            {
                short aword0[] = partFrameIndices[i];
                short aword1[] = partOffsetX[i];
                short aword2[] = partOffsetY[i];
                // Parts are drawn from last to first, so part 0 ends up on top.
                for(int l1 = aword0.length - 1; l1 >= 0; l1--)
                {
                    frames[aword0[l1]].drawAnchored(g, l + aword1[l1], i1 + aword2[l1]);
                }

                // drawCount counts only frames that passed the cull.
                if(GameCanvas.debugMode)
                {
                    GameCanvas.drawCount++;
                }
            }
            // Debug outlines are drawn even for culled frames: red for the hit box, green for
            // frameBounds.
            if(GameCanvas.debugMode)
            {
                g.setColor(0xff0000);
                if(flag)
                {
                    g.drawRect(l + GameFlow.horizontalShift(), i1 + GameFlow.verticalShift(), GameFlow.horizontalShift(), GameFlow.verticalShift());
                } else
                {
                    g.drawRect(l + hitBoxes[i][0], i1 + hitBoxes[i][1], hitBoxes[i][2], hitBoxes[i][3]);
                }
                g.setColor(65280);
                g.drawRect(l + frameBounds[0], i1 + frameBounds[1], frameBounds[2], frameBounds[3]);
            }
        }
    }

    /**
     * Draws the active sequence's current entry at (i, j).
     */
    public final void draw(Graphics g, int i, int j)
    {
        drawFrame(g, currentFrames[currentFrame], i, j, false);
    }

    /**
     * Same as draw, but positioned by the anchor bits k.
     */
    public final void drawWithAnchor(Graphics g, int i, int j, int k)
    {
        drawAligned(g, currentFrames[currentFrame], i, j, k);
    }

    /**
     * Anchor bits follow the MIDP Graphics constants LEFT 4, RIGHT 8, HCENTER 1, TOP 0x10, BOTTOM
     * 0x20 and VCENTER 2, checked in that priority per axis; with no bit on an axis, the position
     * is the sprite origin. With bounds x -8 and width 22, RIGHT at 100 moves the origin to 86,
     * placing the box from 78 to 100; HCENTER gives 97, a box centred on 100.
     */
    public final void drawAligned(Graphics g, int i, int j, int k, int l)
    {
        if((l & 4) != 0)
        {
            j -= bounds[0];
        } else
        if((l & 8) != 0)
        {
            j = j - bounds[0] - bounds[2];
        } else
        if((l & 1) != 0)
        {
            j = (j - bounds[0]) - (bounds[2] >> 1);
        }
        if((l & 0x10) != 0)
        {
            k -= bounds[1];
        } else
        if((l & 0x20) != 0)
        {
            k = k - bounds[1] - bounds[3];
        } else
        if((l & 2) != 0)
        {
            k = (k - bounds[1]) - (bounds[3] >> 1);
        }
        drawFrame(g, i, j, k, false);
    }

    /**
     * Only the sprite that loaded the resource unregisters; copies have no name and return at
     * once.
     */
    public final void release()
    {
        if(name != null)
        {
            if(frameIds != null)
            {
                for(int i = 0; i < frameIds.length; i++)
                {
                    String s = String.valueOf(frameIds[i]);
                    AnimatedSprite aanimatedsprite[] = (AnimatedSprite[])spritesByFrame.get(s);
                    if(aanimatedsprite != null)
                    {
                        int j;
                        // Finds this sprite by identity; if it is absent, the array is left as it
                        // was.
                        for(j = 0; j < aanimatedsprite.length && aanimatedsprite[j] != this; j++);
                        if(j < aanimatedsprite.length)
                        {
                            AnimatedSprite aanimatedsprite1[] = new AnimatedSprite[aanimatedsprite.length - 1];
                            System.arraycopy(aanimatedsprite, 0, aanimatedsprite1, 0, j);
                            System.arraycopy(aanimatedsprite, j + 1, aanimatedsprite1, j, aanimatedsprite1.length - j);
                            aanimatedsprite = aanimatedsprite1;
                        }
                        // Once no sprite uses an id, its image also leaves frameCache, so the next
                        // load decodes it again.
                        if(aanimatedsprite.length == 0)
                        {
                            frameCache.remove(s);
                            spritesByFrame.remove(s);
                        }
                        else
                        {
                            spritesByFrame.put(s, aanimatedsprite);
                        }
                    }
                }

            }
            // Removes whatever entry is stored under this name.
            spriteCache.remove(name);
        }
    }
}
