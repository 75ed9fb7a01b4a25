/*
 * Forwards a track loader's result to Audio364756.handlePlaylistLoaded, together with the item
 * this listener was built with.
 */
package com.jalvomex.nadadering.doraemon;

final class Audio364756TrackListener implements TrackLoader.TrackListener {
	final Audio364756 audio;
	final AudioItem item;

	Audio364756TrackListener(Audio364756 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedPlaylist result) {
		Audio364756.handlePlaylistLoaded(audio, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only the no-stream and unreadable codes set the status message; any other code is
		// ignored.
		if((code == TrackLoader.ERROR_NO_STREAM) || (code == TrackLoader.ERROR_UNREADABLE)) {
			audio.statusMessage = message;
		}
	}
}
