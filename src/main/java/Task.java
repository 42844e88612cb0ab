public abstract class Task {
    /**
     * Head of a singly linked task list.
     */
    public static Task head;
    
    private Task next;
    
    public void stop() {}
    
    public void play() {}
    
    public void setLoopCount(int loops) {}
    
    public void setVolume(int level) {}
    
    public void update() {
        stop();
    }
    
    public static final void register(Task task) {
        // New tasks go to the front, so stopAll visits the last registered task first.
        task.next = head;
        head = task;
    }
    
    public static final void stopAll() {
        for (Task task = head; task != null; task = task.next) {
            task.update();
        }
    }
}
