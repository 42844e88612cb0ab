public abstract class Task {
    /**
     * Head of a singly linked task list.
     */
    public static Task head;
    
    private Task next;
    
    public void onUpdate() {}
    
    public void onInit() {}
    
    public void onParam(int param) {}
    
    public void onSignal(int signal) {}
    
    public void update() {
        onUpdate();
    }
    
    public static final void register(Task task) {
        // New tasks go to the front, so runAll visits the last registered task first.
        task.next = head;
        head = task;
    }
    
    public static final void runAll() {
        for (Task task = head; task != null; task = task.next) {
            task.update();
        }
    }
}
