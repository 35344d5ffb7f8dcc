/*
 * Static helpers for the dialer: contact name and photo lookups through the contacts provider, the
 * ongoing status notification, Base64 bitmap encoding, and text formatting of balances, call
 * durations and coloured strings. The methods are independent and keep no shared state; each takes
 * a Context or plain values from its caller.
 */
package com.welrarel.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.widget.RemoteViews;

import com.welrarel.androiddialer.AccountPreference;
import com.welrarel.bdcall.R;
import com.welrarel.bdcall.SplashScreen;
import com.welrarel.data.ContactInfo;
import com.welrarel.data.ContactPhoto;
import com.welrarel.auth.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("InlinedApi")
public class Methods {

    /**
     * Colours the whole text with one foreground span. hex must be a form Color.parseColor
     * accepts, otherwise it throws IllegalArgumentException.
     */
    public static SpannableString colorText(String text, String hex) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor(hex)), 0,
                text.length(), 0);
        return spannable;
    }

    /**
     * Looks up the display name and phone type for a number, returning "Unknown" and "-1" when no
     * contact row matches. The number is always copied to the result as given.
     */
    public static ContactInfo lookupContact(Context context, String number) {
        String name = "Unknown";
        String type = "-1";
        // Legacy Contacts provider is used when ContactsContract is not available.
        Uri contentUri = Contacts.Phones.CONTENT_FILTER_URL;
        String[] projection = new String[] { Contacts.People.NAME };
        // ContactsContract.PhoneLookup is reached by reflection, so on platforms without it the
        // legacy Contacts filter URI and the name-only projection are kept. The field is static,
        // so the argument passed to get is ignored.
        try {
            Class<?> cls = Class.forName("android.provider.ContactsContract$PhoneLookup");
            Field contentUriField = cls.getField("CONTENT_FILTER_URI");
            contentUri = (Uri) contentUriField.get(contentUri);
            projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.TYPE };
        } catch (Exception eTemp) {
        }
        // The number is URI-encoded so characters such as '+' or '#' survive as one path segment
        // of the filter URI.
        Uri lookupUri = Uri.withAppendedPath(contentUri, Uri.encode(number));
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver
                .query(lookupUri, projection, null, null, null);
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
            type = cursor.getString(1);
        }
        cursor.close();

        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setName(name);
        contactInfo.setNumber(number);
        contactInfo.setType(type);
        return contactInfo;
    }

    /**
     * Posts or replaces the single ongoing status notification, built from a custom layout. The
     * top line shows the account label and the second line shows detail, coloured by connection
     * state; tapping it launches SplashScreen as the app's main entry.
     */
    public static void showStatusNotification(Context context, String detail,
            String tempText) {
        if (context != null) {
            RemoteViews contentView = new RemoteViews(context.getPackageName(),
                    R.layout.notification_layout);

            Intent notificationIntent = new Intent();
            notificationIntent.setClass(context, SplashScreen.class);
            notificationIntent.setAction("android.intent.action.MAIN");
            notificationIntent
                    .addCategory("android.intent.category.LAUNCHER");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            SpannableStringBuilder accountString = new SpannableStringBuilder();
            try {
                // Account id "3317" gets a fixed two-colour label, and any other account shows the
                // account from ResponseParser. A failure in either lookup leaves the label empty.
                if (AccountPreference.getAccountId(context).equals("3317"))
                    accountString.append(TextUtils.concat(
                            StringUtils.colorize("acme", Color.parseColor("#0054A5")),
                            StringUtils.colorize("phone", Color.parseColor("#00ADEE"))));
                else
                    accountString.append(ResponseParser.getInstance()
                            .getAccount());
            } catch (Exception e1) {
            }
            // tempText is appended to the account label, in grey, only for Connected, Incoming
            // call and Missed call. It is then overwritten, so the status line always shows the
            // detail with a leading space.
            if (detail != null
                    && (detail.equals("Connected")
                            || detail.equals("Incoming call") || detail
                                .equals("Missed call"))) {
                accountString.append(StringUtils.colorize(tempText,
                        Color.parseColor("#474747")));
            }
            tempText = " " + detail;
            contentView.setTextViewText(R.id.acc_text, accountString);
            contentView.setTextViewText(R.id.status_text, tempText);
            // Registered and Connected are coloured green, or blue for account "3317".
            // Unregistered is red, and any other detail keeps the layout's colour.
            if (detail != null
                    && (detail.equals("Registered") || detail
                            .equals("Connected")))
            {
                if (AccountPreference.getAccountId(context).equals("3317"))
                    contentView.setTextColor(R.id.status_text,
                            Color.parseColor("#004798"));
                else
                    contentView.setTextColor(R.id.status_text,
                            Color.parseColor("#619145"));
            } else if (detail != null && detail.equals("Unregistered")) {
                contentView.setTextColor(R.id.status_text, Color.RED);
            }
            NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.welrarel_icon);
            nb.setContentIntent(pendingIntent);

            Notification notification = nb.build();
            // FLAG_ONGOING_EVENT keeps the user from clearing the notification, and the fixed id
            // 215 makes each call replace the previous one instead of adding another.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.contentView = contentView;
            nm.notify(215, notification);
        }

    }

    /**
     * Cancels every notification this app has posted, including the status notification. A null
     * context or a failure is ignored.
     */
    public static void cancelNotifications(Context context) {
        if (context != null) {
            try {
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null for a null number. Otherwise it always returns a ContactPhoto with a bitmap, a
     * name ("Unknown" when no contact matches) and the number.
     */
    public static ContactPhoto loadContactPhoto(String number,
            Context context, boolean isInCall) {
        ContactPhoto contactPhoto = null;
        Bitmap photoBitmap = null;
        String name = null;
        if (number != null) {
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            contactPhoto = new ContactPhoto();
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(uri, new String[] {
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null,
                    null);
            Uri contactUri = null;
            // The matched contact's id is turned into a Contacts content URI, which the photo
            // stream lookup below needs.
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor
                        .getColumnIndex(ContactsContract.PhoneLookup._ID));
                contactUri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, id);
                name = cursor
                        .getString(cursor
                                .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            } else {
                // With no matching contact, a placeholder is chosen: the caller image during a
                // call, the default contact image otherwise.
                if (isInCall)
                    photoBitmap = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.caller);
                else
                    photoBitmap = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.default_contact);
            }
            if (contactUri != null) {
                // From Ice Cream Sandwich on, the overload with a high-resolution flag is used,
                // asking for the larger photo when isInCall is true; older platforms only offer
                // the thumbnail.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                            contactUri, isInCall);
                    if (photoStream != null) {
                        // markPhotoFound is set only when the contact has a stored photo, so
                        // callers can tell a real photo from a placeholder.
                        contactPhoto.markPhotoFound();
                        photoBitmap = BitmapFactory.decodeStream(photoStream);
                        try {
                            photoStream.close();
                        } catch (IOException e) {
                        }
                    }
                } else {
                    InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                            contactUri);
                    if (photoStream != null) {
                        contactPhoto.markPhotoFound();
                        photoBitmap = BitmapFactory.decodeStream(photoStream);
                        try {
                            photoStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                if (isInCall)
                    photoBitmap = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.caller);
                else
                    photoBitmap = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.default_contact);
            }
            // Decoding a stored photo can yield null, so the placeholder is applied again here.
            if (photoBitmap == null) {
                if (isInCall)
                    photoBitmap = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.caller);
                else
                    photoBitmap = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.default_contact);
            }
            if (name == null)
                name = "Unknown";
            contactPhoto.setPhoto(photoBitmap);
            contactPhoto.setName(name);
            contactPhoto.setNumber(number);
            cursor.close();
        }
        return contactPhoto;
    }

    /**
     * Compresses to JPEG at quality 100, then encodes as Base64 with default flags, which inserts
     * line breaks; decodeBitmap reverses this.
     */
    public static String encodeBitmap(Bitmap receivedBitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        receivedBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encoded;
    }

    public static Bitmap decodeBitmap(String encoded) {

        // Base64.decode throws IllegalArgumentException on bad Base64 input, and BitmapFactory
        // returns null when the decoded bytes are not an image.
        byte[] byteArray = Base64.decode(encoded, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0,
                byteArray.length);
        return bmp;
    }

    /**
     * Returns the application's label from the package manager, or "(unknown)" if its own package
     * cannot be found.
     */
    public static String getAppName(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = (String) (ai != null ? pm
                .getApplicationLabel(ai) : "(unknown)");
        return applicationName;
    }

    /**
     * The amount of a balance answer in US dollars ("*Balance|12.50#" -> "$12.50"), -$1.00 when
     * it has none.
     */
    public static String formatBalance(String response) {
        // USD with Locale.US gives a dollar sign and two decimals, so 12.5 formats as $12.50.
        Currency cd = Currency.getInstance("USD");
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
        nf.setCurrency(cd);
        double amount = -1;
        // The first run of digits and dots in the response is taken as the amount. A run with more
        // than one dot, such as "1.2.3", makes parseDouble throw NumberFormatException to the
        // caller.
        Pattern r = Pattern.compile("(?!=\\d\\.\\d\\.)([\\d.]+)");
        Matcher m = r.matcher(response);
        if (m.find()) {
            amount = Double.parseDouble(m.group(1));
        }
        return nf.format(amount);
    }

    /**
     * length is a duration in milliseconds, and the fractional second is dropped. For 3723000,
     * 3723 seconds gives hours 1, minutes 2 and secs 3, so the result is "01:02:03". 59000 gives
     * "00:59", because the hour part is left out when it is zero. A non-numeric length throws
     * NumberFormatException.
     */
    public static CharSequence formatDuration(String length) {
        String callDuration = "";
        long seconds = (long) (Long.parseLong(length) / 1000.0);

        DecimalFormat inputFormatter = new DecimalFormat("00");
        int hours = (int) (seconds / 3600);
        int minutes = (int) ((seconds - (hours * 60 * 60)) / 60);
        int secs = (int) (seconds % 60);

        if (hours > 0)
            callDuration += inputFormatter.format(hours) + ":";

        if (minutes > 0)
            callDuration += inputFormatter.format(minutes) + ":";
        else
            callDuration += "00:";

        if (secs == 0)
            callDuration += "00";
        else
            callDuration += inputFormatter.format(secs);

        return callDuration;
    }
}
