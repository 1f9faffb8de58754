/*
 * Persists protobuf nano messages (actions, content containers, notifications and a single default
 * content container) as separate files in the app's private files directory. Each file is named by
 * a type prefix plus the message id. Store methods serialize with the message's toByteArray and
 * share storeFile, which replaces any file of the same name. Load methods read the whole file and
 * parseFrom it, and pass on any IOException, for example when nothing was stored under that id.
 * The filename helpers and the two filters keep the naming scheme in one place, so listing and
 * clearing match what the store methods write.
 */
package com.galvolin.sdk.config.datastore;

import android.content.Context;
import android.support.annotation.NonNull;

import com.galvolin.protobuf.config.action.nano.ActionFactory;
import com.galvolin.protobuf.config.action.nano.ContentContainerFactory;
import com.galvolin.protobuf.config.action.nano.NotificationFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ActionDatastore {
    /**
     * Ids are appended to these prefixes verbatim, so an action with id "42" lives in
     * ".action-42".
     */
    private static final String sActionFilePrefix               =   ".action-";
    private static final String sContentContainerFilePrefix     =   ".cc-";
    /**
     * This name carries no id, so there is one default container and storing another replaces it.
     */
    private static final String sDefaultContentContainerFileName=   ".defcc";
    private static final String sNotificationFilePrefix         =   ".notif-";

    public static void clear(@NonNull Context context) {
        // Only names accepted by sFilterAll are deleted, so other files the app keeps in the same
        // directory are left alone.
        String[] files = context.getFilesDir().list(sFilterAll);
        File file;

        for (String fileName : files) {
            file = context.getFileStreamPath(fileName);
            file.delete();
        }
    }

    @NonNull
    public static List<String> getActionsIds(@NonNull Context context) {
        List<String> result = new ArrayList<String>();
        // Names come back in whatever order File.list gives, so callers must not rely on any
        // ordering.
        String[] files = context.getFilesDir().list(sFilterActions);
        // Removing the prefix recovers the id used at store time: ".action-42" minus its 8 prefix
        // characters gives "42".
        int prefixLength = sActionFilePrefix.length();

        for (String file : files) {
            result.add(file.substring(prefixLength));
        }

        return result;
    }

    @NonNull
    public static ActionFactory.Action loadAction(@NonNull Context context, @NonNull String id) throws IOException {
        String filename = getActionFilename(id);
        // openFileInput throws FileNotFoundException, which is an IOException, when no action with
        // this id has been stored.
        FileInputStream fis = context.openFileInput(filename);

        byte[] bytes = IOUtils.toByteArray(fis);
        fis.close();

        return ActionFactory.Action.parseFrom(bytes);
    }

    @NonNull
    public static ContentContainerFactory.ContentContainer loadContentContainer(@NonNull Context context, @NonNull String id) throws IOException {
        String fileName = getContentContainerFilename(id);
        FileInputStream fis = context.openFileInput(fileName);

        byte[] bytes = IOUtils.toByteArray(fis);
        fis.close();

        return ContentContainerFactory.ContentContainer.parseFrom(bytes);
    }

    public static ContentContainerFactory.ContentContainer loadDefaultContentContainer(@NonNull Context context) throws IOException {
        String filename = getDefaultContainerFilename();
        FileInputStream fileInputStream = context.openFileInput(filename);
        byte[] bytes = IOUtils.toByteArray(fileInputStream);
        fileInputStream.close();

        return ContentContainerFactory.ContentContainer.parseFrom(bytes);
    }

    @NonNull
    public static NotificationFactory.Notification loadNotification(@NonNull Context context,
                                                                    @NonNull String id) throws IOException {
        String fileName = getNotificationFilename(id);
        FileInputStream fis = context.openFileInput(fileName);

        byte[] bytes = IOUtils.toByteArray(fis);
        fis.close();

        return NotificationFactory.Notification.parseFrom(bytes);
    }

    public static void storeAction(@NonNull Context context, @NonNull ActionFactory.Action action) throws IOException {
        // action.id becomes the filename suffix, so storing two actions with the same id keeps
        // only the later one.
        storeFile(context, getActionFilename(action.id), ActionFactory.Action.toByteArray(action));
    }

    public static void storeContentContainer(@NonNull Context context, @NonNull ContentContainerFactory.ContentContainer contentContainer) throws IOException {
        storeFile(context, getContentContainerFilename(contentContainer.id), ContentContainerFactory.ContentContainer.toByteArray(contentContainer));
    }

    public static void storeDefaultContentContainer(@NonNull Context context, @NonNull ContentContainerFactory.ContentContainer contentContainer) throws IOException {
        storeFile(context, getDefaultContainerFilename(), ContentContainerFactory.ContentContainer.toByteArray(contentContainer));
    }

    public static void storeNotification(@NonNull Context context,
                                         @NonNull NotificationFactory.Notification notification) throws IOException {
        storeFile(context, getNotificationFilename(notification.id), NotificationFactory.Notification.toByteArray(notification));
    }

    private static void storeFile(@NonNull Context context, @NonNull String filename, @NonNull byte[] bytes) throws IOException {
        // MODE_PRIVATE truncates an existing file and keeps it private to this app; the finally
        // block closes the stream even when the write fails.
        FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
    }

    @NonNull
    private static String getActionFilename(@NonNull String id) {
        return sActionFilePrefix + id;
    }

    @NonNull
    private static String getContentContainerFilename(@NonNull String id) {
        return sContentContainerFilePrefix + id;
    }

    @NonNull
    private static String getDefaultContainerFilename() {return sDefaultContentContainerFileName;}

    @NonNull
    private static String getNotificationFilename(@NonNull String id) {
        return sNotificationFilePrefix + id;
    }

    private static final FilenameFilter sFilterAll = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            // Every prefix used by a store method must appear here, otherwise clear would leave
            // files of that type behind.
            return filename.startsWith(sActionFilePrefix) ||
                    filename.startsWith(sContentContainerFilePrefix) ||
                    filename.startsWith(sNotificationFilePrefix) ||
                    filename.startsWith(sDefaultContentContainerFileName);
        }
    };

    private static final FilenameFilter sFilterActions = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            return filename.startsWith(sActionFilePrefix);
        }
    };
}
