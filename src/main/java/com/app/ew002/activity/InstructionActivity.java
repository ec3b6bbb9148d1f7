/*
 * Shows the instruction screen: an expandable list whose groups and children come from
 * InstructionAdapter, plus a back button that finishes the activity.
 */
package com.app.ew002.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.app.ew002.views.InstructionAdapter;
import com.bitaxon.app.ew002.wizard.freebuds.R;

/**
 * 说明书activity
 *
 */
public class InstructionActivity extends BaseScanActivity {

    private ExpandableListView instructionList;
    private InstructionAdapter adapter;

    @Override
    protected void initLayout() {
        instructionList = findViewById(R.id.instruction_list);
        // Null removes the list's default expand and collapse arrow, so any group indicator must
        // come from the adapter's own views.
        instructionList.setGroupIndicator(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        adapter = new InstructionAdapter(this);
        instructionList.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
