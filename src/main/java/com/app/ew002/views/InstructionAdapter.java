/*
 * Backs an expandable list of instruction sections: group titles come from a string array
 * resource, and each group has exactly one child, a prebuilt section view. The constructor
 * inflates all eight section views once and gives selected paragraphs in them a hanging indent.
 * The child methods then return those same instances for group positions 0 to 7 instead of
 * recycling views. Group headers are inflated fresh on every call and show an up or down arrow
 * depending on whether the group is expanded.
 */
package com.app.ew002.views;

import android.app.Activity;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bitaxon.app.ew002.wizard.freebuds.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstructionAdapter extends BaseExpandableListAdapter {

    /**
     * Its size sets the group count. Titles are matched to section views purely by position.
     */
    private final List<String> groupTitles = new ArrayList<>();
    private final Activity activity;
    private final LayoutInflater inflater;

    /**
     * Each section view is inflated once without a parent and reused for every expansion, so any
     * state set on it persists across collapses.
     */
    private final View headsetView;
    private final View howToBootView;
    private final View connectBtView;
    private final View callFunctionView;
    private final View musicFunctionView;
    private final View voiceAssistantView;
    private final View restoreSettingsView;
    private final View chargingView;

    public InstructionAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);

        // If the array holds more than eight titles, the groups past position 7 get a null child.
        String[] titles = this.activity.getResources().getStringArray(R.array.instruction_group_array);
        if (titles != null) {
            Collections.addAll(groupTitles, titles);
        }

        // Each section is inflated first, then the listed paragraphs get an indent sized to the
        // marker string passed with them.
        headsetView = inflater.inflate(R.layout.instruction_appearance, null, false);
        indentText(headsetView.findViewById(R.id.headset_hint1), "\u25CF ");
        indentText(headsetView.findViewById(R.id.headset_hint2), "\u25CF ");

        howToBootView = inflater.inflate(R.layout.instruction_how_to_boot, null, false);
        indentText(howToBootView.findViewById(R.id.starting_up_hint1), "\u24D8 ");

        connectBtView = inflater.inflate(R.layout.instruction_connect_bt, null, false);
        indentText(connectBtView.findViewById(R.id.bluetooth_connect_cell_phone_content1), "1.");
        indentText(connectBtView.findViewById(R.id.bluetooth_connect_cell_phone_content2), "2.");
        indentText(connectBtView.findViewById(R.id.bluetooth_connect_cell_phone_hint), "\u24D8 ");
        indentText(connectBtView.findViewById(R.id.auto_reconnect_hint), "\u24D8 ");
        indentText(connectBtView.findViewById(R.id.long_distance_disconnect_and_reconnection_content1), "\u25CF ");
        indentText(connectBtView.findViewById(R.id.long_distance_disconnect_and_reconnection_content2), "\u25CF ");
        indentText(connectBtView.findViewById(R.id.long_distance_disconnect_and_reconnection_content3), "\u25CF ");
        indentText(connectBtView.findViewById(R.id.long_distance_disconnect_and_reconnection_hint), "\u24D8 ");

        callFunctionView = inflater.inflate(R.layout.instruction_call_function, null, false);
        indentText(callFunctionView.findViewById(R.id.call_function_hint), "\u24D8 ");

        musicFunctionView = inflater.inflate(R.layout.instruction_music_function, null, false);
        indentText(musicFunctionView.findViewById(R.id.music_function_content1), "\u25CF ");
        indentText(musicFunctionView.findViewById(R.id.music_function_content2), "\u25CF ");
        indentText(musicFunctionView.findViewById(R.id.music_function_hint), "\u24D8 ");


        voiceAssistantView = inflater.inflate(R.layout.instruction_voice_assistant, null, false);
        indentText(voiceAssistantView.findViewById(R.id.wake_up_the_voice_assistant_hint1), "\u24D8 ");

        restoreSettingsView = inflater.inflate(R.layout.instruction_rest_factory_settings, null, false);
        indentText(restoreSettingsView.findViewById(R.id.restore_factory_settings_content1), "1.");
        indentText(restoreSettingsView.findViewById(R.id.restore_factory_settings_content2), "2.");

        chargingView = inflater.inflate(R.layout.instruction_charging, null, false);
        indentText(chargingView.findViewById(R.id.charge_the_headset_content), "\u25CF ");
        indentText(chargingView.findViewById(R.id.charge_the_charging_box_content1), "\u25CF ");
        indentText(chargingView.findViewById(R.id.charge_the_charging_box_content2), "\u25CF ");

    }

    // Indents wrapped lines by the width of the leading marker.
    private void indentText(TextView textView, String markup) {
        // The text is flattened with toString before the span is added, so any spans already on it
        // are dropped.
        SpannableString ss = new SpannableString(textView.getText().toString());
        Paint paint = textView.getPaint();
        // Measured with the view's own paint so the indent matches its font and size; the marker
        // is only measured, never inserted. For example, a marker measuring 30.7 px becomes a 30
        // px margin after the int cast.
        float width = paint.measureText(markup);
        // First-line margin 0 and a margin of the marker width for every later line, so wrapped
        // lines start under the text after the marker rather than under the marker.
        LeadingMarginSpan.Standard standard = new LeadingMarginSpan.Standard(0, (int) width);
        // Spanning from 0 to the full length makes every wrapped line of the paragraph take the
        // indent.
        ss.setSpan(standard, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(ss);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Mirrors getChildView; positions outside 0 to 7 give null.
        if (groupPosition == 0) {
            return headsetView;
        } else if (groupPosition == 1) {
            return howToBootView;
        } else if (groupPosition == 2) {
            return connectBtView;
        } else if (groupPosition == 3) {
            return callFunctionView;
        } else if (groupPosition == 4) {
            return musicFunctionView;
        } else if (groupPosition == 5) {
            return voiceAssistantView;
        } else if (groupPosition == 6) {
            return restoreSettingsView;
        } else if (groupPosition == 7) {
            return chargingView;
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0 in practice, since each group has a single child.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The convertView is ignored and the prebuilt view for the group is returned, so the list
        // shows the same instance each time the group opens.
        if (groupPosition == 0) {
            return headsetView;
        } else if (groupPosition == 1) {
            return howToBootView;
        } else if (groupPosition == 2) {
            return connectBtView;
        } else if (groupPosition == 3) {
            return callFunctionView;
        } else if (groupPosition == 4) {
            return musicFunctionView;
        } else if (groupPosition == 5) {
            return voiceAssistantView;
        } else if (groupPosition == 6) {
            return restoreSettingsView;
        } else if (groupPosition == 7) {
            return chargingView;
        }

        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group holds exactly one section view.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String titleStr = groupTitles.get(groupPosition);
        final View itemView;
        // Inflated anew on each call rather than reusing convertView, so the arrow and divider
        // always match the current arguments.
        itemView = inflater.inflate(R.layout.item_instruction_group, parent, false);
        if (isExpanded) {
            ((ImageView) itemView.findViewById(R.id.item_icon)).setImageResource(R.drawable.icon_up);
        } else {
            ((ImageView) itemView.findViewById(R.id.item_icon)).setImageResource(R.drawable.icon_down);
        }
        TextView name = itemView.findViewById(R.id.name);
        name.setText(titleStr);
        // The first header hides its divider but keeps its space with INVISIBLE, so all headers
        // stay the same height.
        if (groupPosition == 0) {
            itemView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
        } else {
            itemView.findViewById(R.id.line).setVisibility(View.VISIBLE);
        }
        return itemView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not declared stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
