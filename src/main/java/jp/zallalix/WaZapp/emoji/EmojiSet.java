/*
 * A plain holder that groups tag keys, value names, span numbers and one of the three type codes.
 * The setters store the given array references and the getters return them as they are.
 */
package jp.zallalix.WaZapp.emoji;

public class EmojiSet {
    /**
     * These codes are compared in EmojiInputView.changeKeyboardType, which has branches only for
     * the first two.
     */
    public static final int TYPE_KAOMOJI=0;
    public static final int TYPE_EMOJI=1;
    public static final int TYPE_STAMP=2;

    private String[] keys;
    private String[] values;
    private Integer[] spans;
    private int type;

    public EmojiSet(String[] keys, String[] values, Integer[] spans, int type){
        setKey(keys);
        setValues(values);
        setSpans(spans);
        setType(type);
    }

    public void setKey(String[] keys){
        this.keys = keys;
    }
    public String[] getKey(){
        return this.keys;
    }

    public void setValues(String[] values){
        this.values = values;
    }
    public String[] getValues(){
        return this.values;
    }

    public void setSpans(Integer[] spans){
        this.spans = spans;
    }
    public Integer[] getSpans(){
        return this.spans;
    }

    public void setType(int type){
        this.type = type;
    }
    public int getType(){
        return this.type;
    }
}
