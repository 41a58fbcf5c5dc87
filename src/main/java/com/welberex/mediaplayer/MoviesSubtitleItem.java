/*
 * Immutable subtitle record. Its fields are package-private so MoviePlayerActivity reads them
 * directly, and it is Parcelable so a list of items can travel in an intent extra.
 */
package com.welberex.mediaplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subtitle of a movie: its text, shown from startTime until endTime (milliseconds of the movie).
 * The engine makes the list that GameView.PlayMovieFromPack hands to MoviePlayerActivity.
 */
public class MoviesSubtitleItem implements Parcelable {
	final int mStartTime;
	final int mEndTime;
	final String mText;

	public MoviesSubtitleItem(int startTime, int endTime, String text) {
		mStartTime = startTime;
		mEndTime = endTime;
		mText = text;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mStartTime);
		dest.writeInt(mEndTime);
		dest.writeString(mText);
	}

	public static final Parcelable.Creator<MoviesSubtitleItem> CREATOR = new Parcelable.Creator<MoviesSubtitleItem>() {
		public MoviesSubtitleItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the order in which
			// writeToParcel wrote the fields: start, end, then text.
			return new MoviesSubtitleItem(in.readInt(), in.readInt(), in.readString());
		}

		public MoviesSubtitleItem[] newArray(int size) {
			return new MoviesSubtitleItem[size];
		}
	};
}
