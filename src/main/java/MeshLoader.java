/**
 * Loads animation frames from one resource in stages. loadHeader sizes the per-frame arrays from
 * the frame count, and getFrame marks a frame as wanted by giving it zeroed bounds. loadModel then
 * reads index lists only for wanted frames, and part data only for the parts those frames
 * reference, registering each part's images with the sprite cache. Once the cache has loaded
 * images, prepareBounds fills in each wanted frame's box. clearData drops frame and part data but
 * keeps the arrays for reuse.
 */
public final class MeshLoader
{
	private String resourcePath;
	public PngSpriteCache spriteCache;
	public short[][] frameIndices;
	public short[][] faceIndices;
	public short[][] faceColorsA;
	public short[][] faceColorsB;
	public short[][] frameBounds;

	public MeshLoader(String path)
	{
		resourcePath = path;
		spriteCache = new PngSpriteCache("i", "p", "d");
	}

	public MeshLoader(String path, PngSpriteCache cache)
	{
		resourcePath = path;
		spriteCache = cache;
	}

	/**
	 * Needs loadHeader first so the frame arrays exist; frames whose frameBounds entry is null
	 * are skipped over.
	 */
	public final void loadModel()
	{
		try
		{
			DataReader reader = Platform.openResource("/" + resourcePath);
			int formatFlags = reader.readInt();
			int frameCount = reader.readShort();
			int partCount = reader.readShort();
			// Part arrays are created once and then kept, so a later call fills in parts for newly
			// wanted frames.
			if (faceIndices == null)
				faceIndices = new short[partCount][];
			// one bit per part, set when a requested frame references it
			byte[] usedParts = new byte[partCount + 7 >> 3];
			int partId = 0;
			for (int frame = 0; frame < frameCount; frame++)
			{
				int count = reader.readByte() & 0xFF;
				// Unwanted frames are skipped at 2 bytes per index entry, which keeps the stream
				// aligned with the next frame.
				if (frameBounds[frame] == null)
				{
					reader.skip(count * 2);
					continue;
				}
				frameIndices[frame] = new short[count];
				for (int entry = 0; entry < count; entry++)
				{
					frameIndices[frame][entry] = reader.readShort();
					// Only the low 12 bits of an entry select the part; part 13, for example, sets
					// bit 5 of usedParts[1].
					partId = frameIndices[frame][entry] & 0xFFF;
					usedParts[(partId >> 3)] = ((byte) (usedParts[(partId >> 3)] | 1 << (partId & 0x7)));
				}
			}
			int part = 0;
			// Bit 1 of the format flags means each part carries two extra lists after its triples,
			// each with four shorts per entry.
			if ((formatFlags & 1) != 0)
			{
				if (faceColorsA == null)
				{
					faceColorsA = new short[partCount][];
					faceColorsB = new short[partCount][];
				}
				for (part = 0; part < partCount; part++)
					if ((usedParts[(part >> 3)] >> (part & 0x7) & 0x1) == 0)
					{
						// Unused parts are skipped field by field: 6 bytes per triple, then 8
						// bytes per four-short entry in each extra list.
						reader.skip((reader.readByte() & 0xFF) * 6);
						reader.skip((reader.readByte() & 0xFF) << 3);
						reader.skip((reader.readByte() & 0xFF) << 3);
					} else
					{
						int entries = reader.readByte() & 0xFF;
						// Each triple is an image index, x and y; the image index goes to
						// markPending so the cache will load it.
						faceIndices[part] = new short[entries * 3];
						int pos = 0;
						while (pos < faceIndices[part].length)
						{
							faceIndices[part][pos] = reader.readShort();
							spriteCache.markPending(faceIndices[part][(pos++)]);
							faceIndices[part][(pos++)] = reader.readShort();
							faceIndices[part][(pos++)] = reader.readShort();
						}
						int countA;
						if ((countA = reader.readByte() & 0xFF) > 0)
						{
							faceColorsA[part] = new short[countA << 2];
							for (pos = 0; pos < faceColorsA[part].length; pos++)
								faceColorsA[part][pos] = reader.readShort();
						}
						int countB;
						if ((countB = reader.readByte() & 0xFF) > 0)
						{
							faceColorsB[part] = new short[countB << 2];
							for (pos = 0; pos < faceColorsB[part].length; pos++)
								faceColorsB[part][pos] = reader.readShort();
						}
					}
			} else
			{
				for (part = 0; part < partCount; part++)
					if ((usedParts[(part >> 3)] >> (part & 0x7) & 0x1) == 0)
					{
						reader.skip((reader.readByte() & 0xFF) * 6);
					} else
					{
						int entries = reader.readByte() & 0xFF;
						faceIndices[part] = new short[entries * 3];
						int pos = 0;
						while (pos < faceIndices[part].length)
						{
							faceIndices[part][pos] = reader.readShort();
							spriteCache.markPending(faceIndices[part][(pos++)]);
							faceIndices[part][(pos++)] = reader.readShort();
							faceIndices[part][(pos++)] = reader.readShort();
						}
					}
			}
			reader.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// A read error is printed and loading stops at that point, and the garbage collector is
		// requested either way.
		System.gc();
	}

	public final void setBatchDivisor(int value)
	{
		spriteCache.batchDivisor = value;
	}

	public final boolean prepareBounds()
	{
		if (!spriteCache.loadMore())
			return false;
		// All-zero bounds mark a wanted frame that has not been measured yet, so such a frame is
		// measured again on each call.
		for (int i = frameBounds.length - 1; i >= 0; i--)
			if ((frameBounds[i] != null) && (frameBounds[i][0] == 0) && (frameBounds[i][1] == 0) && (frameBounds[i][2] == 0) && (frameBounds[i][3] == 0))
				computeShapeBounds(i);
		return true;
	}

	public final AnimationCursor getFrame(int frame)
	{
		return getFrame(frame, true);
	}

	public final AnimationCursor getFrame(int frame, boolean flag)
	{
		// Giving the frame zeroed bounds is what makes loadModel read it, so frames must be
		// requested before loading.
		if (frameBounds[frame] == null)
			frameBounds[frame] = new short[4];
		return new AnimationCursor(this, frame, flag);
	}

	public final void clearData()
	{
		if (frameBounds == null)
			return;
		// Relies on frameIndices having the same length as frameBounds, as loadHeader creates
		// them.
		for (int i = frameBounds.length - 1; i >= 0; i--)
		{
			frameBounds[i] = null;
			frameIndices[i] = null;
		}
		if (faceIndices != null)
			for (int i = faceIndices.length - 1; i >= 0; i--)
				faceIndices[i] = null;
		spriteCache.reset();
	}

	public final void computeShapeBounds(int shape)
	{
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		// Images missing from the cache are left out; stored x is shifted right by 2, y is used as
		// stored, and each image's width and height extend the max corner.
		int maxX = -2147483647;
		int maxY = -2147483647;
		for (int entry = frameIndices[shape].length - 1; entry >= 0; entry--)
		{
			int part = frameIndices[shape][entry] & 0xFFF;
			if (faceIndices[part] == null)
				continue;
			short[] parts = faceIndices[part];
			int pos = 0;
			while (pos < parts.length)
			{
				int x;
				int y;
				short image = parts[(pos++)];
				if (spriteCache.imageObjects[image] == null)
				{
					pos += 2;
				} else
				{
					if ((x = parts[(pos++)] >> 2) < minX)
						minX = x;
					if ((y = parts[(pos++)]) < minY)
						minY = y;
					int right;
					if ((right = x + spriteCache.imageObjects[image].getWidth()) > maxX)
						maxX = right;
					int bottom;
					if ((bottom = y + spriteCache.imageObjects[image].getHeight()) > maxY)
						maxY = bottom;
				}
			}
		}
		frameBounds[shape][0] = (short) minX;
		frameBounds[shape][1] = (short) minY;
		frameBounds[shape][2] = (short) maxX;
		frameBounds[shape][3] = (short) maxY;
	}

	public final void loadHeader()
	{
		spriteCache.open();
		try
		{
			DataReader reader;
			(reader = Platform.openResource("/" + resourcePath)).skip(4);
			short s = reader.readShort();
			frameIndices = new short[s][];
			frameBounds = new short[s][];
			reader.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		System.gc();
	}
}
