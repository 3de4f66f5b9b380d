/*
 * Shows the user's notification list. onCreate raises a loading dialog, prepares the RecyclerView
 * and starts an asynchronous load through NotificationApi. The result comes back as an
 * AlarmDTO.List event to the Otto @Subscribe handler onNotificationsLoaded. That handler dismisses
 * the dialog and then shows the rows, an empty-state view or a failure toast. A Flags event or the
 * header close button ends the screen.
 */
package com.belsalin.alarm;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.BaseActivity;
import com.belsalin.event.Flags;
import com.belsalin.rest.delivery.AlarmDTO;
import com.belsalin.rest.response.NotificationResponse;
import com.belsalin.rest.response.dao.Notification;
import com.belsalin.sync.word.NotificationApi;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;

import java.util.ArrayList;

/**
 * alarm 화면 처리를 위한 {@link android.app.Activity} 클래스
 */
public class AlarmActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tags this screen's load request; Class.hashCode is an identity hash, so the value is fixed
     * within one process but may differ between runs.
     */
    private static final int requestCode = AlarmActivity.class.hashCode();
    private RecyclerView alarmList;
    private LoadingDialog loadingDialog;

    /**
     * header Close 버튼 click
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.header_close) {
            finish();
        }
    }

    /**
     * 생성 콜백
     *
     * @param savedInstanceState 초기화 데이터
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        loadingDialog = new LoadingDialog(this);
        // The dialog is shown before the request starts so it covers the whole load; only
        // onNotificationsLoaded dismisses it.
        loadingDialog.show();

        alarmList = (RecyclerView) findViewById(R.id.alarms);
        alarmList.setLayoutManager(new LinearLayoutManager(this));
        alarmList.setItemAnimator(new DefaultItemAnimator());
        findViewById(R.id.header_close).setOnClickListener(this);
        // Returns without waiting; the outcome arrives later as an AlarmDTO.List event in
        // onNotificationsLoaded.
        NotificationApi.loadAlarms(this, requestCode);
    }

    /**
     * 로그아웃 처리
     *
     * @param flags 로그아웃 이벤트
     */
    @com.squareup.otto.Subscribe
    public void onLogout(Flags flags) {
        finish();
    }

    /**
     * Alarm 을 load한 후 처리
     *
     * @param response alarm 정보 {@link AlarmDTO.List}
     */
    @com.squareup.otto.Subscribe
    public void onNotificationsLoaded(AlarmDTO.List response) {
        loadingDialog.dismiss();

        if (response.success) {
            NotificationResponse notificationResponse = response.response;
            ArrayList<Notification> notifications = notificationResponse.notifications;
            // totalCount, not the list size, picks the empty state; for example, a non-null empty
            // list with totalCount 3 gets an adapter with zero rows instead of the empty view.
            if (notifications == null || notificationResponse.totalCount <= 0) {
                alarmList.setVisibility(View.GONE);
                findViewById(R.id.alarm_empty).setVisibility(View.VISIBLE);
            } else {
                alarmList.setAdapter(new NotificationAdapter(this, notifications));
            }
        } else {
            // httpStatus -1 : 네트워크 연결 없음
            if (response.httpStatus != -1) {
                // Every failure other than -1, such as an HTTP error status, falls to this generic
                // receive-failed message.
                Toast.makeText(this, R.string.alert_receive_alarms_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Activity 명 반환
     *
     * @return activity 명
     */
    @Override
    protected String getScreenName() {
        return "Notifications";
    }
}
