/**
 * Maps script builtin calls onto OpcodeBuffer.INSTANCE. Interpreter.execute handles builtins 0 and
 * 1 itself and passes every other builtin id here, together with its argument and result counts.
 * invoke first drops the arguments from the stack. It then reads them back by position with getArg
 * and forwards them to the matching emit method. Where a parameter is a flag, the argument becomes
 * a boolean by testing for nonzero. Builtin 0xd also takes two of its values from the static
 * scratch fields instead of the stack.
 */
public final class GameInterpreter extends Interpreter {
    /**
     * Static, so one pair of values is shared by every interpreter instance. Builtin 0xd passes
     * scratchB before scratchA, and invoke never writes either field, so both must already hold
     * the intended values when a script calls that builtin.
     */
    public static int scratchA;
    public static int scratchB;

    public final void invoke(int id, int argc, int resultCount) throws GameException {
        // Moves sp back to the first argument, so getArg(0) reads the earliest pushed value and
        // getArg(argc - 1) the last; the slots stay in the array until later pushes overwrite
        // them. For example, with sp at 10 and argc 3, sp becomes 7 and the arguments are stack[7]
        // to stack[9]. Because this runs before the switch, unknown ids still discard their
        // arguments.
        sp -= argc;
        
        switch (id) {
            // Each getArg call throws GameException when its slot holds a string reference, and
            // Java evaluates the arguments before the call, so the emit method is not reached if
            // any argument is a string.
            case 0x2:
                // Arguments arrive as signed 16-bit values, so a script constant of 65535 reaches
                // the emit method as -1, and any nonzero value counts as true for a flag.
                OpcodeBuffer.INSTANCE.emitJump(getArg(0), getArg(1) != 0, getArg(2));
                break;
            case 0x3:
                OpcodeBuffer.INSTANCE.emitJumpAlt(getArg(0), getArg(1) != 0, getArg(2));
                break;
            case 0x4:
                OpcodeBuffer.INSTANCE.emitFull(getArg(0), getArg(1), getArg(2), getArg(3) != 0, getArg(4) != 0, getArg(5) != 0, getArg(6));
                break;
            case 0x5:
                OpcodeBuffer.INSTANCE.emitMoveObject(getArg(0), getArg(1), getArg(2), getArg(3) != 0, getArg(4));
                break;
            case 0x6:
                OpcodeBuffer.INSTANCE.emitPair(getArg(0), getArg(1), getArg(2) != 0, getArg(3));
                break;
            case 0x7:
                OpcodeBuffer.INSTANCE.emitScrollTo(getArg(0), getArg(1), getArg(2), getArg(3) != 0, getArg(4));
                break;
            case 0x8:
                OpcodeBuffer.INSTANCE.emitBranchA(getArg(0), getArg(1) != 0, getArg(2));
                break;
            case 0x9:
                OpcodeBuffer.INSTANCE.emitBranchB(getArg(0), getArg(1) != 0, getArg(2));
                break;
            case 0xa:
                OpcodeBuffer.INSTANCE.emitBranchC(getArg(0), getArg(1) != 0, getArg(2));
                break;
            case 0xb:
                OpcodeBuffer.INSTANCE.emitPairShort(getArg(0), getArg(1), getArg(2));
                break;
            case 0xc:
                OpcodeBuffer.INSTANCE.emitShake(getArg(0), getArg(1), getArg(2), getArg(3));
                break;
            case 0xd:
                // Only two stack arguments are read here, the first and the last emit arguments;
                // if a script passes more, the extra values are dropped unread.
                OpcodeBuffer.INSTANCE.emitTriple(getArg(0), scratchB, scratchA, getArg(1));
                break;
            case 0xe:
                OpcodeBuffer.INSTANCE.emitTest(getArg(0), getArg(1), getArg(2) != 0, getArg(3));
                break;
            case 0xf:
                OpcodeBuffer.INSTANCE.emitOpShort(getArg(0), getArg(1));
                break;
            case 0x10:
                OpcodeBuffer.INSTANCE.emitOpShortB(getArg(0), getArg(1));
                break;
            case 0x11:
                OpcodeBuffer.INSTANCE.emitOpShortC(getArg(0), getArg(1));
                break;
            case 0x12:
                OpcodeBuffer.INSTANCE.emitOpShortD(getArg(0), getArg(1));
                break;
            case 0x13:
                OpcodeBuffer.INSTANCE.emitSetLeader(getArg(0), getArg(1));
                break;
            case 0x14:
                OpcodeBuffer.INSTANCE.emitRemoveFromParty(getArg(0), getArg(1));
                break;
            case 0x15:
                OpcodeBuffer.INSTANCE.emitFadeOut(getArg(0));
                break;
            case 0x16:
                OpcodeBuffer.INSTANCE.emitIndexedAlt(getArg(0), getArg(1));
                break;
            case 0x17:
                OpcodeBuffer.INSTANCE.emitSetTileFlag(getArg(0), getArg(1), getArg(2), getArg(3) != 0);
                break;
            case 0x18:
                OpcodeBuffer.INSTANCE.emitClearTileFlag(getArg(0), getArg(1), getArg(2), getArg(3) != 0);
                break;
            case 0x19:
                OpcodeBuffer.INSTANCE.emitCond(getArg(0), getArg(1), getArg(2), getArg(3) != 0);
                break;
            case 0x1a:
                OpcodeBuffer.INSTANCE.emitSpawn(getArg(0), getArg(1), getArg(2), getArg(3), getArg(4));
                break;
            case 0x1b:
                OpcodeBuffer.INSTANCE.emitApplyStat(getArg(0), getArg(1), getArg(2));
                break;
            case 0x1c:
                OpcodeBuffer.INSTANCE.emitPacked6(getArg(0), getArg(1), getArg(2), getArg(3), getArg(4), getArg(5));
                break;
            case 0x1d:
                OpcodeBuffer.INSTANCE.emitShowMessage(getArg(0));
                break;
            case 0x1e:
                OpcodeBuffer.INSTANCE.emitConst(getArg(0));
                break;
            case 0x1f:
                OpcodeBuffer.INSTANCE.emitRemoveObject(getArg(0));
                break;
            case 0x20:
                OpcodeBuffer.INSTANCE.emitActivateObject(getArg(0));
                break;
            case 0x21:
                OpcodeBuffer.INSTANCE.emitIndexed(getArg(0), getArg(1));
                break;
            case 0x22:
                OpcodeBuffer.INSTANCE.emitPacked(getArg(0), getArg(1));
                break;
            case 0x23:
                OpcodeBuffer.INSTANCE.emitNop(getArg(0) != 0);
                break;
            case 0x24:
                OpcodeBuffer.INSTANCE.emitWide(getArg(0), getArg(1), getArg(2));
                break;
            case 0x25:
                OpcodeBuffer.INSTANCE.emitSetParticles(getArg(0), getArg(1));
                break;
            case 0x26:
                OpcodeBuffer.INSTANCE.emitSix(getArg(0), getArg(1), getArg(2), getArg(3), getArg(4), getArg(5));
                break;
            case 0x27:
                OpcodeBuffer.INSTANCE.emitTarget(getArg(0));
                break;
            // Builtins 0x28 to 0x2d and 0x30 read no arguments; any that a script passes are still
            // dropped by the sp adjustment above.
            case 0x28:
                OpcodeBuffer.INSTANCE.emitZero();
                break;
            case 0x29:
                OpcodeBuffer.INSTANCE.emitClearWaiting();
                break;
            case 0x2a:
                OpcodeBuffer.INSTANCE.emitClearLevel();
                break;
            case 0x2b:
                OpcodeBuffer.INSTANCE.emitSync();
                break;
            case 0x2c:
                OpcodeBuffer.INSTANCE.emitHalt();
                break;
            case 0x2d:
                OpcodeBuffer.INSTANCE.start();
                break;
            case 0x2e:
                OpcodeBuffer.INSTANCE.emitFailLevel(getArg(0));
                break;
            case 0x2f:
                OpcodeBuffer.INSTANCE.emitByteOp(getArg(0), getArg(1));
                break;
            case 0x30:
                OpcodeBuffer.INSTANCE.emitFadeIn();
                break;
            // Unknown ids land here and do nothing beyond the argument drop above, without raising
            // an error.
            default:
                break;
        }
    }
}
