/*
 * Edits the note for one calendar day: the day comes as milliseconds in the "day" extra, today
 * when absent, and is turned into the yyyyMMdd key PinStore uses. Saving trims the text, stores
 * it, redraws the calendar and closes the screen.
 */
package com.galmetra.periodtracker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Poznamka ke dni kalendare (den v milisekundach pod "day")
 */
public class UpdateNoteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_note);

        Date day = new Date(getIntent().getLongExtra("day", System.currentTimeMillis()));
        final int dayKey = Integer.parseInt(DialogHelper.dateFormat.format(day));
        ((TextView) findViewById(R.id.note_date)).setText(DateFormat.getDateInstance(DateFormat.LONG).format(day));
        final EditText noteText = (EditText) findViewById(R.id.note_text);
        // With no note, get returns null and the field starts empty.
        noteText.setText(PinStore.notes.get(dayKey));

        findViewById(R.id.note_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen extends AppCompatActivity, not BaseActivity, so PinStore must
                // already be loaded in this process; text that trims to empty removes the note.
                PinStore.setNote(dayKey, noteText.getText().toString().trim());
                MyCalendarView.refreshCalendar();
                finish();
            }
        });
    }
}
