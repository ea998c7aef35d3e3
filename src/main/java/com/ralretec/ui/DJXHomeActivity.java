/*
 * Hosts the DJX SDK drama library home screen. onCreate closes the activity with a toast if the
 * SDK did not start. Otherwise it registers a receiver for the player-exit broadcast and builds
 * the home widget, whose fragment fills the layout container. Both drama-selection paths cache the
 * drama's cover and open DjxDramaPlayerActivity with drama_id, drama_index and title extras. When
 * the player broadcasts its exit action, the receiver refreshes the widget. The receiver and the
 * widget are the only shared state, and onDestroy releases both.
 */
package com.ralretec.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.DJXSdk;
import com.bytedance.sdk.djx.IDJXDramaDetailDelegate;
import com.bytedance.sdk.djx.IDJXWidget;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;

import java.util.Map;

import res.IdRes;
import res.LayoutIds;

import app.unlock.DramaCoverStore;
import app.unlock.DramaUnlockListener;
import app.unlock.EventTracker;
import app.unlock.UnlockPolicy;

public class DJXHomeActivity extends AppCompatActivity {

    /**
     * Stays null until registration assigns it, and is reset to null after onDestroy unregisters
     * it, so later code sees that nothing is registered.
     */
    public BroadcastReceiver exitReceiver;
    /**
     * Stays null when createDramaHome returns null or initDramaHome throws before the assignment;
     * the receiver and onDestroy both check for null.
     */
    public IDJXWidget widget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_djx_home);

        // This check runs before anything is registered or created, so the early finish leaves
        // nothing to release; onDestroy's null checks handle that path.
        if (!DJXSdk.isStartSuccess()) {
            Toast.makeText(this, "短剧内容服务未就绪", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The receiver is registered before the widget exists, but it reads widget only when a
        // broadcast arrives, so an early broadcast does nothing.
        registerDramaPlayerExitReceiver();
        initDramaHome();
    }

    @Override
    public void onDestroy() {
        if (exitReceiver != null) {
            try {
                // The catch also covers a receiver that was assigned but never registered, because
                // registerReceiver threw inside registerDramaPlayerExitReceiver.
                unregisterReceiver(exitReceiver);
            } catch (Throwable ignored) {}
            exitReceiver = null;
        }
        if (widget != null) {
            try {
                widget.destroy();
            } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    public final void registerDramaPlayerExitReceiver() {
        try {
            IntentFilter filter = new IntentFilter("com.ralretec.action.DRAMA_PLAYER_EXITED");
            exitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (widget != null) {
                        try {
                            // When the widget reports that it can handle a back press, it gets
                            // backRefresh; otherwise it gets a full refresh.
                            if (widget.canBackPress()) {
                                widget.backRefresh();
                            } else {
                                widget.refresh();
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            };
            // From API 33 the flag overload is available, and RECEIVER_NOT_EXPORTED keeps
            // broadcasts from other apps from reaching this receiver; older versions use the plain
            // overload.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(exitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(exitReceiver, filter);
            }
        } catch (Throwable ignored) {}
    }

    public final void initDramaHome() {
        try {
            DramaUnlockListener unlockListener = new DramaUnlockListener(this);
            new DramaCloseListener();
            // Unlocking runs in specific mode, with the minimum lock set taken from UnlockPolicy
            // and callbacks going to unlockListener; the SDK's own reward dialog is hidden.
            DJXDramaDetailConfig config = DJXDramaDetailConfig.obtain(DJXDramaUnlockAdMode.MODE_SPECIFIC,
                    UnlockPolicy.get(this).getMinLockSet(),
                    unlockListener).hideRewardDialog(true);
            DJXWidgetDramaHomeParams params = DJXWidgetDramaHomeParams.obtain(config)
                    .showBackBtn(true)
                    .showPageTitle(true)
                    .showChangeBtn(true)
                    .setEnterDelegate(new IDJXDramaDetailDelegate() {
                        @Override
                        public void onEnter(Context context, DJXDrama dramaItem, int position) {
                            if (dramaItem == null) {
                                return;
                            }
                            DramaCoverStore.cacheCover(getApplicationContext(), dramaItem);
                            Intent intent = new Intent(context, DjxDramaPlayerActivity.class);
                            intent.putExtra("drama_id", dramaItem.id);
                            // The position is clamped so the player never gets an index below 1;
                            // for example, position 0 becomes 1, while position 5 stays 5.
                            intent.putExtra("drama_index", Math.max(position, 1));
                            String title = dramaItem.title;
                            intent.putExtra("title", title == null ? "短剧" : title);
                            // The context comes from the SDK and may not be an Activity, and
                            // starting an activity from a non-Activity context requires NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    })
                    .listener(new IDJXDramaHomeListener() {
                        @Override
                        public void onItemClick(DJXDrama dramaItem, Map map) {
                            if (dramaItem == null) {
                                return;
                            }
                            DramaCoverStore.cacheCover(getApplicationContext(), dramaItem);
                            Intent intent = new Intent(DJXHomeActivity.this, DjxDramaPlayerActivity.class);
                            intent.putExtra("drama_id", dramaItem.id);
                            intent.putExtra("drama_index", 1);
                            String title = dramaItem.title;
                            intent.putExtra("title", title == null ? "短剧" : title);
                            startActivity(intent);
                        }
                    });
            widget = DJXSdk.factory().createDramaHome(params);
            // A null widget is reported as an error event, and the activity closes, because there
            // is no fragment to show.
            if (widget == null) {
                Toast.makeText(this, "短剧剧库组件创建失败", Toast.LENGTH_SHORT).show();
                EventTracker.reportError(this, "djx_home_widget_null",
                        "createDramaHome 返回 null，剧库首页无法展示");
                finish();
                return;
            }
            Fragment fragment = widget.getFragment();
            // commitAllowingStateLoss lets the fragment be attached even if the activity state has
            // already been saved, instead of throwing.
            getSupportFragmentManager().beginTransaction()
                    .replace(IdRes.djx_home_container, fragment)
                    .commitAllowingStateLoss();
        } catch (Throwable throwable) {
            // A failure after createDramaHome can leave widget set; onDestroy still destroys it
            // once finish runs.
            Log.e("DJXHomeActivity", "初始化 DJX 剧库首页失败", throwable);
            Toast.makeText(this, "短剧剧库初始化失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public class DramaCloseListener extends IDJXDramaListener {
        @Override
        public void onDJXClose() {}
    }
}
