/*
 * Shows the locally stored blocked friends as a checkable list and unblocks the checked ones. When
 * the activity is created, it adds a viewless UpdateBlockUserFragment and shows a spinner. A
 * thread then calls that fragment's updateBlockUserStart every 100 ms until it returns true.
 * onFnishUpdateBlockUser removes that fragment, reads the block list from FriendsDBOpenHelper into
 * mList, and either binds it or shows a no-data text. The unblock button sends the checked user
 * ids to BlockUnRegistApi, and onReturnBlockUnRegist updates those database rows and drops the
 * items from mList, with view changes posted through mHandler.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;

import jp.zallalix.WaZapp.Adapter.BlockListAdapter;
import jp.zallalix.WaZapp.Adapter.BlockListParam;
import jp.zallalix.WaZapp.Adapter.InviteSMSParam;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.BlockUnRegistApi;

public class BlockListFragment extends ListFragment implements UpdateBlockUserFragment.UpdateBlockUserListener, BlockUnRegistApi.BlockUnRegistListener{

    static final String TAG_CONFIRM = "confirm";

    private Activity mActivity;
    private Fragment mThis;
    //Handler
    private Handler mHandler = new Handler();

    private WaZappPreference mPref;
    private BlockListAdapter mAdapter;
    /**
     * Raw rows from the last database read; loadBlockList copies them into mList.
     */
    private BlockListParam[] mListItems;

    /**
     * Backs the adapter as well as the index-based click and unblock handling, so a position in
     * the view is the same position here.
     */
    private ArrayList<BlockListParam> mList;	//リスト一覧表示用配列
    private UpdateBlockListThread mUpdateBlockListThread = null;

    //タスクスレッド
    private UpdateBlockUserFragment mUpdateBlockListFragment;
    private ProgressDialog mProgressDialog;

    public BlockListFragment() {
    }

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

        View v = inflater.inflate(R.layout.fragment_block_list, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        mThis = this;

        mPref = new WaZappPreference(mActivity);
        mPref.allLoadMydata();

        ListView lv = (ListView) mActivity
                .findViewById(android.R.id.list);

        Button unblockBtn = (Button) mActivity
                .findViewById(R.id.unblock_btn);

        //タッチイベントを取得
        lv.setOnItemClickListener(mOnItemClick);
        unblockBtn.setOnClickListener(onUnBlockListener);

        //タスクスレッド生成
        mUpdateBlockListFragment = new UpdateBlockUserFragment(this);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(mUpdateBlockListFragment, "UpdateBlockUserFragment");
        ft.commit();

        // Must come before the thread starts, because onFnishUpdateBlockUser dismisses
        // mProgressDialog.
        initProgress();

        //スレッド開始
        mUpdateBlockListThread = new UpdateBlockListThread();
        mUpdateBlockListThread.start();

        //更新開始のプログレスバーを表示
        mProgressDialog.show();
    }

    /**
     * Orders InviteSMSParam items by name ignoring case, so "bob" sorts before "Carol".
     */
    public class SmsNameComparator implements Comparator<InviteSMSParam>{
        @Override
        public int compare(InviteSMSParam o1, InviteSMSParam o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    // ArrayListを作成
    private ArrayList<BlockListParam> loadBlockList() {
        ArrayList<BlockListParam> list = new ArrayList<BlockListParam>();	//リスト一覧表示用配列

        FriendsDBOpenHelper helper = new FriendsDBOpenHelper(mActivity);
        SQLiteDatabase db = helper.getReadableDatabase();

        mListItems = helper.getBlockFriendData(db);
        // A null result leaves the empty list, so callers always get a list and can test size()
        // for the no-data case.
        if (mListItems != null) {
            list = new ArrayList<BlockListParam>();
            for (int i = 0; i < mListItems.length; i++) {
                list.add(mListItems[i]);
            }
        }

        db.close();
        return list;
    }
    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes mList directly, which matches the rows because the adapter is built
            // over this same list.
            BlockListParam item = (BlockListParam) mList.get(position);
            CheckBox chk = (CheckBox) view.findViewById(R.id.checkBox);
            if(chk.isChecked()) {
                chk.setChecked(false);
                // The checkbox and the item flag are kept in step; the unblock button reads only
                // the item flag.
                item.setChecked(false);
            }else {
                chk.setChecked(true);
                item.setChecked(true);
            }

        }
    };
    //unblockボタン
    ArrayList<String> mUnblockUserIdList = new ArrayList<String>();
    /**
     * Filled by the unblock click and read in onReturnBlockUnRegist: user ids go to the database
     * update, and ascending mList positions go to removal.
     */
    ArrayList<Integer> mUnblockIdList = new ArrayList<Integer>();

    View.OnClickListener onUnBlockListener = new View.OnClickListener() {

        public void onClick(View v) {

            // Builds a comma-separated id string; ids a and b give "a,b," and then "a,b" once the
            // trailing comma is cut.
            String user_ids = "";
            mUnblockUserIdList.clear();
            mUnblockIdList.clear();

            int l = mList.size();
            for(int i=0;i<l;i++){
                BlockListParam m = mList.get(i);
                if(m.getChecked()){
                    user_ids += mList.get(i).getUserId()+",";
                    mUnblockUserIdList.add(mList.get(i).getUserId());
                    mUnblockIdList.add(Integer.valueOf(i));
                }

            }

            // With nothing checked, no request is sent and no spinner is shown.
            if(!user_ids.equals("")){
                user_ids = user_ids.substring(0,user_ids.length() - 1);

                BlockUnRegistApi webapi = new BlockUnRegistApi(mThis);
                webapi.BlockUnRegist(mPref.user_code,mPref.user_token,user_ids);
                //プログレスダイアログの開始
                mProgressDialog.show();
            }
        }
    };


    /** ブロックリスト解除API */
    @Override
    public void onReturnBlockUnRegist(int error, int response_code) {

        mProgressDialog.dismiss();

        // On any failure the lists and the database stay as they were, and only the spinner is
        // closed.
        if (error != 0 || response_code != 0) {
            return;
        }

        FriendsDBOpenHelper helper = new FriendsDBOpenHelper(mActivity);

        SQLiteDatabase db = helper.getReadableDatabase();


        for (int i=0;i<mUnblockUserIdList.size();i++) {
            // For each unblocked user id, passes "0" in one field and null in all the others.
            helper.updateFriendData(db, mUnblockUserIdList.get(i),null,null,null,null,null,null,null,null,null,null,null,null,null,null,"0",null,null,null,null);
        }
        db.close();

        //一覧リスト
        for (int i=0;i<mUnblockIdList.size();i++) {
            int index = mUnblockIdList.get(i);
            // Positions are ascending and each removal shifts later items left by one, so the i-th
            // removal subtracts i. For example, checked positions 1, 3 and 4 are removed at 1, 2
            // and 2. index is an int, so remove works by position, not by value.
            mList.remove(index-i);
        }

        if(mList.size()==0){
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();

                    //データなし表示
                    TextView no_data_text = (TextView) mActivity
                            .findViewById(R.id.no_data_text);
                    no_data_text.setText(mActivity.getResources()
                            .getString(R.string.block_list_no_data));
                }
            });
        }else{
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /** リスト更新用スレッド */
    private class UpdateBlockListThread{
        /**
         * Polls until updateBlockUserStart returns true, sleeping 100 ms between tries; an
         * interrupt during sleep is ignored and the loop goes on.
         */
        private Thread thread = new Thread(new Runnable(){
            public void run() {
                boolean doMatching = false;
                while (doMatching == false) {
                    doMatching = mUpdateBlockListFragment.updateBlockUserStart();
                    try{
                        Thread.sleep(100);
                    }catch(Exception e){
                    }
                }	//end of while
            }
        });
        public void start(){
            // A Thread can start only once, so later calls do nothing instead of throwing.
            if(thread.getState() == Thread.State.NEW){
                thread.start();
            }
        }
    }

    /** プログレスバーの初期化 */
    private void initProgress(){
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));	//メッセージを設定に
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	//くるくるタイプ
        mProgressDialog.setCancelable(false);
    }

    /**
     * ブロックユーザ更新の終了通知 => これでリストの再構築をする！！
     */
    public void onFnishUpdateBlockUser(int err) {

        //フラグメント削除
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The helper fragment has finished, so it is removed before the list is rebuilt.
        ft.remove(mUpdateBlockListFragment);
        ft.commit();
        //プログレスダイアログの終了
        mProgressDialog.dismiss();

        //ブロックユーザ更新が終了したので、ブロックリスト表示に変える

        // DB接続しListを生成。
        mList = loadBlockList();

        // データがない場合とデータがある場合とで表示を分ける
        if (mList.size() == 0) {
            // mList is replaced on the calling thread while the view work is posted; with no rows
            // no adapter is set, and only the no-data text appears.
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    //データなし表示
                    TextView no_data_text = (TextView) mActivity
                            .findViewById(R.id.no_data_text);
                    no_data_text.setText(mActivity.getResources()
                            .getString(R.string.block_list_no_data));
                }
            });
        } else {
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    // Adapterを生成
                    mAdapter = new BlockListAdapter(mActivity, R.layout.list_friend_list, mList);
                    // Adapterをセット
                    setListAdapter(mAdapter);
                }
            });
        }
        return ;
    }
}
