/*
 * Logs in on a background thread and reports the outcome to a listener on the UI thread. A saved
 * session is first sent as a cookie to a check URL; if the server rejects it, or there was none,
 * the user ID and password are posted to the login URL to obtain a new session. After a fresh
 * login, the ID, password and session are written to the private "jointapps" preferences, which
 * the one-argument constructor reads back. Callers build the task, then call login once.
 */
package jp.co.ralmerix.jointapps.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.URLEncoder;

import jp.co.ralmerix.jointapps.R;
import jp.co.ralmerix.jointapps.base.Connection;
import jp.co.ralmerix.jointapps.lib.app.Login;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, Boolean> {
    public interface OnLoginResultListener {
        public void onLoginSuccess();
        public void onLoginFail();
    }

    private Context context = null;
    private String userId = null;
    private String password = null;
    private OnLoginResultListener listener = null;
    private String session = null;

    /**
     * Any of the three saved values may be null; a null session leads straight to a fresh login
     * with whatever credentials were saved.
     */
    public LoginTask(Context context) {
        this.context = context;
        SharedPreferences pref = context.getSharedPreferences("jointapps", Context.MODE_PRIVATE);
        this.userId = pref.getString("userId", null);
        this.password = pref.getString("password", null);
        this.session = pref.getString("session", null);
    }

    /**
     * The session starts as null, so the task always skips the check and posts these credentials.
     */
    public LoginTask(Context context, String userId, String password) {
        this.context = context;
        this.userId = userId;
        this.password = password;
        this.session = null;
    }

    public String getUserId(){
        return this.userId;
    }

    public String getPassword(){
        return this.password;
    }

    public String getSession(){
        return this.session;
    }

    /**
     * The listener is stored before execute because onPostExecute reads it; as an AsyncTask, this
     * instance can be executed only once.
     */
    public void login(OnLoginResultListener listener) {
        this.listener = listener;
        execute();
    }

    public void cancel() {
        cancel(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (session != null) {
            // セッションチェック
            try {
                String url = new StringBuilder()
                        .append(context.getString(R.string.domain_api))
                        .append(context.getString(R.string.url_app_login_check))
                        .toString();
                Connection con = new Connection(context);
                con.addHeader("Cookie", String.format("session=%s", this.session));
                con.post(url, null);

                // Only a status of "1" in the JSON reply keeps the session; any other status, or a
                // non-OK HTTP code, clears it so the login branch below runs.
                if (con.getStatusCode() == Connection.OK) {
                    JSONObject jsonobj = new JSONObject(con.getString());
                    String status = jsonobj.getString("status");
                    if (!status.equals("1")) {
                        this.session = null;
                    }
                } else {
                    this.session = null;
                }
            } catch (Exception e) {
                // An error during the check ends the task with failure, without falling back to a
                // fresh login.
                return false;
            }
        }

        if (session == null) {
            // ログイン
            try {
                // String.valueOf turns a null ID or password into the text "null" before encoding,
                // so the request is still sent.
                String data = String.format("mail=%s&password=%s",
                        URLEncoder.encode(String.valueOf(this.userId), "UTF-8"),
                        URLEncoder.encode(String.valueOf(this.password), "UTF-8"));
                Connection con = new Connection(context);
                con.post(Login.urlLogin, new StringEntity(data));

                if (con.getStatusCode() == Connection.OK) {
                    session = con.getSession();
                } else {
                    // A non-OK status is thrown so it shares the same failure return as a network
                    // or encoding error.
                    throw new Exception();
                }
            } catch (Exception e) {
                return false;
            }

            // Preferences are written only after a fresh login; a session that passed the check is
            // left as already stored.
            SharedPreferences pref = context.getSharedPreferences("jointapps", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("userId", this.userId);
            editor.putString("password", this.password);
            editor.putString("session", this.session);
            editor.commit();
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A cancelled task, or one started without a listener, calls neither callback.
        if (listener == null || isCancelled()) {
            // 何もしない
        } else if (result) {
            listener.onLoginSuccess();
        } else {
            listener.onLoginFail();
        }
    }
}
