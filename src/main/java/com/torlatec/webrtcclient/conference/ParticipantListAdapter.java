/*
 * Draws the meeting's participant list, one row per SDK Participant, and turns taps on a row into
 * SDK calls that mute or unmute, change role, disconnect or admit that participant. hostMode,
 * fixed at construction, decides whether the mute and host icons react to taps and which view type
 * a row gets. The adapter keeps the caller's list by reference and draws the list as it stands
 * whenever Android asks for a row.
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

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.pelmenix.webrtcsdk.Participant;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;

import java.util.ArrayList;

public class ParticipantListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept by reference; getCount and getView read the current size on each call.
     */
    private ArrayList<Participant> participants;
    private boolean hostMode=false;
    private CCIWebRTCSdk sdk;
    public ParticipantListAdapter(Context context, ArrayList<Participant> participants, boolean hostMode)
    {
        this.context=context;
        this.participants=participants;
        this.hostMode=hostMode;
        // The SDK is fetched once here and used by every click handler.
        this.sdk= MyApplication.getInstance().getSdk();
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    @Override
    public Object getItem(int i) {
        return participants.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Non-host rows are type 2; in host mode a waiting_room participant is type 0 and any
        // other, including a null entry, is type 1.
        int type;
        if(!this.hostMode)
            type=2;
        else {
            Participant p = participants.get(position);
            if (p == null)
                type = 1;
            else {
                if ("waiting_room".equalsIgnoreCase(p.serviceType)) {
                    type = 0;
                } else
                    type = 1;
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must be the highest type above, 2, plus one.
        return 3;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(i>=this.participants.size())
            return  null;

        final Participant participant = this.participants.get(i);
        if (view == null) {
            // Every type inflates the same layout, without a parent.
            view = LayoutInflater.from(this.context).inflate(R.layout.video_participantlist_item, null);
        }


        TextView nameText=view.findViewById(R.id.participant_name_text);
        // Falls back to the uri when displayName is empty by AppHelper.isNullOrEmpty. A leading "sip:"
        // is then cut off, e.g. "sip:abc" becomes "abc".
        String name=participant.uri;
        if(!AppHelper.isNullOrEmpty(participant.displayName))
        {
            name=participant.displayName;

        }
        if(name.startsWith("sip:"))
        {
            name=name.substring(4);
        }

        // The local user is found by matching the SDK's own UUID, and that row shows the str_you
        // text followed by the name in parentheses.
        if(MyApplication.getInstance().getSdk().getUUID().equals(participant.uuid))

        {
            nameText.setText(context.getResources().getString(R.string.str_you)+"("+name+")");
        }
        else
            nameText.setText(name);
        final ImageView muteImage=view.findViewById(R.id.participant_mute_image);
        // The click handler acts on the mute state from binding and flips it on each tap. The icon
        // flips at once, without waiting for the SDK to report the change.
        final boolean[] muted = {participant.isMuted};
        if(muted[0])
        {
            // A muted participant shows jy_open and an unmuted one jy, matching the icons the
            // click handler sets.
            muteImage.setImageResource(R.drawable.jy_open);
        }
        else
            muteImage.setImageResource(R.drawable.jy);

        muteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(muted[0])
                {
                    sdk.unmuteParticipant(participant);
                    muteImage.setImageResource(R.drawable.jy);
                }
                else
                {
                    sdk.muteParticipant(participant);
                    muteImage.setImageResource(R.drawable.jy_open);
                }
                muted[0] = !muted[0];
            }
        });
        // Must follow setOnClickListener, which makes a view clickable again; in the other order
        // non-host users could still tap the icon.
        if(!hostMode)
            muteImage.setClickable(false);
        TextView connectingText=view.findViewById(R.id.connecting_text);

        // Shows the connecting text only when serviceType is "connecting", ignoring case.
        if(participant.serviceType.equalsIgnoreCase("connecting"))
            connectingText.setVisibility(View.VISIBLE);
        else
            connectingText.setVisibility(View.GONE);
        final ImageView hostImage=view.findViewById(R.id.participant_host_image);
        if(participant.role.equalsIgnoreCase("chair"))
        {
            hostImage.setImageResource(R.drawable.icon_zcr_click);
        }
        else
            hostImage.setImageResource(R.drawable.icon_zcr);
        // Reads the role at the moment of the tap rather than keeping a local copy, sets the icon
        // at once and asks the SDK for the opposite role: "guest" for a chair, "chair" for anyone
        // else.
        hostImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(participant.role.equalsIgnoreCase("chair"))
                {
                    hostImage.setImageResource(R.drawable.icon_zcr);
                    sdk.setParticipantRole(participant,"guest");
                }
                else
                {
                    hostImage.setImageResource(R.drawable.icon_zcr_click);
                    sdk.setParticipantRole(participant,"chair");
                }

            }
        });
        // Same ordering rule as for the mute icon.
        if(!hostMode)
            hostImage.setClickable(false);
        ImageView shareImage=view.findViewById(R.id.participant_share_image);
        if(participant.isPresenting)
            shareImage.setVisibility(View.VISIBLE);
        else
            shareImage.setVisibility(View.GONE);
        ImageView statusImage=view.findViewById(R.id.participant_status_image);
        // The status image appears only while vad is above 0.
        if(participant.vad>0)
            statusImage.setVisibility(View.VISIBLE);
        else
            statusImage.setVisibility(View.GONE);

        TextView mainText=view.findViewById(R.id.main_text);
        // A spotlight of 0 hides the main text; any other value shows it.
        if(participant.spotlight == 0)
        {
            mainText.setVisibility(View.GONE);
        }
        else
        {
            mainText.setVisibility(View.VISIBLE);
        }

        TextView hostText=view.findViewById(R.id.host_text);
        if(participant.role.equalsIgnoreCase("chair"))
        {
            hostText.setVisibility(View.VISIBLE);
        }
        else
        {
            hostText.setVisibility(View.GONE);
        }
        RelativeLayout imageLayout=view.findViewById(R.id.image_relative);
        RelativeLayout slideLayout=view.findViewById(R.id.slide_relative);
        // Waiting-room rows swap the image layout for the slide layout; other rows show the
        // reverse.
        if(participant.serviceType.equalsIgnoreCase("waiting_room"))
        {
            imageLayout.setVisibility(View.GONE);
            slideLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            imageLayout.setVisibility(View.VISIBLE);
            slideLayout.setVisibility(View.GONE);
        }
        TextView hangupText=view.findViewById(R.id.hangup_text);
        TextView allowText=view.findViewById(R.id.allow_text);
        hangupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The redraw reuses the same list, so the row changes only once the list itself is
                // updated.
                sdk.disconnectParticipant(participant);
                ParticipantListAdapter.this.notifyDataSetChanged();
            }
        });
        allowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like hangup, this asks the SDK to act and redraws without editing the list.
                sdk.unlockParticipant(participant);
                ParticipantListAdapter.this.notifyDataSetChanged();
            }
        });

        return view;
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
