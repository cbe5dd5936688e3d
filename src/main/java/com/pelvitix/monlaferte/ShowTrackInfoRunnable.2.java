package com.pelvitix.monlaferte;

final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(final Audio626966 outer, final AudioItem item) {
        this.outer = outer;
		this.item = item;
	}
	
    @Override
	public final void run() {
		// Shows only the item's title and description and clears every other field before
		// sendTrackInfoText and showDialog(2).
		outer.removeDialog(3);
		outer.releaseTrackInfoSpinner();
		outer.updateTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.sendTrackInfoText();
    	outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	final Audio626966 outer;
	final AudioItem item;
}
