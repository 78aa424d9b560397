/*
 * Confirms payment of the driver's balance in BalanceActivity. It shows the corporate amount, the
 * debt and the difference between them, read from the activity when the dialog is created. The
 * confirm button only works when the debt is non-zero and the corporate amount covers it; in that
 * case it calls balanceActivity.payBalance and dismisses. Otherwise the button is greyed out and a
 * note is shown.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.BalanceActivity;
import com.zenvobex.android.taxista.genericdriver.global.Utils;

public class PayDialog extends DialogFragment implements View.OnClickListener
{
    private TextView tvCorporate;
    private TextView tvDebt;
    private TextView tvTotalToPay;
    public Button btnCancel;
    public Button btnConfirm;
    private TextView tvNote;
    private View v;
    private BalanceActivity balanceActivity;
    /**
     * Decided once in onCreateDialog. onClick only pays when it is true.
     */
    private boolean isConfirm;

    /**
     * onCreateDialog reads balanceActivity, so showing this dialog requires the one-argument
     * constructor.
     */
    public PayDialog() {}
    public PayDialog(BalanceActivity balanceActivity)
    {
        this.balanceActivity = balanceActivity;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = layoutInflater.inflate(R.layout.pay_dialog, null);

        tvCorporate = (TextView) v.findViewById(R.id.tvCorporate);
        tvCorporate.setText("$ " + Utils.decimalFormat.format(balanceActivity.corporate));
        tvDebt = (TextView) v.findViewById(R.id.tvDebt);
        // The debt is shown with a leading "-$ " so it reads as a deduction.
        tvDebt.setText("-$ " + Utils.decimalFormat.format(balanceActivity.debt));
        tvTotalToPay = (TextView) v.findViewById(R.id.tvTotalToPay);
        // The total is corporate minus debt. For example, corporate 150 and debt 40 show "$ "
        // followed by 110 in Utils.decimalFormat.
        tvTotalToPay.setText("$ " + Utils.decimalFormat.format(balanceActivity.corporate - balanceActivity.debt));
        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
        tvNote = (TextView) v.findViewById(R.id.tvNote);

        // There are three cases. A debt of 0 disables confirm and shows no_debt in green. A
        // corporate amount below the debt (for example 30 against 50) disables confirm and shows
        // the note with its layout text. Any other case, including 50 against 50, enables payment.
        if(balanceActivity.debt == 0)
        {
            btnConfirm.setBackground(getResources().getDrawable(android.R.color.transparent));
            btnConfirm.setTextColor(getResources().getColor(R.color.gray));
            tvNote.setVisibility(View.VISIBLE);
            tvNote.setText(getResources().getString(R.string.no_debt));
            tvNote.setTextColor(getResources().getColor(R.color.green_technorides));
            isConfirm = false;
        }
        else if(balanceActivity.corporate<balanceActivity.debt)
        {
            tvNote.setVisibility(View.VISIBLE);
            btnConfirm.setBackground(getResources().getDrawable(android.R.color.transparent));
            btnConfirm.setTextColor(getResources().getColor(R.color.gray));
            isConfirm = false;
        }
        else
            isConfirm = true;

        builder.setView(v);

        return builder.create();
    }
    @Override
    public void onClick(View v) {
        // Buttons are matched by view id. A greyed confirm button still receives clicks but does
        // nothing while isConfirm is false.
        if(v.getId()==btnCancel.getId())
            super.dismiss();
        else if(v.getId()==btnConfirm.getId())
        {
            if(isConfirm)
            {
                balanceActivity.payBalance();
                dismiss();
            }
        }
    }
}
