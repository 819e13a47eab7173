/*
 * Fills the activity's now-playing fields for one AudioItem with its title, its stream URL and
 * blank metadata, then shows dialog 2. access$5500 runs before the fields are set, and infoLoaded
 * is set only after access$5100.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786330_cf409c4217$18 implements Runnable
{
	final AudioItem item;
	final Audioplayer_1588786330_cf409c4217 outer;

	Audioplayer_1588786330_cf409c4217$18(
			Audioplayer_1588786330_cf409c4217 paramMainActivity,
			AudioItem paramPlaylistItem) {
		this.outer = paramMainActivity;
		this.item = paramPlaylistItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);

		Audioplayer_1588786330_cf409c4217.access$5300(this.outer);
		Audioplayer_1588786330_cf409c4217.access$5500(this.outer);

		outer.trackTitle = this.item.title;
		outer.albumArt = "";
		outer.albumTitle = "";
		outer.artistName = "";
		outer.featuredArtist = "";
		outer.streamUrl = this.item.streamUrl;

		Audioplayer_1588786330_cf409c4217.access$5100(this.outer);

		outer.infoLoaded = true;
		outer.showDialog(2);
	}
}
