/*
 * Navigation drawer header that shows the user's picture, name and email and keeps them current
 * from profile events. Once inflation finishes it fills its views from User.get, and it subscribes
 * to the EventBus only while attached to a window. It redraws when a profile update, image change
 * or image deletion reports success. Taps on the picture, name or email open the profile screen.
 */
package com.belsalin.bookshelf.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.belsalin.ActivityLauncher;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.response.dao.User;
import com.belsalin.view.ProfileView;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;
import com.taldaro.wrapper.Baskia;

public class NavigationHeader extends LinearLayout implements View.OnClickListener {
    private Context context;
    private User    user;

    private ProfileView profileImage;
    private TextView    nameText;
    private TextView    emailText;

    public NavigationHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow () {
        // Registration lasts from attach to detach, so a detached header receives no events.
        super.onAttachedToWindow();

        EventBus.register(this);
    }
    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();

        EventBus.unregister(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Views are looked up after inflation finishes because bindProfile and the event handlers
        // all use these fields.
        profileImage = findViewById(R.id.iv_nav_image);
        nameText     = findViewById(R.id.tv_nav_header_name);
        emailText    = findViewById(R.id.tv_nav_header_email);

        profileImage.setOnClickListener(this);
        nameText.setOnClickListener(this);
        emailText.setOnClickListener(this);
        findViewById(R.id.layout_nav_header).setOnClickListener(this);

        // get user information
        user = User.get(context);

        bindProfile();
    }

    private void bindProfile () {
        // set user information
        Baskia.loadImage(context, profileImage, user.profile_img, R.drawable.profile_placeholder);

        nameText.setText(user.name);
        emailText.setText(user.email);
    }

    @Subscribe
    public void onProfileUpdated (AuthDTO.ProfileUpdated response) {
        // A failed response leaves the current user and views unchanged.
        if (response.success) {
            user = response.user;

            bindProfile();
        }
    }
    @Subscribe
    public void onProfileImageUpdated (AuthDTO.ProfileImageUpdated request) {
        // Only the picture changes. The stored user keeps its old image address, which bindProfile
        // would load again after a later profile update.
        if (request.success) {
            Baskia.loadImage(context, profileImage, request.response.profile_url, R.drawable.profile_placeholder);
        }
    }
    @Subscribe
    public void onProfileImageDeleted (AuthDTO.ProfileImageDeleted request) {
        if (request.success) {
            profileImage.setImageResource(R.drawable.profile_placeholder);
        }
    }

    @Override
    public void onClick(View v) {
        // The header layout also uses this listener but has no case here, so tapping outside the
        // three views does nothing.
        switch (v.getId()) {
            case R.id.iv_nav_image:
            case R.id.tv_nav_header_name:
            case R.id.tv_nav_header_email: {
                ActivityLauncher.openProfile(context); }
            break;
        }
    }
}
