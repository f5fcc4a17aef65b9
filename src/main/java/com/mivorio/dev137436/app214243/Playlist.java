/*
 * Keeps an ordered track list with a cursor, which advance and previous move according to the
 * repeat and shuffle modes. PlaylistBuilder extends Playlist, so it carries the same public
 * fields. It fills its items from resource arrays or RSS feeds, and build copies every field
 * returned by fields() into a fresh Playlist by reflection. PlaylistLoader writes and reads that
 * same field set as a JSON object keyed by field name, plus a tracks array. The builder and the
 * loader each keep a volatile state in which CANCELLED, once set, is never replaced.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one radio with a cursor, the repeat and shuffle modes and the metadata the
 * playlist managers keep with it.
 */
public class Playlist {

    /**
     * ONE_TRACK only matters when advance is called with COMPLETED. OFF stops at either end and
     * ALL_TRACKS wraps around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    // MANUAL is the user's next; COMPLETED is the end of a track, where ONE_TRACK repeats it.
    public enum AdvanceReason { MANUAL, COMPLETED }

    // The identity key: the builder key, which is also the asset folder.
    public String id;
    /**
     * build sets folder to the id, so any value set beforehand is overwritten.
     */
    public String folder;
    public String title;
    // The screen that owns the list.
    public String className;
    public PlaylistSource source;
    /**
     * Both modes are saved by constant name and read back with Enum.valueOf, so renaming a
     * constant makes older saved files fail to load with an IOException.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    // Metadata the playlist managers copy when they expand a list; saved with it.
    public String description, link, imageUrl, category, creator, location, info, image, tag, sourceId,
            extra, author, genre, subtitle, artwork, copyright, artworkUrl, annotation,
            filesPath, descriptionsPath, titlesPath, trackTypesPath;
    public int mode, option, flags, limit;
    public boolean shuffle;

    // Never null: screens save its name.
    public transient AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Package-private so that the builder and the loader add to it directly. It is left out of
     * fields(), so build and save handle it separately.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current track, and a sequential advance from -1 starts at index 0.
     */
    private int currentIndex = -1;
    private static final Random random = new Random();

    /**
     * The screens call this before comparing lists; there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * A list is expandable when one of its entries is a podcast feed.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Returns at the first entry whose word maps to PODCAST, and an empty array gives false.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.fromWord(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not checked, so an out-of-range value makes getCurrentItem return null until
     * the cursor moves.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by isSameAs wins, so a duplicated track always yields its earliest
            // position.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it gives -1 even when an item has a null uri.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Moves the cursor on: a random other track when shuffling, else the next one. At the end
     * the list wraps only with ALL_TRACKS; a completed track stays current with ONE_TRACK.
     * Returns false when there is no track to go on to.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        // An empty list returns false and leaves the cursor where it was.
        if (size == 0) return false;
        // With no valid current track this case falls through, so the list starts at index 0
        // instead of repeating.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = currentIndex + 1;
        // Shuffle needs at least two tracks to pick a different one. It never returns false,
        // whatever the repeat mode, and from -1 any index can come up.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            do next = random.nextInt(size); while (next == currentIndex);
        } else if (next >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves the cursor back; before the first track it wraps to the last only with ALL_TRACKS.
     */
    public boolean previous() {
        // Steps back by position even when shuffling, so it does not retrace the shuffled order.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            // At index 0 or -1 without ALL_TRACKS, the cursor stays where it is.
            return false;
        }
        return true;
    }

    /**
     * The same playlist: the same key, whichever instance holds it.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another list with a null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same instance.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    // The public fields that are saved and that a builder hands on.
    static List<Field> fields() {
        // Calls getDeclaredFields on Playlist only, so the builder's name and state are never
        // copied or saved. items, the cursor, the generator and the transient playbackState are
        // excluded as well.
        List<Field> result = new ArrayList<>();
        for (Field f : Playlist.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m)) result.add(f);
        }
        return result;
    }

    /**
     * Builds a list. Screens set the key in name and load the four track arrays; playlist
     * managers start from a list's id and title and expand each podcast feed into its episodes,
     * which may be cancelled from another thread. It holds the same fields as the list it
     * builds, which build() copies over.
     */
    public static class PlaylistBuilder extends Playlist {
        // The key: the list's id and asset folder.
        public String name;
        /**
         * Volatile so that a cancel from another thread is seen by the loops in addTracks and
         * addFeed.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Leaves id unset, and build then takes the id from name.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The four arrays are matched by index, so titles, descriptions and types must be at
            // least as long as files.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one item per entry; a podcast entry is its feed's episodes, one file item per
         * item with an enclosure. A feed that can't be read fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // setState never replaces CANCELLED, so a builder cancelled before this call stays
            // cancelled.
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // A podcast entry's own title and description are not used; each episode
                        // takes its feed item's title and description.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                setState(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the stream or the XML
                // declaration.
                parser.setInput(in, null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // getName is null for text events, and the string comparisons below treat that
                    // as no match.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Resetting here keeps an earlier item's title, description or
                            // enclosure from carrying over into the next item.
                            itemTitle = itemDescription = enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText leaves the parser on the closing title tag, and the loop's
                            // next call moves past it. A channel title outside any item fails the
                            // inItem test and is skipped.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Items without an enclosure are dropped, and a missing title or
                        // description stays null.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.FILE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The list, or null when a feed failed or the build was cancelled.
         */
        public Playlist build() {
            // A PENDING or RUNNING builder is not refused, so a builder that never loaded tracks
            // gives an empty list.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) return null;
            Playlist playlist = new Playlist();
            try {
                for (Field f : fields()) f.set(playlist, f.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Example: new PlaylistBuilder("a", "t") with name "b" yields id "b" and folder "b".
            if (name != null) playlist.id = name;
            playlist.folder = playlist.id;
            // The AudioItem objects are shared with the builder, not copied.
            playlist.items.addAll(items);
            return playlist;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            // Example: cancel during a feed read, and the FINISHED that addTracks then sets is
            // ignored, so build still returns null.
            if (state != PlaylistLoader.LoaderState.CANCELLED) state = newState;
        }

        public void cancel() {
            // Works at any time, even after FINISHED, and from then on build returns null.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Reads and writes a list as a JSON file in internal storage.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        // Set to CANCELLED from another thread.
        public volatile LoaderState state = LoaderState.PENDING;
        // When the file read was last written, in ms since the epoch.
        public long timestamp;
        /**
         * Set only by the one-argument constructor. save reads its fields, so save needs a loader
         * that was built with a list.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel ends the read early, and the text read so far is still parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) text.write(buffer, 0, n);
                json = new JSONObject(text.toString("UTF-8"));
                // File.lastModified gives 0 when the time can't be read.
                timestamp = context.getFileStreamPath(filename).lastModified();
                setState(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                // JSON errors are wrapped so that callers handle a single exception type, and the
                // state turns FAILED unless it is already CANCELLED.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The list read by load, or null.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            if (json == null) return null;
            Playlist result = new Playlist();
            try {
                for (Field f : fields()) {
                    // isNull is true for a missing key as well as for a JSON null, so such fields
                    // keep their defaults.
                    if (json.isNull(f.getName())) continue;
                    Object value = json.get(f.getName());
                    // Enums were saved by name, and an unknown name throws
                    // IllegalArgumentException, which is caught below.
                    if (f.getType().isEnum()) value = Enum.valueOf(f.getType().asSubclass(Enum.class), (String) value);
                    f.set(result, value);
                }
                // A file without a tracks array fails with an IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // optString with a null fallback leaves missing track fields null, while type
                    // must be present.
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.fromWord(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    result.items.add(item);
                }
            } catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
                throw new IOException(e);
            }
            return result;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject root = new JSONObject();
                for (Field f : fields()) {
                    Object value = f.get(playlist);
                    // JSONObject.put drops the key for a null value, and isNull then reports it as
                    // missing when reading.
                    root.put(f.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.word())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // Playlist has no field named tracks, so the track array cannot clash with a saved
                // field.
                out.write(root.put("tracks", tracks).toString().getBytes("UTF-8"));
                setState(LoaderState.FINISHED);
            } catch (IOException | JSONException | IllegalAccessException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void setState(LoaderState newState) {
            // CANCELLED is final here too, so a cancelled save or load keeps reporting isCancelled
            // rather than hasError.
            if (state != LoaderState.CANCELLED) state = newState;
        }

        // Stopped without a result.
        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
