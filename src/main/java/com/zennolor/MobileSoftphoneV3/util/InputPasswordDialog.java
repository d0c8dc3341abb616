/*
 * Asks for a password in a non-cancelable dialog and hands the typed text to a Listener given
 * through setListener. onCreateDialog builds the AlertDialog and its EditText. onStart then masks
 * the input, caps it at 32 characters and keeps OK disabled until at least 8 are entered. That
 * setup sits in onStart because DialogFragment shows its dialog in super.onStart(), and only then
 * does getButton return the OK button.
 */
package com.zennolor.MobileSoftphoneV3.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zennolor.MobileSoftphoneV3.R;

/**
 * パスワード入力用ダイアログ
 */
public class InputPasswordDialog extends DialogFragment {

    public interface Listener {
        public void onClickOK(String password);
        public void onClickCancel();
    }
    /**
     * Both buttons check this for null, so with no listener set a tap only closes the dialog.
     */
    Listener mListener;
    public void setListener(Listener listener) {
        mListener = listener;
    }

    EditText editTextPassword;

    public InputPasswordDialog() {

    }

    /**
     * ダイアログ表示・OKボタンで通知(直接操作不可）
     *
     * @param savedInstanceState Saved data
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        editTextPassword = new EditText(getActivity().getApplicationContext());
        builder.setTitle("");
        builder.setMessage(getString(R.string.csv_message_export_password));
        builder.setView(editTextPassword);
        builder.setCancelable(false);

        //「OK」ボタン
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is passed exactly as typed, and OK can only be pressed when it holds 8
                // to 32 characters.
                String password = editTextPassword.getText().toString();
                if (mListener !=null)
                    mListener.onClickOK(password);
            }
        });

        //「キャンセル」ボタン
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onClickCancel();
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();

        // EditTextに入力できる文字数を制限する
        editTextPassword.setHint(R.string.csv_message_export_password_hint);
        editTextPassword.setPadding(30, 30, 30, 20);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(32);
        editTextPassword.setFilters(filterArray);
        editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Runs after every edit: at 7 characters OK stays disabled, at 8 it becomes enabled.
        // Because it fires only on edits, OK is also disabled once below to cover the still-empty
        // field.
        editTextPassword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) {

                boolean enable = editTextPassword.getText().length() >= 8;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        // initial Button状態
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
}
