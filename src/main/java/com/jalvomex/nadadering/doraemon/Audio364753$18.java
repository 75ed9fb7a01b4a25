package com.jalvomex.nadadering.doraemon;

    /**
     * Opens dialog 2 for item with only the name and path filled in and every tag field blank.
     */
    final class Audio364753$18 implements Runnable {
        Audio364753$18(Audio364753 audio364753, AudioItem audioitem) {
            audio = audio364753;
            item = audioitem;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio364753.access$5300(audio);
            // Here access$5500 runs before the fields are set, while $17 calls it after setting
            // them.
            Audio364753.access$5500(audio);
            
            audio.selectedName = item.title;
            audio.selectedAlbum = "";
            audio.selectedArtist = "";
            audio.selectedTitle = "";
            audio.selectedComment = "";
            audio.selectedPath = item.path;
            Audio364753.access$5100(audio);
            audio.trackDialogRequested = true;
            
            audio.showDialog(2);
        }
        final AudioItem item;
        final Audio364753 audio;
    }
