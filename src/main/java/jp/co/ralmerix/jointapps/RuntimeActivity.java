/*
 * Runs a downloaded app in place, identified by the "appId" extra: it reads app.xml from that
 * app's folder, sets the static connection settings, builds an App from the XML and runs it. Later
 * lifecycle events and activity results are forwarded to that App while it exists.
 */
package jp.co.ralmerix.jointapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import jp.co.ralmerix.jointapps.base.DataBinder;
import jp.co.ralmerix.jointapps.data.AppTable;
import jp.co.ralmerix.jointapps.lib.app.App;

public class RuntimeActivity extends FragmentActivity {

    private App app = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            // Without extras the activity finishes and app stays null, so every lifecycle forward
            // below does nothing.
            finish();
        } else {
            //======================================
            // Data
            //======================================
            String appId = bundle.getString("appId");
            AppTable.AppInfo appInfo = new AppTable.AppInfo(appId);
            
            //======================================
            // Load AppInfo
            //======================================
            DataBinder binder = DataBinder.getInstance();
            // For appId "a1" the file read is <external files dir>/apps/a1/app.xml.
            String path = getExternalFilesDir(null).getAbsolutePath() + "/apps/" + appInfo.appId + "/";
            String xml = binder.loadTextFile(path + "app.xml");

            //======================================
            // Create App
            //======================================
            MainActivity.initConnection(this);
            // The connection settings are set before the App is built and run.
            app = new App();
            app.loadXml(this, xml);
            app.run(this);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (app != null) app.onDestroy();
        // Clearing the field keeps any later callback from reaching a destroyed App.
        app = null;
    }
    @Override
    protected void onPause() {
        if (app != null) app.onPause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        if (app != null) app.onResume();
        super.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from activities the App started are passed to it.
        if (app != null) app.onActivityResult(requestCode, resultCode, data);
    }

}
