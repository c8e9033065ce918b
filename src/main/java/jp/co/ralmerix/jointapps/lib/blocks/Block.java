package jp.co.ralmerix.jointapps.lib.blocks;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

import jp.co.ralmerix.jointapps.lib.app.App;

/**
 * すべてのBlockの共通インターフェイス
 *
 */
public abstract class Block {

	/**
	 * RawBlock maps the type codes S, V, O and C to these values in that order.
	 */
	public static enum BlockType {
		TRIGGER,
		ACTION,
		EXPRESSION,
		DATA
	}

	/** 所属するAppオブジェクト */
	protected App parentApp = null;

	/** プロパティ */
	private HashMap<String, String> property = null;
	
	/**
	 * コンストラクタです。<br>
	 * Blockクラスを継承する際は、かならずデフォルトコンストラクタを用意してください。<br>
	 */
	public Block() {
		// Each instance starts with its own empty map. HashMap allows null values, and Parser
		// stores null for a property with no text.
		this.property = new HashMap<String, String>();
	}
	
	/**
	 * このBlockの生成よりも前に実行されるステップです。<br>
	 * このBlockのインスタンス生成に必要な準備を行ってください。
	 */
	public void onInitialize() {}

	/**
	 * このBlockが非表示になったときに実行されるステップです。
	 */
	public void onDeactive() {}
	
	/**
	 * Blockの破棄時に実行するステップです。
	 */
	public void onDestroy() {}

	/**
	 * 登録先のAppとの依存関係を設定します。
	 * @param app 登録先のApp
	 */
	public void setApp(App app) {
		this.parentApp = app;
	}

	/**
	 * 登録されているすべてのプロパティを取得します。
	 * @return
	 */
	protected HashMap<String, String> getAllProperties() {
		return this.property;
	}
	
	/**
	 * すべてのプロパティをmapから設定します。
	 * @param property
	 */
	protected void setAllProperties(HashMap<String, String> property) {
		// Keeps the given map itself, not a copy. Both holders see later changes.
		this.property = property;
	}
	
	/**
	 * プロパティを追加します。
	 * @param name プロパティの名前
	 * @param value プロパティの内容
	 */
	public void setProperty(String name, String value) {
		this.property.put(name, value);
	}
	
	/**
	 * プロパティの値を取得します。
	 * @param name プロパティの名前
	 * @return プロパティの値
	 */
	public String getProperty(String name) {
		return this.property.get(name);
	}
	
	/**
	 * プロパティの値を取得します。<br>
	 * nameで指定した名前のプロパティが存在しない場合はdafaultValueで指定された文字列を返します。
	 * @param name プロパティの名前
	 * @param dafaultValue 対応する名前のプロパティが存在しない場合に返される文字列
	 * @return プロパティの値
	 */
	public String getProperty(String name, String dafaultValue) {
		// Uses containsKey, so a stored null is returned as null instead of the default.
		if (this.property.containsKey(name)) {
			return this.property.get(name);
		}
		else {
			return dafaultValue;
		}
	}

	/**
	 * 指定したプロパティの値を取得します。
	 * @param name プロパティの名前
	 * @param defaultValue 対応する名前のプロパティが存在しない場合やプロパティが数字以外の場合に返される数値
	 * @return プロパティの数値
	 */
	public int getPropertyInt(String name, int defaultValue) {
		// parseInt does not trim, so " 12" falls back to the default. A stored null also returns
		// the default.
		int result = defaultValue;
		String value = this.property.get(name);
		if (value != null) {
			try {
				result = Integer.parseInt(value);
			}
			catch (NumberFormatException e) {
				// 数値でない場合はデフォルト値のまま
			}
		}
		return result;
	}

	/**
	 * 指定したプロパティの値を取得します。
	 * @param name プロパティの名前
	 * @param defaultValue 対応する名前のプロパティが存在しない場合やプロパティが数字以外の場合に返される数値
	 * @return プロパティの数値
	 */
	public Float getPropertyFloat(String name, float defaultValue) {
		// Always returns a non-null Float: the parsed value or the boxed default.
		Float result = null;
		String value = this.property.get(name);
		if (value == null) {
			result = defaultValue;
		}
		else {
			try {
				result = Float.parseFloat(value);
			}
			catch (NumberFormatException e) {
				result = defaultValue;
			}
		}
		return result;
	}
	
	/**
	 * 指定したリソースIDに対応するパスを取得します。
	 * @param resourceId リソースのID
	 * @return URI
	 */
	public Uri getResourceUri(int resourceId) {
		File file = Environment.getExternalStorageDirectory();
	    // Example: id 123456 gives folder 12 and the path .../jointapps/resources/12/123456. The
	    // result is a plain path with no scheme.
	    int folderId = resourceId / 10000;
		StringBuilder path = new StringBuilder();
		String fullPath = path.append(file.getPath())
			.append("/jointapps/resources/")
			.append(folderId)
			.append("/")
			.append(resourceId)
			.toString();
		return Uri.parse(fullPath);
	}

	/**
	 * 指定したファイル名に対応するキャッシュへのフルパスを取得します。<br>
	 * あくまでファイルパスの取得のみで、実体のファイルは作成しません。<br>
	 * キャッシュフォルダ外を指すファイル名の場合はキャッシュフォルダのパスを返します。
	 * @param fileName キャッシュファイル名
	 * @return フルパス
	 */
	public String getCachePath(String fileName) {
		File file = Environment.getExternalStorageDirectory();
		StringBuilder path = new StringBuilder();
		File folder = new File(path.append(file.getPath())
			.append("/jointapps/cache/")
			.toString());
		// mkdirs also creates jointapps/ on a fresh device; its result is ignored. A path is
		// returned even if creation fails.
		if (folder.exists() == false) {
			folder.mkdirs();
		}
		// normalize resolves "..", so "../x" lands outside cache, fails the prefix test, and
		// yields the cache folder path.
		URI rootUri = folder.toURI().normalize();
		// 取得対象
		String targetPath = folder.getAbsolutePath() + "/" + fileName;
		File targetFile = new File(targetPath);
		URI targetUri = targetFile.toURI().normalize();
		String result = null;
		if (targetUri.toString().indexOf(rootUri.toString()) == 0) {
			result = targetFile.getAbsolutePath();
		}
		else {
			Log.w(this.getClass().getName(), "Cache path is wrong.[" + targetPath + "]");
			result = folder.getAbsolutePath();
		}
		return result;
	}
	
	/**
	 * 指定したViewに対してBlockの幅・高さ・位置のレイアウト設定を反映させます。
	 * @param view
	 */
	public void setLayout(View view, int defaultWidth, int defaultHeight, int defaultX, int defaultY) {
		// Each value falls back to its default when the property is missing or not an integer. x
		// and y become top-left margins.
		int width = this.getPropertyInt("width", defaultWidth);
		int height = this.getPropertyInt("height", defaultHeight);
		int x = this.getPropertyInt("x-position", defaultX);
		int y = this.getPropertyInt("y-position", defaultY);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
		layoutParams.setMargins(x, y, 0, 0);
		layoutParams.gravity = Gravity.TOP;
		view.setLayoutParams(layoutParams);
	}
}
