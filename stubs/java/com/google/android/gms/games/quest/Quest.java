/*
 * Stand-in for Google Play games services (a sign-in service, not rebuilt): a quest of the player with its current
 * milestone, as the quests activity returns it (extra "quest") and the service reports it completed.
 */
package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

public class Quest implements Parcelable {
    public static final class Milestone {
        private final String milestoneId;

        Milestone(String milestoneId) {
            this.milestoneId = milestoneId;
        }

        public String getMilestoneId() {
            return milestoneId;
        }
    }

    public static final Creator<Quest> CREATOR = new Creator<Quest>() {
        @Override
        public Quest createFromParcel(Parcel in) {
            return new Quest(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Quest[] newArray(int size) {
            return new Quest[size];
        }
    };

    private final String questId;
    private final Milestone milestone;
    private final int state;

    public Quest(String questId, String milestoneId, int state) {
        this.questId = questId;
        this.milestone = new Milestone(milestoneId);
        this.state = state;
    }

    public String getQuestId() {
        return questId;
    }

    public Milestone getCurrentMilestone() {
        return milestone;
    }

    public int getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(questId);
        out.writeString(milestone.getMilestoneId());
        out.writeInt(state);
    }
}
