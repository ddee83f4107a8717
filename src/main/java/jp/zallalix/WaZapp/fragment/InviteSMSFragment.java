/*
 * Loads the device contacts that have phone numbers on a background thread and drops any that the
 * local phones database marks with a nonzero user_id. It attaches earlier invite times to the
 * remaining contacts, sorts them by name and shows them in a list that the search field filters.
 * Tapping a row opens a number chooser when the contact has two or more numbers, or a yes/no
 * confirmation otherwise. Both paths end in doInvite, which opens an SMS app with a prepared
 * message, stores the invite time in the database and refreshes the row. mSelectPos carries the
 * tapped position from the click handler to the dialog callbacks, and mList is filled by the
 * loader thread and then read by the UI handlers.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.zallalix.WaZapp.Adapter.InviteSMSParam;
import jp.zallalix.WaZapp.Adapter.SMSListAdapter;
import jp.zallalix.WaZapp.DB.PhonesDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.SelectInviteDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;

/**
 * Implements both dialog listener interfaces so that the dialogs built in the click handler can
 * call onSelect, onYesButton and onNoButton on this fragment.
 */
public class InviteSMSFragment extends ListFragment implements SelectInviteDialogFragment.SelectInviteListener,
YesNoDialogFragment.YesNoListener{
	
	/**
	 * Tag given to the yes/no dialog; onYesButton ignores the tag it receives, so this is the only
	 * confirmation this fragment raises.
	 */
	static final String TAG_CONFIRM = "confirm";	
	
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the loader thread posts all
	 * of its view work and dialog dismissal through it.
	 */
	private Handler mHandler = new Handler();
	private EditText mSearchEditText;
	/**
	 * Assigned by the loader thread and read afterwards by the click and dialog callbacks;
	 * mSelectPos is an index into this list.
	 */
	private ArrayList<InviteSMSParam> mList;
	private SMSListAdapter mAdapter;
	private AdView mAdView;
	/**
	 * Row position saved just before a dialog is shown; onYesButton and doInvite read it back when
	 * the dialog answers.
	 */
	private int mSelectPos;
	/**
	 * Focus target used to pull focus off the search field, which makes its focus listener show
	 * the ad again.
	 */
	private Button mFoucusDummy;
	private Fragment mThis;
	
	
	@Override
	public void onAttach(Activity activity) {	
		super.onAttach(activity);
	}
	
	@Override
	public void onStart() {
		super.onStart();	
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
										Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_invite_sms, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    mActivity = this.getActivity();
	    mThis = this;
	    // Views are looked up through the activity, which works here because onActivityCreated
	    // runs after onCreateView has inflated the layout.
	    ListView lv = (ListView) mActivity.findViewById(android.R.id.list);
	    mSearchEditText = (EditText)mActivity.findViewById(R.id.searchEditText);
	    mAdView = (AdView)mActivity.findViewById(R.id.adView);
	    mFoucusDummy = (Button)mActivity.findViewById(R.id.foucus_dummy);	    
	    
	    lv.setOnItemClickListener(mOnItemClick);
	    mSearchEditText.addTextChangedListener(mTextWatcher);
	    mSearchEditText.setOnEditorActionListener(mOnClickEnter);
	    // Hides the ad banner while the search field has focus, presumably to leave room for the
	    // keyboard, and shows it again once focus leaves.
	    mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mAdView.setVisibility(View.GONE);
				} else {
					mAdView.setVisibility(View.VISIBLE);
				}
			}	    	
	    });
	    
	    mSmsLoad.start();	    
	    
	    mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	/**
	 * Runs loadSMSList off the UI thread and then posts one runnable: for a null or empty result
	 * it sets the no-data text, otherwise it attaches a new SMSListAdapter. Both branches dismiss
	 * the progress dialog.
	 */
	Thread mSmsLoad = new Thread(new Runnable(){

		@Override
		public void run() {
			mList = loadSMSList();
			
			// null means the contacts query returned no rows; empty means no contact survived the
			// phone and registration checks.
			if (mList == null || mList.size() == 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						TextView tv = (TextView) mActivity.findViewById(R.id.no_data_text);
						tv.setText(mActivity.getResources().getString(R.string.invite_sms_no_data));
						mProgressDialog.dismiss();
					}				
				});				
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAdapter = new SMSListAdapter(mActivity, R.layout.list_friend_list, mList);
						setListAdapter(mAdapter);
						
						mProgressDialog.dismiss();
					}					
				});
			}
		}	
	});

	/**
	 * Builds the list in three passes: contacts with phone rows become items, the phones database
	 * removes registered ones and tags the others with invited_at, and the result is sorted by
	 * name. Returns null only when the contacts cursor is empty.
	 */
	private ArrayList<InviteSMSParam> loadSMSList() {
		ArrayList<InviteSMSParam> list = new ArrayList<InviteSMSParam>();
		
		// load contacts list
		ContentResolver cr = mActivity.getContentResolver(); 
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, 
				new String[] { ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID}, 
				null, null, null);
		
		c.moveToFirst();						
				
		if (c.moveToFirst()) {
			String addList = "";
			
			for (int i = 0; i < c.getCount(); i++) {
				if (Integer.parseInt(c.getString(
						c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					
					String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					String contactsName = c.getString(
							c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String thumbnail = null;
					
					// A PHOTO_ID of 0 leaves the thumbnail null; any other id is stored as its
					// decimal string.
					if (c.getInt(c.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)) != 0) {
						thumbnail = "" + c.getInt(c.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));						
					}					
					InviteSMSParam item = new InviteSMSParam();
					item.setLocalAddressId(id);
					item.setName(contactsName);
					item.setImage(thumbnail);
					
					// Ids 5 and 9 give " OR local_address_id = 5 OR local_address_id = 9". The id
					// is appended even if the phone query below finds no row for it, in which case
					// the contact is not listed.
					addList = addList + " OR local_address_id = " + id; 
					
					Cursor pc = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                		new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
	                				ContactsContract.CommonDataKinds.Phone.CONTACT_ID },
	                		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
	                		new String[] { id }, null);
					
					if (pc != null) {
						pc.moveToFirst();	// cursor_move_to_bof.
						
						if (pc.moveToFirst()) {
							// The array is sized to the phone row count, and each row's NUMBER is
							// copied in cursor order.
							String[] phones = new String[pc.getCount()];
							
							for (int j = 0; j < pc.getCount(); j++) {									
								phones[j] = new String();
								phones[j] = pc.getString(pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								pc.moveToNext();
							}
							
							item.setPhoneNumber(phones);
							// A contact is listed only when its phone query returns at least one
							// row, so every item has at least one number.
							list.add(item);	
						}
						pc.close();
					}
				}
				c.moveToNext();
			}
			c.close();
			
			if (!addList.equals("")) {
				// Drops the leading " OR". For the example above the result is " local_address_id
				// = 5 OR local_address_id = 9", keeping one leading space.
				addList = addList.substring(3);
			}
			
			// check if they are already registered at wazapp.
			PhonesDBOpenHelper phonesDBOpenHelper = new PhonesDBOpenHelper(getActivity());
			SQLiteDatabase db = phonesDBOpenHelper.getReadableDatabase();
			
			// With no contact to look up, the empty condition would make invalid SQL.
			SparseArray<PhonesDBOpenHelper.inviteDataReturn> inviteData = addList.equals("") ? null
					: phonesDBOpenHelper.getInviteData(db, addList);
			
			db.close();
			
			if (inviteData != null) {
				// delete data
				for (int i = 0; i < list.size(); i++) {
					InviteSMSParam item = list.get(i);
					
					// The SparseArray is keyed by the contact id as an int, so _ID must parse as
					// an integer here.
					PhonesDBOpenHelper.inviteDataReturn invite = inviteData.get(Integer.parseInt(item.getLocalAddressId()));
					
					if (invite != null) {
						// A nonzero user_id removes the item. i-- keeps the item that shifts into
						// slot i from being skipped: with items [A, B, C] and A removed, B moves
						// to index 0 and is still checked next.
						if (invite.user_id != 0) {
							list.remove(i);
							i--;
						} else {
							item.setInvitedAt(invite.invited_at);
						}
					}
				}
			}
			
			// Case-insensitive order by display name through SmsNameComparator.
			Collections.sort(list, new SmsNameComparator());
			return list;
		} else {
	        c.close();
	        return null;
		}
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// nothing to do.		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// nothing to do.			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// mAdapter stays null until the loader posts, so typing before then filters nothing.
			if (mAdapter != null) {
				mAdapter.getFilter().filter(s);
			}
		}		
	};
	
	private TextView.OnEditorActionListener mOnClickEnter = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Reacts to the Enter key or IME_ACTION_GO by hiding the keyboard and moving focus to
			// the dummy button. It returns true for every action, so all editor actions are
			// consumed.
			if ( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
					|| (actionId == EditorInfo.IME_ACTION_GO) ){
								
				InputMethodManager imm = (InputMethodManager) mActivity.
						getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				mAdView.setVisibility(View.VISIBLE);
				
				// Falls back to focus-from-touch when a plain focus request is refused, which can
				// happen while the device is in touch mode.
				if (!mFoucusDummy.requestFocus()) {					
					mFoucusDummy.requestFocusFromTouch();
				}
			} 
			return true;
		}			
	};
	
	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener () {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			InviteSMSParam item = (InviteSMSParam)mList.get(position);
			String[] phones = item.getPhoneNumber();
			
			mAdView.setVisibility(View.VISIBLE);
			if (!mFoucusDummy.requestFocus()) {					
				mFoucusDummy.requestFocusFromTouch();
			}
			
			// With two or more numbers the user picks one in SelectInviteDialogFragment, which
			// answers through onSelect. With exactly one number the yes/no dialog answers through
			// onYesButton, which sends to that number.
			if (phones.length >= 2) {
				SelectInviteDialogFragment dialogFragment = new SelectInviteDialogFragment(
						(SelectInviteDialogFragment.SelectInviteListener) mThis);
				Bundle args = new Bundle();
				args.putInt("kind", 1);
				args.putString("name", item.getName());
				args.putString("icon", item.getImage());
				args.putString("address_id", item.getLocalAddressId());
				args.putStringArray("data", phones);
				dialogFragment.setArguments(args);
				dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				mSelectPos = position;
				
			} else {
				YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener) mThis);
				Bundle args = new Bundle();
				args.putString("Tag", TAG_CONFIRM);
				args.putString("YesBtn", mActivity.getResources().getString(R.string.yes));
				args.putString("NoBtn", mActivity.getResources().getString(R.string.cancel));
				args.putString("Msg", mActivity.getResources().getString(
						R.string.invite_sms_confirm_msg));
				dialogFragment.setArguments(args);
				dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				mSelectPos = position;				
			}			
		}	
	};
	
	public class SmsNameComparator implements Comparator<InviteSMSParam> {
		@Override
		public int compare(InviteSMSParam lhs, InviteSMSParam rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}

	/**
	 * The selectPos argument is not used; doInvite updates the row at mSelectPos instead.
	 */
	@Override
	public void onSelect(String select, String address_id, int selectPos) {
		doInvite(select, address_id);		
	}

	private void doInvite(String select, String address_id) {
		// The smsto: URI addresses the chosen number, and the message text goes in the sms_body
		// extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + select));
		String mess = mActivity.getResources().getString(R.string.invite_sms_msg) +
				"https://api.example/store";
		intent.putExtra("sms_body", mess);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			return;
		}	
		
		// save to DB
		PhonesDBOpenHelper phonesDBOpenHelper = new PhonesDBOpenHelper(getActivity());
		SQLiteDatabase db = phonesDBOpenHelper.getReadableDatabase();		
		// updateInviteAt returns the stored time, which is copied onto the list item so that the
		// refreshed row shows it.
		String invite_at = phonesDBOpenHelper.updateInviteAt(db, address_id, select);
		db.close();
		
		mList.get(mSelectPos).setInvitedAt(invite_at);
		mAdapter.notifyDataSetChanged();
		
		// Records one "SMS Invite" event with the value 1 in Google Analytics for each invite that
		// reaches this point.
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.send(MapBuilder
			    .createEvent("Invite action",     // Event category (required)
			                 "SMS Invite",  // Event action (required)
			                 null,   // Event label
			                 (long)1)            // Event value
			    .build()
			);
	}
	
	public void onYesButton(String tag) {
		InviteSMSParam item = (InviteSMSParam)mList.get(mSelectPos);
		// Index 0 is always present, because loadSMSList adds a contact only when it has at least
		// one phone row.
		String phone = item.getPhoneNumber()[0];		
		String adId = item.getLocalAddressId();
		
		doInvite(phone, adId);
	}
	
	/**
	 * Cancelling leaves the list and mSelectPos as they are.
	 */
	public void onNoButton(String tag) {
	}
	
	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) mActivity.
				getSystemService(Context.INPUT_METHOD_SERVICE);
		// Calls hide with both flags so that the keyboard closes whichever way it was opened.
		imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Covers the case where the fragment is destroyed before the loader's posted runnable has
		// dismissed the dialog.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
