package vive.wave.vr.oem.notification.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification posted to the notification service: key, title and text, its type, the posting
 * package and flags.
 */
public class NotificationItem implements Parcelable {
    public String key;
    public String title;
    public String content;
    public int type;
    public String pkg;
    public int flags;

    public NotificationItem(String key, String title, String content, int type, String pkg, int flags) {
        this.key = key;
        this.title = title;
        this.content = content;
        this.type = type;
        this.pkg = pkg;
        this.flags = flags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeInt(type);
        dest.writeString(pkg);
        dest.writeInt(this.flags);
    }

    public static final Parcelable.Creator<NotificationItem> CREATOR = new Parcelable.Creator<NotificationItem>() {
        @Override
        public NotificationItem createFromParcel(Parcel in) {
            return new NotificationItem(in.readString(), in.readString(), in.readString(), in.readInt(),
                    in.readString(), in.readInt());
        }

        @Override
        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };
}
