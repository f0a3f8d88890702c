/*
 * Keeps up to 12 MMAPI players built from bytes read through ResourceStore and hands them out as
 * slot numbers. load fills slots in order, play restarts a slot from the beginning, stopAll halts
 * started players, and releaseAll closes them so slots start over at 0. The players and the slot
 * counter are static, while the singleton from getInstance holds the content types the device
 * supports.
 */
package app.physics;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	private static SoundPlayer instance;
	private boolean enabled;
	private static byte lastSlot;
	private static Player[] players;
	private String[] supportedTypes;
	
	private SoundPlayer() {
		final boolean[] flags = { false, false, false, false };
		SoundPlayer.players = new Player[12];
		// A null protocol asks Manager for content types across all protocols.
		this.supportedTypes = Manager.getSupportedContentTypes(null);
		SoundPlayer.lastSlot = -1;
		this.enabled = true;
	}
	
	public static SoundPlayer getInstance() {
		if (SoundPlayer.instance == null) {
			SoundPlayer.instance = new SoundPlayer();
		}
		return instance;
	}
	
	private final boolean isTypeSupported(final String s) {
		for (int length = this.supportedTypes.length, i = 0; i < length; ++i) {
			if (s.equals(this.supportedTypes[i])) {
				return true;
			}
		}
		return false;
	}
	
	private static String mimeTypeFor(String lowerCase) {
		// The extension after the last '.' picks the type; a name with no '.' makes lastIndexOf
		// return -1, and substring then throws.
		lowerCase = lowerCase.substring(lowerCase.lastIndexOf(46)).toLowerCase();
		if (lowerCase.equals(".mid")) {
			return "audio/midi";
		}
		if (lowerCase.equals(".wav")) {
			return "audio/wav";
		}
		if (lowerCase.equals(".amr")) {
			return "audio/amr";
		}
		if (lowerCase.equals(".mp3")) {
			return "audio/mp3";
		}
		if (lowerCase.equals(".mp4")) {
			return "audio/mp4";
		}
		return null;
	}
	
	/**
	 * Returns the new slot, or -1 when the name is null, the extension is unknown or unsupported,
	 * creation fails, or all 12 slots are taken; a player that gets no slot is closed.
	 */
	public final byte load(final String s) {
		byte b = -1;
		Player instance = null;
		if (s != null) {
			final String mimeTypeFor;
			if ((mimeTypeFor = mimeTypeFor(s)) != null && this.isTypeSupported(mimeTypeFor) && (instance = createPlayer(s, mimeTypeFor)) != null) {
				if (SoundPlayer.lastSlot < 11) {
					++SoundPlayer.lastSlot;
					SoundPlayer.players[SoundPlayer.lastSlot] = instance;
					// Each play runs the clip once.
					SoundPlayer.players[SoundPlayer.lastSlot].setLoopCount(1);
					b = SoundPlayer.lastSlot;
				} else {
					instance.close();
				}
			}
		}
		return b;
	}
	
	private static Player createPlayer(final String s, final String s2) {
		Player player = null;
		try {
			final byte[] bytes = ResourceStore.getInstance().getBytes(s);
			(player = Manager.createPlayer(new ByteArrayInputStream(bytes), s2)).realize();
		}
		catch (Exception ex) {
			// Any failure yields null, and a player that was already created is closed first.
			if (player != null) {
				player.close();
				player = null;
			}
		}
		return player;
	}
	
	/**
	 * b must be a slot returned by load; the -1 failure value is not a valid index.
	 */
	public final void play(final byte b) {
		if (this.enabled) {
			startPlayer(SoundPlayer.players[b]);
		}
	}
	
	private static void startPlayer(final Player player) {
		if (player != null) {
			try {
				// UNREALIZED (100) falls through to REALIZED (200), so an unrealized player is
				// realized and then prefetched. Rewinding to 0 makes each play start from the
				// beginning.
				switch (player.getState()) {
					case 100: {
						player.realize();
					}
					case 200: {
						player.prefetch();
						break;
					}
				}
				player.setMediaTime(0L);
				player.start();
				final long n = System.currentTimeMillis();
			}
			catch (Exception ex) {}
		}
	}
	
	public final void stopAll() {
		for (byte b = 0; b < 12; ++b) {
			stopAndDeallocate(b);
		}
	}
	
	private static void stopAndDeallocate(final byte b) {
		if (b >= 0 && b < 12 && SoundPlayer.players[b] != null) {
			// Loops while the player reports STARTED (400); deallocate leaves it in a different
			// state.
			while (SoundPlayer.players[b].getState() == 400) {
				try {
					SoundPlayer.players[b].stop();
					SoundPlayer.players[b].setMediaTime(0L);
					SoundPlayer.players[b].deallocate();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public final void releaseAll() {
		for (int i = 0; i <= SoundPlayer.lastSlot; ++i) {
			closeSlot(i);
		}
		// Resetting lastSlot lets the next load reuse slot 0.
		SoundPlayer.lastSlot = -1;
	}
	
	private static void closeSlot(final int n) {
		if (SoundPlayer.players[n] != null) {
			SoundPlayer.players[n].close();
			SoundPlayer.players[n] = null;
		}
	}
}
