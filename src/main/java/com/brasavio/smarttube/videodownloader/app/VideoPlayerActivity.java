/*
 * Plays one downloaded file full screen with the standard media controls, starting at the offset
 * the caller passed. The path is looked up by index in ActivityMainApp's videoFiles, so that list
 * must still hold the same file at that index.
 */
package com.brasavio.smarttube.videodownloader.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/** Full-screen player for the file at "fileIndex" of the main screen's list, from "currentPosition" ms. */
public class VideoPlayerActivity extends AppCompatActivity {
    public VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        int fileIndex = getIntent().getIntExtra("fileIndex", 0);
        // Reads the static ActivityMainApp.instance, so the main activity must already exist in
        // this process.
        videoView.setVideoPath(ActivityMainApp.instance.videoFiles.get(fileIndex).getPath());
        videoView.seekTo(getIntent().getIntExtra("currentPosition", 0));
        videoView.start();
    }
}
