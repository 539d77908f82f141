package com.nordafen.utils.remindeer.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.helperClasses.Eula;

/**
 * Shows the application name and version, and a button to read the EULA again.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed; the version is left empty otherwise.
        }

        //The few views of this screen are built here instead of in a layout file
        TextView nameText = new TextView(this);
        nameText.setTextAppearance(this, android.R.style.TextAppearance_Large);
        nameText.setText(R.string.app_name);

        TextView versionText = new TextView(this);
        versionText.setText(getString(R.string.about_version, versionName));

        Button eulaButton = new Button(this);
        eulaButton.setText(R.string.eula_title);
        eulaButton.setOnClickListener(this);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        root.addView(nameText);
        root.addView(versionText);
        root.addView(eulaButton);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        // Only shows the agreement; accepting or rejecting it happens at first start.
        Eula.createEulaDialog(this).setPositiveButton(android.R.string.ok, null).show();
    }
}
