// マップイベント用オペコードバッファ
// 32bit ワードの構成
//   bit31    : 直前の命令に続けて同じフレームで実行する
//   bit30    : 2ワード命令 (次のワードが引数)
//   bit29-24 : 命令コード
public final class OpcodeBuffer {
    /**
     * The only instance; the constructor is private, so every caller shares this buffer and its
     * state.
     */
    public static OpcodeBuffer INSTANCE = new OpcodeBuffer();

    /**
     * Instruction words in the layout above. The emit methods fill it, and update sets a word to
     * zero once its instruction completes, so a zero word means finished and is skipped.
     */
    private int[] code;
    /**
     * Camera used by opcodes 2 and 13. It must be assigned before either instruction runs, or
     * execute throws NullPointerException.
     */
    public SceneCamera screen;
    // 命令ごとの初回実行済みフラグ (1命令 1bit)
    private byte[] doneFlags;
    /**
     * Supplies the map for opcodes 13, 14, 15, 27 and 42, so it must be set before any of them
     * runs.
     */
    public GameLoop owner;
    /**
     * Number of words written so far, which is also the next write index; two-word instructions
     * take two slots.
     */
    private int size;
    /**
     * Set by opcodes 2 and 11, cleared by opcode 4 and when a whole program finishes; nothing in
     * this class reads it.
     */
    public boolean waiting;
    /**
     * Countdown for opcode 3. It is a single field, so wait instructions that are active in the
     * same frame group share one counter.
     */
    private int loopCount;
    /**
     * Index where the next frame's scan starts. It only moves forward when every instruction
     * visited in a frame has completed.
     */
    private int position;
    // 命令ごとの実行前待ちフレーム数
    private short[] delays;
    /**
     * Gate checked first by update. start sets it; reset, an empty buffer and a finished program
     * clear it.
     */
    private boolean running;

    /**
     * Private, so INSTANCE is the only way to reach the buffer.
     */
    private OpcodeBuffer() {}

    // 初期化
    public final void allocate() {
        // Capacity is 128 words. The emit methods do no bounds check, so a 129th word throws
        // ArrayIndexOutOfBoundsException. Call this before any emit, since the arrays are null at
        // first and after reset.
        code = new int[128];
        // 16 bytes give 128 bits, one per word slot, matching the size of the code array.
        doneFlags = new byte[16];
        delays = new short[128];
        // size and position are not touched here; reset and a finished program are what zero them.
        running = false;
    }

    // 解放
    public final void reset() {
        // After this, any emit call throws NullPointerException until allocate runs again. update
        // returns at once because running is false.
        code = null;
        doneFlags = null;
        delays = null;
        waiting = false;
        size = 0;
        position = 0;
        running = false;
    }

    // 0x01: オブジェクトを指定タイルまで移動
    public final void emitMoveObject(int num, int val, int flag, boolean param, short addr) {
        // Object slot goes in bits 16-23, tile x in bits 8-15 and tile y in bits 0-7; each must
        // fit 8 bits or it spills into the opcode. param sets bit 31 so the instruction chains
        // onto the previous one, and addr becomes its delay count. Example: slot 2, x 5, y 7,
        // unchained gives 0x01020507.
        if (param) code[size] = (1 << 31) | (1 << 24) | (num << 16) | (val << 8) | flag;
        else       code[size] =             (1 << 24) | (num << 16) | (val << 8) | flag;
        delays[size++] = addr;
    }

    // 0x10: オブジェクトの状態を 1 にする
    public final void emitJump(int offset, boolean param, short addr) {
        // Opcode 0x10; execute reads only the low 8 bits of offset, as the object slot.
        if (param) code[size] = (1 << 31) | (1 << 28) | offset;
        else       code[size] =             (1 << 28) | offset;
        delays[size++] = addr;
    }

    // 0x11: オブジェクトの状態を 3 にする
    public final void emitJumpAlt(int cond, boolean param, short addr) {
        // Opcode 0x11; execute reads the low 8 bits of cond as the object slot.
        if (param) code[size] = (1 << 31) | (1 << 28) | (1 << 24) | cond;
        else       code[size] =             (1 << 28) | (1 << 24) | cond;
        delays[size++] = addr;
    }

    // 0x02: 画面をスクロールし、完了を待つ
    public final void emitScrollTo(int addr, int index, int value, boolean param, short delay) {
        // Opcode 0x02. addr is the scroll speed in bits 16-23, and index and value are the tile x
        // and y, which execute multiplies by 8.
        if (param) code[size] = (1 << 31) | (1 << 25) | (addr << 16) | (index << 8) | value;
        else       code[size] =             (1 << 25) | (addr << 16) | (index << 8) | value;
        delays[size++] = delay;
    }

    // 0x03: 指定フレーム数待つ
    public final void emitConst(int addr) {
        // Opcode 0x03 with the frame count in bits 16-23. It has no chain bit and no delay.
        code[size] = (1 << 25) | (1 << 24) | (addr << 16);
        delays[size++] = 0;
    }

    // 0x05: オブジェクトの向きを設定
    public final void emitPair(int num, int type, boolean param, short addr) {
        // Opcode 0x05; the low byte of type becomes the object's default direction.
        if (param) code[size] = (1 << 31) | (1 << 26) | (1 << 24) | (num << 16) | type;
        else       code[size] =             (1 << 26) | (1 << 24) | (num << 16) | type;
        delays[size++] = addr;
    }

    // 0x06: 先頭キャラクターを切り替え
    public final void emitSetLeader(int addr, short delay) {
        // Opcode 0x06 with the object slot in bits 16-23.
        code[size] = (1 << 26) | (1 << 25) | (addr << 16);
        delays[size++] = delay;
    }

    // 0x04: 待機フラグを解除
    public final void emitClearWaiting() {
        // The word 0x04000000; opcode 4 has no fields.
        code[size] = (1 << 26);
        delays[size++] = 0;
    }

    // 0x07: イベント通知
    public final void emitIndexed(int num, int addr) {
        // Opcode 0x07; execute posts bits 16-23 and the whole low 16 bits as two separate values.
        code[size] = (1 << 26) | (1 << 25) | (1 << 24) | (addr << 16) | num;
        delays[size++] = 0;
    }

    // 0x08: イベント通知
    public final void emitCond(int addr, int value, int type, boolean param) {
        // Opcode 0x08; execute posts the three bytes in the order they are packed.
        if (param) code[size] = (1 << 31) | (1 << 27) | (addr << 16) | (value << 8) | type;
        else       code[size] =             (1 << 27) | (addr << 16) | (value << 8) | type;
        delays[size++] = 0;
    }

    // 0x09: パーティの状態に応じてイベント通知
    public final void emitClearLevel() {
        // Opcode 0x09 has no argument; execute decides at run time from the three party slots.
        code[size] = (1 << 27) | (1 << 24);
        delays[size++] = 0;
    }

    // 0x1c: イベント通知
    public final void emitFailLevel(short addr) {
        // Opcode 0x1c has no field; addr is used only as the delay count.
        code[size] = (1 << 28) | (1 << 27) | (1 << 26);
        delays[size++] = addr;
    }

    // 0x1d: イベント通知
    public final void emitSetParticles(int addr, short delay) {
        // Opcode 0x1d. addr is cut to a byte and execute casts it to byte, so values 128-255
        // arrive negative: 200 arrives as -56.
        code[size] = (1 << 28) | (1 << 27) | (1 << 26) | (1 << 24) | (addr & 255);
        delays[size++] = delay;
    }

    // 0x1e: イベント通知
    public final void emitTest(int cond, int type, boolean param, short probability) {
        // Opcode 0x1e. type is cut to a byte and later sign-extended. probability is stored as the
        // delay count, not in the word.
        if (param) code[size] = (1 << 31) | (1 << 28) | (1 << 27) | (1 << 26) | (1 << 25) | (cond << 8) | (type & 255);
        else       code[size] =             (1 << 28) | (1 << 27) | (1 << 26) | (1 << 25) | (cond << 8) | (type & 255);
        delays[size++] = probability;
    }

    // 0x1f: イベント通知 (2ワード命令)
    public final void emitWide(int cond, int flag, short addr) {
        // Bit 30 marks the two-word form, and update passes the next word, flag, as extra. update
        // checks only the first word's delay, so the pair waits as one unit.
        code[size] = (1 << 30) | (1 << 28) | (1 << 27) | (1 << 26) | (1 << 25) | (1 << 24) | cond;
        delays[size++] = addr;
        code[size] = flag;
        delays[size++] = 0;
    }

    // 0x20: イベント通知
    public final void emitPacked(int data, int addr) {
        // Opcode 0x20. execute sign-extends the low byte, data, as the first value and reads bits
        // 8-15, addr, as the second.
        code[size] = (1 << 29) | (addr << 8) | data;
        delays[size++] = 0;
    }

    // 0x0a: イベント通知
    public final void emitBranchA(int addr, boolean param, short data) {
        // Opcode 0x0a; execute posts only the low 8 bits of addr.
        if (param) code[size] = (1 << 31) | (1 << 27) | (1 << 25) | addr;
        else       code[size] =             (1 << 27) | (1 << 25) | addr;
        delays[size++] = data;
    }

    // 0x15: イベント通知
    public final void emitBranchB(int addr, boolean param, short data) {
        // Opcode 0x15; execute likewise posts only the low 8 bits of addr.
        if (param) code[size] = (1 << 31) | (1 << 28) | (1 << 26) | (1 << 24) | addr;
        else       code[size] =             (1 << 28) | (1 << 26) | (1 << 24) | addr;
        delays[size++] = data;
    }

    // 0x16: オブジェクトの状態を 1 にする
    public final void emitBranchC(int addr, boolean param, short data) {
        // Opcode 0x16 sets frameIndex to 1 on the slot's object, with no check on its current
        // state.
        if (param) code[size] = (1 << 31) | (1 << 28) | (1 << 26) | (1 << 25) | addr;
        else       code[size] =             (1 << 28) | (1 << 26) | (1 << 25) | addr;
        delays[size++] = data;
    }

    // 0x17: イベント通知
    public final void emitTriple(int addr, int cond, int param, short delay) {
        // Opcode 0x17 packs three byte fields, which execute posts in the same order.
        code[size] = (1 << 28) | (1 << 26) | (1 << 25) | (1 << 24) | (addr << 16) | (cond << 8) | param;
        delays[size++] = delay;
    }

    // 0x0b: イベント通知後、待機状態にする
    public final void emitPairShort(int num, int type, short value) {
        // Opcode 0x0b. execute moves num up into bits 16-23 of one posted value, so num 3 and type
        // 4 post 0x30004, and it also sets waiting.
        code[size] = (1 << 27) | (1 << 25) | (1 << 24) | (num << 8) | type;
        delays[size++] = value;
    }

    // 0x21: 何もしない
    public final void emitNop(boolean free) {
        // free only sets bit 0, which opcode 0x21 ignores; the instruction completes on its first
        // run.
        code[size] = (1 << 29) | (1 << 24) | (free ? 1 : 0);
        delays[size++] = 0;
    }

    // 0x22: イベント通知 (2ワード命令)
    public final void emitSpawn(int cond, int type, int param, int num, int data) {
        // The second word is num<<16 | data<<8 | type. execute rebuilds cond<<24 | param<<16 |
        // num<<8 | data and posts type sign-extended, so cond 1, param 2, num 3, data 4 post
        // 0x01020304.
        code[size] = (1 << 30) | (1 << 29) | (1 << 25) | (cond << 8) | param;
        delays[size++] = 0;
        code[size] = (num << 16) | (data << 8) | type;
        delays[size++] = 0;
    }

    // 0x27: オブジェクトの位置付きでイベント通知
    public final void emitIndexedAlt(int cond, int type) {
        // Opcode 0x27; execute posts cond together with the grid position of the object in slot
        // type.
        code[size] = (1 << 29) | (1 << 26) | (1 << 25) | (1 << 24) | (cond << 8) | type;
        delays[size++] = 0;
    }

    // 0x23: イベント通知
    public final void emitTarget(int addr) {
        // Opcode 0x23; execute posts the low 24 bits as one value.
        code[size] = (1 << 29) | (1 << 25) | (1 << 24) | addr;
        delays[size++] = 0;
    }

    // 0x24: イベント通知
    public final void emitZero() {
        // Opcode 0x24 has no fields.
        code[size] = (1 << 29) | (1 << 26);
        delays[size++] = 0;
    }

    // 0x25: イベント通知 (2ワード命令)
    public final void emitSix(int x, int y, int w, int h, int req, int cur) {
        // The first word holds cur<<8 | req, posted as a 16-bit value. The second word packs x, y,
        // w and h one per byte, low to high, and is posted whole.
        code[size] = (1 << 30) | (1 << 29) | (1 << 26) | (1 << 24) | (cur << 8) | req;
        delays[size++] = 0;
        code[size] = (h << 24) | (w << 16) | (y << 8) | x;
        delays[size++] = 0;
    }

    // 0x26: オブジェクトのフラグ 0x20 を解除
    public final void emitOpShort(int addr, short data) {
        // Opcode 0x26. The low byte of addr is the object slot and data is the delay count.
        code[size] = (1 << 29) | (1 << 26) | (1 << 25) | addr;
        delays[size++] = data;
    }

    // 0x2c: オブジェクトのフラグ 0x20 を設定
    public final void emitOpShortB(int addr, short data) {
        // Opcode 0x2c, the counterpart of 0x26, which sets flag 0x20.
        code[size] = (1 << 29) | (1 << 27) | (1 << 26) | addr;
        delays[size++] = data;
    }

    // 0x28: オブジェクトのフラグ 0x40 を解除
    public final void emitOpShortC(int addr, short data) {
        // Opcode 0x28, which clears flag 0x40 on the slot's object.
        code[size] = (1 << 29) | (1 << 27) | addr;
        delays[size++] = data;
    }

    // 0x29: オブジェクトのフラグ 0x40 を設定
    public final void emitOpShortD(int addr, short data) {
        // Opcode 0x29, which sets flag 0x40 on the slot's object.
        code[size] = (1 << 29) | (1 << 27) | (1 << 24) | addr;
        delays[size++] = data;
    }

    // 0x2a: パーティからキャラクターを外す
    public final void emitRemoveFromParty(int addr, short data) {
        // Opcode 0x2a removes the slot's object from the map and from whichever party slot holds
        // it.
        code[size] = (1 << 29) | (1 << 27) | (1 << 25) | addr;
        delays[size++] = data;
    }

    // 0x0c: イベント通知
    public final void emitShake(int addr, int state, int mask, short delay) {
        // Opcode 0x0c packs three byte fields, posted in order.
        code[size] = (1 << 27) | (1 << 26) | (addr << 16) | (state << 8) | mask;
        delays[size++] = delay;
    }

    // 0x2b
    public final void emitFadeOut(int index) {
        // Opcode 0x2b; the low byte of index is the fade argument.
        code[size] = (1 << 29) | (1 << 27) | (1 << 25) | (1 << 24) | index;
        delays[size++] = 0;
    }

    // 0x2d
    public final void emitByteOp(int addr, short delay) {
        // The delay argument is packed into the word's low byte, not the delay table. execute
        // reads it back with addr as the two sound bytes, so this instruction never waits.
        code[size] = (1 << 29) | (1 << 27) | (1 << 26) | (1 << 24) | (addr << 8) | delay & 0xFF;
        delays[size++] = 0;
    }

    // 0x2e
    public final void emitFadeIn() {
        // Opcode 0x2e has no fields.
        code[size] = (1 << 29) | (1 << 27) | (1 << 26) | (1 << 25);
        delays[size++] = 0;
    }

    // 0x0e: タイル設定
    public final void emitSetTileFlag(int addr, int cond, int type, boolean param) {
        // Opcode 0x0e. The three bytes go in order to setTileFlag, and the last is cast to byte.
        if (param) code[size] = (1 << 31) | (1 << 27) | (1 << 26) | (1 << 25) | (addr << 16) | (cond << 8) | type;
        else       code[size] =             (1 << 27) | (1 << 26) | (1 << 25) | (addr << 16) | (cond << 8) | type;
        delays[size++] = 0;
    }

    // 0x0f: タイル設定
    public final void emitClearTileFlag(int addr, int cond, int type, boolean param) {
        // Opcode 0x0f carries the same three bytes, passed to clearTileFlag.
        if (param) code[size] = (1 << 31) | (1 << 27) | (1 << 26) | (1 << 25) | (1 << 24) | (addr << 16) | (cond << 8) | type;
        else       code[size] =             (1 << 27) | (1 << 26) | (1 << 25) | (1 << 24) | (addr << 16) | (cond << 8) | type;
        delays[size++] = 0;
    }

    // 0x14: オブジェクトの値を設定
    public final void emitApplyStat(int addr, int state, int size) {
        // The parameter size hides the field, so the write index must be named this.size.
        code[this.size] = (1 << 28) | (1 << 26) | (addr << 16) | (state << 8) | (size & 0xFF);
        delays[this.size++] = 0;
    }

    // 0x12: イベント通知
    public final void emitSync() {
        // Opcode 0x12 has no fields.
        code[size] = (1 << 28) | (1 << 25);
        delays[size++] = 0;
    }

    // 0x13: イベント通知
    public final void emitHalt() {
        // Opcode 0x13 has no fields.
        code[size] = (1 << 28) | (1 << 25) | (1 << 24);
        delays[size++] = 0;
    }

    // 0x19: イベント通知
    public final void emitShowMessage(int data) {
        // Opcode 0x19; execute posts the low 24 bits of data.
        code[size] = (1 << 28) | (1 << 27) | (1 << 24) | data;
        delays[size++] = 0;
    }

    // 0x1a: オブジェクトを消す
    public final void emitRemoveObject(int data) {
        // Opcode 0x1a. execute sets the slot's direction to 2 unless it already is 2.
        code[size] = (1 << 28) | (1 << 27) | (1 << 25) | data;
        delays[size++] = 0;
    }

    // 0x1b: オブジェクトを起動
    public final void emitActivateObject(int data) {
        // Opcode 0x1b; what execute does depends on the object's type.
        code[size] = (1 << 28) | (1 << 27) | (1 << 25) | (1 << 24) | data;
        delays[size++] = 0;
    }

    // 0x0d: タイル効果を出し、完了を待つ (2ワード命令)
    public final void emitFull(int addr, int state, int size, boolean free, boolean myParty, boolean enemyParty, short start) {
        // enemyParty sets the chain bit, and addr and state are the tile x and y.
        if (enemyParty) code[this.size] = (1 << 31) | (1 << 30) | (1 << 27) | (1 << 26) | (1 << 24) | (addr << 16) | (state << 8);
        else            code[this.size] =             (1 << 30) | (1 << 27) | (1 << 26) | (1 << 24) | (addr << 16) | (state << 8);
        delays[this.size++] = start;

        // The second word holds the effect id in bits 16-31, free as bit 8 and myParty as bit 0;
        // execute reads them back as the sprite id and its two flags. The delays slot for this
        // word is not written here.
        code[this.size]   = (size << 16) | (free ? (1 << 8) : 0) | (myParty ? 1 : 0);
        this.size++;
    }

    // 0x18: イベント通知 (2ワード命令)
    public final void emitPacked6(int addr, int state, int size, int data2, int start, int end) {
        // Every field is cut to a byte. execute posts the low 16 bits of the first word, then the
        // two 16-bit halves of the second.
        code[this.size] = (1 << 30) | (1 << 28) | (1 << 27) | ((addr & 0xFF) << 8) | (state & 0xFF);
        delays[this.size++] = 0;
        code[this.size] = ((size & 0xFF) << 24) | ((data2 & 0xFF) << 16) | ((start & 0xFF) << 8) | (end & 0xFF);
        delays[this.size++] = 0;
    }

    // 実行開始
    public final void start() {
        // position is not rewound. Instructions may be emitted before or after this call, because
        // update reads size on every frame.
        running = true;
    }

    // 1フレーム分の命令を実行
    public final void update() {
        // Without start, buffered instructions are never run.
        if (!running) {
            return;
        }
        // An empty buffer stops at once, so start with nothing emitted ends on the next update.
        if (size <= 0) {
            running = false;
            return;
        }
        // Stays true only if every instruction touched this frame completed and none is still
        // counting down its delay.
        boolean allDone = true;
        int pos = position;
        do {
            int flagIndex = pos >> 3;
            int flagBit = pos & 7;
            // Completed instructions are zero. Skipping one does not end the frame; the scan goes
            // on to the next word.
            if (code[pos] == 0) {
                pos++;
            } else {
                // A delay of N runs the instruction on its Nth visit. With 3, the first two frames
                // count it down to 2 and then 1, and the third frame reaches 0 and executes it.
                if (delays[pos] > 0) {
                    delays[pos]--;
                    if (delays[pos] > 0) {
                        allDone = false;
                        // A waiting instruction does not end the frame. The scan steps past it,
                        // two words for the wide form, and carries on with the next word whatever
                        // that word's chain bit.
                        if ((code[pos] & 0x40000000) != 0) {
                            pos += 2;
                            continue;
                        }
                        pos++;
                        continue;
                    }
                }
                if ((code[pos] & 0x40000000) != 0) {
                    // first is true only on the first execute of this slot, because the bit is set
                    // below after every attempt.
                    if (execute(code[pos], code[pos + 1], (doneFlags[flagIndex] >> flagBit & 1) == 0)) {
                        // Both words are cleared so that later scans skip the whole pair.
                        code[pos++] = 0;
                        code[pos] = 0;
                    } else {
                        allDone = false;
                        // A pending one steps onto its argument word too, so the chain check below
                        // reads the next instruction.
                        pos++;
                    }
                } else if (execute(code[pos], 0, (doneFlags[flagIndex] >> flagBit & 1) == 0)) {
                    code[pos] = 0;
                } else {
                    allDone = false;
                }
                // Set after every attempt, whether done or not, so setup work such as the scroll
                // target or the wait count happens only once.
                doneFlags[flagIndex] |= 1 << flagBit;
                pos++;
                // 次の命令が連続実行でなければこのフレームはここまで
                if (pos >= size || (code[pos] & 0x80000000) == 0) {
                    break;
                }
            }
        } while (pos < size);
        // Example: A unchained, B chained, C unchained. The first frame runs A and B and stops at
        // C. If both finish, position moves to C. If B is pending, position stays, and the next
        // frame skips the zeroed A, reruns B and stops at C again.
        if (allDone) {
            // pos equals size only when the scan reached the end of the buffer, which means the
            // whole program has finished.
            if (pos == size) {
                waiting = false;
                running = false;
                size = 0;
                position = 0;
                // Clearing the bits lets the next program's instructions see first as true again.
                for (int n = 0; n < doneFlags.length; n++) {
                    doneFlags[n] = 0;
                }
                return;
            }
            // Here the frame stopped at an unchained instruction, and the next frame starts from
            // it.
            position = pos;
        }
    }

    // 命令を1つ実行し、完了したら true を返す
    private boolean execute(int word, int extra, boolean first) {
        boolean done = false;
        // The mask keeps bits 24-29 as the opcode and drops the chain bit and the two-word bit.
        switch (word >> 24 & 0x3f) {
            case 1:
                {
                    int x = word >> 8 & 0xff;
                    int y = word & 0xff;
                    Fighter obj;
                    // An object whose direction is 2 is left alone, and the instruction stays
                    // pending.
                    if ((obj = WorldState.get(word >> 16 & 0xff)).direction != 2) {
                        if (obj.gridX == x && obj.gridY == y) {
                            // On the target tile, done waits until both offsets equal 4, and the
                            // object is no longer steered.
                            if (obj.offsetX == 4 && obj.offsetY == 4) {
                                done = true;
                            }
                            break;
                        }
                        // Steers toward the target on each frame; the instruction stays pending
                        // and is retried on the next frame.
                        GameLoop.steerUnit(obj, obj.directionTo(x, y));
                    }
                    break;
                }
            case 2:
                if (first) {
                    // Tile coordinates are multiplied by 8, so tile (5, 7) centres the camera on
                    // pixel (40, 56).
                    int x = (word >> 8 & 0xff) << 3;
                    int y = (word & 0xff) << 3;
                    int speed = word >> 16 & 0xff;
                    screen.centerOn(x, y, speed, speed);
                    // The first call only starts the scroll; later calls finish once the camera is
                    // at its target.
                    waiting = true;
                    break;
                }
                if (screen.isAtTarget()) {
                    done = true;
                }
                break;
            case 3:
                if (first) {
                    // Each later call decrements the count. A count of 3 completes on the fourth
                    // call, and 0 on the second.
                    loopCount = word >> 16 & 0xff;
                    break;
                }
                if (--loopCount <= 0) {
                    done = true;
                }
                break;
            case 4:
                waiting = false;
                done = true;
                break;
            case 5:
                {
                    Fighter obj;
                    if ((obj = WorldState.get(word >> 16 & 0xff)).direction != 2) {
                        // Objects with direction 2 are skipped, but the instruction completes
                        // either way.
                        obj.defaultDirection = (byte) (word & 0xff);
                    }
                    done = true;
                    break;
                }
            case 6:
                {
                    Fighter obj;
                    // If the slot holds no object, the leader stays as it was and the HUD is not
                    // refreshed.
                    if ((obj = WorldState.get(word >> 16 & 0xff)) != null) {
                        WorldState.solidObject = obj;
                        GameScreen.invalidateHud();
                    }
                    done = true;
                    break;
                }
            case 7:
                EventQueue.post(134217736, word >> 16 & 0xff, word & 0xffff, 0);
                done = true;
                break;
            case 8:
                // Masking with 0xff0000 leaves out the opcode and chain bits before the shift.
                EventQueue.post(-2147483646, (word & 0xff0000) >> 16, word >> 8 & 0xff, word & 0xff);
                done = true;
                break;
            case 9:
                {
                    Fighter typeZero;
                    // If any party slot holds an object with direction 2, the instruction
                    // completes without posting; the event is posted only when none does.
                    if ((typeZero = WorldState.get(WorldState.typeZeroSlot)) != null && typeZero.direction == 2) {
                        done = true;
                        break;
                    }
                    Fighter typeOne;
                    if ((typeOne = WorldState.get(WorldState.typeOneSlot)) != null && typeOne.direction == 2) {
                        done = true;
                        break;
                    }
                    Fighter typeTwo;
                    if ((typeTwo = WorldState.get(WorldState.typeTwoSlot)) != null && typeTwo.direction == 2) {
                        done = true;
                        break;
                    }
                    EventQueue.post(33554434, 0, 0, 0);
                    done = true;
                    break;
                }
            case 10:
                EventQueue.post(536870920, word & 0xff, 0, 0);
                done = true;
                break;
            case 11:
                // Bits 8-15 move to bits 16-23 of the posted value. waiting is also set here and
                // stays set until opcode 4 or the end of the program.
                EventQueue.post(134217730, (word >> 8 & 0xff) << 16 | word & 0xff, 0, 0);
                waiting = true;
                done = true;
                break;
            case 12:
                EventQueue.post(134217744, word >> 16 & 0xff, word >> 8 & 0xff, word & 0xff);
                done = true;
                break;
            case 13:
                {
                    int x = word >>> 16 & 0xff;
                    int y = word >>> 8 & 0xff;
                    int effectId = extra >>> 16 & 0xffff;
                    boolean flagA = (extra >>> 8 & 0xff) != 0;
                    boolean flagB = (extra & 0xff) != 0;
                    if (first) {
                        // If replaceSprite returns a negative value, a new sprite is added at the
                        // tile instead.
                        if (screen.replaceSprite(x, y, effectId, flagA, flagB) < 0) {
                            screen.addSprite(x, y, effectId, flagA, flagB);
                        }
                        break;
                    }
                    // Looks up the sprite index in row-major tile order: with mapWidth 20, tile
                    // (3, 2) reads entry 43.
                    short tile = SceneCamera.spriteIndex[y * owner.map.mapWidth + x];
                    // Pending while the sprite is neither finished nor looping, so a looping
                    // effect completes on its second call.
                    if (!SceneCamera.spriteList[tile].finished && !SceneCamera.spriteList[tile].isLooping()) {
                        break;
                    }
                    done = true;
                    break;
                }
            case 14:
                owner.map.setTileFlag(word >> 16 & 0xff, word >> 8 & 0xff, (byte) (word & 0xff));
                done = true;
                break;
            case 15:
                owner.map.clearTileFlag(word >> 16 & 0xff, word >> 8 & 0xff, (byte) (word & 0xff));
                done = true;
                break;
            case 16:
                {
                    Fighter obj;
                    // From state 0, the animation restarts at frame 0. From state 3, the current
                    // frame position carries over into state 1. Other states are left as they are.
                    if ((obj = WorldState.get(word & 0xff)).frameIndex == 0) {
                        obj.frameIndex = 1;
                        obj.currentFrame().setFrameIndex(0);
                    } else if (obj.frameIndex == 3) {
                        int frame = obj.currentFrame().frameIndex;
                        obj.frameIndex = 1;
                        obj.currentFrame().setFrameIndex(frame);
                    }
                    done = true;
                    break;
                }
            case 17:
                {
                    Fighter obj;
                    // Mirrors opcode 16: state 2 restarts at frame 0, state 1 keeps its frame
                    // position, and both become state 3.
                    if ((obj = WorldState.get(word & 0xff)).frameIndex == 2) {
                        obj.frameIndex = 3;
                        obj.currentFrame().setFrameIndex(0);
                    } else if (obj.frameIndex == 1) {
                        int frame = obj.currentFrame().frameIndex;
                        obj.frameIndex = 3;
                        obj.currentFrame().setFrameIndex(frame);
                    }
                    done = true;
                    break;
                }
            case 18:
                EventQueue.post(16777217, 0, 0, 0);
                done = true;
                break;
            case 19:
                EventQueue.post(16777220, 0, 0, 0);
                done = true;
                break;
            case 20:
                // The third argument is sign-extended from the low byte.
                WorldState.get(word >> 16 & 0xff).applyStat(word >> 8 & 0xff, (byte) (word & 0xff));
                done = true;
                break;
            case 21:
                EventQueue.post(536870916, word & 0xff, 0, 0);
                done = true;
                break;
            case 22:
                // Unlike opcode 26, there is no null check and no direction check here.
                WorldState.get(word & 0xff).frameIndex = 1;
                done = true;
                break;
            case 23:
                EventQueue.post(33554436, word >> 16 & 0xff, word >> 8 & 0xff, word & 0xff);
                done = true;
                break;
            case 24:
                // The three values are 16 bits each: the first word's low half, then the high and
                // low halves of extra.
                EventQueue.post(134217732, word & 0xffff, extra >> 16 & 0xffff, extra & 0xffff);
                done = true;
                break;
            case 25:
                EventQueue.post(134217729, word & 0xffffff, 0, 0);
                done = true;
                break;
            case 26:
                {
                    Fighter obj;
                    // Only objects not already at direction 2 change; types 17 and 18 also queue
                    // sound 12.
                    if ((obj = WorldState.get(word & 0xff)) != null && obj.direction != 2) {
                        obj.setDirection(2);
                        if (obj.type == 18 || obj.type == 17) {
                            GameScreen.enqueueSound((byte) 12, (byte) 1);
                        }
                    }
                    done = true;
                    break;
                }
            case 27:
                {
                    Fighter obj;
                    // The object type decides the effect, and types without a case get frameIndex
                    // 1.
                    switch ((obj = WorldState.get(word & 0xff)).type) {
                        case 7:
                        case 8:
                            if (obj.frameIndex == 0) {
                                obj.frameIndex = 1;
                                obj.currentFrame().setFrameIndex(0);
                            }
                            break;
                        case 26:
                            // Falls through to case 28, which removes the object.
                            BoardController.hasNearbyMarker = false;
                            // 28 と同じくオブジェクトを取り除く
                        case 28:
                            owner.map.removeObject(obj);
                            break;
                        case 36:
                            // The tick check stops a second activation in the same tick from
                            // swapping the animation sets back.
                            if (obj.lastSwapTick == Clock.tick) {
                                break;
                            }
                            obj.lastSwapTick = Clock.tick;
                            // Three swaps exchange animation sets 3 and 9, 0 and 8, and 5 and 7.
                            swapAnimations(obj, 3, 9);
                            swapAnimations(obj, 0, 8);
                            swapAnimations(obj, 5, 7);
                            obj.flags |= 0x20;
                            obj.frameIndex = 5;
                            obj.currentFrame().setFrameIndex(0);
                            obj.owner = null;
                            break;
                        case 45:
                            // States 0 and 3 go to 1, states 1 and 2 go to 3, and in every case
                            // the animation restarts at frame 0.
                            switch (obj.frameIndex) {
                                case 0:
                                case 3:
                                    obj.frameIndex = 1;
                                    break;
                                case 1:
                                case 2:
                                    obj.frameIndex = 3;
                                    break;
                                default:
                                    break;
                            }
                            obj.currentFrame().setFrameIndex(0);
                            break;
                        default:
                            obj.frameIndex = 1;
                            break;
                    }
                    done = true;
                    break;
                }
            case 28:
                EventQueue.post(33554433, 0, 0, 0);
                done = true;
                break;
            case 29:
                // The byte cast sign-extends the low byte, so 0xC8 posts -56.
                EventQueue.post(134217760, (byte) word, 0, 0);
                done = true;
                break;
            case 30:
                EventQueue.post(1073741824, word >> 8 & 0xff, (byte) word, 0);
                done = true;
                break;
            case 31:
                EventQueue.post(134217792, word & 0xffff, extra, 0);
                done = true;
                break;
            case 32:
                // The low byte is sign-extended, while bits 8-15 are posted unsigned.
                EventQueue.post(16777218, (byte) word, word >> 8 & 0xff, 0);
                done = true;
                break;
            case 33:
                done = true;
                break;
            case 34:
                // Shifting left by 16 drops the opcode and flag bits off the top, leaving the
                // first word's low 16 bits in the high half of the value.
                EventQueue.post(536870944, word << 16 | extra >> 8, (byte) extra, 0);
                done = true;
                break;
            case 35:
                EventQueue.post(16777224, word & 0xffffff, 0, 0);
                done = true;
                break;
            case 36:
                EventQueue.post(16777232, 0, 0, 0);
                done = true;
                break;
            case 37:
                // The second word is posted whole; the first word contributes only its low 16
                // bits.
                EventQueue.post(33554440, extra, 0, word & 0xffff);
                done = true;
                break;
            case 38:
                {
                    Fighter obj;
                    // Acts only while flag 0x20 is set. Types 21, 29 and 36 keep the flag and
                    // restart state 5; every other type has the flag cleared.
                    if ((obj = WorldState.get(word & 0xff)).direction != 2 && (obj.flags & 0x20) != 0) {
                        switch (obj.type) {
                            case 21:
                            case 29:
                            case 36:
                                obj.frameIndex = 5;
                                obj.currentFrame().setFrameIndex(0);
                                break;
                            default:
                                obj.flags &= ~0x20;
                                break;
                        }
                    }
                    done = true;
                    break;
                }
            case 39:
                {
                    Fighter obj = WorldState.get(word & 0xff);
                    // Posts the object's current grid position, not values taken from the word.
                    EventQueue.post(-2147483646, word >> 8 & 0xff, obj.gridX, obj.gridY);
                    done = true;
                    break;
                }
            case 40:
                {
                    Fighter obj;
                    if ((obj = WorldState.get(word & 0xff)).direction != 2) {
                        // Clearing flag 0x40 queues sound 11 for types 17 and 18.
                        obj.flags &= ~0x40;
                        if (obj.type == 18 || obj.type == 17) {
                            GameScreen.enqueueSound((byte) 11, (byte) 1);
                        }
                    }
                    done = true;
                    break;
                }
            case 41:
                {
                    Fighter obj;
                    if ((obj = WorldState.get(word & 0xff)).direction != 2) {
                        obj.flags |= 0x40;
                    }
                    done = true;
                    break;
                }
            case 42:
                {
                    int id;
                    // The object leaves the map first. Then the matching party slot is zeroed, and
                    // if the leader's subState equals this id, the leader moves to another slot,
                    // tried in slot order.
                    Fighter obj = WorldState.get(id = word & 0xff);
                    owner.map.removeObject(obj);
                    if (id == WorldState.typeZeroSlot) {
                        if (WorldState.solidObject.subState == id) {
                            // If typeOneSlot is 0, typeTwoSlot is used even when it is also 0.
                            WorldState.solidObject = WorldState.get(WorldState.typeOneSlot != 0 ? WorldState.typeOneSlot : WorldState.typeTwoSlot);
                        }
                        WorldState.typeZeroSlot = 0;
                    } else if (id == WorldState.typeOneSlot) {
                        if (WorldState.solidObject.subState == id) {
                            WorldState.solidObject = WorldState.get(WorldState.typeZeroSlot != 0 ? WorldState.typeZeroSlot : WorldState.typeTwoSlot);
                        }
                        WorldState.typeOneSlot = 0;
                    } else if (id == WorldState.typeTwoSlot) {
                        if (WorldState.solidObject.subState == id) {
                            WorldState.solidObject = WorldState.get(WorldState.typeZeroSlot != 0 ? WorldState.typeZeroSlot : WorldState.typeOneSlot);
                        }
                        WorldState.typeTwoSlot = 0;
                    }
                    done = true;
                    break;
                }
            case 43:
                // Only the low byte of the word is passed.
                GameScreen.startFadeOut(word & 0xff);
                done = true;
                break;
            case 44:
                {
                    Fighter obj;
                    // The opposite of opcode 38: it acts only while flag 0x20 is clear, and types
                    // 21, 29 and 36 also restart state 6.
                    if ((obj = WorldState.get(word & 0xff)).direction != 2 && (obj.flags & 0x20) == 0) {
                        switch (obj.type) {
                            case 21:
                            case 29:
                            case 36:
                                obj.frameIndex = 6;
                                obj.currentFrame().setFrameIndex(0);
                                obj.flags |= 0x20;
                                break;
                            default:
                                obj.flags |= 0x20;
                                break;
                        }
                    }
                    done = true;
                    break;
                }
            case 45:
                {
                    // The sound id comes from bits 8-15 and its parameter from bits 0-7, both as
                    // signed bytes.
                    GameScreen.enqueueSound((byte) (word >> 8), (byte) word);
                    done = true;
                    break;
                }
            case 46:
                GameScreen.startFadeIn();
                done = true;
                break;
            // Unknown opcodes never report done, so update keeps retrying them and the program
            // does not finish.
            default:
                break;
        }
        return done;
    }

    // オブジェクトのアニメーション 2 組を入れ替える
    private void swapAnimations(Fighter obj, int from, int to) {
        // Only the references in frames are exchanged; the AnimationCursor arrays themselves are
        // not copied.
        AnimationCursor[] frames = obj.frames[from];
        obj.frames[from] = obj.frames[to];
        obj.frames[to] = frames;
    }
}
