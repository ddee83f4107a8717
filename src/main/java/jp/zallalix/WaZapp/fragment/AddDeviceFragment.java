/*
 * Links this device as a sub device. The user enters a sub ID and a password, both are checked
 * locally, and then SubDeviceActivateApi is called. The confirm listener starts the request and
 * shows a non-cancelable spinner. onReturnSubDeviceActivate later hides the spinner and either
 * shows an error through errorPopUp or stores the returned user id, code and token, then opens a
 * completion dialog. onYesButton acts only on that dialog's tag, and only then does it swap in
 * FirstRegistProfileFragment. onCreateView must run first, because it binds the views, the
 * preference object and the progress dialog that every other method uses.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.SubDeviceActivateApi;

public class AddDeviceFragment extends Fragment implements YesNoDialogFragment.YesNoListener, SubDeviceActivateApi.SubDeviceActivateListener  {

    /**
     * Holds this fragment so the anonymous listeners below, where this means the listener, can
     * pass it as the callback target.
     */
    private Fragment mThis;
    private EditText mSubIdEdit;
    private EditText mPasswordEdit;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private ProgressDialog mProgressDialog;
    /**
     * Tag of the success dialog; onYesButton compares against it to tell that dialog apart from
     * error dialogs.
     */
    private final String DIALOG_TAG_COMPLEATE_ADD_DEVICE = "compleate_add_device";
    /**
     * Created with the fragment, so posted work runs on the thread that built it;
     * onReturnSubDeviceActivate moves its UI work there.
     */
    private Handler mHandler = new Handler();

    private WaZappPreference mPref;
    public static String TAG_ERROR = "error";

    public AddDeviceFragment() {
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

        View v = inflater.inflate(R.layout.fragment_add_device, container, false);

        mThis = this;
        mSubIdEdit = (EditText) v.findViewById(R.id.sub_id_edit);
        mPasswordEdit = (EditText) v.findViewById(R.id.password_edit);
        mCancelBtn = (Button) v.findViewById(R.id.cancel_btn);
        mConfirmBtn = (Button) v.findViewById(R.id.confirm_btn);

        mPref = new WaZappPreference(getActivity());

        mCancelBtn.setOnClickListener(mOnClickCancel);
        mConfirmBtn.setOnClickListener(mOnConfirmCancel);

        // Built here so the confirm listener and the API callback can show and dismiss it without
        // a null check.
        initProgress();

        return v;
    }

    /** キャンセルボタンが押されたリスナ */
    private android.view.View.OnClickListener mOnClickCancel = new View.OnClickListener() {
        public void onClick(View v) {
            //戻る
            WaZappUtils.goBack(getActivity(), getFragmentManager());
        }
    };

    /** 存在確認ボタンが押されたリスナ */
    private android.view.View.OnClickListener mOnConfirmCancel = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String sub_device = mSubIdEdit.getText().toString();
            String password = mPasswordEdit.getText().toString();

            // The anchors make find() accept only the whole input: exactly eight lowercase letters
            // or digits. So "ab12cd34" passes, while "AB12cd34" or a seven-character ID gets the
            // invalid sub device message.
            Pattern pattern = Pattern.compile("^[0-9a-z]{8}$");
            Matcher matcher = pattern.matcher(sub_device);

            if(!matcher.find()){
                errorPopUp(getActivity().getResources().getString(R.string.failed_sub_device_activate_invalid_sub_device));
            }else if(password.length() < 6) {
                // Reached only when the ID is valid, so at most one error dialog appears; for
                // example, a five-character password is rejected here.
                errorPopUp(getActivity().getResources().getString(R.string.failed_sub_device_activate_invalid_password));
            }else{
                SubDeviceActivateApi webapi = new SubDeviceActivateApi(mThis);
                // The password goes through Utils.stringEncrypt before the request is made; the
                // result arrives later in onReturnSubDeviceActivate.
                webapi.SubDeviceActivate(sub_device, Utils.stringEncrypt(password));
                // The spinner cannot be cancelled, so the screen stays blocked until the callback
                // dismisses it.
                mProgressDialog.show();
            }
        }
    };

    @Override
    public void onYesButton(String tag) {

        // Only the completion dialog leads to navigation; pressing yes on an error dialog, tagged
        // TAG_ERROR, just closes it.
        if(tag.equals(DIALOG_TAG_COMPLEATE_ADD_DEVICE)){
            //第1プロフィール登録
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Pops back stack entries down to and including the latest one named fragment_regist
            // before the new screen is placed.
            fm.popBackStack("fragment_regist", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = fm.beginTransaction();
            FirstRegistProfileFragment firstRegistProfileFragment = new FirstRegistProfileFragment();
            ft.setCustomAnimations(
                    R.anim.slide_left_enter, R.anim.slide_left_exit,
                    R.anim.slide_right_enter, R.anim.slide_right_exit);
            // The transaction is not added to the back stack, so Back does not undo this
            // replacement.
            ft.replace(R.id.fragment_regist, firstRegistProfileFragment, "fragment_regist");
            ft.commit();
        }
    }

    @Override
    public void onNoButton(String tag) {

    }

    public void errorPopUp(String msg){
        // The listener is this fragment and the tag is TAG_ERROR, so the close button reaches
        // onYesButton but causes no navigation.
        YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener) mThis);
        Bundle args = new Bundle();
        args.putString("Tag", TAG_ERROR);
        args.putString("YesBtn", getActivity().getResources().getString(R.string.close));
        args.putString("Msg", msg);
        dialogFragment.setArguments(args);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /** プログレスバーの初期化 */
    private void initProgress(){
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));	//メッセージを設定に
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	//くるくるタイプ
        mProgressDialog.setCancelable(false);
    }

    /** サブデバイスアクティベートAPI */
    public void onReturnSubDeviceActivate(final int error, final int response_code, final String user_id, final String user_code, final String user_token) {
        //プログレスダイアログの終了
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                // Dismissed first on every path, so the spinner never stays up behind a result
                // dialog.
                mProgressDialog.dismiss();
                // A nonzero error ends handling here and shows the failure text with the code on a
                // new line; response_code is then not examined.
                if(error != 0){
                    errorPopUp(getActivity().getResources().getString(R.string.failed_sub_device_activate)+"\nErrorCode:"+error);
                    return;
                }

                // Only 0 is success. 302 and 301 get their own messages, and any other value is
                // shown with its number, the same way as the error case.
                if(response_code == 302){
                    errorPopUp(getActivity().getResources().getString(R.string.failed_sub_device_activate_expire));
                }else if(response_code == 301){
                    errorPopUp(getActivity().getResources().getString(R.string.failed_sub_device_activate_auth_error));
                }else if(response_code == 0){

                    // The setters run between beginEdit and editCommitMyData, so the credentials
                    // and flags are written in one edit.
                    mPref.beginEdit();

                    //取得したid,code,tokenを保存
                    mPref.setUserId(user_id);
                    mPref.setUserCode(user_code);
                    mPref.setUserToken(user_token);
                    mPref.setSetPass(true);

                    mPref.setRegistSequence(1);

                    mPref.editCommitMyData();


                    //完了を表示してFirstRegistProfileFragmentに遷移

                    //ポップアップ表示
                    YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener) mThis);
                    Bundle args = new Bundle();
                    args.putString("Tag", DIALOG_TAG_COMPLEATE_ADD_DEVICE);
                    args.putString("YesBtn", getActivity().getResources().getString(R.string.ok));
                    args.putString("Msg", getActivity().getResources().getString(R.string.regist_complete_popup_text));
                    // The completion tag makes the OK button lead onYesButton to
                    // FirstRegistProfileFragment; check_on is only passed through to the dialog.
                    args.putString("check_on", "ON");
                    dialogFragment.setArguments(args);
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                }else{
                    errorPopUp(getActivity().getResources().getString(R.string.failed_sub_device_activate)+"\nErrorCode:"+response_code);
                }
            }
        });
    }
}
