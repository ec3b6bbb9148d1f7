/*
 * Shows and changes the left earbud's voice-assistant setting over a Bluetooth link. A
 * BroadcastReceiver watches adapter and connection broadcasts; on a disconnect or when the adapter
 * turns off, it clears the application's running flag and shows a dialog that closes the screen. A
 * BluetoothDeviceManager callback logs traffic and parses reply packets by the command byte at
 * index 5, updating leftVoiceAssistantOn, the toggle and the application's enabled flag. Sending
 * disables the toggle and every received packet enables it again. A toggle change sends a status
 * packet only when it differs from leftVoiceAssistantOn, so states applied from a reply are not
 * echoed back.
 */
package com.app.ew002.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import app.util.BluetoothDeviceManager;
import app.util.Logger;
import app.util.StrUtils;

import com.app.ew002.application.Ew002Application;
import com.app.ew002.views.ConfirmDialog;
import com.bitaxon.app.ew002.wizard.freebuds.R;

public class SettingActivity extends BaseScanActivity {

    /**
     * Lowercase hex characters indexed by a 4-bit value from 0 to 15, used by bytesToHex.
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    private ToggleButton voiceAssistantToggle;
    /**
     * Last known left setting. It starts true, is replaced from application state in onCreate, and
     * is the value the toggle listener compares against before sending.
     */
    private boolean leftVoiceAssistantOn = true;
    private BluetoothDeviceManager bluetoothHelper;
    /**
     * Registered in onCreate and unregistered in onDestroy. Because it is registered without a
     * handler, onReceive runs on the main thread and can show the dialog directly.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StrUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: {
                    // A missing state extra defaults to STATE_DISCONNECTED, so such a broadcast is
                    // handled as a disconnect.
                    int connectState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(device == null) return;
                    // Only a device with no reported name or with the one fixed name is acted on;
                    // events from other devices are ignored.
                    if(device.getName() == null || device.getName().equals("FlyPods Lite")) {
                        switch (connectState) {
                            case BluetoothAdapter.STATE_CONNECTED:
                                Logger.info("BluetoothAdapter.STATE_CONNECTED");
                                Ew002Application.getInstance().setRunning(true);
                                break;
                            case BluetoothAdapter.STATE_DISCONNECTED:
                                Ew002Application.getInstance().setRunning(false);
                                showDisconnectedDialog();
                                break;
                        }
                    }
                    break;
                }
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // The default of -1 matches no case, so a broadcast without the extra does
                    // nothing. Turning on only logs, while turning off is handled like a
                    // disconnect.
                    int connectState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (connectState) {
                        case BluetoothAdapter.STATE_ON:
                            Logger.info("BluetoothAdapter.STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Logger.info("BluetoothAdapter.STATE_OFF");
                            Ew002Application.getInstance().setRunning(false);
                            showDisconnectedDialog();
                            break;
                    }
                    break;
                }
            }
        }
    };

    /**
     * Builds a new confirm-only dialog on each call. Its single button finishes this activity, and
     * the cancel callback stays empty because that button is hidden.
     */
    private void showDisconnectedDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setContent(this.getString(R.string.bluetooth_disconnected),this.getString(R.string.back_to_home_page),this.getString(R.string.back_to_home_page));
        dialog.hideCancel();
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                SettingActivity.this.finish();
            }

            @Override
            public void cancel() {
            }
        });
        dialog.show();
    }

    @Override
    protected void initLayout() {
        voiceAssistantToggle = findViewById(R.id.left_voice_assistant_toggle);
        // The toggle shows the stored state but stays disabled until a packet arrives, since the
        // onReceive callback is what enables it.
        voiceAssistantToggle.setChecked(leftVoiceAssistantOn);
        voiceAssistantToggle.setEnabled(false);
    }

    /**
     * Formats each byte as two lowercase hex digits joined by colons, so {0x0A, (byte) 0xFF} gives
     * "0a:ff". Null and an empty array both give an empty string.
     */
    public static String bytesToHex(byte[] dataBytes) {
        if (dataBytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(dataBytes.length * 2);
        final int len = dataBytes.length;

        for (int i = 0; i < len; i++) {
            final byte b = dataBytes[i];
            // The byte is sign-extended to int, but masking with 0xF0 first keeps the index in
            // 0..15. For (byte) 0xFF, 0xF0 >>> 4 is 15, which gives 'f'.
            sb.append(HEX_DIGITS[(b & 0xF0) >>> 4]);
            sb.append(HEX_DIGITS[b & 0x0F]);
            // No colon follows the last byte, so n bytes give 3n - 1 characters.
            if (i < len - 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("SettingActivity=============onCreate");
        // initLayout copies this field into the toggle, so the field should hold the stored state
        // before initLayout runs.
        leftVoiceAssistantOn = Ew002Application.getInstance().isEnabled();
        setContentView(R.layout.activity_setting);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(bluetoothStateReceiver, intentFilter);
        bluetoothHelper = new BluetoothDeviceManager();
        bluetoothHelper.setListener(new BluetoothDeviceManager.ConnectionCallback() {
            @Override
            public void onReceive(byte[] data) {

                // All view and field updates are posted to the main thread so they do not depend
                // on which thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("receive:" + bytesToHex(data));
                        // Index 5 holds the command id, so at least 6 bytes are needed. Null or
                        // shorter packets skip parsing but still re-enable the toggle below.
                        if ((data != null) && (data.length > 5)) {
                            int pkgType = data[5] & 0xff;
                            Logger.info("receive conmmandId = " + pkgType);

                            // Command 0x1f reports a set result in byte 8. Only codes 2 and 3,
                            // whose log text says the left side succeeded, store
                            // leftVoiceAssistantOn in application state. Codes 0 and 1 only log,
                            // and codes above 3 log nothing.
                            if (pkgType == 0x1f) {
                                if (data.length >= 9) {
                                    String str = null;
                                    int result = data[8] & 0xff;
                                    if (result == 0) {
                                        str = "左右设备设置失败";
                                    } else if (result == 1) {
                                        str = "左设备设置失败，右设备设置成功";
                                    } else if (result == 2) {
                                        str = "左设备设置成功，右设备设置失败";
                                        Ew002Application.getInstance().setEnabled(leftVoiceAssistantOn);
                                    } else if (result == 3) {
                                        str = "左右设备设置成功";
                                        Ew002Application.getInstance().setEnabled(leftVoiceAssistantOn);
                                    }
                                    if (str != null) {
                                        Logger.info(str);
                                    }
                                }
                            } else if (pkgType == 0x20) {
                                String str = null;
                                // Entries start at index 6. Each is a type byte, a length byte L
                                // and L value bytes, so it takes L + 2 bytes. For example, bytes
                                // 01 01 00 at indexes 6..8 give info = {1, 1, 0}, a left entry
                                // with status 0, and offset moves to 9.
                                int offset = 6;
                                // entries are laid out as type, length, value
                                while (offset < data.length) {
                                    int lengthIndex = offset + 1;
                                    // A type byte with no length byte after it ends parsing.
                                    if (lengthIndex >= data.length) {
                                        break;
                                    }
                                    byte[] info = new byte[(data[lengthIndex] & 0xff) + 2];
                                    // An entry whose declared length runs past the end of the
                                    // packet stops the loop; entries before it stay applied.
                                    if (data.length < offset + info.length) {
                                        break;
                                    }
                                    System.arraycopy(data, offset, info, 0, info.length);
                                    Logger.info("PSIUtil onReceive data  info = " + bytesToHex(info));
                                    offset += (data[lengthIndex] & 0xff) + 2;
                                    // Length 0 gives a 2-byte entry with no status byte. It is
                                    // skipped, but offset has already moved past it.
                                    if (info.length < 3) {
                                        continue;
                                    }
                                    switch (info[0]) {
                                        case 0x01:
                                            // Type 0x01 is the left side. Status 0 turns voice
                                            // assistant on; 1 and any other value turn it off and
                                            // differ only in the logged text.
                                            int status = info[2] & 0xff;
                                            if (status == 0) {
                                                // The field is set first, as below, so that
                                                // setChecked sends nothing back.
                                                leftVoiceAssistantOn = true;
                                                voiceAssistantToggle.setChecked(true);
                                                Ew002Application.getInstance().setEnabled(true);
                                                str = "左耳语音助手";
                                            } else if (status == 1) {
                                                leftVoiceAssistantOn = false;
                                                voiceAssistantToggle.setChecked(false);
                                                Ew002Application.getInstance().setEnabled(false);
                                                str = "左耳音乐播放、暂停控制";
                                            } else {
                                                leftVoiceAssistantOn = false;
                                                voiceAssistantToggle.setChecked(false);
                                                Ew002Application.getInstance().setEnabled(false);
                                                str = "左耳关闭";
                                            }
                                            break;
                                        // Type 0x02 is only logged and changes no state.
                                        case 0x02:
                                            status = info[2] & 0xff;
                                            if (status == 0) {
                                                str = "右耳语音助手";
                                            } else if (status == 1) {
                                                str = "右耳音乐播放、暂停控制";
                                            } else {
                                                str = "右耳关闭";
                                            }
                                            break;
                                        // Type 0x03 and unknown types continue the loop and skip
                                        // the log call below, where str would otherwise still hold
                                        // an earlier entry's text or null.
                                        case 0x03:
                                            status = info[2];
                                            continue;
                                        default:
                                            continue;
                                    }
                                    // Reached only for types 0x01 and 0x02, and both set str.
                                    Logger.info(str);
                                }
                            }
                        }
                        // Any packet, whatever its content, unlocks the toggle that onSend locked.
                        voiceAssistantToggle.setEnabled(true);
                    }
                });
            }

            @Override
            public void onSend(byte[] data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Locks the toggle while a packet awaits its reply, so no further change
                        // can be sent in the meantime.
                        voiceAssistantToggle.setEnabled(false);
                        Logger.info("send:" + bytesToHex(data));
                    }
                });
            }

            @Override
            public void onConnectionStateChanged(boolean isConnected) {
                // Nothing is posted once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("onConnectionStateChanged:" + isConnected);
                        // A disconnect only disables the toggle. Reconnecting does not enable it;
                        // that waits for the next received packet.
                        if (!isConnected) {
                            voiceAssistantToggle.setEnabled(false);
                        }
                    }
                });
            }
        });
        // Its result is not used. The call comes after setListener, so the listener is already
        // attached.
        bluetoothHelper.isHeadsetBluetoothConnected();
    }

    @Override
    protected void onDestroy() {
        // Releases the manager's connection, then removes the receiver registered in onCreate.
        if (bluetoothHelper != null) {
            bluetoothHelper.disconnect();
        }
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
    }

    @Override
    protected void initData() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        voiceAssistantToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Equal values mean a reply already set the field, so nothing is sent. Otherwise
                // the new state, which isChecked() also returns here, is sent and then recorded.
                if (leftVoiceAssistantOn != b) {
                    if (bluetoothHelper != null) {
                        bluetoothHelper.sendStatusPacket(voiceAssistantToggle.isChecked(), true);
                    }
                    leftVoiceAssistantOn = b;
                }
            }
        });

    }
}
