/*
 * Lets a user choose an ID, check whether the server will accept it, and then register it, with a
 * password if one is not yet set. onCreateView loads the stored user data into mPref and adapts
 * the form to it. The check button and the accept button each validate the ID locally before
 * starting one of three web API requests, and they show the shared progress dialog. Each API
 * reports back through a listener method that posts its UI work through mHandler. That work
 * dismisses the dialog and then shows a status line, shows an error popup, or saves the new state
 * to mPref and navigates on.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.webapi.WazappidChkUniqApi;
import jp.zallalix.WaZapp.webapi.WazappidPasswordRegistApi;
import jp.zallalix.WaZapp.webapi.WazappidRegistApi;

public class RegistWaZappIdFragment extends Fragment implements
											YesNoDialogFragment.YesNoListener,
											WazappidChkUniqApi.WazappidChkUniqApiListener,
											WazappidPasswordRegistApi.WazappidPasswordRegistListener,
											WazappidRegistApi.WazappidRegistListener {
	/**
	 * Tag given to every error dialog; onYesButton and onNoButton ignore it, so closing the error
	 * has no further effect.
	 */
	public static String TAG_ERROR = "error";
	
	private EditText mWazappIdEdit;
	private EditText mPasswordEdit1;
	private EditText mPasswordEdit2;
	private Button mIdChklBtn;
	private Button mAccesptBtn;
	private Button mCancelBtn;
	private TextView mCheckResultText;
	
	/**
	 * Lets the anonymous click listeners pass the fragment itself as the API and dialog listener,
	 * since "this" inside them is the listener object.
	 */
	private Fragment mThis;
	/**
	 * Created when the fragment is constructed, so posted runnables run on the looper of that
	 * thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Shared by all three requests: shown after a request starts and dismissed first in every
	 * result callback.
	 */
	private ProgressDialog mProgressDialog;
    /**
     * Loaded once in onCreateView; the click handlers and callbacks read user_id, user_code,
     * user_token, set_pass and RegistSequence from it.
     */
    private WaZappPreference mPref;
    /**
     * Set in onAttach and used to finish the activity once registration succeeds.
     */
    ActivityCallback mListener;
	
	@Override
	public void onAttach( Activity activity ) {
		super.onAttach(activity);
		// A host that does not implement ActivityCallback fails here at attach time, and the
		// exception names the activity.
		try {
			mListener = (ActivityCallback)activity;
		} catch ( ClassCastException e ) {
			throw new ClassCastException(activity.toString() + " must implement ActivityCallback");
		}
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v;
		v = inflater.inflate( R.layout.fragment_regist_wazappid, container, false );
		mThis = this;

		mWazappIdEdit = (EditText)v.findViewById( R.id.wazappid_edit );
		mPasswordEdit1 = (EditText)v.findViewById( R.id.password_edit1 );
		mPasswordEdit2 = (EditText)v.findViewById( R.id.password_edit2 );
		mIdChklBtn = (Button)v.findViewById( R.id.id_check_btn );
		mCancelBtn = (Button)v.findViewById( R.id.cancel_btn );
		mAccesptBtn = (Button)v.findViewById( R.id.confirm_btn );
		mCheckResultText = (TextView)v.findViewById( R.id.check_result_text );
		
		// Must load before the visibility checks below and before any click handler reads the
		// stored fields.
		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();

		mIdChklBtn.setOnClickListener( mOnCheckId );
		mCancelBtn.setOnClickListener( mOnClickCancel );
		mAccesptBtn.setOnClickListener( mOnAccespt );

		initProgress();
		
		mCheckResultText.setVisibility( View.INVISIBLE );
		// When a user id is already stored, the cancel button is removed.
		if ( mPref.user_id != null ) {
			mCancelBtn.setVisibility( View.GONE );
		}
		// Once a password is set, the password fields are hidden, and the accept handler takes the
		// ID-only path without reading them.
		if ( mPref.set_pass ) {
			v.findViewById( R.id.password_area ).setVisibility( View.GONE );
		}
		
		return v;
	}
	
	private View.OnClickListener mOnCheckId = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			WazappidChkUniqApi	webapi;
			String wazappId = mWazappIdEdit.getText().toString();
	    	// The anchors make find() test the whole text: 4 to 20 of ASCII letters, digits, dot,
	    	// underscore or hyphen. For example, "ab_1" passes, "abc" is too short, and "ab c1"
	    	// fails on the space.
	    	Pattern pattern = Pattern.compile( "^[0-9a-zA-Z._-]{4,20}$" );
	    	Matcher m = pattern.matcher( wazappId );
	    	if ( !m.find() ) {
		    	errorPopUp( getActivity().getResources().getString( R.string.regist_wazappid_letters ) );
		    	// Hides any earlier result so an old "available" message does not remain next to
		    	// an invalid ID.
		    	mCheckResultText.setVisibility( View.INVISIBLE );
	    	} else {
				webapi = new WazappidChkUniqApi( mThis );
				webapi.WazappidChkUniq(wazappId);
				// The dialog cannot be cancelled, so it stays up until onReturnWazappidChkUniqApi
				// dismisses it.
				mProgressDialog.show();
	    	}
		}
	};
	
	private View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			WaZappUtils.goBack( getActivity(), getFragmentManager() );
		}
	};
	
	private View.OnClickListener mOnAccespt = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			String wazappId = mWazappIdEdit.getText().toString();
			String pass1 = mPasswordEdit1.getText().toString();
			String pass2 = mPasswordEdit2.getText().toString();

	    	// Same rule as the check button, but the error text is the login-invalid message.
	    	Pattern pattern = Pattern.compile( "^[0-9a-zA-Z._-]{4,20}$" );
	    	Matcher m = pattern.matcher( wazappId );
	    	if ( !m.find() ) {
		    	errorPopUp( getActivity().getResources().getString( R.string.failed_wazappid_login_invalid_wazappid ) );
	    	} else if ( mPref.set_pass ) {
	    		WazappidRegistApi webapi;
	    		webapi = new WazappidRegistApi( mThis );
	            webapi.WazappidRegist( mPref.user_code, mPref.user_token, wazappId );
		        mProgressDialog.show();
	    	} else if ( pass1.equals( pass2 ) && pass1.length() >= 6 ) {
	    		WazappidPasswordRegistApi webapi;
	    		// An existing user sends the stored code and token. A new user sends nulls and
	    		// later receives an id, code and token in the callback.
	    		if ( mPref.user_id != null ) {
		    		webapi = new WazappidPasswordRegistApi( mThis );
		            // The password is passed through Utils.stringEncrypt before it is sent.
		            webapi.WazappidPasswordRegist( mPref.user_code, mPref.user_token, wazappId, Utils.stringEncrypt( pass1 ) );
	    		} else {
		    		webapi = new WazappidPasswordRegistApi( mThis );
		            webapi.WazappidPasswordRegist( null, null, wazappId, Utils.stringEncrypt( pass1 ) );
	    		}
		        mProgressDialog.show();
			} else {
		    	errorPopUp( getActivity().getResources().getString( R.string.failed_wazappid_login_invalid_password ) );
			}
		}
	};
	
	@Override
	public void onYesButton( String tag )
	{
	}
	@Override
	public void onNoButton( String tag )
	{
	}
	/**
	 * Builds the dialog arguments under the keys "Tag", "YesBtn" and "Msg" and shows the dialog
	 * through the activity's support fragment manager. The fragment must still be attached here,
	 * because getActivity() is dereferenced.
	 */
	public void errorPopUp( String msg )
	{
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment( (YesNoDialogFragment.YesNoListener)mThis );
		Bundle bundle = new Bundle();
		bundle.putString( "Tag", TAG_ERROR );
		bundle.putString( "YesBtn", getActivity().getResources().getString( R.string.close ) );
		bundle.putString( "Msg", msg );
		dialogFragment.setArguments( bundle );
		dialogFragment.show( getActivity().getSupportFragmentManager(), "dialog" );
	}
	private void initProgress()
	{
		// Built once per onCreateView with the activity as context, so it belongs to the current
		// view.
		mProgressDialog =  new ProgressDialog( getActivity() );
		mProgressDialog.setMessage( getActivity().getResources().getString( R.string.loading ) );
        mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mProgressDialog.setCancelable( false );
	}
	
	@Override
	public void onReturnWazappidChkUniqApi(  final int error, final int response_code ) {
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Dismissing first leaves the dialog closed whichever branch follows.
				mProgressDialog.dismiss();
				// A transport error takes priority over the response code. Then 301 means the ID
				// is taken, 302 means it is not allowed, any other nonzero code is shown in a
				// popup, and 0 means available. For example, error 0 with code 302 shows the
				// unsupported text.
				if ( error != 0 ) {
					// 登録が失敗した場合の処理
					errorPopUp( getActivity().getResources().getString( R.string.failed_wazappid_uniq_chk ) + "\nErrorCode:" + error );
					mCheckResultText.setVisibility( View.INVISIBLE );
				} else if ( response_code == 301 ) {
					// Wazappid が登録済みの場合
					mCheckResultText.setVisibility( View.VISIBLE );
					mCheckResultText.setText(getActivity().getResources().getString(R.string.regist_wazappid_already_use));
				} else if ( response_code == 302 ) {
					// 使用できないWazappidの場合
					mCheckResultText.setVisibility( View.VISIBLE );
					mCheckResultText.setText(getActivity().getResources().getString(R.string.regist_wazappid_unsupported));
				} else if ( response_code != 0 ) {
					// 異常応答の場合
					errorPopUp( getActivity().getResources().getString( R.string.failed_wazappid_uniq_chk ) + "\nErrorCode:" + response_code );
					mCheckResultText.setVisibility( View.INVISIBLE );
				} else {
					mCheckResultText.setVisibility( View.VISIBLE );
					mCheckResultText.setText(getActivity().getResources().getString(R.string.regist_wazappid_available));
				}
			}
		});
	}

	@Override
	public void onReturnWazappidPasswordRegist(  final int error, final int response_code, final String user_id, final String user_code, final String user_token ) {
		mHandler.post(new Runnable()
		{
			public void run()
			{
				mProgressDialog.dismiss();
				if ( error != 0 ) {
					// 登録が失敗した場合の処理
					errorPopUp( getActivity().getResources().getString( R.string.failed_wazappid_password_regist ) + "\nErrorCode:" + error );
				} else if ( response_code == 301 ) {
					// Wazappid が登録済みの場合
					mCheckResultText.setVisibility( View.VISIBLE );
					mCheckResultText.setText(getActivity().getResources().getString(R.string.regist_wazappid_already_use));
				} else if ( response_code == 304 ) {
					// 使用できないWazappidの場合
					mCheckResultText.setVisibility( View.VISIBLE );
					mCheckResultText.setText(getActivity().getResources().getString(R.string.regist_wazappid_unsupported));
				} else if ( response_code != 0 ) {
					// 異常応答の場合
					errorPopUp( getActivity().getResources().getString( R.string.failed_wazappid_password_regist ) + "\nErrorCode:" + response_code );
					mCheckResultText.setVisibility( View.INVISIBLE );
				} else if ( mPref.user_id != null ) {
			        String wazappId = mWazappIdEdit.getText().toString();
			        mPref.beginEdit();
			        mPref.setWazappId( wazappId );
			        mPref.setSetPass( true );
			    	// A stored sequence value of 3 is kept, and any other value is reset to 1
			    	// before commit.
			    	if ( mPref.RegistSequence != 3 ) {
			    		mPref.setRegistSequence( 1 );
			    	}
					mPref.setRegistWazappId21( true );
					mPref.editCommit();
			    	
			    	// A sequence of 3 finishes to the talk list. Any other earlier value was just
			    	// reset to 1, so the flow moves on to the profile step.
			    	if ( mPref.RegistSequence == 3 ) {
						mListener.onFinishActivity( ".activity.TalkListActivity", (String) null );
			    	} else {
				    	Fragment fragment = new FirstRegistProfileFragment();
				        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				        ft.setCustomAnimations( R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit );
				        // Replaces the content of the registration container under the tag
				        // "fragment_regist", with animations for entering, leaving and popping
				        // back.
				        ft.replace( R.id.fragment_regist, fragment, "fragment_regist" );
				        ft.commit();
			    	}
		        } else {
					// New user: the id, code and token returned by the server are stored alongside
					// the ID.
					String wazappId = mWazappIdEdit.getText().toString();

					mPref.beginEdit();
					mPref.setWazappId( wazappId );
					mPref.setUserId( user_id );
					mPref.setUserCode( user_code );
					mPref.setUserToken( user_token );
					mPref.setSetPass( true );
					mPref.setRegistSequence( 1 );
					mPref.setRegistWazappId21( true );
					mPref.editCommit();
					// A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, and
					// it does so immediately rather than queuing the pop.
					getActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
				}
			}
		});
	}

	@Override
	public void onReturnWazappidRegist(  final int error, final int response_code, final String user_id, final String user_code, final String user_token ) {
		mHandler.post(new Runnable()
		{
			public void run()
			{
				mProgressDialog.dismiss();
				if ( error != 0 ) {
					// 登録が失敗した場合の処理
					errorPopUp( getActivity().getResources().getString( R.string.failed_wazappid_password_regist ) + "\nErrorCode:" + error );
				} else if ( response_code == 301 ) {
					// Wazappid が登録済みの場合
					mCheckResultText.setVisibility( View.VISIBLE );
					mCheckResultText.setText(getActivity().getResources().getString(R.string.regist_wazappid_already_use));
				} else if ( response_code == 304 ) {
					// 使用できないWazappidの場合
					mCheckResultText.setVisibility( View.VISIBLE );
					mCheckResultText.setText(getActivity().getResources().getString(R.string.regist_wazappid_unsupported));
				} else if ( response_code != 0 ) {
					// 異常応答の場合
					errorPopUp( getActivity().getResources().getString( R.string.failed_wazappid_password_regist ) + "\nErrorCode:" + response_code );
					mCheckResultText.setVisibility( View.INVISIBLE );
				} else {
					// Only the ID and the sequence are saved here: the returned id, code and token
					// are not stored, and the password flag is left as it was.
					String wazappId = mWazappIdEdit.getText().toString();
					mPref.beginEdit();
					mPref.setWazappId( wazappId );
			    	if ( mPref.RegistSequence != 3 ) {
			    		mPref.setRegistSequence( 1 );
			    	}
					mPref.setRegistWazappId21( true );
					mPref.editCommit();
					// Every successful ID-only registration ends the activity toward the talk
					// list, whatever the sequence value.
					mListener.onFinishActivity( ".activity.TalkListActivity", (String) null );
				}
			}
		});
	}
}
