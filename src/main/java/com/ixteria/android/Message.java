/*
 * Holds one chat message and flattens it into a Parcel so it can travel inside an Intent or
 * Bundle. writeToParcel and the Parcel constructor must handle the same five fields in the same
 * order: three strings, the send time as epoch milliseconds, then the read flag as one byte.
 */
package com.ixteria.android;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

/**
 * One chat message. "to" holds the match id and "from" the sender; read marks whether the
 * receiving side has seen it.
 */
public class Message implements Parcelable {
    public String body;
    public String to;
    public String from;
    public DateTime sentAt;
    public boolean read;

    public Message(String _body, String _to, String _from, DateTime _sentAt, boolean _read) {
        body = _body;
        to = _to;
        from = _from;
        sentAt = _sentAt;
        read = _read;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected Message(Parcel in) {
        body = in.readString();
        to = in.readString();
        from = in.readString();
        long millis = in.readLong();
        // A null send time is written as -1, so any negative value reads back as null. A send time
        // before 1970 also has negative milliseconds, so it reads back as null too.
        sentAt = millis < 0 ? null : new DateTime(millis);
        // true is written as 1 and false as 0; any non-zero byte reads as true.
        read = in.readByte() != 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(body);
        dest.writeString(to);
        dest.writeString(from);
        dest.writeLong(sentAt == null ? -1 : sentAt.getMillis());
        dest.writeByte((byte) (read ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
