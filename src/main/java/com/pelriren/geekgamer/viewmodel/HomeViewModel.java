package com.pelriren.geekgamer.viewmodel;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.NotificationInfoBean;
import com.pelriren.geekgamer.utils.AIUtils;
import com.pelriren.geekgamer.utils.AsyncHelper;

import org.json.JSONException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import app.common.log.Logger;

/**
 * The home screen's data: the notification bar config, fetched from the server's /notice.
 * A fetch that fails posts nothing, so the bar keeps its layout state.
 */
public class HomeViewModel extends ViewModel {
    private static final String TAG = "HomeViewModel";

    private final MutableLiveData<NotificationInfoBean> homeLiveData = new MutableLiveData<>();
    private WeakReference<LifecycleOwner> owner = new WeakReference<>(null);

    /** The screen the data is for; a result that arrives after it is destroyed is dropped. */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        owner = new WeakReference<>(lifecycleOwner);
    }

    public void getNotificationInfo() {
        final String url = AIUtils.getServerUrl(GeekGamer.appContext) + "/notice";
        new Thread(() -> {
            NotificationInfoBean bean;
            try {
                bean = NotificationInfoBean.parse(new String(AsyncHelper.download(url), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                Logger.warn(TAG, "getNotificationInfo: " + url + " failed, " + e);
                return;
            }
            LifecycleOwner current = owner.get();
            if (current != null && current.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                return;
            }
            homeLiveData.postValue(bean);
        }, "HomeNotice").start();
    }

    public LiveData<NotificationInfoBean> getHomeLiveData() {
        return homeLiveData;
    }
}
