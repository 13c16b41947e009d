/**
 * A screen takes events, refreshes itself and keeps a state stack.
 */
public interface Screen {

    void onEvent(Event event);

    void refresh();

    boolean isActive();

    void pushState(int id);
    
}
