/*
 * Confirmation screen opened after a signup or a deferred signup, showing the confirmation_text
 * setting in the instruction font, optional footer and banner images, a content image and a
 * get-started button. The button opens the start module chosen by the start_page_index setting and
 * then calls finishWithoutTransition. setupView builds everything and runs again after a
 * configuration change, once the layout is inflated again.
 */
package com.prilaria.android.baseapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.wtebaby.R;

public class ThankYouActivity extends ModuleActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Uses the about module's settings, as the signup screen does, set before super.onCreate
        // inflates the thank-you layout.
        super.setModulePrefSetName(BaseApplication.getInstance().getAboutModulePname());
        super.onCreate(savedInstanceState, R.layout.thank_you, "newsletter_setting_name");
        BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

        setupView();

    }


    /** Set up the view. */
    protected void setupView() {


        TextView enterEmailLabel = (TextView)findViewById(R.id.enter_email_label);
        SbdActivityHelper.setTextViewStyledText(this, enterEmailLabel, getSbdSettings().getString(getActivityPrefSet(), "confirmation_text", ""), "instructions_font", "instructions_font_color", "instructions_font_size");

        // Footer and banner are optional; a missing view or drawable is caught and ignored.
        try{
            ImageView footerImage = (ImageView)this.findViewById(R.id.footer_image);
            String resourceName = getHelper().getString("footer", null);
            int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);

            footerImage.setImageResource(resId);
        } catch (Exception e){

        }
        try{
            ImageView bannerImage = (ImageView)this.findViewById(R.id.banner);
            String resourceName = getHelper().getString("banner_image", null);
            int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);

            bannerImage.setImageResource(resId);
        } catch (Exception e){

        }



        // Content image and button are outside any try block, so a failure here stops setupView.
        ImageView contentImage = (ImageView)this.findViewById(R.id.content_image);
        String resourceName = getHelper().getString("content_image", null);
        int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);

        contentImage.setImageResource(resId);

        // setup start button
        Button getStartedButton = (Button)findViewById(R.id.get_started_button);
        resourceName = getHelper().getString("get_started_button", null);
        resId = BaseApplication.getResourceFromDrawableName(resourceName, this);
        getStartedButton.setBackgroundResource(resId);


        getStartedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Drawable d = v.getBackground();
                // Darkens the button with a half-alpha white MULTIPLY filter and clears it 100 ms
                // later as brief press feedback.
                d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
                v.setBackgroundDrawable(d);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        d.clearColorFilter();
                        v.setBackgroundDrawable(d);
                    }
                }, 100);

                // Start module name from start_page_index, such as 'module_v2_3' for index 3; its
                // activity class comes from SbdActivityHelper and the name is passed on as
                // module_pname.
                final String modulePname = String.format("module_v2_%d", SbdActivityHelper.getSbdSettings().getApplicationPrefSet().getInt("start_page_index", 0));
                final Class<?> klass = SbdActivityHelper.getActivityClassForModule(modulePname);
                final Intent intent = new Intent(ThankYouActivity.this, klass);
                intent.putExtra("module_pname", modulePname);
                startActivity(intent);
                finishWithoutTransition();
            }});


            // After half a second the scroll view is scrolled to its bottom; any failure, such as
            // a missing scroll_view, is ignored.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        ((ScrollView)findViewById(R.id.scroll_view)).fullScroll(ScrollView.FOCUS_DOWN);
                    } catch (final Exception e) {

                    }
                }
            }, 500);


    }




    @Override
    public boolean handleBackButton() {
        return false;
    }


    @Override
    public boolean showAds() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inflates the layout again and rebuilds views and listeners in place of a restart.
        setContentView(R.layout.thank_you);
        setupView();
    }


}
