/*
 * Binds a list of Notification objects to RecyclerView rows and handles taps on them. Each row
 * shows the message and a relative time. It also shows either the remote cover image or, when
 * there is none, an icon chosen by notification type. bind stores the row's notification on its
 * holder, and onClick reads it back. A tap opens a note or a link depending on the type.
 */
package com.belsalin.alarm;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.ActivityLauncher;
import com.belsalin.rest.response.dao.Notification;
import com.belsalin.util2.TimeFormatter;
import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;
import com.taldaro.util.ui.ViewUtils;
import com.taldaro.wrapper.Baskia;

import java.util.ArrayList;

/**
 * notification list 를 처리하기 위한 class
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list reference as given; it may be null, which getItemCount treats as an
     * empty list.
     */
    private ArrayList<Notification> notifications;
    private Context context;

    /**
     * 생성자
     *
     * @param context Activity {@link Context}
     * @param notifications notification list
     */
    public NotificationAdapter(Context context, ArrayList<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    /**
     * notification item 갯수 반환
     *
     * @return list 갯수
     */
    @Override
    public int getItemCount() {
        // A null list yields 0 rows, so onBindViewHolder is never reached with a null list.
        return notifications != null ? notifications.size() : 0;
    }

    /**
     * notification 정보를 화면에 설정
     *
     * @param holder {@link NotificationViewHolder}
     * @param position item 위치 (index)
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates NotificationViewHolder, so this check always passes for
        // holders from this adapter.
        if (holder instanceof NotificationViewHolder) {
            ((NotificationViewHolder) holder).bind(notifications.get(position));
        }
    }

    /**
     * alarm notification ViewHolder 생성
     *
     * @param parent item 이 추가될 parent {@link ViewGroup}
     * @param viewType viewType
     * @return {@link NotificationViewHolder}
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        return new NotificationViewHolder(LayoutInflater.from(context).inflate(R.layout.alarm_event_item, parent, false));
    }

    /**
     * notification item view holder.<br>
     * notification 정보를 화면에 출력하고, notification 클릭시 지정된 action 을 실행
     *
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;
        public TextView titleView;
        public TextView dateView;
        public Notification notification;

        /**
         * 생성자
         *
         * @param view notification view
         */
        public NotificationViewHolder(View view) {
            super(view);
            // The listener covers the whole row, and onClick acts on whatever notification the
            // last bind stored.
            itemView.setOnClickListener(this);
            imageView = (ImageView) view.findViewById(R.id.notification_image);
            titleView = view.findViewById(R.id.notification_title);
            dateView = view.findViewById(R.id.notification_date);
        }

        /**
         * notification type 에 따른 icon 설정
         *
         * @param type notification type
         */
        private void bindIconType(int type) {
            // Turns 10dp into pixels for this screen's density; it is the inset used for types 1,
            // 3 and unknown types.
            int padding = ScreenUtils.dpToPxByDensityDpi(context, 10);
            // Rows are recycled, so every branch sets padding, image and width together, which
            // leaves nothing over from a previous row. Types 0 and 2 draw full-bleed at wrap
            // width. The other types sit in a fixed 60dp box with 10dp padding on each side, which
            // leaves 40dp for the drawable.
            switch (type) {
                case 0:
                    imageView.setPadding(0, 0, 0, 0);
                    imageView.setImageResource(R.drawable.ic_alarm_default);
                    ViewUtils.setWidth(imageView, ViewGroup.LayoutParams.WRAP_CONTENT);
                    break;
                case 1:
                    imageView.setPadding(padding, padding, padding, padding);
                    imageView.setImageResource(R.drawable.ic_alarm_reward);
                    ViewUtils.setWidth(imageView, ScreenUtils.dpToPxByDensityDpi(context, 60));
                    break;
                case 2:
                    imageView.setPadding(0, 0, 0, 0);
                    imageView.setImageResource(R.drawable.ic_alarm_collection);
                    ViewUtils.setWidth(imageView, ViewGroup.LayoutParams.WRAP_CONTENT);
                    break;
                case 3:
                    imageView.setPadding(padding, padding, padding, padding);
                    imageView.setImageResource(R.drawable.ic_alarm_notice);
                    ViewUtils.setWidth(imageView, ScreenUtils.dpToPxByDensityDpi(context, 60));
                    break;
                // Any type not listed above, including 4, gets the default icon in the padded 60dp
                // layout.
                default:
                    imageView.setPadding(padding, padding, padding, padding);
                    imageView.setImageResource(R.drawable.ic_alarm_default);
                    ViewUtils.setWidth(imageView, ScreenUtils.dpToPxByDensityDpi(context, 60));
                    break;
            }
        }

        /**
         * notification 정보를 화면에 설정
         *
         * @param notification {@link Notification}
         */
        public void bind(Notification notification) {
            // Kept so onClick acts on the notification currently shown in this recycled row.
            this.notification = notification;
            titleView.setText(notification.message);
            dateView.setText(TimeFormatter.getRelativeTime(context, notification.reg_time));

            // TextUtils.isEmpty is true for both null and "", so either case falls back to the
            // type icon.
            if (TextUtils.isEmpty(notification.cover_img)) {
                bindIconType(notification.type);
            } else {
                // Padding and width are reset because a recycled row may still carry the 60dp
                // padded layout from a type icon.
                imageView.setPadding(0, 0, 0, 0);
                ViewUtils.setWidth(imageView, ViewGroup.LayoutParams.WRAP_CONTENT);
                Baskia.loadImage(context, imageView, notification.cover_img, R.drawable.ic_alarm_default);
            }
        }

        /**
         * notification 선택시 처리를 위한 click callback
         *
         * @param v {@link View}
         */
        @Override
        public void onClick(View v) {
            // Type 0 opens a note by its bid. Types 3 and 4 open the link only when it is
            // non-empty. Types 1, 2 and any other type do nothing on tap.
            switch (this.notification.type) {
                case 0:
                    ActivityLauncher.openNote(context, this.notification.bid, null);
                    break;
                case 3:
                    if (!TextUtils.isEmpty(this.notification.link)) {
                        ActivityLauncher.openUrl(context, this.notification.link);
                    }
                    break;
                case 4:
                    if (!TextUtils.isEmpty(this.notification.link)) {
                        ActivityLauncher.openUrl(context, this.notification.link);
                    }
                    break;
            }
        }
    }
}
