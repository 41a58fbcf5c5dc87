/*
 * Stand-in for Google Play games services (a sign-in service, not rebuilt): hears of completed quests.
 */
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {
    void onQuestCompleted(Quest quest);
}
