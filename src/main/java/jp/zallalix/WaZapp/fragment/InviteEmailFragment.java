/*
 * Lists device contacts that have email addresses, lets the user tick up to SEND_BULK of them, and
 * hands the chosen addresses to an email app. onActivityCreated wires the views, starts the
 * mSmsLoad thread and shows a spinner. That thread runs loadSMSList off the UI thread, then posts
 * back through mHandler to build the EmailListAdapter and dismiss the spinner. Checked state and
 * the chosen address index live on each InviteEmailParam. countChecked and doInvite read them
 * through the adapter's mItems. Contacts with several addresses go through
 * SelectInviteDialogFragment, whose onSelect callback finishes the check using mSelectPos.
 * doInvite opens the email app, then records invited_at in the database and clears the checks.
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
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.zallalix.WaZapp.Adapter.EmailListAdapter;
import jp.zallalix.WaZapp.Adapter.InviteEmailParam;
import jp.zallalix.WaZapp.DB.EmailsDBOpenHelper;
import jp.zallalix.WaZapp.DB.EmailsDBOpenHelper.inviteDataReturn;
import jp.zallalix.WaZapp.DialogFragment.SelectInviteDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.SelectInviteDialogFragment.SelectInviteListener;
import jp.zallalix.WaZapp.R;

public class InviteEmailFragment extends ListFragment implements SelectInviteListener{
	private Activity mActivity;
	private ArrayList<InviteEmailParam> mList;
	private EmailListAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private EditText mSearchEditText;
	private Button mSelectBtn;
	private Button mInviteBtn;
	private ListView mListView;
	private AdView mAdView;
	private Button mFoucusDummy;
	/**
	 * List position of the row whose address dialog is open. onSelect reads it because the dialog
	 * reports only the chosen index.
	 */
	private int mSelectPos;
	/**
	 * This fragment, kept so it can be handed to the dialog as its SelectInviteListener.
	 */
	private Fragment mThis;
	static final String TAG_CONFIRM = "confirm";
	/**
	 * Largest number of contacts that can be checked at once. The invite button shows it as
	 * "(checked/30)".
	 */
	static final int SEND_BULK = 30;
    /**
     * Bound to the Looper of the thread that constructs the fragment, so runnables posted from
     * mSmsLoad run there and can touch views.
     */
    private Handler mHandler = new Handler();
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
		View v = inflater.inflate(R.layout.fragment_invite_email, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		mThis = this;
		
		// Views are found through the activity, which works because the layout from onCreateView
		// is already attached when onActivityCreated runs.
		mListView = (ListView)mActivity.findViewById(android.R.id.list);
		mSearchEditText = (EditText)mActivity.findViewById(R.id.searchEditText);
		mSelectBtn = (Button)mActivity.findViewById(R.id.select_btn);
		mInviteBtn = (Button)mActivity.findViewById(R.id.invite_btn);
		mAdView = (AdView)mActivity.findViewById(R.id.adView);
		mFoucusDummy = (Button)mActivity.findViewById(R.id.foucus_dummy);

		
		mSearchEditText.addTextChangedListener(mTextWatcher);
		mSearchEditText.setOnEditorActionListener(mOnClickEnter);
		mInviteBtn.setOnClickListener(mOnClickInvite);
		mSelectBtn.setOnClickListener(mOnClickSelect);
		// The ad is hidden while the search field has focus and shown again when focus leaves it.
		mSearchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mAdView.setVisibility(View.GONE);
				} else {
					mAdView.setVisibility(View.VISIBLE);
				}
			}
		});
		mInviteBtn.setText(mActivity.getResources().getString(R.string.invite) + "(0/" + SEND_BULK +")");
		
		// The thread starts before mProgressDialog is assigned. Its dismiss calls are posted to
		// the handler's thread, so they can only run after this method has returned and the dialog
		// exists.
		mSmsLoad.start();
		
		//Loading
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	/**
	 * Runs on the mSmsLoad thread. It queries every email Data row sorted by contact id so that a
	 * contact's rows sit together. The first row of each new contact triggers one query for all of
	 * that contact's addresses. It returns null when there are no email rows at all, and otherwise
	 * returns a name-sorted list with friends removed.
	 */
	private ArrayList<InviteEmailParam> loadSMSList() {
        ArrayList<InviteEmailParam> list = new ArrayList<InviteEmailParam>();
        ContentResolver cr = mActivity.getContentResolver();
        Cursor c = cr.query(Data.CONTENT_URI, null, Data.MIMETYPE + " = ?", new String[] { Email.CONTENT_ITEM_TYPE }, 
        		Data.CONTACT_ID + " ASC");
        c.moveToFirst();
        // isEof holds whether the cursor has a first row.
        boolean isEof = c.moveToFirst();
        String ids = "";
        if (isEof) {
        	String before_id = "-1";
        	for (int i =0; i < c.getCount(); i++) {
    			String id =  c.getString(c.getColumnIndex(Data.CONTACT_ID));
    			String contactsName =  c.getString(c.getColumnIndex(Data.DISPLAY_NAME));
    			String thumbnail = null;
    			// A PHOTO_ID of 0 is treated as no photo. Otherwise the id is stored as its
    			// decimal string, for example "42".
    			if (c.getInt(c.getColumnIndex(Data.PHOTO_ID)) != 0) {
    				thumbnail = "" + c.getInt(c.getColumnIndex(Data.PHOTO_ID));
    			}
                // Because rows are ordered by contact id, comparing with before_id skips the
                // second and later email rows of the same contact.
                if (!before_id.equals(id)) {
                	InviteEmailParam item = new InviteEmailParam();
                    item.setLocalAddressId(id);
                    item.setName(contactsName);
                    item.setImage(thumbnail);
                    // Builds a WHERE fragment for the invite lookup. For contacts 12 and 15 it
                    // becomes " OR local_address_id = 12 OR local_address_id = 15", and the
                    // substring(3) call below drops the leading " OR".
                    ids += " OR local_address_id = " + id;
                    Cursor pc = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ? ", new String[]{id}, null);
                    pc.moveToFirst();
                    if (pc.moveToFirst()) {
                    	// One element per address row, in cursor order. The selected-address index
                    	// used elsewhere points into this array.
                    	String[] emails = new String[pc.getCount()];
                    	for (int j =0; j < pc.getCount(); j++) {
                    		emails[j] = new String();
                    		emails[j] =  pc.getString(pc.getColumnIndex(Email.DATA1));
                    		pc.moveToNext();
                    	}
                    	item.setEmail(emails);
        				list.add(item);
        				pc.close();
                    } else {
                    	pc.close();
                    	continue;
                    }
                	before_id = id;
                }
                c.moveToNext();
            }
        	c.close();
        	if (!ids.equals("")) {
        		ids = ids.substring(3);
        	}
        	EmailsDBOpenHelper helper = new EmailsDBOpenHelper(getActivity());
    		SQLiteDatabase db = helper.getReadableDatabase();
            // Returns invite records keyed by contact id, or null, in which case no contact is
            // dropped or stamped.
            SparseArray<inviteDataReturn> inviteData =  helper.getInviteData(db, ids);
            db.close();
            if (inviteData != null) {
            	for (int i =0; i < list.size(); i++) {
            		InviteEmailParam item = list.get(i);
            		inviteDataReturn invite = inviteData.get(Integer.parseInt(item.getLocalAddressId()));
            		if (invite != null) {
            			if (invite.is_friend == 1) {
            				// Friends are removed. Decrementing i makes the next pass re-read the
            				// element that shifted into slot i; without it, that element would be
            				// skipped.
            				list.remove(i);
            				i--;
            			} else {
            				item.setInvitedAt(invite.invited_at);
            			}
            		}
            	}
            }
            // Case-insensitive, so "alice" sorts next to "Alice" and not after every upper-case
            // name.
            Collections.sort(list, new SmsNameComparator());
            return list;
        } else {
        	c.close();
        	return null;
        }
    }
	

    /**
     * Orders contacts by display name, ignoring case.
     */
    public class SmsNameComparator implements Comparator<InviteEmailParam> {
        @Override
        public int compare(InviteEmailParam o1, InviteEmailParam o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);
		// position is used as an index into mList, and the loop below looks up the entry with the
		// same contact id.
		InviteEmailParam item = mList.get(position);
		String[] email = item.getEmail();
		InviteEmailParam m = null;
		int l = mList.size();
		for (int i = 0; i < l; i++) {
			m = mList.get(i);
			if (m.getLocalAddressId().equals(item.getLocalAddressId())) {
				break;
			}
		}
		if (m != null) {
			// Unchecking updates the row's checkbox directly and refreshes the counter. Checking
			// is refused once SEND_BULK contacts are checked.
			if (m.getChecked()) {
				//uncheck
				m.setChecked(false);
				((CheckBox) v.findViewById(R.id.checkBox)).setChecked(false);
				int count = countChecked();
				mInviteBtn.setText(mActivity.getResources().getString(R.string.invite) + "(" + count + "/" + SEND_BULK +")");
			} else {
				//check
				int count = countChecked();
				if (SEND_BULK <= count) {
					return;
				}
				// With two or more addresses, the user picks one in a dialog, and the check
				// happens later in onSelect. With a single address, index 0 is taken at once.
				if (email.length >= 2) {
					//選択肢を出す
					SelectInviteDialogFragment dialogFragment = new SelectInviteDialogFragment((SelectInviteListener)mThis);
					
					Bundle args = new Bundle();
					args.putInt("kind", 2);
					args.putString("name", item.getName());
					args.putString("icon", item.getImage());
					args.putString("address_id", item.getLocalAddressId());
					args.putStringArray("data", email);
					dialogFragment.setArguments(args);
					dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
					// Saved so onSelect can find which contact the dialog belongs to.
					mSelectPos = position;
					//フォーカスを当てる
					mAdView.setVisibility(View.VISIBLE);
			        // Focus moves to the dummy button so the search field loses focus and the
			        // keyboard-related ad hiding is undone.
			        if (!mFoucusDummy.requestFocus()) {
			        	mFoucusDummy.requestFocusFromTouch();
			        }
				} else {
					m.setChecked(true);
					m.setSelectAddress(0);
					((CheckBox) v.findViewById(R.id.checkBox)).setChecked(true);
					count = countChecked();
					mInviteBtn.setText(mActivity.getResources().getString(R.string.invite) + "(" + count + "/" + SEND_BULK +")");
				}
			}
		}
		
	}
	/**
	 * Counts checked items across the adapter's mItems. It returns 0 before the adapter is
	 * created, for example while loading.
	 */
	private int countChecked() {
		int cnt = 0;
		if (mAdapter == null) {
			return cnt;
		}
		int l = mAdapter.mItems.size();
		for (int i = 0; i < l; i++) {
			InviteEmailParam m = mAdapter.mItems.get(i);
			if (m.getChecked()) cnt++;
		}
		return cnt;
	}
	@Override
	public void onSelect(String select, String addressId, int selectPos) {
		// The contact comes from mSelectPos. selectPos is the index into that contact's email
		// array, saved for doInvite.
		InviteEmailParam item = mList.get(mSelectPos);
		InviteEmailParam m = null;
		int l = mList.size();
		for (int i = 0; i < l; i++) {
			m = mList.get(i);
			if (m.getLocalAddressId().equals(item.getLocalAddressId())) {
				m.setChecked(true);
				m.setSelectAddress(selectPos);
				break;
			}
		}
		int count = countChecked();
		mInviteBtn.setText(mActivity.getResources().getString(R.string.invite) + "(" + count + "/" + SEND_BULK +")");
		// Needed here because, unlike a direct click, no checkbox view was updated by hand.
		mAdapter.notifyDataSetChanged();
	}
	private void doInvite() {

		int count = countChecked();
		if (count == 0) {
			return;
		}
		//choices 
		String[] emails = new String[count];
		// k fills emails in the order of mItems and ends equal to the number of recipients, which
		// is later sent as the analytics event value.
		int k = 0;
		for (int i = 0, l = mAdapter.mItems.size(); i < l; i++) {
			InviteEmailParam m = mAdapter.mItems.get(i);
			if (m.getChecked()) {
				String[] email = m.getEmail();
				emails[k] = email[m.getSelectAddress()];
				k++;
			}
		}
		//send intent email
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		// ACTION_SENDTO with a bare "mailto:" URI targets email apps only, and EXTRA_EMAIL carries
		// every chosen address as recipients.
		intent.putExtra(Intent.EXTRA_EMAIL, emails);
		String subject = mActivity.getResources().getString(R.string.invite_email_subject);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		String msg = mActivity.getResources().getString(R.string.invite_email_msg) + 
				"https://invite.example/store"; 
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no email app installed, the method returns before the database update, so the
			// contacts stay checked and unstamped.
			return;
		}

		//update DB (update invited_at)
		EmailsDBOpenHelper helper = new EmailsDBOpenHelper(getActivity());
		SQLiteDatabase db = helper.getReadableDatabase();
		for (int i = 0, l = mAdapter.mItems.size(); i < l; i++) {
			InviteEmailParam m = mAdapter.mItems.get(i);
			if (m.getChecked()) {
				// Stores the time for this contact and address and returns it for display. It runs
				// as soon as the email app opens, whether or not a message is actually sent.
				String invite_at = helper.updateInviteAt(db, m.getLocalAddressId(), m.getEmail()[m.getSelectAddress()]);
				m.setInvitedAt(invite_at);
				m.setChecked(false);
			}
		}
		db.close();
		//refresh ListView
		count = countChecked();
		// Every checked item was just unchecked, so the label goes back to (0/30).
		mInviteBtn.setText(mActivity.getResources().getString(R.string.invite) + "(" + count + "/" + SEND_BULK +")");
		mAdapter.notifyDataSetChanged();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());		
		easyTracker.send(MapBuilder
		      .createEvent("Invite action",     // Event category (required)
		                   "Email Invite",        // Event action (required)
		                   null,// Event label
		                   (long) k)           // Event value
		      .build()
		  );
	}
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each keystroke refilters the adapter. Typing before the list has loaded is ignored.
			if (mAdapter != null) {
				mAdapter.getFilter().filter(s);
			}
		}
	};
	private OnEditorActionListener mOnClickEnter = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Acts on the hardware Enter key or the IME "Go" action. Returning true consumes every
			// editor action, including the others.
			if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_GO) {
				//close keyboard
		        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        // Both flags are tried in turn to close the soft keyboard.
		        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        mAdView.setVisibility(View.VISIBLE);
		        if (!mFoucusDummy.requestFocus()) {
		        	mFoucusDummy.requestFocusFromTouch();
		        }
			}
			return true;
		}
	};
	
	/**
	 * Background loader started once from onActivityCreated. mList is assigned on this thread, and
	 * all view and dialog work is posted to mHandler.
	 */
	Thread mSmsLoad = new Thread( new Runnable() {
		@Override
		public void run() {
			
			mList = loadSMSList();
			// No contacts, or none left after friends are removed, shows the empty-state text
			// instead of an adapter.
			if (mList == null || mList.size() == 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						((TextView)mActivity.findViewById(R.id.no_data_text)).setText(mActivity.getResources().getString(R.string.invite_email_no_data));
						mProgressDialog.dismiss();
	
					}
				});
				
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAdapter = new EmailListAdapter(mActivity, 
								jp.zallalix.WaZapp.R.layout.list_invite_list,
			                	mList);
						setListAdapter(mAdapter);
						
						mProgressDialog.dismiss();
	
					}
				});
			}
		}
	});
	private OnClickListener mOnClickSelect = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// nothing to select until the list has been loaded
			if (mAdapter == null) {
				return;
			}
			for (int i = mListView.getFirstVisiblePosition(); i < mListView.getLastVisiblePosition() + 1; i++) {
				int count = countChecked();
				if (SEND_BULK <= count) {
					break;
				}
  				InviteEmailParam item = (InviteEmailParam)mListView.getItemAtPosition(i);
  				InviteEmailParam m = null;
  				for (int j = 0, l = mList.size(); j < l; j++) {
  					m = mList.get(j);
  					if (m.getLocalAddressId().equals(item.getLocalAddressId())) {
  						if (!m.getChecked()) {
  							m.setChecked(true);
  							m.setSelectAddress(0);
  						}
						break;
  					}
  				}
			}
			int count = countChecked();
			mInviteBtn.setText(mActivity.getResources().getString(R.string.invite) + "(" + count + "/" + SEND_BULK +")");
			mAdapter.notifyDataSetChanged();
		}
	};
	
	private OnClickListener mOnClickInvite = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doInvite();
		}
	};
	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard from the search field when the fragment is paused.
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a spinner that is still showing, such as when loading has not finished, so the
		// dialog window does not outlive the fragment.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
