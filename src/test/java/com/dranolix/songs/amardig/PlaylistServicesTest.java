/*
 * Runs one set of checks against ten playlist manager services, each described by an Svc entry in
 * SERVICES. An Svc holds the service class, a handler that reaches its protected onHandleIntent,
 * its action and extra prefixes, and the static accessors for its status and its current playlist.
 * run creates a service and hands it an intent on the test thread, so the status can be read right
 * after. Broadcasts, and playlists passed on to AudioService, only arrive after the main looper is
 * idled. The held playlist and status carry over between calls, so the tests set or clear the
 * playlist before each step.
 */
package com.dranolix.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The playlist manager services (the screen's own, PlaylistManager and the eight other screens'),
 * each started by intent with its own action and extra names, as the host delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {

    /**
     * Each entry is title, URL and source as built by tracks(): the three tones from the resource
     * arrays, all of them assets.
     */
    private static final List<String> EXPANDED_TRACKS = Arrays.asList(
            "Tone A tone1.ogg ASSET", "Tone B tone2.ogg ASSET", "Tone C tone3.ogg ASSET");

    @Test
    public void loadOfMissingFileEndsNotFound() {
        // Each assertion's message is the service's class name, so a failure shows which manager
        // broke.
        for (Svc s : SERVICES) {
            s.run(s.intent("LOAD", "missing.json"));
            assertEquals(s.name(), PlaylistStatus.NOT_FOUND, s.status());
        }
    }

    @Test
    public void saveThenLoadGivesTheSameTracksBack() {
        for (Svc s : SERVICES) {
            String file = s.name() + ".json";
            // SAVE writes whatever playlist the manager holds now, so one is placed there first.
            s.setPlaylist.accept(resourcePlaylist());
            s.run(s.intent("SAVE", file));
            assertEquals(s.name(), PlaylistStatus.SAVED, s.status());

            // Clearing the held playlist makes the LOAD below rebuild it from the file alone; with
            // no age extra the file reads as FRESH.
            s.setPlaylist.accept(null);
            s.run(s.intent("LOAD", file));
            assertEquals(s.name(), PlaylistStatus.FRESH, s.status());
            assertEquals(s.name(), EXPANDED_TRACKS, tracks(s.playlist.get()));
            // The id survives the round trip as well as the tracks.
            assertEquals(s.name(), "Audio624025/playlist_0", s.playlist.get().id);
        }
    }

    @Test
    public void expandTurnsTheResourceArraysIntoTracks() {
        // An audio service asked to play the playlist before it was there takes the expanded tracks.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (Svc s : SERVICES) {
            // Cleared on every pass, so each manager's expansion has to reach the audio service
            // anew.
            audio.setPlaylist(null);
            audio.onStartCommand(new Intent(audio.getPlayAction())
                    .putExtra("com.dranolix.songs.amardig.extra.PLAYLIST_ID", "Audio624025/playlist_0"), 0, 1);
            // EXPAND fills this id-only playlist from the four array ids that expandIntent
            // carries.
            s.setPlaylist.accept(pendingPlaylist());
            s.run(s.expandIntent());
            assertEquals(s.name(), PlaylistStatus.EXPANDED, s.status());
            assertEquals(s.name(), EXPANDED_TRACKS, tracks(s.playlist.get()));
            // The expanded playlist reaches the audio service through work posted to the main
            // looper, which runs only when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(s.name(), EXPANDED_TRACKS, tracks(audio.getPlaylist()));
        }
        audio.onDestroy();
    }

    @Test
    public void cancelEndsLoadAndExpandAsCancelled() {
        for (Svc s : SERVICES) {
            // The receiver is registered before any work, so it records every ERROR broadcast in
            // the order it was sent.
            List<String> reported = statusesReported(s, "ERROR");
            Intent cancel = s.intent("CANCEL", null);
            // The cancel is given through onStartCommand on this one instance, and the same
            // instance handles the next two intents.
            IntentService service = Robolectric.buildIntentService(s.cls, cancel).create().get();
            service.onStartCommand(cancel, 0, 1);

            s.handler.handle(service, s.intent("LOAD", "missing.json"));
            // A missing file would end as NOT_FOUND on its own, as in the first test; after the
            // cancel the status is CANCELLED_LOADING.
            assertEquals(s.name(), PlaylistStatus.CANCELLED_LOADING, s.status());

            // A cancelled expand reports CANCELLED_EXPANDING once, and the status stays so.
            s.setPlaylist.accept(pendingPlaylist());
            s.handler.handle(service, s.expandIntent());
            shadowOf(Looper.getMainLooper()).idle();
            // Both cancellations arrive as ERROR broadcasts, loading first, each carrying its
            // status as a string.
            assertEquals(s.name(), Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), reported);
            assertEquals(s.name(), PlaylistStatus.CANCELLED_EXPANDING, s.status());
        }
    }

    @Test
    public void badRequestsAndOldFilesEndInTheirErrorStatus() throws Exception {
        for (Svc s : SERVICES) {
            // With no FILENAME extra the load cannot start and ends as ERROR_LOADING.
            s.run(s.intent("LOAD", null));
            assertEquals(s.name(), PlaylistStatus.ERROR_LOADING, s.status());

            // With no playlist held, both SAVE and EXPAND fail, even though the EXPAND intent
            // carries all four array ids.
            s.setPlaylist.accept(null);
            s.run(s.intent("SAVE", "nothing.json"));
            assertEquals(s.name(), PlaylistStatus.ERROR_SAVING, s.status());
            s.run(s.expandIntent());
            assertEquals(s.name(), PlaylistStatus.ERROR_EXPANDING, s.status());

            // A file older than the maximum age asked for is not read.
            s.setPlaylist.accept(resourcePlaylist());
            s.run(s.intent("SAVE", "old.json"));
            // Sleeps long enough that the file is more than the 1 ms maximum age by the time LOAD
            // checks it.
            Thread.sleep(5);
            // The maximum age is a long extra under the service's own extra prefix.
            s.run(s.intent("LOAD", "old.json").putExtra(s.extras + "MAX_AGE_MILLISECS", 1L));
            assertEquals(s.name(), PlaylistStatus.STALE, s.status());

            // A file that is not a playlist is reported as a load error, in the status and in the
            // NOT_LOADED broadcast.
            try (OutputStream out = app().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            // Registered before the load, so it records the single NOT_LOADED broadcast sent for
            // the bad file.
            List<String> notLoaded = statusesReported(s, "PLAYLIST_NOT_LOADED");
            s.run(s.intent("LOAD", "bad.json"));
            assertEquals(s.name(), PlaylistStatus.ERROR_LOADING, s.status());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(s.name(), Collections.singletonList("ERROR_LOADING"), notLoaded);
        }
    }

    private static Context app() {
        // Every manager and the audio service share this one Robolectric application.
        return RuntimeEnvironment.getApplication();
    }

    /** What the screen hands its manager before EXPAND: a playlist with only its id and modes. */
    private static Playlist pendingPlaylist() {
        // Only the key is set before build, so the playlist carries an id and no tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app());
        expander.key = "Audio624025/playlist_0";
        return expander.build();
    }

    private static Playlist resourcePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app());
        expander.key = "Audio624025/playlist_0";
        // The same four arrays expandIntent names, so saved and expanded playlists hold the same
        // tracks.
        return expander.withResources(app(), R.array.Audio624025_track_files, R.array.Audio624025_track_titles,
                R.array.Audio624025_track_descriptions, R.array.Audio624025_track_types).build();
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // The source is appended through its string form, which gives the ASSET seen in
            // EXPANDED_TRACKS.
            tracks.add(item.title + " " + item.url + " " + item.source);
        }
        return tracks;
    }

    /** The statuses the service's broadcasts of one kind (ERROR, PLAYLIST_NOT_LOADED) carry, in order. */
    private static List<String> statusesReported(final Svc s, String broadcast) {
        final List<String> statuses = new ArrayList<>();
        // The action is the service's prefix, then broadcast., then the kind.
        IntentFilter filter = new IntentFilter(s.actions + "broadcast." + broadcast);
        // An IntentFilter matches only if it lists every category the intent carries, so
        // broadcasts sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast's STATUS extra is read under the service's own extra prefix.
                statuses.add(intent.getStringExtra(s.extras + "STATUS"));
            }
        }, filter);
        // The list is still empty when returned and fills only as the main looper delivers
        // broadcasts.
        return statuses;
    }

    /** onHandleIntent is protected: each service's own class calls it. */
    interface Handler<T extends IntentService> {
        /**
         * T lets a method reference to a service's own onHandleIntent fit, since that method is
         * protected.
         */
        void handle(T service, Intent intent);
    }

    /** One manager service: its action prefix, its extra prefix, its status and its playlist. */
    static final class Svc {
        final Class<? extends IntentService> cls;
        final Handler<IntentService> handler;
        final String actions;
        final String extras;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;

        @SuppressWarnings("unchecked")
        <T extends IntentService> Svc(Class<T> cls, Handler<T> handler, String actions, String extras,
                                       Function<ContextWrapper, PlaylistStatus> status,
                                       Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist) {
            this.cls = cls;
            // The cast drops T; run and the cancel test only pass this handler instances created
            // from cls.
            this.handler = (Handler<IntentService>) handler;
            this.actions = actions;
            this.extras = extras;
            this.status = status;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
        }

        String name() {
            return cls.getSimpleName();
        }

        PlaylistStatus status() {
            // The status readers take a ContextWrapper, and the Robolectric application is one.
            return status.apply((ContextWrapper) app());
        }

        Intent intent(String action, String file) {
            // Targets cls explicitly with the action prefix, action., then the verb, for example a
            // prefix followed by action.LOAD.
            Intent intent = new Intent(actions + "action." + action, null, app(), cls);
            // A null file name leaves the FILENAME extra out, which the error test relies on.
            return file == null ? intent : intent.putExtra(extras + "FILENAME", file);
        }

        Intent expandIntent() {
            // The EXPAND request names the four resource arrays under the service's extra prefix.
            return intent("EXPAND", null)
                    .putExtra(extras + "FILES_RES_ID", R.array.Audio624025_track_files)
                    .putExtra(extras + "TITLES_RES_ID", R.array.Audio624025_track_titles)
                    .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.Audio624025_track_descriptions)
                    .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.Audio624025_track_types);
        }

        /** The host creates the service and hands it the intent on its worker thread. */
        void run(Intent intent) {
            // Creating the service through Robolectric runs onCreate; the handler then runs
            // synchronously, so the status is final when run returns.
            handler.handle(Robolectric.buildIntentService(cls, intent).create().get(), intent);
        }
    }

    private static String extras(String filenameExtra) {
        // Strips the trailing FILENAME from an extra-name constant, turning a.extra.FILENAME into
        // a.extra.; the constant must end in FILENAME.
        return filenameExtra.substring(0, filenameExtra.length() - "FILENAME".length());
    }

    /**
     * The managers differ in which accessor gives the action prefix, whether the extra prefix
     * comes from a constant or is written out, and how the status and playlist accessors are
     * named; each entry maps these onto the same fields.
     */
    private static final List<Svc> SERVICES = Arrays.asList(
            new Svc(Audio624025_PlaylistManager.class, Audio624025_PlaylistManager::onHandleIntent,
                    Audio624025_PlaylistManager.getActionPrefix(), "com.dranolix.songs.amardig.PlaylistManager.extra.",
                    Audio624025_PlaylistManager::readStatus, Audio624025_PlaylistManager::setCurrentPlaylist,
                    Audio624025_PlaylistManager::getCurrentPlaylist),
            new Svc(PlaylistManager.class, PlaylistManager::onHandleIntent,
                    PlaylistManager.getActionPrefix(), extras(PlaylistManager.EXTRA_FILENAME),
                    PlaylistManager::getStatus, PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist),
            new Svc(Audioplayer_1588785669_5650fb36fd_PlaylistManager.class,
                    Audioplayer_1588785669_5650fb36fd_PlaylistManager::onHandleIntent,
                    Audioplayer_1588785669_5650fb36fd_PlaylistManager.getActionPrefix(),
                    extras(Audioplayer_1588785669_5650fb36fd_PlaylistManager.EXTRA_FILENAME),
                    Audioplayer_1588785669_5650fb36fd_PlaylistManager::readStatus,
                    Audioplayer_1588785669_5650fb36fd_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588785669_5650fb36fd_PlaylistManager::getCurrentPlaylist),
            new Svc(Audioplayer_1588786197_96d5ad85bc_PlaylistManager.class,
                    Audioplayer_1588786197_96d5ad85bc_PlaylistManager::onHandleIntent,
                    Audioplayer_1588786197_96d5ad85bc_PlaylistManager.getActionPrefix(),
                    "com.example.songs.amardig.PlaylistManager.extra.",
                    Audioplayer_1588786197_96d5ad85bc_PlaylistManager::getStatus,
                    Audioplayer_1588786197_96d5ad85bc_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588786197_96d5ad85bc_PlaylistManager::getCurrentPlaylist),
            new Svc(Audioplayer_1588786272_484165924b_PlaylistManager.class,
                    Audioplayer_1588786272_484165924b_PlaylistManager::onHandleIntent,
                    Audioplayer_1588786272_484165924b_PlaylistManager.getActionPrefix(),
                    "com.exampledev.songs.amardig.PlaylistManager.extra.",
                    Audioplayer_1588786272_484165924b_PlaylistManager::getStatus,
                    Audioplayer_1588786272_484165924b_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1588786272_484165924b_PlaylistManager::getLoadedPlaylist),
            new Svc(Audioplayer_1588786330_cf409c4217_PlaylistManager.class,
                    Audioplayer_1588786330_cf409c4217_PlaylistManager::onHandleIntent,
                    Audioplayer_1588786330_cf409c4217_PlaylistManager.getActionPrefix(),
                    "com.example.songs.amardig.PlaylistManager.extra.",
                    Audioplayer_1588786330_cf409c4217_PlaylistManager::readStatus,
                    Audioplayer_1588786330_cf409c4217_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588786330_cf409c4217_PlaylistManager::getCurrentPlaylist),
            new Svc(Audioplayer_1588786386_81110608d4_PlaylistManager.class,
                    Audioplayer_1588786386_81110608d4_PlaylistManager::onHandleIntent,
                    Audioplayer_1588786386_81110608d4_PlaylistManager.getPackagePrefix(),
                    "com.example.songs.amardig.PlaylistManager.extra.",
                    Audioplayer_1588786386_81110608d4_PlaylistManager::readStatus,
                    Audioplayer_1588786386_81110608d4_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588786386_81110608d4_PlaylistManager::getCurrentPlaylist),
            new Svc(Audioplayer_1588786445_3bae21b10b_PlaylistManager.class,
                    Audioplayer_1588786445_3bae21b10b_PlaylistManager::onHandleIntent,
                    Audioplayer_1588786445_3bae21b10b_PlaylistManager.getPrefix(),
                    extras(Audioplayer_1588786445_3bae21b10b_PlaylistManager.EXTRA_FILENAME),
                    Audioplayer_1588786445_3bae21b10b_PlaylistManager::getStatus,
                    Audioplayer_1588786445_3bae21b10b_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588786445_3bae21b10b_PlaylistManager::getCurrentPlaylist),
            new Svc(Audioplayer_1588786551_b00487257f_PlaylistManager.class,
                    Audioplayer_1588786551_b00487257f_PlaylistManager::onHandleIntent,
                    Audioplayer_1588786551_b00487257f_PlaylistManager.getPrefix(),
                    extras(Audioplayer_1588786551_b00487257f_PlaylistManager.EXTRA_FILENAME),
                    Audioplayer_1588786551_b00487257f_PlaylistManager::readStatus,
                    Audioplayer_1588786551_b00487257f_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1588786551_b00487257f_PlaylistManager::getLoadedPlaylist),
            new Svc(Audioplayer_1588786648_44bece5f85_PlaylistManager.class,
                    Audioplayer_1588786648_44bece5f85_PlaylistManager::onHandleIntent,
                    Audioplayer_1588786648_44bece5f85_PlaylistManager.getActionPrefix(),
                    extras(Audioplayer_1588786648_44bece5f85_PlaylistManager.EXTRA_FILENAME),
                    Audioplayer_1588786648_44bece5f85_PlaylistManager::readStatus,
                    Audioplayer_1588786648_44bece5f85_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588786648_44bece5f85_PlaylistManager::getCurrentPlaylist));
}
