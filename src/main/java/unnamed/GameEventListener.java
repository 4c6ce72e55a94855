/*
 * Callback that a control's fire uses to report events to its owner.
 */
package unnamed;

/**
 * 控件事件的回调.
 */
public interface GameEventListener {

    void onEvent(Object sender, int event);

    void onNotify(Object sender, boolean flag);
}
