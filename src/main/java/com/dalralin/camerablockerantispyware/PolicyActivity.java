/*
 * Shows the privacy policy text with a checkbox and an agree button. The button is enabled only
 * while the box is ticked. onClick checks the box again before it records that the policy was
 * shown and replaces this screen with MainActivity.
 */
package com.dalralin.camerablockerantispyware;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;

public class PolicyActivity extends AppCompatBaseActivitiy {

    TextView policyText;
    CheckBox privacyCheckBox;
    private boolean agreed = false;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        // Status bar colouring uses Lollipop-and-later APIs; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // must be set and translucency cleared for setStatusBarColor to take effect.
        if (AppUtils.isLollipopOrLater()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_bg));
        }
        final Button agreeButton = findViewById(R.id.btnAgree);
        // setOnClickListener takes a View.OnClickListener, so this activity acts as one through
        // its base class and handles the tap in onClick below.
        agreeButton.setOnClickListener(this);

        policyText = findViewById(R.id.tvPolicy);
        privacyCheckBox = findViewById(R.id.cbPrivacyPolicy);
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button's starting state comes from the layout; from then on it simply
                // follows the checkbox.
                if (isChecked) {
                    agreeButton.setEnabled(true);
                } else
                    agreeButton.setEnabled(false);
            }
        });
        // LinkMovementMethod makes any links in the policy text tappable.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        // Checked again here, so a click does nothing unless the box is ticked.
        if (privacyCheckBox.isChecked()) {
            AppPreferences preferences = AppPreferences.getInstance(this);
            preferences.setPrivacyPolicyShown(true);
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the policy screen, so Back from MainActivity does not return to
            // it.
            finish();
        }
    }
}
