/**
 * The listener of an Event: onStep when the animation steps to another frame, onLoop when a
 * queued entry is loaded. Render-layer items are LayerItems.
 */
public interface Screen {

    void onStep(Event event);

    void onLoop();
}
