/*
 * Declares the callback that receives a dialog's result code and action type.
 */
package unnamed;

/**
 * 对话框结果的回调.
 */
public interface SettingsListener {

    void onDialogResult(int resultCode, int actionType);
}
