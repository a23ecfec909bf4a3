/*
 * Holds the views of one client row and reports taps on the row and on its edit button to the
 * listener, identifying each tap by the row's current adapter position.
 */
package com.briderix.akerswellness.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderix.akerswellness.R;

public class ClientViewHolder extends RecyclerView.ViewHolder {
    public IClientViewHolderClickListener mListener;

    public View container;

    public ImageView thumb;
    public TextView name;
    public TextView dob;

    public View mEditBtn;

    public ClientViewHolder(View v, IClientViewHolderClickListener listener) {
        super(v);
        mListener = listener;

        container = v;
        thumb = (ImageView) v.findViewById(R.id.ClientListItemThumb);
        name = (TextView) v.findViewById(R.id.ClientListItemName);
        dob = (TextView) v.findViewById(R.id.ClientListItemDOB);

        mEditBtn = v.findViewById(R.id.ClientListItemEdit);
        mEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, so it reflects any changes to the
                // list since binding. RecyclerView returns NO_POSITION (-1) while the row is being
                // removed.
                mListener.editClientPressed(getAdapterPosition());
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.clickClient(getAdapterPosition());
            }
        });
    }

    /**
     * Supplied by the adapter's creator: clickClient receives a tap on the whole row, and
     * editClientPressed receives a tap on the edit button.
     */
    public interface IClientViewHolderClickListener {
        public void clickClient(int index);
        public void editClientPressed(int index);
    }

}
