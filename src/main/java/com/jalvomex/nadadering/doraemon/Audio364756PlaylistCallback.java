/*
 * Pauses playback, copies the item's title and path plus any artist, album and genre from the
 * lookup result into the Audio364756 fields, then refreshes the play buttons and shows dialog 2.
 */
package com.jalvomex.nadadering.doraemon;

final class Audio364756PlaylistCallback implements PlaylistLoadCallback {
	final Audio364756 audio;
	final AudioItem item;

	Audio364756PlaylistCallback(Audio364756 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistInfo info) {
		audio.removeDialog(3);
		Audio364756.pausePlayback(audio);
		audio.trackTitle = item.title;
		// A null info sets these three fields to empty strings.
		if(info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}

		audio.trackComment = "";
		audio.trackFile = item.path;
		Audio364756.populateTrackFields(audio);
		audio.trackInfoReady = true;
		Audio364756.updatePlayButtons(audio);
		audio.showDialog(2);
	}
}
