/*
 * Loads and runs a stack-based script file. load checks a four-byte signature and reads the string
 * table and each function's byte offset, while allocate sets up 512 globals and a 64-entry stack;
 * both must run before callFunction. Function code is read on demand into a 16-slot round-robin
 * cache and run by execute. execute decodes 32-bit instructions with the opcode in the top byte,
 * works on 16-bit values, and marks string references with bit 24. Builtin calls go to print, mod
 * or the overridable invoke.
 */
import java.io.IOException;

public class Interpreter {
    public String fileName;
    public int[] globals;
    public String[] strings;
    public int[] stack;
    public int sp;
    public int[] funcOffsets;
    public int[][] codeCache;
    public int[] cacheKeys;
    public int cacheNext;
    public int funcCount;
    
    /**
     * Reads argument index relative to sp, after the caller has dropped the arguments. Any bit
     * above bit 23, as on a string reference, raises GameException. Otherwise the low 16 bits come
     * back signed, so 65535 reads as -1.
     */
    public final short getArg(int index) throws GameException {
        if ((stack[sp + index] & ~0xffffff) != 0) {
            throw new GameException(new StringBuffer().append("param").append(index).append(" should be number").toString());
        }
        return (short)stack[sp + index];
    }
    
    public final void allocate() {
        globals = new int[512];
        stack = new int[64];
        sp = 0;
    }
    
    public final void load(String name) throws IOException {
        DataReader reader = Platform.openResource(name);
        fileName = name;
        
        try {
            byte[] header = new byte[4];
            reader.readFully(header);
            if (header[0] != 80 || header[1] != 65 || header[2] != 80 || header[3] != 80) {
                reader.close();
                throw new IOException("Invalid app file format.");
            }

            int stringCount = reader.readInt();
            funcCount = reader.readInt();

            if (funcCount <= 0) {
                throw new IOException("Invalid code segment - no functions.");
            }

            int maxCodeLen = reader.readInt();

            // 16-slot cache of loaded function code
            codeCache = new int[16][];
            cacheKeys = new int[16];
            cacheNext = 0;

            for (int slot = 0; slot < 16; slot++) {
                // One extra int beyond the longest function leaves room for the -1 terminator; a
                // key of -1 marks an empty slot.
                codeCache[slot] = new int[maxCodeLen + 1];
                cacheKeys[slot] = -1;
            }

            funcOffsets = new int[funcCount];

            for (int fn = 0; fn < funcCount; fn++) {
                funcOffsets[fn] = reader.readInt();
            }

            strings = new String[stringCount];

            for (int si = 0; si < stringCount; si++) {
                strings[si] = reader.readString();
            }
        } finally {
            reader.close();
        }
    }
    
    /**
     * Returns the cached array on a hit. Otherwise it reads the function's length and words into
     * the slot at cacheNext, ends them with -1, and advances cacheNext with wrap-around, so the
     * 17th distinct function reuses slot 0. The returned array is the cache slot itself, so its
     * contents are overwritten when that slot is reused.
     */
    public final int[] loadFunctionCode(int funcIndex) throws IOException {
        try {
            for (int slot = 0; slot < 16; slot++) {
                if (cacheKeys[slot] == funcIndex) {
                    return codeCache[slot];
                }
            }
        }
        catch (Exception ex) {
        }
            
        DataReader reader = Platform.openResource(fileName);
            
        try {
            reader.seek(funcOffsets[funcIndex]);
            
            int count = reader.readInt();
            int idx;

            for (idx = 0; idx < count; idx++) {
                codeCache[cacheNext][idx] = reader.readInt();
            }

            codeCache[cacheNext][idx] = -1;
            cacheKeys[cacheNext] = funcIndex;

            int[] code = codeCache[cacheNext];
            cacheNext++;

            if (cacheNext >= 16) {
                cacheNext = 0;
            }

            return code;
        } finally {
            reader.close();
        }
    }
    
    public final void callFunction(int funcIndex, boolean flag) throws GameException, IOException {
        int[] code = loadFunctionCode(funcIndex);

        execute(code, 0);
    }
    
    /**
     * Each word's top byte selects the operation and its low 16 bits are the operand. Branch
     * offsets are signed and are added after pc has moved past the branch, so offset 0 continues
     * with the next word and offset -1 repeats the branch.
     */
    private void execute(int[] code, int pc) throws GameException {
        boolean running = true;
        int op;

        while (code[pc] != -1 && running) {
            switch ((op = code[pc++]) >> 24) {
                case 0: // 0x00000000
                    // push 16-bit constant
                    stack[sp++] = op & 0xffff;
                    break;
                case 1: // 0x01000000
                    // push string index, marked by bit 24
                    stack[sp++] = (op & 0xffff) | 0x1000000;
                    break;
                case 2:	// LOAD global var
                    stack[sp++] = globals[op & 0xffff];
                    break;
                case 3:
                    // Binary operations treat stack[sp - 2] as the left operand, compare or
                    // combine as signed 16-bit values, and leave one result. Pushing 3 then 5 and
                    // running opcode 3 leaves 1.
                    stack[sp - 2] = (short)stack[sp - 2] < (short)stack[sp - 1] ? 1 : 0;
                    sp--;
                    break;
                case 4:
                    stack[sp - 2] = (short)stack[sp - 2] > (short)stack[sp - 1] ? 1 : 0;
                    sp--;
                    break;
                case 5:
                    stack[sp - 2] = (short)stack[sp - 2] <= (short)stack[sp - 1] ? 1 : 0;
                    sp--;
                    break;
                case 6:
                    stack[sp - 2] = (short)stack[sp - 2] >= (short)stack[sp - 1] ? 1 : 0;
                    sp--;
                    break;
                case 7:
                    stack[sp - 2] = (short)stack[sp - 2] != (short)stack[sp - 1] ? 1 : 0;
                    sp--;
                    break;
                case 8:
                    stack[sp - 2] = (short)stack[sp - 2] == (short)stack[sp - 1] ? 1 : 0;
                    sp--;
                    break;
                case 9:
                    // Results are masked to 16 bits, so 0 - 1 is stored as 65535 and reads back as
                    // -1. Division truncates toward zero, and a zero divisor throws
                    // ArithmeticException.
                    stack[sp - 2] = ((short)stack[sp - 2] + (short)stack[sp - 1]) & 0xffff;
                    sp--;
                    break;
                case 10:
                    stack[sp - 2] = ((short)stack[sp - 2] - (short)stack[sp - 1]) & 0xffff;
                    sp--;
                    break;
                case 11:
                    stack[sp - 2] = ((short)stack[sp - 2] * (short)stack[sp - 1]) & 0xffff;
                    sp--;
                    break;
                case 12:
                    stack[sp - 2] = ((short)stack[sp - 2] / (short)stack[sp - 1]) & 0xffff;
                    sp--;
                    break;
                case 13:
                    stack[sp - 1] = (-(short)stack[sp - 1]) & 0xffff;
                    break;
                case 14:
                    stack[sp - 1] = (short)stack[sp - 1] == 0 ? 1 : 0;
                    break;
                case 15:
                    // pop
                    sp--;
                    break;
                case 16:	// STORE global var
                    globals[op & 0xffff] = stack[--sp];
                    break;
                case 17: {
                    // The operand packs the builtin id, argument count and result count in one
                    // byte each: 0x11010201 calls mod with two arguments and one result.
                    int builtin = (op & 0xff0000) >> 16;
                    int argCount = (op & 0xff00) >> 8;
                    int resultCount = op & 0xff;
                    
                    switch (builtin) {
                        case 0:
                            print(argCount, resultCount);
                            break;
                        case 1:
                            mod(argCount, resultCount);
                            break;
                        default:
                            invoke(builtin, argCount, resultCount);
                            break;
                    }

                    break;
                }
                case 18:
                    running = false;
                    break;
                // Opcodes 19 and 20 pop the tested value before branching.
                case 19:
                    if ((stack[--sp] & 0xffff) == 0)
                        pc += (short)(op & 0xffff);
                    break;
                case 20:
                    if ((stack[--sp] & 0xffff) != 0)
                        pc += (short)(op & 0xffff);
                    break;
                case 21:
                    pc += (short)(op & 0xffff);
                    break;
                case 22:
                    // Opcodes 22 and 23 test the top value without popping it, so it stays on the
                    // stack whichever way the branch goes.
                    if ((stack[sp - 1] & 0xffff) == 0)
                        pc += (short)(op & 0xffff);
                    break;
                case 23:
                    if ((stack[sp - 1] & 0xffff) != 0)
                        pc += (short)(op & 0xffff);
                    break;
                default:
                	throw new GameException(new StringBuffer().append("Unknown opcode - 0x").append(Integer.toHexString(op)).toString());
            }
        }
    }

    /**
     * The base behaviour only drops the arguments; GameInterpreter overrides it with its own
     * builtin table.
     */
    public void invoke(int id, int argc, int resultCount) throws GameException {
        // Clear stack
        sp -= argc; // pop
    }

    public final void pushZeros(int count) {
        while (count -- > 0)
            stack[sp++] = 0;
    }
    
    /**
     * Leaves count new entries with value on top: count 3 pushes 0, 0 and then value, and a count
     * of 0 or less pushes nothing.
     */
    public final void pushValue(int count, int value) {
        if (count > 0) {
            while (count-- > 1)
                stack[sp++] = 0;
            stack[sp++] = value;
        }
    }
    
    /**
     * Releases the script data, so allocate and load must run again before another call. fileName
     * and sp keep their values.
     */
    public final void reset() {
        globals = null;
        strings = null;
        stack = null;
        funcOffsets = null;
        
        if (codeCache != null) {
            for (int slot = 0; slot < codeCache.length; slot++) {
                codeCache[slot] = null;
            }
            codeCache = null;
        }
        
        cacheKeys = null;
    }
    
    /**
     * Pops count arguments and joins them in push order. Numbers print as signed 16-bit values,
     * and anything with high bits set prints as its entry in strings, so a reference to a string x
     * followed by 5 prints x5. Then it pushes resultCount zeros.
     */
    private void print(int count, int resultCount) {
        sp -= count;
        String s = "";
        
        for (int idx = 0; idx < count; idx++) {
            if ((stack[sp + idx] & ~0xffffff) == 0)
                s = new StringBuffer().append(s).append((short) (stack[sp + idx] & 0xffff)).toString();
            else
                s = new StringBuffer().append(s).append(strings[stack[sp + idx] & 0xffff]).toString();
        }
        
        System.out.println(s);
        pushZeros(resultCount);
    }

    /**
     * Arguments are popped before the count check, so a bad call still removes them. The result
     * uses Java's remainder of the signed 16-bit values, which takes the sign of the dividend.
     */
    private void mod(int count, int resultCount) throws GameException {
        sp -= count;
        if (count < 2)
            throw new GameException(new StringBuffer().append("Invalid param num for mod() - ").append(count).toString());
        // The first argument is the dividend, and any arguments after the second are ignored. For
        // example, -7 % 2 gives -1, stored as 65535, with resultCount - 1 zeros beneath it.
        pushValue(resultCount, ((short) stack[sp] % (short) stack[sp + 1]) & 0xffff);
    }
}
