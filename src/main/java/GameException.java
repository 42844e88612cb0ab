/**
 * Checked exception that carries only a message, passed to Exception.
 */
public final class GameException extends Exception {
   public GameException(String message) {
      super(message);
   }
}
