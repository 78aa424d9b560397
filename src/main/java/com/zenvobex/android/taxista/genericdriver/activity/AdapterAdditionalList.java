/*
 * Lists extra trip charges, one row per AdditionalItem, each with an amount field, a type spinner
 * and a delete button. It keeps the hosting TripCostActivity's shown price equal to its base price
 * plus the sum of all amounts. A row whose amount is 0 counts as unfilled: picking a type other
 * than the placeholder, with a numeric amount typed, stores both on the item and refreshes the
 * total. A filled row shows its amount and selects the matching type, and deleting a row removes
 * its item and recomputes the total.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.model.AdditionalItem;

public class AdapterAdditionalList extends ArrayAdapter<AdditionalItem>{
	
	/**
	 * Entry 0 is overwritten in the constructor with the placeholder text, so the caller's array
	 * is changed and its first entry is never a real type.
	 */
	private String[] list_tips;
	public ViewHolder holder=null;
	double costAdditional;
	private TripCostActivity tripCostActivity;
	public AdditionalItem additional;
	/**
	 * One spinner adapter shared by every row, built over list_tips after the placeholder is set.
	 */
	final ArrayAdapter<String> adapter;
	
	public AdapterAdditionalList(TripCostActivity aThis, String[] list_tips) {
		super(aThis, R.layout.additional_item);
		this.tripCostActivity = aThis;
		this.list_tips = list_tips;
		this.list_tips[0] = tripCostActivity.getResources().getString(R.string.type_additional);
		adapter = new ArrayAdapter<String>(aThis, android.R.layout.simple_list_item_1, this.list_tips);
	}
	
	public static class ViewHolder {
		EditText etAmount;
		Spinner spTip;
		ImageButton ibtnDelete;
	}
	
	@Override
	public AdditionalItem getItem(int position) {
		return super.getItem(position);
	}
	
	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		
		// A new view is inflated and its holder stored as the tag only when no view is given to
		// reuse; otherwise the tag's holder is taken back.
		if(rowView == null){
			rowView = tripCostActivity.getLayoutInflater().inflate(R.layout.additional_item,null);
			holder = new ViewHolder();

			holder.etAmount = (EditText) rowView.findViewById(R.id.etAmount);
			holder.spTip = (Spinner) rowView.findViewById(R.id.spTip);
			holder.spTip.setAdapter(adapter);
			holder.ibtnDelete = (ImageButton) rowView.findViewById(R.id.ibtnDelete);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		additional = getItem(position);
		// The spinner listener below must keep this row's holder and item, not the last row bound.
		final ViewHolder holder = this.holder;
		final AdditionalItem additional = this.additional;
		
		// An amount of 0 means the row has no entry yet; its views are reset because a reused row
		// may still show another item's values.
		if (additional.getAmount() == 0)
		{
			holder.etAmount.getText().clear();
			holder.spTip.setSelection(0);
			holder.etAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			holder.spTip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View selectedView,
						int selectedTipPosition, long id) {
					
					String txtAmount = holder.etAmount.getText().toString();
					Double amount = null;
					try {
						amount = Double.valueOf(txtAmount);
					} catch (NumberFormatException e) {
					}
					
					// Picking the placeholder does nothing. Picking a type with no amount, or with
					// one that is not a number yet such as ".", resets the spinner and asks for an
					// amount instead.
					if(selectedTipPosition != 0){
						if(amount != null){
							
							additional.setAmount(amount);
							additional.setType(list_tips[selectedTipPosition]);
							
							holder.etAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chat_sent, 0);
							
							refreshPrice();
							
						} else {
							holder.spTip.setSelection(0);
							holder.etAmount.requestFocus();
							holder.etAmount.setError(tripCostActivity.getResources().getString(R.string.amount_enter));
						}
					}
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
			
		} else {
			holder.etAmount.setText(String.valueOf(additional.getAmount()));
			holder.etAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chat_sent, 0);
			// The last match wins, and with no match the placeholder at 0 stays selected; e.g. a
			// type equal to list_tips[2] selects 2.
			int pos = 0;
			for (int i = 0; i < list_tips.length; i++) {
				if (additional.getType().equals(list_tips[i]))
					pos = i;
			}
			holder.spTip.setSelection(pos);
		}
			
		holder.ibtnDelete.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				// Removes the item at the position this row was bound for, then redraws the list
				// and recomputes the total.
				remove(getItem(position));
				notifyDataSetChanged();
				refreshPrice();
				}
			});
			
		return rowView;
	}
	
	/**
	 * Sums every item's amount into costAdditional, which getCostAdditional returns; e.g. amounts
	 * 5 and 2.5 on a base price of 20 show 27.5.
	 */
	public void refreshPrice(){
		costAdditional = 0;
		for (int i = 0; i < this.getCount(); i++) {
			costAdditional = costAdditional + getItem(i).getAmount();
		}
		
		double total = tripCostActivity.price + costAdditional;
		tripCostActivity.showPrice(total);
		
	}
	
	public double getCostAdditional()
	{
		return costAdditional;
	}
}
