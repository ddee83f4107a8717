/*
 * Lets the user edit and send a Twitter direct message to one recipient whose id and display name
 * arrive as fragment arguments. onCreateView fills the text box with a template that names the
 * recipient and ends with a fixed link, and wires up the character counter, the focus and Enter
 * handling, and the send button. The button shows a modal progress dialog and starts a background
 * worker. The worker decrypts the stored tokens, sends the message and, on success, records the
 * invite time in the local database. It then posts back through mHandler to dismiss the dialog and
 * either notify the target fragment and go back, or show an error popup.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdView;

import jp.zallalix.WaZapp.DB.TwittersDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.TwitterUtils;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;

public class TwitterDmFragment extends Fragment implements
  YesNoDialogFragment.YesNoListener {
  /**
   * Argument keys read directly in onCreateView, so the arguments bundle must be set before the
   * view is created. The name must be present because it is substituted into the message template.
   */
  public static String KEY_TWITTER_ID = "twitter_id";
  public static String KEY_TWITTER_NAME = "name_id";
  /**
   * Tag passed to the error dialog; onYesButton and onNoButton ignore it, so closing the dialog
   * has no further effect.
   */
  public static String TAG_ERROR = "error";

  private Activity mActivity;
  private AdView mAdView;
  /**
   * Focusable placeholder that takes focus away from the message box, so its focus listener shows
   * the ad again.
   */
  private Button mFoucusDummy;
  public EditText mMsgEdit;
  public TextView mMsgCount;
  public Button mInviteBtn;
  private ProgressDialog mProgressDialog;
  public String mTwitterId;
  private TwitterDmListener mListener;

  private Fragment mThis;
  private WaZappPreference mPref;
  public String mTwitterName;
  /**
   * Bound to the looper of the thread that constructs the fragment; the worker posts its result
   * through it so dialog and fragment calls run there.
   */
  private Handler mHandler = new Handler();
  /**
   * Null when no send is pending; the worker clears it when it finishes, so the next click builds
   * a fresh wrapper.
   */
  private TwitterDMThread mTwitterDMThread = null;

  public TwitterDmFragment() {
  }

  public static interface TwitterDmListener {
    public void onSendTwitterDm(String twitter_id, String out_date);
  }

  /**
   * A null listener passes the check and leaves no target fragment, so mListener ends up null in
   * onCreateView.
   */
  public TwitterDmFragment(TwitterDmListener targetFragment) {
    if (targetFragment != null && !(targetFragment instanceof Fragment)) {
      throw new RuntimeException("targetFragment is not Fragment");
    } else {
      setTargetFragment((Fragment) targetFragment, 0);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_twitter_dm, container, false);
    try {
      // The listener is taken from the target fragment, not from the host activity.
      mListener = (TwitterDmListener) getTargetFragment();
    } catch (ClassCastException e) {
      throw new ClassCastException(" must implement TwitterDmListener");
    }
    mActivity = getActivity();
    mThis = this;
    mTwitterId = getArguments().getString(KEY_TWITTER_ID);
    mTwitterName = getArguments().getString(KEY_TWITTER_NAME);

    // The access token and secret loaded here are read later by the worker thread.
    mPref = new WaZappPreference(getActivity());
    mPref.loadTwitters();
    mPref.loadAccessToken();
    mPref.loadAccessTokenSecret();
    mMsgEdit = (EditText) v.findViewById(R.id.msg_text);
    mMsgCount = (TextView) v.findViewById(R.id.word_text);
    mInviteBtn = (Button) v.findViewById(R.id.invite_btn);
    // The ad view is looked up in the activity's layout, not in this fragment's view, so the host
    // layout must contain it.
    mAdView = (AdView) mActivity.findViewById(R.id.adView);
    mFoucusDummy = (Button) v.findViewById(R.id.foucus_dummy);

    mMsgEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          mAdView.setVisibility(View.GONE);
        } else {
          mAdView.setVisibility(View.VISIBLE);
        }
      }
    });

    mInviteBtn.setOnClickListener(onInviteListener);
    mMsgEdit.addTextChangedListener(textWatchr);
    mMsgEdit.setOnEditorActionListener(mOnClickEnter);

    mProgressDialog = new ProgressDialog(mActivity);
    mProgressDialog.setMessage(mActivity.getResources().getString(R.string.sending));
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mProgressDialog.setCancelable(false);

    // Builds the template with "[name]" replaced by the recipient name and the link appended; the
    // cursor is then placed after the last character.
    String firstText = getActivity().getResources().getString(R.string.invite_twitter_dm_msg)
        .replace("[name]", mTwitterName);
    firstText += "https://api2.sample-host.example/store";
    mMsgEdit.setText(firstText);
    mMsgEdit.setSelection(firstText.length());

    setMsgCount();
    return v;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the keyboard with both flags, shows the ad again and moves focus to the placeholder,
    // mirroring the Enter-key handling.
    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mMsgEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    imm.hideSoftInputFromWindow(mMsgEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    mAdView.setVisibility(View.VISIBLE);
    // requestFocus can fail in touch mode for views that are not focusable in touch mode;
    // requestFocusFromTouch is the fallback.
    if (!mFoucusDummy.requestFocus()) {
      mFoucusDummy.requestFocusFromTouch();
    }
  }

  private void setMsgCount() {
    // Shows the current UTF-16 length against 140, for example 95 characters gives "95/140". The
    // limit is only displayed, not enforced.
    mMsgCount.setText(mMsgEdit.getText().length() + "/140");
  }

  View.OnClickListener onInviteListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // If a wrapper is still running it is reused, and its start() does nothing because its
      // thread is no longer NEW.
      mProgressDialog.show();
      if (mTwitterDMThread == null) {
        mTwitterDMThread = new TwitterDMThread();
      }
      mTwitterDMThread.start();
    }
  };

  /**
   * The dialog gets only a close button label and the message; this fragment is its listener.
   */
  public void errorPopUp(String msg) {
    YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
        (YesNoDialogFragment.YesNoListener) mThis);
    Bundle args = new Bundle();
    args.putString("Tag", TAG_ERROR);
    args.putString("YesBtn", getActivity().getResources().getString(R.string.close));
    args.putString("Msg", msg);
    dialogFragment.setArguments(args);
    dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
  }

  @Override
  public void onYesButton(String tag) {
  }

  @Override
  public void onNoButton(String tag) {
  }

  private TextView.OnEditorActionListener mOnClickEnter = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId,
        KeyEvent event) {
      // Handles both a hardware Enter key event and the IME "Go" action.
      if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
          (actionId == EditorInfo.IME_ACTION_GO)) {
        InputMethodManager imm = (InputMethodManager) mActivity
            .getSystemService(mActivity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),
            InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.hideSoftInputFromWindow(v.getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);
        mAdView.setVisibility(View.VISIBLE);
        if (!mFoucusDummy.requestFocus()) {
          mFoucusDummy.requestFocusFromTouch();
        }
      }
      // Returns true for every action, so the editor's default handling never runs, even for other
      // actions.
      return true;
    }
  };

  Thread mTwitterDM = new Thread(new Runnable() {
    @Override
    public void run() {
    }
  });

  /**
   * Wraps one send. In normal use the loop body runs once, because one of its steps sets this
   * wrapper's stop flag through the field and clears the field.
   */
  private class TwitterDMThread {
    boolean stop = false;
    private Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (!stop) {
          final String msg = mMsgEdit.getText().toString();
          // Tokens are kept encrypted in preferences and decrypted only just before the call.
          String token = Utils.stringDecryptionCommon(mPref.access_token);
          String secret = Utils.stringDecryptionCommon(mPref.access_token_secret);
          // A return of 0 means success; any other value is shown to the user as the error code.
          // mTwitterId must parse as a long.
          final int ret = TwitterUtils.sendDM(msg,
              Long.parseLong(mTwitterId), token, secret);
          // Stays empty unless the send succeeded. It is copied into a final variable so the
          // posted Runnable can capture it.
          String invite_at_tmp = "";
          if (ret == 0) {
            TwittersDBOpenHelper dbHelper = new TwittersDBOpenHelper(mActivity);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            invite_at_tmp = dbHelper.updateInviteAt(db, mTwitterId,
                mTwitterName);
            db.close();
          }
          final String invite_at = invite_at_tmp;
          // Stopping through the field ends the loop after this pass, and clearing the field lets
          // a later click construct a wrapper whose thread is NEW.
          if (mTwitterDMThread != null) {
            mTwitterDMThread.stop();
            mTwitterDMThread = null;
          }

          mHandler.post(new Runnable() {
            @Override
            public void run() {
              // The dialog is dismissed first on every path, before the check for a detached
              // fragment.
              mProgressDialog.dismiss();
              if (getActivity() == null) {
                return;
              }
              // On success the target fragment is told the recipient id and stored invite time,
              // then the screen goes back and an analytics event is sent.
              if (ret == 0) {
                mListener.onSendTwitterDm(mTwitterId, invite_at);
                WaZappUtils.goBack(mActivity, getFragmentManager());
                AnalyticsInviteEvent();
              } else {
                // For example, a return of 3 appends "\nErrorCode:3" to the localized failure
                // text.
                errorPopUp(getActivity().getResources().getString(R.string.failed_twitter_dm_send) +
                    "\nErrorCode:" + ret);
              }
            }
          });
        }
      }
    });

    public void start() {
      // A Thread may be started only once, and starting it again throws
      // IllegalThreadStateException, so only a NEW thread is started.
      if (thread.getState() == Thread.State.NEW) {
        thread.start();
      }
    }

    public void stop() {
      stop = true;
    }
  }

  /**
   * All three callbacks refresh the counter. The value from afterTextChanged reflects the final
   * text, while beforeTextChanged still sees the old length.
   */
  TextWatcher textWatchr = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      setMsgCount();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      setMsgCount();
    }

    @Override
    public void afterTextChanged(Editable s) {
      setMsgCount();
    }
  };

  //analytics
  private void AnalyticsInviteEvent() {
    EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
    // Records one Twitter invite event with a value of 1.
    easyTracker.send(MapBuilder.createEvent("Invite action", "Twitter Invite", null, (long) 1).build());
  }
}
