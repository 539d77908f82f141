/*
 * Checks two delete rules of the content provider directly through the ContentResolver, with no
 * activity involved. insert builds ContentValues from alternating key and value arguments and
 * returns the new row's id; reminder adds an active, non-repeating reminder to a given group;
 * count returns the number of rows a URI and where clause match. The first test shows that group 1
 * cannot be deleted and that deleting another group moves its reminders into group 1. The second
 * shows that deleting reminders, by id URI or by where clause, removes their notifications and no
 * others.
 */
package com.nordafen.utils.remindeer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.nordafen.utils.remindeer.database.DatabaseContract.Group;
import com.nordafen.utils.remindeer.database.DatabaseContract.Notification;
import com.nordafen.utils.remindeer.database.DatabaseContract.Remindeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The provider's rules: group 1 stays and takes a deleted group's reminders; a deleted reminder takes its notifications along. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderRulesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments come in key, value pairs and every value is stored as its string form, so 1 is
        // put as "1"; an odd count throws at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        // parseId reads the new id from the last path segment of the URI that insert returns.
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    private long reminder(long group) {
        // Only the columns the tests rely on are set; the group id is the part under test.
        return insert(Remindeer.URI_REMINDEER_CONTENT, "title", "r", "is_active", 1, "group_id", group, "start_date", 0, "repetition", 0);
    }

    private int count(Uri uri, String where) {
        try (Cursor c = resolver.query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void defaultGroupStaysAndTakesTheRemindersOfADeletedGroup() {
        // Deleting group 1 must throw IllegalArgumentException, so reaching fail means the delete
        // went through; the catch then checks that the row is still there.
        try {
            resolver.delete(ContentUris.withAppendedId(Group.URI_BASE_GROUP_ID_CONTENT, 1), null, null);
            fail("the default group was deleted");
        } catch (IllegalArgumentException expected) {
            assertEquals(1, count(Group.URI_GROUP_CONTENT, "_id = 1"));
        }
        long group = insert(Group.URI_GROUP_CONTENT, "title", "g", "is_enabled", 1);
        // moved sits in the new group and other is already in group 1; both should end up in group
        // 1.
        long moved = reminder(group), other = reminder(1);

        // The delete reports one row removed, the group itself, not its reminders.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(Group.URI_BASE_GROUP_ID_CONTENT, group), null, null));
        assertEquals(0, count(Group.URI_GROUP_CONTENT, "_id = " + group));
        // Both ids found in group 1 show that the moved reminder was reassigned rather than
        // deleted and that the other was left alone.
        assertEquals(2, count(Remindeer.URI_REMINDEER_CONTENT, "group_id = 1 AND _id IN (" + moved + "," + other + ")"));
    }

    @Test
    public void deletingRemindersRemovesTheirNotificationsOnly() {
        long one = reminder(1), two = reminder(1), three = reminder(1), kept = reminder(1);
        // Five notifications: one each for one, three and kept, and two for two, so one reminder
        // with several rows is covered too.
        for (long r : new long[]{one, two, two, three, kept})
            insert(Notification.URI_NOTIFICATION_CONTENT, "remindeer_id", r, "wake_time", 0);

        // Deletes by id URI.
        resolver.delete(ContentUris.withAppendedId(Remindeer.URI_BASE_REMINDEER_ID_CONTENT, one), null, null);
        // Deletes by where clause on the list URI; both paths must take the notifications along.
        resolver.delete(Remindeer.URI_REMINDEER_CONTENT, "_id IN (" + two + "," + three + ")", null);

        // Of the four reminders, only kept remains.
        assertEquals(1, count(Remindeer.URI_REMINDEER_CONTENT, null));
        assertEquals(1, count(Notification.URI_NOTIFICATION_CONTENT, "remindeer_id = " + kept));
        // Kept's notification is the only one left of the five.
        assertEquals(1, count(Notification.URI_NOTIFICATION_CONTENT, null));
    }
}
