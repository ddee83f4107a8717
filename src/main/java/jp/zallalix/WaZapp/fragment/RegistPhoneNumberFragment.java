/*
 * Drives a two-step phone verification screen: the user submits a country code and number,
 * confirms them in a yes/no dialog, then enters a four-digit PIN sent for that number. The
 * fragment is the listener for its own dialogs and for the register, activate and inactivate web
 * calls, and it keeps the number, country code and returned user credentials in fields between
 * those steps. The mode given at construction selects the layout, whether stored credentials go
 * with the register call, and how the verified number is merged into the comma-separated lists in
 * WaZappPreference. Web results are posted to the main thread before the UI is touched, and a
 * timer reveals the ad banner later.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallalix.WaZapp.DialogFragment.IsoChoiceDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.IsoChoiceDialogFragment.IsoSelectListener;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment.YesNoListener;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.LinkUtils;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.webapi.PhoneActivateApi;
import jp.zallalix.WaZapp.webapi.PhoneInactivateApi;
import jp.zallalix.WaZapp.webapi.PhoneRegistApi;

public class RegistPhoneNumberFragment extends Fragment
implements YesNoDialogFragment.YesNoListener, PhoneRegistApi.PhoneRegistListener, PhoneActivateApi.PhoneActivateListener, IsoChoiceDialogFragment.IsoSelectListener, PhoneInactivateApi.PhoneInactivateListener
{
	
	/**
	 * Mode values compared against mMode; since an int field defaults to 0, an instance made with
	 * the no-argument constructor runs as MODE_FIRST.
	 */
	public static int MODE_FIRST = 0;
	public static int MODE_CHG = 1;
	public static int MODE_ADD = 2;
	
	/**
	 * Dialog tags passed in the "Tag" argument and matched in onYesButton to decide what the Yes
	 * button does.
	 */
	public static String TAG_COMP_ADD_DEVICE = "compleate_add_device";
	public static String TAG_COMFIRM_NUMBER = "comfirm_number";
	public static String TAG_ERROR = "error";
	
	private Button mSendBtn;
	private Button mCancelBtn;
	private Button mConfirmBtn;

	private TextView mSkipText;
	private EditText mPhoneNumberEdit;
	private EditText mPinCodeEdit;
	private TextView mISOText;
	private FrameLayout mInactiveArea1;
	private FrameLayout mInactiveArea2;
	private AdView mAdView;
	private ProgressDialog mProgressDialog;
	private Handler mHandler = new Handler();
	/**
	 * Set to this fragment in onCreateView and cast to each listener interface when dialogs and
	 * web API objects are created, so onCreateView must run before any button handler.
	 */
	private Fragment mThis;
	
	/**
	 * Created only after a successful registration; its task makes the banner visible and then
	 * cancels the timer.
	 */
	private Timer mAdtimer;
	
	private String mPhoneNumber;
	private String mCountryCode;
	/**
	 * The number passed to the register and activate calls: the converted form of the typed number
	 * with any leading '+' removed.
	 */
	private String mSmsNumber;
	
	/**
	 * Credentials returned by the register call, held until activation succeeds; only MODE_FIRST
	 * writes them to preferences.
	 */
	private String mUserCode;
	private String mUserToken;
	private String mUserId;
	
	private WaZappPreference mPref;
	private int mMode;
	
	ActivityCallback mListener;
	
	public RegistPhoneNumberFragment() {
		super();
	}
	
	public RegistPhoneNumberFragment(final int mode) {
		super();
		mMode = mode;
	}
	@Override
    public void onAttach (final Activity activity) {
	    super.onAttach(activity);
	    if (mMode == MODE_FIRST) {
		    try {
		    	mListener = (ActivityCallback)activity;
		    } catch (final ClassCastException e){
		    	throw new ClassCastException(activity.toString() + " must implement ActivityCallback");
		    }
	    }
	}
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
    	
		// Each mode inflates its own layout; all three layouts must provide every view looked up
		// below, because the later calls use them without null checks except the ad view.
		View v = null;
		
		if (mMode == MODE_FIRST) {
			v = inflater.inflate(R.layout.fragment_regist_phone_number,
	                container, false);
		} else if (mMode == MODE_CHG) {
			v = inflater.inflate(R.layout.fragment_regist_phone_number_chg,
	                container, false);
		} else if (mMode == MODE_ADD) {
			v = inflater.inflate(R.layout.fragment_regist_phone_number_add,
	                container, false);
		}
		
		mThis = this;
        mSkipText = (TextView)v.findViewById(R.id.input_number_later_text);
        mPhoneNumberEdit = (EditText)v.findViewById(R.id.phone_number_edit);
        mISOText = (TextView)v.findViewById(R.id.iso_text);
        mPinCodeEdit = (EditText)v.findViewById(R.id.pin_code_edit);
        mSendBtn = (Button)v.findViewById(R.id.send_btn);
        mCancelBtn = (Button)v.findViewById(R.id.cancel_btn);
        mConfirmBtn = (Button)v.findViewById(R.id.confirm_btn);
        
        mInactiveArea1 = (FrameLayout)v.findViewById(R.id.inactive_area1);
        mInactiveArea2 = (FrameLayout)v.findViewById(R.id.inactive_area2);
        
        mAdView =(AdView)v.findViewById(R.id.adView);
        if (mAdView != null) {
	        final AdRequest adRequest = new AdRequest.Builder().
	        		build();
	        mAdView.loadAd(adRequest);
        }

        // Loads saved user data and the registration sequence so the click handlers can read
        // user_code, user_token and the stored number lists.
        mPref = new WaZappPreference(getActivity());

        mPref.allLoadMydata();
        mPref.loadRegistSequence();
        
        // Shown until registration succeeds, when onReturnPhoneRegist hides it and enables the PIN
        // controls.
        mInactiveArea2.setVisibility(View.VISIBLE);
        
        final Resources res = getResources();
		// Wraps the restore text in parentheses and makes it a link handled by ｍTextLink.
		LinkUtils.autoLink(mSkipText, ｍTextLink,"(" + res.getString(R.string.regist_restore_link) + ")");
		mSendBtn.setOnClickListener(mOnClickSend);
		mCancelBtn.setOnClickListener(mOnClickCancel);
		mConfirmBtn.setOnClickListener(mOnConfirmCancel);
		mPhoneNumberEdit.setOnEditorActionListener(mOnClickEnter);
		mPinCodeEdit.setOnEditorActionListener(mOnClickEnter);
		mISOText.setOnClickListener(mOnClickIso);
	    
		// Pre-fills the form from the device: the first entry fills the number field, and the
		// second is passed to convertCountryIsoToCode, shown with a '+' prefix when a code is
		// found.
		final String[] data = Utils.getTelData(getActivity());
		if (data[0] != null) {
			mPhoneNumberEdit.setText(data[0]);
		}
		if (data[1] != null) {
			final String code = Utils.convertCountryIsoToCode(data[1]);
			if (code != null) {
				mISOText.setText("+" + code);
			}
		}
	    
		// The banner starts hidden even though an ad was requested; AdDispTimerTask reveals it.
		if (mAdView != null) {
			mAdView.setVisibility(View.GONE);
		}
		initProgress();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    LinkUtils.OnClickListener ｍTextLink = new LinkUtils.OnClickListener() {
        @Override
        public void onClicked() {
        }

        @Override
        public void onLinkClicked(final String url) {
    		// Ends the activity through mListener, which is only assigned in MODE_FIRST.
    		mListener.onFinishActivity(".activity.TalkListActivity", (String) null);
        }

    };
    
    /**
     * Runs on the Timer thread, so it posts to mHandler to change the view on the main thread;
     * cancelling the timer inside the post makes the ten-second repeating schedule fire only once.
     */
    public class AdDispTimerTask extends TimerTask{
		@Override
		public void run() {
			mHandler.post( new Runnable() {
				public void run() {
					if (mAdView != null) {
						mAdView.setVisibility(View.VISIBLE);
					}
					mAdtimer.cancel();
				}
			});
		}
    }
    
    private View.OnClickListener mOnClickSend = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
        	
            // Both values are read from the screen and kept in fields because onYesButton and
            // onReturnPhoneActivate use them after the dialog closes.
            mCountryCode = mISOText.getText().toString();
            mPhoneNumber = mPhoneNumberEdit.getText().toString();
            if (mCountryCode == null || mPhoneNumber == null
            		|| mCountryCode.equals("") || mPhoneNumber.equals("")) {
            	return;
            }
            mSmsNumber = Utils.convertSMSNumberFromCountryCode(mPhoneNumber, mCountryCode);
            // Strips one leading '+' so only digits remain for the check; for example
            // "+819012345678" becomes "819012345678", twelve digits, which passes the 8 to 16
            // digit rule.
            if (mSmsNumber.charAt(0) == '+') {
            	mSmsNumber = mSmsNumber.substring(1);
            }
            final Pattern p = Pattern.compile("^[0-9]{8,16}$");
            final Matcher m = p.matcher(mSmsNumber);
            if (!(m.find())) {
            	errorPopUp(getActivity().getResources().getString(R.string.failed_phone_regist_valid_phone));
            	return;
            }
            
            // Registration is not sent here; the Yes button in this dialog reaches onYesButton
            // with TAG_COMFIRM_NUMBER, which makes the web call.
            final YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
            final Bundle args = new Bundle();
            args.putString("Tag",
            		TAG_COMFIRM_NUMBER);
            args.putString(
            		"YesBtn",
                    getActivity().getResources().getString(R.string.ok));
            args.putString(
            		"NoBtn",
            		getActivity().getResources().getString(R.string.cancel));
            args.putString(
                    "Msg", getActivity().getResources().getString(R.string.confirm_phone_number_alert)
                    + "\n" + mPhoneNumber);
            dialogFragment.setArguments(args);
            dialogFragment.show( getActivity().getSupportFragmentManager(), "dialog");
        }
    };

    private View.OnClickListener mOnClickCancel = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
        	WaZappUtils.goBack(getActivity(), getFragmentManager());
        }
    };
    
    private View.OnClickListener mOnConfirmCancel = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final String pin_code = mPinCodeEdit.getText().toString();
        	// Accepts exactly four digits, so "123" or "12a4" shows the invalid PIN popup and
        	// makes no call.
        	final Pattern p = Pattern.compile("^[0-9]{4}$");
            final Matcher m = p.matcher(pin_code);
            if (!(m.find())) {
            	errorPopUp(getActivity().getResources().getString(R.string.failed_phone_activate_invalid_pin_code));
            	return;
            }
        	// Activation uses the credentials and converted number kept from the register step;
        	// the result arrives in onReturnPhoneActivate, which dismisses the progress dialog.
        	final PhoneActivateApi webapi = new PhoneActivateApi(mThis);
        	webapi.PhoneActivate(mUserCode, mUserToken, mSmsNumber, pin_code);
        	mProgressDialog.show();
        }
    };
    
    private TextView.OnEditorActionListener mOnClickEnter = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			// Enter keys and the Go action only hide the keyboard; returning true for every action
			// means the field handles no other editor action.
			if ( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_GO) ) {
		        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			return true;
		}
    };
    
    private View.OnClickListener mOnClickIso = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// The displayed "+code" text is turned back into a bare code for the chooser; an empty
			// field sends no "iso_code" argument, and onSelectIso adds the '+' back.
			String iso_code = mISOText.getText().toString();
			if (iso_code == null || iso_code.equals("")) {
				iso_code = null;
			} else if (iso_code.charAt(0) == '+') {
				iso_code = iso_code.substring(1);
			}
			final IsoChoiceDialogFragment dialogFragment = new IsoChoiceDialogFragment((IsoSelectListener)mThis);
            final Bundle args = new Bundle();
            if (iso_code != null) {
            	args.putString("iso_code", iso_code);
            }
            dialogFragment.setArguments(args);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
    };
	
	@Override
	public void onYesButton(final String tag) {
        // After completion, MODE_FIRST pops the entire back stack (null name with the inclusive
        // flag), while other modes pop only the top entry.
        if (tag.equals(TAG_COMP_ADD_DEVICE)) {
        	if (mMode == MODE_FIRST) {
        		getActivity().getSupportFragmentManager().popBackStackImmediate(null,
        				android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        	} else {
            	final FragmentManager fm = getFragmentManager();
                fm.popBackStack();
        	}
        } else if (tag.equals(TAG_COMFIRM_NUMBER)) {
        	final PhoneRegistApi webapi = new PhoneRegistApi(mThis);
        	// First registration has no account yet, so null code and token are sent; other modes
        	// send the stored credentials from preferences.
        	if (mMode == MODE_FIRST) {
        		webapi.PhoneRegist(null, null, mSmsNumber);
        	} else {
        		webapi.PhoneRegist(mPref.user_code, mPref.user_token, mSmsNumber);
        	}
        	mProgressDialog.show();
        } else if (tag.equals(TAG_ERROR)) {
        }
	}

	@Override
	public void onNoButton(final String tag) {
	}

	@Override
	public void onReturnPhoneRegist(final int error, final int response_code, final String user_id, final String user_code, final String user_token, final String limit_time) {
	    // The callback may come from a background thread, so all UI work, including getActivity()
	    // calls, is posted to the main thread.
	    mHandler.post( new Runnable() {
	        public void run() {
		    	mProgressDialog.dismiss();
		    	if (error != 0) {
		            errorPopUp(getActivity().getResources().getString(R.string.failed_phone_regist) + "\nErrorCode:" + error);
		            return;
		    	}
		    	// 301 is reported as a number that is already registered and stops the flow.
		    	if (response_code == 301) {
		            errorPopUp(getActivity().getResources().getString(R.string.failed_phone_regist_already_phone));
		            return;
		    	}
		    	// 303 and 304 show a send-limit popup but do not return, so the screen still moves
		    	// to the PIN step below. limit_time is seconds with integer division: "180" gives
		    	// 3 in the short message, "7200" gives 2 hours, and "90" gives 1.
		    	if (response_code == 303) {
		    		final String limit_sec = "" + Integer.parseInt(limit_time) / 60;
		            errorPopUp(getActivity().getResources().getString(R.string.send_limit_short_time_alert).replace("[limit_sec]", limit_sec));
		    	} else if (response_code == 304) {
		    		final String limit_hour = "" + Integer.parseInt(limit_time) / 3600;
		            errorPopUp(getActivity().getResources().getString(R.string.send_limit_long_time_alert).replace("[limit_hour]", limit_hour));
		    	} else if (response_code != 0) {
		            errorPopUp(getActivity().getResources().getString(R.string.failed_phone_regist) + "\nErrorCode:" + response_code);
		            return;
		    	}
		    	// From here registration is treated as sent: number and country inputs are locked,
		    	// the PIN controls unlocked, and the ad timer started with a ten-second first
		    	// delay.
		    	mUserCode = user_code;
		    	mUserToken = user_token;
		    	mUserId = user_id;
		    	mInactiveArea1.setVisibility(View.VISIBLE);
		    	mISOText.setEnabled(false);
		    	mPhoneNumberEdit.setEnabled(false);
		    	mSendBtn.setSelected(true);
		    	mSendBtn.setEnabled(false);
		    	mInactiveArea2.setVisibility(View.GONE);
		    	mPinCodeEdit.setEnabled(true);
		    	mCancelBtn.setEnabled(true);
		    	mConfirmBtn.setEnabled(true);
		        mAdtimer = new Timer();
		    	final AdDispTimerTask adDispTimerTask = new AdDispTimerTask();
		    	mAdtimer.schedule(adDispTimerTask, 10000, 10000);
	        }
		});
	}

	@Override
	public void onReturnPhoneActivate(final int error, final int response_code) {
	    mHandler.post( new Runnable() {
	        public void run() {
		    	mProgressDialog.dismiss();
		    	if (error != 0) {
		            errorPopUp(getActivity().getResources().getString(R.string.failed_phone_activate) + "\nErrorCode:" + error);
		            return;
		    	}
		    	if (response_code == 301) {
		            errorPopUp(getActivity().getResources().getString(R.string.failed_phone_activate_invalid_pin_code));
		            return;
		    	}
		    	if (response_code != 0) {
		            errorPopUp(getActivity().getResources().getString(R.string.failed_phone_activate) + "\nErrorCode:" + response_code);
		            return;
		    	}
		    	// In MODE_FIRST the number, country code and returned credentials are committed
		    	// together and the registration sequence is set to 1 before the completion dialog
		    	// appears.
		    	if (mMode == MODE_FIRST) {
		        	mPref.beginEdit();
		        	mPref.setPhoneNumbers(mPhoneNumber);
		        	mPref.setPhoneNumberCountryCodes(mCountryCode);
		        	mPref.setUserId(mUserId);
		        	mPref.setUserCode(mUserCode);
		        	mPref.setUserToken(mUserToken);
		        	mPref.setRegistSequence(1);
		        	mPref.editCommitMyData();
		            final YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
		            final Bundle args = new Bundle();
		            args.putString("Tag",
		            		TAG_COMP_ADD_DEVICE);
		            args.putString(
		            		"YesBtn",
		                    getActivity().getResources().getString(R.string.ok));
		            args.putString(
		                    "Msg", getActivity().getResources().getString(R.string.regist_complete_popup_text));
		            args.putString("check_on", "ON");
		            dialogFragment.setArguments(args);
		            dialogFragment.show( getActivity().getSupportFragmentManager(), "dialog");
		    	} else if (mMode == MODE_CHG) {
		    		// MODE_CHG replaces the first stored entry: with stored "111,222" and codes
		    		// "+81,+1" and a new "333" with "+44", the lists become "333,222" and
		    		// "+44,+1", and "111" with "+81" is set aside for inactivation. The code list
		    		// must have at least as many entries as the number list.
		    		String new_phone_numbers = mPhoneNumber;
		    		String new_country_codes = mCountryCode;
		    		String del_phone_numbers = "";
		    		String del_country_codes = "";
		    		if (mPref.phone_numbers != null && mPref.phone_number_country_codes != null) {
		    			final String[] phone_numbers = mPref.phone_numbers.split(",");
		    			final String[] country_codes = mPref.phone_number_country_codes.split(",");
		    			del_phone_numbers = phone_numbers[0];
		    			del_country_codes = country_codes[0];
			        	for (int count=1; count < phone_numbers.length; count++) {
			        		new_phone_numbers = new_phone_numbers + "," + phone_numbers[count];
			        		new_country_codes = new_country_codes + "," + country_codes[count];
			        	}
		    		}
		        	mPref.beginEdit();
		        	mPref.setPhoneNumbers(new_phone_numbers);
		        	mPref.setPhoneNumberCountryCodes(new_country_codes);
		        	mPref.editCommitMyData();
		        	// With no previous first number, such as no stored lists or an empty stored
		        	// string that splits to one empty entry, the change is finished at once;
		        	// otherwise the old number is converted like mSmsNumber and inactivated, and
		        	// onReturnPhoneInactivate shows the completion dialog.
		        	if (del_phone_numbers.equals("") || del_country_codes.equals("")) {
			            final YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
			            final Bundle args = new Bundle();
			            args.putString("Tag",
			            		TAG_COMP_ADD_DEVICE);
			            args.putString(
			            		"YesBtn",
			                    getActivity().getResources().getString(R.string.ok));
			            args.putString(
			                    "Msg", getActivity().getResources().getString(R.string.chg_phone_complete_popup_text));
			            args.putString("check_on", "ON");
			            dialogFragment.setArguments(args);
			            dialogFragment.show( getActivity().getSupportFragmentManager(), "dialog");
		        	} else {
		        		del_phone_numbers = Utils.convertSMSNumberFromCountryCode(del_phone_numbers, del_country_codes);
		        		if (del_phone_numbers.charAt(0) == '+') {
		        			del_phone_numbers = del_phone_numbers.substring(1);
		        		}
		        		final PhoneInactivateApi phone_webapi = new PhoneInactivateApi(mThis);
		        		// Inactivation uses the stored credentials, not those returned by this
		        		// registration.
		        		phone_webapi.PhoneInactivate(mPref.user_code, mPref.user_token, del_phone_numbers);
		        		mProgressDialog.show();
		        	}
		    	} else if (mMode == MODE_ADD) {
		    		// MODE_ADD appends the new pair to the end: stored "111,222" with new "333"
		    		// becomes "111,222,333", and with no stored lists the result is just "333".
		    		String new_phone_numbers = "";
		    		String new_country_codes = "";
		    		if (mPref.phone_numbers != null && mPref.phone_number_country_codes != null) {
		    			final String[] phone_numbers = mPref.phone_numbers.split(",");
		    			final String[] country_codes = mPref.phone_number_country_codes.split(",");
			        	for (int count=0; count < phone_numbers.length; count++) {
			        		new_phone_numbers = new_phone_numbers + phone_numbers[count] + ",";
			        		new_country_codes = new_country_codes + country_codes[count] + ",";
			        	}
		    		}
	        		new_phone_numbers = new_phone_numbers + mPhoneNumber;
	        		new_country_codes = new_country_codes + mCountryCode;
				    
		        	mPref.beginEdit();
		        	mPref.setPhoneNumbers(new_phone_numbers);
		        	mPref.setPhoneNumberCountryCodes(new_country_codes);
		        	mPref.editCommitMyData();
		            final YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
		            final Bundle args = new Bundle();
		            args.putString("Tag",
		            		TAG_COMP_ADD_DEVICE);
		            args.putString(
		            		"YesBtn",
		                    getActivity().getResources().getString(R.string.ok));
		            args.putString(
		                    "Msg", getActivity().getResources().getString(R.string.add_phone_complete_popup_text));
		            args.putString("check_on", "ON");
		            dialogFragment.setArguments(args);
		            dialogFragment.show( getActivity().getSupportFragmentManager(), "dialog");
		    	}

	        }
		});
	}
	
    /**
     * Every error uses the same dialog with the TAG_ERROR tag and a single Close button;
     * onYesButton does nothing for that tag, so the screen state is left as it was.
     */
    public void errorPopUp(final String msg) {
        final YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
        final Bundle args = new Bundle();
        args.putString("Tag",
        		TAG_ERROR);
        args.putString(
        		"YesBtn",
                getActivity().getResources().getString(R.string.close));
        args.putString(
                "Msg",
                msg);
        dialogFragment.setArguments(args);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }
    private void initProgress() {
        // Not cancelable, so the spinner stays up until a web callback dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
    }

	@Override
	public void onSelectIso(final String iso_code) {
		if (iso_code != null) {
			mISOText.setText("+" + iso_code);
		}
	}
	
	@Override
	public void onReturnPhoneInactivate(final int error, final int response_code) {
		// Unlike the register and activate callbacks, this one works on the UI directly without
		// posting to mHandler.
		mProgressDialog.dismiss();
		if (error != 0) {
            errorPopUp(getActivity().getResources().getString(R.string.failed_phone_inactive) + "\nErrorCode:" + error);
            return;
		}
		if (response_code != 0) {
            errorPopUp(getActivity().getResources().getString(R.string.failed_phone_inactive) + "\nErrorCode:" + response_code);
            return;
		}
        final YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
        final Bundle args = new Bundle();
        args.putString("Tag",
        		TAG_COMP_ADD_DEVICE);
        args.putString(
        		"YesBtn",
                getActivity().getResources().getString(R.string.ok));
        args.putString(
                "Msg", getActivity().getResources().getString(R.string.chg_phone_complete_popup_text));
        args.putString("check_on", "ON");
        dialogFragment.setArguments(args);
        dialogFragment.show( getActivity().getSupportFragmentManager(), "dialog");
	}
	
	/**
	 * Pauses the ad and hides the soft keyboard using the phone field's window token with both
	 * hide flags before the screen goes to the background.
	 */
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPhoneNumberEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mPhoneNumberEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(mPhoneNumberEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mPhoneNumberEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}
	
	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

}
