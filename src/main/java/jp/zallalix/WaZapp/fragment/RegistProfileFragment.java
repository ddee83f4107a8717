/*
 * Shows the current user's profile screen and lets the user edit the icon, country, area and
 * language. On creation it fills the views from stored preferences and a private icon file, then
 * starts a profile fetch and a photo fetch together. Each reply is counted by countUP, and the
 * views are redrawn by dispData once both have arrived. Country, area and language picks are
 * committed to preferences at once and set chgDataFlg, which makes onPause send one profile
 * update. Icon changes run from camera or gallery, through a crop activity, to a private file and
 * a Base64 JPEG upload; deleting calls the unregister API.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.utils.Arrays;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import jp.zallalix.WaZapp.DialogFragment.AreaChoiceDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.CountryChoiceDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.LanguageChoiceDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.ListDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.FileDownload;
import jp.zallalix.WaZapp.webapi.GetProfileApi;
import jp.zallalix.WaZapp.webapi.GetProfilePhotoApi;
import jp.zallalix.WaZapp.webapi.ProfilePhotoRegistApi;
import jp.zallalix.WaZapp.webapi.ProfilePhotoUnregistApi;
import jp.zallalix.WaZapp.webapi.ProfileRegistApi;

/**
 * Each dialog and web API created here receives mThis in its constructor, so all of their
 * callbacks come back to this fragment.
 */
public class RegistProfileFragment extends Fragment implements CountryChoiceDialogFragment.CountrySelectListener, AreaChoiceDialogFragment.AreaSelectListener, LanguageChoiceDialogFragment.LanguageSelectListener, ProfileRegistApi.ProfileRegistListener, ListDialogFragment.ListSelectListener, ProfilePhotoRegistApi.ProfilePhotoRegistListener, ProfilePhotoUnregistApi.ProfilePhotoUnregistListener, GetProfilePhotoApi.GetProfilePhotoListener, GetProfileApi.GetProfileListener, YesNoDialogFragment.YesNoListener {

    /**
     * Tag for errorPopUp dialogs; onYesButton and onNoButton ignore it, so the dialog only closes.
     */
    public static String TAG_ERROR = "error";
    static final String TAG_SELECT_PHOTO = "select_photo";
    static final String CAMERA_OUTPUT_FILENAME = "camera_tmp.jpg";
    /**
     * Holds the Uri returned by Utils.intentCamera until the camera result arrives; a gallery pick
     * sets it to null, and onActivityResult uses that to tell the two sources apart. Being static,
     * it is shared by all instances of this fragment.
     */
    private static Uri mImageUri;
    static final String CROP_OUTPUT_FILENAME = "crop_tmp.jpg";
    /**
     * Set from the picked image's orientation before the crop activity starts.
     */
    private static int mOrientation = 0;

    private Fragment mThis;
    private Activity mActivity;
    private WaZappPreference mPref;

    private ImageView mIconImg;
    private TextView mNickname;
    private TextView mCountry;
    private TextView mArea;
    private TextView mLanguage;
    private TextView mBirthday;
    private TextView mGender;

    /**
     * Set only by a selection callback whose value differs from the stored one, and reset in
     * onCreateView; onPause reads it.
     */
    private boolean chgDataFlg = false;

    /**
     * Size passed to Utils.intentCrop for the cropped icon.
     */
    static final int CROP_SIZE = 128;

    /**
     * Used both for the camera and for the pre-KitKat gallery; mImageUri being non-null marks a
     * camera result.
     */
    static final int REQUEST_GET_CONTENT = 0;
    static final int REQUEST_CROP_PICK = 1;
    static final int REQUEST_GET_CONTENT_KITKAT = 2;

    /**
     * Callbacks from the web APIs post their view updates and dialog dismissals through this
     * handler instead of touching views directly.
     */
    private Handler mHandler = new Handler();
    private ProgressDialog mProgressDialog;
    /**
     * Path relative to the external storage root; the same value goes to the crop request and to
     * reading the crop output.
     */
    private final String CROP_PHOTO_DIRNAME = "/wazapp/photo/";
    /**
     * Number of startup fetch replies received so far; dispData runs once it reaches 2.
     */
    private int mEndCount = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_regist_profile, container, false);

        mActivity = getActivity();
        mThis = this;

        mPref = new WaZappPreference(getActivity());
        // Loads the stored fields before the views below read them.
        mPref.allLoadMydata();

        mIconImg = (ImageView) v.findViewById(R.id.icon_img);
        mNickname = (TextView) v.findViewById(R.id.nickname_edit);
        mCountry = (TextView) v.findViewById(R.id.country_text);
        mArea = (TextView) v.findViewById(R.id.area_text);
        mLanguage = (TextView) v.findViewById(R.id.language_text);
        mBirthday = (TextView) v.findViewById(R.id.birthday_text);
        mGender = (TextView) v.findViewById(R.id.gender_text);

        Bitmap nbm;
        try {
            // The icon is cached in a private file named from the user id; if it is missing, the
            // bundled default drawable is shown instead.
            Bitmap bmp = decodeAndClose(getActivity().openFileInput(mPref.user_id + "_wazapp_icon"));
            nbm = WaZappUtils.RadiusImage(bmp);
        } catch (FileNotFoundException e) {
            nbm = BitmapFactory.decodeResource(getResources(), R.drawable.parts_profile_icon);
        }

        mIconImg.setImageBitmap(nbm);

        if(mPref.wazapp_name != null) {
            mNickname.setText(mPref.wazapp_name);
        }
        if(mPref.country != null) {
            mCountry.setText(WaZappUtils.countryCodeToCountryName(mActivity, mPref.country));
        }
        if(mPref.area != null) {
            mArea.setText(WaZappUtils.areaCodeToAreaName(mActivity, mPref.area));
        }
        if(mPref.language != null) {
            mLanguage.setText(WaZappUtils.languageCodeToLanguageName(mActivity, mPref.language));
        }
        if(mPref.birthday != null) {
            mBirthday.setText(mPref.birthday);
        }
        // Gender code 1 means male and 2 means female; any other value leaves the text unchanged.
        if(mPref.gender == 1) {
            mGender.setText(mActivity.getResources().getString(R.string.regist_profile_gender_male));
        } else if(mPref.gender == 2){
            mGender.setText(mActivity.getResources().getString(R.string.regist_profile_gender_female));
        }

        mIconImg.setOnClickListener(mOnClickIcon);
        mNickname.setOnClickListener(onNickNameListener);
        mCountry.setOnClickListener(mOnClickCountry);
        mArea.setOnClickListener(mOnClickArea);
        mLanguage.setOnClickListener(mOnClickLanguage);

        // The values just loaded are already stored, so no update is pending yet.
        chgDataFlg = false;

        // Must run before the show call below, because every later show and dismiss uses this
        // dialog.
        initProgress();

        // Starts the count for the two requests below; each of their callbacks calls countUP once,
        // whether it succeeds or fails.
        mEndCount = 0;
        GetProfilePhotoApi photo_webapi = new GetProfilePhotoApi(this);
        photo_webapi.GetProfilePhoto(mPref.user_code, mPref.user_token, mPref.user_id);
        GetProfileApi profile_webapi = new GetProfileApi(this);
        profile_webapi.GetProfile(mPref.user_code, mPref.user_token, mPref.user_id);
        mProgressDialog.show();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //アイコン登録----

    private View.OnClickListener mOnClickIcon = new View.OnClickListener() {
        public void onClick(View v) {
            // Item order matters: onSelectList treats index 0 as camera, 1 as gallery, 2 as
            // delete, and has no branch for 3 (cancel).
            String[] listItems = new String[]{
                    getActivity().getResources().getString(R.string.regist_profile_select_take_photo),
                    getActivity().getResources().getString(R.string.regist_profile_select_chose),
                    getActivity().getResources().getString(R.string.regist_profile_select_delete),
                    getActivity().getResources().getString(R.string.regist_profile_select_cancel)
            };

            ListDialogFragment dialogFragment = new ListDialogFragment((ListDialogFragment.ListSelectListener)mThis);
            Bundle args = new Bundle();
            // Tag lets onSelectList recognise replies from this dialog.
            args.putString("Tag", TAG_SELECT_PHOTO);
            args.putStringArray("items", listItems);
            dialogFragment.setArguments(args);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    };

    //ニックネーム編集----
    View.OnClickListener onNickNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Fragment fragment = new RegistNicknameFragment();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
            // Replacing this fragment pauses it, so onPause sends any pending change; the back
            // stack entry brings the user back here, where onCreateView loads and fetches again.
            ft.replace(R.id.setting_content, fragment);
            ft.addToBackStack("RegistNicknameFragment");
            ft.commit();
        }
    };

    //国選択----
    private View.OnClickListener mOnClickCountry = new View.OnClickListener() {
        public void onClick(View v) {

            CountryChoiceDialogFragment dialogFragment = new CountryChoiceDialogFragment((CountryChoiceDialogFragment.CountrySelectListener)mThis);
            Bundle args = new Bundle();
            args.putString("country_code", mPref.country);
            dialogFragment.setArguments(args);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    };

    @Override
    public void onSelectCountry(String country_code, String country_name) {

        // Choosing the current country again does nothing, so the area is kept and no upload is
        // triggered.
        if (!country_code.equals(mPref.country)) {

            String area_code;
            String area_name;
            // Unless the country code starts with "00", the area list is narrowed to the span from
            // the first to the last index findIndices returns. For example, indices 5, 6 and 9
            // give subList(5, 10), which covers entries 5 through 9. The first entry of the result
            // becomes the new default area. Needs at least one match, because get(0) on an empty
            // list throws IndexOutOfBoundsException.
            String[] area_code_tmp = getResources().getStringArray(R.array.area_code);

            if (! country_code.startsWith("00")) {
                List<Integer> indices = Arrays.findIndices(area_code_tmp, country_code);

                int minIndex = indices.get(0);
                int maxIndex = indices.get(indices.size() - 1);

                List<String> area_code_list = java.util.Arrays.asList(area_code_tmp).subList(minIndex, maxIndex + 1);
                area_code_tmp = area_code_list.toArray(new String[0]);
            }
            area_code = area_code_tmp[0];

            area_name = WaZappUtils.areaCodeToAreaName(mActivity, area_code);

            // Country and area are committed in one edit, so the stored area is always the default
            // for the new country.
            mPref.beginEdit();
            mPref.setCountry(country_code);
            mPref.setArea(area_code);
            mPref.editCommitMyData();

            mCountry.setText(country_name);
            mArea.setText(area_name);
            chgDataFlg = true;
        }
    }

    //地域選択----
    private View.OnClickListener mOnClickArea = new View.OnClickListener() {
        public void onClick(View v) {
            // Taps are ignored until a country is stored, because the area dialog is given the
            // country code.
            if (mPref.country != null) {

                AreaChoiceDialogFragment dialogFragment = new AreaChoiceDialogFragment((AreaChoiceDialogFragment.AreaSelectListener)mThis);
                Bundle args = new Bundle();
                args.putString("area_code", mPref.area);
                args.putString("country_code", mPref.country);
                dialogFragment.setArguments(args);
                dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        }
    };

    @Override
    public void onSelectArea(String area_code, String area_name) {

        // Picking the current area again changes nothing and sends no update.
        if (!area_code.equals(mPref.area)) {

            mPref.beginEdit();
            mPref.setArea(area_code);
            mPref.editCommitMyData();

            mArea.setText(area_name);
            chgDataFlg = true;
        }
    }

    //言語選択----
    private View.OnClickListener mOnClickLanguage = new View.OnClickListener() {
        public void onClick(View v) {

            LanguageChoiceDialogFragment dialogFragment = new LanguageChoiceDialogFragment((LanguageChoiceDialogFragment.LanguageSelectListener)mThis);
            Bundle args = new Bundle();
            args.putString("language_code", mPref.language);
            dialogFragment.setArguments(args);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    };

    @Override
    public void onSelectLanguage(String lang_code, String lang_name) {

        // Picking the current language again changes nothing and sends no update.
        if (!lang_code.equals(mPref.language)) {

            mPref.beginEdit();
            mPref.setLanguage(lang_code);
            mPref.editCommitMyData();

            mLanguage.setText(lang_name);
            chgDataFlg = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends country, area and language, with null for the other fields. The flag is not
        // cleared here, so each later pause sends again until onCreateView resets it.
        if(chgDataFlg) {
            ProfileRegistApi webapi = new ProfileRegistApi(mThis);
            webapi.ProfileRegist(mPref.user_code, mPref.user_token, null, null, mPref.country, mPref.area, null, mPref.language, null);
        }
    }

    @Override
    public void onReturnProfileRegist(int error, int response_code){}

    @Override
    public void onYesButton(String tag) {}

    @Override
    public void onNoButton(String tag) {}

    private void initProgress() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled by the user; it closes only through dispData or the photo
        // register and unregister callbacks.
        mProgressDialog.setCancelable(false);
    }

    /**
     * Closes the stream even when decoding throws. BitmapFactory returns null for data it cannot
     * decode, and that null is passed on to the caller.
     */
    private static Bitmap decodeAndClose(FileInputStream in) {
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void errorPopUp(String msg) {

        // Shows a single button labelled with the close string; onYesButton does nothing, so the
        // tap just closes the dialog.
        YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener)mThis);
        Bundle args = new Bundle();
        args.putString("Tag", TAG_ERROR);
        args.putString("YesBtn", getActivity().getResources().getString(R.string.close));
        args.putString("Msg", msg);
        dialogFragment.setArguments(args);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onSelectList(String tag, int select) {

        if (tag.equals(TAG_SELECT_PHOTO)) {
            // The camera result comes back under REQUEST_GET_CONTENT; the returned Uri is kept so
            // onActivityResult can read the captured file.
            if (select == 0) {
                //カメラ
                mImageUri =Utils.intentCamera(mActivity, this, CAMERA_OUTPUT_FILENAME, REQUEST_GET_CONTENT);
            } else if(select == 1) {
                //アルバム
                mImageUri = null;

                // From API 19, ACTION_OPEN_DOCUMENT is used with its own request code, so the
                // result handler can take a persistable permission on the document.
                if (Build.VERSION.SDK_INT < 19) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, REQUEST_GET_CONTENT);
                } else {
                    //KitKat
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_GET_CONTENT_KITKAT);
                }

            } else if(select == 2) {
                //削除
                ProfilePhotoUnregistApi webapi = new ProfilePhotoUnregistApi(mThis);
                webapi.ProfilePhotoUnregist(mPref.user_code, mPref.user_token);
                // The spinner is dismissed in onReturnProfilePhotoUnregist.
                mProgressDialog.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This first block handles the pick results: it resolves the source Uri, records the
        // orientation, then starts the crop with REQUEST_CROP_PICK. The second block below handles
        // the crop result.
        if ( (requestCode == REQUEST_GET_CONTENT || requestCode == REQUEST_GET_CONTENT_KITKAT) && resultCode == Activity.RESULT_OK) {

            if (resultCode != Activity.RESULT_OK) return;

            Uri uri = null;

            if(requestCode == REQUEST_GET_CONTENT) {
                //カメラ、またはKitKat未満のアルバム

                if(mImageUri != null) {
                    //カメラアプリで撮影しUri指定した場合
                    if(Utils.getFileSizebyURI(mActivity, mImageUri) > 0) {
                        uri = mImageUri;
                    } else {
                        //指定に失敗しサムネだけが取れた場合
                        uri = data.getData();
                    }
                } else {
                    //Uri指定がない場合
                    uri = data.getData();
                }

                mOrientation = Utils.getOrientation(mActivity, uri);

            } else if(requestCode == REQUEST_GET_CONTENT_KITKAT) {
                //アルバム

                //Uri
                uri = data.getData();

                //権限
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mActivity.getContentResolver().takePersistableUriPermission(uri, takeFlags);

                //回転角度(EXIF用)
                String path = Utils.getPath(mActivity, uri);
                mOrientation = Utils.getOrientationPath(mActivity, path);
            }

            // Starts the crop activity for the resolved image; its result returns to this method
            // under REQUEST_CROP_PICK.
            Utils.intentCrop(mActivity, this, CROP_PHOTO_DIRNAME, CROP_OUTPUT_FILENAME, uri, CROP_SIZE, REQUEST_CROP_PICK);
        }

        if( requestCode == REQUEST_CROP_PICK && resultCode == Activity.RESULT_OK ) {

            // After a camera capture, the captured file's path is looked up through the MediaStore
            // DATA column and the file is deleted, since only the crop output is kept.
            if (mImageUri != null) {
                ContentResolver cr = mActivity.getContentResolver();
                Cursor c = cr.query(mImageUri, null, null, null, null);
                c.moveToFirst();
                String filename = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                c.close();
                File file = new File(filename);
                file.delete();
            }

            Bitmap bitmap = null;
            try {
                // Reads the crop output from the same directory and file name given to intentCrop,
                // then deletes it. If the file is absent, the bitmap in the result's "data" extra
                // is used instead.
                String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + CROP_PHOTO_DIRNAME;
                File cropFile = new File(baseDir + "/" + CROP_OUTPUT_FILENAME);
                bitmap = decodeAndClose(new FileInputStream(cropFile));
                cropFile.delete();
            } catch (FileNotFoundException e) {
                bitmap = (Bitmap) data.getExtras().getParcelable("data");
            }

            // Only the displayed copy is rounded; the unrounded bitmap is saved locally and
            // uploaded.
            Bitmap nbm = WaZappUtils.RadiusImage(bitmap);

            mIconImg.setImageBitmap(nbm);

            FileOutputStream out = null;
            try {
                // Overwrites the private icon file that onCreateView and dispData read. A
                // FileNotFoundException here is ignored, and the upload still proceeds.
                out = getActivity().openFileOutput(mPref.user_id + "_wazapp_icon", Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (FileNotFoundException e) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The bitmap is encoded as JPEG a second time, at quality 100, into memory. NO_WRAP
            // makes the Base64 text a single line with no breaks.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            String photo = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

            ProfilePhotoRegistApi webapi = new ProfilePhotoRegistApi(mThis);
            webapi.ProfilePhotoRegist(mPref.user_code, mPref.user_token, photo);
            mProgressDialog.show();
        }
    }

    @Override
    public void onReturnProfilePhotoRegist(final int error, final int response_code) {

        // The view work is posted to the handler. The error code is checked before response_code,
        // so when both are non-zero the message shows the error code.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();

                if (error != 0) {
                    errorPopUp(getActivity().getResources().getString(R.string.failed_profile_photo_regist) + "\nErrorCode:" + error);
                } else if (response_code != 0) {
                    errorPopUp(getActivity().getResources().getString(R.string.failed_profile_photo_regist) + "\nErrorCode:" + response_code);
                }
            }
        });
    }

    @Override
    public void onReturnProfilePhotoUnregist(final int error, final int response_code) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();

                if (error != 0) {
                    errorPopUp(getActivity().getResources().getString(R.string.failed_profile_photo_unregist) + "\nErrorCode:" + error);
                } else if (response_code != 0) {
                    errorPopUp(getActivity().getResources().getString(R.string.failed_profile_photo_unregist) + "\nErrorCode:" + response_code);
                } else {
                    // The local icon file is removed and the default image shown only when both
                    // codes are 0.
                    getActivity().deleteFile(mPref.user_id + "_wazapp_icon");
                    mIconImg.setImageResource(R.drawable.parts_profile_icon);
                }
            }
        });
    }

    @Override
    public void onReturnGetProfile(int error, int response_code, String user_id, String wazapp_id, String wazapp_name, String country, String area, String birthday, String language, String gender) {

        // A failed fetch still counts toward the two replies, so the spinner closes and the stored
        // values are shown.
        if (error != 0 || response_code != 0) {
            boolean end = countUP();
            if(end) {
                dispData();
            }
            return;
        }

        mPref.beginEdit();
        // A null, empty or literal "null" field is skipped, so a blank from the server leaves the
        // stored value as it was.
        if (wazapp_id != null && !wazapp_id.equals("") && !wazapp_id.equals("null")) {
            mPref.setWazappId(wazapp_id);
        }
        if (wazapp_name != null && !wazapp_name.equals("") && !wazapp_name.equals("null")) {
            mPref.setWazappName(wazapp_name);
        }
        if (country != null && !country.equals("") && !country.equals("null")) {
            mPref.setCountry(country);
        }
        if (area != null && !area.equals("") && !area.equals("null")) {
            mPref.setArea(area);
        }
        if (birthday != null && !birthday.equals("") && !birthday.equals("null")) {
            mPref.setBirthday(birthday);
        }
        if (language != null && !language.equals("") && !language.equals("null")) {
            mPref.setLanguage(language);
        }
        if (gender != null && !gender.equals("") && !gender.equals("null")) {
            // Integer.parseInt throws NumberFormatException if the gender text is not numeric.
            mPref.setGender(Integer.parseInt(gender));
        }
        mPref.editCommitMyData();

        boolean end = countUP();
        if(end) {
            dispData();
        }
    }

    @Override
    public void onReturnGetProfilePhoto(int error, int response_code, String url) {

        if (error != 0 || response_code != 0) {
            boolean end = countUP();
            if(end) {
                dispData();
            }
            return;
        }

        // Downloads the photo to the same private file name that dispData decodes; the count below
        // is taken after the download call.
        String profile_filename = mPref.user_id + "_wazapp_icon";
        FileDownload fileDownload = new FileDownload(this, mActivity);
        fileDownload.donwLoadSync(url, profile_filename, 3);

        boolean end = countUP();
        if(end) {
            dispData();
        }
    }

    /**
     * Synchronized so the two fetch callbacks cannot lose an increment. For example, the first
     * reply moves the count from 0 to 1 and gets false; the second moves it to 2 and gets true.
     * Any call after that also returns true.
     */
    public synchronized boolean countUP() {
        mEndCount++;
        return mEndCount >= 2 ? true : false;
    }

    private void dispData() {
        // Posted to the handler because it touches views. It re-reads the icon file and the
        // preferences, which the fetch callbacks may have just updated.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();

                Bitmap bmp;
                Bitmap nbm;
                try {
                    bmp = decodeAndClose(getActivity().openFileInput(mPref.user_id + "_wazapp_icon"));
                    nbm = WaZappUtils.RadiusImage(bmp);
                } catch (FileNotFoundException e) {
                    nbm = BitmapFactory.decodeResource(getResources(), R.drawable.parts_profile_icon);
                }

                mIconImg.setImageBitmap(nbm);

                if(mPref.wazapp_name != null) {
                    mNickname.setText(mPref.wazapp_name);
                }
                if(mPref.country != null) {
                    mCountry.setText(WaZappUtils.countryCodeToCountryName(mActivity, mPref.country));
                }
                if(mPref.area != null) {
                    mArea.setText(WaZappUtils.areaCodeToAreaName(mActivity, mPref.area));
                }
                if(mPref.language != null) {
                    mLanguage.setText(WaZappUtils.languageCodeToLanguageName(mActivity, mPref.language));
                }
                if(mPref.birthday != null) {
                    mBirthday.setText(mPref.birthday);
                }
                if(mPref.gender == 1) {
                    mGender.setText(mActivity.getResources().getString(R.string.regist_profile_gender_male));
                } else if(mPref.gender == 2){
                    mGender.setText(mActivity.getResources().getString(R.string.regist_profile_gender_female));
                }
            }
        });
    }
}
