/**
 * Collects messages of four ints and delivers them in batches. post copies the values into
 * preallocated slots of the back buffer. dispatchAll swaps the buffers and hands each message
 * first to EventRouter, then to the one handler matched by the high bits of packed. initialize
 * must run first, to allocate 40 slots per buffer and to set the listener.
 */
public final class EventQueue
{
	private static PackedId[] frontQueue;
	private static PackedId[] backQueue;
	private static int queueSize = 0;
	private static GameScreen listener;

	public static final void initialize(GameScreen screen)
	{
		listener = screen;
		frontQueue = new PackedId[40];
		backQueue = new PackedId[40];
		for (int i = 0; i < 40; i++)
		{
			frontQueue[i] = new PackedId();
			backQueue[i] = new PackedId();
		}
	}

	public static final void dispatchAll()
	{
		// The swap and the reset of queueSize happen before any handler runs, so a message posted
		// during dispatch lands in the emptied buffer and waits for the next dispatchAll;
		// MapController.onMessage depends on this when it reposts.
		if (queueSize == 0)
			return;
		PackedId[] swap = frontQueue;
		frontQueue = backQueue;
		backQueue = swap;
		int i = queueSize;
		queueSize = 0;
		for (int j = 0; j < i; j++)
			dispatch(frontQueue[j]);
	}

	public static final void post(int packed, int valueB, int valueC, int valueD)
	{
		// Once 40 messages are pending, any further post is dropped without notice.
		if (queueSize < 40)
		{
			backQueue[queueSize].packed = packed;
			backQueue[queueSize].valueB = valueB;
			backQueue[queueSize].valueC = valueC;
			backQueue[queueSize].valueD = valueD;
			queueSize += 1;
		}
	}

	private static void dispatch(PackedId message)
	{
		EventRouter.dispatch(message);
		switch (message.getHighBits())
		{
		case 16777216:
			GameScreen.player.onMessage(message);
			break;
		case 33554432:
			listener.handleEvent(message);
			break;
		case 536870912:
			GameScreen.player.world.rules.dispatchEvent(message);
			break;
		case 1073741824:
			GameScreen.player.world.attacks.process(message);
			break;
		case -2147483648:
			GameScreen.player.world.mover.handleInput(message);
			break;
		case 134217728:
			GameScreen.player.mapView.handleCommand(message);
		}
	}
}
