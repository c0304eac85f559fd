/*
 * Checks the sliding menu pane of MainActivity and the log-out flow started from it, using the
 * host rule's launch, click and idle helpers. The first test starts signed out and walks the
 * toggle button and item selection. The second stores a user and a downloaded file in the VSCache
 * singleton before launch, so the activity sees them at start. It then logs out and checks that
 * the server call was made and that the cache and the file on disk are cleared. The idle after
 * each click gives the pane's slide time to settle before isOpen is read.
 */
package com.allera.vsportoframework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.allera.vsportoframework.config.VSCache;
import com.allera.vsportoframework.models.User;
import com.allera.vsportoframework.views.MainActivity;
import com.allera.vsportoframework.views.customs.MenuItemView;
import com.allera.vsportoframework.views.customs.DisableSlidingPaneLayout;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 13 and 20: the menu pane, and logging out from it.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * JUnit makes a new AppHost for each test; launch and the request log come from it.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void theMenuButtonTogglesThePaneAndItemsSelectAndCloseIt() throws Exception {
        // The cache is reached through getInstance(), so a user stored earlier would otherwise
        // show here. With no user, the menu shows Sign in and hides Log out.
        VSCache.getInstance().removeUser();
        MainActivity activity = mHost.launch();
        DisableSlidingPaneLayout pane = (DisableSlidingPaneLayout) activity.findViewById(R.id.sliding_pane_layout);
        MenuItemView home = (MenuItemView) activity.findViewById(R.id.menu_item_home_view);
        MenuItemView downloads = (MenuItemView) activity.findViewById(R.id.menu_item_downloads_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_item_sign_in_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_item_log_out_view).getVisibility());
        // Home is selected when the activity starts.
        assertTrue(home.getIsSelected());

        // The same toggle view both opens and closes the pane. The 1000 ms idle lets each slide
        // finish.
        AppHost.click(activity.findViewById(R.id.toggle_menu_view));
        AppHost.idleFor(1000);
        assertTrue(pane.isOpen());
        AppHost.click(activity.findViewById(R.id.toggle_menu_view));
        AppHost.idleFor(1000);
        assertFalse(pane.isOpen());

        AppHost.click(activity.findViewById(R.id.toggle_menu_view));
        AppHost.idleFor(1000);
        // Choosing an item selects it, deselects Home, paints its label white and closes the pane.
        AppHost.click(downloads);
        AppHost.idleFor(1000);
        assertTrue(downloads.getIsSelected());
        assertFalse(home.getIsSelected());
        assertEquals(activity.getResources().getColor(android.R.color.white),
                ((TextView) downloads.findViewById(R.id.menu_item_text_view)).getCurrentTextColor());
        assertFalse(pane.isOpen());

        // Going back to Home reverses the selection, so only one item is selected at a time.
        AppHost.click(activity.findViewById(R.id.toggle_menu_view));
        AppHost.idleFor(1000);
        AppHost.click(home);
        AppHost.idleFor(1000);
        assertTrue(home.getIsSelected());
        assertFalse(downloads.getIsSelected());
        assertFalse(pane.isOpen());
    }

    @Test
    public void logOutAsksRemovesTheUserAndDownloadsAndShowsSignIn() throws Exception {
        // A user parsed from JSON with only a key counts as signed in. Its key "k9" must later
        // appear as the logout token.
        VSCache.getInstance().setUser(new Gson().fromJson("{\"key\": \"k9\"}", User.class));
        // Creates a real file in the app's downloads folder and registers its name, so log-out has
        // both a list entry and a file to delete.
        File download = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "101.mp3");
        // The downloads folder may not exist yet; without mkdirs, createNewFile would fail.
        download.getParentFile().mkdirs();
        download.createNewFile();
        VSCache.getInstance().addDownloadedFile("101.mp3");
        MainActivity activity = mHost.launch();
        // A signed-in user hides Sign in.
        assertEquals(View.GONE, activity.findViewById(R.id.menu_item_sign_in_view).getVisibility());

        AppHost.click(activity.findViewById(R.id.menu_item_log_out_view));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // With a download present, the confirmation uses the message about downloads. The last
        // step checks the plain message for a user with no downloads.
        assertEquals(activity.getString(R.string.label_ask_log_out_download),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming is asynchronous, so the test waits for Sign in to reappear before checking
        // the results.
        AppHost.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHost.waitFor(() -> activity.findViewById(R.id.menu_item_sign_in_view).getVisibility() == View.VISIBLE);

        // The server log records the method, the path and the auth token, so this checks that
        // logout was sent with the stored key.
        assertTrue(mHost.server.requests().contains("POST /api/auth/logout/ Token k9"));
        // Log-out clears the user and the download list and deletes the file itself.
        assertNull(VSCache.getInstance().getUser());
        assertTrue(VSCache.getInstance().getDownloadedFiles().isEmpty());
        assertFalse(download.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_item_log_out_view).getVisibility());

        // A new user with no downloads. userHasChanged makes the activity refresh its menu, as a
        // sign-in would.
        VSCache.getInstance().setUser(new Gson().fromJson("{\"key\": \"k10\"}", User.class));
        activity.userHasChanged();
        AppHost.click(activity.findViewById(R.id.menu_item_log_out_view));
        assertEquals(activity.getString(R.string.label_ask_log_out),
                ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
