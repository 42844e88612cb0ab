/**
 * Loads a tile map from a resource and keeps per-tile data plus two link structures over the
 * pooled objects of WorldState, identified by slot number. Each object sits in a doubly linked
 * list for its coarse cell, which is an eighth of the view in each axis. It also sits in a singly
 * linked chain for its tile, whose head is bits 16-23 of tileData and whose links are in nextLink.
 * The top byte of tileData combines tileFlags with flag bits from the objects chained on that
 * tile, so it is rebuilt whenever flags or chains change. Three special slots raise blockCounts in
 * the 3x3 cells around them; when a cell's count falls to zero, its type-31 objects are removed.
 */
public final class TileMap {
      
    /**
     * Cell size in tiles, set by load to one eighth of the view size; every tile-to-cell
     * conversion divides by these.
     */
    public int cellWidth;
    public int cellHeight;
    public int viewWidth;
    public int viewHeight;
    // bits 0-7: base tile, 8-15: item kind, 16-23: first object slot, 24-31: tile flags
    public int[][] tileData;
    /**
     * Per-tile flags read from the map, kept apart from tileData so that its top byte can be
     * rebuilt after object bits change; setTileFlag and clearTileFlag change only bits 0-5.
     */
    private byte[][] tileFlags;
    /**
     * Per-tile 16-bit ids from the optional id layer; tiles the layer does not mention stay 0.
     */
    public short[][] tileIds;
    public int mapWidth;
    public int mapHeight;
    /**
     * Per cell, the number of special-slot objects in that cell or in one of its eight neighbours.
     */
    public int[][] blockCounts;
    /**
     * Tile chains indexed by slot; 0 ends a chain. Slot 0 can end a chain because WorldState never
     * hands it out.
     */
    private int[] nextLink = new int[100];
    /**
     * Row 0 holds the previous slot and row 1 the next slot in a cell list, with 0 meaning none;
     * its 100 entries match the WorldState pool.
     */
    private int[][] listLinks = new int[2][100];
    /**
     * First slot of each cell's list, 0 when the list is empty.
     */
    private int[][] cellHeads;
    private int gridWidth;
    private int gridHeight;
   
    public TileMap(int viewW, int viewH) {
        viewWidth = viewW;
        viewHeight = viewH;
    }

    /**
     * resetLinks writes to nextLink and listLinks, which only the field initialisers create, so
     * this instance cannot load another map after this call.
     */
    public final void clearData() {
        tileData = null;
        tileFlags = null;
        tileIds = null;
        blockCounts = null;
        nextLink = null;
        listLinks = null;
        cellHeads = null;
    }

    /**
     * Header: 8 skipped bytes, width and height as unsigned shorts, two ignored unsigned shorts, a
     * format byte, then 5 skipped bytes. Format 0 keeps objects and layers in this stream. Any
     * other format reads objects here and layers from a second resource named in this one. Any
     * exception is printed and swallowed, which leaves the arrays filled only as far as reading
     * got.
     */
    public final void load(String path) {
        // chainObject and linkIntoCell only add links, so links left from a previous map must be
        // cleared before objects are inserted.
        resetLinks();
        DataReader reader = Platform.openResource(path);
        try {
            reader.skip(8);         
            int u = reader.readUnsignedShort();
            int v = reader.readUnsignedShort();            
            mapWidth = u;
            mapHeight = v;            
            cellWidth = viewWidth / 8;
            cellHeight = viewHeight / 8;
            tileData = new int[v][u];
            tileFlags = new byte[v][u];
            tileIds = new short[v][u];
            // Ceiling division gives a partial edge cell its own grid entry: a 50-tile-wide map
            // with cellWidth 16 gives (50 + 15) / 16 = 4 columns.
            gridWidth = (tileData[0].length + cellWidth - 1) / cellWidth;
            gridHeight = (tileData.length + cellHeight - 1) / cellHeight;            
            cellHeads = new int[gridHeight][gridWidth];
            blockCounts = new int[gridHeight][gridWidth];
            reader.readUnsignedShort();
            reader.readUnsignedShort();
            byte format = reader.readByte();
            reader.skip(1);
            reader.skip(4);            
            if (format == 0) {
                readLayers(reader, false);                
            } else {
                // Layers live in a separate map file named inside this one.
                byte[] nameBytes = new byte[reader.readUnsignedShort()];
                reader.skip(4);
                reader.readFully(nameBytes);
                reader.skip(4);               
                readObjects(reader);
                reader.close();                
                String name = new String(nameBytes);
                // The second resource is "/" + name + ".map"; new String decodes the name bytes
                // with the platform default charset.
                reader = Platform.openResource(new StringBuffer().append("/").append(name).append(".map").toString());
                // With pattern true, readLayers skips that file's object block, since objects were
                // already read from this stream.
                readLayers(reader, true);
            }            
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }        
    }

    /**
     * Ignores targets outside the map and a null fighter. If the move enters a different cell
     * whose block count is zero or below, type 31 is removed from the map and type 22 stays put
     * after relinkObject and gets mode 2. Other types move as usual.
     */
    public final void moveObject(Fighter fighter, int newX, int newY) {
        if (newX < 0 || newX >= mapWidth || newY < 0 || newY >= mapHeight) {
            return;
        }
        if (fighter == null) {
            return;
        }
        int cellX = fighter.gridX / cellWidth;
        int cellY = fighter.gridY / cellHeight;
        int newCellX = newX / cellWidth;
        int newCellY = newY / cellHeight;
        if (cellX != newCellX || cellY != newCellY) {
            if (blockCounts[newCellY][newCellX] <= 0) {
                if (fighter.type == 31) {
                    removeObject(fighter);
                    return;
                }
                if (fighter.type == 22) {
                    relinkObject(fighter);
                    fighter.mode = 2;
                    return;
                }
            }
            // The old cell comes from gridX and gridY before they are updated. Unlinking first
            // lets removeBlock lower counts around the old cell before addBlock raises them around
            // the new one.
            unlinkFromCell(fighter.subState, cellX, cellY);
            linkIntoCell(fighter.subState, newCellX, newCellY);
        }
        // The tile chain changes even when the cell does not. unchainObject must find the object
        // at its old tile, so gridX and gridY are assigned only afterwards.
        unchainObject(fighter.subState, fighter.gridX, fighter.gridY);
        chainObject(fighter.subState, newX, newY);
        fighter.gridX = newX;
        fighter.gridY = newY;
        // With the anchor equal to the new position, relinkObject returns at once until the grid
        // position changes by some other route.
        fighter.anchorX = fighter.gridX;
        fighter.anchorY = fighter.gridY;
    }
       
    /**
     * Finds the cell list and tile chain from gridX and gridY, so these must still match the place
     * the object was inserted. WorldState.enqueue then starts the countdown before the slot can be
     * reused.
     */
    public final void removeObject(Fighter fighter) {
        if (fighter == null) {
            return;
        }
        int cellX = fighter.gridX / cellWidth;
        int cellY = fighter.gridY / cellHeight;
        unlinkFromCell(fighter.subState, cellX, cellY);
        unchainObject(fighter.subState, fighter.gridX, fighter.gridY);
        WorldState.enqueue(fighter.subState);
    }
       
    /**
     * Links by gridX and gridY without a bounds check, so the position must lie on the map.
     */
    public final void insertObject(Fighter fighter) {
        int cellX = fighter.gridX / cellWidth;
        int cellY = fighter.gridY / cellHeight;
        linkIntoCell(fighter.subState, cellX, cellY);
        chainObject(fighter.subState, fighter.gridX, fighter.gridY);
    }
       
    public final int getTileId(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return 0;
        }
        return tileIds[y][x];
    }
       
    /**
     * Bits 8-15 hold the kind that readObjects ORs in for a type-3 record on the tile; 0 is
     * returned off the map.
     */
    public final int getHandlerSlot(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return 0;
        }
        return (tileData[y][x] & 0xFF00) >>> 8;
    }       
   
    /**
     * Bits 16-23 hold the head slot of the tile's object chain; 0 means an empty chain, and 0 is
     * also returned off the map.
     */
    public final int getLayerTwo(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return 0;
        }       
        return (tileData[y][x] & 0xFF0000) >>> 16;
    }
       
    /**
     * No bounds check; the index must be a slot from 0 to 99.
     */
    public final int getNextLink(int i) {
        return nextLink[i];
    }
       
    /**
     * Returns 0 off the grid, and WorldState.get(0) is null, so a walk started there ends at once.
     */
    public final int getCellHead(int x, int y) {
        if (x < 0 || x >= gridWidth || y < 0 || y >= gridHeight) {
            return 0;
        }
        return cellHeads[y][x];
    }
       
    public final int getNextInCell(int i) {
        return listLinks[1][i];
    }
           
    /**
     * Returns -1 for a column outside the map.
     */
    public final int toCellX(int i) {
        if (i < 0 || i >= mapWidth) {
            return -1;
        }
        return i / cellWidth;
    }
       
    public final int toCellY(int i) {
        if (i < 0 || i >= mapHeight) {
            return -1;
        }
        return i / cellHeight;
    }
       
    /**
     * Returns the full top byte, map flags plus object bits, as a signed byte; -1 off the map.
     */
    public final byte getHighByte(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }
        return (byte) (tileData[y][x] >>> 24);
    }

    /**
     * Returns only the map's own flags, without object bits.
     */
    public final byte getTileFlags(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }
        return tileFlags[y][x];
    }
       
    /**
     * Only the low 6 bits of flag are ORed in. refreshTile then rebuilds the top byte so that the
     * object bits are kept.
     */
    public final void setTileFlag(int x, int y, byte flag) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return;
        }
        tileFlags[y][x] |= flag & 63;
        refreshTile(x, y);
    }
   
    public final void clearTileFlag(int x, int y, byte flag) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return;
        }
        // OR-ing 192 into the mask keeps bits 6 and 7 whatever flag is. Example: flag 0xC1 gives a
        // mask of 0xFE, which clears only bit 0.
        tileFlags[y][x] &= ~flag | 192;       
        refreshTile(x, y);
    }
   
    /**
     * Rebuilds the tile's top byte: clears it, copies tileFlags, then ORs in the bits of every
     * object on the tile's chain. A negative flag byte is sign-extended, but the shift by 24
     * pushes the extra bits out of the int.
     */
    private void refreshTile(int x, int y) {
        tileData[y][x] &= 0xFFFFFF;
        tileData[y][x] |= tileFlags[y][x] << 24;        
        for (int link = getLayerTwo(x, y); link != 0; link = nextLink[link]) {
            applyFlagBits(x, y, WorldState.get(link).flags);
        }
    }
   
    /**
     * ORs the object's bits into the tile without chaining it, so the next rebuild of that tile
     * drops them.
     */
    public final void setTileObject(int x, int y, Fighter fighter) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return;
        }        
        applyFlagBits(x, y, fighter.flags);
    }

    /**
     * Rebuilds the top byte of the anchor tile from its flags and chain, then moves the anchor to
     * the grid position. It does nothing when the two already match, and it never changes any
     * chain.
     */
    public final void relinkObject(Fighter fighter) {
        if (fighter.gridX == fighter.anchorX && fighter.gridY == fighter.anchorY) {
            return;
        }       
        // Reads the chain head straight from bits 16-23 with no bounds check, so the anchor must
        // lie on the map.
        int link = tileData[fighter.anchorY][fighter.anchorX] >>> 16 & 0xFF;
        tileData[fighter.anchorY][fighter.anchorX] &= 0xFFFFFF;
        tileData[fighter.anchorY][fighter.anchorX] |= tileFlags[fighter.anchorY][fighter.anchorX] << 24;
        for (; link != 0; link = nextLink[link]) {
            int flags = WorldState.get(link).flags;          
            applyFlagBits(fighter.anchorX, fighter.anchorY, flags);           
        }
        fighter.anchorX = fighter.gridX;
        fighter.anchorY = fighter.gridY;
    }

    /**
     * Raises the count of each cell in the 3x3 block around (cellX, cellY), clipped to the grid. A
     * column past the right edge ends the method, since every later column is further right. A row
     * past the bottom ends only that column. Example: cellX 0 on a 4-wide grid touches columns 0
     * and 1.
     */
    public final void addBlock(int cellX, int cellY) {       
        for (int col = cellX - 1; col <= cellX + 1; col++) {            
            if (col < 0) {
                continue;
            }            
            if (col >= gridWidth) {
                return;
            }            
            for (int row = cellY - 1; row <= cellY + 1; row++) {
                if (row < 0) {
                    continue;
                }                
                if (row >= gridHeight) {
                    break;
                }                 
                blockCounts[row][col]++;
            }
        }
    }
   
    /**
     * Lowers the same 3x3 block. Each cell whose count reaches zero or below has its type-31
     * objects removed, and each removal goes through unlinkFromCell and enqueue.
     */
    public final void removeBlock(int cellX, int cellY) {       
        for (int col = cellX - 1; col <= cellX + 1; col++) {
            if (col < 0) {
                continue;
            }          
            if (col >= gridWidth) {
                return;
            }
            for (int row = cellY - 1; row <= cellY + 1; row++) {
                if (row < 0) {
                    continue;
                }
                if (row >= gridHeight) {
                    break;
                }              
                blockCounts[row][col]--;
                if (blockCounts[row][col] <= 0) {
                    // A cell with no objects has head 0, which get turns into null, so the loop
                    // does not run.
                    Fighter fighter = WorldState.get(getCellHead(col, row));                 
                    while (fighter != null) {
                        // The next link is read first: removing the object clears its link.
                        Fighter next = WorldState.get(getNextInCell(fighter.subState));
                        if (fighter.type == 31) {
                            removeObject(fighter);
                        }                        
                        fighter = next;
                    }
                }
            }
        }
    }
   
    /**
     * At the head, the successor becomes the head and its previous link is cleared. In the middle,
     * prev and next are joined; a 0 on either side writes into the unused slot 0 entries. The
     * removed slot's own links are not always cleared, and linkIntoCell overwrites both on the
     * next insert. Special slots then lower blockCounts around the cell they left.
     */
    private void unlinkFromCell(int slot, int cellX, int cellY) {
        if (cellHeads[cellY][cellX] == slot) {           
            cellHeads[cellY][cellX] = listLinks[1][slot];            
            listLinks[1][slot] = 0;            
            listLinks[0][cellHeads[cellY][cellX]] = 0;
        } else {           
            int prev = listLinks[0][slot];            
            int next = listLinks[1][slot];            
            listLinks[1][prev] = next;
            listLinks[0][next] = prev;
        }
        if (slot == WorldState.typeZeroSlot || slot == WorldState.typeOneSlot || slot == WorldState.typeTwoSlot) {
            removeBlock(cellX, cellY);
            return;
        }
    }
   
    /**
     * Pushes the slot onto the front of the cell list and sets both of its links, so no stale
     * links from an earlier cell remain. Special slots raise blockCounts around the new cell.
     */
    private void linkIntoCell(int slot, int cellX, int cellY) {
        if (cellHeads[cellY][cellX] == 0) {           
            cellHeads[cellY][cellX] = slot;
            listLinks[0][slot] = 0;
            listLinks[1][slot] = 0;
        } else {           
            listLinks[0][slot] = 0;
            listLinks[1][slot] = cellHeads[cellY][cellX];            
            listLinks[0][cellHeads[cellY][cellX]] = slot;           
            cellHeads[cellY][cellX] = slot;
        }        
        if (slot == WorldState.typeZeroSlot || slot == WorldState.typeOneSlot || slot == WorldState.typeTwoSlot) {
            addBlock(cellX, cellY);
        }
    }
   
    /**
     * Appends the slot to the end of the tile chain, or makes it the head, then ORs its flag bits
     * into the tile; slots of 0 or less are ignored. The head is stored by OR, which is correct
     * because getLayerTwo has just shown bits 16-23 to be zero. The appended slot's nextLink must
     * be 0, as resetLinks and unchainObject leave it.
     */
    private void chainObject(int slot, int x, int y) {
        if (slot <= 0) {
            return;
        }        
        int link;
        if ((link = getLayerTwo(x, y)) == 0) {         
            tileData[y][x] |= slot << 16;
        } else {
            int last = 0;
            for (; link != 0; link = nextLink[link]) {
                last = link;
            }            
            nextLink[last] = slot;
        }
        Fighter fighter = WorldState.get(slot);
        applyFlagBits(x, y, fighter.flags);
        // Types 9 and 10 may also stamp a code into nearby tiles: 1 for type 10 at frame 0, and 13
        // for type 9 at frame 0 or 4. Directions 1 and 3 mark the three tiles below, y+1 to y+3.
        // Other directions mark x to x+2 on the same row. These tiles must lie on the map. The
        // marks go into tileFlags, so later rebuilds keep them and unchainObject does not remove
        // them.
        if (fighter.type == 9 || fighter.type == 10) {
            int code;
            if (fighter.type == 10) {               
                if (fighter.frameIndex != 0) {
                    return;
                }
                code = 1;               
            } else {               
                if (fighter.frameIndex != 4 && fighter.frameIndex != 0) {
                    return;
                }
                code = 13;
            }            
            if (fighter.defaultDirection == 3 || fighter.defaultDirection == 1) {
                for (int row = y + 3; row > y; row--) {
                    tileFlags[row][x] |= code & 0x3F;
                    tileData[row][x] |= code << 24;
                }
            } else {
                for (int col = x + 2; col >= x; col--) {
                    tileFlags[y][col] |= code & 0x3F;
                    tileData[y][col] |= code << 24;
                }
            }
        }       
    }
       
    /**
     * Rebuilds the top byte from tileFlags, unlinks the slot, and ORs back the bits of each
     * remaining object. Example: removing 7 from chain 5, 7, 9 joins 5 to 9 while at link 5,
     * clears nextLink[7], then applies 9, so 7's bits are left out.
     */
    private void unchainObject(int slot, int x, int y) {
        if (slot <= 0) {
            return;
        }       
        int link;
        if ((link = getLayerTwo(x, y)) == 0) {         
            return;
        }        
        tileData[y][x] &= 0xFFFFFF;
        tileData[y][x] |= tileFlags[y][x] << 24;        
        if (link == slot) {         
            link = nextLink[slot];          
            // Bits 16-23 must be cleared before the new head goes in; an OR alone would merge the
            // old and new slot numbers.
            tileData[y][x] &= ~0xFF0000;            
            tileData[y][x] |= link << 16;            
            nextLink[slot] = 0;
        }
        while (link != 0) {
            applyFlagBits(x, y, WorldState.get(link).flags);           
            if (nextLink[link] == slot) {               
                nextLink[link] = nextLink[slot];               
                nextLink[slot] = 0;
            }            
            link = nextLink[link];
        }
    }
       
    /**
     * Maps object flag bits 1, 2, 3 and 4 onto tileData bits 29, 28, 26 and 27, all in the top
     * byte. Bits are only set here, so clearing them needs a rebuild from tileFlags.
     */
    private void applyFlagBits(int x, int y, int flags) {        
        if ((flags & 2) != 0) {
            tileData[y][x] |= 536870912;
        }
        if ((flags & 4) != 0) {
            tileData[y][x] |= 268435456;
        }
        if ((flags & 8) != 0) {
            tileData[y][x] |= 67108864;
        }
        if ((flags & 16) != 0) {
            tileData[y][x] |= 134217728;
        }
    }
       
    /**
     * Clears the chain and cell-list links of all 100 slots; load reallocates cellHeads and the
     * tile arrays itself.
     */
    private void resetLinks() {
        for (int idx = 0; idx < 100; idx++) {
            nextLink[idx] = 0;
            listLinks[0][idx] = 0;
            listLinks[1][idx] = 0;
        }
    }

    /**
     * Reads in order: one base byte per tile into bits 0-7, an optional id layer, the object
     * block, then an optional flag layer. With pattern true, a 30-byte prefix is skipped, and the
     * object block is skipped by its unsigned-short length plus 8. Each optional layer starts with
     * an unsigned-short count; 0 means the layer is absent and 8 bytes are skipped.
     */
    private void readLayers(DataReader reader, boolean pattern) {
        try {
            if (pattern) {
                reader.skip(30);
            }           
            reader.skip(8);           
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    tileData[row][col] |= reader.readByte() & 0xFF;
                }
            }
           
            reader.skip(4);           
            int count;
            if ((count = reader.readUnsignedShort()) > 0) {
                count--;
                reader.skip(4);               
                // Encodings: 0 is one unsigned byte per tile, 3 is one short per tile, and 1 and 2
                // are sparse records of a short value and a byte or short tile index. A sparse
                // loop lowers count by 2 or 3 per record and stops at zero or below. An unknown
                // encoding reads nothing before the trailing 4-byte skip.
                switch (reader.readByte()) {
                case 0:                   
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                            tileIds[row][col] = (short) (reader.readByte() & 0xFF);
                        }
                    }
                    break;
                case 1:
                    while (count > 0) {                       
                        short value = reader.readShort();                        
                        int idx;
                        // A sparse index is split row-major: with mapWidth 20, index 47 gives row
                        // 2, column 7. A byte index reaches only tiles 0-255.
                        int row = (idx = reader.readByte() & 0xFF) / mapWidth;
                        int col = idx % mapWidth;                       
                        tileIds[row][col] = value;
                        count -= 2;
                    }
                    break;
                case 2:
                    while (count > 0) {                        
                        short value = reader.readShort();                       
                        short idx;
                        int row = (idx = reader.readShort()) / mapWidth;
                        int col = idx % mapWidth;                        
                        tileIds[row][col] = value;
                        count -= 3;
                    }
                    break;
                case 3:
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                            tileIds[row][col] = reader.readShort();
                        }
                    }
                    break;
                }               
                reader.skip(4);
            } else {
                reader.skip(8);
            }           
            if (pattern) {
                reader.skip(reader.readUnsignedShort() + 8);
            } else {
                readObjects(reader);
            }
            int count2;
            if ((count2 = reader.readUnsignedShort()) > 0) {
                count2--;
                reader.skip(4);               
                switch (reader.readByte()) {
                case 0:                   
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                            // Flags are ORed in, so both tileFlags and the top byte can only gain
                            // bits here. The top byte is copied from tileFlags after each read.
                            tileFlags[row][col] |= reader.readByte();
                            tileData[row][col] |= tileFlags[row][col] << 24;
                        }
                    }
                    break;
                case 1:
                    while (count2 > 0) {                       
                        int value = reader.readByte() & 0xFF;                       
                        int idx;
                        int row = (idx = reader.readByte() & 0xFF) / mapWidth;
                        int col = idx % mapWidth;                        
                        // The flag value is read unsigned. OR-ing it into tileFlags and shifting
                        // it into the top byte keeps the two in step.
                        tileFlags[row][col] |= (byte) value;
                        tileData[row][col] |= value << 24;
                        count2 -= 2;
                    }
                    break;
                case 2:
                    while (count2 > 0) {                        
                        int value = reader.readByte() & 0xFF;                       
                        short idx;
                        int row = (idx = reader.readShort()) / mapWidth;
                        int col = idx % mapWidth;                       
                        tileFlags[row][col] |= (byte) value;
                        tileData[row][col] |= value << 24;
                        count2 -= 3;
                    }
                    break;
                }               
                reader.skip(4);
            }           
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
       
    /**
     * A count of 0 skips 8 bytes; otherwise 4 bytes are skipped and count records follow. Each
     * record has a type byte and a short position, split into column position % mapWidth and row
     * position / mapWidth. Type 3 ORs a slot kind into bits 8-15 and reads amount and level
     * between two skipped bytes. Every other type takes a pooled object and reads its effects and
     * properties into it, then inserts it.
     */
    private void readObjects(DataReader reader) {
        try {
            int objectCount;
            if ((objectCount = reader.readUnsignedShort()) > 0) {
                reader.skip(4);
                while (objectCount > 0) {                    
                    int typeCode = reader.readByte() & 0xFF;                   
                    short position;
                    int col = (position = reader.readShort()) % mapWidth;
                    int row = position / mapWidth;                    
                    if (typeCode == 3) {
                        ItemSlot slot = EventRouter.acquireSlot();
                        tileData[row][col] |= slot.kind << 8;
                        reader.skip(1);
                        slot.amount = reader.readInt();
                        slot.level = reader.readShort();
                        reader.skip(1);
                    } else {
                        Fighter fighter;                                          
                        (fighter = WorldState.acquire()).type = typeCode;
                        if (typeCode == 0) {
                            // These slots make linkIntoCell and unlinkFromCell adjust blockCounts.
                            // They are recorded before insertObject at the end, so the object's
                            // own insertion is counted.
                            WorldState.typeZeroSlot = fighter.subState;
                        } else if (typeCode == 1) {
                            WorldState.typeOneSlot = fighter.subState;
                        } else if (typeCode == 2) {
                            WorldState.typeTwoSlot = fighter.subState;
                        }                      
                        fighter.setPosition(col, row);                       
                        int effectCount;
                        // The effect count is an unsigned byte; each effect is an int amount
                        // followed by a short level.
                        if ((effectCount = reader.readByte() & 0xFF) > 0) {
                            fighter.effects = new ItemSlot[effectCount];                            
                            for (int idx = 0; idx < effectCount; idx++) {
                                fighter.effects[idx] = new ItemSlot();
                                fighter.effects[idx].amount = reader.readInt();
                                fighter.effects[idx].level = reader.readShort();
                            }
                        }                        
                        byte propCount = reader.readByte();
                        while (propCount > 0) {                           
                            byte propType;
                            // Property type 5 carries an unsigned count and that many unsigned (x,
                            // y) byte pairs. Every other type carries an unsigned short; types not
                            // in the switch are read and ignored.
                            if ((propType = reader.readByte()) == 5) {                               
                                int coordCount = reader.readByte() & 0xFF;
                                fighter.coordinates = new int[coordCount][2];
                                for (int idx = 0; idx < coordCount; idx++) {
                                    fighter.coordinates[idx][0] = reader.readByte() & 0xFF;
                                    fighter.coordinates[idx][1] = reader.readByte() & 0xFF;
                                }                              
                                propCount--;
                            } else {
                                int value = reader.readUnsignedShort();
                               
                                switch (propType) {
                                case 0:
                                    fighter.flags = value;
                                    break;
                                case 1:
                                    fighter.defaultDirection = (byte) value;
                                    fighter.homeDirection = fighter.defaultDirection;
                                    break;
                                case 4:
                                    fighter.patrolMode = value;
                                    break;
                                case 6:      
                                    // Property 6 with value 1 sets a type-specific start frame.
                                    // Type 9 starts at frame 4 for any value other than 1.
                                    // chainObject checks these frames for types 9 and 10 when
                                    // insertObject runs.
                                    switch (fighter.type) {
                                    case 6:
                                        if (value == 1) {
                                            fighter.frameIndex = 2;
                                        }                                      
                                        break;
                                    case 7:
                                    case 8:                                      
                                        if (value == 1) {
                                            fighter.frameIndex = 2;
                                        }                                       
                                        break;
                                    case 9:                                       
                                        if (value == 1) {
                                            fighter.frameIndex = 0;
                                        } else {
                                            fighter.frameIndex = 4;
                                        }                                    
                                        break;
                                    case 10:                                       
                                        if (value == 1) {
                                            fighter.frameIndex = 1;
                                        }                                       
                                        break;
                                    case 45:                                       
                                        if (value == 1) {
                                            fighter.frameIndex = 2;
                                        }
                                        break;
                                    }                                   
                                    break;
                                case 7:
                                    fighter.range = value;
                                    break;
                                case 9:                                        
                                    fighter.damage = value;
                                    fighter.hp = value;
                                    break;
                                case 10:
                                    // halfSigned keeps a speed of 1 at 1 rather than 0, and ticks
                                    // starts equal to speed.
                                    fighter.speed = halfSigned(value);
                                    fighter.ticks = fighter.speed;
                                    break;
                                case 11:
                                    fighter.sightWidth = value;
                                    break;
                                case 12:
                                    fighter.side = value;
                                    break;
                                case 13:
                                    fighter.sightRange = value;
                                    break;
                                case 14:
                                    fighter.alertSightRange = value;
                                    break;
                                case 15:
                                    fighter.radius = value;
                                    break;
                                case 16:
                                    fighter.health = value;
                                    break;
                                case 17:
                                    fighter.power = value;
                                    break;
                                }
                               
                                propCount--;
                            }
                        }                      
                        // When several objects have flag bit 0, the last one read becomes
                        // solidObject.
                        if ((fighter.flags & 1) != 0) {
                            WorldState.solidObject = fighter;
                        }                       
                        if ((fighter.flags & 32) != 0) {
                            switch (fighter.type) {
                            case 21:
                            case 29:
                            case 36:
                                fighter.frameIndex = 4;                              
                                break;
                            }
                        }                      
                        // Runs after all properties are applied. insertObject comes last because
                        // chainObject reads the final flags, type, frameIndex and direction.
                        fighter.initFrameSet();                     
                        insertObject(fighter);
                    }
                    objectCount--;
                }                
                reader.skip(4);
            } else {               
                reader.skip(8);
            }            
        } catch (Exception ex) {           
            ex.printStackTrace();
        }
    }
   
    // Halves the value, but never rounds a non-zero input down to zero.
    public static final int halfSigned(int value) {
        int result;
        // Java division truncates toward zero: 5 gives 2, -5 gives -2, and 1 and -1 would give 0,
        // so they map to 1 and -1.
        if (value / 2 == 0 && value != 0) {
            result = value > 0 ? 1 : -1;
        } else {
            result = value / 2;
        }
        return result;
    }
}
