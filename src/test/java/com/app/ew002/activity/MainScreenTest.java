/*
 * Checks the main screen and the screens it leads to: the consent dialog, the user agreement in
 * two locales, the instructions list, the more menu, the about screen and the success screen's
 * time text. Most tests start the main screen through start with a stored consent value, click a
 * view, and then follow the started intent with Host.startNext.
 */
package com.app.ew002.activity;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.TrackerPrefs;

import com.app.ew002.Host;
import com.app.ew002.views.PermissionDialog;
import com.bitaxon.app.ew002.wizard.freebuds.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Stores the consent flag, then builds and sets up the main screen. With false the consent
     * dialog is expected; with true none is.
     */
    private MainActivity start(boolean agreed) {
        TrackerPrefs.saveNotificationAgreed(app, agreed);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstStartAsksForConsentAndAgreeingEnablesTheButtons() {
        MainActivity main = start(false);
        PermissionDialog dialog = Host.shownDialog(PermissionDialog.class);
        assertFalse(main.findViewById(R.id.ota_ble_btn).isEnabled());

        Host.click(dialog, R.id.confirm_btn);

        assertTrue(TrackerPrefs.isNotificationAgreed(app));
        assertTrue(main.findViewById(R.id.ota_ble_btn).isEnabled());
        assertTrue(main.findViewById(R.id.book_btn).isEnabled());
        // The count of dialogs shown so far is taken. A second start with consent stored must add
        // none, so a user who agreed is not asked again.
        int shown = ShadowDialog.getShownDialogs().size();
        start(true);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theDialogsLinkOpensTheEnglishUserAgreement() {
        start(false);
        TextView link = Host.shownDialog(PermissionDialog.class).findViewById(R.id.user_agreement);
        Spanned text = (Spanned) link.getText();
        // Calls the first clickable span directly, as a tap on the link text would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);

        // Without a locale qualifier the page with the _en suffix loads; the next test sets zh-rCN
        // and gets the page without a suffix.
        UserAgreementActivity agreement = Host.startNext(UserAgreementActivity.class);
        assertEquals("file:///android_asset/html/user_agreement_en.htm",
                shadowOf(agreement.<android.webkit.WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void theUserAgreementIsChineseInChinese() {
        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        assertEquals("file:///android_asset/html/user_agreement.htm",
                shadowOf(agreement.<android.webkit.WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void theBookButtonOpensTheEightSections() {
        start(true).findViewById(R.id.book_btn).performClick();

        InstructionActivity instructions = Host.startNext(InstructionActivity.class);
        ExpandableListView list = instructions.findViewById(R.id.instruction_list);
        // Index 7 is the last of the eight groups, and its first child holds the charging text.
        assertEquals(8, list.getExpandableListAdapter().getGroupCount());
        View charging = list.getExpandableListAdapter().getChildView(7, 0, true, null, list);
        assertEquals(app.getString(R.string.charge_the_headset_content),
                ((TextView) charging.findViewById(R.id.charge_the_headset_content)).getText().toString());
    }

    @Test
    public void theMoreMenuOpensAboutAndHidesSettingsWithoutTheHeadset() {
        start(true).findViewById(R.id.more_btn).performClick();

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Without a linked headset the settings entry is GONE; HeadsetLinkTest sees it VISIBLE
        // once one is linked.
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.btn_setting).getVisibility());
        popup.getContentView().findViewById(R.id.about).performClick();
        Host.startNext(AboutActivity.class);
    }

    @Test
    public void aboutOpensTheOpenSourceNoticeAndTheUserAgreement() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        about.findViewById(R.id.about_open_source).performClick();
        OpenSourceSoftwareNotticeActivity notice = Host.startNext(OpenSourceSoftwareNotticeActivity.class);
        assertEquals(app.getString(R.string.open_source_software_notice),
                ((TextView) notice.findViewById(R.id.title_text)).getText().toString());
        assertEquals("file:///android_asset/html/open_source_software_notice.htm",
                shadowOf(notice.<android.webkit.WebView>findViewById(R.id.web_view)).getLastLoadedUrl());

        about.findViewById(R.id.about_user_agreement).performClick();
        Host.startNext(UserAgreementActivity.class);
    }

    @Test
    public void theSuccessScreenShowsTheTimeAsMinutesAndSeconds() {
        // 125 s is 2 min 5 s, shown zero-padded as 02:05.
        Intent intent = new Intent(app, UpgradeSuccessActivity.class).putExtra("ota_time", 125);
        UpgradeSuccessActivity success = Robolectric.buildActivity(UpgradeSuccessActivity.class, intent).setup().get();
        assertEquals("Update took 02:05", ((TextView) success.findViewById(R.id.time_text)).getText().toString());
    }
}
