/*
 * Persists the logged-in user as Gson JSON, and a list of downloaded filenames as a JSON array
 * string, in one private SharedPreferences file. initialize must run before getInstance returns
 * non-null, and later calls are ignored. Login state comes only from whether the stored user
 * string is non-empty. removeUser also deletes the downloaded files through VSDownloadManager,
 * which in turn clears the filename list here. Each download-list method re-reads and parses the
 * stored array, so the preference value is the only state, and parse errors are printed rather
 * than thrown.
 */
package com.allera.vsportoframework.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.allera.vsportoframework.AlleRaApplication;
import com.allera.vsportoframework.models.User;

import java.util.ArrayList;

import org.json.JSONArray;

public class VSCache {

    private static VSCache sInstance;

    private SharedPreferences mSharedPreferences;
    private Context mApplicationContext;

    /**
     * Key that setUser writes, getUser reads and isLoggedIn tests for emptiness.
     */
    private static String CACHED_USER_KEY = "CACHED_USER_KEY";
    private static String DOWNLOADED_FILES_KEY = "DOWNLOADED_FILES_KEY";

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new VSCache(context);
        }
    }

    public static VSCache getInstance() {
        return sInstance;
    }

    private VSCache(Context context){
        mApplicationContext = context;
        // The preferences file is named after the application's package constant and opened
        // private to this app.
        mSharedPreferences = mApplicationContext.getSharedPreferences(AlleRaApplication.PACKAGE_NAME , Context.MODE_PRIVATE);
    }

    public void setUser(User user) {
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(user);
        prefsEditor.putString(CACHED_USER_KEY, json);
        // commit writes synchronously, so an isLoggedIn call made right after sees the new value.
        prefsEditor.commit();
    }

    public User getUser() {
        Gson gson = new Gson();
        // With no stored user, the empty default is parsed, and Gson's fromJson returns null for
        // empty input.
        String json = mSharedPreferences.getString(CACHED_USER_KEY, "");
        return gson.fromJson(json, User.class);
    }

    public boolean isLoggedIn() {
        String json = mSharedPreferences.getString(CACHED_USER_KEY, "");

        if (json.isEmpty()) {
            return false;
        }else {
            return true;
        }
    }

    public void removeUser() {
        mSharedPreferences.edit().remove(CACHED_USER_KEY).commit();
        // Deleting the files also removes DOWNLOADED_FILES_KEY, through
        // VSDownloadManager.clearDownloads().
        VSDownloadManager.getInstance().clearDownloads();
    }

    public ArrayList<String> getDownloadedFiles() {
        ArrayList<String> downloadedFilenames = new ArrayList<>();

        try {
            // A missing key defaults to "[]", so a fresh install yields an empty list.
            JSONArray filenameJsonArray = new JSONArray(mSharedPreferences.getString(DOWNLOADED_FILES_KEY, "[]"));

            for (int i = 0; i < filenameJsonArray.length(); i++) {
                downloadedFilenames.add(filenameJsonArray.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return downloadedFilenames;
    }

    /**
     * Appends the name only if it is absent, which keeps the list free of duplicates. Returns true
     * when the name is added and false when it was already present; for example, adding "12.mp3"
     * twice returns true, then false.
     */
    public boolean addDownloadedFile(String newFilename) {
        boolean isFilenameFound = false;

        try {
            JSONArray filenameJsonArray = new JSONArray(mSharedPreferences.getString(DOWNLOADED_FILES_KEY, "[]"));

            for (int i = 0; i < filenameJsonArray.length(); i++) {
                if (filenameJsonArray.getString(i).equals(newFilename)) {
                    isFilenameFound = true;
                    break;
                }
            }

            if (!isFilenameFound) {
                filenameJsonArray.put(newFilename);
                mSharedPreferences.edit().putString(DOWNLOADED_FILES_KEY, filenameJsonArray.toString()).commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return !isFilenameFound;
    }

    /**
     * Matches exact names only, so "12.mp3" is not found when only "112.mp3" is recorded.
     */
    public boolean isDownloadOnDisk(String filename) {
        try {
            JSONArray filenameJsonArray = new JSONArray(mSharedPreferences.getString(DOWNLOADED_FILES_KEY, "[]"));

            for (int i = 0; i < filenameJsonArray.length(); i++) {
                if (filenameJsonArray.getString(i).equals(filename)) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void clearDownloads() {
        mSharedPreferences.edit().remove(DOWNLOADED_FILES_KEY).commit();
    }

    /**
     * Rebuilds the array without any entry equal to filename and writes it back. A name that is
     * not present leaves the contents the same, but the array is still rewritten.
     */
    public void clearDownloads(String filename) {
        try {
            JSONArray newJsonArray = new JSONArray();
            JSONArray filenameJsonArray = new JSONArray(mSharedPreferences.getString(DOWNLOADED_FILES_KEY, "[]"));

            for (int i = 0; i < filenameJsonArray.length(); i++) {
                if (!filenameJsonArray.getString(i).equals(filename)) {
                    newJsonArray.put(filenameJsonArray.getString(i));
                }
            }

            mSharedPreferences.edit().putString(DOWNLOADED_FILES_KEY, newJsonArray.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
