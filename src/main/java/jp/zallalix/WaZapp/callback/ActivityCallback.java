/*
 * Callback for handing a named function's result to a screen, as one code or a string array.
 */
package jp.zallalix.WaZapp.callback;

/**
 * <pre>
 * 処理結果をActivityやFragmentで受け取るためのインターフェース
 * </pre>
 */
public interface ActivityCallback {
    void onFinishActivity(String functionName, String resultCode);
    void onFinishActivity(String functionName, String[] result);
}
