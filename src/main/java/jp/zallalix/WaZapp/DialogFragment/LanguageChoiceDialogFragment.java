/*
 * Shows a single-choice list of languages from the paired lang_code and lang_name resource arrays
 * and pre-checks the item found for the given code. A click passes that item's code and name to
 * the target fragment and dismisses the dialog.
 */
package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import jp.zallalix.WaZapp.R;

/**
 * 言語ダイアログ. TargetFragment: getTargetFragment()
 */
public class LanguageChoiceDialogFragment extends DialogFragment {

  /**
   * Optional argument; when it is absent, the first language is pre-checked.
   */
  public static final String ARGS_LANG_CODE = "language_code";

  /**
   * データ選択イベントを取得するリスナー
   */
  public interface LanguageSelectListener {
    public void onSelectLanguage(String lang_code, String lang_name);
  }

  private LanguageSelectListener mListener;
  /**
   * Parallel resource arrays: index i of one pairs with index i of the other.
   */
  private String[] mLang_code;
  private String[] mLang_name;

  public LanguageChoiceDialogFragment() {
  }

  public LanguageChoiceDialogFragment(LanguageSelectListener targetFragment) {
    if (targetFragment != null && !(targetFragment instanceof Fragment)) {
      throw new RuntimeException("targetFragment is not Fragment");
    }
    setTargetFragment((Fragment) targetFragment, 0);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String code = getArguments().getString(ARGS_LANG_CODE);
    mLang_code = getResources().getStringArray(R.array.lang_code);
    mLang_name = getResources().getStringArray(R.array.lang_name);

    int selected = 0;
    if (code != null) {
      // findFirstStartWith matches the given code against the codes, and its returned index
      // becomes the pre-checked item.
      selected = android.utils.Arrays.findFirstStartWith(mLang_code, code);
    }
    final AlertDialog dialog =
        new AlertDialog.Builder(getActivity()).setSingleChoiceItems(mLang_name, selected, mOnSelect).create();

    return dialog;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A null target casts without error; a target of another type throws, and it is rethrown
      // naming the activity.
      mListener = (LanguageSelectListener) getTargetFragment();
    }
    catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement LanguageSelectListener");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * ダイアログ項目選択時のリスナー
   */
  private DialogInterface.OnClickListener mOnSelect = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Read again on each click, so the current target fragment receives the code and name at
      // position which.
      mListener = (LanguageSelectListener) getTargetFragment();
      mListener.onSelectLanguage(mLang_code[which], mLang_name[which]);
      dismiss();
    }
  };

}
