/*
 * Stand-in for the TV device around the app, used by the start and the tests: setUp(dataDir)
 * reads <dataDir>/device.json and, through Robolectric's shadows, installs its apps (leanback
 * and/or phone launcher activities, with a drawn banner and icon each), adds its HDMI inputs as
 * the TV input service, connects an Ethernet network that reports 127.0.0.1, registers the TV
 * provider and photo store stand-ins, fills the first with the file's channels, preview programs
 * and watch-next programs, and the second with the images under <dataDir>/photos/<folder>/.
 * String values in device.json may hold WebStandIn's time tokens ({{millis-2}} and so on).
 */
package stubs;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class Device {
    /** Sets up the whole device from dataDir (e.g. new File("stubs/data")). */
    public static void setUp(File dataDir) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject device = new JSONObject(new String(Files.readAllBytes(
                new File(dataDir, "device.json").toPath()), StandardCharsets.UTF_8));
        JSONArray apps = device.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) installApp(context, apps.getJSONObject(i), i);
        addTvInputs(context, device.getJSONArray("inputs"));
        connectNetwork(context);
        TvProviderStandIn.register();
        ContentResolver resolver = context.getContentResolver();
        JSONArray channels = device.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            Uri uri = resolver.insert(TvContract.Channels.CONTENT_URI, values(channel.getJSONObject("channel")));
            JSONArray programs = channel.getJSONArray("programs");
            for (int p = 0; p < programs.length(); p++)
                resolver.insert(TvContract.buildPreviewProgramsUriForChannel(uri),
                        values(programs.getJSONObject(p)));
        }
        JSONArray watchNext = device.getJSONArray("watch_next");
        for (int i = 0; i < watchNext.length(); i++)
            resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values(watchNext.getJSONObject(i)));
        addPhotos(context, new File(dataDir, "photos"));
    }

    /** A JSON object's fields as ContentValues; numbers, and strings that expand to digits, as Long. */
    static ContentValues values(JSONObject json) throws Exception {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof String) {
                String text = WebStandIn.expand((String) value);
                if (!text.equals(value) && text.matches("-?\\d+")) values.put(key, Long.parseLong(text));
                else values.put(key, text);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value ? 1 : 0);
            } else if (value == JSONObject.NULL) {
                values.putNull(key);
            }
        }
        return values;
    }

    /** Installs one app: {package, label, color, leanback, launcher}; resource ids 0x7e01xxxx. */
    static void installApp(Context context, JSONObject app, int index) throws Exception {
        String pkg = app.getString("package");
        String label = app.getString("label");
        int color = Color.parseColor("#" + app.optString("color", "455A64"));
        ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
        int banner = 0x7e010000 + index * 2, icon = banner + 1;
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.nonLocalizedLabel = label;
        appInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        appInfo.enabled = true;
        appInfo.icon = icon;
        appInfo.banner = banner;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".MainActivity";
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.enabled = true;
        activity.icon = icon;
        activity.banner = banner;
        activity.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = app.optString("version", "1.0");
        info.applicationInfo = appInfo;
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis() - 86_400_000L * (index + 1);
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity); // adds the activity to the package and to the resolver
        ComponentName component = new ComponentName(pkg, activity.name);
        for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            if (!app.optBoolean(category.equals(Intent.CATEGORY_LAUNCHER) ? "launcher" : "leanback")) continue;
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(component, filter);
        }
        BitmapDrawable bannerImage = new BitmapDrawable(context.getResources(), draw(320, 180, color, label));
        BitmapDrawable iconImage = new BitmapDrawable(context.getResources(), draw(96, 96, color, label.substring(0, 1)));
        pm.addDrawableResolution(pkg, banner, bannerImage);
        pm.addDrawableResolution(pkg, icon, iconImage);
        pm.setApplicationIcon(pkg, iconImage);
        pm.addActivityIcon(component, iconImage);
    }

    private static Bitmap draw(int width, int height, int color, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(height / 4f);
        canvas.drawText(text, width / 2f, height / 2f + height / 12f, paint);
        return bitmap;
    }

    /**
     * Serves {id, label, type, package, service} inputs as the TV input service's list
     * (TvInputManager.getTvInputList and getTvInputInfo); Robolectric has no TV input shadow.
     */
    static void addTvInputs(Context context, JSONArray inputs) throws Exception {
        List<TvInputInfo> list = new ArrayList<>();
        Constructor<TvInputInfo> make = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class,
                String.class, int.class, boolean.class, CharSequence.class, int.class,
                android.graphics.drawable.Icon.class, android.graphics.drawable.Icon.class,
                android.graphics.drawable.Icon.class, String.class, boolean.class, boolean.class,
                int.class, android.hardware.hdmi.HdmiDeviceInfo.class, boolean.class, int.class,
                String.class, android.os.Bundle.class);
        make.setAccessible(true);
        for (int i = 0; i < inputs.length(); i++) {
            JSONObject input = inputs.getJSONObject(i);
            ResolveInfo service = new ResolveInfo();
            service.serviceInfo = new ServiceInfo();
            service.serviceInfo.packageName = input.getString("package");
            service.serviceInfo.name = input.getString("service");
            service.serviceInfo.applicationInfo = new ApplicationInfo();
            service.serviceInfo.applicationInfo.packageName = input.getString("package");
            int type = input.getInt("type");
            // Every input here has no icons, no HDMI device info and no extras. It counts as
            // pass-through unless its type is the tuner type, whereas inputs from the system
            // service carry what their services declare.
            list.add(make.newInstance(service, input.getString("id"), type,
                    type != TvInputInfo.TYPE_TUNER, input.getString("label"), 0, null, null, null,
                    null, false, false, 0, null, false, 0, null, null));
        }
        Binder binder = new Binder();
        ITvInputManager manager = (ITvInputManager) Proxy.newProxyInstance(
                ITvInputManager.class.getClassLoader(), new Class<?>[] {ITvInputManager.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getTvInputList": return list;
                        case "getTvInputInfo":
                            for (TvInputInfo info : list) if (info.getId().equals(args[0])) return info;
                            return null;
                        case "asBinder": return binder;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "TV input service stand-in";
                    }
                    // Any other call to this TV input service does nothing and answers false, 0,
                    // 0L, 0f, an empty list or null, where the system service would act on it or
                    // report real state.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    if (type == float.class) return 0f;
                    if (List.class.isAssignableFrom(type)) return new ArrayList<>();
                    return null;
                });
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, manager);
    }

    /** An Ethernet network, connected and validated, whose address is 127.0.0.1. */
    static void connectNetwork(Context context) throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_ETHERNET);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("eth0");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        Shadows.shadowOf(connectivity).clearAllNetworks();
        Shadows.shadowOf(connectivity).addNetwork(network, info);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(info);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        Shadows.shadowOf(connectivity).setLinkProperties(network, link);
    }

    /**
     * A mounted primary storage volume, and each image under photos/<folder>/ in the photo store;
     * the user has let the app read pictures, as the system's permission dialog would.
     */
    static void addPhotos(Context context, File photos) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES);
        Shadows.shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("stubs_primary", photos.getAbsoluteFile(), "Internal storage",
                        UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setIsEmulated(true).build());
        PhotoStoreStandIn.register();
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        File[] folders = photos.listFiles(File::isDirectory);
        if (folders == null) return;
        Arrays.sort(folders);
        for (File folder : folders) {
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                context.getContentResolver().insert(collection, values);
            }
        }
    }
}
