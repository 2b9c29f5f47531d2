/*
 * Plays a video full screen, but only after fetching the current user's persona id. onCreate
 * requests the user, and onRequestSuccess stores the id and then calls playVideo. playVideo builds
 * the URL with a "k" query parameter from parts of the access token and the base-36 persona id. On
 * error a toast shows the exception and nothing plays.
 */
package com.velvidor.android.ui.dashitems;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.velvidor.android.R;
import com.velvidor.android.api.UsersApiHelper;
import com.velvidor.android.util.Prefs;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

public class VideoPlayActivity extends SherlockFragmentActivity implements ResponseReceiver {
	private int mPersonaId;
	private String mAccessToken;
	private String mVideoUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		getSupportActionBar().hide();
		// This activity receives the response, so playback starts from the success callback rather
		// than here.
		new UsersApiHelper(this, this).getMe();
	}
	
	private void playVideo() {
		mVideoUrl = getIntent().getExtras().getString("com.velvidor.android.VIDEO_URL");
		mAccessToken = Prefs.getString(this, "com.velvidor.android.ACCESS_TOKEN");
		String authorizedVideoUrl = getAuthorizedVideoUrl();
		// Errors from setting up the VideoView are only printed; the user sees no message.
		try {
			VideoView video = (VideoView) findViewById(R.id.videoPlayView);
			video.setVideoPath(authorizedVideoUrl);
			video.setMediaController(new MediaController(this));
			video.start();
			video.requestFocus();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	private String getAuthorizedVideoUrl() {
		// Example: persona id 1295 is 35·36+35, so it becomes "zz" and k is the token's first ten
		// chars + "zz" + its next ten. A token shorter than 20 characters throws
		// StringIndexOutOfBoundsException.
		String base36PersonaId = Integer.toString(mPersonaId, 36);
		String accessFirstTen = mAccessToken.substring(0, 10);
		String accessNextTen = mAccessToken.substring(10, 20);
		return mVideoUrl + "?k=" + accessFirstTen + base36PersonaId + accessNextTen;
	}

	@Override
	public void onRequestSuccess(int token, Response response) {
		// Must be stored before playVideo, because getAuthorizedVideoUrl reads mPersonaId.
		mPersonaId = response.getResults().getInt("com.velvidor.android.PERSONA_ID");
		playVideo();
	}

	@Override
	public void onRequestError(int token, Exception e) {
		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	}
}
