package com.zalrebex.project.screens.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;

/**
 * A member row of a group message's status info: avatar, name and the time of the status.
 */
public class MsgStatusInfoViewHolder extends RecyclerView.ViewHolder {
    private final ImageView avatar;
    private final TextView userName;
    private final TextView date;

    public MsgStatusInfoViewHolder(View v) {
        super(v);
        avatar = v.findViewById(R.id.avatar_icon);
        userName = v.findViewById(R.id.user_name);
        date = v.findViewById(R.id.date);
    }

    public ImageView getAvatar() {
        return avatar;
    }

    public void setUserName(String name) {
        userName.setText(name);
    }

    public void setDate(String dateText) {
        date.setText(dateText);
    }
}
