/**
 * Abstract base class for UI screens.
 *
 * Provides lifecycle, input, update and render callbacks.
 */
public abstract class BaseScreen {

    /**
     * Called when this screen becomes the active screen.
     */
    public abstract void onEnter();

    /**
     * Called when this screen is no longer active and should release resources.
     */
    public abstract void onExit();

    /**
     * Called when this screen is backgrounded.
     */
    public abstract void onPause();

    /**
     * Called when this screen returns to the foreground.
     */
    public abstract void onResume();

    /**
     * Handle a key press.
     */
    public abstract void onKeyPressed(int keyCode);

    /**
     * Handle a key release.
     */
    public abstract void onKeyReleased(int keyCode);

    /**
     * Frame update logic.
     */
    public abstract void onUpdate();

    /**
     * Render content.
     */
    public abstract void onRender();
}
