/*
 * Thin wrappers over platform APIs. Three RoleManager calls request, check the availability of, or
 * check ownership of the home role. A ContentResolver call loads a thumbnail at a given size with
 * no cancellation signal and may throw IOException.
 */
package app.home;

import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import java.io.IOException;

public abstract class HomeRoles {
    public static Intent createHomeRoleIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent("android.app.role.HOME");
    }

    public static boolean isHomeRoleAvailable(RoleManager roleManager) {
        return roleManager.isRoleAvailable("android.app.role.HOME");
    }

    public static boolean isHomeRoleHeld(RoleManager roleManager) {
        return roleManager.isRoleHeld("android.app.role.HOME");
    }

    public static Bitmap loadThumbnail(ContentResolver contentResolver, Uri uri, Size size) throws IOException {
        return contentResolver.loadThumbnail(uri, size, null);
    }
}
