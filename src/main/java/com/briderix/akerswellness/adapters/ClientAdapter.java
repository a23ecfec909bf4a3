/*
 * Binds a list of users to client rows. Each row shows the full name, with the first
 * case-insensitive match of an optional search string in bold, and a short date of birth.
 * setDataset replaces the whole list and refreshes every row, and getUser maps a clicked position
 * back to its user. Row clicks go to the listener that is handed to each ClientViewHolder.
 */
package com.briderix.akerswellness.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briderix.akerswellness.R;
import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.model.UserAccount;
import com.briderix.akerswellness.util.DateFormatterHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClientAdapter extends RecyclerView.Adapter<ClientViewHolder>{

    private ClientViewHolder.IClientViewHolderClickListener mActivityClickCallback;

    /**
     * The adapter's own list; setDataset copies the caller's elements into it, so later changes to
     * the caller's list do not reach the rows until setDataset is called again.
     */
    private List<User> mDataset = new ArrayList<>();

    /**
     * Null means no highlighting; the one-argument setDataset resets it to null.
     */
    private String mHighLightString = null;

    public ClientAdapter(Context context, ClientViewHolder.IClientViewHolderClickListener onClickListener) {
        mActivityClickCallback = onClickListener;
    }

    public User getUser(int position) {
        return mDataset.get(position);
    }

    public void setDataset(List<User> dataset) {
        setDataset(dataset, null);
    }

    public void setDataset(List<User> dataset, String highlightString) {
        mHighLightString = highlightString;
        this.mDataset.clear();
        this.mDataset.addAll(dataset);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public ClientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_list_item, parent, false);

        return new ClientViewHolder(v, mActivityClickCallback);
    }

    @Override
    public void onBindViewHolder(ClientViewHolder holder, int position) {
        UserAccount details = mDataset.get(position).getUserAccount();

        // Without a search string the name is set as plain text.
        if(mHighLightString == null) {
            holder.name.setText(details.getFullName());
        } else {
            String name = details.getFullName();
            holder.name.setText(boldPartOfText(name, mHighLightString));
        }
        // A client without a date of birth gets an empty field, so a recycled row shows no other
        // client's date.
        if (!details.getDob().equals("")) {
            holder.dob.setText(DateFormatterHelper.getShortPrettyDOBFormatFromDate(DateFormatterHelper.getDOB(details.getDob())));
        } else {
            holder.dob.setText("");
        }
    }


    /*
        Find substring inside of a full text, bold that substring and
        return a string with the substring emboldened.
     */
    private Spanned boldPartOfText(String fullString, String boldPart) {
        // Both strings are lowercased only to find the match; the substrings that are shown are
        // cut from the original name, so its case is kept.
        String fullStringLower = fullString.toLowerCase(Locale.getDefault());
        String boldPartLower = boldPart.toLowerCase(Locale.getDefault());

        // For example, the name "Test Client" with the search "CLI" matches at index 5, so the row
        // shows "Test " followed by a bold "Cli" and then "ent".
        int startIndex = fullStringLower.indexOf(boldPartLower);
        if (startIndex != -1) {
            // escape the name parts so only the added <strong> tags are parsed as markup
            String resultString = TextUtils.htmlEncode(fullString.substring(0, startIndex)) + "<strong>" +
                    TextUtils.htmlEncode(fullString.substring(startIndex,  boldPart.length() + startIndex)) + "</strong>"
                    + TextUtils.htmlEncode(fullString.substring(boldPart.length()+startIndex, fullString.length()));

            return Html.fromHtml(resultString);
        } else {
            // When there is no match, the whole name is shown unbolded, still escaped.
            return Html.fromHtml(TextUtils.htmlEncode(fullString));
        }
    }
}
