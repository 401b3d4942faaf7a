/*
 * Binds each ConferenceMember in the list it is given to a row of item_mc_member, turning the
 * member's state string, call type, mute, quality, guest and speaker values into icons, labels,
 * colors and visibility. The constructor keeps the caller's list itself rather than a copy, so
 * getCount, getItem and getView always read its current contents. Rows are reused through a
 * MemberViewHolder stored as the view's tag, so getView sets every varying view on each call; a
 * branch that left a view untouched would show the previous member's value.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AvatarColors;
import com.torlatec.webrtcclient.ui.CircleImageView;

import java.util.ArrayList;

/**
 * 会议成员列表适配器
 */
class MemberListAdapter extends BaseAdapter {
    private Context context = null;
    private ArrayList<ConferenceMember> members = new ArrayList<ConferenceMember>();

    public MemberListAdapter(Context context, ArrayList<ConferenceMember> members) {
        super();
        this.context = context;
        // The caller's own list is stored, so changes the owner makes to it show up after the
        // adapter is told to refresh.
        this.members = members;
    }

    @Override
    public int getCount() {
        return this.members.size();
    }

    @Override
    public Object getItem(int position) {
        return this.members.get(position);
    }

    @Override
    public long getItemId(int position) {
       return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;

        final ConferenceMember item = this.members.get(position);
        // Views are inflated and looked up only for a fresh row; a recycled row brings its holder
        // back through the tag set below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_mc_member, null);
            holder = new MemberViewHolder();
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.mc_member_name_text);
            holder.headText = (TextView) convertView
                    .findViewById(R.id.mc_member_head_text);
            holder.headImage = (CircleImageView) convertView
                    .findViewById(R.id.mc_member_head_image);
            holder.stateText = (TextView) convertView
                    .findViewById(R.id.state_text);
            holder.stateView = convertView.findViewById(R.id.state_view);
            holder.callStateImage = convertView.findViewById(R.id.call_state_image);
            holder.silentStateImage = convertView.findViewById(R.id.silent_state_image);
            holder.connectQualityText = convertView.findViewById(R.id.connect_quality_text);
            holder.hostText = convertView.findViewById(R.id.mc_host_text);
            holder.speakerText = convertView.findViewById(R.id.mc_speaker_text);
            holder.membersLayout = convertView.findViewById(R.id.members_relative);
            holder.stateTextAgain = convertView.findViewById(R.id.state_text);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        // The avatar background is reassigned on every bind from AvatarColors.pickRandomColor(),
        // so it is not tied to the member.
        holder.headImage.setBackgroundResource(AvatarColors.pickRandomColor());
        String name = item.getName();
        // Avatar text is the last two characters of the name, e.g. "Alice Lee" gives "ee"; names
        // of zero or one characters are shown whole.
        if (name.length() >= 2) {
            name = name.substring(name.length() - 2);

        }
        holder.headText.setText(name);
        holder.nameText.setText(item.getName());
        // Call icon: connected and disconnected members show outgoing when the call type is
        // "appoint" and incoming otherwise, connecting shows calling, and any other state,
        // including the empty default, shows failed.
        String callType = item.getState();
        if ("connected".equals(callType) || "disconnected".equals(callType)) {
            if ("appoint".equals(item.getCallType())) {
                holder.callStateImage.setImageResource(R.drawable.phone_out);
            } else {
                holder.callStateImage.setImageResource(R.drawable.phone_in);
            }

        } else if ("connecting".equals(callType)) {
            holder.callStateImage.setImageResource(R.drawable.calling);

        } else {
            holder.callStateImage.setImageResource(R.drawable.call_failed);

        }

        // The mute icon is shown only for connected or connecting members that are muted; unmuted
        // members in those states keep the icon's space with INVISIBLE, while all other states
        // drop it with GONE.
        if("connected".equals(item.getState())
                ||"connecting".equals(item.getState())){
            holder.silentStateImage.setVisibility(View.VISIBLE);
            if (item.isMuted()) {
                holder.silentStateImage.setImageResource(R.drawable.mute_state);
            } else {
                holder.silentStateImage.setImageResource(R.drawable.mute_grey_state);
                holder.silentStateImage.setVisibility(View.INVISIBLE);
            }
        }else{
            holder.silentStateImage.setVisibility(View.GONE);
        }

        // Only connected members get a quality label: 90 and up is high, 60 to 89 middle, anything
        // lower (including the default 0) low; e.g. 75 fails 90<=75, then passes 60<=75, so it
        // shows middle.
        if("connected".equals(item.getState())){
            holder.connectQualityText.setVisibility(View.VISIBLE);
            int quality =item.getQuality();
            if(90<=quality){
                holder.connectQualityText.setText(context.getResources().getString(R.string.str_connect_quality)+context.getResources().getString(R.string.str_connect_quality_high));
            }else if(60<=quality){
                holder.connectQualityText.setText(context.getResources().getString(R.string.str_connect_quality)+context.getResources().getString(R.string.str_connect_quality_middle));
            }else{
                holder.connectQualityText.setText(context.getResources().getString(R.string.str_connect_quality)+context.getResources().getString(R.string.str_connect_quality_low));
            }
        }else{
            holder.connectQualityText.setVisibility(View.GONE);
        }
        // State text and color; any state outside the three known strings is shown as call failed
        // in the same color as calling.
        if("connected".equals(item.getState())){
            holder.stateText.setText(context.getResources().getString(R.string.str_online));
            holder.stateText.setTextColor(context.getResources().getColor(R.color.textblack));

        }else if("disconnected".equals(item.getState())){
            holder.stateText.setText(context.getResources().getString(R.string.str_offline));
            holder.stateText.setTextColor(context.getResources().getColor(R.color.ccitextgray9));

        } else if("connecting".equals(item.getState())){
            holder.stateText.setText(context.getResources().getString(R.string.str_calling));
            holder.stateText.setTextColor(context.getResources().getColor(R.color.cci_ff4824));
        }else{
            holder.stateText.setText(context.getResources().getString(R.string.str_callfail));
            holder.stateText.setTextColor(context.getResources().getColor(R.color.cci_ff4824));
        }

        // Disconnected rows get a light gray background and all others white; both branches must
        // set it because a reused row may still carry the other color.
        if("disconnected".equals(item.getState())){
            holder.membersLayout.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
        }else{
            holder.membersLayout.setBackgroundColor(context.getResources().getColor(R.color.cciwhite));
        }

        // The host badge needs a member whose guest flag is false and who is connected.
        if(!item.isGuest()&&"connected".equals(item.getState())){
            holder.hostText.setVisibility(View.VISIBLE);
        }else{
            holder.hostText.setVisibility(View.GONE);
        }

        // The speaker badge needs both the speaker flag and a connected state.
        if(item.isSpeaker()&&"connected".equals(item.getState())){
            holder.speakerText.setVisibility(View.VISIBLE);
        }else{
            holder.speakerText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private static class MemberViewHolder {
        TextView nameText;
        TextView headText;
        CircleImageView headImage;
        TextView stateText;
        View stateView;
        ImageView callStateImage;
        TextView connectQualityText;
        ImageView silentStateImage;
        TextView hostText;
        TextView speakerText;
        RelativeLayout membersLayout;
        TextView stateTextAgain;
    }
}
