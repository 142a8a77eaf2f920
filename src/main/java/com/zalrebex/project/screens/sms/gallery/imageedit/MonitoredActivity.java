package com.zalrebex.project.screens.sms.gallery.imageedit;

import androidx.appcompat.app.AppCompatActivity;

/** The activity that hosts image editing; CropImageView.startBackgroundJob takes it. */
public class MonitoredActivity extends AppCompatActivity {
}
