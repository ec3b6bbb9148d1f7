/*
 * Runs the home screen, which opens the scanner, the instructions and a popup with About and
 * Settings. After the privacy prompt is accepted it enables the buttons and creates a
 * BluetoothDeviceManager; stateReceiver then watches the adapter and headset links and, when a
 * matching headset connects, schedules a connect through handler message 41. Message 42 is a
 * connect retry after a failed attempt and message 43 a reply timeout that disconnects. A reply
 * with command 0x20 sets leftEarState and the application's enabled flag and then closes the link,
 * and the popup's Settings entry uses leftEarState to choose between SettingActivity and an
 * upgrade prompt.
 */
package com.app.ew002.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.util.BluetoothDeviceManager;
import app.util.Logger;
import app.util.StrUtils;
import app.util.TrackerPrefs;

import com.app.ew002.application.Ew002Application;
import com.app.ew002.views.ConfirmDialog;
import com.app.ew002.views.PermissionDialog;
import com.bitaxon.app.ew002.wizard.freebuds.R;

public class MainActivity extends BaseScanActivity {
    /**
     * enableButtons turns this and bookButton on only after agreement; moreButton is not touched
     * there.
     */
    private View otaBleButton;
    private View bookButton;
    private View moreButton;
    // 关于和设置
    private PopupWindow popupWindow;
    // 设置
    private View settingButton;
    /**
     * Stays null until the privacy prompt is accepted.
     */
    private BluetoothDeviceManager deviceManager;
    // 申请权限弹窗
    private PermissionDialog permissionDialog;
    /**
     * Stays false when onCreate finishes early, so onDestroy then skips unregistering a receiver
     * that was never registered.
     */
    private boolean receiverRegistered = false;
    /**
     * 0 means no left-ear report yet and is restored before each connect; a type 1 entry sets 1
     * when its value is 0, otherwise -1.
     */
    private int leftEarState = 0;
    /**
     * Zeroed by message 41 and raised once per retry; retries are sent while it is 0, 1 or 2, so a
     * first attempt gets at most three retries.
     */
    private int retryCount = 0;

    /**
     * Removing any queued 42 first keeps at most one retry pending; with no handler nothing is
     * scheduled.
     */
    private void postConnectDelayed(BluetoothDevice device, int delay) {
        if (this.handler != null) {
            this.handler.removeMessages(42);
            Message message = new Message();
            message.what = 42;
            message.obj = device;
            this.handler.sendMessageDelayed(message, delay);
        }
    }

    private void showPopup(View view) {
        // Built once and reused. Setting-button visibility set here is later kept current by
        // updateSettingButton and stateReceiver.
        if (this.popupWindow == null) {
            View contentView = getLayoutInflater().inflate(R.layout.popup_window, null, false);
            this.popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setFocusable(true);
            this.popupWindow.setOutsideTouchable(true);
            this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.popupWindow.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean z) {
                    MainActivity.this.popupWindow.dismiss();
                }
            });
            this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {

                }
            });
            View aboutView = contentView.findViewById(R.id.about);
            this.settingButton = contentView.findViewById(R.id.btn_setting);
            if (this.settingButton != null) {
                if (Ew002Application.getInstance().isRunning()) {
                    if (this.deviceManager != null && this.deviceManager.isConnected()) {
                        this.settingButton.setVisibility(View.VISIBLE);
                    } else {
                        this.settingButton.setVisibility(View.GONE);
                    }
                } else {
                    this.settingButton.setVisibility(View.GONE);
                }
            }
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    int id = view.getId();
                    if (id == R.id.about) {
                        MainActivity.this.startActivity(new Intent(MainActivity.this, AboutActivity.class));
                    } else if (id == R.id.btn_setting) {
                        // With state 0 no left-ear report has arrived, so the upgrade prompt shows
                        // instead; the extra is true only for state 1.
                        if (MainActivity.this.leftEarState != 0) {
                            MainActivity.this.popupWindow.dismiss();
                            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                            intent.putExtra("LeftVoiceAssistant", MainActivity.this.leftEarState > 0);
                            MainActivity.this.startActivity(intent);
                        } else {
                            MainActivity.this.showUpgradeDialog();
                        }
                        // Settings returns without the shared dismiss below: the settings path has
                        // already dismissed, and on the upgrade path the popup stays open until
                        // the prompt is confirmed.
                        return;
                    }
                    MainActivity.this.popupWindow.dismiss();
                }
            };
            this.settingButton.setOnClickListener(onClickListener);
            aboutView.setOnClickListener(onClickListener);
        }
        // Drops below the anchor, shifted left by 100 dp; at density 2 that is 200 px.
        this.popupWindow.showAsDropDown(view, -dp2px(100), 0);
    }
    private void launchScanner(boolean bleOta) {
        Intent intent = new Intent(this, ScanBTDeviceActivity.class);
        intent.putExtra("is_ble_ota", bleOta);
        startActivity(intent);
    }


    private int dp2px(int dp) {
        // Adding 0.5 before the cast rounds to nearest for positive sizes: 100 dp at density 2.625
        // is 262.5, plus 0.5 gives 263.
        return (int) ((dp * getResources().getDisplayMetrics().density) + 0.5);
    }

    private void enableButtons() {
        this.otaBleButton.setEnabled(true);
        this.bookButton.setEnabled(true);
    }

    /**
     * Called only after agreement, from the dialog or directly, so deviceManager exists only from
     * then on.
     */
    private void initHeadsetLink() {
        this.deviceManager = new BluetoothDeviceManager();
        this.deviceManager.setListener(new BluetoothDeviceManager.ConnectionCallback() {
            @Override
            public void onConnectionStateChanged(boolean connected) {
                if (connected) {
                    MainActivity.this.updateSettingButton();
                } else if (MainActivity.this.deviceManager != null && MainActivity.this.deviceManager.isConnecting()) {
                    // A down event while the manager still reports connecting counts as a failed
                    // attempt: the attempt is dropped and a retry of the manager's device is
                    // queued 4 s later.
                    MainActivity.this.deviceManager.disconnect();
                    if (MainActivity.this.retryCount <= 2) {
                        MainActivity.this.retryCount++;
                        MainActivity.this.postConnectDelayed(MainActivity.this.deviceManager.getConnectedDevice(), 4000);
                    }
                }
            }

            // Each send restarts a 10 s timer; if no reply arrives in time, message 43
            // disconnects.
            @Override
            public void onSend(byte[] data) {
                if (MainActivity.this.handler != null) {
                    MainActivity.this.handler.removeMessages(43);
                    MainActivity.this.handler.sendEmptyMessageDelayed(43, 10000);
                }
            }

            // Any reply, even one too short to parse, cancels the timer; parsing runs on the UI
            // thread.
            @Override
            public void onReceive(byte[] data) {
                if (MainActivity.this.handler != null) {
                    MainActivity.this.handler.removeMessages(43);
                }
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("receive:" + SettingActivity.bytesToHex(data));
                        // The command id sits at index 5, so at least six bytes are needed; bytes
                        // before it are not read.
                        if (data != null && data.length > 5) {
                            int commandId = data[5] & 0xff;
                            Logger.info("receive commandId = " + commandId);
                            if (commandId == 0x20) {
                                // Entries: [type, length, value...], each length + 2 bytes long
                                int offset = 6;
                                byte[] info;
                                String setting;
                                // The loop stops when fewer than two bytes remain for a type and
                                // length, or when the next entry would pass the end. With 10
                                // bytes, offset 6 and a length byte of 2, the entry is 4 bytes, 6
                                // + 4 = 10 fits, bytes 6 to 9 are copied and offset becomes 10,
                                // ending the loop; a trailing partial entry is skipped.
                                while (offset + 1 < data.length && (info = new byte[((data[offset + 1] & 0xff) + 2)]).length + offset <= data.length) {
                                    System.arraycopy(data, offset, info, 0, info.length);
                                    Logger.info("PSIUtil onReceive data  info = " + SettingActivity.bytesToHex(info));
                                    offset += (data[offset + 1] & 0xff) + 2;
                                    // Only type 1 entries are acted on; entries of other types are
                                    // copied and logged only.
                                    if (info[0] == 0x01) {
                                        int value = info[2] & 0xff;
                                        // Value 0 turns the application's enabled flag on and sets
                                        // state 1; value 1 and every other value turn it off and
                                        // set -1.
                                        if (value == 0) {
                                            MainActivity.this.leftEarState = 1;
                                            Ew002Application.getInstance().setEnabled(true);
                                            setting = "左耳语音助手";
                                        } else {
                                            if (value == 0x01) {
                                                MainActivity.this.leftEarState = -1;
                                                Ew002Application.getInstance().setEnabled(false);
                                                setting = "左耳音乐播放、暂停控制";
                                            } else {
                                                MainActivity.this.leftEarState = -1;
                                                Ew002Application.getInstance().setEnabled(false);
                                                setting = "左耳关闭";
                                            }
                                        }
                                        Logger.info(setting);
                                    }

                                }

                                // Once a 0x20 reply is read the link is closed; the next connect
                                // comes from the next 41 or 42 message.
                                if (MainActivity.this.deviceManager != null) {
                                    MainActivity.this.deviceManager.disconnect();
                                }
                            }
                        }
                    }
                });
            }
        });
        this.deviceManager.isHeadsetBluetoothConnected();
    }

    /**
     * Marshals to the UI thread so connection callbacks can call it; shows the button only while
     * the running flag is set and the manager reports connected.
     */
    private void updateSettingButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.this.settingButton != null) {
                    if (Ew002Application.getInstance().isRunning() && MainActivity.this.deviceManager != null && MainActivity.this.deviceManager.isConnected()) {
                        MainActivity.this.settingButton.setVisibility(View.VISIBLE);
                    } else {
                        MainActivity.this.settingButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void checkPrivacyAgreement() {
        boolean agree = TrackerPrefs.isNotificationAgreed(Ew002Application.getInstance());
        Logger.info("showCheckPermissionDialog agree = " + agree);
        // Until agreement, deviceManager stays null. Every deviceManager use here is null-checked for
        // that reason.
        if (!agree) {
            this.permissionDialog = new PermissionDialog(this);
            this.permissionDialog.setupView();
            this.permissionDialog.setListener(new PermissionDialog.PermissionListener() {
                @Override
                public void onConfirm() {
                    // Saved before the manager is made, so later launches skip the dialog and go
                    // straight to the else branch.
                    TrackerPrefs.saveNotificationAgreed(Ew002Application.getInstance(), true);
                    MainActivity.this.enableButtons();
                    MainActivity.this.initHeadsetLink();
                }

                @Override
                public void cancel() {
                    // Declining ends the process.
                    System.exit(0);
                    MainActivity.this.finish();
                }
            });
            this.permissionDialog.show();
        } else {
            enableButtons();
            initHeadsetLink();
        }
    }

    /**
     * Confirming closes the popup if it exists and opens the scanner in BLE OTA mode; cancelling
     * does nothing.
     */
    private void showUpgradeDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setContent(getString(R.string.version_low_please_upgrade), getString(R.string.update_btn), getString(R.string.cancel));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void cancel() {
            }

            @Override
            public void onConfirm() {
                if (MainActivity.this.popupWindow != null) {
                    MainActivity.this.popupWindow.dismiss();
                }
                MainActivity.this.launchScanner(true);
            }
        });
        dialog.show();
    }

    /**
     * Messages 41 and 42 both clear leftEarState and connect to the device in obj, but only 41,
     * the first connect after a headset link, resets retryCount. Message 43 is the reply timeout.
     * With deviceManager still null all three are dropped.
     */
    @Override
    void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);
        if (msg != null) {
            if (msg.what == 41 && msg.obj != null) {
                this.retryCount = 0;
                if (this.deviceManager != null) {
                    this.leftEarState = 0;
                    this.deviceManager.connect((BluetoothDevice) msg.obj);
                }
            } else if (msg.what == 42) {
                if (this.deviceManager != null) {
                    this.leftEarState = 0;
                    this.deviceManager.connect((BluetoothDevice) msg.obj);
                }
            } else if (msg.what == 43) {
                if (this.deviceManager != null) {
                    this.deviceManager.disconnect();
                }
            }
        }
    }

    protected void initLayout() {
        this.otaBleButton = findViewById(R.id.ota_ble_btn);
        this.bookButton = findViewById(R.id.book_btn);
        this.moreButton = findViewById(R.id.more_btn);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.lightStatusBar = true;
        // When started with the brought-to-front flag this instance finishes before any setup, so
        // no prompt, manager or receiver is created for it.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        Logger.info("MainActivity=============onCreate");
        setContentView(R.layout.activity_main);
        requestWakeLockPermission();
        checkPrivacyAgreement();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // Watches both adapter power changes and headset connection changes; stateReceiver handles
        // each.
        registerReceiver(this.stateReceiver, intentFilter);
        this.receiverRegistered = true;
    }

    /**
     * All three message kinds are removed so no connect, retry or timeout runs after destruction.
     */
    protected void onDestroy() {
        if (this.handler != null) {
            this.handler.removeMessages(43);
            this.handler.removeMessages(42);
            this.handler.removeMessages(41);
        }
        if (this.deviceManager != null) {
            this.deviceManager.disconnect();
        }
        if (this.permissionDialog != null && this.permissionDialog.isShowing()) {
            this.permissionDialog.dismiss();
        }
        // The flag is cleared before unregistering, so a repeated pass here does not unregister
        // twice.
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            unregisterReceiver(this.stateReceiver);
        }
        Logger.info("MainActivity=============onDestroy");
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key the task goes to the background; the activity is not finished.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        moveTaskToBack(true);
        return true;
    }

    /**
     * Handles both registered actions; intents with an empty action are ignored.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device;
            int state = 0;
            if (StrUtils.isEmpty(intent.getAction())) {
                return;
            }
            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                Logger.info("Connection changed device Name = " + device.getName() + "  Address = " + device.getAddress());

                // Only a device with no name or with exactly this name is handled; other headsets
                // are ignored.
                if (device.getName() == null || device.getName().equals("FlyPods Lite")) {
                    // The connect is delayed 1 s and replaces any pending 41 or 42.
                    if (state == BluetoothAdapter.STATE_CONNECTED) {
                        Logger.info("BluetoothAdapter.STATE_CONNECTED");
                        MainActivity.this.handler.removeMessages(42);
                        MainActivity.this.handler.removeMessages(41);
                        Message message = new Message();
                        message.what = 41;
                        message.obj = device;
                        // Running is set and leftEarState cleared at once, but the connect waits
                        // for message 41 one second later.
                        MainActivity.this.handler.sendMessageDelayed(message, 1000);
                        Ew002Application.getInstance().setRunning(true);
                        MainActivity.this.leftEarState = 0;
                        if(MainActivity.this.deviceManager != null) {
                            MainActivity.this.deviceManager.resetConnected();
                        }
                        if(MainActivity.this.settingButton == null) {
                            return;
                        }
                        // Shown only if the manager already reports connected; otherwise control
                        // falls to the hide below.
                        if (Ew002Application.getInstance().isRunning() && MainActivity.this.deviceManager != null && MainActivity.this.deviceManager.isConnected()) {
                            MainActivity.this.settingButton.setVisibility(View.VISIBLE);
                            return;
                        }
                    } else if (state != BluetoothAdapter.STATE_DISCONNECTED) {
                        // Connecting and disconnecting states are ignored.
                        return;
                    } else {
                        // A disconnect drops any queued retry and clears the running flag, then
                        // falls through to hide the setting button.
                        MainActivity.this.handler.removeMessages(42);
                        Ew002Application.getInstance().setRunning(false);
                        if (MainActivity.this.settingButton == null) {
                            return;
                        }
                    }
                    MainActivity.this.settingButton.setVisibility(View.GONE);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // -1, used when the extra is missing, matches neither branch, so such an intent
                // does nothing.
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Logger.info("BluetoothAdapter.STATE_OFF");
                    Ew002Application.getInstance().setRunning(false);
                    if (MainActivity.this.settingButton != null) {
                        MainActivity.this.settingButton.setVisibility(View.GONE);
                    }
                } else if (state == BluetoothAdapter.STATE_ON) {
                    Logger.info("BluetoothAdapter.STATE_ON");
                }
            }
        }
    };

    /**
     * The BLE OTA button opens the scanner the same way the upgrade prompt's confirm does.
     */
    protected void initData() {
        this.otaBleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.launchScanner(true);
            }
        });
        this.bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, InstructionActivity.class));
            }
        });
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.showPopup(v);
            }
        });
    }
}
