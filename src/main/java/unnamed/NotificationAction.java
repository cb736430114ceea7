/*
 * Parcelable description of a notification: title, text, icon, priority, flags, an optional tap
 * PendingIntent and a list of action items. Unset fields keep upload-style defaults.
 * getPendingIntent supplies a fallback broadcast intent when none was set, and apply copies the
 * action items onto a NotificationBuilder. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so adding or reordering a field means changing both together.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificationAction implements Parcelable {
    public String text;
    public String title = "File Upload";
    public boolean silent = false;
    public int iconRes = android.R.drawable.ic_menu_upload;
    public Bitmap iconBitmap = null;
    public int priority = 0;
    public PendingIntent pendingIntent = null;
    public boolean ongoing = false;
    /**
     * The capacity of 3 is only the initial size; more items can be added.
     */
    public ArrayList<ActionItem> actions = new ArrayList<>(3);
    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor and create typed
     * arrays of them.
     */
    public static final Parcelable.Creator<NotificationAction> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new NotificationAction(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new NotificationAction[i];
        }
    };

    public NotificationAction() {
    }

    public NotificationAction(Parcel parcel) {
        this.title = parcel.readString();
        this.text = parcel.readString();
        // Each boolean travels as one byte, and any non-zero byte reads back as true.
        this.silent = parcel.readByte() != 0;
        this.ongoing = parcel.readByte() != 0;
        this.iconBitmap = parcel.readParcelable(Bitmap.class.getClassLoader());
        this.iconRes = parcel.readInt();
        this.priority = parcel.readInt();
        this.pendingIntent = parcel.readParcelable(PendingIntent.class.getClassLoader());
        // A list that was written as null comes back as null here, which is why apply checks
        // actions for null.
        this.actions = parcel.createTypedArrayList(ActionItem.CREATOR);
    }

    public final PendingIntent getPendingIntent(Context context) {
        // Without its own intent, an immutable broadcast of an Intent limited to this app's
        // package, with request code 0, is used.
        // FLAG_UPDATE_CURRENT means repeated calls share and update one PendingIntent.
        return pendingIntent == null ? PendingIntent.getBroadcast(context, 0, new Intent().setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : pendingIntent;
    }

    public final void apply(NotificationBuilder builder) {
        // A null or empty action list adds nothing to the builder.
        if (this.actions != null && !this.actions.isEmpty()) {
            Iterator iterator = this.actions.iterator();
            while (iterator.hasNext()) {
                ActionItem action = (ActionItem) iterator.next();
                // An icon id of 0 means no icon, so null is passed instead of an IconCompat. The
                // title goes through NotificationBuilder.limitLength before use.
                builder.addAction(new NotificationActionCompat(action.icon == 0 ? null : IconCompat.a(null, "", action.icon), NotificationBuilder.limitLength(action.title), action.intent, new Bundle(), null, null, true, 0, true, false));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int parcelableFlags) {
        // The write order must mirror the Parcel constructor field for field.
        parcel.writeString(this.title);
        parcel.writeString(this.text);
        parcel.writeByte((byte) (this.silent ? 1 : 0));
        parcel.writeByte((byte) (this.ongoing ? 1 : 0));
        parcel.writeParcelable(this.iconBitmap, parcelableFlags);
        parcel.writeInt(this.iconRes);
        parcel.writeInt(this.priority);
        parcel.writeParcelable(this.pendingIntent, parcelableFlags);
        parcel.writeTypedList(this.actions);
    }
}
