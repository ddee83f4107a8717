/*
 * Inflates the keyboard layout when constructed and, once init has run with an activity and
 * listener, sets up two view pagers: one for kaomoji faces and one for emoji pictographs, both
 * built from string-array resources. It also sets up a circle page indicator and a radio group
 * that switches between the two pagers. init must run before showEmojiKeyboard or
 * changeKeyboardType, because those methods use mKeyboard_layout and indicator, which only init
 * assigns. isOpen mirrors the panel's visibility, and init leaves the panel hidden.
 */
package jp.zallalix.WaZapp.emoji;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.viewpagerindicator.CirclePageIndicator;

import jp.zallalix.WaZapp.R;

public class EmojiInputView extends RelativeLayout {
    private RelativeLayout mKeyboard_layout;
    private View mView;
    private CirclePageIndicator indicator;
    private boolean isOpen = false;
    private EmojiAdapter kaomojiAdapter;
    private EmojiAdapter emojiAdapter;
    private Typeface font;
    private int keyboardHeight;

    public EmojiInputView(Context context) {
        super(context);
        inflate(context);
    }

    public EmojiInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    private void inflate(Context context) {
        // The root is null, so the layout parameters on the XML root are dropped; init later sets
        // explicit parameters on mView.
        mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.keyboard, null);
        addView(mView);
    }

    /**
     * Both adapters use the activity's support fragment manager, and the listener is handed to
     * each adapter.
     */
    public void init(FragmentActivity activity, EmojiFragment.EmojiListener listener)
    {
        mKeyboard_layout = (RelativeLayout) mView.findViewById(R.id.keyboard_layout);

        font = Typeface.createFromAsset(activity.getAssets(), "fonts/DejaVuSans.ttf");
        int fontSize = 18;

        Display dis = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        dis.getMetrics(dm);
        // This is the density ratio against the 160 dpi baseline; for example, 320 dpi gives 2.0.
        int densityDpi = (int)getResources().getDisplayMetrics().densityDpi;
        float density  = densityDpi/(float)DisplayMetrics.DENSITY_DEFAULT;

        int dw=dm.widthPixels;      // 画面の横幅
        // The height scales with screen width at 315/480 using integer arithmetic; for example, a
        // width of 1080 gives 340200/480 = 708.
        keyboardHeight = dw*315/480;
        mView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, keyboardHeight));

        String[] key_kaomoji;
        key_kaomoji	= getResources().getStringArray(R.array.faces);
        kaomojiAdapter	= new EmojiAdapter(activity.getSupportFragmentManager(), listener, font, fontSize, density);
        // The kaomoji set passes no values array, only the face strings.
        kaomojiAdapter.setPictgram(key_kaomoji, null, font, fontSize, dw, EmojiSet.TYPE_KAOMOJI);
        ViewPager pager = (ViewPager) mView.findViewById(R.id.pager_kaomoji);
        pager.setAdapter(kaomojiAdapter);

        String[] key_emoji;
        String[] arr_emoji;
        key_emoji = getResources().getStringArray(R.array.picts);
        arr_emoji = getResources().getStringArray(R.array.picts);
        emojiAdapter = new EmojiAdapter(activity.getSupportFragmentManager(), listener, null, fontSize, density);
        emojiAdapter.setPictgram(key_emoji, arr_emoji, font, fontSize, dw, EmojiSet.TYPE_EMOJI);
        ViewPager pager_emoji = (ViewPager) mView.findViewById(R.id.pager_emoji);
        pager_emoji.setAdapter(emojiAdapter);

        // The indicator is bound to a pager only inside changeKeyboardType.
        indicator = (CirclePageIndicator)mView.findViewById(R.id.indicator);

        final RadioGroup keyboardGroup = (RadioGroup)mView.findViewById(R.id.radio_keyboard);
        // Checked ids other than the two buttons are ignored. This listener is registered before
        // the kaomoji button is checked below, so that check goes through the listener when the
        // button belongs to this group.
        keyboardGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if( i == R.id.radio_btn_kaomoji){
                    changeKeyboardType(EmojiSet.TYPE_KAOMOJI);
                }else if (i == R.id.radio_btn_emoji){
                    changeKeyboardType(EmojiSet.TYPE_EMOJI);
                }
            }
        });

        ((RadioButton)findViewById(R.id.radio_btn_kaomoji)).setChecked(true);
        ((RadioButton)findViewById(R.id.radio_btn_kaomoji)).setSelected(true);


        // The panel starts hidden even though a pager has already been chosen.
        showEmojiKeyboard(false);
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * GONE removes the panel from layout, so it takes no space while closed.
     */
    public void showEmojiKeyboard(boolean isOpen) {
        this.isOpen = isOpen;
        if (isOpen) {
            mKeyboard_layout.setVisibility(VISIBLE);
        } else {
            mKeyboard_layout.setVisibility(GONE);
        }
    }

    /**
     * Values other than TYPE_KAOMOJI and TYPE_EMOJI change nothing, and that includes TYPE_STAMP.
     */
    public void changeKeyboardType(int kind){
        if (kind==EmojiSet.TYPE_KAOMOJI){
            ((ViewPager)findViewById(R.id.pager_kaomoji)).setVisibility(VISIBLE);
            ((ViewPager)findViewById(R.id.pager_emoji)).setVisibility(GONE);
            ((ViewPager)findViewById(R.id.pager_stamp)).setVisibility(GONE);
            ((RadioButton)findViewById(R.id.radio_btn_kaomoji)).setSelected(true);
            ((RadioButton)findViewById(R.id.radio_btn_emoji)).setSelected(false);
            // This rebinds the indicator to the visible pager at page 0, and the refresh redraws
            // the dots for that pager's page count.
            indicator.setViewPager((ViewPager)findViewById(R.id.pager_kaomoji), 0);
            indicator.notifyDataSetChanged();
        }else if(kind==EmojiSet.TYPE_EMOJI){
            ((ViewPager)findViewById(R.id.pager_kaomoji)).setVisibility(GONE);
            ((ViewPager)findViewById(R.id.pager_emoji)).setVisibility(VISIBLE);
            ((ViewPager)findViewById(R.id.pager_stamp)).setVisibility(GONE);
            ((RadioButton)findViewById(R.id.radio_btn_kaomoji)).setSelected(false);
            ((RadioButton)findViewById(R.id.radio_btn_emoji)).setSelected(true);
            indicator.setViewPager((ViewPager)findViewById(R.id.pager_emoji), 0);
            indicator.notifyDataSetChanged();
        }
    }
}
