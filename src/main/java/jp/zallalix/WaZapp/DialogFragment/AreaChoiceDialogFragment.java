/*
 * Shows a single-choice list of areas, narrowed to one country's areas unless the country code
 * starts with "00", and reports the picked code and name to the target fragment. onCreateDialog
 * fills the paired code and name fields that the click listener later indexes. A click calls
 * onSelectArea and dismisses the dialog.
 */
package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.Arrays;
import java.util.List;

import jp.zallalix.WaZapp.R;

/**
 * 国/地域選択ダイアログ. TargetFragment: getTargetFragment()
 */
public class AreaChoiceDialogFragment extends DialogFragment {

  public static final String ARGS_AREA_CODE = "area_code";
  /**
   * Must be present in the arguments, since onCreateDialog calls startsWith on it.
   */
  public static final String ARGS_COUNTRY_CODE = "country_code";

  /**
   * データ選択イベントを取得するリスナー
   */
  public interface AreaSelectListener {
    public void onSelectArea(String area_code, String area_name);
  }

  private AreaSelectListener mListener;
  /**
   * Parallel arrays: index i of the codes pairs with index i of the names.
   */
  private String[] mArea_code;
  private String[] mArea_name;

  public AreaChoiceDialogFragment() {
  }

  /**
   * Only a Fragment may serve as listener, because it is kept through setTargetFragment; null
   * passes the check and sets no target.
   */
  public AreaChoiceDialogFragment(AreaSelectListener targetFragment) {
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
    String area = getArguments().getString(ARGS_AREA_CODE);
    String code = getArguments().getString(ARGS_COUNTRY_CODE);
    String[] area_code_tmp = getResources().getStringArray(R.array.area_code);
    String[] area_name_tmp = getResources().getStringArray(R.array.area_name);
    if (!code.startsWith("00")) {
      // 国に対応した地域か、選択可能な地域を抜き出す
      List<Integer> indices = android.utils.Arrays.findIndices(area_code_tmp, code);
      // The same index range, first to last matching area inclusive, is cut from both arrays, so
      // position i still pairs a code with its name. An empty indices list throws on get(0).
      area_code_tmp =
          Arrays.asList(area_code_tmp).subList(indices.get(0), indices.get(indices.size() - 1) + 1).toArray(new String[0]);
      area_name_tmp =
          Arrays.asList(area_name_tmp).subList(indices.get(0), indices.get(indices.size() - 1) + 1)
              .toArray(new String[0]);
    }

    mArea_code = area_code_tmp;
    mArea_name = area_name_tmp;

    // Without an area argument, item 0 is checked; otherwise linearSearch finds the area's
    // position in the codes after they were trimmed.
    int selected = 0;
    if (area != null) {
      selected = android.utils.Arrays.linearSearch(mArea_code, area);
    }
    final AlertDialog dialog =
        new AlertDialog.Builder(getActivity()).setSingleChoiceItems(mArea_name, selected, mOnSelect).create();

    return dialog;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A null target casts without error; only a target of another type throws, and it is
      // rethrown naming the activity.
      mListener = (AreaSelectListener) getTargetFragment();
    }
    catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement AreaSelectListener");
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
      // Read again on each click, so the call reaches the current target fragment.
      mListener = (AreaSelectListener) getTargetFragment();
      mListener.onSelectArea(mArea_code[which], mArea_name[which]);
      dismiss();
    }
  };

}
