package com.alsafen.parking;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;

import androidx.databinding.MergedDataBinderMapper;

import com.alsafen.parking.db.ContentProviderRequestBuilder;
import com.alsafen.parking.launchers.AppCacheEntry;
import com.alsafen.parking.launchers.AppMatcher;
import com.alsafen.parking.model.CallLogRecord;
import com.alsafen.parking.model.PhNumber;
import com.alsafen.parking.model.android.contacts.CompanyDetails;
import com.alsafen.parking.model.android.contacts.ContactRecordResolver;
import com.alsafen.parking.model.android.contacts.Details;
import com.alsafen.parking.model.android.contacts.EmailDetails;
import com.alsafen.parking.model.android.contacts.PhoneDetails;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The start's part for the device-data jobs, which the app's own start doesn't reach. -Ddevice=KIND:ARG,
 * instead of the launch, runs one and prints its answer: contacts:NAME (that contact's details from the
 * contacts provider's data rows), calllog[:NUMBER] (the call log's records, newest first), app:SPOKEN
 * NAME[/WORD] (the installed launcher app the name finds, apps named with WORD passed over),
 * authenticator (binds the account authenticator service as the system does), binding:LAYOUT (the
 * data-binding runtime asks for that layout's binding), phone:A=B (whether A and B are one phone).
 * The device's data is in src/start/device: TABLE.tsv (a header of column definitions, then rows; tabs
 * between values, an empty value is null) and apps.tsv (package and label of each launcher app).
 */
public class DeviceStart {

    static final String DATA = "src/start/device/";

    /** A provider whose tables, named by the URI's last segment, live in an in-memory SQLite database. */
    public static class RowsProvider extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() { return true; }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The device's provider at that authority, serving the table's rows (DATA/TABLE.tsv); gives its database. */
    public static SQLiteDatabase provide(String authority, String table) throws IOException {
        SQLiteDatabase db = Robolectric.setupContentProvider(RowsProvider.class, authority).db;
        List<String> lines = Files.readAllLines(Paths.get(DATA + table + ".tsv"));
        String[] columns = lines.get(0).split("\t");
        db.execSQL("CREATE TABLE " + table + " (" + String.join(", ", columns) + ")");
        String insert = "INSERT INTO " + table + " VALUES (" + ",?".repeat(columns.length).substring(1) + ")";
        for (String row : lines.subList(1, lines.size()))
            db.execSQL(insert, Arrays.stream(row.split("\t", -1)).map(v -> v.isEmpty() ? null : v).toArray());
        return db;
    }

    /** Installs the launcher activities of DATA/apps.tsv, as the device has them. */
    public static void installApps() throws IOException {
        PackageManager pm = App.self.getPackageManager();
        for (String line : Files.readAllLines(Paths.get(DATA + "apps.tsv"))) {
            ActivityInfo ai = new ActivityInfo();
            ai.packageName = line.split("\t")[0];
            ai.name = ai.packageName + ".Main";
            ai.nonLocalizedLabel = line.split("\t")[1];
            ai.applicationInfo = new ApplicationInfo();
            ai.applicationInfo.packageName = ai.packageName;
            shadowOf(pm).addOrUpdateActivity(ai);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(new ComponentName(ai.packageName, ai.name), filter);
        }
    }

    /** AppMatcher walked over the installed launcher activities. */
    public static AppMatcher match(String text, String exclude) {
        PackageManager pm = App.self.getPackageManager();
        AppMatcher matcher = new AppMatcher(text, exclude);
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
            matcher.walk(new AppCacheEntry(info, pm));
        return matcher;
    }

    /** The data-binding runtime's mapper, holding the app's as the runtime's generated mapper does. */
    public static MergedDataBinderMapper bindingRuntime() {
        MergedDataBinderMapper runtime = new MergedDataBinderMapper();
        runtime.addMapper(new DataBinderMapperImpl());
        return runtime;
    }

    static void ask(Host host, String device) throws Exception {
        String kind = device.split(":", 2)[0], arg = device.contains(":") ? device.substring(kind.length() + 1) : null;
        ContentProviderRequestBuilder.Cursor c;
        switch (kind) {
            case "contacts":
                provide(ContactsContract.AUTHORITY, "data");
                c = new ContentProviderRequestBuilder(ContactRecordResolver.class, EmailDetails.class, PhoneDetails.class,
                        CompanyDetails.class).invoke("display_name = ?", new String[]{arg}, "_id");
                while (c.moveToNext()) {
                    Details d = c.getAsObject();
                    System.out.println("contact: " + (d == null ? "a row no details class takes" : d.getDisplayName() + " #" + d.getId()
                            + " type " + d.getTypeId() + " " + d));
                }
                c.close();
                break;
            case "calllog":
                provide(CallLog.AUTHORITY, "calls");
                c = new ContentProviderRequestBuilder(CallLogRecord.class)
                        .invoke(arg == null ? null : "number = ?", arg == null ? null : new String[]{arg}, "date DESC");
                while (c.moveToNext())
                    System.out.println("call: " + c.getAsObject());
                c.close();
                break;
            case "app":
                installApps();
                AppMatcher m = match(arg.split("/")[0], arg.contains("/") ? arg.split("/")[1] : null);
                System.out.println("app: " + (m.isFound() ? m.getFoundEntry().getAppName() + " ("
                        + m.getFoundEntry().getComponentName().flattenToShortString() + ")" : "none"));
                break;
            case "authenticator":
                Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(App.self.getPackageName());
                System.out.println("authenticator: " + App.self.getPackageManager().resolveService(bind, 0).serviceInfo.name
                        + " gives the binder of " + host.bind(bind).getInterfaceDescriptor());
                break;
            case "binding":
                MergedDataBinderMapper runtime = bindingRuntime();
                View root = new View(App.self);
                root.setTag("layout/" + arg + "_0");
                System.out.println("binding: mappers " + new DataBinderMapperImpl().collectDependencies().stream().map(d -> d.getClass().getName()).toList()
                        + "; layout/" + arg + "_0 has layout id "
                        + runtime.getLayoutId("layout/" + arg + "_0") + ", binding " + runtime.getDataBinder(null, root,
                        App.self.getResources().getIdentifier(arg, "layout", App.self.getPackageName())) + "; BR 0 is " + runtime.convertBrIdToString(0));
                break;
            case "phone":
                String[] ab = arg.split("=");
                System.out.println("phone: " + ab[0] + (new PhNumber(ab[0]).equals(new PhNumber(ab[1])) ? " is " : " is not ") + ab[1]);
                break;
            default:
                System.out.println("device: unknown kind " + kind);
        }
    }
}
