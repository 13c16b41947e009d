/**
 * The listener of an Event: onEvent when the animation steps to another frame, onLoop when a
 * queued entry is loaded. Render-layer items are LayerItems.
 */
public interface Screen {

    void onEvent(Event event);

    void onLoop();
}
