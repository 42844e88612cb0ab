/**
 * PNG-based sprite cache with on-demand batch loading.
 * Reconstructs PNG file structure from compressed sprite fragments.
 */
public final class PngSpriteCache {

    // Loaded image arrays - one Image2 per sprite index
    public Image2[] imageObjects;

    public Image2[] mirroredImages;

    // 1 = convert raw-mode pixels to boosted grayscale
    public int colorMode;
    // Sprite dimensions
    public short[] widths;
    public short[] heights;
    // Fragment index: 11-byte records (width, height, bit depth, IHDR CRC, palette index)
    public byte[][] indexRecord;


    // PNG signature (first 8 bytes of a PNG file)
    private static final byte[] PNG_SIGNATURE = new byte[]{
            -119, 80, 78, 71, 13, 10, 26, 10
    };

    // Header flags: bit 0 = raw mode with indexed offsets
    private int flags;
    private int imageCount;
    // Bitmap of which images to load
    private byte[] pendingBits;
    private int[] offsets;
    // Embedded resource readers
    private DataReader indexReader;
    private DataReader dataReader;
    private String indexName;
    private String dataName;
    private String paletteName;

    // Batch processing state
    private int pendingCount;
    private int loadedCount;

    // Divides marked count to spread loading across calls. 1 = load all at once
    public int batchDivisor = 1;
    private int lastLoadedIndex = -1;
    // Buffer for PNG reconstruction
    public byte[] pngBuffer;

    // Size of pngBuffer, computed from the largest sprite
    private int pngBufferSize;

    // Raw mode (flags bit 0 set): fragment DAT file management
    private int currentDatIndex = -1;
    // Palettes: 2D array [palette][byte offset]. Masks: 2D array for alpha channel
    private byte[][] paletteData;
    private byte[][] maskData;

    /**
     * Constructor for indexed sprite sets.
     *
     * @param idxFile PNG index file (contains flags, counts, and metadata)
     * @param palettesFile Palettes and alpha masks
     * @param fragFile Fragment data file (compressed image data)
     */
    public PngSpriteCache(String idxFile, String palettesFile, String fragFile) {
        this.indexName = idxFile;
        this.paletteName = palettesFile;
        this.dataName = fragFile;
        this.colorMode = 0;
    }

    /**
     * Open and parse index file to extract metadata.
     */
    public final void open() {
        try {
            // Open index file
            this.indexReader = Platform.openResource("/" + this.indexName);

            // Read header flags and sprite count
            this.flags = this.indexReader.readInt();
            this.imageCount = this.indexReader.readShort();


            this.imageObjects = new Image2[this.imageCount];
            this.mirroredImages = new Image2[this.imageCount];
            // One bit per sprite, rounded up to whole bytes: 9 sprites need 2 bytes.
            this.pendingBits = new byte[(this.imageCount + 7) >> 3];
            this.widths = new short[this.imageCount];
            this.heights = new short[this.imageCount];


            // If bit 0 set, read indexed offset table
            if ((this.flags & 1) != 0) {
                // Holds imageCount + 1 entries so the end of sprite i is offsets[i + 1]. In raw
                // mode the top bits select the numbered data file and the low 20 bits are the byte
                // offset inside it.
                this.offsets = new int[this.imageCount + 1];
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = this.indexReader.readInt();
                }
             }

            // The reader is reopened by the PNG batch, which skips the 4-byte flags and rereads
            // the count there.
            indexReader.close();
            indexReader = null;
        } catch (Exception ex) {

            // On failure the arrays stay null or partly filled, and later calls that index them
            // will throw.
            ex.printStackTrace();
        }
    }

    /**
     * Mark sprite index for loading.
     *
     * @param index Index to load
     */
    public final void markPending(int index) {
        // Byte index and bit within it: index 11 maps to byte 1, bit 3.
        int natIdx = index >> 3;
        int nbit = index & 7;
        // Marking an index twice counts it only once, so pendingCount matches the number of set
        // bits.
        if ((pendingBits[natIdx] >> nbit & 1) == 0) {
            pendingBits[natIdx] |= 1 << nbit;
            this.pendingCount++;
        }
    }

    /**
     * Clear all loaded sprites and marked indices.
     */
    public final void reset() {
        // Only the pending bits and counters are cleared here; palettes, offsets and open readers
        // are left to the batch loaders.
        int clearIdx = imageObjects.length - 1;

        while (clearIdx >= 0) {
            this.imageObjects[clearIdx] = null;
            this.mirroredImages[clearIdx] = null;
            --clearIdx;
        }

        clearIdx = this.pendingBits.length - 1;
        while (clearIdx >= 0) {
            this.pendingBits[clearIdx] = 0;
            --clearIdx;
        }

        // Setting lastLoadedIndex back to -1 makes the next batch reload palettes and restart from
        // index 0.
        this.currentDatIndex = -1;
        this.lastLoadedIndex = -1;
        this.loadedCount = 0;
        this.pendingCount = 0;
    }

    /**
     * Load more marked sprites. Dispatches to PNG batch or raw batch based on flags.
     *
     * @return true if all marked sprites loaded
     */
    public final boolean loadMore() {
        // Also true when nothing was marked, so callers can poll this until it returns true.
        if (loadedCount >= pendingCount) {
            return true;
        }
        if ((flags & 1) == 0) {
            return this.loadPngBatch();
        }
        else {
            return this.loadRawBatch();
        }
    }

    /**
     * Reconstruct PNG files from compressed fragments.
     *
     * Loads palettes, masks, index records and the data offset table on first call,
     * then rebuilds each marked sprite as a PNG file and decodes it.
     *
     * @return true if all loaded sprites are complete
     */
    private boolean loadPngBatch() {
        boolean done = false;
        try {
            // First call: load palettes/masks, index records and data offsets, then size the buffer.
            if (this.lastLoadedIndex == -1) {
                // Load and parse palette/mask pairs
                DataReader res;
                short palCount = (res = Platform.openResource("/" + this.paletteName)).readShort();
                this.paletteData = new byte[palCount][];
                this.maskData = new byte[palCount][];

                for (int i = 0; i < (int) palCount; i++) {
                    this.paletteData[i] = new byte[res.readShort()];
                    res.readFully(this.paletteData[i]);
                    short maskLen;
                    if ((maskLen = res.readShort()) > 0) {
                        this.maskData[i] = new byte[(int) maskLen];
                        res.readFully(this.maskData[i]);
                    }
                }
                res.close();
                System.gc();
                // Pauses briefly after freeing memory before the large index and data reads.
                Thread.sleep(50L);
                // Load fragment index. Stored in indexRecord array for use by PNG reconstruction loop.
                this.indexReader = Platform.openResource("/" + this.indexName);
                // Skips the 4-byte flags word; the short that follows is the sprite count, reused
                // as the record count.
                this.indexReader.skip(4);
                short fragCount;
                indexRecord = new byte[fragCount = this.indexReader.readShort()][11];

                for (int i = 0; i < (int) fragCount; i++) {
                    this.indexReader.readFully(indexRecord[i]);
                }
                this.indexReader.close();
                this.indexReader = null;
                System.gc();



                // Load fragment data file and its offset table
                this.dataReader = Platform.openResource("/" + this.dataName);
                // Reading the offset table leaves dataReader at the first fragment, and the loop
                // below relies on the stream being read forward.
                this.offsets = new int[this.dataReader.readShort()];

                for (int i = 0; i < this.offsets.length; i++) {
                    this.offsets[i] = this.dataReader.readInt();
                }

                // Compute buffer size from largest fragment. Includes all parts of a PNG file
                int total;
                int palIdx;

                // The size is kept across runs, so the largest sprite determines the buffer once.
                if (this.pngBufferSize == 0) {
                    for (int idx = 0; idx < fragCount; idx++) {
                        palIdx = (short) ((indexRecord[idx][9] & 255) << 8 | indexRecord[idx][10] & 255);
                        // Fragment length is the gap between consecutive offsets, which requires
                        // offsets to hold fragCount + 1 entries.
                        int dataLen = this.offsets[idx + 1] - this.offsets[idx];
                        // signature + IHDR + PLTE header + IDAT header + IEND
                        total = 8 + 25 + 8 + 8 + 12 + this.paletteData[palIdx].length + dataLen + (this.maskData[palIdx] == null ? 0 : this.maskData[palIdx].length + 8);
                        if (total > this.pngBufferSize) {
                            this.pngBufferSize = total;
                        }
                    }
                }

                this.pngBuffer = new byte[this.pngBufferSize];
            }
            // Batch loop: iterate through marked indices and reconstruct PNG files
            int loaded = 0;
            // Ceiling division: 10 pending with divisor 3 gives 4 per call, so all are done in 3
            // calls. batchDivisor must not be 0.
            int batchLimit = (this.pendingCount + this.batchDivisor - 1) / this.batchDivisor;
            // Resumes after the last sprite read, because dataReader can only move forward.
            int idx = this.lastLoadedIndex + 1;

            while (idx < this.imageCount) {
                int natIdx;
                int bit;
                short len;
                short pW;
                int pos;

                // Skip indices not marked for loading
                natIdx = idx >> 3;
                bit = idx & 7;
                if ((this.pendingBits[natIdx] >> bit & 1) == 0) {

                } else {
                    // Record bytes 0-1 are the width, read as big-endian.
                    len = (short) ((indexRecord[idx][0] & 255) << 8 | indexRecord[idx][1] & 255);

                    // Skip empty fragments (zero width = placeholder)
                    if (this.imageObjects[idx] == null && len != 0) {

                        // Seek to fragment data if not sequential
                        int chunkStart;
                        // Skips fragments between the previous read and this one. This relies on
                        // dataReader sitting exactly at offsets[lastLoadedIndex + 1].
                        if (idx > this.lastLoadedIndex + 1) {
                            this.dataReader.skip(this.offsets[idx] - this.offsets[this.lastLoadedIndex + 1]);
                        }

                        this.lastLoadedIndex = idx;
                        pW = (short) ((indexRecord[idx][2] & 255) << 8 | indexRecord[idx][3] & 255);

                        // Cache dimensions
                        this.widths[idx] = len;
                        this.heights[idx] = pW;

                        // Build PNG structure in preallocated buffer
                        byte bitDepth = indexRecord[idx][4];
                        // Bytes 5-8 hold the stored IHDR CRC, written unchanged after the header
                        // fields.
                        chunkStart = (indexRecord[idx][5] & 255) << 24;
                        chunkStart |= (indexRecord[idx][6] & 255) << 16;
                        chunkStart |= (indexRecord[idx][7] & 255) << 8;
                        chunkStart |= indexRecord[idx][8] & 255;
                        short paletteIndex = (short) ((indexRecord[idx][9] & 255) << 8 | indexRecord[idx][10] & 255);
                        int compressedLen = this.offsets[idx + 1] - this.offsets[idx];

                        // PNG signature
                        System.arraycopy(PNG_SIGNATURE, 0, this.pngBuffer, 0, 8);
                        pos = 8;

                        // IHDR chunk (header)
                        this.writeInt(this.pngBuffer, pos, 13);
                        pos += 4;
                        this.writeInt(this.pngBuffer, pos, 1229472850);
                        pos += 4;
                        this.writeInt(this.pngBuffer, pos, len);
                        this.writeInt(this.pngBuffer, pos + 4, pW);
                        pos += 8;
                        this.pngBuffer[pos++] = bitDepth;
                        // Colour type 3 (indexed), then compression, filter and interlace all set
                        // to 0.
                        this.pngBuffer[pos++] = 3;
                        this.pngBuffer[pos++] = 0;
                        this.pngBuffer[pos++] = 0;
                        this.pngBuffer[pos++] = 0;
                        this.writeInt(this.pngBuffer, pos, chunkStart);
                        pos += 4;

                        // PLTE chunk (palette)
                        this.writeInt(this.pngBuffer, pos, this.paletteData[paletteIndex].length - 4);
                        pos += 4;
                        this.writeInt(this.pngBuffer, pos, 1347179589);
                        pos += 4;
                        System.arraycopy(this.paletteData[paletteIndex], 0, this.pngBuffer, pos, this.paletteData[paletteIndex].length);
                        pos += this.paletteData[paletteIndex].length;

                        // Optional tRNS chunk (alpha mask). Skip if missing
                        if (this.maskData[paletteIndex] != null) {
                            this.writeInt(this.pngBuffer, pos, this.maskData[paletteIndex].length - 4);
                            pos += 4;
                            this.writeInt(this.pngBuffer, pos, 1951551059);
                            pos += 4;
                            System.arraycopy(this.maskData[paletteIndex], 0, this.pngBuffer, pos, this.maskData[paletteIndex].length);
                            pos += this.maskData[paletteIndex].length;
                        }

                        // IDAT chunk (compressed data stream)
                        this.writeInt(this.pngBuffer, pos, compressedLen - 4);
                        pos += 4;
                        this.writeInt(this.pngBuffer, pos, 1229209940);
                        pos += 4;

                        // Read compressed image directly into buffer
                        this.dataReader.read(this.pngBuffer, pos, compressedLen);
                        pos += compressedLen;

                        // IEND chunk (terminator)
                        this.writeInt(this.pngBuffer, pos, 0);
                        pos += 4;
                        this.writeInt(this.pngBuffer, pos, 1229278788);
                        pos += 4;
                        this.writeInt(this.pngBuffer, pos, -1371381630);
                        pos += 4;

                        // Decode PNG buffer into game image
                        this.imageObjects[idx] = Platform.createImageFromBytes(0, this.pngBuffer, 0, pos);
                        this.mirroredImages[idx] = Platform.copyImage(this.imageObjects[idx], 0);

                        System.gc();
                        Thread.sleep(10L);


                        // Clear the pending bit
                        this.pendingBits[natIdx] &= ~(1 << bit);
                        ++loaded;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }

                        // Stop once this call's batch is full
                        if (loaded >= batchLimit) {
                            break;
                        }
                    } else {
                        // Already-loaded or zero-width sprites count as done without reading data,
                        // and they do not count toward the batch limit check.
                        this.pendingBits[natIdx] &= ~(1 << bit);
                        ++loaded;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }
                    }
                }
                ++idx;

            }

            // Cleanup resources when all images loaded
            if (done) {
                // Frees every table once all marked sprites are done. The next run reloads them
                // because lastLoadedIndex is reset.
                indexRecord = null;
                this.dataReader.close();
                this.dataReader = null;
                this.pngBuffer = null;
                this.paletteData = null;
                this.maskData = null;
                this.offsets = null;
                this.lastLoadedIndex = -1;
                this.loadedCount = 0;
                this.pendingCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();

        return done;
    }

    /**
     * Raw mode: reads per-sprite DAT files, builds ARGB pixel arrays.
     * Does palette-indirect to ARGB conversion.
     */
    private boolean loadRawBatch() {
        boolean done = false;
        try {
            if (this.lastLoadedIndex == -1) {
                // Same resource container as PNG batch but without masks
                DataReader res = Platform.openResource("/" + this.paletteName);
                int palCount = res.readShort();
                this.paletteData = new byte[palCount][];

                for (int i = 0; i < palCount; i++) {
                    this.paletteData[i] = new byte[res.readShort()];
                    res.readFully(this.paletteData[i]);
                }

                res.close();
            }

            int loaded = 0;
            int batchLimit = (this.pendingCount + this.batchDivisor - 1) / this.batchDivisor;
            int idx = this.lastLoadedIndex + 1;

            while (idx < this.imageCount) {
                int natIdx = idx >> 3;
                int bit = idx & 7;
                if ((this.pendingBits[natIdx] >> bit & 1) == 0) {

                } else if (this.imageObjects[idx] != null) {
                    // Already loaded
                    this.pendingBits[natIdx] &= ~(1 << bit);
                    ++loaded;
                    ++this.loadedCount;
                    if (this.loadedCount >= this.pendingCount) {
                        done = true;
                        break;
                    }
                } else {
                    int ampIdx;
                    // The offset's high bits select the data file, named dataName followed by the
                    // number. Moving to another file reopens it and seeks to the low-20-bit
                    // position.
                    if ((ampIdx = this.offsets[idx] >> 20) != this.currentDatIndex) {
                        this.currentDatIndex = ampIdx;
                        if (this.dataReader != null) {
                            this.dataReader.close();
                        }
                        this.dataReader = Platform.openResource("/" + this.dataName + ampIdx);
                        System.out.println("dat name:/" + this.dataName + ampIdx + " datIN:" + this.dataReader);
                        this.dataReader.skip(this.offsets[idx] & 1048575);
                    } else if (idx > this.lastLoadedIndex + 1) {
                        // Same file: skip forward past the sprites that were not requested. This
                        // assumes offsets are in order within a file.
                        ampIdx = this.offsets[idx] - this.offsets[this.lastLoadedIndex + 1];
                        this.dataReader.skip(ampIdx);
                    }

                    this.lastLoadedIndex = idx;
                    short w;
                    // A zero width reads no further fields and the sprite stays unloaded; it counts
                    // as done, as in the PNG batch.
                    if ((w = this.dataReader.readShort()) == 0) {
                        this.pendingBits[natIdx] &= ~(1 << bit);
                        ++loaded;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }
                    } else {
                        short h = this.dataReader.readShort();
                        short palIdx = this.dataReader.readShort();
                        byte[] palette = this.paletteData[palIdx];
                        this.widths[idx] = w;
                        this.heights[idx] = h;
                        int[] pixels = new int[w * h];

                        // Expand indexed pixels via palette to ARGB
                        for (int s = 0; s < pixels.length; s++) {
                            // Each palette entry has 4 bytes, shifted into one int from the high
                            // byte down.
                            int pIdx = (this.dataReader.readByte() & 255) << 2;
                            pixels[s] |= (palette[pIdx] & 255) << 24;
                            pixels[s] |= (palette[pIdx + 1] & 255) << 16;
                            pixels[s] |= (palette[pIdx + 2] & 255) << 8;
                            pixels[s] |= palette[pIdx + 3] & 255;

                            // Grayscale: luminance boosted by 1.5, stored in the green channel
                            if(this.colorMode == 1){
                                int argb = pixels[s];
                                // Integer luma times 1.5, clamped to 255: pure white gives 255 *
                                // 1.5 = 382, which is clamped to 255.
                                int gray = (299 * (argb >> 16 & 255) / 1000 + 587 * (argb >> 8 & 255) / 1000 + 114 * (argb >> 0 & 255) / 1000) * 15 / 10;
                                if (gray > 255) {
                                    gray = (255);
                                }

                                // Keeps alpha and puts the gray only in the green byte; red and
                                // blue are 0.
                                pixels[s] = (argb & 0xFF000000) | (gray << 8);
                            }

                        }

                        this.imageObjects[idx] = Platform.createRgbImage(pixels, w, h);
                        this.mirroredImages[idx] = Platform.copyImage(this.imageObjects[idx], 0);

                        this.pendingBits[natIdx] &= ~(1 << bit);
                        ++loaded;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }

                        // Stop once this call's batch is full
                        if (loaded >= batchLimit) {
                            break;
                        }
                    }
                }
                ++idx;

            }

            // Cleanup resources when all images loaded
			if (done) {
				if (this.dataReader != null) {
					this.dataReader.close();
					this.dataReader = null;
				}

				this.currentDatIndex = -1;
				this.paletteData = null;
				this.maskData = null;

				this.lastLoadedIndex = -1;
				this.loadedCount = 0;
				this.pendingCount = 0;
			}
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();

        return done;
    }

    /**
     * Write 32-bit big-endian integer to byte array.
     */
    private void writeInt(byte[] arr, int offset, int value) {
        arr[offset++] = (byte) (value >> 24);
        arr[offset++] = (byte) (value >> 16);
        arr[offset++] = (byte) (value >> 8);
        arr[offset] = (byte) value;
    }
}
