/*
 * Callback contract for receiving Event objects through onEvent.
 */
package unnamed;

public interface Listener {
   public void onEvent(Event evt);
}
