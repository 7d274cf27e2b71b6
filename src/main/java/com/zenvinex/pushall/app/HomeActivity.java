/*
 * Runs the main screen: a navigation drawer whose items either swap one of three fragments into
 * the content area, open the account page in a Custom Tab, start a feedback email, or log out.
 * onCreate wires the toolbar and drawer, fills the drawer header from stored preferences, picks
 * the start page from the "page" extra, then asks the server for the user's state with the current
 * FCM token and app version. The server reply decides whether to log out or refresh the header.
 * The title field holds the current action bar title so it survives activity recreation.
 */
package com.zenvinex.pushall.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Class fragmentClass = null;
        boolean isFrame = false;

        if (id == R.id.history) {
            // Handle the history action
            fragmentClass = history.class;
            isFrame = true;
        } else if (id == R.id.catalog) {
            fragmentClass = catalog.class;
            isFrame = true;
        } else if (id == R.id.subs) {
            fragmentClass = subs.class;
            isFrame = true;
        } else if (id == R.id.lk) {
            // The stored app token goes into the query string so the page opens already signed in;
            // isFrame stays false, so content and title do not change.
            String url = "https://notifyhub.example/?webviewandroid=1&token=" + AppPrefs.getPref("pushalltoken");
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(app.getContext(), R.color.blue)); // do it if need custom color
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } else if (id == R.id.nav_share) {
            // EXTRA_EMAIL must be a String array, and the "message/rfc822" type limits the chooser
            // to mail apps.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@notifyhub.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "Отзыв на Android приложение");
            i.putExtra(Intent.EXTRA_TEXT   , "Ваш отзыв");
            i.setType("message/rfc822");
            startActivity(Intent.createChooser(i,"Чем отправить Email"));
        } else if (id == R.id.logout) {
            logout();
        }

        if (isFrame) {
            Fragment fragment = null;

            try {
                // newInstance needs a public no-argument constructor on each fragment class.
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.content_home, fragment).commit();

            // Highlight the selected item
            item.setChecked(true);
            // Set action bar title
            title = item.getTitle();
            // The title is kept in the field so onSaveInstanceState can store it across
            // recreation.
            setTitle(title);
        }

        // Close the drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Starts as an empty string so onSaveInstanceState can call toString even before any item is
     * picked.
     */
    CharSequence title = "";
    /**
     * The drawer header, set in onCreate before loadUserInfo first runs; loadUserInfo reads its
     * views.
     */
    View headerView;

    /**
     * Empty preference values leave the layout's own text, and an email equal to the name is not
     * shown twice. The avatar is then downloaded and cropped on a background thread. onCreate
     * calls this once at start and again after the server reply.
     */
    void loadUserInfo ()
    {
        String email = AppPrefs.getPref("useremail");
        String realName = AppPrefs.getPref("username");
        if (!realName.equals("")) ((TextView)headerView.findViewById(R.id.namemain)).setText(realName);
        if (!email.equals("") && !email.equals(realName)) ((TextView)headerView.findViewById(R.id.emailmain)).setText(email);

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap ret = null;

                try {
                    String iconURL = AppPrefs.getPref("userpic");

                    // Borrows the service's loadImage for its disk cache; cacheDir is set only
                    // when there is a URL to load.
                    MyFcmListenerService fcmListenerService = new MyFcmListenerService();

                    if (!iconURL.equals("")) fcmListenerService.cacheDir = getCacheDir();
                    Bitmap srcPhotoBitmap = fcmListenerService.loadImage(iconURL);
                    if (srcPhotoBitmap != null) {
                        // Crop the user picture to a circle
                        Bitmap dstBmp;
                        // The output has the source's size and an alpha channel, so pixels outside
                        // the circle stay transparent.
                        dstBmp = Bitmap.createBitmap(srcPhotoBitmap.getWidth(),
                                srcPhotoBitmap.getHeight(),
                                Bitmap.Config.ARGB_8888);

                        BitmapShader shader;
                        // With a bitmap shader, the circle paints the source pixels at their own
                        // positions, so it works as a mask: a 120x120 photo gives centre (60,60),
                        // radius 60, the inscribed circle.
                        shader = new BitmapShader(srcPhotoBitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                        Paint circlePaint = new Paint();
                        circlePaint.setShader(shader);
                        circlePaint.setAntiAlias(true);

                        Canvas c = new Canvas(dstBmp);

                        c.drawCircle(srcPhotoBitmap.getWidth()/2, srcPhotoBitmap.getHeight()/2, srcPhotoBitmap.getWidth()/2, circlePaint);

                        ret = dstBmp;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Runs on the UI thread; a null result keeps the default header image.
                if (result != null) ((ImageView)headerView.findViewById(R.id.imagemain)).setImageBitmap(result);
            }
        }.execute(null, null, null);
    }

    /**
     * Tells the server the token is being dropped, then clears the stored ids and token, sets
     * "destroy" to "yes" and restarts at FullscreenActivity. The server reply is not read, so the
     * local logout happens whatever it returns.
     */
    void logout ()
    {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String token = AppPrefs.getPref("pushalltoken");

                Map<String, String> postData = new HashMap<String, String>();
                postData.put("token", token);
                // Runs in doInBackground because Android forbids network calls on the main thread.
                return AppUtil.postForm("https://notifyhub.example/push.php?shareRegId=1.2", postData);
            }

            @Override
            protected void onPostExecute(String result) {
                Context context = app.getContext();

                Map<String, String> tmpPrefs = new HashMap<String, String>();
                tmpPrefs.put("regId", "");
                tmpPrefs.put("token", "");
                tmpPrefs.put("pushalltoken", "");
                tmpPrefs.put("destroy", "yes");
                AppPrefs.putPrefs (tmpPrefs);

                Toast.makeText(getApplicationContext(), "Выход из системы", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(context, FullscreenActivity.class);
                // NEW_TASK is needed to start an activity from the application context, and
                // CLEAR_TASK removes this activity from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }.execute(null, null, null);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the activity only when the drawer is shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // These flags let the layout extend under the status bar while keeping its insets stable.
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle ties the toolbar's menu icon to the drawer; syncState makes the icon match
        // the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        headerView = navigationView.getHeaderView(0);

        loadUserInfo ();

        Intent mainIntent = getIntent();
        String page;
        // With no "page" extra the start page is history.
        if (mainIntent.hasExtra("page")) page = mainIntent.getStringExtra("page");
        else page = "history";

        // Full setup runs on a fresh start or when a page is asked for; on plain recreation the
        // fragment manager restores the fragment and only the title is put back.
        if (savedInstanceState == null || mainIntent.hasExtra("page")) {

            AppUtil.addDynamicShortcuts();

            try {
                int pageIndex = -1;
                // Name maps to index and index to class and menu position: "subs" gives 2, the
                // subs fragment and menu item 2. "lk" or any unknown name gives -1, which falls to
                // history and item 0.
                switch (page) {
                    case "history":
                        pageIndex = 0;
                        break;
                    case "catalog":
                        pageIndex = 1;
                        break;
                    case "subs":
                        pageIndex = 2;
                        break;
                }

                Fragment fragment = null;
                Class fragmentClass = null;
                int menuIndex = 0;

                switch (pageIndex) {
                    case 0:
                        fragmentClass = history.class;
                        menuIndex = 0;
                        break;
                    case 1:
                        fragmentClass = catalog.class;
                        menuIndex = 1;
                        break;
                    case 2:
                        fragmentClass = subs.class;
                        menuIndex = 2;
                        break;
                    default:
                        fragmentClass = history.class;
                        menuIndex = 0;
                        break;
                }

                fragment = (Fragment) fragmentClass.newInstance();

                // "lk" opens the account page in a Custom Tab and leaves content and title
                // untouched.
                if (!page.equals("lk")) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_home, fragment).commit();

                    // Highlight the selected item
                    navigationView.getMenu().getItem(menuIndex).setChecked(true);

                    // Set action bar title, kept for onSaveInstanceState
                    title = navigationView.getMenu().getItem(menuIndex).getTitle();
                    setTitle(title);
                } else {
                    String url = "https://notifyhub.example/?webviewandroid=1&token=" + AppPrefs.getPref("pushalltoken");
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(ContextCompat.getColor(app.getContext(), R.color.blue)); // do it if need custom color
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(this, Uri.parse(url));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String token = AppPrefs.getPref("pushalltoken");
                    // The current FCM token is saved as regId before it is sent, so the stored
                    // value matches what the server receives.
                    String regId = FirebaseInstanceId.getInstance().getToken();
                    AppPrefs.putPref("regId", regId);

                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("type", "getuser");
                    postData.put("token", token);
                    postData.put("regId", regId);
                    try
                    {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String version = pInfo.versionName;

                        postData.put("version", version);
                    } catch (PackageManager.NameNotFoundException e) {
                        // If the package lookup fails, version is sent as an empty string instead
                        // of being left out.
                        postData.put("version", "");
                    }

                    return AppUtil.postForm("https://notifyhub.example/api.php", postData);
                }

                @Override
                protected void onPostExecute(String result) {
                    // The reply is parsed into a map, read for the keys flag, error, errorcode and
                    // warning.
                    Map<String, String> params = AppUtil.parseServerResponse(result);
                    String strFlag = params.get("flag");
                    String strError = params.get("error");
                    String strErrorCode = params.get("errorcode");
                    String strWarning = params.get("warning");

                    // Если токен неверный - убираем все нафиг
                    if (strFlag.equals("0") && strErrorCode.equals("wrong_token"))
                    {
                        // Only flag "0" with errorcode "wrong_token" shows the error and logs out;
                        // any other reply takes the else branch.
                        Toast.makeText(getApplicationContext(), strError, Toast.LENGTH_LONG).show();
                        logout();
                    } else {
                        // A non-empty warning is shown as a toast, then the header is reloaded
                        // from preferences.
                        if (!strWarning.equals("")) Toast.makeText(getApplicationContext(), strWarning, Toast.LENGTH_LONG).show();
                        loadUserInfo ();
                    }


                }
            }.execute(null, null, null);
        } else {
            // Read straight from the bundle here because onRestoreInstanceState runs only after
            // onCreate.
            setTitle(savedInstanceState.getCharSequence("title"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item opens SettingsActivity; other items go to the default handling.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the currently selected menu item title from saved state
        title = savedInstanceState.getCharSequence("title");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected menu item title in the bundle
        savedInstanceState.putCharSequence("title", title.toString());
        super.onSaveInstanceState(savedInstanceState);
    }
}
