/*
 * Holds the user's login credentials and session token, which it loads from the private
 * "jointapps" shared preferences, and sends them to the two static URLs through Connection.
 * check() posts the session as a cookie to urlLoginCheck and clears the session unless the reply
 * is HTTP 200 with JSON status "1". login() posts the mail and password form to urlLogin and saves
 * the returned session to preferences. Both static URLs must be assigned before either call.
 */
package jp.co.ralmerix.jointapps.lib.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * ユーザのユーザID情報・セッション情報を保持する
 *
 */
public class Login {
	/**
	 * ログインURL
	 */
	public static String urlLogin = null;

	/**
	 * ログインチェックURL
	 */
	public static String urlLoginCheck = null;

	/**
	 * Context
	 */
	private Context context = null;

	/**
	 * ユーザID
	 */
	private String userId = null;

	/**
	 * パスワード
	 */
	private String password = null;

	/**
	 * セッション情報
	 */
	private String session = null;

	/**
	 * ユーザ情報クラス初期化
	 * @param context	Context
	 */
	public Login(Context context) {
		this.context = context;

		// Any key that is absent stays null; of these three values, this class writes back only
		// session.
		SharedPreferences pref = this.context.getSharedPreferences("jointapps", Context.MODE_PRIVATE);
		this.userId = pref.getString("userId", null);
		this.password = pref.getString("password", null);
		this.session = pref.getString("session", null);
	}

	/**
	 * ユーザID情報が登録済みかを判定する
	 * @return true:ユーザID情報が登録済み　false:ユーザID情報が未登録
	 */
	public boolean didSetUserInfo() {
		// Only the session is tested, so stored credentials without a session still count as not
		// set.
		return this.session != null;
	}

	/**
	 * セッション情報を取得する
	 * @return	セッション情報
	 */
	public String getSession() {
		return this.session;
	}

	/**
	 * セッション情報の有効チェックを行う
	 * @return	true セッション情報が有効である
	 */
	public boolean check() {
		if(this.session != null) {
			try {
				Connection con = new Connection();
				con.addHeader("Cookie", String.format("session=%s", this.session));
				// The request has no body; the session travels only in the Cookie header.
				con.post(Login.urlLoginCheck, (StringEntity)null);

				if(con.getStatusCode() == HttpStatus.SC_OK) {
					JSONObject json = new JSONObject(con.getString());
					// A reply without a "status" key throws, and the catch below clears the
					// session.
					if(!json.getString("status").equals("1")) {
						// セッション無効
						this.session = null;
					}
				} else {
					// セッション無効
					this.session = null;
				}
			} catch(Exception ex) {
				// エラーが発生した場合はセッションを無効とする
				this.session = null;
			}
		}

		return this.session != null;
	}

	/**
	 * ログイン認証を行う
	 * @return	true ログイン認証が成功
	 */
	public boolean login() {
		boolean result = false;

		try {
			// A null field is formatted as the text "null". Values are URL-encoded, so "a@b"
			// becomes "a%40b".
			String entityString = String.format("mail=%s&password=%s",
					this.userId == null ? null : URLEncoder.encode(this.userId, "UTF-8"),
					this.password == null ? null : URLEncoder.encode(this.password, "UTF-8"));
			Connection con = new Connection();
			con.post(Login.urlLogin, new StringEntity(entityString));

			if(con.getStatusCode() == HttpStatus.SC_OK) {
				this.session = con.getSession();
			} else
				throw new Exception();
		} catch(Exception ex) {
			// On failure nothing is saved, and the session field keeps its previous value.
			return false;
		}

		SharedPreferences pref = this.context.getSharedPreferences("jointapps", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("session", this.session);
		// commit writes the preferences synchronously before login reports success.
		editor.commit();

		result = true;

		return result;
	}
}
