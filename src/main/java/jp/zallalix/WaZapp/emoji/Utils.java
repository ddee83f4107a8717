/*
 * Static helpers. convertTagToImage finds tags such as "[ name ]" in a TextView, matches each one
 * against the picts array, and draws a GIF from the assets over the tag while keeping an editor's
 * cursor position. createFromResource copies a raw resource into a temporary file on external
 * storage, loads a Typeface from it, deletes the file, and returns null when the copy fails.
 */
package jp.zallalix.WaZapp.emoji;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallalix.WaZapp.R;

public class Utils {
    static final String PICTURE_DIR = "pictgrams";
    /**
     * The pattern matches "[", a space, one or more non-bracket characters, a space, and "]";
     * START_TAG and END_TAG are its two-character delimiters.
     */
    static final String MATCHING_PATTERN = "\\[ [^\\[\\]]+ \\]";
    public static final String START_TAG = "[ ";
    public static final String END_TAG = " ]";

    public static void convertTagToImage(Context context, TextView view){
        int c = 0;
        // Only an input target is cast to EditText; its cursor is saved because setText resets the
        // selection.
        if(view.isInputMethodTarget()){
            c = ((EditText)view).getSelectionEnd();
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(view.getText());
        String[] key_emoji = null;
        String[] arr_emoji = null;
        try {
            key_emoji = context.getResources().getStringArray(R.array.picts);
            arr_emoji = context.getResources().getStringArray(R.array.picts);
        }catch(Exception e){
            key_emoji = null;
            arr_emoji = null;
        }
        String str = builder.toString();
        Pattern p = Pattern.compile(MATCHING_PATTERN);
        Matcher m = p.matcher(builder.toString());

        int index = 0;
        // find(index) restarts the search at index, and moving index to each match's end keeps the
        // same tag from matching again.
        while (m.find(index)) {
            int begin = m.start();
            int end = m.end();

            if (begin == -1 || end == -1) {
                break;
            }
            // The two-character delimiters are stripped: "[ smile ]" has begin 0 and end 9, giving
            // substring(2, 7) = "smile".
            String key = str.substring(begin+2, end-2);

            int i;
            // This is a substring test, so the first entry that contains the key wins; an entry
            // earlier in the array that holds "smile" inside a longer name would be chosen.
            for(i=0;i<key_emoji.length;i++){
                if(key_emoji[i].contains(key)) break;
            }
            // Unknown tag: leave it as plain text
            if (i >= key_emoji.length) {
                index = end;
                continue;
            }

            String path = null;
            try {
                // The file name comes from arr_emoji at the same index as the matched key.
                path = PICTURE_DIR+"/"+arr_emoji[i]+".gif";
                InputStream is = context.getAssets().open(path);
                Drawable d;
                try {
                    d = Drawable.createFromStream(is, null);
                } finally {
                    is.close();
                }
                // The image is a square whose side equals the text size in pixels.
                d.setBounds(0, 0, (int)view.getTextSize(), (int)view.getTextSize());
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                // The span covers the whole tag, brackets included, and the characters stay in the
                // text beneath the image; with EXCLUSIVE_EXCLUSIVE, text typed at either edge is
                // not covered. A missing asset throws IOException, which leaves the tag as plain
                // text.
                builder.setSpan(span, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch(IOException e) {
            }

            index = end;
        }
        // The view's text is replaced by the builder, which carries both earlier spans and the new
        // ones.
        view.setText(builder);
        if(view.isInputMethodTarget()){
            ((EditText)view).setSelection(c);
        }

    }

    public static Typeface createFromResource(Context c, int resource){
        Typeface tmp_ttf = null;

        // The raw resource stream is closed in the outer finally on every path.
        InputStream is = c.getResources().openRawResource(resource);
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ttf_tmp";
            File f=new File(path);
            // An existing directory is reused; if it is absent and cannot be created, the method
            // returns null.
            if ( f.exists() || f.mkdirs() ) {
                String tmpname = path+"/tmp.raw";
                OutputStream out = null;
                try{
                    // The buffer is sized from available(), and the loop copies chunk by chunk
                    // until read returns no bytes.
                    byte[] data = new byte[is.available()];
                    out = new BufferedOutputStream(new FileOutputStream(tmpname));
                    while ( true ){
                        int r = is.read(data);
                        if ( r <= 0 )break;
                        out.write(data, 0, r);
                    }
                    // The stream is closed before createFromFile so all buffered bytes are on
                    // disk; the finally block repeats the close for failure paths.
                    out.close();
                    tmp_ttf = Typeface.createFromFile(tmpname);
                    File tmp = new File(tmpname);
                    // The temporary file is deleted once the Typeface is built. An IOException is
                    // swallowed, so the method returns null.
                    tmp.delete();
                }catch (IOException io){
                }finally{
                    if (out != null) {
                        try { out.close(); } catch (IOException e) { }
                    }
                }
            }
        } finally {
            try { is.close(); } catch (IOException e) { }
        }
        return tmp_ttf;
    }
}
