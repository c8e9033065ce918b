/*
 * Shows a one-second splash, then runs a tabbed screen set: my apps list, search web page, news
 * web page and settings form, with the tab bar buttons routed through onClick. Each tab switch
 * goes through the private three-argument setContentView, which records the layout in
 * currentLayout and destroys any WebView before the view tree is replaced. currentLayout then
 * drives back-button handling and guards the asynchronous login callbacks in setSearchView. Stored
 * credentials read through LoginTask decide whether the splash leads to settings or search. A
 * single AppTable, opened in onCreate and closed in onDestroy, supplies the cursors for the app
 * list.
 */
package jp.co.ralmerix.jointapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import jp.co.ralmerix.jointapps.adapter.AppAdapter;
import jp.co.ralmerix.jointapps.base.BaseActivity;
import jp.co.ralmerix.jointapps.base.DataBinder;
import jp.co.ralmerix.jointapps.base.Database;
import jp.co.ralmerix.jointapps.data.AppTable;
import jp.co.ralmerix.jointapps.lib.app.Connection;
import jp.co.ralmerix.jointapps.lib.app.Login;
import jp.co.ralmerix.jointapps.service.LoginTask;

@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    /**
     * Created in onCreate and closed in onDestroy; setAppListView and updateAppListView each take
     * a fresh cursor from it.
     */
    private AppTable data = null;
    
    DataBinder binder = DataBinder.getInstance();
    
    /**
     * Holds the layout resource id last set by the three-argument setContentView, and stays 0
     * while the splash is shown; onBackPressed and the login callbacks compare against it.
     */
    private int currentLayout = 0;
    
    /** Runs the end of the splash; what it still holds is dropped when the activity is destroyed. */
    private Handler handler = new Handler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stays on screen only until the delayed runnable below replaces it.
        setContentView(R.layout.splash);
        
        //======================================
        // Database
        //======================================
        Database.init(this);
        
        //======================================
        // Data
        //======================================
        data = new AppTable();
        
        //======================================
        // Connection
        //======================================
        initConnection(this);
        
        //======================================
        // Timer
        //======================================
        final LoginTask loginTask = new LoginTask(this);

        // After 1000 ms the my apps layout is set first, so currentLayout is valid; the code then
        // moves to settings when either stored credential is missing, or to search otherwise.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                setContentView(R.layout.myapp, R.string.myapp_title, R.id.common_btn_myapp);
                
                if (loginTask.getUserId() == null || loginTask.getPassword() == null) {
                    setSettingView();
                } else {
                    setSearchView();
                }
                // Shown over whichever tab was chosen, unless a preference suppresses it.
                openInfoDialog();
            }
        }, 1000);
    }
    
    /**
     * Sets the server URLs and timeouts that lib/app reads. RuntimeActivity calls it too, since a
     * shortcut starts it without MainActivity.
     */
    static void initConnection(Context context) {
        // Each URL is the domain_api string followed by a path string; the results go into static
        // fields that are read globally, not stored per activity.
        Login.urlLogin = context.getString(R.string.domain_api) + context.getString(R.string.url_app_login);
        Login.urlLoginCheck = context.getString(R.string.domain_api) + context.getString(R.string.url_app_login_check);
        
        Connection.UrlFileUpload = context.getString(R.string.domain_api) + context.getString(R.string.url_app_file_upload);
        Connection.UrlResourceRegist = context.getString(R.string.domain_api) + context.getString(R.string.url_app_resource_regist);
        
        // Both values come from integer resources, so changing them means editing resources, not
        // code.
        Connection.ConnectionTimeout = context.getResources().getInteger(R.integer.connection_timeout);
        Connection.SoTimeout = context.getResources().getInteger(R.integer.connection_so_timeout);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Gives the list a new cursor so rows changed while another activity was in front show up
        // on return.
        updateAppListView();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (data != null) data.close();
        // Releases the WebView of the last shown layout, if that layout has one.
        unsetWebView();
    }
    
    @Override
    public void onClick(View v) {
        // Hides the soft keyboard on every click, so leaving the settings form by a tab never
        // leaves the keyboard open.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        
        int id = v.getId();
        // The my apps tab must call setAppListView itself, because setContentView only inflates
        // the layout and leaves the list without an adapter.
        if (id == R.id.common_btn_myapp) {
            setContentView(R.layout.myapp, R.string.myapp_title, R.id.common_btn_myapp);
            setAppListView();
        } else if (id == R.id.common_btn_search) {
            setSearchView();
        } else if (id == R.id.common_btn_setting) {
            setSettingView();
        } else if (id == R.id.common_btn_news) {
            setContentView(R.layout.news, R.string.news_title, R.id.common_btn_news);
            setWebView(R.string.url_news_webview);
        } else if (id == R.id.setting_btn_save) {
            // Validates the typed credentials with a login before anything else happens.
            saveUserInfo();
        } else if (id == R.id.setting_btn_regist) {
            // The registration page opens in an external browser through ACTION_VIEW rather than
            // in the WebView.
            String uri = getString(R.string.domain_api) + getString(R.string.url_user_regist);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }
    }
    
    @Override
    public void onBackPressed() {
        // On my apps, back asks before exiting; on news it first walks the WebView history and
        // only then returns to my apps; on every other layout, including the splash where
        // currentLayout is 0, it goes straight to my apps.
        if (currentLayout == R.layout.myapp) {
            openCloseDialog();
        } else if (currentLayout == R.layout.news) {
            WebView web = (WebView) findViewById(R.id.web);
            if (web.canGoBack()) {
                web.goBack();
            } else {
                setContentView(R.layout.myapp, R.string.myapp_title, R.id.common_btn_myapp);
                setAppListView();
            }
        } else {
            setContentView(R.layout.myapp, R.string.myapp_title, R.id.common_btn_myapp);
            setAppListView();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The row view's tag is cast to a String and passed on as the app id.
        changeActivity(AppInfoActivity.class, (String) v.getTag());
    }
    
    /**
     * unsetWebView must run before setContentView(layoutId), because findViewById still finds the
     * old layout's WebView only until the view tree is replaced; in the other order the old
     * WebView would never be destroyed.
     */
    private void setContentView(int layoutId, int title, int id) {
        currentLayout = layoutId;
        unsetWebView();
        setContentView(layoutId);
        setTitlebar(title);
        setTabbar(id);
    }

    private void setAppListView() {
        ListView list = (ListView) findViewById(R.id.app_list);
        list.setAdapter(new AppAdapter(this, data.getCursor(this)));
        list.setOnItemClickListener(this);
    }
    
    private void updateAppListView() {
        ListView list = (ListView) findViewById(R.id.app_list);
        // The list is null whenever the shown layout has no app_list view, and in that case
        // nothing is refreshed.
        if (list != null) {
            AppAdapter adapter = (AppAdapter) list.getAdapter();
            // Swaps a new cursor into the existing adapter rather than building another one.
            adapter.changeCursor(data.getCursor(this));
            adapter.notifyDataSetChanged();
        }
    }
    
    private void setSearchView() {
        setContentView(R.layout.search, R.string.search_title, R.id.common_btn_search);
        final LoginTask loginTask = new LoginTask(this);
        
        // With a stored session, this logs in again and writes the session cookie before loading
        // search. The page loads whether or not login succeeds, but without the cookie on failure,
        // and only while the search tab is still shown.
        if (loginTask.getSession() != null) {
            loginTask.login(new LoginTask.OnLoginResultListener() {
                @Override
                public void onLoginSuccess() {
                    setSessionToCookie(loginTask.getSession());
                    if (currentLayout == R.layout.search) MainActivity.this.setWebView(R.string.url_search_webview);
                 }  
                @Override
               public void onLoginFail() {
                    Toast.makeText(MainActivity.this, "ユーザーIDかパスワードが正しくありません。", Toast.LENGTH_SHORT).show();
                    if (currentLayout == R.layout.search) MainActivity.this.setWebView(R.string.url_search_webview);
                }
            });
        } else {
            setWebView(R.string.url_search_webview);
        }
    }
    
    /**
     * URLs that begin with the appinfo schema string are handed to the system as an ACTION_VIEW
     * intent, and returning true stops the WebView loading them; every other URL returns false and
     * loads in place. It also shows the web_loading view while a page loads and hides it when the
     * page finishes.
     */
    private class InnerWebViewClient extends WebViewClient {
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            boolean result = false;
            if (url.startsWith(getString(R.string.url_schema_appinfo))) {
                view.stopLoading();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                result = true;
            }
            return result;
        }
        @Override  
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            findViewById(R.id.web_loading).setVisibility(View.VISIBLE);
        }
        @Override  
        public void onPageFinished(WebView view, String url){  
            super.onPageFinished(view, url);  
            findViewById(R.id.web_loading).setVisibility(View.INVISIBLE);
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView(int urlId) {
        WebView web = (WebView) findViewById(R.id.web);
        // LOAD_NO_CACHE makes each load fetch from the network; the page URL is the
        // domain_contents string followed by the path resource given in urlId.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new InnerWebViewClient());
        web.requestFocus(View.FOCUS_DOWN);
        web.loadUrl(getString(R.string.domain_contents) + getString(urlId));
    }
    
    private void unsetWebView() {
        WebView web = (WebView) findViewById(R.id.web);
        if (web != null) {
            // A destroyed WebView must not be used again, so this runs only just before its layout
            // is replaced or when the activity is destroyed.
            web.destroy();
        }
    }
    
    /**
     * Writes the cookie for the domain_contents base, the same base setWebView loads from, so
     * search page requests carry it; for example a session "abc" becomes the cookie "session=abc".
     * createInstance must come before getInstance, and sync pushes the new cookie to storage.
     */
    @SuppressWarnings("deprecation")
    private void setSessionToCookie(String session) {
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
        CookieManager cm = CookieManager.getInstance();
        String value = String.format("session=%s", session);
        cm.setCookie(getString(R.string.domain_contents), value);
        CookieSyncManager.getInstance().sync();
    }
    
    private void setSettingView() {
        setContentView(R.layout.setting, R.string.setting_title, R.id.common_btn_setting);
        LoginTask loginTask = new LoginTask(this);
        
        // Both fields are filled from the credentials LoginTask currently holds.
        EditText userIdEdit = (EditText) findViewById(R.id.setting_userid);
        userIdEdit.setText(loginTask.getUserId());
        EditText passwordEdit = (EditText) findViewById(R.id.setting_password);
        passwordEdit.setText(loginTask.getPassword());

        // Both buttons are handled by this activity's onClick.
        findViewById(R.id.setting_btn_save).setOnClickListener(this);
        findViewById(R.id.setting_btn_regist).setOnClickListener(this);
        
        // A touch on the form background hides the keyboard; returning false lets the touch
        // continue through normal handling.
        findViewById(R.id.setting_base).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
            
        });
    }
    
    private void openCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.dialog_close_message);
        // Only the positive button finishes the activity; the negative button has no listener and
        // just closes the dialog.
        builder.setPositiveButton(R.string.common_btn_finish, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.common_btn_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openInfoDialog() {
        final String KEY = "jointapps";
        SharedPreferences prefs = getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Defaults to false, so the dialog appears until the flag has been saved as true.
        boolean detectNoOpenInfoDialog = prefs.getBoolean("noOpenInfoDialog", false);
        
        if (!detectNoOpenInfoDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.dialog_info_message);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
            builder.setView(view);
            
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.dialog_confirm_checkbox);
            builder.setPositiveButton(R.string.common_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The checkbox state is stored only when OK is pressed, so a checked box
                    // suppresses later dialogs and an unchecked one keeps them showing; closing
                    // the dialog any other way stores nothing.
                    boolean flag = checkBox.isChecked();
                    SharedPreferences prefs = getSharedPreferences(KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("noOpenInfoDialog", flag);
                    // commit writes the preference synchronously before returning.
                    editor.commit();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
    
    private void saveUserInfo() {
        EditText userIdEdit = (EditText) findViewById(R.id.setting_userid);
        final String userId = userIdEdit.getText().toString();
        EditText passwordEdit = (EditText) findViewById(R.id.setting_password);
        String password = passwordEdit.getText().toString();

        // The spinner can be cancelled, and cancelling also calls loginTask.cancel and shows a
        // toast.
        final ProgressDialog progress = new ProgressDialog(this);
        final LoginTask loginTask = new LoginTask(this, userId, password);
        
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(true);
        progress.setTitle("ユーザーIDとパスワードを確認しています。");
        progress.setMessage("確認中...");
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loginTask.cancel();
                Toast.makeText(MainActivity.this, "キャンセルしました。", Toast.LENGTH_SHORT).show();
            }
        });
        progress.show();

        loginTask.login(new LoginTask.OnLoginResultListener() {
            @Override
            public void onLoginSuccess() {
                Toast.makeText(MainActivity.this, "ユーザーIDとパスワードを保存しました。", Toast.LENGTH_SHORT).show();
                progress.dismiss();
                // Passes the search tab button to onClick, so the keyboard is hidden and the
                // switch goes through setSearchView exactly as if that tab had been tapped.
                onClick(findViewById(R.id.common_btn_search));
            }

            @Override
            public void onLoginFail() {
                Toast.makeText(MainActivity.this, "ユーザーIDかパスワードが確認できませんでした。", Toast.LENGTH_SHORT).show();
                // On failure the progress dialog closes and the settings form stays, keeping the
                // typed values.
                progress.dismiss();
            }
        });
    }

}
