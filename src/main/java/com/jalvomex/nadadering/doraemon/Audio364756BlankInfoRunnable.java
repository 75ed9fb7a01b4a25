package com.jalvomex.nadadering.doraemon;

/**
 * Same result as a null info in Audio364756PlaylistCallback, except that the play buttons are set
 * up before the fields are filled.
 */
final class Audio364756BlankInfoRunnable implements Runnable {
	final Audio364756 audio;
	final AudioItem item;

	Audio364756BlankInfoRunnable(Audio364756 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio364756.pausePlayback(audio);
		Audio364756.updatePlayButtons(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackFile = item.path;
		Audio364756.populateTrackFields(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
